// Stands in for the device's libcore.io.Linux (behind android.system.Os) under Robolectric: rename,
// link, readlink, open (files and directories), fstat, fsync and close act on the real file system.
// Its nested BlockGuardOs shadow passes close() on to Linux (Robolectric's own drops it).
package host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotLinkException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import libcore.io.Libcore;
import org.robolectric.shadows.ShadowBlockGuardOs;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowLinuxFiles extends ShadowLinux {
  // What open() opened: the path and what holds it open (a FileChannel for a directory).
  private record Opened(Path path, Closeable holder) {}

  private static final Map<FileDescriptor, Opened> OPENED = new ConcurrentHashMap<>();

  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw errno("rename", e);
    }
  }

  @Implementation
  protected void link(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.createLink(Path.of(newPath), Path.of(oldPath));
    } catch (IOException e) {
      throw errno("link", e);
    }
  }

  @Implementation
  protected String readlink(String path) throws ErrnoException {
    try {
      return Files.readSymbolicLink(Path.of(path)).toString();
    } catch (IOException e) {
      throw errno("readlink", e);
    }
  }

  @Override
  @Implementation
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    File file = new File(path);
    try {
      if (file.isDirectory()) {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
          throw new ErrnoException("open", OsConstants.EISDIR);
        }
        // Java opens a directory only as a channel; the descriptor stands for it here.
        FileDescriptor fd = new FileDescriptor();
        OPENED.put(fd, new Opened(file.toPath(), FileChannel.open(file.toPath())));
        return fd;
      }
      if ((flags & OsConstants.O_CREAT) == 0 && !file.exists()) {
        throw new ErrnoException("open", OsConstants.ENOENT);
      }
      if ((flags & OsConstants.O_EXCL) != 0 && (flags & OsConstants.O_CREAT) != 0 && file.exists()) {
        throw new ErrnoException("open", OsConstants.EEXIST);
      }
      RandomAccessFile raf =
          new RandomAccessFile(file, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw");
      if ((flags & OsConstants.O_TRUNC) != 0) {
        raf.setLength(0);
      }
      OPENED.put(raf.getFD(), new Opened(file.toPath(), raf));
      return raf.getFD();
    } catch (IOException e) {
      throw errno("open", e);
    }
  }

  @Override
  @Implementation
  protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
    Opened opened = OPENED.get(fd);
    // Other descriptors (a ParcelFileDescriptor's) carry the real fd: /proc leads to its file.
    Path path = opened != null ? opened.path() : Path.of("/proc/self/fd/" + realFd(fd));
    try {
      Map<String, Object> a = Files.readAttributes(path, "unix:*");
      return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
          (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
          (Long) a.get("rdev"), (Long) a.get("size"), seconds(a, "lastAccessTime"),
          seconds(a, "lastModifiedTime"), seconds(a, "ctime"), 0, 0);
    } catch (IOException e) {
      throw errno("fstat", e);
    }
  }

  @Implementation
  protected void fsync(FileDescriptor fd) throws ErrnoException {
    Opened opened = OPENED.get(fd);
    try {
      if (opened != null && opened.holder() instanceof FileChannel channel) {
        channel.force(true);
      } else {
        fd.sync();
      }
    } catch (IOException e) {
      throw fd.valid() || opened != null ? errno("fsync", e) : new ErrnoException("fsync", OsConstants.EBADF);
    }
  }

  @Implementation
  protected void close(FileDescriptor fd) throws ErrnoException {
    Opened opened = OPENED.remove(fd);
    try {
      if (opened != null) {
        opened.holder().close();
      } else if (fd.valid()) {
        new FileInputStream(fd).close();
      } else {
        throw new ErrnoException("close", OsConstants.EBADF);
      }
    } catch (IOException e) {
      throw errno("close", e);
    }
  }

  private static int realFd(FileDescriptor fd) throws ErrnoException {
    if (!fd.valid()) {
      throw new ErrnoException("fstat", OsConstants.EBADF);
    }
    return ReflectionHelpers.<Integer>getField(fd, "fd");
  }

  private static long seconds(Map<String, Object> attributes, String name) {
    return ((FileTime) attributes.get(name)).toMillis() / 1000;
  }

  private static ErrnoException errno(String call, IOException e) {
    int errno = e instanceof NoSuchFileException || e instanceof FileNotFoundException ? OsConstants.ENOENT
        : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
        : e instanceof AccessDeniedException ? OsConstants.EACCES
        : e instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY
        : e instanceof NotLinkException ? OsConstants.EINVAL
        : OsConstants.EIO;
    return new ErrnoException(call, errno, e);
  }

  @Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
  public static class BlockGuardOsClose extends ShadowBlockGuardOs {
    @Override
    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
      Libcore.rawOs.close(fd);
    }
  }
}
