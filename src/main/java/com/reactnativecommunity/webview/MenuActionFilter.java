/*
 * Filters selection-menu entries on two inputs. The intent action is checked first, so a blocked
 * action drops an item even when its name is on the allow list. Otherwise the resolved name must
 * match one of a fixed set of identifiers.
 */
package com.reactnativecommunity.webview;

import android.content.Intent;

/**
 * Decides which action-mode menu entries stay in the WebView's selection menu.
 * Only standard text-selection actions are kept; entries launched with a
 * PROCESS_TEXT, WEB_SEARCH or ASSIST intent are always dropped.
 */
public abstract class MenuActionFilter {

  /**
   * @param itemName Identifier of the menu item as resolved by
   *                 {@link SelectionMenuHelper}, or null.
   * @param action   Intent action string read from the menu item, or null.
   * @return true if the menu item should be kept.
   */
  public static boolean shouldKeep(String itemName, String action) {
    if (Intent.ACTION_PROCESS_TEXT.equals(action)
            || Intent.ACTION_WEB_SEARCH.equals(action)
            || Intent.ACTION_ASSIST.equals(action)) {
      return false;
    }

    // A null name can never match the allow list, and switching on a null String would throw a
    // NullPointerException, so null is rejected here.
    if (itemName == null) {
      return false;
    }

    // Both the short names mapped from android.R.id and the select_action_menu_ resource entry
    // names are accepted. The "" returned by a failed lookup falls to default.
    switch (itemName) {
      case "cut":
      case "copy":
      case "paste":
      case "pasteAsPlainText":
      case "undo":
      case "redo":
      case "shareText":
      case "selectAll":
      case "select_action_menu_cut":
      case "select_action_menu_copy":
      case "select_action_menu_paste":
      case "select_action_menu_paste_as_plain_text":
      case "select_action_menu_select_all":
      case "select_action_menu_share":
        return true;

      default:
        return false;
    }
  }
}
