/*
 * Customises the WebView's text-selection action mode. createSelectionCallback copies the caller's
 * items, then returns a Callback2 that delegates to the default callback and, on both create and
 * prepare, strips non-standard entries and appends the custom ones. Tapping a custom item runs a
 * page script that asks __claiSelectionMenuCapture for the selection. The result arrives
 * asynchronously and is dispatched as an event before the mode is finished. The destroyed and
 * actionHandled flags belong to each callback instance and stop a late result or a repeat tap from
 * acting.
 */
package com.reactnativecommunity.webview;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.reactnativecommunity.webview.events.TopCustomMenuSelectionEvent;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds an action-mode callback that adds custom selection-menu items,
 * captures the selected text via {@code __claiSelectionMenuCapture} when one
 * of them is tapped, and removes menu entries that are not standard
 * text-selection actions.
 */
public abstract class SelectionMenuHelper {

  /** Menu group of the custom items; item ids start at the same value. */
  private static final int MENU_GROUP_ID = 1129070921;

  /** Resolves a stable string identifier (e.g. "copy", "select_action_menu_share")
   *   for a menu item, using the well-known android ids first and the resource
   *   entry name as a fallback; "" if neither is found. */
  static String getMenuItemName(ReactWebView webView, MenuItem menuItem) {
    return lookUpMenuItemName(webView, menuItem);
  }

  private static String lookUpMenuItemName(ReactWebView webView, MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.copy: return "copy";
      case android.R.id.cut: return "cut";
      case android.R.id.paste: return "paste";
      case android.R.id.pasteAsPlainText: return "pasteAsPlainText";
      case android.R.id.shareText: return "shareText";
      case android.R.id.undo: return "undo";
      case android.R.id.redo: return "redo";
      case android.R.id.selectAll: return "selectAll";
    }

