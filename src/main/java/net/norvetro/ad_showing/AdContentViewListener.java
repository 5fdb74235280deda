/*
 * Callbacks through which an ad content controller reports readiness, failure, cancellation,
 * clicks, close requests and URL open requests, each passing the controller itself so one listener
 * can serve many.
 */
package net.norvetro.ad_showing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AdContentViewListener {
	void onReady(@NonNull AdContentViewController controller);

	void onError(@NonNull AdContentViewController controller, @Nullable Exception e);

	void onRequireOpenUrl(@NonNull AdContentViewController controller, @NonNull String url);

	void onCancelled(@NonNull AdContentViewController controller);

	void onClick(@NonNull AdContentViewController controller);

	void onRequireClose(@NonNull AdContentViewController controller);
}
