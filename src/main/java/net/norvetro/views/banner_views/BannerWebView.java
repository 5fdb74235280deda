package net.norvetro.views.banner_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * HTML banner: runs the banner's scripts from its local files. A non-interactive banner
 * is a whole clickable area.
 */
public class BannerWebView extends WebView {
    private boolean interactive = true;

    @SuppressLint("SetJavaScriptEnabled")
    public BannerWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
}
