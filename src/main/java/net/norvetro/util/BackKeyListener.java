package net.norvetro.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

import lombok.NonNull;

/**
 * Listens back key
 */
public abstract class BackKeyListener implements DialogInterface.OnKeyListener {
    /**
     * Check for back pressed
     * @param event event
     * @return true if back is pressed
     */
    private boolean isBackKeyUp(int keyCode, @NonNull KeyEvent event) {
        if(event == null) {
            throw new NullPointerException("event");
        }

        // Only the release of an uncancelled back key counts. The matching down event returns
        // false, so each press triggers onBackPressed at most once.
        return keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP &&
                !event.isCanceled();
    }

    /**
     * Back button is pressed.
     * @param dialog dialog
     * @return boolean - if consumed
     */
    protected abstract boolean onBackPressed(@android.support.annotation.NonNull DialogInterface dialog);

    // IMPLEMENTATION - DialogInterface.OnKeyListener
    @Override
    public boolean onKey(@NonNull DialogInterface dialog, int keyCode, @NonNull KeyEvent event) {
        if(dialog == null) {
            throw new NullPointerException("dialog");
        }
        if(event == null) {
            throw new NullPointerException("event");
        }

        // onBackPressed runs only for a back release. Its result decides whether the key is
        // consumed.
        return isBackKeyUp(keyCode, event) &&
               onBackPressed(dialog);
    }
}
