/*
 * Displays one zoomable, pannable page by rendering it into an offscreen bitmap and copying the
 * visible part to the screen. The page's destination rectangle (mOutRectF, in view coordinates) is
 * the single piece of state that the fit modes, scale limits, border clamping, gestures and flings
 * all edit, always finishing with adjustOutPositionToViewBorders. Any change then calls
 * invalidateBitmap, which posts updateBitmap, which in turn posts the redraw runnable, so
 * rendering runs on a later message after the rectangle has settled. Bitmaps come from a pluggable
 * BitmapProvider, which must be handed back the same bitmap it gave out.
 */
package net.norrorio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import backport.android.view.Flinger;

import net.norrorio.view.UniversalGestureDetector;

public class PageView extends View {
    /**
     * Page intrinsic sizes are treated as units at this density, so screen dpi divided by this
     * gives the pixels per page unit used for the logical scale limits.
     */
    private static final float PDF_DPI = 72;
    private static final float DECELERATION_DP = 1000;
    private static final float MAX_SPEED = 1500;

    /**
     * Page.draw receives the whole view rect and the integer destination rect, and is expected to
     * render the page into the given bitmap at that rect.
     */
    public static interface Page {
        void draw(Bitmap bitmap, Rect viewRect, Rect outRect);
        float getIntrinsicWidth();
        float getIntrinsicHeight();
    }

    public static interface BitmapProvider {
        Bitmap getBitmap(Bitmap previous, int w, int h);
        void releaseBitmap(Bitmap bitmap);
        void destroy();
    }

    /**
     * Provides size checks that let one bitmap be reused across small resizes, with an allowed
     * margin above the needed size.
     */
    public static abstract class BitmapProviderBase implements BitmapProvider {

        private final float mMaxExcessW, mMaxExcessH;
        private final float mExtraW, mExtraH;

        public BitmapProviderBase(float maxExcessW, float maxExcessH, float extraW, float extraH) {
            mMaxExcessW = maxExcessW;
            mMaxExcessH = maxExcessH;
            mExtraW = extraW;
            mExtraH = extraH;
        }

        public BitmapProviderBase(float maxExcess, float extra) {
            this(maxExcess, maxExcess, extra, extra);
        }

        public BitmapProviderBase() {
            this(1.0f, 1.0f);
        }

        /**
         * Accepts a live bitmap at least as large as needed but no more than (1 + extra) times as
         * large on each axis; for example, with a needed width of 1080 and an extraW of 1/3,
         * widths from 1080 to 1440 pass.
         */
        protected boolean checkBitmapMatchesSize(Bitmap bmp, int neededW, int neededH) {
            return
                    bmp != null &&
                    !bmp.isRecycled() &&
                    bmp.getWidth() >= neededW && bmp.getHeight() >= neededH &&
                    bmp.getWidth() <= (neededW + neededW*mExtraW) && bmp.getHeight() <= (neededH + neededH*mExtraH);
        }

        /**
         * Allocates with the extra margin already included (1080 x 1920 with 1/3 extra becomes
         * 1440 x 2560), so later growth within that margin keeps passing checkBitmapMatchesSize.
         */
        protected Bitmap createBitmap(int w, int h) {
            return Bitmap.createBitmap(
                    (int)(w + w*mExtraW),
                    (int)(h + h*mExtraH),
                    Bitmap.Config.ARGB_8888);
        }

        protected void destroyBitmap(Bitmap bmp) {
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
    }

    /**
     * Holds at most one bitmap and requires every caller to pass back exactly that bitmap, or null
     * before the first allocation.
     */
    public static class DefaultBitmapProvider extends BitmapProviderBase {

        private Bitmap mBitmap;

        public DefaultBitmapProvider(float maxExcessW, float maxExcessH, float extraW, float extraH) {
            super(maxExcessW, maxExcessH, extraW, extraH);
        }

        public DefaultBitmapProvider(float maxExcess, float extra) {
            super(maxExcess, extra);
        }

        public DefaultBitmapProvider() {
        }

