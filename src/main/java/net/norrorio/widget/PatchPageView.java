/*
 * A zoomable, scrollable Android view that shows one Page. Its central state is mOutRect, the
 * whole page's rectangle in view coordinates. Scroll, fling, pinch and double-tap gestures move
 * and resize it, and adjustOutSizeToFitMode, adjustScaleToLimits and
 * adjustOutPositionToViewBorders then correct it. Two bitmaps come from pluggable providers: an
 * "entire" bitmap of the whole page stretched onto mOutRect, and a view-sized "patch" bitmap
 * rendered at the exact current zoom while no finger or fling is active. Background tasks do the
 * rendering and are posted from the UI thread. onDraw uses the patch first, then the entire
 * bitmap, then a fallback bitmap.
 */
package net.norrorio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import android.os.AsyncTask;
import backport.android.view.Flinger;

import java.util.concurrent.Executor;

import net.norrorio.view.UniversalGestureDetector;

public class PatchPageView extends View {

    /**
     * Divisor paired with mScreenDpi to turn page intrinsic units into screen pixels; at 320 dpi
     * one unit at logical scale 1 is 320 / 72 = 4.44 px.
     */
    private static final float PDF_DPI = 72;

    /**
     * Holds at most one bitmap. Each call must pass back the bitmap this provider last returned,
     * which is null before the first call, or the ownership check throws.
     */
    public static class DefaultBitmapProvider extends BitmapProviderBase {

        public DefaultBitmapProvider() {
        }

        public DefaultBitmapProvider(float maxExcess, float extra) {
            super(maxExcess, extra);
        }

        public DefaultBitmapProvider(float maxExcessW, float maxExcessH, float extraW, float extraH) {
            super(maxExcessW, maxExcessH, extraW, extraH);
        }

        /**
         * The single bitmap handed out; null before the first getBitmap and after releaseBitmap.
         */
        private Bitmap mBitmap;

        @Override
        public Bitmap getBitmap(Bitmap previous, int w, int h) {
            if (mBitmap != previous) {
                throw new IllegalStateException("Bitmap does not belong to this provider");
            }
            // With extra 1/3, a 900x600 request allocates 1200x800. A later 1000x700 request
            // reuses it because 1200 <= 1333 and 800 <= 933, while a 1300-wide request forces a
            // new one.
            boolean createNew = !checkBitmapMatchesSize(previous, w, h);
            // Only a live bitmap that is being replaced is recycled; an already recycled one is
            // simply dropped.
            boolean recycleOld = createNew && previous != null && !previous.isRecycled();
            if (recycleOld) {
                mBitmap.recycle();
            }
            if (createNew) {
                mBitmap = createBitmap(w, h);
            }
            return mBitmap;
        }

