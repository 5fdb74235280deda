/*
 * Shows an HTML ad in a web view and drives it through a small state machine fed by apricot:
 * pseudo-URLs that the page navigates to. loadContent sets INITIALIZING and loads the ad URL. When
 * the page finishes, injected script asks the page's optional getReadyStatus and navigates to
 * apricot:loaded, which makes the banner READY and notifies readiness, while apricot:cancel
 * cancels it. Once READY, the page can send click and close commands, and other links are
 * forwarded for opening only in interactive banners. A touch listener turns short taps on
 * non-interactive banners into clicks.
 */
package net.norvetro.ad_showing.banner_view_controllers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lombok.NonNull;

import net.norvetro.ad_showing.AdContentViewController;
import net.norvetro.ad_showing.AdContentViewListener;
import net.norvetro.data.DisplayableContent;
import net.norvetro.data.contents.ContentHtml;
import net.norvetro.data.displayable_contents.DisplayableContentHtml;
import net.norvetro.util.Logger;
import net.norvetro.views.banner_views.BannerWebView;

public class BannerWebViewController extends AdContentViewController {
    private static final String LOG_TAG = "APRICOT-BannerWebViewController";

    /**
     * Read by the WebViewClient to decide what each navigation means; loadContent resets it to
     * INITIALIZING for every new content.
     */
    @NonNull
    private BannerState state = BannerState.INITIALIZING;
    /**
     * Filled from the default display in the constructor so dpToPx can convert the tap slop to
     * pixels.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // True from finger-down until the gesture moves beyond slop or adds a second pointer; only
        // a release while still pressed counts as a tap.
        private boolean pressed;
        private float downX;
        private float downY;

        private float distanceSquared(float x1, float y1, float x2, float y2) {
            return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        }

        private int dpToPx(int dp) {
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
        }

        // Compares squared distances to avoid a square root. Example: at density 2, 20dp is 40px,
        // so a move whose squared distance exceeds 1600 cancels the tap.
        private boolean isBeyondTapSlop(float x, float y) {
            return distanceSquared(this.downX, this.downY, x, y) > dpToPx(20) * dpToPx(20);
        }

        @Override
        public boolean onTouch(@NonNull View v, @NonNull MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.pressed = true;
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Interactive banners leave taps to the page script. Returning true consumes this
                // release so the web view does not receive it, while every other path returns
                // false and lets the web view handle the event.
                if (this.pressed && !((BannerWebView) getView()).isInteractive()) {
                    notifyClick();
                    return true;
                }
            } else if (motionEvent.getPointerCount() > 1) {
                this.pressed = false;
            } else {
                if (isBeyondTapSlop(motionEvent.getX(), motionEvent.getY())) {
                    this.pressed = false;
                }
            }
            return false;
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        // Navigates to apricot:loaded at once unless the page defines getReadyStatus and it
        // returns false; the page then has to navigate to apricot:loaded itself for the banner to
        // become ready.
        private void injectReadyCheck(@NonNull WebView view) {
            view.loadUrl(
                    "javascript:(function(){" +
                            "  if (!this.getReadyStatus || getReadyStatus()) {" +
                            "    document.location = 'apricot:loaded'" +
                            "  }" +
                            "})()"
            );
        }

        @Override
        public void onPageFinished(@NonNull WebView view, @NonNull String url) {
            // Only INITIALIZING triggers the readiness check; finishes while READY are ignored and
            // the other states are just logged.
            switch (state) {
                case INITIALIZING:
                    injectReadyCheck(view);
                    break;

                case CANCELLED:
                case ERROR:
                    Logger.debug(LOG_TAG, "Unexpected url loading state " + state);
                    break;

                case READY:
                    break;
            }
        }

        @Override
        public void onReceivedError(@NonNull WebView view, int errorCode, String description, String failingUrl) {
            notifyError(null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            Logger.debug(LOG_TAG, "shouldOverrideUrlLoading: " + url);
            // Returning false lets the web view load ordinary URLs while initializing, so the ad's
            // own pages load normally before it is ready; every other path returns true and blocks
            // the navigation.
            switch (state) {
                case INITIALIZING:
                    if (!isCommandUrl(url)) {
                        return false;
                    }

                    switch (parseCommand(url)) {
                        case CANCEL:
                            onCancelled();
                            break;

                        case LOADED:
                            onLoaded();
                            break;

                        default:
                            Logger.warn(LOG_TAG, "Unexpected command: " + url);
                            break;
                    }
                    return true;

                case READY:
                    if (isCommandUrl(url)) {
                        switch (parseCommand(url)) {
                            case CLICK:
                                notifyClick();
                                break;

                            case CLOSE:
                                notifyRequireClose();
                                break;

                            default:
                                Logger.warn(LOG_TAG, "Unexpected command: " + url);
                                break;
                        }
                    } else {
                        // Non-interactive banners drop link navigations; their clicks come from
                        // the touch listener instead.
                        if (((BannerWebView)getView()).isInteractive()) {
                            notifyRequireOpenUrl(url);
                        }
                    }

                    return true;

                default:
                    Logger.debug(LOG_TAG, "Unexpected url loading in state " + state);
                    break;
            }

            return true;
        }
    };

    public BannerWebViewController(@NonNull Context context, @NonNull AdContentViewListener listener) {
        super(context, listener);

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
    }

    private static Command parseCommand(@NonNull String url) {
        if (!isCommandUrl(url)) {
            throw new IllegalArgumentException("url");
        }

        // The text after the prefix picks the command. Example: apricot:close gives CLOSE, and
        // apricot:foo gives UNKNOWN, which callers log as unexpected.
        switch (url.substring("apricot:".length())) {
            case "loaded":
                return Command.LOADED;

            case "close":
                return Command.CLOSE;

            case "cancel":
                return Command.CANCEL;

            case "click":
                return Command.CLICK;
        }

        return Command.UNKNOWN;
    }

    private static boolean isCommandUrl(@NonNull String url) {
        return url.startsWith("apricot:");
    }

    /**
     * The injected listener reports clicks that the page did not prevent and whose direct target
     * is not an A element, so links go through URL handling instead. It is added only for
     * interactive banners, since non-interactive ones get clicks from the touch listener.
     */
    private void onLoaded() {
        this.state = BannerState.READY;

        // install js click callback
        final BannerWebView webView = (BannerWebView)getView();
        if (webView.isInteractive()) {
            webView.loadUrl(
                    "javascript:(function(){" +
                    "    document.addEventListener('click', function(ev) {" +
                    "        if (!ev.defaultPrevented && ev.target.nodeName.toUpperCase() != 'A') {" +
                    "            document.location = 'apricot:click'" +
                    "        }" +
                    "    })" +
                    "})()"
            );
        }

        notifyReady();
    }