        @Override
        public Bitmap getBitmap(Bitmap previous, int w, int h) {
            // The ownership check keeps two views or providers from recycling each other's
            // bitmaps; the first call succeeds only with previous == null, because mBitmap starts
            // out null.
            if (mBitmap != previous) throw new IllegalStateException("Bitmap does not belong to this provider");
            boolean shouldCreateNew = !checkBitmapMatchesSize(previous, w, h);
            // The old bitmap is recycled before allocating only when it is out of range, so a
            // suitable bitmap comes back as the same instance and the caller can tell that nothing
            // changed.
            boolean shouldDestroyPrevious = shouldCreateNew && previous != null && !previous.isRecycled();
            if (shouldDestroyPrevious) mBitmap.recycle();
            if (shouldCreateNew) mBitmap = createBitmap(w, h);
            return mBitmap;
        }

        @Override
        public void releaseBitmap(Bitmap bitmap) {
            if (mBitmap != bitmap) throw new IllegalStateException("Bitmap does not belong to this provider");
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        @Override
        public void destroy() {
            releaseBitmap(mBitmap);
        }
    }

    public static enum FitMode {
        NONE, FIT_WIDTH, FIT, FIT_HEIGHT
    };

    private static final int INTERACTION_FINGER = 1;
    private static final int INTERACTION_FLING = 2;

    private Page mPage;
    private Bitmap mBitmap;
    private Bitmap mFallbackBitmap;
    private final Rect mFallbackBitmapRect = new Rect();

    private Canvas mBitmapCanvas;

    /**
     * Fallback provider, used whenever no external provider is set or null is passed; it gives
     * bitmaps a third larger than the view on each axis.
     */
    private final DefaultBitmapProvider mAutonomousBitmapProvider = new DefaultBitmapProvider(0.5f, 1.0f/3.0f);
    private BitmapProvider mBitmapProvider = mAutonomousBitmapProvider;

    /**
     * Bit flags that record whether a finger or a fling interaction is in progress.
     */
    private int mInteractions = 0;

    private final Rect mViewRect = new Rect();
    /**
     * Destination of the page in view coordinates; it can extend past the view when zoomed in, and
     * its left/top can go negative.
     */
    private final RectF mOutRectF = new RectF();
    private final Rect mOutRect = new Rect();
    final Paint mWhitePaint = new Paint();
    final Paint mPaint = new Paint();

    private float mScreenDensity;
    private int mScreenDpi;

    /**
     * False while the offscreen bitmap no longer matches mOutRectF; the redraw runnable sets it
     * back to true.
     */
    private boolean mBitmapReady = false;
    private FitMode mFitMode = FitMode.FIT;
    private FitMode mDoubleTapFitMode = FitMode.FIT_WIDTH;

    /**
     * Page-unit-to-dp scales: double tap zooms to 0.5 of device resolution, and pinch zoom is
     * capped at 1.4.
     */
    private float mPerfectLogicalScale = 0.5f;
    private float mMaxLogicalScale = 1.4f;

    private UniversalGestureDetector mGestureDetector;
    private Flinger mFlinger;
    private View.OnClickListener mOnSingleClickListener;

    private final Matrix mAdjustMatrix = new Matrix();
    private final Rect mTmpRect = new Rect();

    private float dpToPx(float dp) {
        return mScreenDensity * dp;
    }

