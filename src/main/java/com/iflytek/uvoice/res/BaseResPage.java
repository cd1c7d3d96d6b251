/*
 * The constructor registers the page with the shared player and sets up a main-thread handler;
 * onDestroy undoes both and stops the player if it still holds this page's sound. getView builds
 * the view lazily and starts loading only then. Player events are matched against audioSource by
 * identity and turned through dispatch into the onPlay hooks, and refreshPlayState does the same
 * from the player's current state, for pages that come back into view.
 */
package com.iflytek.uvoice.res;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.iflytek.common.util.ToastUtil;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.musicplayer.AudioSource;
import com.iflytek.musicplayer.PlayerService;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.uvoice.helper.PlayerHelper;

// 资源页基类：宿主显示其 view，并转发生命周期、结果和对话框回调；只理会自己的 audioSource 的播放事件
public abstract class BaseResPage implements PlayerService.Listener {
    protected AnimationActivity activity;

    protected Handler handler;

    /**
     * Matched by identity, so a new AudioSource with the same path counts as a different sound.
     */
    protected AudioSource audioSource;

    protected int part;

    protected int position;

    private View view;

    public BaseResPage(AnimationActivity activity) {
        this.activity = activity;
        // Messages go to the overridable handleMessage on the main thread; onDestroy clears any
        // still pending.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseResPage.this.handleMessage(msg);
            }
        };
        // The page stays in the shared player's listener list until onDestroy removes it.
        PlayerHelper.getPlayerService().addListener(this);
    }

    /** The first call creates the view, then loads the data. */
    public View getView() {
        // loadData runs right after createView, so it can count on the views being there, and only
        // on the first call.
        if (view == null) {
            view = createView();
            loadData();
        }
        return view;
    }

    protected abstract View createView();

    protected abstract void loadData();

    protected void handleMessage(Message msg) {
    }

    public abstract CharSequence getTitle();

    public abstract Intent getResultIntent();

    public abstract void onCancel(DialogInterface dialog);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDialogClick(BaseDialog dialog, int which);

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        PlayerService player = PlayerHelper.getPlayerService();
        player.removeListener(this);
        // Drops pending messages so none reach a destroyed page.
        handler.removeCallbacksAndMessages(null);
        // Stops only this page's sound; if another page has since started playing, its playback
        // goes on.
        if (audioSource != null && player.getCurrentItem() == audioSource) {
            player.stop();
        }
    }

    protected void showLoading(int textResId, boolean cancelable, int dialogId) {
        activity.showWaitingDialog(textResId, cancelable, dialogId);
    }

    protected void hideLoading() {
        activity.dismissWaitingDialog();
    }

    protected void showToast(int resId) {
        ToastUtil.show(activity, resId);
    }

    protected void showToast(String text) {
        ToastUtil.show(activity, text);
    }

    /** Brings the buttons in line with the player: this page's item by its state, else stopped. */
    protected void refreshPlayState() {
        PlayerService player = PlayerHelper.getPlayerService();
        // If the player holds another page's item, or this page has none, the buttons show
        // stopped.
        dispatch(audioSource != null && player.getCurrentItem() == audioSource ? player.getPlayState() : Status.STOPPED);
    }

    /**
     * OPENING and PREPARE show loading, PAUSED counts as stopped, and IDLE changes nothing.
     */
    private void dispatch(Status status) {
        if (status == Status.PLAYING) {
            onPlayStart();
        } else if (status == Status.OPENING || status == Status.PREPARE) {
            onPlayLoading();
        } else if (status == Status.PAUSED || status == Status.STOPPED) {
            onPlayStop();
        }
    }

    protected void seekTo(int ms) {
        PlayerHelper.getPlayerService().seekTo(ms);
    }

    @Override
    public void onStatusChanged(AudioSource item, Status status) {
        // The null check matters: a page with no audioSource would otherwise match a null item.
        if (item != null && item == audioSource) {
            dispatch(status);
        }
    }

    @Override
    public void onComplete(AudioSource item) {
        if (item != null && item == audioSource) {
            onPlayComplete();
        }
    }

    @Override
    public void onError(AudioSource item) {
        if (item != null && item == audioSource) {
            onPlayError();
        }
    }

    /**
     * Empty by default, unlike the other hooks, which every page must implement.
     */
    protected void onPlayStart() {
    }

    protected abstract void onPlayLoading();

    protected abstract void onPlayStop();

    protected abstract void onPlayComplete();

    protected abstract void onPlayError();
}
