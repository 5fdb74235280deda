/*
 * Polls a view's visibility every 100 ms on the view's own message queue and reports changes to a
 * listener. start() posts a task that reposts itself. Each poll asks the VisibilityPredicate
 * whether the view is viewable and calls onViewShown or onViewHidden only when the answer differs
 * from the last one. stop() removes the pending task and resets the state to not visible, so the
 * next start reports shown again if the view is visible.
 */
package net.norvetro.util;

import android.view.View;

import lombok.NonNull;

/**
 * Watches view visibility
 */
public class ViewVisibilityWatcher {
    // State
    private boolean running = false;

    @NonNull
    private final View view;

    @NonNull
    private final VisibilityPredicate visibilityChecker;

    private VisibilityListener listener;

    // Poll
    private boolean visible = false;
    /**
     * Reposts itself after each poll while running. Checking running after poll() lets a listener
     * that calls stop() end the loop.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            ViewVisibilityWatcher.this.poll();
            if (ViewVisibilityWatcher.this.running) {
                ViewVisibilityWatcher.this.view.postDelayed(pollTask, 100);
            }
        }
    };

    private void poll() {
        boolean oldVisible = this.visible;
        // Since the state starts as false, the first poll of a visible view fires onViewShown,
        // while a view that starts hidden fires nothing.
        this.visible = this.visibilityChecker.isViewable(this.view);
        // With no listener the state still updates, so a listener set later does not hear about
        // changes that already happened.
        if(this.visible != oldVisible && this.listener != null) {
            if(this.visible) {
                this.listener.onViewShown(view);
            } else {
                this.listener.onViewHidden(view);
            }
        }
    }

    /**
     * Constructor.
     * @param view view
     * @param visibilityChecker predicate
     */
    public ViewVisibilityWatcher(@NonNull View view, @NonNull VisibilityPredicate visibilityChecker) {
        // The null checks run again in the delegated constructor, so a null view or predicate
        // throws before these lines.
        this(view, visibilityChecker, null);

        if(view == null) {
            throw new NullPointerException("view");
        }
        if(visibilityChecker == null) {
            throw new NullPointerException("checker");
        }
    }

    /**
     * Constructor.
     * @param view view
     * @param visibilityChecker predicate
     * @param listener listener
     */
    public ViewVisibilityWatcher(@NonNull View view, @NonNull VisibilityPredicate visibilityChecker, VisibilityListener listener) {
        if(view == null) {
            throw new NullPointerException("view");
        }
        if(visibilityChecker == null) {
            throw new NullPointerException("checker");
        }

        this.view = view;
        this.visibilityChecker = visibilityChecker;
        this.listener = listener;
    }

    /**
     * Start
     */
    public void start() {
        this.running = true;
        // The first poll runs later on the view's UI thread, not inside start().
        this.view.post(this.pollTask);
    }

    /**
     * Set listener
     * @param listener listener
     */
    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Stop
     */
    public void stop() {
        this.running = false;
        // Reset so that after a restart a visible view is reported as shown again.
        this.visible = false;
        this.view.removeCallbacks(this.pollTask);
    }

    /**
     * Is visible
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Listener for visibility changes
     */
    public interface VisibilityListener {
        /**
         * On shown
         * @param view view
         */
        void onViewShown(@android.support.annotation.NonNull View view);

        /**
         * On hidden
         * @param view view
         */
        void onViewHidden(@android.support.annotation.NonNull View view);
    }
}
