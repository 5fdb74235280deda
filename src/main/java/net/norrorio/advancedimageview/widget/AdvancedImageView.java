package net.norrorio.advancedimageview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.norrorio.advancedimageview.R;

public class AdvancedImageView extends ImageView {
    /**
     * Handles to private ImageView state and its private resolveUri. A missing member fails class
     * initialisation, so no instance exists without all of them.
     */
    private static final Field sMaxWidthField;
    private static final Field sMaxHeightField;
    private static final Field sDrawableWidthField;
    private static final Field sDrawableHeightField;
    private static final Field sAdjustViewBoundsField;
    private static final Method sResolveUriMethod;

    static {
        try {
            sMaxWidthField = ImageView.class.getDeclaredField("mMaxWidth");
            sMaxWidthField.setAccessible(true);

            sMaxHeightField = ImageView.class.getDeclaredField("mMaxHeight");
            sMaxHeightField.setAccessible(true);

            sDrawableWidthField = ImageView.class.getDeclaredField("mDrawableWidth");
            sDrawableWidthField.setAccessible(true);

            sDrawableHeightField = ImageView.class.getDeclaredField("mDrawableHeight");
            sDrawableHeightField.setAccessible(true);

            sAdjustViewBoundsField = ImageView.class.getDeclaredField("mAdjustViewBounds");
            sAdjustViewBoundsField.setAccessible(true);
            
            sResolveUriMethod = ImageView.class.getDeclaredMethod("resolveUri");
            sResolveUriMethod.setAccessible(true);
        } catch (SecurityException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalArgumentException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
    }

    private int mMaxWidth;
    private int mMaxHeight;
    private int mDrawableWidth;
    private int mDrawableHeight;

    private int mAutoMatrixConfig = AutoMatrix.NONE;
    private boolean mAllowViewBoundsToGrow = false;

    private final Matrix mUserMatrix = new Matrix();
    private final Matrix mAutoMatrix = new Matrix();
    private boolean mAdjustViewBounds;
    private boolean mHaveFrame = false;
    private RectF mTempSrc = new RectF();
    private RectF mTempDst = new RectF();
    /**
     * -1 differs from every config and size seen so far, so the first call always computes.
     */
    private int mPrevAutoMatrixConfig = -1;
    private int mPrevWidth = -1;
    private int mPrevHeight = -1;
    private int mPrevDrawableWidth = -1;
    private int mPrevDrawableHeight = -1;

    /**
     * Without attributes the defaults stay: NONE and no growing.
     */
    public AdvancedImageView(Context context) {
        super(context);
    }

    public AdvancedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdvancedImageView, defStyle, 0);

