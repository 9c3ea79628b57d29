/*
 * Forwards navigation keys pressed in one bound EditText to the emit callback as the field's id
 * and a key name. bindTarget posts updateFocus to the UI thread, which moves the single key
 * listener to the named field or removes it; the field is held weakly.
 */
package app.share;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class KeyNavigation {
    private final Function2 emitter;
    private WeakReference focusedField;

    public KeyNavigation(Function2<Integer, String, Unit> emit) {
        Intrinsics.checkNotNullParameter(emit, "emit");
        this.emitter = emit;

        this.focusedField = new WeakReference(null);
    }

    private static final boolean onKeyEvent(EditText editText, KeyNavigation nav, int id, View view, int keyCode, KeyEvent event) {

        String command = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP -> command = "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN -> command = "ArrowDown";
            case KeyEvent.KEYCODE_TAB -> command = "Tab";
            case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> command = "Enter";
            case KeyEvent.KEYCODE_ESCAPE -> command = "Escape";

        }

        // Unmapped keys, or a field that has lost focus, return false so that normal key handling
        // proceeds.
        if (!editText.hasFocus() || command == null) {
            return false;
        }

        // Arrow keys also fire on auto-repeat; other keys only on the first press
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getRepeatCount() == 0 || StringsKt.startsWith(command, "Arrow", false))) {
            nav.emitter.invoke(id, command);
        }

        // Mapped keys are consumed on both press and release, although only presses emit.
        return true;
    }

    private static final void updateFocus(boolean visible, int id, KeyNavigation nav, Activity host) {
        // A hide for a specific id acts only if that id is the bound field, so a stale hide cannot
        // unbind a newer one; id 0 unbinds whatever is bound.
        if (!visible && id != 0) {
            EditText field = (EditText) nav.focusedField.get();
            if (field == null || field.getId() != id) {
                return;
            }
        }

        EditText prevField = (EditText) nav.focusedField.get();
        if (prevField != null) {
            prevField.setOnKeyListener(null);
        }
        nav.focusedField.clear();


        if (visible) {
            EditText editText = (EditText) host.findViewById(id);
            if (editText != null) {
                nav.focusedField = new WeakReference(editText);

                editText.setOnKeyListener((v, keyCode, event) -> onKeyEvent(editText, nav, id, v, keyCode, event));
            }
        }
    }

    public final void bindTarget(Activity host, int id, boolean visible) {
        if (host != null) {
            host.runOnUiThread(() -> updateFocus(visible, id, this, host));
        }
    }
}
