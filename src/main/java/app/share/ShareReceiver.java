/*
 * Takes in files shared to the app through send intents, or through view intents whose data host
 * is "expo-sharing". Each shared source becomes an entry in a store under the app's files dir, and
 * accepted sources are copied on one background thread. handleIncomingShare gives each share a
 * batch id, kept both in the intent and in shared preferences, so a share handled again maps to
 * the same import ids. It checks every source with resolveFile and ShareSourceGuard, registers the
 * entries, marks the receipt accepted and queues the copies. Listeners are told after each change,
 * and listImports exposes the entries, or the last receipt failure.
 */
package app.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ShareReceiver {
    public static final ShareReceiver instance = new ShareReceiver();
    /**
     * One thread, so queued imports run one at a time in the order handleIncomingShare submits
     * them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so a listener added or removed during notifyListeners doesn't disturb the
     * loop that is running.
     */
    private static final CopyOnWriteArraySet<Function0<Unit>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Volatile because importSharedFile runs on the executor thread. Set when handleIncomingShare
     * fails, cleared once a receipt is fully accepted, and while set listImports throws.
     */
    private static volatile Exception pendingError;
    /**
     * Built once by getImportStore and shared by every caller afterwards.
     */
    private static ShareImportStore importStore;

    private ShareReceiver() {
    }

    /**
     * A listener that throws is caught, so the remaining listeners are still called.
     */
    private final void notifyListeners() {
        Iterator<Function0<Unit>> it = listeners.iterator();
        while (it.hasNext()) {
            try {
                it.next().invoke();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * A null from resolveFile means a content URI, which is read through the content resolver. A
     * file URI is opened from its checked path and then checked again on the open descriptor.
     */
    private final InputStream openShareStream(Context context, Uri uri) throws Exception {
        File file = resolveFile(context, uri);
        if (file == null) {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                return stream;
            }
            throw new IllegalArgumentException("share_source_unavailable");
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            // Check the path the opened descriptor really points to, not the one that was asked for.
            resolveSafeFile(context, new File(Os.readlink("/proc/self/fd/" + descriptor.getFd())));
            // Only regular files are accepted, so a directory, FIFO or device node fails even when
            // its path passes the root checks.
            if (!OsConstants.S_ISREG(Os.fstat(descriptor.getFileDescriptor()).st_mode)) {
                throw new IllegalArgumentException("share_file_required");
            }
            return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        } catch (Exception e) {
            descriptor.close();
            throw e;
        }
    }

    /**
     * External storage roots are the allowed roots. The app's data dir and the Android folder
     * under each external root are passed as private roots, so for a root of /storage/emulated/0 a
     * path such as /storage/emulated/0/Android/data/x is refused even though the root contains it.
     */
    private final File resolveSafeFile(Context context, File file) throws IOException {
        List<File> externalRoots = getExternalRoots(context);
        List dataRoots = CollectionsKt.listOf(context.getDataDir());
        Collection androidDirs = new ArrayList(CollectionsKt.collectionSizeOrDefault(externalRoots, 10));
        Iterator it = externalRoots.iterator();
        while (it.hasNext()) {
            androidDirs.add(new File((File) it.next(), "Android"));
        }
        return ShareSourceGuard.instance.resolveAllowedFile(file, externalRoots, CollectionsKt.plus(dataRoots, androidDirs));
    }

    /**
     * Gives the primary external storage dir plus the volume root of every external files dir, so
     * files on secondary volumes can be shared too.
     */
    private final List<File> getExternalRoots(Context context) {
        List roots = CollectionsKt.listOf(Environment.getExternalStorageDirectory());
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        Intrinsics.checkNotNullExpressionValue(externalFilesDirs, "getExternalFilesDirs(...)");
        ArrayList volumeRoots = new ArrayList();
        for (File filesDir : externalFilesDirs) {
            // Entries in the external files dirs array can be null, and they are skipped.
            if (filesDir != null) {
                String absolutePath = filesDir.getAbsolutePath();
                if (absolutePath != null) {
                    // The volume root is the part of the app's files dir before "/Android/".
                    String storageRoot = StringsKt.substringBefore(absolutePath, "/Android/", "");
                    if (storageRoot != null) {
                        // An empty result is dropped rather than turned into a root.
                        if (!(storageRoot.length() > 0)) {
                            storageRoot = null;
                        }
                        if (storageRoot != null) {
                            volumeRoots.add(new File(storageRoot));
                        }
                    }
                }
            }
        }
        return CollectionsKt.plus(roots, volumeRoots);
    }

    /**
     * Synchronized on the singleton, so two first calls can't build two stores over the same
     * directory. The store gets renameFile and syncDirectory as its rename and directory-sync
     * callbacks.
     */
    private final ShareImportStore getImportStore(Context context) {
        ShareImportStore shareImportStore;
        synchronized (this) {
            ShareImportStore existingStore = importStore;
            if (existingStore == null) {
                shareImportStore = new ShareImportStore(new File(context.getFilesDir(), "clai-share-imports"),
                        (from, to) -> renameFile(from, to), directory -> syncDirectory(directory));
                importStore = shareImportStore;
            } else {
                shareImportStore = existingStore;
            }
        }
        return shareImportStore;
    }

    /**
     * Os.rename throws a checked ErrnoException, which sneakyThrow passes through the store's
     * callback unchanged.
     */
    private static final Unit renameFile(File from, File to) {
        try {
            Intrinsics.checkNotNullParameter(from, "from");
            Intrinsics.checkNotNullParameter(to, "to");
            Os.rename(from.getPath(), to.getPath());
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Opens the directory read-only and fsyncs it. The descriptor is closed in finally even when
     * fsync throws.
     */
    private static final Unit syncDirectory(File directory) {
        try {
            Intrinsics.checkNotNullParameter(directory, "directory");
            FileDescriptor descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
            try {
                Os.fsync(descriptor);
            } finally {
                Os.close(descriptor);
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Collects URIs from the stream extra (a single Uri, or a list whose non-Uri elements are
     * skipped), then from every ClipData item. The linked set keeps first-seen order and drops
     * repeats, so a URI present in both the extra and the clip data is imported once.
     */
    private final List<Uri> extractShareUris(Intent intent) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        BaseBundle extras = intent.getExtras();
        Object stream = extras != null ? extras.get("android.intent.extra.STREAM") : null;
        if (stream instanceof Uri) {
            uris.add((Uri) stream);
        } else if (stream instanceof List) {
            Collection<Uri> streamUris = new ArrayList<>();
            for (Object element : (Iterable<?>) stream) {
                if (element instanceof Uri) {
                    streamUris.add((Uri) element);
                }
            }
            uris.addAll(streamUris);
        }
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        // Intent data is used only when nothing else was found, and only with a content or file
        // scheme.
        if (uris.isEmpty()) {
            List schemes = CollectionsKt.listOf("content", "file");
            Uri data = intent.getData();
            String scheme = data != null ? data.getScheme() : null;
            if (CollectionsKt.contains(schemes, scheme)) {
                Uri data2 = intent.getData();
                if (data2 != null) {
                    uris.add(data2);
                }
            }
        }
        return CollectionsKt.toList(uris);
    }

    /**
     * Runs on the executor thread. The name starts as the last path segment (or "file") and the
     * type as the intent's type (or application/octet-stream). File metadata, then the provider's
     * display-name and size columns, then the resolver's type each override what was found before.
     */
    private static final void importSharedFile(Uri uri, Intent intent, ShareImportStore shareImportStore, String importId, Context context) {
        try {
            String lastPathSegment = uri.getLastPathSegment();
            String name = lastPathSegment == null ? "file" : lastPathSegment;
            String type = intent.getType();
            if (type == null) {
                type = "application/octet-stream";
            }
            Long size = null;
            // Each lookup below is best effort; a failure keeps the values found so far.
            try {
                File file = instance.resolveFile(context, uri);
                if (file != null) {
                    String fileName = file.getName();
                    Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                    name = fileName;
                    size = file.length();
                }
            } catch (Throwable th) {
                size = null;
            }
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex("_display_name");
                            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                                String displayName = cursor.getString(nameIndex);
                                Intrinsics.checkNotNullExpressionValue(displayName, "getString(...)");
                                name = displayName;
                            }
                            int sizeIndex = cursor.getColumnIndex("_size");
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                long value = cursor.getLong(sizeIndex);
                                // A negative provider size is ignored, leaving the size from the
                                // file or null.
                                if (value >= 0) {
                                    size = value;
                                }
                            }
                        }
                    } catch (Throwable error) {
                        CloseableKt.closeFinally(cursor, error);
                        throw error;
                    }
                    // The cursor is closed on the normal path here and on the failure path in the
                    // catch above.
                    CloseableKt.closeFinally(cursor, null);
                }
            } catch (Throwable th3) {
                // keep the name and size found so far
            }
            try {
                String resolvedType = context.getContentResolver().getType(uri);
                if (resolvedType != null) {
                    type = resolvedType;
                }
            } catch (Throwable th4) {
                // keep the intent's type
            }
            shareImportStore.copyPayload(importId, name,
                    !Intrinsics.areEqual(type, "*/*") && StringsKt.contains(type, '/', false) ? type : "application/octet-stream",
                    size, () -> openImportStream(context, uri));
        } finally {
            // Runs even when the copy throws, so listeners still see the entry's new status.
            instance.notifyListeners();
        }
    }

    /**
     * Wraps openShareStream for the store's stream callback, which can't declare checked
     * exceptions.
     */
    private static final InputStream openImportStream(Context context, Uri uri) {
        try {
            return instance.openShareStream(context, uri);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * For content URIs it looks up the provider and rejects this app's own provider by package or
     * uid. It then returns null, so callers read through the content resolver. For file URIs it
     * returns the canonical file once the path is within an allowed root. A missing or other
     * scheme gives share_file_required.
     */
    private final File resolveFile(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme != null) {
            int hashCode = scheme.hashCode();
            if (hashCode != 3143036) {
                if (hashCode == 951530617 && scheme.equals("content")) {
                    String authority = uri.getAuthority();
                    if (authority == null) {
                        throw new IllegalArgumentException("share_file_required");
                    }
                    String providerAuthority = StringsKt.substringAfterLast(authority, '@', authority);
                    ProviderInfo provider = context.getPackageManager().resolveContentProvider(providerAuthority, 0);
                    String providerPackage = provider != null ? provider.packageName : null;
                    ApplicationInfo applicationInfo;
                    Integer providerUid;
                    // When no provider resolves, both package and uid stay null, so
                    // rejectOwnProvider lets the URI through.
                    if (provider != null && (applicationInfo = provider.applicationInfo) != null) {
                        providerUid = Integer.valueOf(applicationInfo.uid);
                    } else {
                        providerUid = null;
                    }
                    String packageName = context.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                    ShareSourceGuard.instance.rejectOwnProvider(providerPackage, providerUid, packageName, context.getApplicationInfo().uid);
                    return null;
                }
            } else if (scheme.equals("file")) {
                String authority = uri.getAuthority();
                // A file URI that names a host is refused; only local paths are read.
                if (authority != null && authority.length() != 0) {
                    throw new IllegalArgumentException("share_private_source_forbidden");
                }
                String path = uri.getPath();
                if (path == null) {
                    throw new IllegalArgumentException("share_file_required");
                }
                return resolveSafeFile(context, new File(path));
            }
        }
        throw new IllegalArgumentException("share_file_required");
    }

    /**
     * The stored failure wins over the store's contents, so the caller sees share_receive_failed
     * until a later receipt succeeds.
     */
    public final List<Map<String, Object>> listImports(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Exception failure = pendingError;
        if (failure != null) {
            throw new IllegalStateException("share_receive_failed", failure);
        }
        Iterable items = getImportStore(context).listItems();
        ArrayList<Map<String, Object>> imports = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ShareImportStore.Item item = (ShareImportStore.Item) it.next();
            Map entry = MapsKt.mutableMapOf(TuplesKt.to("shareImportId", item.getShareImportId()), TuplesKt.to("name", item.getName()), TuplesKt.to("mime", item.getMime()), TuplesKt.to("size", item.getSize()), TuplesKt.to("status", item.getStatus()));
            String path = item.getPath();
            if (path != null) {
                path = Uri.fromFile(new File(path)).toString();
                Intrinsics.checkNotNullExpressionValue(path, "toString(...)");
                entry.put("uri", path);
            }
            String error = item.getError();
            if (error != null) {
                entry.put("error", error);
            }
            imports.add(entry);
        }
        return imports;
    }

    /**
     * Acknowledges the given ids in the store, then notifies so listeners reload the list.
     */
    public final void discardImports(Context context, List<String> ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ids, "ids");
        getImportStore(context).acknowledge(ids);
        notifyListeners();
    }

    public final void addListener(Function0<Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    public final void removeListener(Function0<Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    /**
     * The batch id is chosen in this order: a fresh UUID for a new intent; otherwise the id
     * already in the intent extra; otherwise the stored batch when reuse is asked for or the
     * intent came from history and the task matches; otherwise a fresh UUID.
     */
    public final void handleIncomingShare(Activity activity, Intent intent, boolean isNewIntent, boolean reuseStoredBatch) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (intent != null) {
            boolean isSendAction = CollectionsKt.contains(CollectionsKt.listOf("android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE"), intent.getAction());
            boolean isSharingLink = false;
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
                Uri data = intent.getData();
                isSharingLink = Intrinsics.areEqual(data != null ? data.getHost() : null, "expo-sharing");
            }
            if (isSendAction || isSharingLink) {
                Context applicationContext = activity.getApplicationContext();
                try {
                    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("clai-share-delivery", Context.MODE_PRIVATE);
                    String storedBatch = sharedPreferences.getString("batch", null);
                    // A stored batch only counts for the task that recorded it.
                    String taskBatch = sharedPreferences.getInt("task", -1) == activity.getTaskId() ? storedBatch : null;
                    boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                    String intentBatch = isNewIntent ? UUID.randomUUID().toString() : intent.getStringExtra("expo.modules.claiassets.SHARE_BATCH");
                    String batch;
                    if (intentBatch != null) {
                        batch = intentBatch;
                    } else {
                        boolean mayReuse = reuseStoredBatch || launchedFromHistory;
                        if ((mayReuse ? taskBatch : null) == null) {
                            batch = UUID.randomUUID().toString();
                            Intrinsics.checkNotNullExpressionValue(batch, "toString(...)");
                        } else {
                            batch = taskBatch;
                        }
                    }
                    // Storing the batch in the intent lets a later call with the same intent find
                    // the same id and the same import ids.
                    intent.putExtra("expo.modules.claiassets.SHARE_BATCH", batch);
                    if (isNewIntent) {
                        // The activity keeps the intent that holds the new batch, so later calls
                        // on it find the id.
                        activity.setIntent(intent);
                    }
                    // This batch was already taken in completely; don't import it twice.
                    if (!isNewIntent && Intrinsics.areEqual(taskBatch, batch) && sharedPreferences.getBoolean("accepted", false)) {
                        return;
                    }
                    // The receipt is written with accepted false before any entry exists. commit
                    // is synchronous, so a failed write stops here and is kept as pendingError.
                    if (!sharedPreferences.edit().putInt("task", activity.getTaskId()).putString("batch", batch).putBoolean("accepted", false).commit()) {
                        throw new IllegalArgumentException("share_receipt_unwritable");
                    }
                    ShareImportStore store = getImportStore(applicationContext);
                    List<Uri> uris = extractShareUris(new Intent(intent));
                    ArrayList<String> errors = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(uris, 10));
                    // Each URI is checked before any copying. The exception message becomes that
                    // entry's error, and share_source_unavailable stands in when the message is
                    // null.
                    for (Uri uri : uris) {
                        String message;
                        try {
                            resolveFile(applicationContext, uri);
                            message = null;
                        } catch (Exception e) {
                            message = e.getMessage();
                            if (message == null) {
                                message = "share_source_unavailable";
                            }
                        }
                        errors.add(message);
                    }
                    // Without any source, one failed entry still records the share.
                    List<Uri> entries = uris.isEmpty() ? CollectionsKt.listOf((Uri) null) : uris;
                    ArrayList<String> importIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
                    int i = 0;
                    for (Uri uri : entries) {
                        // Import ids are name-based UUIDs of "batch:index". A batch "X" therefore
                        // always gives its second URI the id built from "X:1", so handling the
                        // same batch again reuses the ids.
                        byte[] bytes = (batch + ":" + i).getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        String importId = UUID.nameUUIDFromBytes(bytes).toString();
                        Intrinsics.checkNotNullExpressionValue(importId, "toString(...)");
                        String source = uri != null ? uri.toString() : null;
                        if (source == null) {
                            source = "";
                        }
                        String lastPathSegment = uri != null ? uri.getLastPathSegment() : null;
                        if (lastPathSegment == null) {
                            lastPathSegment = "file";
                        }
                        String type = intent.getType();
                        if (type == null) {
                            type = "application/octet-stream";
                        }
                        // A source that failed its check is still registered, with its error, and
                        // the null placeholder gets share_file_required.
                        store.startCopy(importId, source, lastPathSegment, type, uri == null ? "share_file_required" : errors.get(i));
                        importIds.add(importId);
                        i++;
                    }
                    // Accepted turns true only after every entry is registered. If a failure comes
                    // first, the flag stays false, so a later pass on the same batch registers the
                    // same ids again instead of returning early.
                    if (!sharedPreferences.edit().putBoolean("accepted", true).commit()) {
                        throw new IllegalArgumentException("share_receipt_unwritable");
                    }
                    pendingError = null;
                    notifyListeners();
                    int index = 0;
                    // Only sources that passed the check are queued. The index stays aligned with
                    // importIds because entries equals uris whenever the latter is
                    // non-empty.
                    for (Uri uri : uris) {
                        String importId = importIds.get(index);
                        if (errors.get(index) == null) {
                            executor.execute(() -> importSharedFile(uri, intent, store, importId, applicationContext));
                        }
                        index++;
                    }
                } catch (Exception e) {
                    pendingError = e;
                    notifyListeners();
                }
            }
        }
    }

    // Rethrows a checked exception from callbacks that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unwrapped. The
        // RuntimeException return type is never produced; it only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
