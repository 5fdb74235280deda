/*
 * Frames one user child together with an internal FrameLayout container that hosts banners for
 * four side places. The places share the container and get its shown and hidden events through the
 * visibility listener; showing a banner sets the shared side and stretchChild from the
 * advertisement and sizes the container along that edge. onMeasure and onLayout pin the container
 * to that edge and put the child beside it when stretching, else at the origin beneath it.
 */
package net.norvetro.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lombok.NonNull;

import net.norvetro.R;
import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.parametrized_places.ParametrizedPlaceSide;
import net.norvetro.data.places.PlaceSide;
import net.norvetro.real_places.FrameRealPlace;
import net.norvetro.util.Logger;
import net.norvetro.util.ViewVisibilityWatcher;
import net.norvetro.util.VisibilityChecker;

public class ApricotLayout
        extends BaseBannerGroup
{
  /**
   * One checker shared by every instance, with no edge expansion on any side.
   */
  private static final VisibilityChecker defaultVisibilityChecker = new VisibilityChecker(
          VisibilityChecker.ExpandPolicy.NEVER, VisibilityChecker.ExpandPolicy.NEVER);

  /**
   * Edge the container is pinned to; starts at TOP, is replaced by each shown banner's side, and
   * is not reset when a banner is cleared.
   */
  @NonNull
  private PlaceSide.Side side = PlaceSide.Side.TOP;

  /**
   * When true the child is laid out beside the container instead of under it; taken from the
   * advertisement's isNonOverlapping.
   */
  private boolean stretchChild = false;

  private FrameRealPlace topPlace;
  private FrameRealPlace rightPlace;
  private FrameRealPlace bottomPlace;
  private FrameRealPlace leftPlace;

  private FrameLayout container;
  /**
   * True only while setupPlaces inserts the container, making requestLayout a no-op for that
   * insertion.
   */
  private boolean addingContainer = false;

  public ApricotLayout(@NonNull Context context)
  {
    super(context, defaultVisibilityChecker);

    if (context == null) {
      throw new NullPointerException("context");
    }

    setupPlaces();
  }

  public ApricotLayout(@NonNull Context context, @NonNull AttributeSet attrs)
  {
    super(context, attrs, defaultVisibilityChecker);

    if (context == null) {
      throw new NullPointerException("context");
    }

    if (attrs == null) {
      throw new NullPointerException("attrs");
    }

    setupPlaces();
  }

  public ApricotLayout(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle, defaultVisibilityChecker);

    if (context == null) {
      throw new NullPointerException("context");
    }

    if (attrs == null) {
      throw new NullPointerException("attrs");
    }

    setupPlaces();
  }


  private void setupPlaces()
  {
    // The container is created and added before the places, since each PlaceBanner hands it to
    // FrameRealPlace in its constructor.
    addingContainer = true;
    container = new FrameLayout(getContext());
    super.addView(container);
    addingContainer = false;

    // All four places share the one container; which side is actually used comes from the
    // advertisement in showBannerView.
    topPlace = new PlaceBanner(PlaceSide.of(PlaceSide.Side.TOP));
    rightPlace = new PlaceBanner(PlaceSide.of(PlaceSide.Side.RIGHT));
    bottomPlace = new PlaceBanner(PlaceSide.of(PlaceSide.Side.BOTTOM));
    leftPlace = new PlaceBanner(PlaceSide.of(PlaceSide.Side.LEFT));

    // Shown and hidden events for this layout go to every place, each given the container rather
    // than the view v.
    setVisibilityListener(new ViewVisibilityWatcher.VisibilityListener() {
      @Override
      public void onViewShown(@NonNull View v)
      {
        if (v == null) {
          throw new NullPointerException("v");
        }

        topPlace.onViewShown(container);
        rightPlace.onViewShown(container);
        bottomPlace.onViewShown(container);
        leftPlace.onViewShown(container);
      }

      @Override
      public void onViewHidden(@NonNull View v)
      {
        if (v == null) {
          throw new NullPointerException("v");
        }

        topPlace.onViewHidden(container);
        rightPlace.onViewHidden(container);
        bottomPlace.onViewHidden(container);
        leftPlace.onViewHidden(container);
      }
    });
  }

  /**
   * Maps each side to a grow-from animation resource; exitAnimationFor mirrors it with shrink-to
   * resources, and both throw IllegalArgumentException for anything else.
   */
  private static int enterAnimationFor(@NonNull PlaceSide.Side side)
  {
    if (side == null) {
      throw new NullPointerException("side");
    }

    switch (side) {
      case TOP:
        return R.anim.apricot_anim_grow_from_top;
      case BOTTOM:
        return R.anim.apricot_anim_grow_from_bottom;
      case LEFT:
        return R.anim.apricot_anim_grow_from_left;
      case RIGHT:
        return R.anim.apricot_anim_grow_from_right;
      default:
        throw new IllegalArgumentException();
    }
  }

  private static int exitAnimationFor(@NonNull PlaceSide.Side side)
  {
    if (side == null) {
      throw new NullPointerException("side");
    }

    switch (side) {
      case TOP:
        return R.anim.apricot_anim_shrink_to_top;
      case BOTTOM:
        return R.anim.apricot_anim_shrink_to_bottom;
      case LEFT:
        return R.anim.apricot_anim_shrink_to_left;
      case RIGHT:
        return R.anim.apricot_anim_shrink_to_right;
      default:
        throw new IllegalArgumentException();
    }
  }

  private static int gravityFor(@NonNull PlaceSide.Side side)
  {
    if (side == null) {
      throw new NullPointerException("side");
    }

    switch (side) {
      case TOP:
        return Gravity.BOTTOM|Gravity.RIGHT;
      case BOTTOM:
      case LEFT:
        return Gravity.TOP|Gravity.RIGHT;
      case RIGHT:
        return Gravity.TOP|Gravity.LEFT;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Container params for a side: full height and wrapped width for LEFT and RIGHT, full width and
   * wrapped height for TOP and BOTTOM; the MATCH_PARENT dimension is later measured exactly by
   * measureFillChild.
   */
  private static ViewGroup.LayoutParams layoutParamsFor(@NonNull PlaceSide.Side side)
  {
    if (side == null) {
      throw new NullPointerException("side");
    }

    switch (side) {
      case LEFT:
      case RIGHT:
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      case TOP:
      case BOTTOM:
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void addView(@NonNull View child)
  {
    if (child == null) {
      throw new NullPointerException("child");
    }

    // Every addView overload runs the same sequence: reject a second user child, add, then move
    // the container back to the end.
    checkSingleChild();

    super.addView(child);

    reattachContainer();
  }

  @Override
  public void addView(@NonNull View child, int index)
  {
    if (child == null) {
      throw new NullPointerException("child");
    }

    checkSingleChild();

    super.addView(child, index);

    reattachContainer();
  }

  @Override
  public void addView(@NonNull View child, int width, int height)
  {
    if (child == null) {
      throw new NullPointerException("child");
    }

    checkSingleChild();

    super.addView(child, width, height);

    reattachContainer();
  }

  @Override
  public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params)
  {
    if (child == null) {
      throw new NullPointerException("child");
    }

    checkSingleChild();

    super.addView(child, index, params);

    reattachContainer();
  }

  @Override
  public void addView(@NonNull View child, ViewGroup.LayoutParams params)
  {
    if (child == null) {
      throw new NullPointerException("child");
    }

    checkSingleChild();

    super.addView(child, params);

    reattachContainer();
  }

  /**
   * The child count includes the container, so 1 means only the container and 2 means a user child
   * is already present.
   */
  private void checkSingleChild()
  {
    if (getChildCount() > 1) {
      throw new IllegalStateException(getClass().getSimpleName() + " has a child already");
    }
  }

  private void reattachContainer()
  {
    // Detaching and reattaching at index -1 moves the container to the end of the child list, so
    // it is drawn after the user child and stays on top.
    detachViewFromParent(container);
    attachViewToParent(container, -1, container.getLayoutParams());
  }

  @Nullable
  private View getSingleChild()
  {
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) != container) {
        return getChildAt(i);
      }
    }

    return null;
  }

  /**
   * Measures with plain LayoutParams, treating padding plus widthUsed and heightUsed as space
   * already taken; margins are not considered.
   */
  private void measureChild(View child, int widthMeasureSpec,
                            int widthUsed, int heightMeasureSpec, int heightUsed)
  {
    final ViewGroup.LayoutParams lp = child.getLayoutParams();

    child.measure(getChildMeasureSpec(widthMeasureSpec,
              getPaddingLeft() + getPaddingRight() + widthUsed, lp.width),
          getChildMeasureSpec(heightMeasureSpec,
                              getPaddingTop() + getPaddingBottom() + heightUsed, lp.height));
  }

  private void measureFillChild(View child, int widthMeasureSpec,
                                int widthUsed, int heightMeasureSpec, int heightUsed)
  {
    final ViewGroup.LayoutParams lp = child.getLayoutParams();

    // MATCH_PARENT becomes an EXACTLY spec of this layout's already set measured size minus
    // padding and used space: measured width 400 with padding 10 and 10 and nothing used gives
    // exactly 380.
    final int childWidthMeasureSpec = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ?
          MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() -
                                      getPaddingRight() - widthUsed, MeasureSpec.EXACTLY) :
          getChildMeasureSpec(widthMeasureSpec,
                              getPaddingLeft() + getPaddingRight() + widthUsed, lp.width);

    final int childHeightMeasureSpec = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ?
          MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() -
                                      getPaddingBottom() - heightUsed, MeasureSpec.EXACTLY) :
          getChildMeasureSpec(heightMeasureSpec,
                              getPaddingTop() + getPaddingBottom() + heightUsed, lp.height);

    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
  }

  @Override
  public void requestLayout()
  {
    if (!addingContainer) {
      super.requestLayout();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    final View child = container;
    final View singleChild = getSingleChild();
    // children are placed in this layout's own coordinates
    r -= l;
    b -= t;
    l = 0;
    t = 0;

    final int childWidth = child.getMeasuredWidth();
    final int childHeight = child.getMeasuredHeight();
    final int singleChildWidth = (singleChild == null) ? 0 : singleChild.getMeasuredWidth();
    final int singleChildHeight = (singleChild == null) ? 0 : singleChild.getMeasuredHeight();

    // The container is pinned to the side at its measured size: TOP and LEFT share the origin,
    // BOTTOM sits flush with the bottom, RIGHT flush with the right.
    switch (side) {
      case TOP:
        child.layout(l, t, l + childWidth, t + childHeight);
        break;
      case BOTTOM:
        child.layout(l, b - childHeight, l + childWidth, b);
        break;
      case LEFT:
        child.layout(l, t, l + childWidth, t + childHeight);
        break;
      case RIGHT:
        child.layout(r - childWidth, t, r, t + childHeight);
        break;
    }

    // Non-overlapping: the child goes next to the container on its inner side; for LEFT and RIGHT
    // its height stretches to the full b whatever its measured height.
    if (stretchChild && singleChild != null) {
      switch (side) {
        case TOP:
          singleChild.layout(l, t + childHeight, l + singleChildWidth, t + childHeight + singleChildHeight);
          break;
        case BOTTOM:
          singleChild.layout(l, b - childHeight - singleChildHeight, l + singleChildWidth, b - childHeight);
          break;
        case LEFT:
          singleChild.layout(l + childWidth, t, l + childWidth + singleChildWidth, b);
          break;
        case RIGHT:
          singleChild.layout(r - childWidth - singleChildWidth, t, r - childWidth, b);
          break;
      }
    } else if (singleChild != null) {
      singleChild.layout(l, t, l + singleChildWidth, t + singleChildHeight);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    final boolean horizontal = (side == PlaceSide.Side.LEFT) || (side == PlaceSide.Side.RIGHT);

    // First pass: measure the container against the parent's spec to learn how much room it takes.
    measureChild(container, widthMeasureSpec, 0, heightMeasureSpec, 0);

    final int childWidth = container.getMeasuredWidth();
    final int childHeight = container.getMeasuredHeight();

    // Container size is taken from the child's space only when stretching, and only along the
    // side's axis: TOP with a 50-pixel-high container gives heightUsed 50, widthUsed 0.
    final int expectedChildWidth = stretchChild && horizontal  ? childWidth : 0;
    final int expectedChildHeight = stretchChild && !horizontal ? childHeight : 0;

    final View singleChild = getSingleChild();
    int singleChildWidth = 0;
    int singleChildHeight = 0;
    if (singleChild != null) {
      measureChild(singleChild, widthMeasureSpec, expectedChildWidth, heightMeasureSpec, expectedChildHeight);
      singleChildWidth = singleChild.getMeasuredWidth();
      singleChildHeight = singleChild.getMeasuredHeight();
    }

    // This layout's own size comes from the child and padding only; the container's size is not
    // added.
    final int width = singleChildWidth + getPaddingLeft() + getPaddingRight();
    final int height = singleChildHeight + getPaddingTop() + getPaddingBottom();

    final int preferredWidth = Math.max(width, getSuggestedMinimumWidth());
    final int preferredHeight = Math.max(height, getSuggestedMinimumHeight());

    setMeasuredDimension(
          resolveSize(preferredWidth, widthMeasureSpec),
          resolveSize(preferredHeight, heightMeasureSpec));

    // Second pass after setMeasuredDimension, because measureFillChild reads the final measured
    // size to give MATCH_PARENT children exact dimensions.
    measureFillChild(container, widthMeasureSpec, 0, heightMeasureSpec, 0);
    if (singleChild != null) {
      measureFillChild(singleChild, widthMeasureSpec, expectedChildWidth, heightMeasureSpec, expectedChildHeight);
    }
  }

  /**
   * Side place whose banners go into the shared container; as an inner class it writes the outer
   * layout's side, stretchChild and container params.
   */
  private class PlaceBanner
    extends FrameRealPlace
  {
    public PlaceBanner(@NonNull PlaceSide place)
    {
      super(container, place, gravityFor(place.getSide()),
                enterAnimationFor(place.getSide()), exitAnimationFor(place.getSide()));

      if (place == null) {
        throw new NullPointerException("place");
      }
    }

    @Override
    protected void showBannerView(@NonNull ConcreteAdvertisement advertisement,
                                  @NonNull View bannerView,
                                  @Nullable View closeButton)
    {
      if (advertisement == null) {
        throw new NullPointerException("advertisement");
      }
      if (bannerView == null) {
        throw new NullPointerException("bannerView");
      }

      Logger.debug("APRICOT-ApricotLayout", "doShowBannerView(" + advertisement + ")");
      // The casts assume the advertisement targets a side place; any other parametrized place type
      // throws ClassCastException.
      final ParametrizedPlaceSide param = (ParametrizedPlaceSide)advertisement.getAdvertisement().getParametrizedPlace();

      // Layout fields are set from the advertisement, not from this place's own side, and before
      // delegating, so the layout pass requested by setLayoutParams uses the new side.
      ApricotLayout.this.side = ((PlaceSide)param.getPlace()).getSide();
      ApricotLayout.this.stretchChild = param.isNonOverlapping();

      container.setLayoutParams(layoutParamsFor(((PlaceSide)param.getPlace()).getSide()));

      super.showBannerView(advertisement, bannerView, closeButton);
    }

    @Override
    protected void clearBanner()
    {
      // Only logs and delegates; side and stretchChild keep their last values.
      Logger.debug("APRICOT-ApricotLayout", "doClear()");
      super.clearBanner();
    }
  }
}