    /**
     * The state is set before cancel() so later page loads and navigations are logged as
     * unexpected rather than acted on.
     */
    private void onCancelled() {
        this.state = BannerState.CANCELLED;
        cancel();
    }

    @Override
    protected View createView(Context context) {
        return createWebView(context);
    }

    @Override
    protected void releaseView(View view) {
        releaseView((BannerWebView) view);
    }

    @Override
    protected void bindContent(DisplayableContent content) {
        loadContent((DisplayableContentHtml) content);
    }

    /**
     * The interactive flag is set before loading so the touch listener and URL handling see it for
     * the whole new page.
     */
    protected void loadContent(@NonNull DisplayableContentHtml content) {
        this.state = BannerState.INITIALIZING;
        ((BannerWebView) getView()).setInteractive(((ContentHtml) content.getContent()).isInteractive());
        ((BannerWebView) getView()).loadUrl(content.getUrl());
    }

    /**
     * Detaching both listeners stops a released view from producing clicks or state changes.
     */
    protected void releaseView(@NonNull BannerWebView view) {
        view.setOnTouchListener(null);
        view.setWebViewClient(null);
    }

    @NonNull
    protected BannerWebView createWebView(@NonNull Context context) {
        BannerWebView webView = new BannerWebView(context);
        webView.setOnTouchListener(this.touchListener);
        webView.setWebViewClient(this.webViewClient);
        return webView;
    }

    private enum BannerState {
        INITIALIZING,
        READY,
        CANCELLED,
        ERROR
    }

    private enum Command {
        CANCEL,
        CLOSE,
        LOADED,
        CLICK,
        UNKNOWN
    }
}
