/*
 * Fullscreen place that shows each banner in its own non-cancelable fullscreen Dialog, with an
 * optional close button in the top-right corner. showBannerView dismisses any previous dialog
 * before creating the next, so the dialog field holds at most one. A back press calls notifyClose
 * instead of dismissing. The place reports itself visible once, shortly after construction, and
 * never reports itself invisible.
 */
package net.norvetro.real_places;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import lombok.NonNull;

import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.places.PlaceFullscreen;
import net.norvetro.util.BackKeyListener;

public class DialogRealPlace extends AbstractRealPlace {

    private Dialog dialog;

    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Forgets the dialog only if it is still the current one, so a dismiss notice for a
            // replaced dialog cannot drop the newer one.
            if (dialog == DialogRealPlace.this.dialog) {
                DialogRealPlace.this.dialog = null;
            }
        }
    };

    private final DialogInterface.OnKeyListener backKeyListener = new BackKeyListener() {
        @Override
        protected boolean onBackPressed(@NonNull DialogInterface dialog) {
            if (dialog == null) throw new NullPointerException("dialog");
            notifyClose();
            return true;
        }
    };

    public DialogRealPlace(@NonNull final Context context) {
        super(context, PlaceFullscreen.getInstance());
        if (context == null) throw new NullPointerException("context");

        // When constructed on the main thread, the posted runnable runs only after the constructor
        // returns. A caller that registers state right after construction, as ensurePlaces in the
        // tracker does, has done so before this visibility notice arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onBecameVisible();
            }
        });
    }

    @Override
    protected void showBannerView(@NonNull ConcreteAdvertisement advertisement, @NonNull View bannerView, @Nullable View closeButton) {
        if (advertisement == null) throw new NullPointerException("advertisement");
        if (bannerView == null) throw new NullPointerException("bannerView");

        clearBanner();
        dialog = createFullscreenDialog(wrapBanner(bannerView, closeButton));
        dialog.show();
    }

    @Override
    protected void clearBanner() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean isDetached() {
        // A dialog has no host view that could be detached, so this place never reports
        // detachment.
        return false;
    }

    private Dialog createFullscreenDialog(@NonNull View content) {
        if (content == null) throw new NullPointerException("contentView");

        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        // Both are disabled so that neither a touch outside nor back dismisses the dialog; back
        // reaches backKeyListener, which hands closing to the dismiss callback from show.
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
            // Added after the banner so the button is drawn on top of it.
            frame.addView(closeButton, createCloseButtonLayoutParams());
        }
        return frame;
    }

    private FrameLayout.LayoutParams createCloseButtonLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
    }
}
