/*
 * Copies a draft attachment from a caller-supplied stream to a fixed-shape path under an owned
 * directory, verifying it before reporting success. copyDraftAttachment validates the size and the
 * target path, takes a file lock in the owned directory, and then calls copyDraftFile.
 * copyDraftFile fingerprints the source, streams it into a temporary sibling and checks it twice.
 * It then lets the caller publish the temporary over the target and syncs the file and its
 * directories. The source supplier is invoked more than once, so each call must return a fresh
 * stream with the same content.
 */
package app.share;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DurableCopier {
    public static final DurableCopier instance = new DurableCopier();
    private DurableCopier() {}
    /**
     * Synchronized because a second thread of the same JVM calling FileChannel.lock on the held
     * file gets OverlappingFileLockException instead of waiting. Returns "size" and a 64-character
     * lowercase hex "sha256". Validation failures come out as IllegalArgumentException carrying a
     * code string.
     */
    public final synchronized Map copyDraftAttachment(Function0 source, File destination, long size, File root, Function2<File, File, Unit> publish, Function1<File, Unit> syncDirectory) {
        try {
            Intrinsics.checkNotNullParameter(source, "source");
            Intrinsics.checkNotNullParameter(destination, "destination");
            Intrinsics.checkNotNullParameter(root, "root");
            Intrinsics.checkNotNullParameter(publish, "publish");
            Intrinsics.checkNotNullParameter(syncDirectory, "syncDirectory");
            // Accepted sizes run from 0 through 4294967296 inclusive, the same ceiling that
            // computeSizeAndDigest enforces while reading.
            if (size < 0L || size >= 4294967297L) {
                throw new IllegalArgumentException("draft_attachment_size");
            }

            // Both paths are canonicalized first, so ".." segments and symbolic links are resolved
            // before the checks below compare them.
            File canonicalOwned = root.getCanonicalFile();
            File canonicalTarget = destination.getCanonicalFile();

            if (!StringsKt.startsWith(canonicalTarget.getPath(), canonicalOwned.getPath() + File.separator, false)) {
                throw new IllegalArgumentException("draft_copy_outside_owned_directory");
            }

            // The target, taken against the owned directory, must match one 64-character
            // lowercase-hex directory plus a 64-character lowercase-hex ".bin" name.
            if (!new Regex("[0-9a-f]{64}/[0-9a-f]{64}\\.bin").matches(FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(canonicalTarget, canonicalOwned)))) {
                throw new IllegalArgumentException("draft_copy_path_invalid");
            }

            // The second isDirectory covers another process creating the directory between the
            // first check and mkdirs.
            if (!canonicalOwned.isDirectory() && !canonicalOwned.mkdirs() && !canonicalOwned.isDirectory()) {
                throw new IllegalArgumentException("draft_copy_unwritable");
            }

            // Every copier writing into this owned directory, in any process, serializes on this
            // one lock file; the two finally blocks release the lock and then the file, on success
            // or failure.
            RandomAccessFile lockFile = new RandomAccessFile(new File(canonicalOwned, ".copy.lock"), "rw");
            Throwable lockFileError = null;
            try {
                FileLock lock = lockFile.getChannel().lock();
                Throwable lockError = null;

                try {
                    return copyDraftFile(source, canonicalTarget, size, canonicalOwned, publish, syncDirectory);
                } catch (Throwable e) {
                    lockError = e;
                    throw e;
                } finally {
                    AutoCloseableKt.closeFinally(lock, lockError);
                }
            } catch (Throwable e) {
                lockFileError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(lockFile, lockFileError);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // IllegalArgumentException codes thrown below are not caught here and pass out
            // unchanged.
            throw sneakyThrow(e);
        }
    }
    /**
     * Reads the source fully once for its size and SHA-256, then again while copying; comparing
     * the two digests catches content that changed between the reads. A target that already
     * matches is reported as a finished earlier copy, so repeating a call with the same data
     * succeeds without rewriting.
     */
    private Map copyDraftFile(Function0 source, File target, long size, File owned, Function2 replace, Function1 sync) throws IOException, NoSuchAlgorithmException {
        Pair<Long, String> sourceFingerprint = computeSizeAndDigest(source);

        // A caller declaring 100 bytes for a 120-byte stream gets draft_source_changed before
        // anything is written.
        if (sourceFingerprint.getFirst().longValue() != size) {
            throw new IllegalArgumentException("draft_source_changed");
        }

        if (target.exists()) {
            if (isCopyComplete(target, size, sourceFingerprint)) {
                syncAndNotifyDirectories(target, sync, owned);
                return MapsKt.mapOf(TuplesKt.to("size", size), TuplesKt.to("sha256", sourceFingerprint.getSecond()));
            }

            throw new IllegalArgumentException("draft_copy_collision");
        }

        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IllegalArgumentException("draft_copy_unwritable");
        }

        // The temporary sits beside the target as "<name>.bin.tmp"; opening it with append set to
        // false truncates anything left over from an interrupted run.
        File temporary = new File(target.getPath() + ".tmp");

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Ref.LongRef copied = new Ref.LongRef();

            {
                Closeable sourceCloseable = (Closeable) source.invoke();
                Throwable sourceError = null;
                try {
                    {
                        InputStream input = (InputStream) sourceCloseable;
                        FileOutputStream output = new FileOutputStream(temporary, false);
                        Throwable outputError = null;
                        try {
                            {
                                byte[] buffer = new byte[256 * 1024];

                                while (true) {
                                    int read = input.read(buffer);

                                    if (read < 0) {
                                        break;
                                    }

                                    // The byte count is checked before writing. With a size of
                                    // 600000, the totals go 262144, 524288, 600000, and any
                                    // further read throws before its bytes reach the temporary.
                                    copied.element += read;

                                    if (copied.element > size) {
                                        throw new IllegalArgumentException("draft_source_changed");
                                    }

                                    output.write(buffer, 0, read);
                                    digest.update(buffer, 0, read);
                                }

                                // Forces the temporary's data to the device before it is verified
                                // and published.
                                output.getFD().sync();
                            }
                        } catch (Throwable e) {
                            outputError = e;
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(output, outputError);
                        }
                    }
                } catch (Throwable e) {
                    sourceError = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(sourceCloseable, sourceError);
                }
            }

            // The loop only guards the upper bound, so a source that ends early, such as 599000 of
            // 600000 bytes, is caught here.
            if (copied.element != size) {
                throw new IllegalArgumentException("draft_source_changed");
            }

            // A mismatch with the first fingerprint means the source returned different content
            // when it was opened the second time.
            String copiedDigest = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", given -> formatCopyDigestByte(given));
            if (!Intrinsics.areEqual(copiedDigest, sourceFingerprint.getSecond())) {
                throw new IllegalArgumentException("draft_source_changed");
            }

            // The temporary is checked from disk by length and by a full reread, so the bytes that
            // get published are the ones the filesystem holds.
            if (temporary.length() != size) {
                throw new IllegalArgumentException("draft_copy_unverified");
            }

            String verifiedDigest = computeSizeAndDigest(() -> openFileStream(temporary)).getSecond();
            if (!Intrinsics.areEqual(verifiedDigest, sourceFingerprint.getSecond())) {
                throw new IllegalArgumentException("draft_copy_unverified");
            }

            // Publishing is left to the caller, which receives the temporary and then the target;
            // the target is then checked again by length and digest.
            replace.invoke(temporary, target);

            if (!isCopyComplete(target, size, sourceFingerprint)) {
                throw new IllegalArgumentException("draft_copy_unverified");
            }

            syncAndNotifyDirectories(target, sync, owned);
            return MapsKt.mapOf(TuplesKt.to("size", size), TuplesKt.to("sha256", sourceFingerprint.getSecond()));
        } finally {
            // Runs on every exit path, so a failed copy leaves no temporary behind. If the
            // temporary is already gone after publish, delete just returns false.
            temporary.delete();
        }
    }
    /**
     * Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff" and 10 becomes "0a".
     */
    private static final CharSequence formatCopyDigestByte(byte value) {
        String formatted = String.format("%02x", Arrays.copyOf(new Object[] { Integer.valueOf(value & 255) }, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }
    /**
     * Rethrows FileNotFoundException unchecked because a Function0 supplier cannot declare it.
     */
    private static final InputStream openFileStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * The length is compared first, so a file of the wrong size is rejected without being hashed.
     */
    private static final boolean isCopyComplete(File file, long size, Pair fingerprint) throws IOException, NoSuchAlgorithmException {
        if (file.length() != size) {
            return false;
        }

        String digest = instance.computeSizeAndDigest(() -> openFileInput(file)).getSecond();
        return Intrinsics.areEqual(digest, fingerprint.getSecond());
    }

    private static final InputStream openFileInput(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Syncs the file itself first, then passes its parent, the owned directory and the owned
     * directory's parent to the caller's sync function, in that order.
     */
    private static final void syncAndNotifyDirectories(File file, Function1 sync, File owned) throws IOException {
        RandomAccessFile fileHandle = new RandomAccessFile(file, "rw");
        Throwable handleError = null;

        try {
            fileHandle.getFD().sync();
        } catch (Throwable e) {
            handleError = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(fileHandle, handleError);
        }

        sync.invoke(file.getParentFile());
        sync.invoke(owned);
        sync.invoke(owned.getParentFile());
    }

    /**
     * Returns the byte count and the lowercase hex SHA-256. closeFinally closes the stream on
     * every path and attaches any failure on close to an earlier error rather than replacing it.
     */
    private Pair<Long, String> computeSizeAndDigest(Function0 source) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        Closeable sourceCloseable = (Closeable) source.invoke();
        Throwable sourceError = null;

        try {
            InputStream input = (InputStream) sourceCloseable;
            byte[] buffer = new byte[256 * 1024];

            while (true) {
                int read = input.read(buffer);

                if (read < 0) {
                    break;
                }

                total += read;
                // An endless or oversized stream is rejected after at most one buffer past the
                // limit.
                if (total > 4294967296L) {
                    throw new IllegalArgumentException("draft_attachment_size");
                }

                digest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            sourceError = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(sourceCloseable, sourceError);
        }

        String hex = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", given -> formatDigestByte(given));

        return TuplesKt.to(total, hex);
    }

    private static final CharSequence formatDigestByte(byte value) {
        String formatted = String.format("%02x", Arrays.copyOf(new Object[] { Integer.valueOf(value & 255) }, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