        @Override
        public void releaseBitmap(Bitmap bitmap) {
            // After a release mBitmap is null, so the next getBitmap call must pass null as
            // previous.
            if (mBitmap != bitmap) {
                throw new IllegalStateException("Bitmap does not belong to this provider");
            }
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

    /**
     * Size policy shared by providers: mExtraW and mExtraH are the fractions of extra room added
     * to each allocation, and also the upper bound on how oversized a reused bitmap may be.
     */
    public static abstract class BitmapProviderBase implements BitmapProvider {

        private final float mMaxExcessW;
        private final float mMaxExcessH;
        private final float mExtraW;
        private final float mExtraH;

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
            // The default adds 100% extra, so allocations are twice the requested size in each
            // dimension.
            this(1.0f, 1.0f);
        }

        /**
         * Accepts a live bitmap at least w x h and at most (1 + extra) times that; with extra 1.0
         * and w = 500, widths 500 through 1000 pass.
         */
        protected boolean checkBitmapMatchesSize(Bitmap bmp, int w, int h) {
            return (
                    bmp != null && !bmp.isRecycled()
                            && bmp.getWidth() >= w
                            && bmp.getHeight() >= h
                            && bmp.getWidth() <= w + w * mExtraW
                            && bmp.getHeight() <= h + h * mExtraH
            );
        }

        /**
         * The int cast truncates, so 100 * (1 + 1/3) gives a width of 133.
         */
        protected Bitmap createBitmap(int w, int h) {
            return Bitmap.createBitmap(
                    (int) (w + w * mExtraW),
                    (int) (h + h * mExtraH),
                    Bitmap.Config.ARGB_8888
            );
        }

        /**
         * Recycles only a non-null bitmap that is not yet recycled, so repeated calls do nothing
         * further.
         */
        protected void destroyBitmap(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Contract used by the view: getBitmap receives the bitmap previously obtained and returns
     * either it or a replacement of at least w x h. The view compares identities to decide whether
     * the old pixels are lost.
     */
    public static interface BitmapProvider {

        public Bitmap getBitmap(Bitmap previous, int w, int h);

        public void releaseBitmap(Bitmap bitmap);

        public void destroy();
    }

    /**
     * The view passes the size the whole page is scaled to, then the origin and size of the window
     * of that scaled page to paint into the bitmap. It calls drawPatch from background threads.
     */
    public interface Page {
        public void drawPatch(Bitmap bitmap, int fullWidth, int fullHeight, int patchX, int patchY, int patchWidth, int patchHeight);

        public float getIntrinsicWidth();

        public float getIntrinsicHeight();
    }

    /**
     * Guides adjustOutSizeToFitMode: NONE keeps the current width, FIT makes the page fit inside
     * the view, and FIT_WIDTH or FIT_HEIGHT match that one view dimension.
     */
    public enum FitMode {
        NONE,
        FIT_WIDTH,
        FIT,
        FIT_HEIGHT,
    }

    private UniversalGestureDetector mGestureDetector = null;

    /**
     * Both values are in dp; init converts them with the screen density before passing them to the
     * Flinger.
     */
    private static final float DECELERATION_DP = 1000f;
    private static final float MAX_SPEED = 1500f;
    private int mScreenDpi;
    private float mScreenDensity;

    /**
     * Bit flags in mInteractions. While any flag is set, updatePatchBitmap starts no render and
     * onDraw skips the patch.
     */
    private static final int INTERACTION_FINGER = 0x01;
    private static final int INTERACTION_FLING = 0x02;

    private int mInteractions = 0;

    private Page mPage = null;

    private Flinger mFlinger;

    private Bitmap mFallbackBitmap;
    private final Rect mFallbackBitmapRect = new Rect();

    /**
     * Scales the entire bitmap's target size relative to the size that fits the page inside the
     * view.
     */
    private float mEntireImageSizeMultiplier = 1.0f;
    /**
     * Built-in providers with 1/3 extra room; they are used until another provider is set, and
     * again whenever null is passed.
     */
    private final DefaultBitmapProvider mAutonomousEntireBitmapProvider = new DefaultBitmapProvider(0.5f, 1f / 3f);
    private BitmapProvider mEntireBitmapProvider = mAutonomousEntireBitmapProvider;
    private final DefaultBitmapProvider mAutonomousPatchBitmapProvider = new DefaultBitmapProvider(0.5f, 1f / 3f);
    private BitmapProvider mPatchBitmapProvider = mAutonomousPatchBitmapProvider;
    private Bitmap mEntireBitmap;
    private Bitmap mPatchBitmap;
    /**
     * View bounds at origin (0, 0), set in onLayout. While it is empty, the adjust and render
     * methods return early.
     */
    private final Rect mViewRect = new Rect();
    /**
     * The part of mEntireBitmap the page fills, since the provider may return a larger bitmap than
     * requested.
     */
    private final Rect mEntireBitmapRect = new Rect();
    /**
     * Where the whole page lies in view coordinates; when zoomed in it extends past the view, and
     * left or top becomes negative.
     */
    private final RectF mOutRect = new RectF();
    final Paint mEntirePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Paint mPatchPaint = new Paint();
    private boolean mHighQuality = true;

    /**
     * Only a finished task's onPostExecute sets these; invalidation and reCreateBitmapsIfNeed
     * clear them.
     */
    private boolean mEntireReady = false;
    private boolean mPatchReady = false;
    private FitMode mFitMode = FitMode.FIT;
    private FitMode mDoubleTapFitMode = FitMode.FIT_WIDTH;
    /**
     * Multipliers of the page width at logical scale 1, which is intrinsic width * mScreenDpi / 72
     * px. They set the double-tap zoom and the pinch maximum.
     */
    private float mPerfectLogicalScale = 0.5f;
    private float mMaxLogicalScale = 1.4f;

    private final Matrix mAdjustMatrix = new Matrix();
    private final Rect mTmpRect = new Rect();

    private OnClickListener mOnSingleClickListener;

    private UniversalGestureDetector.OnGestureListener mGestureListener = new UniversalGestureDetector.BaseOnGestureListener() {

        // Set when a touch halts a running fling, so the tap that stopped it is not also reported
        // as a click.
        private boolean mFlingJustStoppedByTouch = false;

        // Captured in onScaleBegin. onScale maps from this initial rectangle every time, so the
        // detector's factor acts relative to the gesture start rather than compounding.
        private final Matrix mScaleMatrix = new Matrix();
        private final PointF mScaleInitialFocus = new PointF();
        private final RectF mScaleInitialOutRect = new RectF();

        @Override
        public boolean onDown(MotionEvent e) {
            if (mFlinger.isRunning()) {
                mFlinger.stop();
                mFlingJustStoppedByTouch = true;
            } else {
                mFlingJustStoppedByTouch = false;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mFlingJustStoppedByTouch) {
                mFlingJustStoppedByTouch = false;
                return false;
            } else {
                if (mOnSingleClickListener != null) {
                    mOnSingleClickListener.onClick(PatchPageView.this);
                } else {
                    return false;
                }
            }
            return true;
        }

        // Toggles between the double-tap fit size and a fixed zoom. With srcW 612, perfect scale
        // 0.5 and 320 dpi, the perfect width is 612 * 0.5 * 4.44 = 1360. A page wider than 1292
        // zooms out to the fit width; otherwise it zooms to 1360 and the fit mode becomes NONE.
        @Override
        public boolean onDoubleTapConfirmed(MotionEvent e) {
            if (mPage == null || mViewRect.isEmpty()) {
                return false;
            }

            float curOutWidth = mOutRect.width();

            float srcW = mPage.getIntrinsicWidth();
            int viewW = mViewRect.width();
            int viewH = mViewRect.height();
            float aspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();

            float perfectZoomOutWidth = srcW * mPerfectLogicalScale * (mScreenDpi / PDF_DPI);
            float targetZoomOutWidth;
            switch (mDoubleTapFitMode) {
                case FIT_WIDTH:
                    targetZoomOutWidth = viewW;
                    break;
                case FIT_HEIGHT:
                    targetZoomOutWidth = viewH * aspectRatio;
                    break;
                default:
                    targetZoomOutWidth = Math.min(viewW, viewH * aspectRatio);
                    break;
            }

            float newOutWidth;
            // The 5% margin makes a page sitting at about the perfect width count as zoomed in, so
            // a second double tap goes back to the fit size.
            if (curOutWidth > perfectZoomOutWidth * 0.95) {
                mFitMode = mDoubleTapFitMode;
                newOutWidth = targetZoomOutWidth;
            } else {
                mFitMode = FitMode.NONE;
                newOutWidth = perfectZoomOutWidth;
            }

            float s = newOutWidth / curOutWidth;
            // Scaling about the tap point keeps the content under the finger in place; the size
            // and position corrections come afterwards.
            mScaleMatrix.setScale(s, s, e.getX(), e.getY());
            mScaleMatrix.mapRect(mOutRect);
            adjustOutSizeToFitMode();
            adjustOutPositionToViewBorders();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mFlingJustStoppedByTouch = false;

            // Moves the page by the negative of the reported distance, then clamps it so no gap
            // opens at an edge.
            mOutRect.left -= distanceX;
            mOutRect.right -= distanceX;
            mOutRect.top -= distanceY;
            mOutRect.bottom -= distanceY;

            adjustOutPositionToViewBorders();
            ViewCompat.postInvalidateOnAnimation(PatchPageView.this);

            return true;
        }

        @Override
        public boolean onFlingConfirmed(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The Flinger reports each step through mFlingListener.onFlingScroll.
            mFlinger.start(velocityX, velocityY);

            return true;
        }

        @Override
        public void onStartInteraction(MotionEvent motionEvent) {
            // Marking the patch stale makes onDraw show the entire bitmap while the finger is
            // down. Clearing the flag in onStopInteraction re-renders the patch at the final
            // position.
            mInteractions |= INTERACTION_FINGER;
            invalidatePatchBitmap();
        }

        @Override
        public void onStopInteraction(MotionEvent motionEvent) {
            mInteractions &= ~INTERACTION_FINGER;
            invalidatePatchBitmap();
        }

        @Override
        public boolean onScale(UniversalGestureDetector detector) {
            float s = detector.getScaleFactor();
            if (s > 0) {
                // Scales about the focus as it was at gesture start, then translates by how far
                // the focus has moved, so a pinch also pans.
                mScaleMatrix.setScale(s, s, mScaleInitialFocus.x, mScaleInitialFocus.y);
                mScaleMatrix.postTranslate(detector.getScaleFocusX() - mScaleInitialFocus.x, detector.getScaleFocusY() - mScaleInitialFocus.y);
                mScaleMatrix.mapRect(mOutRect, mScaleInitialOutRect);
            }
            // Limits are applied on every step, so the page never shows below fit size or above
            // the maximum zoom, even in the middle of a gesture.
            adjustScaleToLimits(mScaleInitialFocus);
            adjustOutPositionToViewBorders();
            ViewCompat.postInvalidateOnAnimation(PatchPageView.this);
            return false;
        }

        @Override
        public boolean onScaleBegin(UniversalGestureDetector detector) {
            mScaleInitialOutRect.set(mOutRect);
            mScaleInitialFocus.set(detector.getScaleFocusX(), detector.getScaleFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(UniversalGestureDetector detector) {
            // Snaps to a fit mode if the page is within 6% of a view dimension, resizes to that
            // mode, and then applies the zoom limits and border clamping.
            snapFitModeToOutSize();
            adjustOutSizeToFitMode();
            adjustScaleToLimits(mScaleInitialFocus);
            adjustOutPositionToViewBorders();
        }
    };

    private final Flinger.FlingListener mFlingListener = new Flinger.FlingListener() {
        @Override
        public void onFlingStart(Flinger flinger) {
            mInteractions |= INTERACTION_FLING;
            invalidatePatchBitmap();
        }

        @Override
        public void onFlingScroll(Flinger flinger, float distanceX, float distanceY) {

            // Used below to detect that clamping cancelled the whole step.
            float oldL = mOutRect.left;
            float oldT = mOutRect.top;

            mOutRect.left -= distanceX;
            mOutRect.right -= distanceX;
            mOutRect.top -= distanceY;
            mOutRect.bottom -= distanceY;

            adjustOutPositionToViewBorders();

            // stop once the borders no longer let the content move
            if (mOutRect.left == oldL && mOutRect.top == oldT) {
                flinger.stop();
            }

            ViewCompat.postInvalidateOnAnimation(PatchPageView.this);
        }

        @Override
        public void onFlingStop(Flinger flinger, boolean byUser) {
            mInteractions &= ~INTERACTION_FLING; // unset FLING
            invalidatePatchBitmap();
        }
    };

    /**
     * Posted through postUpdate*Bitmap, which removes any pending copy first, so a burst of
     * invalidations produces a single update.
     */
    private final Runnable mUpdatePatchBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            updatePatchBitmap();
        }
    };

    private final Runnable mUpdateEntireBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            updateEntireBitmap();
        }
    };

