/*
 * Checks the text-selection action mode that SelectionMenuHelper builds for a ReactWebView from a
 * list of custom items. The prepared menu keeps Copy and Select all, drops the process-text
 * Translate entry and the unknown item, and appends the custom Quote item. Standard items are
 * passed to the default callback. The custom item instead runs page script to capture the
 * selection, emits topCustomMenuSelection with the captured text, and finishes the mode.
 */
package com.reactnativecommunity.webview

import android.content.Intent
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.share.eventsNamed
import host.AppTestRunner
import host.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(AppTestRunner::class)
class SelectionMenuTest {
  /**
   * Only finish is observed; every other member does nothing or returns null.
   */
  private class Mode : ActionMode() {
    var finished = false
    override fun finish() { finished = true }
    override fun setTitle(title: CharSequence?) {}
    override fun setTitle(resId: Int) {}
    override fun setSubtitle(subtitle: CharSequence?) {}
    override fun setSubtitle(resId: Int) {}
    override fun setCustomView(view: View?) {}
    override fun invalidate() {}
    override fun getMenu() = null
    override fun getTitle() = null
    override fun getSubtitle() = null
    override fun getCustomView() = null
    override fun getMenuInflater() = null
  }

  @Test
  fun selectionMenuKeepsStandardItemsAndSendsTheSelection() = Session.launch().use { s ->
    val webView = ReactWebView(s.controller.get()).apply { id = 31 }
    // The baseline item, labelled -, produces no menu entry; only Quote is added.
    val items = listOf(mapOf("key" to "claiSelection_baseline", "label" to "-"), mapOf("key" to "claiSelection_quote", "label" to "Quote"))
    val delegated = mutableListOf<Int>()
    val default = object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
      override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
      // Records the id of each item handed to the default callback.
      override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = delegated.add(item.itemId)
      override fun onDestroyActionMode(mode: ActionMode) {}
    }
    val menu = RoboMenu(s.app)
    menu.add(0, android.R.id.copy, 0, "Copy")
    menu.add(0, android.R.id.selectAll, 1, "Select all")
    menu.add(0, android.R.id.copy + 1000, 2, "Translate").intent = Intent(Intent.ACTION_PROCESS_TEXT)
    menu.add(0, 9, 3, "Unknown")
    val mode = Mode()
    val callback = SelectionMenuHelper.createSelectionCallback(webView, default, items)
    assertTrue(callback.onCreateActionMode(mode, menu))
    callback.onPrepareActionMode(mode, menu)
    assertEquals(listOf("Copy", "Select all", "Quote"), (0 until menu.size()).map { menu.getItem(it).title.toString() })

    // Copy sits at index 0 and is passed to the default callback, which records its id.
    assertTrue(callback.onActionItemClicked(mode, menu.getItem(0)))
    assertEquals(listOf(android.R.id.copy), delegated)
    // After preparation, index 2 holds Quote.
    assertTrue(callback.onActionItemClicked(mode, menu.getItem(2)))
    val page = shadowOf(webView)
    assertTrue(page.lastEvaluatedJavascript.contains("__claiSelectionMenuCapture(\"claiSelection_quote\")"))
    // The script result arrives JSON-quoted, and the event carries it unquoted.
    page.lastEvaluatedJavascriptCallback.onReceiveValue("\"picked text\"")
    assertEquals(
      listOf(mapOf("target" to 31, "key" to "claiSelection_quote", "label" to "Quote", "selectedText" to "picked text")),
      s.eventsNamed("topCustomMenuSelection"),
    )
    assertTrue(mode.finished)

    // The list holding only the quote item counts as a selection menu; a share key, an empty list
    // and null do not.
    assertTrue(SelectionMenuHelper.isClaiSelectionMenu(items.drop(1)))
    assertFalse(SelectionMenuHelper.isClaiSelectionMenu(listOf(mapOf("key" to "share"))))
    assertFalse(SelectionMenuHelper.isClaiSelectionMenu(emptyList<Any>()))
    assertFalse(SelectionMenuHelper.isClaiSelectionMenu(null))
  }
}
