/*
 * Place that draws banners inside a caller-supplied FrameLayout, sizes the banner from the frame's
 * own layout params and puts an optional close button at the configured gravity. Showing plays the
 * show animation on the frame. Clearing plays the hide animation, and the frame's children are
 * removed only once that animation has run, through the static ViewGroupRemover. Showing a new
 * banner cancels any removal still pending. Visibility follows the onViewShown and onViewHidden
 * callbacks, and the place counts as detached whenever the frame is not attached.
 */
package net.norvetro.real_places;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;

import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.Place;
import net.norvetro.util.Logger;
import net.norvetro.util.ViewAttachUtil;
import net.norvetro.util.ViewVisibilityWatcher;

public class FrameRealPlace extends AbstractRealPlace implements ViewVisibilityWatcher.VisibilityListener {

    @NonNull
    private final FrameLayout frame;

    /**
     * Gravity for the close button only; the banner's layout params carry no gravity.
     */
    private final int gravity;
    /**
     * Animation resource ids, loaded through AnimationUtils.loadAnimation on each show or clear.
     */
    private final int hideAnimation;
    private final int showAnimation;

    public FrameRealPlace(
            @NonNull FrameLayout frame,
            @NonNull Place place,
            int gravity,
            int showAnimation,
            int hideAnimation) {
        super(frame.getContext(), place);
        if (frame == null) throw new NullPointerException("frame");
        if (place == null) throw new NullPointerException("place");

        this.frame = frame;
        this.gravity = gravity;
        this.showAnimation = showAnimation;
        this.hideAnimation = hideAnimation;
    }

    @Override
    protected void showBannerView(@NonNull ConcreteAdvertisement advertisement, @NonNull View bannerView, @Nullable View closeButton) {
        if (advertisement == null) throw new NullPointerException("advertisement");
        if (bannerView == null) throw new NullPointerException("bannerView");

        Logger.debug(TAG, "doShowBannerView(" + advertisement + ")");
        // Stops a hide animation left over from clearBanner, so it does not keep animating the
        // frame while the new banner goes in.
        frame.clearAnimation();
        bannerView.clearAnimation();
        // Also cancels a removal scheduled by an earlier clearBanner, which would otherwise wipe
        // out the banner added next once that hide animation ended.
        removeChildrenFromFrame();
        addChildToFrame(bannerView, createBannerLayoutParams());

        if (closeButton != null) {
            addChildToFrame(closeButton, createCloseButtonLayoutParams());
        }

        Animation showAnimation = AnimationUtils.loadAnimation(getContext(), this.showAnimation);
        frame.startAnimation(showAnimation);
    }

    @Override
    public void onViewShown(@NonNull View view) {
        if (view == null) throw new NullPointerException("v");
        onBecameVisible();
    }

    @Override
    public void onViewHidden(@NonNull View view) {
        if (view == null) throw new NullPointerException("v");
        onBecameInvisible();
    }

    @Override
    public boolean isDetached() {
        return !ViewAttachUtil.isAttached(frame);
    }

    @Override
    protected void clearBanner() {
        Logger.debug(TAG, "doClear()");
        frame.clearAnimation();
        // Children stay in place during the hide animation. Removal is scheduled when the
        // animation starts and done at the latest when it ends, and removeNow skips the work if
        // the removal already ran or was cancelled.
        Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), this.hideAnimation);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug(TAG, "onAnimationEnd()");
                ViewGroupRemover.removeNow(frame);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug(TAG, "onAnimationStart()");
                ViewGroupRemover.scheduleRemoval(frame);
            }
        });
        frame.startAnimation(hideAnimation);
    }

    private int toLayoutSize(int layoutSize) {
        // Only WRAP_CONTENT passes through; MATCH_PARENT and fixed sizes both become MATCH_PARENT,
        // so a frame 320 px wide gets a banner that fills those 320 px.
        switch (layoutSize) {
            case FrameLayout.LayoutParams.WRAP_CONTENT:
                return FrameLayout.LayoutParams.WRAP_CONTENT;
            default:
                return FrameLayout.LayoutParams.MATCH_PARENT;
        }
    }

    @NonNull
    private FrameLayout.LayoutParams createCloseButtonLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                gravity);
    }

    private void addChildToFrame(
            @NonNull View child,
            @NonNull FrameLayout.LayoutParams params) {
        if (child == null) throw new NullPointerException("view");
        if (params == null) throw new NullPointerException("layoutParams");

        // A view can have only one parent, so a child still held elsewhere is detached before
        // addView.
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
        }
        frame.addView(child, params);
    }

    private void removeChildrenFromFrame() {
        Logger.debug(TAG, "removeChildrenFromFrame()");
        frame.removeAllViews();
        ViewGroupRemover.cancelRemoval(frame);
    }

    @NonNull
    private FrameLayout.LayoutParams createBannerLayoutParams() {
        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
        // Without layout params on the frame, the banner wraps its content in both directions.
        if (frameParams == null) {
            return new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            return new FrameLayout.LayoutParams(
                    toLayoutSize(frameParams.width),
                    toLayoutSize(frameParams.height));
        }
    }

    // Clears a view group's children once its animation is no longer running.
    private static class ViewGroupRemover implements Runnable {

        /**
         * Static, so it is shared across every FrameRealPlace; membership means a removal is
         * wanted and not cancelled. A frame appears at most once, so if scheduling runs twice, two
         * runners are posted, only the first to act removes the children, and the other finds the
         * entry gone and stops.
         */
        private static final Set pendingRemovals = new HashSet();

        @NonNull
        private final ViewGroup viewGroup;

        public static void scheduleRemoval(@NonNull ViewGroup viewGroup) {
            if (viewGroup == null) throw new NullPointerException("viewGroup");
            pendingRemovals.add(viewGroup);
            viewGroup.post(new ViewGroupRemover(viewGroup));
        }

        public static void cancelRemoval(@NonNull ViewGroup viewGroup) {
            if (viewGroup == null) throw new NullPointerException("viewGroup");
            pendingRemovals.remove(viewGroup);
        }

        public static void removeNow(@NonNull ViewGroup viewGroup) {
            if (viewGroup == null) throw new NullPointerException("viewGroup");
            if (pendingRemovals.contains(viewGroup)) {
                viewGroup.removeAllViews();
                pendingRemovals.remove(viewGroup);
            }
        }

        private ViewGroupRemover(@NonNull ViewGroup viewGroup) {
            if (viewGroup == null) throw new NullPointerException("viewGroup");
            this.viewGroup = viewGroup;
        }

        @Override
        public void run() {
            // A cancelled or already finished removal ends the polling here.
            if (!pendingRemovals.contains(viewGroup)) {
                return;
            }
            if (isNotAnimating(viewGroup)) {
                removeChildren();
            } else {
                // Retries every 8 ms while the frame still holds a started animation.
                viewGroup.postDelayed(this, 8);
            }
        }

        private void removeChildren() {
            Logger.debug(TAG, "removeChildrenFromViewGroup()");
            pendingRemovals.remove(viewGroup);
            // Drops any copy of this runner still queued on the view group.
            viewGroup.removeCallbacks(this);
            viewGroup.removeAllViews();
        }

        private boolean isNotAnimating(@NonNull View view) {
            if (view == null) throw new NullPointerException("view");
            // No animation and an animation not yet started both count as idle.
            return view.getAnimation() == null || !view.getAnimation().hasStarted();
        }
    }

    private final static String TAG = "APRICOT-FrameRealPlace";
}