    // An id with no resource entry throws NotFoundException. The "" returned then fails
    // MenuActionFilter.shouldKeep's switch, so such items are removed.
    try {
      return webView.getResources().getResourceEntryName(menuItem.getItemId());
    } catch (Resources.NotFoundException e) {
      return "";
    }
  }

  /**
   * Only the first element is inspected. Elements must be Maps whose key is a String, or the casts
   * throw ClassCastException. A null or empty list returns false.
   */
  public static boolean isClaiSelectionMenu(List menuItems) {
    return menuItems != null
            && !menuItems.isEmpty()
            && ((Map) menuItems.get(0)).get("key") != null
            && ((String) ((Map) menuItems.get(0)).get("key")).startsWith("claiSelection_");
  }

  /** Wraps the default action-mode callback to add the custom menu items
   *   (all but the "claiSelection_baseline" entry) and to capture the selected
   *   text via the injected JS function when one of those items is tapped. */
  public static ActionMode.Callback createSelectionCallback(final ReactWebView webView, final ActionMode.Callback defaultCallback, List menuItems) {
    // The list position of each copied entry fixes its menu id and order. The baseline entry is
    // skipped entirely, so it never appears in the menu.
    final List<Map<String, String>> claiMenuItems = new ArrayList<>();
    for (Map<String, String> item : (List<Map<String, String>>) menuItems) {
      if ("claiSelection_baseline".equals(item.get("key"))) continue;
      claiMenuItems.add(new HashMap<>(item));
    }

    return new ActionMode.Callback2() {
      // Set once the mode is destroyed. sendSelectionResult checks it, so a script result arriving
      // afterwards neither dispatches an event nor finishes the mode.
      private boolean destroyed = false;
      // Set on the first valid custom tap and never reset, so further custom taps on this mode are
      // swallowed while the script runs.
      private boolean actionHandled = false;

      private void updateMenuItems(Menu menu) {
        // Iterates backwards so that removing an item does not shift the items still to be
        // visited. Custom items from an earlier pass share MENU_GROUP_ID and are removed too,
        // which keeps the re-add below from duplicating them.
        for (int i = menu.size() - 1; i >= 0; i--) {
          MenuItem menuItem = menu.getItem(i);
          String action = menuItem.getIntent() == null ? null : menuItem.getIntent().getAction();
          if (
                  (menuItem.getGroupId() == MENU_GROUP_ID)
                          || !MenuActionFilter.shouldKeep(SelectionMenuHelper.getMenuItemName(webView, menuItem), action)
          ) {
            menu.removeItem(menuItem.getItemId());
          }
        }

        for (int i = 0; i < claiMenuItems.size(); i++) {
          // The id is MENU_GROUP_ID plus the list index, which onActionItemClicked subtracts back.
          // For example, the third item gets MENU_GROUP_ID + 2 and order 102, so it sorts after
          // entries with lower order values.
          menu.add(MENU_GROUP_ID, MENU_GROUP_ID + i, i + 100, claiMenuItems.get(i).get("label"))
                  .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
      }

      // nextValue undoes evaluateJavascript's JSON encoding once, leaving the text produced by
      // JSON.stringify. Only a String result is sent as selectedText. A non-string value or a
      // parse exception skips the event, but the mode is still finished.
      private void sendSelectionResult(String key, Map<String, String> item, ReactWebView wv, ActionMode mode, String rawJson) {
        if (destroyed) return;
        try {
          Object decoded = new JSONTokener(rawJson).nextValue();
          if (decoded instanceof String) {
            WritableMap event = Arguments.createMap();
            event.putString("key", key);
            event.putString("label", item.get("label"));
            event.putString("selectedText", (String) decoded);
            wv.dispatchEvent(wv, new TopCustomMenuSelectionEvent(WebViewTagResolver.getReactTag(wv), event));
          }
        } catch (Exception ignored) {
        }

        // After a custom tap the menu closes even when no event was sent, unless the mode was
        // already destroyed.
        mode.finish();
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // Platform and other non-custom entries pass to the default callback unchanged.
        if (menuItem.getGroupId() != MENU_GROUP_ID) {
          return defaultCallback.onActionItemClicked(mode, menuItem);
        }

        if (actionHandled) return true;

        // Recovers the list index from the id given in updateMenuItems. An out-of-range index
        // falls through to return false.
        int menuItemIdx = menuItem.getItemId() - MENU_GROUP_ID;

        if (menuItemIdx >= 0 && menuItemIdx < claiMenuItems.size()) {
          actionHandled = true;
          Map<String, String> item = claiMenuItems.get(menuItemIdx);
          String key = item.get("key");
          // The key is embedded with JSONObject.quote, so quotes or backslashes in it cannot break
          // the script. When the page lacks the capture function, the script stringifies null.
          String script = "JSON.stringify(window.__claiSelectionMenuCapture ? window.__claiSelectionMenuCapture("
                  + JSONObject.quote(key)
                  + ") : null)";
          ReactWebView wv = webView;
          wv.evaluateJavascript(script, json -> sendSelectionResult(key, item, wv, mode, json));
          return true;
        }

        return false;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Custom items are added only when the default callback agrees to create the mode. A false
        // return leaves the menu untouched.
        boolean create = defaultCallback.onCreateActionMode(mode, menu);
        if (create) {
          updateMenuItems(menu);
        }
        return create;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // Set before delegating, so a script callback that is still pending sees the mode as gone.
        destroyed = true;
        defaultCallback.onDestroyActionMode(mode);
      }

      @Override
      public void onGetContentRect(ActionMode mode, View view, Rect rect) {
        // Uses the default callback's content rect when it implements Callback2, otherwise the
        // base implementation.
        if (defaultCallback instanceof ActionMode.Callback2) {
          ((ActionMode.Callback2) defaultCallback).onGetContentRect(mode, view, rect);
        } else {
          super.onGetContentRect(mode, view, rect);
        }
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean preparation = defaultCallback.onPrepareActionMode(mode, menu);
        // Runs on every prepare, not only on create, so entries present after the default
        // callback's prepare are filtered again.
        updateMenuItems(menu);
        return preparation;
      }
    };
  }
}
