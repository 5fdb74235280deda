package net.norvetro.views.banner_views;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image banner: fills its place either cropped or fitted whole.
 */
public class BannerImageView extends ImageView {
    public BannerImageView(Context context) {
        super(context);
        setCropPreferred(false);
    }

    public void setCropPreferred(boolean cropPreferred) {
        setScaleType(cropPreferred ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }
}