    private float pxToDp(float px) {
        return px / mScreenDensity;
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Reads the display metrics so that the dp-based fling constants are converted to pixels for
     * this screen.
     */
    private void init(Context context) {
        mWhitePaint.setColor(Color.WHITE);

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenDpi = metrics.densityDpi;
        mScreenDensity = metrics.density;

        mGestureDetector = new UniversalGestureDetector(context, mGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
        mFlinger = new Flinger(this, mFlingListener);
        mFlinger.setDeceleration(dpToPx(DECELERATION_DP));
        mFlinger.setMaxSpeed(dpToPx(MAX_SPEED));
    }

    /**
     * Starts the rectangle at the page's intrinsic size at the origin, then lets the current fit
     * mode resize it and the border rules centre or clamp it.
     */
    public void setPage(Page page) {
        mPage = page;
        mOutRectF.set(0, 0, (int)page.getIntrinsicWidth(), (int)page.getIntrinsicHeight());
        reCreateBitmapIfNeed();

        adjustOutSizeToFitMode();
        adjustOutPositionToViewBorders();
        invalidateBitmap();
    }

    public Page getPage() {
        return mPage;
    }

    public FitMode getFitMode() {
        return mFitMode;
    }

    /**
     * Resetting left/top means the new fit mode sizes the page from the origin, and
     * adjustOutPositionToViewBorders then centres or clamps it.
     */
    public void setFitMode(FitMode fitMode) {
        mFitMode = fitMode;
        mOutRectF.left = 0;
        mOutRectF.top = 0;
        adjustOutSizeToFitMode();
        adjustOutPositionToViewBorders();
        invalidateBitmap();
    }

    public void setOnSingleClickListener(View.OnClickListener onSingleClickListener) {
        mOnSingleClickListener = onSingleClickListener;
    }

    public void setFallbackBitmap(Bitmap fallbackBitmap) {
        mFallbackBitmap = fallbackBitmap;
        mFallbackBitmapRect.set(0, 0, fallbackBitmap.getWidth(), fallbackBitmap.getHeight());
        invalidate();
    }

    /**
     * Negative dx asks whether content remains beyond the right edge, positive dx whether it
     * remains beyond the left edge; for example, with out right 1200, view right 1080 and dx -100,
     * 120 > 100 gives true.
     */
    public boolean canScrollHorizontallyByDx(int dx) {
        return dx < 0
                ? mOutRectF.right - mViewRect.right > -dx
                : mViewRect.left - mOutRectF.left > +dx;
    }

    /**
     * With no page or no size yet it only marks the bitmap stale; otherwise, a new instance from
     * the provider needs a new Canvas and a full redraw, while a reused one just gets an update
     * posted.
     */
    private void reCreateBitmapIfNeed() {
        if (mPage == null || mViewRect.isEmpty()) {
            mBitmapReady = false;
            return;
        }

        int w = mViewRect.width();
        int h = mViewRect.height();
        Bitmap newBitmap = mBitmapProvider.getBitmap(mBitmap, w, h);
        boolean bitmapChanged = newBitmap != mBitmap;
        mBitmap = newBitmap;
        if (bitmapChanged) {
            mBitmapCanvas = new Canvas(mBitmap);
            invalidateBitmap();
        }
        else {
            postUpdateBitmap();
        }
    }

    /**
     * Picks the fit mode whose dimension lies within 6% of the current size, so a pinch that ends
     * close to fitting snaps to it; for example, an out width of 1100 against a view of 1080
     * differs by 20, which is under 66.
     */
    private void snapFitModeToOutSize() {
        boolean widthIsClose = Math.abs(mOutRectF.width() - mViewRect.width()) < mOutRectF.width()*0.06; // 6%
        boolean heightIsClose = Math.abs(mOutRectF.height() - mViewRect.height()) < mOutRectF.height()*0.06; // 6%
        if (widthIsClose && heightIsClose) mFitMode = FitMode.FIT;
        else if (widthIsClose) mFitMode = FitMode.FIT_WIDTH;
        else if (heightIsClose) mFitMode = FitMode.FIT_HEIGHT;
        else mFitMode = FitMode.NONE;
    }

    /**
     * When the page fits inside the view on both axes it is scaled up to the largest fully visible
     * size; otherwise width is capped at mMaxLogicalScale in screen pixels. For example, a
     * 612-unit-wide page at 320 dpi is capped at 1.4 * 612 * 320 / 72 = 3808 px.
     */
    private void adjustScaleToLimits(PointF pivot) {
        if (mPage == null || mViewRect.isEmpty()) return;

        float pivotX = pivot == null ? mOutRectF.centerX() : pivot.x;
        float pivotY = pivot == null ? mOutRectF.centerY() : pivot.y;

        float ow = mOutRectF.width();
        float oh = mOutRectF.height();
        float pw = mPage.getIntrinsicWidth();
        int vw = mViewRect.width();
        int vh = mViewRect.height();
        float pageAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();
        float newOutW;
        if (ow <= vw && oh <= vh) newOutW = Math.min(vw, vh * pageAspectRatio);
        else {
            // cap at the maximum logical scale
            if (ow/pw > mMaxLogicalScale * (mScreenDpi / PDF_DPI)) newOutW = mMaxLogicalScale * pw * (mScreenDpi / PDF_DPI);
            else newOutW = ow;
        }
        // Height is taken from the page aspect ratio, so any drift in the rectangle's shape from
        // separate X/Y scaling is corrected here.
        float newOutH = newOutW / pageAspectRatio;
        float scaleW = newOutW / ow;
        float scaleH = newOutH / oh;
        // Scaling about the pivot keeps the point under the fingers (or the centre, if no pivot is
        // given) fixed while the size changes.
        mAdjustMatrix.setScale(scaleW, scaleH, pivotX, pivotY);
        mAdjustMatrix.mapRect(mOutRectF);
    }

    /**
     * On each axis a rectangle smaller than the view is centred; a larger one is shifted only as
     * far as needed so that no gap shows at either edge. Size is left unchanged.
     */
    private void adjustOutPositionToViewBorders() {
        if (mPage == null || mViewRect.isEmpty()) return;

        float ow = mOutRectF.width();
        float oh = mOutRectF.height();

        int vw = mViewRect.width();
        int vh = mViewRect.height();

        // For example, with ow 800 and vw 1080, left becomes 140.
        if (ow < vw) {
            mOutRectF.left = mViewRect.left + (vw - ow) / 2;
            mOutRectF.right = mOutRectF.left + ow;
        }
        else {
            if (mOutRectF.left > mViewRect.left) {
                mOutRectF.left = mViewRect.left;
                mOutRectF.right = mOutRectF.left + ow;
            }
            else if (mOutRectF.right < mViewRect.right) {
                mOutRectF.right = mViewRect.right;
                mOutRectF.left = mOutRectF.right - ow;
            }
        }

        if (oh < vh) {
            mOutRectF.top = mViewRect.top + (vh - oh) / 2;
            mOutRectF.bottom = mOutRectF.top + oh;
        }
        else {
            if (mOutRectF.top > mViewRect.top) {
                mOutRectF.top = mViewRect.top;
                mOutRectF.bottom = mOutRectF.top + oh;
            }
            else if (mOutRectF.bottom < mViewRect.bottom) {
                mOutRectF.bottom = mViewRect.bottom;
                mOutRectF.top = mOutRectF.bottom - oh;
            }
        }
    }

    /**
     * Changes only width and height, keeping left/top, so callers must reposition afterwards. In
     * FIT, a 1080x1920 view with a 612x792 page gives min(1080, round(1920 * 0.7727) = 1484) =
     * 1080 wide and round(1080 / 0.7727) = 1398 high.
     */
    private void adjustOutSizeToFitMode() {
        if (mPage == null || mViewRect.isEmpty()) return;

        int vw = mViewRect.width();
        int vh = mViewRect.height();
        float pageAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();

        float newOutW = mOutRectF.width();
        // NONE keeps the current width and only restores the aspect-correct height.
        float newOutH = Math.round(newOutW / pageAspectRatio);

        switch (mFitMode) {
            case NONE: {

                break;
            }
            case FIT_WIDTH: {
                newOutW = vw;
                newOutH = Math.round(newOutW / pageAspectRatio);
                break;
            }
            case FIT_HEIGHT: {
                newOutH = vh;
                newOutW = Math.round(newOutH * pageAspectRatio);
                break;
            }
            case FIT: {
                newOutW = Math.min(vw, Math.round(vh * pageAspectRatio));
                newOutH = Math.round(newOutW / pageAspectRatio);
                break;
            }
        }

        mOutRectF.right = mOutRectF.left + newOutW;
        mOutRectF.bottom = mOutRectF.top + newOutH;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Coordinates are local to the view, so the view rect always starts at 0,0.
        mViewRect.set(0, 0, right - left, bottom - top);
        reCreateBitmapIfNeed();
        // The redraw is only posted here, so it runs after the size, limit and position
        // adjustments below have changed mOutRectF.
        if (changed) invalidateBitmap();

        adjustOutSizeToFitMode();
        adjustScaleToLimits(null);
        adjustOutPositionToViewBorders();
    }

    private void invalidateBitmap() {
        mBitmapReady = false;
        postUpdateBitmap();
    }

    private final Runnable mUpdateBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            updateBitmap();
        }
    };

