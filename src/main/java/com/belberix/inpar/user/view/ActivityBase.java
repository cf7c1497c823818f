package com.belberix.inpar.user.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen. Holds one modal progress dialog that screens show while a request runs.
 */
public class ActivityBase extends FragmentActivity {
    private ProgressDialog dialog;

    /**
     * The dialog is created once and reused for later calls. Nothing is shown while the activity
     * is finishing.
     */
    public void showProgress(Context context, String message) {
        if (isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Safe to call when no dialog is showing, e.g. when two parallel uploads both finish.
     */
    public void closeProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
