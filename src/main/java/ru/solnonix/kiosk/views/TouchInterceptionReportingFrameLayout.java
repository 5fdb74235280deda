/*
 * A FrameLayout that lets an outside listener decide whether touch events are taken away from its
 * children. Each onInterceptTouchEvent first asks the listener set through
 * setOnInterceptTouchEventListener, passing this layout and the event. If the listener returns
 * true, the layout keeps the event; otherwise the normal FrameLayout decision applies.
 */
package ru.solnonix.kiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Позволяет перехватывать обработку событий для дочерних компонентов. Если обработчик OnInterceptTouchEventListener
 * возвращает значение true, то обработка прекращается
 */
public class TouchInterceptionReportingFrameLayout extends FrameLayout {

	public interface OnInterceptTouchEventListener {
		/**
		 * По аналогии с onInterceptTouchEvent
		 */
		boolean onInterceptTouchEvent(View view, MotionEvent ev);
	}

	private OnInterceptTouchEventListener mOnInterceptTouchEventListener;

	public TouchInterceptionReportingFrameLayout(Context context) {
		super(context);
	}

	public TouchInterceptionReportingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptionReportingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The OR short-circuits: when the listener returns true, super.onInterceptTouchEvent is
		// not called. With no listener the result is exactly the FrameLayout default.
		return (mOnInterceptTouchEventListener != null && mOnInterceptTouchEventListener.onInterceptTouchEvent(this, ev)) || super.onInterceptTouchEvent(ev);
	}

	/**
	 * Passing null removes the listener.
	 */
	public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
		mOnInterceptTouchEventListener = listener;
	}
}
