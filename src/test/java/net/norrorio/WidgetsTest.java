/*
 * Robolectric tests of the widgets library: AdvancedImageView matrix presets and bounds growth,
 * PageView fit modes and gestures, PatchPageView patch drawing, the pager's turning rule and
 * UniversalGestureDetector callbacks. Each test shows its view in a fresh FrameLayout of an exact
 * pixel size and drives it with synthetic touch events built here, idling the main looper after
 * each so handlers and animations run. Assertions read GridPage's records of where a page was
 * drawn, or ImageView's private matrix.
 */
package net.norrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.norrorio.advancedimageview.R;
import net.norrorio.advancedimageview.widget.AdvancedImageView;
import net.norrorio.view.UniversalGestureDetector;
import net.norrorio.widget.ChildScrollingViewPager;
import net.norrorio.widget.PageView;
import net.norrorio.widget.PatchPageView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A new activity per test, so content views don't carry over between tests.
     */
    private Activity mActivity;
    /**
     * Set on each ACTION_DOWN and reused as the down time of the gesture's later events, so every
     * gesture must start with a down.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, including
        // delayed ones such as tap timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show(View view, int w, int h) {
        FrameLayout root = new FrameLayout(mActivity);
        // Layout params give the view its exact size in pixels; the 20 ms idle lets layout and the
        // first draw run.
        root.addView(view, new FrameLayout.LayoutParams(w, h));
        mActivity.setContentView(root);
        idle(20);
    }

    /** a touch event of up to two pointers: x0, y0 [, x1, y1] */
    private MotionEvent event(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) mDownTime = SystemClock.uptimeMillis();
        // Pairs of x, y; an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pairs' order, so id 1 is always the second finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events of a gesture share mDownTime; meta and button state are 0 and the precision
        // is 1.
        return MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(event(action, xy));
        // 16 ms is about one frame at 60 Hz between events.
        idle(16);
    }

    /** a finger drag from (x0, y0) to (x1, y1) in steps of 16 ms, held still before it lifts (no fling) */
    private void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            // Even steps: from 200 to 160 in 4 steps gives 190, 180, 170 and 160.
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        // The 200 ms pause and the repeated move at the end point leave the latest motion at zero
        // speed before the lift.
        idle(200);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        idle(200);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** two fingers 200 px apart around (150, 200) spread to 400 px apart */
    private void pinch(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 200);
        // The second finger's index 1 is shifted into the action's pointer-index bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        // Each step spreads both fingers 20 px outward: after 5 steps they are at -50 and 350, 400
        // px apart, and the midpoint stays at 150.
        for (int i = 1; i <= 5; i++) touch(view, MotionEvent.ACTION_MOVE, 50 - 20 * i, 200, 250 + 20 * i, 200);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -50, 200, 350, 200);
        touch(view, MotionEvent.ACTION_UP, -50, 200);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    // --- AdvancedImageView

    private static String placed(AdvancedImageView view) throws Exception {
        // Reflection on ImageView's private matrix, which the view sets from its auto matrix
        // config.
        Field f = ImageView.class.getDeclaredField("mMatrix");
        f.setAccessible(true);
        float[] v = new float[9];
        ((Matrix) f.get(view)).getValues(v);
        Rect b = view.getDrawable().getBounds();
        // Reports the x scale and translation, plus the drawable's bounds, which FIT_XY stretches.
        return "scale " + v[Matrix.MSCALE_X] + " at " + v[Matrix.MTRANS_X] + "," + v[Matrix.MTRANS_Y]
                + " bounds " + b.width() + "x" + b.height();
    }

    private AdvancedImageView image(AttributeSet attrs) {
        AdvancedImageView view = attrs == null ? new AdvancedImageView(mActivity) : new AdvancedImageView(mActivity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        // A 100x50 drawable, so presets that keep the aspect keep 2:1.
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        view.setImageDrawable(d);
        return view;
    }

    @Test
    public void autoMatrixPresetsPlaceTheDrawable() throws Exception {
        int[] configs = {AdvancedImageView.AutoMatrix.CENTER_CROP, AdvancedImageView.AutoMatrix.CENTER_INSIDE,
                AdvancedImageView.AutoMatrix.FIT_XY, AdvancedImageView.AutoMatrix.FIT_START, AdvancedImageView.AutoMatrix.FIT_END,
                AdvancedImageView.AutoMatrix.GRAVITATE_END};
        // Traced for 200x200: center crop scales by 4 to 400x200 and centers at x -100; center
        // inside keeps scale 1 at (50, 75); fit start scales by 2 to 200x100 at the top, fit end
        // at y 100; gravitate end keeps scale 1 at the bottom right, (100, 150).
        String[] expected = {"scale 4.0 at -100.0,0.0", "scale 1.0 at 50.0,75.0", "scale 1.0 at 0.0,0.0 bounds 200x200",
                "scale 2.0 at 0.0,0.0", "scale 2.0 at 0.0,100.0", "scale 1.0 at 100.0,150.0"};
        for (int i = 0; i < configs.length; i++) {
            AdvancedImageView view = image(null);
            view.setAutoMatrixConfig(configs[i]);
            show(view, 200, 200);
            // The message is the actual placement, shown when the prefix doesn't match.
            assertTrue(placed(view), placed(view).startsWith(expected[i]));
        }

        // The autoMatrix attribute takes a name, so "fitEnd" must give the same value as the
        // FIT_END constant.
        AdvancedImageView fromXml = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoMatrix, "fitEnd").build());
        show(fromXml, 200, 200);
        assertEquals(AdvancedImageView.AutoMatrix.FIT_END, fromXml.getAutoMatrixConfig());
        assertTrue(placed(fromXml).startsWith("scale 2.0 at 0.0,100.0"));
        // Names joined with | combine as flags, matching the constants ORed together.
        fromXml = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoMatrix, "gravitateTop|gravitateRight").build());
        assertEquals(AdvancedImageView.AutoMatrix.GRAVITATE_TOP | AdvancedImageView.AutoMatrix.GRAVITATE_RIGHT,
                fromXml.getAutoMatrixConfig());

        // MATRIX: the user's own matrix, under the matrix scale type
        AdvancedImageView own = image(null);
        // With MATRIX the view keeps the matrix set by setImageMatrix and uses the MATRIX scale
        // type.
        own.setAutoMatrixConfig(AdvancedImageView.AutoMatrix.MATRIX);
        Matrix m = new Matrix();
        m.setTranslate(10, 20);
        own.setImageMatrix(m);
        show(own, 200, 200);
        assertEquals(ImageView.ScaleType.MATRIX, own.getScaleType());
        assertTrue(placed(own), placed(own).startsWith("scale 1.0 at 10.0,20.0"));
    }

    @Test
    public void viewBoundsGrowToMaxSizeKeepingTheAspect() {
        AdvancedImageView view = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allowViewBoundsToGrow, "true").build());
        view.setAdjustViewBounds(true);
        view.setMaxWidth(300);
        view.setMaxHeight(300);
        // AT_MOST 1000 leaves the max sizes as the only limit: 100x50 grows by 3 to 300x150,
        // keeping 2:1.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());

        // Without growth the view stays at the drawable's own 100x50.
        view.setAllowViewBoundsToGrow(false);
        view.measure(spec, spec);
        assertEquals("100x50", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    // --- PageView

    @Test
    public void pageViewFitModes() {
        // A 600x600 page in a 300x400 view.
        GridPage page = new GridPage(600, 600);
        PageView view = new PageView(mActivity);
        view.setPage(page);
        show(view, 300, 400);
        // The default fit scales by min(300/600, 400/600) = 0.5 to 300x300, centered vertically at
        // (400 - 300) / 2 = 50.
        assertEquals(new Rect(0, 50, 300, 350), page.lastOutRect);
        view.setFitMode(PageView.FitMode.FIT_HEIGHT);
        idle(20);
        // Fit height scales by 400/600 to 400x400, wider than the view and placed at the left.
        assertEquals(new Rect(0, 0, 400, 400), page.lastOutRect);
        view.setFitMode(PageView.FitMode.FIT_WIDTH);
        idle(20);
        // Here fit width gives the same rect as the default fit.
        assertEquals(new Rect(0, 50, 300, 350), page.lastOutRect);
        view.setFitMode(PageView.FitMode.FIT_HEIGHT);
        view.setFitMode(PageView.FitMode.NONE);
        idle(20);
        // Switching to NONE keeps the zoom and position of the previous mode, 400x400.
        assertEquals(new Rect(0, 0, 400, 400), page.lastOutRect);
    }

    @Test
    public void pageViewDragFlingTapsAndPinch() {
        GridPage page = new GridPage(600, 600);
        PageView view = new PageView(mActivity);
        view.setPage(page);
        final List<View> clicks = new ArrayList<>();
        view.setOnSingleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(v);
            }
        });
        show(view, 300, 400);
        view.setFitMode(PageView.FitMode.FIT_HEIGHT);         // 400x400: 100 px to move horizontally

        // A 40 px drag to the left moves the page to left -40.
        drag(view, 200, 200, 160, 200, 4);
        idle(20);
        assertEquals(new Rect(-40, 0, 360, 400), page.lastOutRect);
        // Of the 100 px of overflow 60 px remain, so a dx of -50, in the drag's direction, still
        // fits.
        assertTrue(view.canScrollHorizontallyByDx(-50));
        drag(view, 200, 200, 0, 200, 4);                       // never past the border
        idle(20);
        // The 200 px drag stops at -100, the page's right edge at the view's.
        assertEquals(new Rect(-100, 0, 300, 400), page.lastOutRect);
        assertFalse(view.canScrollHorizontallyByDx(-10));

        // a fling to the right keeps moving after the finger is up and stops at the border
        touch(view, MotionEvent.ACTION_DOWN, 50, 200);
        // Moves of 30 px per 16 ms with no pause before the lift, so the finger still has speed.
        touch(view, MotionEvent.ACTION_MOVE, 80, 200);
        touch(view, MotionEvent.ACTION_MOVE, 110, 200);
        touch(view, MotionEvent.ACTION_UP, 110, 200);
        // From -100 the finger moved 60 px, so about -40 here.
        int afterFinger = page.lastOutRect.left;
        idle(2000);
        // Moving beyond -40 shows the fling went on after the lift; it then clamps at 0.
        assertTrue(afterFinger + " -> " + page.lastOutRect, page.lastOutRect.left > -40);
        assertEquals(0, page.lastOutRect.left);

        // double tap: to the perfect zoom, and back to the fit
        view.setFitMode(PageView.FitMode.FIT);
        idle(20);
        // Two taps 50 ms apart make a double tap; 400 ms lets the zoom animation end.
        tap(view, 150, 200);
        idle(50);
        tap(view, 150, 200);
        idle(400);
        assertEquals(PageView.FitMode.NONE, view.getFitMode());
        // 0.5 * 600 * 160 / 72 is about 666.7 px, allowed within 2 px.
        assertEquals(0.5f * 600 * 160 / 72, page.lastOutRect.width(), 2);   // the perfect zoom at 160 dpi
        tap(view, 150, 200);
        idle(50);
        tap(view, 150, 200);
        idle(400);
        assertEquals(PageView.FitMode.FIT_WIDTH, view.getFitMode());
        // Taps that form double taps don't fire the single-click listener.
        assertTrue(clicks.isEmpty());

        tap(view, 150, 200);
        // The single click fires only after the wait shows no second tap follows.
        idle(400);
        assertEquals(1, clicks.size());

        // pinch out zooms in, never below the fit
        pinch(view);
        idle(20);
        // The pinch leaves the page about 500 px wide, within 5 px.
        assertEquals(500, page.lastOutRect.width(), 5);
        assertEquals(PageView.FitMode.NONE, view.getFitMode());
    }

    @Test
    public void pageViewsDrawBeforeAPageAndAfterAProviderChange() {
        // An off-screen canvas; the draws below must not throw before a page is set.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        PatchPageView patchView = new PatchPageView(mActivity);
        show(patchView, 300, 400);
        patchView.draw(canvas);
        PageView view = new PageView(mActivity);
        show(view, 300, 400);
        view.draw(canvas);

        GridPage page = new GridPage(600, 600);
        view.setPage(page);
        idle(20);
        // A new bitmap provider must still draw at the next fit change, here 400x400.
        view.setBitmapProvider(new PageView.DefaultBitmapProvider());
        view.setFitMode(PageView.FitMode.FIT_HEIGHT);
        idle(20);
        view.draw(canvas);
        assertEquals(new Rect(0, 0, 400, 400), page.lastOutRect);
    }

    // --- PatchPageView

    @Test
    public void patchPageViewDrawsAPatchWhenIdle() {
        GridPage page = new GridPage(600, 600);
        PatchPageView view = new PatchPageView(mActivity);
        view.setPage(page);
        show(view, 300, 400);
        // Patches are awaited by real sleeps plus looper idling, since drawPatch records them
        // under a lock.
        waitForPatches(page, 2);
        synchronized (page.patches) {
            // The patch covers the whole 300x400 view, starting at y -50 because the fitted page
            // sits 50 px down.
            assertTrue(page.patches.toString(), page.patches.contains("301x301@0,-50 300x400"));
            // Cleared under the same lock drawPatch takes, so no entry is lost in between.
            page.patches.clear();
        }

        view.setFitMode(PatchPageView.FitMode.FIT_HEIGHT);
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);        // interacting: no patch
        touch(view, MotionEvent.ACTION_MOVE, 150, 200);
        // The finger stays down for 400 ms, long enough for a patch if one were allowed while
        // touching.
        idle(200);
        touch(view, MotionEvent.ACTION_MOVE, 150, 200);
        idle(200);
        synchronized (page.patches) {
            assertTrue(page.patches.toString(), page.patches.isEmpty());
        }
        touch(view, MotionEvent.ACTION_UP, 150, 200);
        // Lifting ends the interaction, so one new patch should follow.
        waitForPatches(page, 1);
        synchronized (page.patches) {
            // After the 50 px drag left the 400-wide page is offset by 50, so the patch starts at
            // x 50.
            assertTrue(page.patches.toString(), page.patches.get(page.patches.size() - 1).endsWith("@" + 50 + ",0 300x400"));
        }
    }

    private static void waitForPatches(GridPage page, int count) {
        // At most 1000 rounds of 10 ms sleep and 10 ms idle; if count is not reached it returns
        // quietly and the caller's assertion fails.
        for (int i = 0; i < 1000; i++) {
            synchronized (page.patches) {
                if (page.patches.size() >= count) break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            idle(10);
        }
    }

    // --- ChildScrollingViewPager

    @Test
    public void pagerTurnsOnlyWhenThePageCannotScroll() {
        GridPage page = new GridPage(600, 600);
        PageView first = new PageView(mActivity);
        first.setPage(page);
        ChildScrollingViewPager pager = WidgetsExample.pagerOf(mActivity, first, new View(mActivity));
        show(pager, 300, 400);
        first.setFitMode(PageView.FitMode.FIT_HEIGHT);      // wider than the view

        // The 100 px drag fits in the page's 100 px overflow, so the page moves to -100 and the
        // pager stays.
        drag(pager, 250, 200, 150, 200, 5);
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(-100, page.lastOutRect.left);

        touch(pager, MotionEvent.ACTION_DOWN, 250, 200);          // at the page's edge a swipe turns the pager
        // 40 px steps to x 50: the page is at its edge, so the 200 px swipe goes to the pager.
        for (int i = 1; i <= 5; i++) touch(pager, MotionEvent.ACTION_MOVE, 250 - 40 * i, 200);
        touch(pager, MotionEvent.ACTION_UP, 50, 200);
        // The idle lets the pager's settle animation reach page 1.
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
    }

    // --- UniversalGestureDetector

    @Test
    public void gestureDetectorConfirmsFlingsDoubleTapsAndScales() {
        // Records each callback in order, so the final assertion checks the sequence as well as
        // the calls.
        final List<String> calls = new ArrayList<>();
        UniversalGestureDetector detector = new UniversalGestureDetector(mActivity, new UniversalGestureDetector.BaseOnGestureListener() {
            @Override public void onStartInteraction(MotionEvent e) { calls.add("start"); }
            @Override public void onStopInteraction(MotionEvent e) { calls.add("stop"); }
            @Override public boolean onFlingConfirmed(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                calls.add("fling " + (vx > 0 ? "right" : "left"));
                return true;
            }
            @Override public boolean onDoubleTapConfirmed(MotionEvent e) { calls.add("double tap"); return true; }
            @Override public boolean onScaleBegin(UniversalGestureDetector d) {
                calls.add("scale begin at " + d.getScaleFocusX());
                return true;
            }
            @Override public boolean onScale(UniversalGestureDetector d) {
                if (d.getScaleFactor() > 1) calls.add("scale up");
                return true;
            }
            @Override public void onScaleEnd(UniversalGestureDetector d) { calls.add("scale end"); }
        });
        View target = new View(mActivity);
        // The detector's return value becomes the listener's, so the view keeps getting the
        // gesture only while it is consumed.
        target.setOnTouchListener((v, e) -> detector.onTouchEvent(e));
        show(target, 300, 400);

        // 30 px per 16 ms moves and an immediate lift make a fling to the right.
        touch(target, MotionEvent.ACTION_DOWN, 50, 200);
        for (int i = 1; i <= 3; i++) touch(target, MotionEvent.ACTION_MOVE, 50 + 30 * i, 200);
        touch(target, MotionEvent.ACTION_UP, 140, 200);
        // Two taps 50 ms apart; the 400 ms idle lets the double tap be confirmed.
        tap(target, 150, 200);
        idle(50);
        tap(target, 150, 200);
        idle(400);
        // The scale focus is the midpoint of 50 and 250, so 150.
        pinch(target);

        assertEquals("[start, fling right, stop, start, stop, start, double tap, stop, start, "
                + "scale begin at 150.0, scale up, scale up, scale up, scale up, scale end, stop]", calls.toString());
    }
}
