package net.norvetro.views;

import android.content.Context;

import lombok.NonNull;

import net.norvetro.util.VisibilityChecker;

/**
 * Banner place that takes no room until a banner is shown in it: it counts as visible
 * while it has zero size in a visible spot.
 */
public class ZeroSizeBannerView
          extends BaseBannerGroup
{
  public ZeroSizeBannerView(@NonNull Context context)
  {
    super(context, new VisibilityChecker(VisibilityChecker.ExpandPolicy.IF_ZERO_SIZE, VisibilityChecker.ExpandPolicy.IF_ZERO_SIZE));
  }
}
