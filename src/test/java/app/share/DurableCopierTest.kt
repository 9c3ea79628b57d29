package app.share

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DurableCopierTest {
  private val owned = File(Files.createTempDirectory("owned").toFile(), "clai-draft-bytes")
  private val target = File(owned, "a".repeat(64) + "/" + "b".repeat(64) + ".bin")
  private val published = mutableListOf<File>()
  private val synced = mutableListOf<File>()

  private fun copy(data: () -> ByteArray, to: File = target, size: Long = 5) =
    DurableCopier.instance.copyDraftAttachment({ data().inputStream() }, to, size, owned,
      { from, into -> published += into; check(from.renameTo(into)) }, { synced += it })

  private fun refusal(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

  @Test
  fun copiesOnceAndRepeatsWithoutRewriting() {
    val result = copy({ "hello".toByteArray() })
    assertEquals(5L, result["size"])
    assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", result["sha256"])
    assertEquals("hello", target.readText())
    assertEquals(listOf(target.parentFile, owned, owned.parentFile), synced)
    assertEquals(result, copy({ "hello".toByteArray() }))
    assertEquals(1, published.size)
    assertEquals("draft_copy_collision", refusal { copy({ "world".toByteArray() }) })
    assertEquals(listOf(target.name), target.parentFile.list()!!.toList())
  }

  @Test
  fun refusesBadSizesPathsAndChangedSources() {
    val data = { "hello".toByteArray() }
    assertEquals("draft_attachment_size", refusal { copy(data, size = -1) })
    assertEquals("draft_attachment_size", refusal { copy(data, size = 4294967297L) })
    assertEquals("draft_copy_outside_owned_directory", refusal { copy(data, File(owned.parentFile, "x/" + target.name)) })
    assertEquals("draft_copy_outside_owned_directory", refusal { copy(data, File(owned, "../" + target.name)) })
    assertEquals("draft_copy_path_invalid", refusal { copy(data, File(owned, "A".repeat(64) + "/" + target.name)) })
    assertEquals("draft_copy_path_invalid", refusal { copy(data, File(target.parentFile, "b.bin")) })
    assertEquals("draft_source_changed", refusal { copy(data, size = 4) })
    var reads = 0
    assertEquals("draft_source_changed", refusal { copy({ (if (reads++ == 0) "hello" else "hellx").toByteArray() }) })
    assertEquals("draft_source_changed", refusal { copy({ (if (reads++ % 2 == 0) "hello" else "hello!").toByteArray() }) })
    assertFalse(target.exists())
    assertTrue(published.isEmpty() && target.parentFile.list()!!.isEmpty())
  }
}
