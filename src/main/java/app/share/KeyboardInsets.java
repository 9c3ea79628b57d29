/*
 * Reports where the soft keyboard sits relative to target views, chosen by view id, through the
 * emit callback. Showing a first target attaches a zero-size probe view and a global-layout
 * listener to the activity's decor view, and hiding the last target removes them. The insets,
 * layout and animation paths all end in dispatch, which emits one map per target only when that
 * map has changed.
 */
package app.share;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class KeyboardInsets {

    private final Function1 emitter;
    private final Set targets = new LinkedHashSet();
    /**
     * Last map emitted per view id; removing an entry forces the next dispatch to emit for that
     * id.
     */
    private final Map lastPayloads = new LinkedHashMap();

    /**
     * Kept in a field so that detach removes the same instance it added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewGroup rootGroup;
    private View probeView;
    /**
     * While true, the insets and layout paths stay quiet and the animation's progress frames drive
     * dispatch.
     */
    private boolean animating;

    public KeyboardInsets(Function1<Map<String, Object>, Unit> emit) {
        Intrinsics.checkNotNullParameter(emit, "emit");
        this.emitter = emit;

        layoutListener = () -> onGlobalLayout(this);
    }

    public static final void dispatchInsets(KeyboardInsets owner, WindowInsetsCompat insets) {
        owner.dispatch(insets);
    }

    public static final void setAnimating(KeyboardInsets owner, boolean animating) {
        owner.animating = animating;
    }

    private static final WindowInsetsCompat onApplyInsets(
            KeyboardInsets owner, View view, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Intrinsics.checkNotNullParameter(insets, "insets");
        if (!owner.animating) {
            owner.dispatch(insets);
        }
        return insets;
    }

    private static final void onGlobalLayout(KeyboardInsets owner) {
        if (!owner.animating) {
            // Null makes dispatch read the root's current insets, which catches layout moves that
            // bring no insets change.
            owner.dispatch(null);
        }
    }

    /**
     * @noinspection DataFlowIssue
     */
    private static final void updateTarget(boolean visible, KeyboardInsets owner, int tag, Activity activity) {
        if (!visible) {
            owner.targets.remove(tag);
            owner.lastPayloads.remove(tag);
        } else {
            owner.targets.add(tag);
            ViewGroup current = owner.rootGroup;
            // A root from another activity's window is stale, so it is torn down and rebuilt on
            // this decor view.
            if (current != null && current != activity.getWindow().getDecorView()) {
                owner.detach();
            }
            if (owner.probeView == null) {
                View decor = activity.getWindow().getDecorView();
                ViewGroup group = (decor instanceof ViewGroup) ? (ViewGroup) decor : null;
                if (group == null) {
                    return;
                }
                owner.rootGroup = group;
                // Invisible zero-size view that receives window insets and IME animation callbacks
                View probe = new View(activity);
                probe.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                owner.probeView = probe;
                ViewCompat.setOnApplyWindowInsetsListener(
                        probe,
                        (v, insets) -> KeyboardInsets.onApplyInsets(owner, v, insets));
                ViewCompat.setWindowInsetsAnimationCallback(
                        probe,
                        new InsetsAnimationCallback(owner));
                group.addView(probe, new ViewGroup.LayoutParams(0, 0));
                group.getViewTreeObserver().addOnGlobalLayoutListener(owner.layoutListener);
                ViewCompat.requestApplyInsets(probe);
            }
            // Forgets the previous payload so that a re-shown target always emits its position at
            // least once.
            owner.lastPayloads.remove(tag);
            dispatch$default(owner, null, 1, null);
        }
        if (owner.targets.isEmpty()) {
            owner.detach();
        }
    }

    private static final void clearTargets(KeyboardInsets owner) {
        owner.targets.clear();
        owner.detach();
    }

    /**
     * A null host is ignored; otherwise the change runs on the UI thread.
     */
    public final void setTargetVisible(Activity host, int tag, boolean visible) {
        if (host != null) {
            host.runOnUiThread(() -> updateTarget(visible, this, tag, host));
        }
    }

    public final void reset(Activity host) {
        if (host != null) {
            host.runOnUiThread(() -> clearTargets(this));
        }
    }

    /**
     * Every step checks for null, so this also works when nothing is attached; resetting animating
     * keeps an interrupted animation from muting later dispatches.
     */
    private final void detach() {
        View root = this.rootGroup;
        if (root != null) {
            ViewTreeObserver vto = root.getViewTreeObserver();
            if (vto != null) {
                vto.removeOnGlobalLayoutListener(this.layoutListener);
            }
        }

        View probe = this.probeView;
        if (probe != null) {
            ViewCompat.setOnApplyWindowInsetsListener(probe, null);
            ViewCompat.setWindowInsetsAnimationCallback(probe, null);
            ViewParent parent = probe.getParent();
            ViewGroup group = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
            if (group != null) {
                group.removeView(probe);
            }
        }

        this.probeView = null;
        this.rootGroup = null;
        this.animating = false;
        this.lastPayloads.clear();
    }

    // Emits keyboard position for each attached target when it changed; falls back to the root's current insets
    final void dispatch(WindowInsetsCompat insets) {
        View root = this.rootGroup;
        if (root != null) {
            WindowInsetsCompat latest = insets;
            if (latest == null) {
                latest = ViewCompat.getRootWindowInsets(root);
                if (latest == null) {
                    return;
                }
            }

            int heightPx = latest.getInsets(WindowInsetsCompat.Type.ime()).bottom;

            // A closing keyboard still counts as visible during its animation until its height
            // reaches zero.
            boolean visible = heightPx > 0 && (this.animating || latest.isVisible(WindowInsetsCompat.Type.ime()));

            float density = root.getResources().getDisplayMetrics().density;

            int[] location = new int[2];
            root.getLocationOnScreen(location);
            // Keyboard top in screen dp is root top plus root height minus keyboard height,
            // divided by density; a root at y 0 with height 2400, a keyboard of 900 and density 3
            // gives (2400 - 900) / 3 = 500.
            float keyboardTop = (location[1] + root.getHeight() - heightPx) / density;

            for (Object t : this.targets) {
                int tag = (Integer) t;
                View field = root.findViewById(tag);

                // Ids not found under the root, and views detached from the window, are skipped
                // and keep their last payload.
                if (field == null || !field.isAttachedToWindow()) {
                    continue;
                }

                field.getLocationOnScreen(location);
                // A field at y 1200 with height 150 at density 3 gives 1350 / 3 = 450, so a
                // keyboardTop greater than hostBottom means the field ends above the keyboard.
                float fieldBottom = (location[1] + field.getHeight()) / density;

                Map payload = MapsKt.mapOf(
                        TuplesKt.to("tag", tag),
                        TuplesKt.to("visible", visible),
                        TuplesKt.to("keyboardTop", (double) keyboardTop),
                        TuplesKt.to("hostBottom", (double) fieldBottom)
                );

                Map lastPayload = (Map) lastPayloads.get(tag);
                if (!Intrinsics.areEqual(lastPayload, payload)) {
                    lastPayloads.put(tag, payload);
                    emitter.invoke(payload);
                }
            }
        }
    }

    /**
     * Bit 1 of mask discards the passed insets, so mask 1 always falls back to the root's current
     * insets.
     */
    static void dispatch$default(KeyboardInsets owner, WindowInsetsCompat insets, int mask, Object marker) {
        if ((mask & 1) != 0) {
            insets = null;
        }

        owner.dispatch(insets);
    }
}
