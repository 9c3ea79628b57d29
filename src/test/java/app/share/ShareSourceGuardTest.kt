package app.share

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ShareSourceGuardTest {
  private val guard = ShareSourceGuard.instance

  private fun refused(block: () -> Unit) =
    assertEquals("share_private_source_forbidden", assertThrows(IllegalArgumentException::class.java, block).message)

  @Test
  fun acceptsOnlyPublicFilesOutsidePrivateRoots() {
    val base = Files.createTempDirectory("guard").toFile().canonicalFile
    val public = File(base, "emulated/0")
    val private = listOf(File(base, "data"), File(public, "Android"))
    fun resolve(path: String) = guard.resolveAllowedFile(File(base, path), listOf(public), private)
    assertEquals(File(public, "Download/a.txt"), resolve("emulated/0/Download/a.txt"))
    assertEquals(File(public, "b.txt"), resolve("emulated/0/Download/../b.txt"))
    refused { resolve("emulated/0/Android/data/x/a.txt") }
    refused { resolve("emulated/0/../../data/a.txt") }
    refused { resolve("emulated/00/a.txt") }
    refused { resolve("other/a.txt") }
    refused { guard.resolveAllowedFile(File(public, "a.txt"), emptyList(), emptyList()) }
    File(public, "Download").mkdirs()
    File(base, "data").mkdirs()
    Files.createSymbolicLink(File(public, "Download/link").toPath(), File(base, "data").toPath())
    refused { resolve("emulated/0/Download/link/secret") }
  }

  @Test
  fun refusesTheAppsOwnProvider() {
    refused { guard.rejectOwnProvider("com.pelretor.app", 1234, "com.pelretor.app", 10001) }
    refused { guard.rejectOwnProvider("com.other", 10001, "com.pelretor.app", 10001) }
    guard.rejectOwnProvider("com.other", 1234, "com.pelretor.app", 10001)
    guard.rejectOwnProvider(null, null, "com.pelretor.app", 10001)
  }
}
