/*
 * Advances each queued animation by elapsed time, removes finished ones through the iterator, and
 * notifies the board view of every update.
 */
package net.zalneza.gogame.android.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnimationManager {

    public final List<Animation> animations = new ArrayList<Animation>();

    private final BoardView _boardView;

    public AnimationManager(BoardView boardView) {
        _boardView = boardView;
    }

    public void update(float deltaTime) {
        for (Iterator<Animation> it = animations.iterator(); it.hasNext();) {
            Animation animation = it.next();
            animation.update(deltaTime);
            if (animation.isFinished()) {
                it.remove();
            }
            // Runs even after removal, so the view also sees the finished animation's last state.
            _boardView.onAnimationUpdated(animation);
        }
    }
}