        setAllowViewBoundsToGrow(a.getBoolean(R.styleable.AdvancedImageView_allowViewBoundsToGrow, false));
        setAutoMatrixConfig(a.getInt(R.styleable.AdvancedImageView_autoMatrix, AutoMatrix.NONE));
        // Both values are read before the array is recycled.
        a.recycle();
    }

    private void invokeResolveUri() {
        try {
            sResolveUriMethod.invoke(this);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies the parent's current values into the m* fields; call it before reading them, since
     * the parent changes them outside this class.
     */
    private void updateParentPrivateFields() {
        try {
            mMaxWidth = (Integer)sMaxWidthField.get(this);
            mMaxHeight = (Integer)sMaxHeightField.get(this);
            mDrawableWidth = (Integer)sDrawableWidthField.get(this);
            mDrawableHeight = (Integer)sDrawableHeightField.get(this);
            mAdjustViewBounds = (Boolean)sAdjustViewBoundsField.get(this);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean getAdjustViewBounds() {
        try {
            // Reads the parent field directly, because mAdjustViewBounds is refreshed only during
            // measure and matrix configuration.
            return (Boolean)sAdjustViewBoundsField.get(this);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        try {
            // Writes the field instead of calling the parent setter, so only the flag changes,
            // followed by a relayout.
            sAdjustViewBoundsField.set(this, adjustViewBounds);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        requestLayout();
    }

    public boolean getAllowViewBoundsToGrow() {
        return mAllowViewBoundsToGrow;
    }

    public void setAllowViewBoundsToGrow(boolean allowViewBoundsToGrow) {
        mAllowViewBoundsToGrow = allowViewBoundsToGrow;
        requestLayout();
    }

    /**
     * Returns the matrix set by the user.
     *
     * @return the user set matrix
     */
    public Matrix getImageMatrix() {
        // This is the stored user matrix, not necessarily the one in effect; changing it has no
        // effect until it is set again.
        return mUserMatrix;
    }

    /**
     * Sets a Matrix that effects how the bitmap is displayed. It is applied
     * only while no auto matrix (NONE or MATRIX) is configured.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        // The matrix is always copied into mUserMatrix; the parent only receives it while no auto
        // matrix owns the display.
        mUserMatrix.set(matrix);
        if (mAutoMatrixConfig == AutoMatrix.NONE || mAutoMatrixConfig == AutoMatrix.MATRIX) {
            super.setImageMatrix(matrix);
        }
    }

    /**
     * The frame is set before configuring so getWidth and getHeight already hold the new size;
     * until the first frame no auto matrix is built.
     */
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        mHaveFrame = true;
        configureAutoMatrix();
        return result;
    }

    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                /*
                 * Parent says we can be as big as we want. Just don't be larger
                 * than max size imposed on ourselves.
                 */
                result = Math.min(desiredSize, maxSize);
                break;
            case MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(Math.min(desiredSize, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Same shape as the parent's adjust-view-bounds measure, but starts from the max sizes instead
     * of the drawable size, so the view can grow beyond the image. Example: max 1000x1000, AT_MOST
     * 600 by AT_MOST 800, no padding, drawable 200x100: width 1600 does not fit, so the height
     * becomes 600/2 = 300, giving 600x300.
     */
    private void onMeasureWithGrow(int widthMeasureSpec, int heightMeasureSpec) {
        // Loads a URI-set drawable before getDrawable is read.
        invokeResolveUri();
        boolean resizeWidth = false;
        boolean resizeHeight = false;

        Drawable d = getDrawable();
        int vWidth;
        int vHeight;
        float desiredAspect = 0.0f;

        if (d == null) {
            vHeight = vWidth = 0;
        } else {
            vWidth = d.getIntrinsicWidth();
            vHeight = d.getIntrinsicHeight();
            // Sizes of zero or less become 1 so the aspect ratio never divides by zero.
            if (vWidth <= 0) {
                vWidth = 1;
            }
            if (vHeight <= 0) {
                vHeight = 1;
            }
            
            if (mAdjustViewBounds) {
                int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

                if (widthSpecMode != MeasureSpec.EXACTLY) {
                    resizeWidth = true;
                }

                if (heightSpecMode != MeasureSpec.EXACTLY) {
                    resizeHeight = true;
                }

                desiredAspect = vWidth / (float) vHeight;
            }
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int widthSize;
        int heightSize;

        if (resizeWidth || resizeHeight) {
            /*
             * If we get here, it means we want to resize to match the
             * drawables aspect ratio, and we have the freedom to change at
             * least one dimension.
             */

            // Get the max possible width given our constraints
            widthSize = resolveAdjustedSize(mMaxWidth, mMaxWidth, widthMeasureSpec);

            // Get the max possible height given our constraints
            heightSize = resolveAdjustedSize(mMaxHeight, mMaxHeight, heightMeasureSpec);

            if (desiredAspect != 0.0f) {
                // See what our actual aspect ratio is
                float actualAspect = (float)(widthSize - pleft - pright) /
                                        (heightSize - ptop - pbottom);

                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {
                    boolean done = false;

                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        int newWidth = (int)(desiredAspect * (heightSize - ptop - pbottom)) +
                                pleft + pright;
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }

                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        int newHeight = (int)((widthSize - pleft - pright) / desiredAspect) +
                                ptop + pbottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        } else {
            /*
             * We are either don't want to preserve the drawables aspect ratio,
             * or we are not allowed to change view dimensions. Just measure in
             * the normal way.
             */
            vWidth += (pleft + pright);
            vHeight += (ptop + pbottom);

            vWidth = Math.max(vWidth, getSuggestedMinimumWidth());
            vHeight = Math.max(vHeight, getSuggestedMinimumHeight());

            widthSize = resolveSize(vWidth, widthMeasureSpec);
            heightSize = resolveSize(vHeight, heightMeasureSpec);
        }

        setMeasuredDimension(widthSize, heightSize);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateParentPrivateFields();
        // The grow path is taken only when both adjust-view-bounds and grow are enabled.
        if (mAdjustViewBounds && mAllowViewBoundsToGrow) {
            onMeasureWithGrow(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // Picks up drawable size changes; the cache in configureAutoMatrix makes this a no-op when
        // nothing changed.
        configureAutoMatrix();
    }

    public int getAutoMatrixConfig() {
        return mAutoMatrixConfig;
    }

    /**
     * Sets how the drawable is scaled and placed within the view.
     *
     * @param autoMatrixConfig See {@link AutoMatrix} for values
     */
    public void setAutoMatrixConfig(int autoMatrixConfig) {
        mAutoMatrixConfig = autoMatrixConfig;
        if (mAutoMatrixConfig == AutoMatrix.NONE) {
            super.setImageMatrix(mUserMatrix);
        } else {
            // The parent only applies its matrix in MATRIX scale type. Switching back to NONE
            // keeps that scale type.
            setScaleType(ScaleType.MATRIX);
            configureAutoMatrix();
        }
    }

    /**
     * Configures auto matrix to correctly display  drawable
     */
    private void configureAutoMatrix() {
        /*
         * Refresh the values stored in the parent class.
         */
        updateParentPrivateFields();

        /*
         * Get view dimensions as size minus paddings.
         */
        int vWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        /*
         * Get drawable dimensions
         */
        int dWidth = mDrawableWidth;
        int dHeight = mDrawableHeight;

        /*
         * Check if we need to do anything at all
         */
        if (mPrevAutoMatrixConfig != mAutoMatrixConfig
            || mAutoMatrixConfig != AutoMatrix.MATRIX
                && (mPrevAutoMatrixConfig != mAutoMatrixConfig
                    || mPrevDrawableWidth != dWidth
                    || mPrevDrawableHeight != dHeight
                    || mPrevWidth != vWidth
                    || mPrevHeight != vHeight)) {

            /*
             * Cache values to prevent unnecessary computations
             */
            mPrevAutoMatrixConfig = mAutoMatrixConfig;
            mPrevWidth = vWidth;
            mPrevHeight = vHeight;
            mPrevDrawableWidth = dWidth;
            mPrevDrawableHeight = dHeight;

            if (mAutoMatrixConfig == AutoMatrix.MATRIX) {
                /*
                 * We use user set matrix
                 */
                mAutoMatrix.reset();
                super.setImageMatrix(mUserMatrix);
            } else if (getDrawable() != null && mHaveFrame) {
                // Drawables without an intrinsic size, or both EXACT flags, skip the matrix:
                // bounds are stretched to the content size and the matrix is identity.
                if (dWidth <= 0
                    || dHeight <= 0
                    || AutoMatrix.EXACT == (mAutoMatrixConfig & AutoMatrix.EXACT)) {

                    /*
                     * We do not (or can not) care about image scale, so just
                     * set drawable to fit view, not triggering any matrix.
                     */
                    getDrawable().setBounds(0, 0, vWidth, vHeight);
                    mAutoMatrix.reset();
                    super.setImageMatrix(mAutoMatrix);
                } else {
                    /*
                     * Initialize image dimension (target ones)
                     */
                    int iWidth = dWidth;
                    int iHeight = dHeight;

                    /*
                     * Adjust image width
                     */
                    if ((AutoMatrix.FIT_WIDTH == (mAutoMatrixConfig & AutoMatrix.FIT_WIDTH) && iWidth > vWidth)
                        || (AutoMatrix.OVERLAP_WIDTH == (mAutoMatrixConfig & AutoMatrix.OVERLAP_WIDTH) && iWidth < vWidth)) {
                        iWidth = vWidth;
                        iHeight = (int)Math.round((double)(iWidth * dHeight) / dWidth);
                    }

                    /*
                     * Adjust image height
                     */
                    if ((AutoMatrix.FIT_HEIGHT == (mAutoMatrixConfig & AutoMatrix.FIT_HEIGHT) && iHeight > vHeight)
                        || (AutoMatrix.OVERLAP_HEIGHT == (mAutoMatrixConfig & AutoMatrix.OVERLAP_HEIGHT) && iHeight < vHeight)) {
                        iHeight = vHeight;
                        iWidth = (int)Math.round((double)(iHeight * dWidth) / dHeight);
                    }

                    /*
                     * Adjust image width again, we could have adapted it for
                     * height, but we really want img width.
                     */
                    if ((AutoMatrix.FIT_WIDTH == (mAutoMatrixConfig & AutoMatrix.FIT_WIDTH) && iWidth > vWidth)
                        || (AutoMatrix.OVERLAP_WIDTH == (mAutoMatrixConfig & AutoMatrix.OVERLAP_WIDTH) && iWidth < vWidth)) {
                        iWidth = vWidth;
                    }

                    /*
                     * When matching bounds and neither side matches the view,
                     * match the side that needs the least scaling.
                     */
                    if (AutoMatrix.MATCH_BOUNDS == (AutoMatrix.MATCH_BOUNDS & mAutoMatrixConfig)
                        && iWidth != vWidth && iHeight != vHeight
                    ) {
                        double absScaleW = (vWidth > iWidth)
                            ? (double)vWidth / iWidth
                            : (double)iWidth / vWidth;
                        double absScaleH = (vHeight > iHeight)
                            ? (double)vHeight / iHeight
                            : (double)iHeight / vHeight;

                        if (absScaleW < absScaleH) {
                            iWidth = vWidth;
                            iHeight = (int)Math.round((double)(iWidth * dHeight) / dWidth);
                        } else {
                            iHeight = vHeight;
                            iWidth = (int)Math.round((double)(iHeight * dWidth) / dHeight);
                        }
                    }

                    /*
                     * Check if we shrunk to the very same size, so that we do
                     * not change anything
                     */
                    if (iWidth == vWidth && iHeight == vHeight) {
                        getDrawable().setBounds(0, 0, vWidth, vHeight);
                        mAutoMatrix.reset();
                        super.setImageMatrix(mAutoMatrix);
                    } else {
                        /*
                         * Calculate image X offset
                         */
                        int tx;
                        // Gravity bits of zero, or both bits, fall through to centering. Integer
                        // division rounds toward zero, and offsets go negative when the image is
                        // larger than the view.
                        if (AutoMatrix.GRAVITATE_LEFT == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_X_MASK)) {
                            tx = 0;
                        } else if (AutoMatrix.GRAVITATE_RIGHT == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_X_MASK)) {
                            tx = vWidth - iWidth;
                        } else {
                            tx = (vWidth - iWidth) / 2;
                        }

                        /*
                         * Calculate image Y offset
                         */
                        int ty;
                        if (AutoMatrix.GRAVITATE_TOP == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_Y_MASK)) {
                            ty = 0;
                        } else if (AutoMatrix.GRAVITATE_BOTTOM == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_Y_MASK)) {
                            ty = vHeight - iHeight;
                        } else {
                            ty = (vHeight - iHeight) / 2;
                        }

                        /*
                         * Build and setup this matrix
                         */
                        mTempSrc.set(0, 0, dWidth, dHeight);
                        mTempDst.set(tx, ty, iWidth + tx, iHeight + ty);
                        // FILL maps the drawable rectangle exactly onto the target, so rounding
                        // can give slightly different scales per axis.
                        mAutoMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.FILL);

                        super.setImageMatrix(mAutoMatrix);
                    }
                }
            }
        }
    }

    /**
     * Helper that contains constants for setting AutoMatrix
     */
    public static final class AutoMatrix {
        /*
         * No automatic scaling and placing; the user set matrix is applied.
         */
        public static final int NONE = 0x0;

        /*
         * Do not use built-in scaling and placing, but allow user set his own
         * Matrix.
         */
        public static final int MATRIX = 0x20000;

        /*
         * FIT shrinks a dimension larger than the view, OVERLAP grows a
         * dimension smaller than the view.
         */
        public static final int FIT_WIDTH = 0x1000;
        public static final int FIT_HEIGHT = 0x100;
        public static final int OVERLAP_WIDTH = 0x2000;
        public static final int OVERLAP_HEIGHT = 0x200;

        /*
         * Both FIT and OVERLAP, so the dimension always matches the view.
         */
        public static final int EXACT_WIDTH = 0x3000;
        public static final int EXACT_HEIGHT = 0x300;

        /*
         * Scales both dimensions up and down, popular FITXY behavior
         */
        public static final int EXACT = EXACT_WIDTH | EXACT_HEIGHT;
        /**
         * Takes the bounds path in configureAutoMatrix, never a matrix.
         */
        public static final int FIT_XY = EXACT;

        /*
         * Center configuration, good for shape restriction
         */
        public static final int CENTER_INSIDE = FIT_WIDTH | FIT_HEIGHT | AutoMatrix.GRAVITATE_CENTER;
        public static final int CENTER_CROP = OVERLAP_WIDTH | OVERLAP_HEIGHT | AutoMatrix.GRAVITATE_CENTER | AutoMatrix.MATCH_BOUNDS;
        /**
         * No scaling flags, so the drawable keeps its intrinsic size and is centered, cropped if
         * larger.
         */
        public static final int CENTER = AutoMatrix.GRAVITATE_CENTER;

        /*
         * Similar to FIT, but placing at left/top, right/bottom or center.
         */
        public static final int FIT_START = FIT_WIDTH | FIT_HEIGHT | AutoMatrix.GRAVITATE_START | AutoMatrix.MATCH_BOUNDS;
        public static final int FIT_END = FIT_WIDTH | FIT_HEIGHT | AutoMatrix.GRAVITATE_END | AutoMatrix.MATCH_BOUNDS;
        public static final int FIT_CENTER = FIT_WIDTH | FIT_HEIGHT | AutoMatrix.GRAVITATE_CENTER | AutoMatrix.MATCH_BOUNDS;

        /*
         * Fit both dimensions into the view, matching its bounds.
         */
        public static final int FIT = FIT_WIDTH | FIT_HEIGHT | AutoMatrix.MATCH_BOUNDS;

        /*
         * Overlap both dimensions, matching the view bounds.
         */
        public static final int FILL = OVERLAP_WIDTH | OVERLAP_HEIGHT | AutoMatrix.MATCH_BOUNDS;

        /*
         * Placement based constants. This stubs are convenient, as they allow
         * to set their target values without messing with bitmasks
         */
        public static final int GRAVITATE_TOP = 0x1;
        public static final int GRAVITATE_BOTTOM = 0x2;
        public static final int GRAVITATE_CENTER_Y = 0x3;

        public static final int GRAVITATE_LEFT = 0x10;
        public static final int GRAVITATE_RIGHT = 0x20;
        public static final int GRAVITATE_CENTER_X = 0x30;

        /**
         * START and END are fixed to left/top and right/bottom and do not follow layout direction.
         */
        public static final int GRAVITATE_START = 0x11;
        public static final int GRAVITATE_END = 0x22;
        public static final int GRAVITATE_CENTER = 0x33;

        /**
         * When neither image side matches the view, scales the image so that
         * the side needing the least scaling matches the view.
         */
        public static final int MATCH_BOUNDS = 0x10000;

        /*
         * Positioning masks
         */
        private static final int GRAVITATE_X_MASK = 0x30;
        /**
         * Gravity uses bits 0-1 for Y and 4-5 for X; 1 means top or left, 2 bottom or right, 3
         * center.
         */
        private static final int GRAVITATE_Y_MASK = 0x3;
        private static final int GRAVITATE_MASK = 0x33;
    }
}