    /**
     * The newest task of each kind. Starting another one cancels it, and a cancelled AsyncTask
     * does not run onPostExecute, so a superseded render never sets the ready flag.
     */
    private DrawEntireAsyncTask mDrawEntireAsyncTask = null;
    private DrawPatchAsyncTask mDrawPatchAsyncTask = null;

    public PatchPageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Used in init to convert the fling constants from dp.
     */
    private float dpToPx(float dp) {
        return dp * mScreenDensity;
    }

    private float pxToDp(float px) {
        return px / mScreenDensity;
    }

    public PatchPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatchPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * mScreenDpi feeds the logical-scale math and density feeds the dp conversions. Long press is
     * turned off in the gesture detector.
     */
    private void init(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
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
     * page must be non-null. The page starts at its intrinsic size at the origin. Bitmaps are
     * sized first, then the fit mode and borders reshape mOutRect, and finally both bitmaps are
     * marked stale so they are redrawn.
     */
    public void setPage(Page page) {
        mPage = page;
        mOutRect.set(
                0, 0,
                (int) (page.getIntrinsicWidth()),
                (int) (page.getIntrinsicHeight())
        );

        reCreateBitmapsIfNeed();
        adjustOutSizeToFitMode();
        adjustOutPositionToViewBorders();

        invalidateEntireBitmap();
        invalidatePatchBitmap();
    }

    public Page getPage() {
        return mPage;
    }

    public FitMode getFitMode() {
        return mFitMode;
    }

    /**
     * Resets the page to the top-left before resizing; the border clamp then centers it in any
     * dimension where it is smaller than the view.
     */
    public void setFitMode(FitMode fitMode) {
        mFitMode = fitMode;
        mOutRect.left = 0;
        mOutRect.top = 0;

        adjustOutSizeToFitMode();
        adjustOutPositionToViewBorders();

        invalidatePatchBitmap();
    }

    public void setOnSingleClickListener(OnClickListener onSingleClickListener) {
        mOnSingleClickListener = onSingleClickListener;
    }

    /**
     * fallbackBitmap must be non-null; its full bounds are stretched onto mOutRect while no other
     * bitmap is ready.
     */
    public void setFallbackBitmap(Bitmap fallbackBitmap) {
        mFallbackBitmap = fallbackBitmap;
        mFallbackBitmapRect.set(0, 0, fallbackBitmap.getWidth(), fallbackBitmap.getHeight());
        invalidate();
    }

    public void setEntireImageSizeMultiplier(float entireImageSizeMultiplier) {
        mEntireImageSizeMultiplier = entireImageSizeMultiplier;
        reCreateBitmapsIfNeed();
    }

    /**
     * dx < 0 asks whether more page lies beyond the right edge than -dx, and dx >= 0 asks the same
     * for the left edge. With view right 1080 and page right 1200, dx = -100 gives true (120 >
     * 100) and dx = -150 gives false.
     */
    public boolean canScrollHorizontallyByDx(int dx) {
        boolean hasMoreInThisDirection;
        if (dx < 0) {
            hasMoreInThisDirection = mOutRect.right - mViewRect.right > -dx;
        } else {
            hasMoreInThisDirection = mViewRect.left - mOutRect.left > dx;
        }
        return hasMoreInThisDirection;
    }

    /**
     * The entire bitmap is sized to the page fitted inside the view, times the multiplier. For a
     * 1080x1920 view and aspect 612/792 = 0.773, that is min(1080, 1484) = 1080 by round(1080 /
     * 0.773) = 1398.
     */
    private void reCreateBitmapsIfNeed() {
        if (mPage == null || mViewRect.isEmpty()) {
            mEntireReady = false;
            mPatchReady = false;
            return;
        }

        int w = mViewRect.width();
        int h = mViewRect.height();
        float srcAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();

        int neededEntireW = Math.min(
                Math.round(w * mEntireImageSizeMultiplier),
                Math.round(h * srcAspectRatio * mEntireImageSizeMultiplier)
        );
        int neededEntireH = Math.round(neededEntireW / srcAspectRatio);

        Bitmap newEntireBitmap = mEntireBitmapProvider.getBitmap(mEntireBitmap, neededEntireW, neededEntireH);
        boolean entireBitmapChanged = newEntireBitmap != mEntireBitmap;
        // The provider may return a larger bitmap, so the page fills the largest aspect-correct
        // rectangle that fits it. A 1440x1864 bitmap is used at 1440x1864, not 1080x1398.
        int actualEntireW = Math.min(newEntireBitmap.getWidth(), Math.round(newEntireBitmap.getHeight() * srcAspectRatio));
        int actualEntireH = Math.round(actualEntireW / srcAspectRatio);
        mEntireBitmap = newEntireBitmap;
        mEntireBitmapRect.set(0, 0, actualEntireW, actualEntireH);

        // The patch bitmap is at least the size of the view because it is drawn 1:1 in view
        // coordinates.
        Bitmap newPatchBitmap = mPatchBitmapProvider.getBitmap(mPatchBitmap, w, h);
        boolean patchBitmapChanged = newPatchBitmap != mPatchBitmap;
        mPatchBitmap = newPatchBitmap;

        // A new bitmap holds no page pixels, so it is marked stale. With the same bitmap, the
        // posted update only renders if it is still not ready.
        if (entireBitmapChanged) {
            invalidateEntireBitmap();
        } else {
            postUpdateEntireBitmap();
        }
        if (patchBitmapChanged) {
            invalidatePatchBitmap();
        } else {
            postUpdatePatchBitmap();
        }
    }

    /**
     * The tolerance is 6% of the page's own size; with view width 1080, a page 1120 wide differs
     * by 40, less than 67.2, so it snaps to width.
     */
    private void snapFitModeToOutSize() {
        boolean snapToWidth = Math.abs(mOutRect.width() - mViewRect.width()) < mOutRect.width() * 0.06;
        boolean snapToHeight = Math.abs(mOutRect.height() - mViewRect.height()) < mOutRect.height() * 0.06;
        if (snapToWidth && snapToHeight) {
            mFitMode = FitMode.FIT;
        } else if (snapToWidth) {
            mFitMode = FitMode.FIT_WIDTH;
        } else if (snapToHeight) {
            mFitMode = FitMode.FIT_HEIGHT;
        } else {
            mFitMode = FitMode.NONE;
        }
    }

    /**
     * When the page is larger than the view in either dimension, its width is capped at the
     * maximum logical scale, e.g. 612 * 1.4 * 4.44 = 3808 px. Otherwise it is forced to fit the
     * view, so pinching cannot shrink it below that. Scaling height separately restores the page's
     * aspect ratio. A null pivot scales about the page center.
     */
    private void adjustScaleToLimits(PointF pivot) {
        if (mPage == null || mViewRect.isEmpty()) {
            return;
        }

        float pivotX = pivot == null ? mOutRect.centerX() : pivot.x;
        float pivotY = pivot == null ? mOutRect.centerY() : pivot.y;

        float outWidth = mOutRect.width();
        float outHeight = mOutRect.height();

        float srcWidth = mPage.getIntrinsicWidth();

        int vw = mViewRect.width();
        int vh = mViewRect.height();

        float srcAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();

        float targetOutWidth;
        if (outWidth > vw || outHeight > vh) {
            float maxOutWidth = srcWidth * mMaxLogicalScale * (mScreenDpi / PDF_DPI);
            if (outWidth / srcWidth > mMaxLogicalScale * (mScreenDpi / PDF_DPI)) {
                targetOutWidth = maxOutWidth;
            } else {
                targetOutWidth = outWidth;
            }
        } else {
            targetOutWidth = Math.min(vw, vh * srcAspectRatio);
        }
        float targetOutHeight = targetOutWidth / srcAspectRatio;

        float scaleX = targetOutWidth / outWidth;
        float scaleY = targetOutHeight / outHeight;
        mAdjustMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
        mAdjustMatrix.mapRect(mOutRect);
    }

    /**
     * In each axis, a page smaller than the view is centered: a width of 800 in a 1080 view gets
     * left = 140. A larger page is shifted so no gap shows at its left or top, or failing that its
     * right or bottom.
     */
    private void adjustOutPositionToViewBorders() {
        if (mPage == null || mViewRect.isEmpty()) {
            return;
        }

        float outWidth = mOutRect.width();
        float outHeight = mOutRect.height();

        int viewWidth = mViewRect.width();
        int viewHeight = mViewRect.height();

        if (outWidth < viewWidth) {
            mOutRect.left = mViewRect.left + (viewWidth - outWidth) / 2;
            mOutRect.right = mOutRect.left + outWidth;
        } else if (mOutRect.left > mViewRect.left) {
            mOutRect.left = mViewRect.left;
            mOutRect.right = mOutRect.left + outWidth;
        } else if (mOutRect.right < mViewRect.right) {
            mOutRect.right = mViewRect.right;
            mOutRect.left = mOutRect.right - outWidth;
        }

        if (outHeight < viewHeight) {
            mOutRect.top = mViewRect.top + (viewHeight - outHeight) / 2;
            mOutRect.bottom = mOutRect.top + outHeight;
        } else if (mOutRect.top > mViewRect.top) {
            mOutRect.top = mViewRect.top;
            mOutRect.bottom = mOutRect.top + outHeight;
        } else if (mOutRect.bottom < mViewRect.bottom) {
            mOutRect.bottom = mViewRect.bottom;
            mOutRect.top = mOutRect.bottom - outHeight;
        }
    }

    /**
     * NONE keeps the current width and recomputes the height from the aspect ratio. Results are
     * rounded to whole pixels.
     */
    private void adjustOutSizeToFitMode() {
        if (mPage == null || mViewRect.isEmpty()) {
            return;
        }

        int vw = mViewRect.width();
        int vh = mViewRect.height();

        float pageAspectRatio = mPage.getIntrinsicWidth() / mPage.getIntrinsicHeight();

        float targetOutWidth = mOutRect.width();
        float targetOutHeight = Math.round(targetOutWidth / pageAspectRatio);

        switch (mFitMode) {
            case FIT:
                targetOutWidth = Math.min(vw, Math.round(vh * pageAspectRatio));
                targetOutHeight = Math.round(targetOutWidth / pageAspectRatio);
                break;

            case FIT_WIDTH:
                targetOutWidth = vw;
                targetOutHeight = Math.round(targetOutWidth / pageAspectRatio);
                break;

            case FIT_HEIGHT:
                targetOutHeight = vh;
                targetOutWidth = Math.round(targetOutHeight * pageAspectRatio);
                break;
        }

        mOutRect.right = mOutRect.left + targetOutWidth;
        mOutRect.bottom = mOutRect.top + targetOutHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stored at origin because mOutRect and drawing use the view's own coordinates, not the
        // parent's.
        mViewRect.set(0, 0, right - left, bottom - top);
        reCreateBitmapsIfNeed();
        if (changed) {
            invalidatePatchBitmap();
        }

        // Order matters: size for the fit mode, then enforce the zoom limits, then clamp the
        // position to the new size.
        adjustOutSizeToFitMode();
        adjustScaleToLimits(null);
        adjustOutPositionToViewBorders();
    }

    /**
     * With high quality off, no patch is rendered and onDraw always uses the entire bitmap.
     */
    public void setHighQuality(boolean highQuality) {
        mHighQuality = highQuality;
        invalidatePatchBitmap();
    }

    private void invalidateEntireBitmap() {
        mEntireReady = false;
        postUpdateEntireBitmap();
        invalidate();
    }

    private void invalidatePatchBitmap() {
        mPatchReady = false;
        postUpdatePatchBitmap();
        invalidate();
    }

    private void updateEntireBitmap() {
        if (!mEntireReady && mPage != null && !mViewRect.isEmpty()) {
            // Runs on a new thread from sDedicatedThreadExecutor rather than AsyncTask's default
            // executor.
            new DrawEntireAsyncTask().executeOnExecutor(sDedicatedThreadExecutor);
        }
    }

    private void updatePatchBitmap() {
        if (!mPatchReady && mPage != null && !mViewRect.isEmpty()) {
            // Patches are rendered only in high quality mode and only when no finger or fling is
            // active.
            if (mHighQuality && mInteractions == 0) {
                new DrawPatchAsyncTask().executeOnExecutor(sDedicatedThreadExecutor);
            }
        }
    }

    /**
     * Null restores the built-in provider. When switching, the current bitmap goes back to the
     * provider that issued it before the new provider allocates one.
     */
    public void setEntireBitmapProvider(BitmapProvider provider) {
        if (provider == null) {
            provider = mAutonomousEntireBitmapProvider;
        }
        if (provider != mEntireBitmapProvider && mEntireBitmap != null) {
            mEntireBitmapProvider.releaseBitmap(mEntireBitmap);
            mEntireBitmap = null;
        }
        mEntireBitmapProvider = provider;
        if (mEntireBitmap == null) {
            reCreateBitmapsIfNeed();
        }
    }

    public void setPatchBitmapProvider(BitmapProvider provider) {
        if (provider == null) {
            provider = mAutonomousPatchBitmapProvider;
        }
        if (provider != mPatchBitmapProvider && mPatchBitmap != null) {
            mPatchBitmapProvider.releaseBitmap(mPatchBitmap);
            mPatchBitmap = null;
        }
        mPatchBitmapProvider = provider;
        if (mPatchBitmap == null) {
            reCreateBitmapsIfNeed();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recovers when a provider has released or recycled a bitmap the view still refers to.
        if (mPatchBitmap == null || mEntireBitmap == null || mPatchBitmap.isRecycled() || mEntireBitmap.isRecycled()) {
            reCreateBitmapsIfNeed();
        }

        // The patch bitmap is already in view coordinates, so the same rectangle, the view clipped
        // to the page, serves as both source and destination.
        if (mHighQuality && mPatchReady && mInteractions == 0) {
            mTmpRect.set(mViewRect);
            mTmpRect.intersect(
                    (int) (mOutRect.left),
                    (int) (mOutRect.top),
                    (int) (mOutRect.right),
                    (int) (mOutRect.bottom)
            );
            canvas.drawBitmap(mPatchBitmap, mTmpRect, mTmpRect, mPatchPaint);
        } else if (mEntireReady) {
            // The whole-page bitmap is stretched onto mOutRect with filtering, so it looks blurry
            // when zoomed in.
            canvas.drawBitmap(mEntireBitmap, mEntireBitmapRect, mOutRect, mEntirePaint);
        } else if (mFallbackBitmap != null) {
            canvas.drawBitmap(mFallbackBitmap, mFallbackBitmapRect, mOutRect, mEntirePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector's result, not super's, decides whether the event is consumed.
        super.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Reporting opaque lets the framework skip drawing what lies behind this view.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Starts a new thread for each command.
     */
    private static Executor sDedicatedThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Thread(command).start();
        }
    };

    private void postUpdateEntireBitmap() {
        removeCallbacks(mUpdateEntireBitmapRunnable);
        post(mUpdateEntireBitmapRunnable);
    }

    private void postUpdatePatchBitmap() {
        removeCallbacks(mUpdatePatchBitmapRunnable);
        post(mUpdatePatchBitmapRunnable);
    }

    /**
     * Renders the whole page into the entire bitmap, with the page scaled to exactly
     * mEntireBitmapRect's size.
     */
    private class DrawEntireAsyncTask extends AsyncTask<Void, Void, Void> {
        // taken on the UI thread: the view changes them while the page is drawn
        private Bitmap mBitmap;
        private final Rect mRect = new Rect();

        @Override
        protected void onPreExecute() {
            // cancel(false) does not interrupt a drawPatch already running; it only suppresses
            // that task's onPostExecute.
            if (mDrawEntireAsyncTask != null) {
                mDrawEntireAsyncTask.cancel(false);
            }
            mDrawEntireAsyncTask = this;
            mBitmap = mEntireBitmap;
            mRect.set(mEntireBitmapRect);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mPage.drawPatch(
                    mBitmap,
                    mRect.width(), mRect.height(),
                    mRect.left, mRect.top,
                    mRect.width(), mRect.height()
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mEntireReady = true;
            invalidate();
        }
    }

    /**
     * Renders the visible window at the current zoom. With the page at (-300, -200) sized
     * 2000x2600, the page is scaled to 2001x2601 and painted from (300, 200) for the view's size.
     */
    private class DrawPatchAsyncTask extends AsyncTask<Void, Void, Void> {
        // taken on the UI thread: scrolls, flings and layouts change them while the patch is drawn
        private Bitmap mBitmap;
        private final RectF mOut = new RectF();
        private final Rect mView = new Rect();

        @Override
        protected void onPreExecute() {
            if (mDrawPatchAsyncTask != null) {
                mDrawPatchAsyncTask.cancel(false);
            }
            mDrawPatchAsyncTask = this;
            mBitmap = mPatchBitmap;
            mOut.set(mOutRect);
            mView.set(mViewRect);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The +1 makes up for the int casts truncating the fractional width and height.
            mPage.drawPatch(
                    mBitmap,
                    (int) (mOut.width()) + 1, (int) (mOut.height()) + 1,
                    (int) (-mOut.left), (int) (-mOut.top),
                    mView.width(), mView.height()
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs only for a task that was not cancelled, and on the UI thread.
            mPatchReady = true;
            invalidate();
        }
    }
}
