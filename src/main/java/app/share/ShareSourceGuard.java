/*
 * Decides whether a shared file path or content provider may be read. resolveAllowedFile
 * canonicalizes the path, refuses anything inside a private root, and then accepts only paths
 * inside a public root, returning the canonical file. rejectOwnProvider refuses providers that
 * belong to this app. Every refusal is an IllegalArgumentException with
 * share_private_source_forbidden.
 */
package app.share;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShareSourceGuard {
    public static final ShareSourceGuard instance = new ShareSourceGuard();

    private ShareSourceGuard() {
    }

    /**
     * True when file equals root or its path starts with the root path plus a separator. With the
     * separator, /storage/emulated0 is not inside /storage/emulated.
     */
    private final boolean isWithin(File file, File root) {
        if (!Intrinsics.areEqual(file, root)) {
            String path = file.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
            if (!StringsKt.startsWith(path, root.getPath() + File.separator, false)) {
                return false;
            }
        }
        return true;
    }

    public final void rejectOwnProvider(String providerPackage, Integer providerUid, String appPackage, int appUid) {
        Intrinsics.checkNotNullParameter(appPackage, "appPackage");
        // A uid match also catches a provider from another package that runs under the app's uid.
        if (Intrinsics.areEqual(providerPackage, appPackage) || (providerUid != null && providerUid.intValue() == appUid)) {
            throw new IllegalArgumentException("share_private_source_forbidden");
        }
    }

    public final File resolveAllowedFile(File file, List<File> publicRoots, List<File> privateRoots) throws IOException {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(publicRoots, "publicRoots");
        Intrinsics.checkNotNullParameter(privateRoots, "privateRoots");
        // Canonical form resolves symlinks and "..", so a path like
        // /storage/emulated/0/../../data/x is judged by where it really points.
        File canonicalFile = file.getCanonicalFile();
        // Private roots win over public ones that contain them.
        if (!privateRoots.isEmpty()) {
            Iterator<File> it = privateRoots.iterator();
            while (it.hasNext()) {
                Intrinsics.checkNotNull(canonicalFile);
                // Each root is canonicalized too, so both sides of the prefix check use the same
                // form.
                File canonicalRoot = it.next().getCanonicalFile();
                Intrinsics.checkNotNullExpressionValue(canonicalRoot, "getCanonicalFile(...)");
                if (!instance.isWithin(canonicalFile, canonicalRoot)) {
                    continue;
                } else {
                    throw new IllegalArgumentException("share_private_source_forbidden");
                }
            }
        }
        if (!publicRoots.isEmpty()) {
            Iterator<File> it = publicRoots.iterator();
            while (it.hasNext()) {
                Intrinsics.checkNotNull(canonicalFile);
                File canonicalRoot = it.next().getCanonicalFile();
                Intrinsics.checkNotNullExpressionValue(canonicalRoot, "getCanonicalFile(...)");
                if (instance.isWithin(canonicalFile, canonicalRoot)) {
                    Intrinsics.checkNotNull(canonicalFile);
                    return canonicalFile;
                }
            }
        }
        // Reached when no public root contains the file, including when the public list is empty.
        throw new IllegalArgumentException("share_private_source_forbidden");
    }
}
