/*
 * Keeps at most one waiting dialog per activity, because showing a new one first dismisses the old
 * one. A returning activity result dismisses it, which lets startActivityWithWaiting hold the
 * dialog until the launched activity finishes, and destruction dismisses it too. Messages posted
 * to handler run on the main looper and go to the overridable handleMessage, which does nothing by
 * default. Dialogs built on this activity report cancels and list choices through onDialogCancel
 * and onDialogItemSelected, both empty here for subclasses to override.
 */
package com.iflytek.commonactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.controlview.dialog.WaitingDialog;
import com.uvoice.video.R;

// Base of the app's activities: a main-looper handler, the waiting dialog, animated starts, dialog events.
public class AnimationActivity extends Activity {

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AnimationActivity.this.handleMessage(msg);
        }
    };
    protected BaseDialog waitingDialog;

    protected void handleMessage(Message msg) {
    }

    // textResId -1: the default text.
    public void showWaitingDialog(int textResId, boolean cancelable, int dialogId) {
        dismissWaitingDialog();
        // Any id of zero or less falls back to the default waiting text, so both -1 and 0 give it.
        String text = getString(textResId > 0 ? textResId : R.string.common_waiting);
        waitingDialog = new WaitingDialog(this, text, cancelable, dialogId);
        waitingDialog.show();
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later call never acts on a stale
        // dialog.
        waitingDialog = null;
    }

    // The waiting dialog stays until the result comes back.
    public void startActivityWithWaiting(Intent intent, int textResId, int dialogId, int requestCode) {
        showWaitingDialog(textResId, false, dialogId);
        // Pairs with onActivityResult, which dismisses the dialog whatever the result code.
        startActivityForResult(intent, requestCode);
    }

    public void startAnimActivity(Intent intent) {
        startActivity(intent);
        // Overrides the transition for this launch only; callers needing other animations use
        // startAnimActivityForResult.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public void startAnimActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(enterAnim, exitAnim);
    }

    // A BaseDialog's cancel and a ListDialog's choice arrive here.
    public void onDialogCancel(DialogInterface dialog) {
    }

    public void onDialogItemSelected(BaseDialog dialog, int position) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dismissWaitingDialog();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so no dialog stays attached to the finishing activity's
        // window.
        dismissWaitingDialog();
        super.onDestroy();
    }
}
