/*
 * Combines Android's ScaleGestureDetector and GestureDetector behind one listener: each touch
 * event goes to the scale detector first, and to the gesture detector only while no scale is in
 * progress. Three inner adapters forward the platform callbacks to the caller's OnGestureListener
 * and keep two flags. One flag lets a fling that follows a scroll reach onFlingConfirmed. The
 * other lets a double tap reach onDoubleTapConfirmed on the next ACTION_UP. Scale callbacks clear
 * both flags, so a pinch suppresses those confirmed events, and onStartInteraction and
 * onStopInteraction bracket each touch sequence on down and on up or cancel.
 */
package net.norrorio.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import android.view.ScaleGestureDetector;

@SuppressWarnings("UnusedDeclaration")
public class UniversalGestureDetector {
    /**
     * Mirrors the platform gesture and scale callbacks, plus the confirmed variants and the
     * interaction bracket; scale callbacks receive this wrapper so listeners read focus and factor
     * through its getters.
     */
    static public interface OnGestureListener {

        public void onStartInteraction(MotionEvent e);
        public boolean onDown(MotionEvent e);
        public void onShowPress(MotionEvent e);
        public boolean onSingleTapUp(MotionEvent e);
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        public void onLongPress(MotionEvent e);
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        public boolean onFlingConfirmed(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        public boolean onSingleTapConfirmed(MotionEvent e);
        public boolean onDoubleTap(MotionEvent e);
        public boolean onDoubleTapEvent(MotionEvent e);
        public boolean onDoubleTapConfirmed(MotionEvent e);
        public boolean onScale(UniversalGestureDetector detector);
        public boolean onScaleBegin(UniversalGestureDetector detector);
        public void onScaleEnd(UniversalGestureDetector detector);
        public void onStopInteraction(MotionEvent e);
    }

    /**
     * Every callback does nothing and returns false, so subclasses override only what they need;
     * keeping onFling false lets onFlingConfirmed run after a scroll.
     */
    static public class BaseOnGestureListener implements OnGestureListener {
        @Override public void onStartInteraction(MotionEvent e) {}
        @Override public boolean onDown(MotionEvent e) { return false; }
        @Override public void onShowPress(MotionEvent e) {}
        @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
        @Override public void onLongPress(MotionEvent e) {}
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
        @Override public boolean onFlingConfirmed(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
        @Override public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
        @Override public boolean onDoubleTap(MotionEvent e) { return false; }
        @Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }
        @Override public boolean onDoubleTapConfirmed(MotionEvent e) { return false; }
        @Override public boolean onScale(UniversalGestureDetector detector) { return false; }
        @Override public boolean onScaleBegin(UniversalGestureDetector detector) { return false; }
        @Override public void onScaleEnd(UniversalGestureDetector detector) {}
        @Override public void onStopInteraction(MotionEvent e) {}
    }

    private final OnGestureListener mListener;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Set by onScroll and cleared by onFling or onScale; decides whether a fling the listener did
     * not consume is passed on to onFlingConfirmed.
     */
    private boolean mMightBeFling = false;
    /**
     * Set when the gesture detector reports a double tap; cleared on the next ACTION_UP or
     * ACTION_CANCEL, or by any scale step.
     */
    private boolean mMightBeDoubleTap = false;
    /**
     * The event given to onDoubleTap, handed later to onDoubleTapConfirmed and dropped at the same
     * points as the flag.
     */
    private MotionEvent mDoubleTapEvent = null;

    /**
     * Rejected because every forwarded callback dereferences mListener without a check.
     */
    public UniversalGestureDetector(Context context, OnGestureListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mListener = listener;
        // The adapter fields declared below are already assigned here, since instance initializers
        // run before the constructor body.
        mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
        mScaleGestureDetector.setQuickScaleEnabled(true);
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mOnDoubleTapListener);
        mGestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Meaningful while a scale is running, for example inside onScale, where the wrapper is passed
     * in place of the platform detector.
     */
    public boolean isScaleInProgress() { return mScaleGestureDetector.isInProgress(); }
    public float getScaleFocusX() { return mScaleGestureDetector.getFocusX(); }
    public float getScaleFocusY() { return mScaleGestureDetector.getFocusY(); }
    public float getScaleFactor() { return mScaleGestureDetector.getScaleFactor(); }

    public void setIsLongpressEnabled(boolean isLongPressEnabled) {
        mGestureDetector.setIsLongpressEnabled(isLongPressEnabled);
    }

    public boolean isLongpressEnabled() {
        return mGestureDetector.isLongpressEnabled();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean res, resScale, resGesture;

        int action = ev.getAction();

        // The scale detector sees every event so that a second finger can start a pinch at any
        // point in a gesture.
        resScale = mScaleGestureDetector.onTouchEvent(ev);

        // While scaling, the gesture detector gets no events, so pinch fingers produce no scroll,
        // fling or taps.
        if (!mScaleGestureDetector.isInProgress()) {
            resGesture = mGestureDetector.onTouchEvent(ev);
        } else {
            resGesture = false;
        }

        // For two quick taps, the second down triggers onDoubleTap and sets the flag, and the
        // second up lands here and confirms with the stored down event. A pinch in between clears
        // the flag, so nothing is confirmed.
        if (action == MotionEvent.ACTION_UP && mMightBeDoubleTap) {
            res = mListener.onDoubleTapConfirmed(mDoubleTapEvent);
            mMightBeDoubleTap = false;
            mDoubleTapEvent = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mMightBeDoubleTap = false;
            mDoubleTapEvent = null;
            res = false;
        } else {
            res = false;
        }

        // Runs after dispatch, so for an up event onStopInteraction comes after any fling or
        // confirmed-double-tap callbacks that the same event caused.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.onStartInteraction(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.onStopInteraction(ev);
                break;
        }

        // The event counts as handled if the scale detector, the gesture detector or the
        // double-tap confirmation consumed it.
        res =  resScale || resGesture || res;

        return res;
    }

    private final GestureDetector.OnDoubleTapListener mOnDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mListener.onSingleTapConfirmed(e);
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return mListener.onDoubleTapEvent(e);
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Recorded before forwarding so the confirmation fires even if the listener consumes
            // the double tap.
            mMightBeDoubleTap = true;
            mDoubleTapEvent = e;
            return mListener.onDoubleTap(e);
        }
    };

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return mListener.onDown(e);
        }
        @Override
        public void onShowPress(MotionEvent e) {
            mListener.onShowPress(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mListener.onSingleTapUp(e);
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Marks that the finger moved before lifting, which is the condition for a confirmed
            // fling.
            mMightBeFling = true;
            return mListener.onScroll(e1, e2, distanceX, distanceY);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            mListener.onLongPress(e);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // onFlingConfirmed runs only when a scroll preceded the fling and onFling returned
            // false; the flag is then reset for the next gesture.
            boolean res = mListener.onFling(e1, e2, velocityX, velocityY);
            if (mMightBeFling && !res) {
                res = mListener.onFlingConfirmed(e1, e2, velocityX, velocityY);
            }
            mMightBeFling = false;
            return res;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Any scale step cancels pending double-tap and fling confirmations for the current
            // sequence.
            mMightBeDoubleTap = false;
            mMightBeFling = false;
            return mListener.onScale(UniversalGestureDetector.this);
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(UniversalGestureDetector.this);
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd(UniversalGestureDetector.this);
        }
    };
}
