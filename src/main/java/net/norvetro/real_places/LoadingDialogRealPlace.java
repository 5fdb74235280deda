/*
 * Expanded place that mirrors the whole lifecycle in dialogs. Loading shows a non-cancelable
 * progress dialog, an error or a cancelled banner shows a cancelable message dialog, and the
 * banner itself goes in a non-cancelable fullscreen dialog. Each step dismisses the dialog held
 * before creating the next, so one field tracks the single open dialog. Because both error hooks
 * return true, the base class keeps the ERROR or CANCELLED state until the user cancels the
 * message dialog, which calls finishErrorState to return to EMPTY. It reports itself visible once,
 * shortly after construction.
 */
package net.norvetro.real_places;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import lombok.NonNull;

import net.norvetro.R;
import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.places.PlaceExpanded;
import net.norvetro.util.BackKeyListener;

public class LoadingDialogRealPlace extends AbstractRealPlace {

    private Dialog dialog;

    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Forgets the dialog only if it is the current one, so a late dismiss notice from a
            // replaced dialog leaves the newer one in place.
            if (dialog == LoadingDialogRealPlace.this.dialog) {
                LoadingDialogRealPlace.this.dialog = null;
            }
        }
    };

    private final DialogInterface.OnKeyListener backKeyListener = new BackKeyListener() {
        @Override
        protected boolean onBackPressed(@NonNull DialogInterface dialog) {
            if (dialog == null) throw new NullPointerException("dialog");
            // Back hands closing to the dismiss callback stored by show; before any show, or after
            // clear, nothing happens.
            notifyClose();
            return true;
        }
    };

    /**
     * Used by the progress dialog; like backKeyListener, it sends back presses through
     * notifyClose.
     */
    private final DialogInterface.OnKeyListener progressKeyListener = new BackKeyListener() {
        @Override
        protected boolean onBackPressed(@NonNull DialogInterface dialog) {
            if (dialog == null) throw new NullPointerException("dialog");
            notifyClose();
            return true;
        }
    };

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(@NonNull DialogInterface dialog) {
            if (dialog == null) throw new NullPointerException("dialog");
            // Runs when the user cancels a message dialog and moves ERROR or CANCELLED back to
            // EMPTY; in any other state finishErrorState only logs a warning.
            finishErrorState();
        }
    };



    public LoadingDialogRealPlace(@NonNull final Context context) {
        super(context, PlaceExpanded.getInstance());
        if (context == null) throw new NullPointerException("context");

        // When constructed on the main thread, this visibility notice arrives only after the
        // constructor returns, by which point a caller such as the tracker's ensurePlaces has
        // registered the place.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onBecameVisible();
            }
        });
    }

    @Override
    protected void showBannerView(@NonNull ConcreteAdvertisement advertisement, @NonNull View bannerView,
                                  @Nullable View closeButton) {
        if (advertisement == null) throw new NullPointerException("advertisement");
        if (bannerView == null) throw new NullPointerException("bannerView");

        dismissDialog();
        dialog = createFullscreenDialog(wrapBanner(bannerView, closeButton));
        dialog.show();
    }

    @Override
    protected void clearBanner() {
        dismissDialog();
    }

    @Override
    protected void onLoading() {
        dismissDialog();
        dialog = createProgressDialog();
        dialog.show();
    }

    @Override
    protected boolean showErrorBanner() {
        dismissDialog();
        // Returning true keeps the base class in ERROR instead of falling back to EMPTY.
        dialog = createMessageDialog(R.string.apricot_string_error_loading_banner);
        dialog.show();
        return true;
    }

    @Override
    protected boolean showCancelledBanner() {
        dismissDialog();
        dialog = createMessageDialog(R.string.apricot_string_banner_cancelled);
        dialog.show();
        return true;
    }

    @Override
    public boolean isDetached() {
        return false;
    }

    private Dialog createFullscreenDialog(@NonNull View content) {
        if (content == null) throw new NullPointerException("contentView");

        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnKeyListener(backKeyListener);
        return dialog;
    }

    private View wrapBanner(@NonNull View bannerView, @Nullable View closeButton) {
        if (bannerView == null) throw new NullPointerException("bannerView");

        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(bannerView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (closeButton != null) {
            frame.addView(closeButton, createCloseButtonLayoutParams());
        }
        return frame;
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.apricot_string_loading));
        // Not cancelable, so the spinner stays up until the next lifecycle step replaces or clears
        // it.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(progressKeyListener);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    private AlertDialog createMessageDialog(int messageId) {
        // Cancelable, so back cancels the message and triggers cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(messageId))
                .setCancelable(true)
                .setOnCancelListener(cancelListener)
                .create();
        // Also tracked by dismissListener, so the field is cleared when the dialog goes away
        // through a cancel.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    private FrameLayout.LayoutParams createCloseButtonLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
