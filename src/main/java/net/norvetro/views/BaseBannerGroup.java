/*
 * A FrameLayout that ties a ViewVisibilityWatcher to its window attachment: every constructor
 * builds the watcher on this view with the given predicate, it is started once the view is
 * attached and stopped as it detaches, and a listener set through setVisibilityListener goes
 * straight to that watcher.
 */
package net.norvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import lombok.NonNull;

import net.norvetro.util.ViewVisibilityWatcher;
import net.norvetro.util.VisibilityPredicate;

/**
 * Group of banner places: watches its own visibility while attached to a window.
 */
public class BaseBannerGroup
          extends FrameLayout
{
  private final ViewVisibilityWatcher visibilityWatcher;

  public BaseBannerGroup(@NonNull Context context, @NonNull VisibilityPredicate checker)
  {
    super(context);
    visibilityWatcher = new ViewVisibilityWatcher(this, checker);
  }

  public BaseBannerGroup(@NonNull Context context, AttributeSet attrs, @NonNull VisibilityPredicate checker)
  {
    super(context, attrs);
    visibilityWatcher = new ViewVisibilityWatcher(this, checker);
  }

  public BaseBannerGroup(@NonNull Context context, AttributeSet attrs, int defStyle, @NonNull VisibilityPredicate checker)
  {
    super(context, attrs, defStyle);
    visibilityWatcher = new ViewVisibilityWatcher(this, checker);
  }

  public void setVisibilityListener(ViewVisibilityWatcher.VisibilityListener listener)
  {
    visibilityWatcher.setListener(listener);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    visibilityWatcher.start();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // The watcher is stopped before the parent's detach work runs, the mirror of
    // onAttachedToWindow, which starts it only after super has attached the view.
    visibilityWatcher.stop();
    super.onDetachedFromWindow();
  }
}
