/*
 * Turns error replies and state strings into TransferStatus values. Unrecognized input falls back
 * to PAUSED for error replies and to ACTIVE for state strings.
 */
package app.share;

import kotlin.jvm.internal.Intrinsics;

public final class TransferStateMapper {
    public static final TransferStateMapper instance = new TransferStateMapper();
    private TransferStateMapper() {}

    /**
     * The code string is tested before the status code, so a 404 carrying "transfer_cancelled"
     * yields CANCELLED. Any unmatched pair, including 403, 409 and 410, ends as PAUSED.
     */
    public final TransferStatus mapErrorCode(int statusCode, String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        if (Intrinsics.areEqual(code, "device_binding_revoked")) return TransferStatus.REVOKED;
        if (Intrinsics.areEqual(code, "transfer_cancelled")) return TransferStatus.CANCELLED;
        if (Intrinsics.areEqual(code, "transfer_expired") || statusCode == 404) return TransferStatus.EXPIRED;
        if (statusCode == 403 || statusCode == 409 || statusCode == 410) return TransferStatus.PAUSED;
        return TransferStatus.PAUSED;
    }

    /**
     * Both "complete" and any unrecognized string give ACTIVE, and no input yields REVOKED or
     * PAUSED.
     */
    public final TransferStatus parseTransferState(String state) {
        Intrinsics.checkNotNullParameter(state, "state");

        return switch (state) {
            case "complete" -> TransferStatus.ACTIVE;
            case "cancelled" -> TransferStatus.CANCELLED;
            case "expired" -> TransferStatus.EXPIRED;
            default -> TransferStatus.ACTIVE;
        };
    }
}
