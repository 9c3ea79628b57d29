/*
 * Feeds keyboard animation events into KeyboardInsets. It raises the animating flag when an
 * animation of the W0_2.s_2.b() type is prepared, dispatches on every progress frame, and at the
 * end lowers the flag and dispatches once more from the root's settled insets.
 */
package app.share;

import androidx.core.view.B0_2;
import androidx.core.view.W0_2;

import java.util.List;

import qb.m_2;

public final class InsetsAnimationCallback extends B0_2.b_2 {

    final KeyboardInsets owner;

    InsetsAnimationCallback(KeyboardInsets owner) {
        super(1);
        this.owner = owner;

    }

    @Override
    public void onPrepare(B0_2 animation) {
        m_2.g(animation, "animation");
        if ((animation.c() & W0_2.s_2.b()) != 0) {
            KeyboardInsets.setAnimating(owner, true);
        }
    }

    @Override
    public W0_2 onProgress(W0_2 insets, List animations) {
        m_2.g(insets, "insets");
        m_2.g(animations, "animations");
        // Dispatches on frames of any animation, not only that type.
        KeyboardInsets.dispatchInsets(owner, insets);
        return insets;
    }

    @Override
    public void onEnd(B0_2 animation) {
        m_2.g(animation, "animation");
        if ((animation.c() & W0_2.s_2.b()) != 0) {
            KeyboardInsets.setAnimating(owner, false);
            KeyboardInsets.dispatch$default(owner, null, 1, null);
        }
    }
}
