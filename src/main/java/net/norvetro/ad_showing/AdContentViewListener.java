package net.norvetro.ad_showing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AdContentViewListener {
	void onLoadRequested(@NonNull AdContentViewController controller);

	void onLoadFailed(@NonNull AdContentViewController controller, @Nullable Exception e);

	void onClicked(@NonNull AdContentViewController controller, @NonNull String url);

	void onDismissed(@NonNull AdContentViewController controller);

	void onPlayed(@NonNull AdContentViewController controller);

	void onShown(@NonNull AdContentViewController controller);
}
