// Stand-in for backport.android.view.Flinger (served nowhere reachable), written from its callers:
// keeps a view's content moving after a fling, frame by frame, slowing down linearly until it stops.
package backport.android.view;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;

public class Flinger {
    public interface FlingListener {
        void onFlingStart(Flinger flinger);

        /** Distances follow GestureDetector.onScroll's sign: previous position minus current. */
        void onFlingScroll(Flinger flinger, float distanceX, float distanceY);

        /** @param stopped true when stop() ended the fling, false when it slowed to a stop */
        void onFlingStop(Flinger flinger, boolean stopped);
    }

    private final View mView;
    private final FlingListener mListener;
    private float mDeceleration = 2000f;
    private float mMaxSpeed = 8000f;

    private boolean mRunning;
    private float mSpeed;
    private float mDirX;
    private float mDirY;
    private long mLastFrameTime;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    };

    public Flinger(View view, FlingListener listener) {
        mView = view;
        mListener = listener;
    }

    /** @param deceleration px/s^2 */
    public void setDeceleration(float deceleration) {
        mDeceleration = deceleration;
    }

    /** @param maxSpeed px/s */
    public void setMaxSpeed(float maxSpeed) {
        mMaxSpeed = maxSpeed;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** Velocities in px/s, as GestureDetector.onFling gives them. */
    public void start(float velocityX, float velocityY) {
        stop();
        float speed = (float) Math.hypot(velocityX, velocityY);
        if (speed == 0) return;
        mDirX = velocityX / speed;
        mDirY = velocityY / speed;
        mSpeed = Math.min(speed, mMaxSpeed);
        mRunning = true;
        mLastFrameTime = AnimationUtils.currentAnimationTimeMillis();
        mListener.onFlingStart(this);
        ViewCompat.postOnAnimation(mView, mFrame);
    }

    public void stop() {
        if (mRunning) {
            mRunning = false;
            mView.removeCallbacks(mFrame);
            mListener.onFlingStop(this, true);
        }
    }

    private void onFrame() {
        if (!mRunning) return;
        long now = AnimationUtils.currentAnimationTimeMillis();
        float dt = (now - mLastFrameTime) / 1000f;
        mLastFrameTime = now;
        float newSpeed = Math.max(0f, mSpeed - mDeceleration * dt);
        float distance = (mSpeed + newSpeed) / 2f * dt;
        mSpeed = newSpeed;
        mListener.onFlingScroll(this, -mDirX * distance, -mDirY * distance);
        if (!mRunning) return; // stopped by the listener
        if (mSpeed <= 0f) {
            mRunning = false;
            mListener.onFlingStop(this, false);
        } else {
            ViewCompat.postOnAnimation(mView, mFrame);
        }
    }
}
