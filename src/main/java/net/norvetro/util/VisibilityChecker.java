/*
 * Judges a view viewable when it is VISIBLE, has a parent, and the parent's getChildVisibleRect
 * reports part of its drawing rect as visible. Before asking, each edge of that rect may be pushed
 * one pixel outward per its ExpandPolicy, so a zero-size view can still pass; null policies become
 * NEVER.
 */
package net.norvetro.util;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

import lombok.NonNull;

public class VisibilityChecker
  implements VisibilityPredicate
{
  public static enum ExpandPolicy { NEVER, IF_ZERO_SIZE, ALWAYS }

  @NonNull
  private final ExpandPolicy topPolicy, rightPolicy, bottomPolicy, leftPolicy;

  /**
   * Scratch rect reused by every isViewable call instead of allocating; calls on one instance must
   * not overlap.
   */
  private final Rect visibleRect = new Rect();

  public VisibilityChecker()
  {
    this(null, null, null, null);
  }

  public VisibilityChecker(
        @Nullable ExpandPolicy verticalPolicy,
        @Nullable ExpandPolicy horizontalPolicy)
  {
    // The vertical policy feeds top and bottom and the horizontal one feeds right and left,
    // matching the four-argument order.
    this(verticalPolicy, horizontalPolicy, verticalPolicy, horizontalPolicy);
  }

  public VisibilityChecker(
        @Nullable ExpandPolicy top,
        @Nullable ExpandPolicy right,
        @Nullable ExpandPolicy bottom,
        @Nullable ExpandPolicy left)
  {
    this.topPolicy = (top == null) ? ExpandPolicy.NEVER : top;
    this.rightPolicy = (right == null) ? ExpandPolicy.NEVER : right;
    this.bottomPolicy = (bottom == null) ? ExpandPolicy.NEVER : bottom;
    this.leftPolicy = (left == null) ? ExpandPolicy.NEVER : left;
  }

  @Override
  public boolean isViewable(@NonNull View v)
  {
    if (v == null) {
      throw new NullPointerException("v");
    }

    if (v.getVisibility() != View.VISIBLE) {
      return false;
    }

    v.getDrawingRect(visibleRect);

    // Computed before any edge moves, so growing top cannot alter bottom's IF_ZERO_SIZE test: a
    // 0x0 rect at the origin with IF_ZERO_SIZE everywhere becomes (-1,-1,1,1).
    final boolean heightIsZero = (visibleRect.top == visibleRect.bottom);
    final boolean widthIsZero = (visibleRect.left == visibleRect.right);

    switch (topPolicy) {
      case IF_ZERO_SIZE:
        if (heightIsZero) { visibleRect.top -= 1; }
        break;
      case ALWAYS:
        visibleRect.top -= 1;
        break;
      default:
    }

    switch (rightPolicy) {
      case IF_ZERO_SIZE:
        if (widthIsZero) { visibleRect.right += 1; }
        break;
      case ALWAYS:
        visibleRect.right += 1;
        break;
      default:
    }

    switch (bottomPolicy) {
      case IF_ZERO_SIZE:
        if (heightIsZero) { visibleRect.bottom += 1; }
        break;
      case ALWAYS:
        visibleRect.bottom += 1;
        break;
      default:
    }

    switch (leftPolicy) {
      case IF_ZERO_SIZE:
        if (widthIsZero) { visibleRect.left -= 1; }
        break;
      case ALWAYS:
        visibleRect.left -= 1;
        break;
      default:
    }

    // Without a parent the view is not viewable; otherwise getChildVisibleRect clips visibleRect
    // in place and its result decides.
    return (v.getParent() != null) && v.getParent().getChildVisibleRect(v, visibleRect, null);
  }
}
