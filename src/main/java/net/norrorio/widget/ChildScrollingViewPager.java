package net.norrorio.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("UnusedDeclaration")
public class ChildScrollingViewPager extends ViewPager {
    /**
     * Lets callers report children the default canScroll test cannot see as horizontally
     * scrollable, so the pager yields the drag to them.
     */
    public interface ChildScrollChecker {
        /**
         * Check if View v can be scrolled horizontally in the direction of dx.
         *
         * @param v View to check
         * @param dx Delta scrolling dimenstion
         * @return true if child view can be scrolled horizontally
         */
        public boolean canChildScroll(View v, int dx);
    }

    private ChildScrollChecker mChildScrollChecker = null;

    public ChildScrollingViewPager(Context context) {
        super(context);
    }

    public ChildScrollingViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ChildScrollChecker getChildScrollChecker() {
        return mChildScrollChecker;
    }

    public void setChildScrollChecker(ChildScrollChecker childScrollChecker) {
        this.mChildScrollChecker = childScrollChecker;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean res = super.canScroll(v, checkV, dx, x, y);
        // super.canScroll recurses into descendants through this override. The parent check keeps
        // the checker to direct pages, consulted only when the default test says no.
        if (!res && v.getParent() == this && mChildScrollChecker != null) {
            res = mChildScrollChecker.canChildScroll(v, dx);
        }
        return res;
    }
}
