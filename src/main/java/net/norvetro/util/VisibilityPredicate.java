/*
 * Contract for deciding whether a view counts as viewable, implemented by VisibilityChecker.
 */
package net.norvetro.util;

import android.support.annotation.NonNull;
import android.view.View;

public interface VisibilityPredicate
{
  boolean isViewable(@NonNull View v);
}
