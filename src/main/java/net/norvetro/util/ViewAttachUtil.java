/*
 * Reports whether a View is attached to a window: on API 19 and later via View.isAttachedToWindow,
 * earlier by reading View's private mAttachInfo field through reflection, where non-null means
 * attached.
 */
package net.norvetro.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;

import lombok.NonNull;

public class ViewAttachUtil
{
  private static final Object LOCK = new Object[0];
  /**
   * Looked up lazily on the first legacy call, under LOCK, and reused afterwards; if View has no
   * such field the lookup throws RuntimeException.
   */
  private static Field attachInfoField = null;

  private static Field getAttachInfoField()
  {
    synchronized (LOCK) {
      if (attachInfoField == null) {
        try {
          attachInfoField = View.class.getDeclaredField("mAttachInfo");
          attachInfoField.setAccessible(true);
        } catch (NoSuchFieldException e) {
          throw new RuntimeException(e);
        }
      }
    }

    return attachInfoField;
  }

  public static boolean isAttached(@NonNull View v)
  {
    if (v == null) {
      throw new NullPointerException("view");
    }

    return (Build.VERSION.SDK_INT >= 19) ? isAttachedApi19(v) : isAttachedLegacy(v);
  }

  @TargetApi(19)
  private static boolean isAttachedApi19(@NonNull View v)
  {
    if (v == null) {
      throw new NullPointerException("view");
    }

    return v.isAttachedToWindow();
  }

  private static boolean isAttachedLegacy(@NonNull View v)
  {
    if (v == null) {
      throw new NullPointerException("view");
    }

    try {
      // Reflection access failures surface as RuntimeException rather than as a false result.
      return getAttachInfoField().get(v) != null;
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
