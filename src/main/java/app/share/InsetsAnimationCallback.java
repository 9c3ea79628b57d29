/*
 * Feeds keyboard animation events into KeyboardInsets. It raises the animating flag when an
 * animation of the Type.ime() type is prepared, dispatches on every progress frame, and at the
 * end lowers the flag and dispatches once more from the root's settled insets.
 */
package app.share;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {

    final KeyboardInsets owner;

    InsetsAnimationCallback(KeyboardInsets owner) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.owner = owner;

    }

    @Override
    public void onPrepare(WindowInsetsAnimationCompat animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            KeyboardInsets.setAnimating(owner, true);
        }
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List animations) {
        Intrinsics.checkNotNullParameter(insets, "insets");
        Intrinsics.checkNotNullParameter(animations, "animations");
        // Dispatches on frames of any animation, not only that type.
        KeyboardInsets.dispatchInsets(owner, insets);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimationCompat animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            KeyboardInsets.setAnimating(owner, false);
            KeyboardInsets.dispatch$default(owner, null, 1, null);
        }
    }
}