    /**
     * Snapshots the rectangle as integers, clears the whole bitmap to white so that areas outside
     * the page are not left stale, then has the page render and schedules a screen invalidate.
     */
    private final Runnable mRedrawBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            mOutRect.set((int)mOutRectF.left, (int)mOutRectF.top, (int)mOutRectF.right, (int)mOutRectF.bottom);
            mBitmapCanvas.drawRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mWhitePaint);
            mPage.draw(mBitmap, mViewRect, mOutRect);
            mBitmapReady = true;
            postInvalidate();
        }
    };

    /**
     * Removing first collapses many calls within one message into a single pending update.
     */
    private void postUpdateBitmap() {
        removeCallbacks(mUpdateBitmapRunnable);
        post(mUpdateBitmapRunnable);
    }

    /**
     * Does nothing if the bitmap is already current; otherwise it posts the actual redraw one
     * message later instead of drawing inline.
     */
    private void updateBitmap() {
        if (!mBitmapReady) {
            if (mPage == null || mViewRect.isEmpty()) return;
            removeCallbacks(mUpdateBitmapRunnable);
            post(mRedrawBitmapRunnable);
        }
    }

    /**
     * The current bitmap is released to the provider that created it before switching, since a
     * DefaultBitmapProvider rejects bitmaps it does not own.
     */
    public void setBitmapProvider(BitmapProvider provider) {
        if (provider == null) provider = mAutonomousBitmapProvider;
        if (provider != mBitmapProvider && mBitmap != null) {
            mBitmapProvider.releaseBitmap(mBitmap);
            mBitmap = null;
        }
        mBitmapProvider = provider;
        if (mBitmap == null) reCreateBitmapIfNeed();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recovers when the provider has recycled or taken back the bitmap; if no bitmap can be
        // made yet, nothing is drawn.
        if (mBitmap == null || mBitmap.isRecycled()) reCreateBitmapIfNeed();
        if (mBitmap == null) return;

        // The bitmap shares the view's coordinate space, so the same rect serves as source and
        // destination, limited to the visible part of the page.
        mTmpRect.set(mViewRect);
        mTmpRect.intersect((int)mOutRectF.left, (int)mOutRectF.top, (int)mOutRectF.right, (int)mOutRectF.bottom);
        canvas.drawBitmap(mBitmap, mTmpRect, mTmpRect, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass still sees the event, but the return value comes only from the gesture
        // detector.
        super.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }

    private final UniversalGestureDetector.OnGestureListener mGestureListener = new UniversalGestureDetector.BaseOnGestureListener() {
        // Set when a touch stops a running fling, so that the touch does not also count as a
        // single click.
        private boolean mFlingJustStoppedByTouch = false;

        @Override
        public boolean onDown(MotionEvent e) {
            if (mFlinger.isRunning()) {
                mFlinger.stop();
                mFlingJustStoppedByTouch = true;
            }
            else {
                mFlingJustStoppedByTouch = false;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mFlingJustStoppedByTouch) {
                mFlingJustStoppedByTouch = false;
            }
            else if (mOnSingleClickListener != null) {
                mOnSingleClickListener.onClick(PageView.this);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTapConfirmed(MotionEvent e) {
            if (mPage == null || mViewRect.isEmpty()) return false;

            float ow = mOutRectF.width();

            float pw = mPage.getIntrinsicWidth();

            int vw = mViewRect.width();
            int vh = mViewRect.height();
            float pageAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();
            float newOutW;

            // Target width at mPerfectLogicalScale device resolution; for example, 0.5 * 612 * 320
            // / 72 = 1360 px.
            float perfectZoom = mPerfectLogicalScale*pw*(mScreenDpi / PDF_DPI);
            switch (mDoubleTapFitMode) {

                case FIT_WIDTH: {
                    newOutW = vw;
                    break;
                }
                case FIT_HEIGHT: {
                    newOutW = vh * pageAspectRatio;
                    break;
                }
                default: {
                    newOutW = Math.min(vw, vh * pageAspectRatio);
                }
            }

            // Toggle: if already at (or within 5% below) the perfect zoom or larger, it returns to
            // the double-tap fit mode; otherwise it zooms to the perfect zoom with free sizing.
            if (ow > 0.95 * perfectZoom) {
                mFitMode = mDoubleTapFitMode;
            }
            else {
                newOutW = perfectZoom;
                mFitMode = FitMode.NONE;
            }

            // Scaling about the tap point keeps that spot under the finger; in fit modes
            // adjustOutSizeToFitMode then resets the size from the new left/top.
            float scale = newOutW / ow;
            mScaleMatrix.setScale(scale, scale, e.getX(), e.getY());
            mScaleMatrix.mapRect(mOutRectF);

            adjustOutSizeToFitMode();
            adjustOutPositionToViewBorders();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mFlingJustStoppedByTouch = false;
            // Scroll distances are finger deltas, so the rectangle moves opposite to them;
            // clamping then stops panning past the edges.
            mOutRectF.left -= distanceX;
            mOutRectF.right -= distanceX;
            mOutRectF.top -= distanceY;
            mOutRectF.bottom -= distanceY;
            adjustOutPositionToViewBorders();
            return true;
        }

        @Override
        public boolean onFlingConfirmed(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mFlinger.start(velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScale(UniversalGestureDetector detector) {

            // The scale is applied to the rect saved in onScaleBegin rather than the current one,
            // and the focus movement since the start is added as a translation, so pinching also
            // pans.
            float scale = detector.getScaleFactor();

            if (scale > 0) {

                mScaleMatrix.setScale(scale, scale, mScaleInitialFocus.x, mScaleInitialFocus.y);
                mScaleMatrix.postTranslate(detector.getScaleFocusX() - mScaleInitialFocus.x, detector.getScaleFocusY() - mScaleInitialFocus.y);

                mScaleMatrix.mapRect(mOutRectF, mScaleInitialOutRect);
            }

            adjustScaleToLimits(mScaleInitialFocus);
            adjustOutPositionToViewBorders();

            return false;
        }

        // Snapshot of the rectangle and focus at the start of the pinch; onScale rebuilds from
        // this on every event.
        private final Matrix mScaleMatrix = new Matrix();
        private final PointF mScaleInitialFocus = new PointF();
        private final RectF mScaleInitialOutRect = new RectF();

        @Override
        public boolean onScaleBegin(UniversalGestureDetector detector) {
            mScaleInitialOutRect.set(mOutRectF);
            mScaleInitialFocus.set(detector.getScaleFocusX(), detector.getScaleFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(UniversalGestureDetector detector) {
            // Order matters: first choose the fit mode from the final size, then apply it, then
            // cap the scale, and clamp the position last.
            snapFitModeToOutSize();
            adjustOutSizeToFitMode();
            adjustScaleToLimits(mScaleInitialFocus);
            adjustOutPositionToViewBorders();
        }

        @Override
        public void onStartInteraction(MotionEvent e) {
            // Finger down or up marks the bitmap stale so that it is redrawn for the new
            // interaction state.
            mInteractions |= INTERACTION_FINGER;
            invalidateBitmap();
        }

        @Override
        public void onStopInteraction(MotionEvent e) {
            mInteractions &= ~INTERACTION_FINGER;
            invalidateBitmap();
        }

    };

    private final Flinger.FlingListener mFlingListener = new Flinger.FlingListener() {
        @Override
        public void onFlingStart(Flinger flinger) {
            mInteractions |= INTERACTION_FLING;
            invalidateBitmap();
        }

        @Override
        public void onFlingScroll(Flinger flinger, float distanceX, float distanceY) {
            float l = mOutRectF.left;
            float t = mOutRectF.top;
            mOutRectF.left -= distanceX;
            mOutRectF.right -= distanceX;
            mOutRectF.top -= distanceY;
            mOutRectF.bottom -= distanceY;
            adjustOutPositionToViewBorders();
            // If clamping undid the whole move on both axes, the page is against its edges and the
            // fling is stopped instead of scrolling in place.
            if (mOutRectF.left==l && mOutRectF.top==t)  flinger.stop();
            // Requests a frame-synced invalidate so that each fling step is shown on screen.
            ViewCompat.postInvalidateOnAnimation(PageView.this);
        }

        @Override
        public void onFlingStop(Flinger flinger, boolean stopped) {
            mInteractions &= ~INTERACTION_FLING;
            invalidateBitmap();
        }
    };

    @Override
    public boolean isOpaque() {
        return true;
    }
}
