/*
 * Picks the controller subclass for a content type: IMAGE gets an image banner controller and HTML
 * a web banner controller. After null checks on every argument, any other type is rejected with
 * IllegalArgumentException.
 */
package net.norvetro.ad_showing;

import android.content.Context;

import lombok.NonNull;

import net.norvetro.ad_showing.banner_view_controllers.BannerImageViewController;
import net.norvetro.ad_showing.banner_view_controllers.BannerWebViewController;
import net.norvetro.data.ContentType;

public class AdContentViewFactory {
	public AdContentViewFactory() {
	}

	public AdContentViewController create(@NonNull Context ctx, @NonNull ContentType contentType, @NonNull AdContentViewListener listener) {
		if (ctx == null) {
			throw new NullPointerException("context");
		} else if (contentType == null) {
			throw new NullPointerException("contentType");
		} else if (listener == null) {
			throw new NullPointerException("listener");
		} else {
			AdContentViewController ret;
			// Each call builds a new controller; none is cached or reused.
			switch (contentType) {
				case IMAGE:
					ret = new BannerImageViewController(ctx, listener);
					break;
				case HTML:
					ret = new BannerWebViewController(ctx, listener);
					break;
				default:
					throw new IllegalArgumentException("contentType");
			}

			return ret;
		}
	}
}
