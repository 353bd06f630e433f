/*
 * Hides a view with an exit animation while a RecyclerView scrolls and brings it back with an
 * enter animation once scrolling stops. show and hide do the same on request. One hidden flag,
 * flipped as soon as an animation is started, stops either animation from being replayed.
 * Visibility changes only in the animation callbacks: the view becomes visible when the enter
 * animation starts and invisible when the exit animation ends.
 */
package app.fire.model;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.securetask.R;

public class FabScrollListener extends RecyclerView.OnScrollListener implements Animation.AnimationListener {

    private View fabView;

    /**
     * True from the moment the exit animation starts, not from when it ends.
     */
    private boolean hidden;

    private Animation enterAnimation;
    private Animation exitAnimation;

    /**
     * @param fabView     FAB view to automatically hide and show
     * @param context     Context required for inflating animation
     */
    public FabScrollListener(View fabView, Context context) {
        this.fabView = fabView;

        this.enterAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_enter);
        this.enterAnimation.setAnimationListener(this);
        this.exitAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_exit);
        this.exitAnimation.setAnimationListener(this);

        hidden = false;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any non-idle state, whether dragging or settling, counts as scrolling. For example, drag
        // then settle then idle starts exit once, skips settle because the view is already hidden,
        // and starts enter at idle.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (hidden) {
                fabView.startAnimation(enterAnimation);
                hidden = false;
            }
        } else {
            if (!hidden) {
                fabView.startAnimation(exitAnimation);
                hidden = true;
            }
        }
    }

    public void show() {
        if (hidden) {
            this.fabView.startAnimation(enterAnimation);
            hidden = false;
        }
    }

    public void hide() {
        if (!hidden) {
            this.fabView.startAnimation(exitAnimation);
            hidden = true;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The view is made visible as the enter animation begins so that the animation itself can
        // be seen.
        if (animation == enterAnimation) {
            this.fabView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE, so the view keeps its space in the layout while hidden.
        if (animation == exitAnimation) {
            this.fabView.setVisibility(View.INVISIBLE);
        }
    }
}
