/*
 * Lists the transfer states that TransferStateMapper maps error codes and state strings onto.
 */
package app.share;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TransferStatus {
    ACTIVE,
    REVOKED,
    CANCELLED,
    EXPIRED,
    PAUSED;

    private static final EnumEntries<TransferStatus> ENTRIES = EnumEntriesKt.<TransferStatus>enumEntries(values());
}
