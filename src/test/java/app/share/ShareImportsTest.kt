package app.share

import android.content.Intent
import android.net.Uri
import host.AppTestRunner
import host.Session
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ShareImportsTest {
  @Test
  fun sharedFileAndContentUriAreImportedListedAndAcknowledged() = Session.launch().use { s ->
    s.share(File(s.app.cacheDir, "photo.jpg").apply { writeText("jpeg bytes") }, "image/jpeg")
    val content = Uri.parse("content://com.example.docs/document/note.txt")
    shadowOf(s.app.contentResolver).registerInputStreamSupplier(content) { "note body".byteInputStream() }
    s.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, content))

    fun list() = (s.assets("listShareImports") as List<*>).map { it as Map<*, *> }
    val deadline = System.currentTimeMillis() + 10_000
    while ((list().count { it["status"] == "ready" } < 2 || s.eventsNamed("shareImportsChanged").size < 4) &&
      System.currentTimeMillis() < deadline) s.pass(20)
    val items = list().associateBy { it["name"] }
    assertEquals(setOf("photo.jpg", "note.txt"), items.keys)
    assertEquals(listOf("image/jpeg", "text/plain"), listOf("photo.jpg", "note.txt").map { items[it]!!["mime"] })
    assertEquals(listOf("jpeg bytes", "note body"), listOf("photo.jpg", "note.txt").map {
      File(Uri.parse(items[it]!!["uri"] as String).path!!).readText()
    })
    assertEquals(4, s.eventsNamed("shareImportsChanged").size)

    s.assets("acknowledgeShareImports", items.values.map { it["shareImportId"] })
    assertEquals(emptyList<Any>(), list())
    assertEquals(5, s.eventsNamed("shareImportsChanged").size)
  }
}
