package app.share

import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ShareImportStoreTest {
  private val root = Files.createTempDirectory("imports").toFile()

  private fun store(maxBytes: Long = 500_000_000L) =
    ShareImportStore(root, { from, to -> check(from.renameTo(to)) }, {}, { Long.MAX_VALUE }, maxBytes)

  private fun id() = UUID.randomUUID().toString()

  @Test
  fun restartFinishesInterruptedCopiesAndRemovals() {
    val first = store()
    val published = id()
    val interrupted = id()
    val acknowledged = id()
    listOf(published, interrupted, acknowledged).forEach { first.startCopy(it, "content://x/$it", "a.txt", "text/plain", null) }
    File(root, "$published/payload").writeText("12345")
    File(root, "$interrupted/payload.part").writeText("12")
    val record = File(root, "$acknowledged/item.properties")
    val properties = Properties().apply { record.inputStream().use(::load); setProperty("status", "acknowledged") }
    record.outputStream().use { properties.store(it, null) }

    val items = store().listItems().associateBy { it.shareImportId }
    assertEquals(setOf(published, interrupted), items.keys)
    assertEquals("ready", items[published]!!.status)
    assertEquals(5L, items[published]!!.size)
    assertEquals(File(root, "$published/payload").absolutePath, items[published]!!.path)
    assertEquals("error", items[interrupted]!!.status)
    assertEquals("share_copy_interrupted", items[interrupted]!!.error)
    assertFalse(File(root, "$interrupted/payload.part").exists())
    assertFalse(File(root, acknowledged).exists())
  }

  @Test
  fun copyKeepsToSizeLimitsAndAnnouncedSize() {
    val store = store(maxBytes = 10)
    fun copy(expected: Long?, bytes: Int): ShareImportStore.Item {
      val id = id()
      store.startCopy(id, "s", "a.bin", "application/octet-stream", null)
      store.copyPayload(id, "b.bin", "", expected) { ByteArray(bytes).inputStream() }
      return store.listItems().single { it.shareImportId == id }
    }
    assertEquals("ready" to 10L, copy(10, 10).let { it.status to it.size })
    assertEquals("draft_attachment_size", copy(11, 1).error)
    assertEquals("draft_attachment_size", copy(null, 11).error)
    assertEquals("draft_source_changed", copy(5, 6).error)
    assertEquals("draft_source_changed", copy(5, 4).error)
    assertEquals(1, root.walk().count { it.name == "payload" })
  }
}
