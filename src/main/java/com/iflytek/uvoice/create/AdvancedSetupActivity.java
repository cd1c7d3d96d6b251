/*
 * Runs the advanced audio setup screen as the passive view of a presenter. It binds the widgets,
 * forwards most clicks, touches, seeks, dialog and lifecycle events to
 * AdvancedSetupContract.Presenter, and exposes setters that the presenter calls to redraw the
 * speech track, the background-music track, the volumes and the player controls. onCreate binds
 * every field in initViews before it creates the presenter, and setPresenter can replace the
 * presenter later. Speech segments are laid out as alternating waveform and divider children of
 * one container, and the background music is one waveform with two drag handles marking the
 * selected range. Timed work goes through the inherited handler, and several label positions are
 * set in posted runnables that read view sizes later on the UI thread.
 */
package com.iflytek.uvoice.create;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.common.device.ScreenInfo;
import com.iflytek.common.util.DensityUtil;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.common.util.TimeFormatUtil;
import com.iflytek.common.util.ToastUtil;
import com.iflytek.common.util.log.Logger;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.commonbizhelper.image.ImageLoadHelper;
import com.iflytek.controlview.NoTouchWaveformView;
import com.iflytek.controlview.ScrollFrameLayout;
import com.iflytek.controlview.ScrollImageView;
import com.iflytek.controlview.WaveformView;
import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.controlview.dialog.ConfirmDialog;
import com.iflytek.uvoice.res.advanced.AdvancedSetupContract;
import com.iflytek.uvoice.res.advanced.AdvancedSetupPresenter;
import com.iflytek.uvoice.res.advanced.AdvancedSetupState;
import com.uvoice.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvancedSetupActivity extends AnimationActivity implements AdvancedSetupContract.SetupView {

    /**
     * Cache of speech-segment waveform views, where entry j belongs to the j-th segment; when
     * layoutTtsWaveforms rebuilds the container it reuses an existing entry instead of inflating a
     * new view, and appends any view it creates.
     */
    private List<NoTouchWaveformView> waveformViews = new ArrayList<>();
    /**
     * Looked up by divider index j when the container is rebuilt; if no entry exists at that
     * index, a new ImageView is built for that slot instead.
     */
    private List<ImageView> dividerViews = new ArrayList<>();
    /**
     * Assigned in onCreate after the views are bound, and replaceable through setPresenter; nearly
     * every listener below dereferences it without a null check.
     */
    private AdvancedSetupContract.Presenter presenter;

    private View workNoteLayout;
    private TextView noteTipsText;
    private View resetLayout;
    private ScrollFrameLayout audioScrollLayout;
    private ScrollImageView bgmusicScrollImage;
    private LinearLayout audioWaveContainer;
    private LinearLayout bgmusicWaveContainer;
    private WaveformView bgmusicWaveformView;
    private TextView timeStartText;
    private TextView timeEndText;
    private TextView ttsEndText;
    private TextView bgmusicStartText;
    private TextView dividerDurationText;
    private TextView bgmusicNameText;
    private TextView bgmusicEndText;
    private TextView ttsStartText;
    private TextView bgmusicDurationText;
    private View ganVolumeLayout;
    private View bgmusicVolumeLayout;
    private SeekBar ganVolumeSeekBar;
    private SeekBar bgmusicVolumeSeekBar;
    private View selectBgmusicView;
    private View loadingView;
    private ImageView playImageView;
    private SeekBar playerSeekBar;
    private View audioLeftMoveHandle;
    private View audioRightMoveHandle;
    private View bgmusicLeftDragView;
    private View bgmusicRightDragView;
    private ImageView textLoopIcon;
    private ImageView decreaseVolumeIcon;
    private View textLoopLayout;
    private View decreaseVolumeLayout;
    private SimpleDraweeView guideImage1;
    private SimpleDraweeView guideImage2;
    private SimpleDraweeView guideImage3;
    private SimpleDraweeView guideImage4;
    private View dividerLayout;
    /**
     * Records the closing in the static AdvancedSetupState.workNoteClosed flag before hiding the
     * note; being static, the flag lives beyond this activity instance.
     */
    private View.OnClickListener closeNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AdvancedSetupState.workNoteClosed = true;
            workNoteLayout.setVisibility(View.GONE);
        }
    };
    /**
     * The guide is a chain: each tap hides the current image, shows the next one and loads its
     * drawable resource into it. These four listeners are attached only when initSetup is asked to
     * show the guide.
     */
    private View.OnClickListener guide1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            guideImage1.setVisibility(View.GONE);
            guideImage2.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadImage(guideImage2, "res:///2130837590");
        }
    };
    /**
     * Second step of the guide chain, going from image 2 to image 3.
     */
    private View.OnClickListener guide2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            guideImage2.setVisibility(View.GONE);
            guideImage3.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadImage(guideImage3, "res:///2130837591");
        }
    };
    /**
     * Third step of the guide chain, going from image 3 to the last image.
     */
    private View.OnClickListener guide3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            guideImage3.setVisibility(View.GONE);
            guideImage4.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadImage(guideImage4, "res:///2130837592");
        }
    };
    /**
     * Last guide step: it hides image 4 and writes advance_help=false to the common_sp_name
     * preferences. apply() updates the in-memory preferences at once and writes them to disk
     * asynchronously.
     */
    private View.OnClickListener guide4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            guideImage4.setVisibility(View.GONE);
            SharedPrefUtil.getPreferences(v.getContext(), "common_sp_name").edit().putBoolean("advance_help", false).apply(); //不再是第一次帮助了
        }
    };
    /**
     * Passes the raw action and the x coordinate inside the left background-music handle to the
     * presenter. Returning true claims the gesture, so the following move and up events also
     * arrive here.
     */
    private View.OnTouchListener leftDragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            presenter.onLeftDragTouch(event.getAction(), event.getX());
            return true;
        }
    };
    /**
     * Mirror of the left handle: it passes the action and the local x of the right handle, and it
     * also consumes the whole gesture.
     */
    private View.OnTouchListener rightDragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            presenter.onRightDragTouch(event.getAction(), event.getX());
            return true;
        }
    };
    /**
     * Only the end of a scroll on the background-music waveform is forwarded to the presenter.
     */
    private final WaveformView.Listener waveformListener = new WaveformView.ListenerAdapter() {
        @Override
        public void onScrollEnd() {
            presenter.onWaveformScrollEnd();
        }
    };
    private View.OnClickListener textLoopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onTextLoopClick();
        }
    };
    /**
     * Moves the start-time label under the music selection, using the margin that
     * presenter.getBgmusicStartMargin returns at run time. updateBgmusicStart posts this runnable
     * right after it changes the label text.
     */
    private Runnable updateBgmusicStartRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bgmusicStartText.getLayoutParams();
            params.leftMargin = presenter.getBgmusicStartMargin();
            bgmusicStartText.setLayoutParams(params);
        }
    };
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onPlayClick();
        }
    };
    /**
     * Bridges drags on the scroll image to the presenter: onSeekStart when a drag begins, then
     * each change with the new left margin and the isToTop flag passed through unchanged.
     */
    private ScrollImageView.OnSeekChangeListener bgmusicScrollListener = new ScrollImageView.OnSeekChangeListener() {
        @Override
        public void onSeekStart() {
            presenter.onSeekStart();
        }

        @Override
        public void onSeekChanged(int leftMargin, boolean isToTop) {
            presenter.onSeekChanged(leftMargin, isToTop);
        }

    };
    /**
     * Reset first asks for confirmation. Only onConfirm in resetDialogListener reaches the
     * presenter, and cancelling leaves every setting as it was.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConfirmDialog dialog = new ConfirmDialog(view.getContext(), getResources().getString(R.string.advancedsetup_reset),
                    getResources().getString(R.string.advancedsetup_reset_content), false);
            dialog.setListener(resetDialogListener);
            dialog.show();
        }
    };
    private ConfirmDialog.OnConfirmListener resetDialogListener = new ConfirmDialog.OnConfirmListener() {
        @Override
        public void onConfirm() {
            presenter.onResetConfirmed();
        }

        @Override
        public void onCancel() {
            // Nothing to do.
        }
    };
    /**
     * Shifts the speech track left by the step the presenter supplies, then reports operation code
     * "7" to the presenter.
     */
    private View.OnClickListener audioLeftMoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            audioScrollLayout.moveLeft(presenter.getMoveStep());
            presenter.reportOperation("7");
        }
    };
    /**
     * Same as the left button but moves the speech track right, and it reports the same operation
     * code.
     */
    private View.OnClickListener audioRightMoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            audioScrollLayout.moveRight(presenter.getMoveStep());
            presenter.reportOperation("7");
        }
    };
    /**
     * Receives movement of the speech track. The start of a move reports operation code "0", and
     * each layout change hands the move length, the current and maximum roll, and the time width
     * to the presenter.
     */
    public ScrollFrameLayout.OnLayoutListener audioLayoutListener = new ScrollFrameLayout.OnLayoutListener() {
        @Override
        public void onMoveStarted() {
            presenter.reportOperation("0");
        }

        @Override
        public void onLayoutChanged(int moveLen, int roll, int maxRoll, int timeWidth) {
            presenter.onAudioLayoutChanged(moveLen, roll, maxRoll, timeWidth);
        }
    };
    /**
     * The player seek bar's three callbacks are forwarded with the SeekBar itself, so the
     * presenter can read its max and progress directly.
     */
    private SeekBar.OnSeekBarChangeListener playerSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            presenter.onPlayerProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presenter.onPlayerStartTracking(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            presenter.onPlayerStopTracking(seekBar);
        }
    };
    /**
     * The fromUser flag separates a user's drag from programmatic changes: setVolumes and
     * restoreVolumes call setProgress, which reports fromUser=false.
     */
    private SeekBar.OnSeekBarChangeListener ganVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            presenter.onGanVolumeChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presenter.onGanVolumeStartTracking(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            presenter.onGanVolumeStopTracking(seekBar);
        }
    };
    /**
     * The background-music volume bar is forwarded the same way as the gan volume bar, to its own
     * set of presenter callbacks.
     */
    private SeekBar.OnSeekBarChangeListener bgmusicVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            presenter.onBgmVolumeChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presenter.onBgmVolumeStartTracking(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            presenter.onBgmVolumeStopTracking(seekBar);
        }
    };
    /**
     * Divider buttons only notify the presenter. The duration label changes only when the
     * presenter calls setDividerText, disableTextLoop or updateTtsTrack.
     */
    private View.OnClickListener dividerSubClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onDividerSubClick();
        }
    };
    private View.OnClickListener dividerAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onDividerAddClick();
        }
    };
    /**
     * Toolbar back, help and save are forwarded as they are. This on-screen back reaches
     * onBackClick, while the hardware key reaches onBackKey through onKeyDown.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.onBackClick();
        }
    };
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.onHelpClick();
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.onSaveClick();
        }
    };
    private View.OnClickListener selectBgmusicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onSelectBgmusicClick();
        }
    };
    private View.OnClickListener decreaseVolumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.onDecreaseVolumeClick();
        }
    };

    /**
     * Order matters here: initViews must bind every field before the presenter exists, because the
     * presenter gets this view and its onCreate may already call setters that dereference those
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setup);
        initViews();
        presenter = new AdvancedSetupPresenter(this);
        presenter.onCreate(savedInstanceState);
    }

    /**
     * Looks up every widget and attaches its listener. The guide images are only looked up here;
     * their click listeners wait for initSetup.
     */
    private void initViews() {
        findViewById(R.id.rl_back).setOnClickListener(backClickListener);
        findViewById(R.id.iv_help).setOnClickListener(helpClickListener);
        findViewById(R.id.tv_save).setOnClickListener(saveClickListener);

        workNoteLayout = findViewById(R.id.create_work_note_layout);
        workNoteLayout.findViewById(R.id.btn_close).setOnClickListener(closeNoteListener);
        dividerLayout = findViewById(R.id.rl_opt_devide);
        dividerLayout.findViewById(R.id.iv_sub_devide).setOnClickListener(dividerSubClickListener);
        dividerLayout.findViewById(R.id.iv_add_devide).setOnClickListener(dividerAddClickListener);
        dividerDurationText = findViewById(R.id.tv_devide);
        audioScrollLayout = findViewById(R.id.ll_audio);
        audioScrollLayout.setOnLayoutListener(audioLayoutListener);
        timeStartText = findViewById(R.id.time_start);
        timeEndText = findViewById(R.id.time_end);
        noteTipsText = findViewById(R.id.note_tips);
        noteTipsText.setText(getString(R.string.create_work_note));
        ttsStartText = findViewById(R.id.tv_tts_start);
        ttsEndText = findViewById(R.id.tv_tts_end);
        audioWaveContainer = findViewById(R.id.ll_audio_wave);
        audioLeftMoveHandle = findViewById(R.id.iv_audio_left_move);
        audioLeftMoveHandle.setOnClickListener(audioLeftMoveClickListener);
        audioRightMoveHandle = findViewById(R.id.iv_audio_right_move);
        audioRightMoveHandle.setOnClickListener(audioRightMoveClickListener);
        bgmusicWaveContainer = findViewById(R.id.ll_bgmusic_wave_container);
        bgmusicWaveformView = findViewById(R.id.bgmusic_waveformview);
        bgmusicWaveformView.setListener(waveformListener);
        bgmusicLeftDragView = findViewById(R.id.rl_bgmusic_left_drag);
        bgmusicLeftDragView.setOnTouchListener(leftDragTouchListener);
        bgmusicRightDragView = findViewById(R.id.rl_bgmusic_right_drag);
        bgmusicRightDragView.setOnTouchListener(rightDragTouchListener);
        selectBgmusicView = findViewById(R.id.tv_select_bgmusic);
        bgmusicStartText = findViewById(R.id.tv_bgmusic_start);
        bgmusicEndText = findViewById(R.id.tv_bgmusic_end);
        bgmusicDurationText = findViewById(R.id.tv_bgmusic_dur);
        bgmusicScrollImage = findViewById(R.id.iv_scroll);
        bgmusicScrollImage.setOnSeekChangeListener(bgmusicScrollListener);
        // The select-music row is kept only as a local, because other methods need just its name
        // text and its click handling.
        View selectBgmusicLayout = findViewById(R.id.rl_select_bgmusic);
        selectBgmusicLayout.setOnClickListener(selectBgmusicClickListener);
        bgmusicNameText = selectBgmusicLayout.findViewById(R.id.tv_bgmusic_name);
        ganVolumeLayout = findViewById(R.id.rl_ganmusic_volume);
        bgmusicVolumeLayout = findViewById(R.id.rl_bgmusic_volume);
        ganVolumeSeekBar = ganVolumeLayout.findViewById(R.id.seekbar_gan_volume);
        ganVolumeSeekBar.setOnSeekBarChangeListener(ganVolumeSeekBarListener);
        bgmusicVolumeSeekBar = bgmusicVolumeLayout.findViewById(R.id.seekbar_bgmusic_volume);
        bgmusicVolumeSeekBar.setOnSeekBarChangeListener(bgmusicVolumeSeekBarListener);
        textLoopLayout = findViewById(R.id.rl_textloop);
        textLoopIcon = textLoopLayout.findViewById(R.id.iv_textloop);
        textLoopIcon.setOnClickListener(textLoopClickListener);
        decreaseVolumeLayout = findViewById(R.id.rl_decrease_bg_volume);
        decreaseVolumeIcon = decreaseVolumeLayout.findViewById(R.id.iv_decrease_bg_volume);
        decreaseVolumeIcon.setOnClickListener(decreaseVolumeClickListener);
        resetLayout = findViewById(R.id.rl_reset);
        resetLayout.setOnClickListener(resetClickListener);
        // The play view is the click target. Its play icon and loading spinner swap visibility in
        // showPlayLoading, hidePlayLoading and the onPlay* callbacks.
        View playView = findViewById(R.id.playview);
        playView.setOnClickListener(playClickListener);
        playImageView = playView.findViewById(R.id.play_btn);
        loadingView = playView.findViewById(R.id.loadingview_playwait);
        playerSeekBar = findViewById(R.id.seekbar_player);
        playerSeekBar.setOnSeekBarChangeListener(playerSeekBarListener);

        guideImage1 = findViewById(R.id.iv_guide1);
        guideImage2 = findViewById(R.id.iv_guide2);
        guideImage3 = findViewById(R.id.iv_guide3);
        guideImage4 = findViewById(R.id.iv_guide4);
    }

    /**
     * Results from screens launched through startForResult reach the presenter after the base
     * class has handled them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    /**
     * The presenter is told about the back key, but super is still called, so the default back
     * handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            presenter.onBackKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expects every cancelled dialog to be a BaseDialog; any other type would fail the cast. The
     * dialog id lets the presenter tell which dialog was cancelled.
     */
    @Override
    public void onDialogCancel(DialogInterface dialog) {
        super.onDialogCancel(dialog);
        presenter.onDialogCancel(((BaseDialog) dialog).getDialogId());
    }

    /**
     * Lets the presenter open another screen through the base class's waiting-dialog launcher; the
     * string id and both request codes are passed through unchanged.
     */
    @Override
    public void startForResult(Intent intent, int waitingStringResId, int startRequestCode, int requestCode) {
        startActivityWithWaiting(intent, waitingStringResId, startRequestCode, requestCode);
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * Shows an error toast and puts the play control back into its idle state: play icon visible
     * and spinner hidden, the same state that onPlayPaused sets.
     */
    @Override
    public void onPlayError() {
        ToastUtil.show(this, getString(R.string.playback_error));
        playImageView.setImageResource(R.drawable.createaudio_play);
        playImageView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Opens the waiting dialog only if none exists or the existing one is hidden, so repeated
     * calls never stack dialogs.
     */
    @Override
    public void showWaiting() {
        if (this.waitingDialog == null || !this.waitingDialog.isShowing()) {
            showWaitingDialog(-1, false, 0);
        }
    }

    /**
     * Messages from the inherited handler go to the base class first, then to the presenter.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        presenter.handleMessage(msg);
    }

    /**
     * Only the selected position is forwarded; the presenter does not receive the dialog itself.
     */
    @Override
    public void onDialogItemSelected(BaseDialog dialog, int position) {
        super.onDialogItemSelected(dialog, position);
        presenter.onDialogItemSelected(position);
    }

    @Override
    public void setPresenter(AdvancedSetupContract.Presenter modelPresenter) {
        presenter = modelPresenter;
    }

    /**
     * Only the base behaviour runs; a new intent is not passed to the presenter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Moves the speech track by changing its left margin, and returns the scroll image to progress
     * 0 at the same time.
     */
    @Override
    public void setAudioLeftMargin(int marginLeft) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) audioScrollLayout.getLayoutParams();
        params.leftMargin = marginLeft;
        audioScrollLayout.setLayoutParams(params);
        bgmusicScrollImage.setProgress(0);
    }

    /**
     * Keeps the speech track as 2n-1 children for n segments, with a waveform at each even index
     * and a divider at each odd index. It either only resizes the dividers or clears the container
     * and rebuilds it from the caches.
     */
    @Override
    public void layoutTtsWaveforms(boolean refresh, int ttsCount, int waveWidth, int lastWaveWidth,
                                   int dividerWidth, int lastDividerWidth, SoundFile soundFile) {
        Logger.debug("devlog", "TTSCounts = " + ttsCount);
        // Example: ttsCount 3 gives 5 children, ordered waveform, divider, waveform, divider,
        // waveform. With ttsCount 0, counts is -1, so a non-null sound file clears the container
        // and adds nothing.
        int counts = ttsCount + (ttsCount - 1);
        // The cheap path is taken when the child count and waveform width are unchanged, or when
        // there is no sound file at all. In that case only the divider widths may change.
        if ((counts == audioWaveContainer.getChildCount() && waveWidth == lastWaveWidth) || soundFile == null) {
            if (dividerWidth != lastDividerWidth) {
                int counts2 = audioWaveContainer.getChildCount();
                // Walks the odd indices 1, 3, 5 … which hold the dividers; a single requestLayout
                // after the loop applies all the new widths.
                for (int i = 1; i < counts2; i = i + 2) { //divider
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            audioWaveContainer.getChildAt(i).getLayoutParams();
                    params.width = dividerWidth;
                }
                audioWaveContainer.requestLayout();
            }
        } else { //重新布局
            // Full rebuild: every child is removed and added again in index order, because addView
            // appends.
            audioWaveContainer.removeAllViews();
            for (int i = 0; i < counts; i++) {
                if (i % 2 == 0) { //waveform
                    // An even child index maps to a segment number: i=4 gives j=2, the third
                    // segment.
                    int j = i / 2;
                    NoTouchWaveformView curWaveformView;
                    // A new waveform is inflated only when the cache has no usable view at index
                    // j; a cached view is otherwise reused.
                    if (waveformViews == null || waveformViews.size() <= j
                            || waveformViews.get(j) == null) { //新建
                        curWaveformView = (NoTouchWaveformView)
                                View.inflate(this, R.layout.item_waveform_view, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                waveWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        curWaveformView.setLayoutParams(params);
                        audioWaveContainer.addView(curWaveformView);
                        curWaveformView.setSoundFile(soundFile);
                        curWaveformView.invalidate();
                        // The display range starts at the view's own wave start and spans the full
                        // screen width.
                        curWaveformView.setDisplayRange(curWaveformView.getWaveStart(), ScreenInfo.getInstance(this).width);
                        waveformViews.add(curWaveformView);
                    } else { //复用
                        curWaveformView = waveformViews.get(j);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                waveWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        curWaveformView.setLayoutParams(params);
                        curWaveformView.setSoundFile(soundFile);
                        curWaveformView.setDisplayRange(curWaveformView.getWaveStart(), ScreenInfo.getInstance(this).width);
                        // A reused waveform gets the sound file, its interval reset to 0 and a fresh
                        // display range before it is re-added to the cleared container.
                        curWaveformView.setInterval(0);
                        audioWaveContainer.addView(curWaveformView);
                    }
                } else { //divider
                    // An odd child index maps to a divider number: i=3 gives j=1, the divider
                    // between the second and third segments.
                    int j = (i - 1) / 2;
                    ImageView dividerIcon;
                    if (dividerViews == null || dividerViews.size() <= j
                            || dividerViews.get(j) == null) { //新建
                        dividerIcon = new ImageView(this);
                        // Dividers take the width the caller supplies and a fixed height of 8dp,
                        // converted to pixels for this screen.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                dividerWidth,
                                DensityUtil.dpToPx(8.0F, this));
                        dividerIcon.setImageResource(R.drawable.devider);
                        dividerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                        dividerIcon.setLayoutParams(params);
                        audioWaveContainer.addView(dividerIcon);
                    } else { //复用
                        dividerIcon = dividerViews.get(j);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                dividerWidth,
                                DensityUtil.dpToPx(8.0F, this));
                        dividerIcon.setImageResource(R.drawable.devider);
                        dividerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                        dividerIcon.setLayoutParams(params);
                    }
                }
            }
            // A MATCH_PARENT waveform fills the container, so the minimum margin, maximum margin
            // and scroll position are all pinned to 0, which leaves no scroll range.
            if (waveWidth == LinearLayout.LayoutParams.MATCH_PARENT) {
                audioScrollLayout.setMinLeftMargin(0);
                audioScrollLayout.setMaxLeftMargin(0);
                audioScrollLayout.setScrollPosition(0);
            }
        }
    }

    /**
     * The right edge comes from the last layout pass; it is 0 before the container has been laid
     * out.
     */
    @Override
    public int getAudioWaveRight() {
        return audioWaveContainer.getRight();
    }

    /**
     * Not part of the contract. The posted runnable in updateTtsTrack uses it to place the
     * end-time label after the wave container.
     */
    public int getAudioWaveWidth() {
        return audioWaveContainer.getWidth();
    }

    /**
     * Turns text loop off and hides the divider controls while keeping their space. The duration
     * is in milliseconds and is shown in whole seconds, so 2500 becomes "2s".
     */
    @Override
    public void disableTextLoop(long duration) {
        textLoopIcon.setSelected(false);
        dividerDurationText.setText(String.format(Locale.getDefault(), "%1$ds", duration / 1000L));
        dividerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Delayed messages go through the inherited handler, which is the same one that
     * postDelayedTask uses.
     */
    @Override
    public void sendDelayedMessage(int msgType, long delay) {
        handler.sendEmptyMessageDelayed(msgType, delay);
    }

    @Override
    public void sendEmptyMessage(int msgType) {
        handler.sendEmptyMessage(msgType);
    }

    @Override
    public void setPlayerProgress(int position) {
        playerSeekBar.setProgress(position);
    }

    /**
     * Moves the scroll image only; the player seek bar is left alone.
     */
    @Override
    public void setScrollProgress(int interval) {
        bgmusicScrollImage.setProgress(interval);
    }

    /**
     * The duration label is always updated. The waveform is redrawn only when updateProgress is
     * true, with progress used as the repeat count for the sound file.
     */
    @Override
    public void setBgmusicWaveform(long seconds, boolean updateProgress, int progress, SoundFile soundFile) {
        bgmusicDurationText.setText(TimeFormatUtil.formatTime(seconds));
        if (updateProgress) {
            bgmusicWaveformView.setRepeatCount(progress);
            bgmusicWaveformView.setSoundFile(soundFile);
            bgmusicWaveformView.invalidate();
        }
    }

    /**
     * A start time of 0 or less only resets the label to 00:00. Progress is applied only when
     * asked, and never while the user is touching the scroll image, so an automatic update does
     * not fight a drag.
     */
    @Override
    public void updatePlayProgress(int startTime, boolean updateProgress, int progress) {
        if (startTime <= 0) {
            timeStartText.setText("00:00");
        } else {
            timeStartText.setText(TimeFormatUtil.formatTime(startTime));
            if (updateProgress && !bgmusicScrollImage.isTouching()) {
                playerSeekBar.setProgress(progress);
                bgmusicScrollImage.setProgress(progress);
            }
        }
    }

    /**
     * Selects [start, end] on the music waveform and places the handles around it: the left handle
     * ends at start and the right handle begins at end. For example, start 100 with a handle width
     * of 24 gives a left margin of 76.
     */
    @Override
    public void updateBgmusicDragViews(int start, int end, int dragWidth) {
        bgmusicWaveformView.setSelection(start, end);
        ViewGroup.MarginLayoutParams leftParams = (ViewGroup.MarginLayoutParams) bgmusicLeftDragView.getLayoutParams();
        leftParams.leftMargin = start - dragWidth;
        bgmusicLeftDragView.setLayoutParams(leftParams);
        ViewGroup.MarginLayoutParams rightParams = (ViewGroup.MarginLayoutParams) bgmusicRightDragView.getLayoutParams();
        rightParams.leftMargin = end;
        bgmusicRightDragView.setLayoutParams(rightParams);
    }

    @Override
    public void updateBgmusicStart(int mainTrackMarginLeft, int leftMovePixelOffset, int scrollPixelOffset,
                                   int stickyXOffset, long scissorStartTime, String bgMusicEndSeconds) {

        // The smallest margin of the speech track is the main-track margin plus the left-move
        // offset, minus where the music wave starts inside its view.
        audioScrollLayout.setMinLeftMargin(mainTrackMarginLeft + leftMovePixelOffset
                - getWaveStart());
        // The scroll image's smallest margin uses the scroll offset minus the sticky x offset
        // instead.
        bgmusicScrollImage.setMinLeftMargin(
                mainTrackMarginLeft + scrollPixelOffset - stickyXOffset);
        bgmusicStartText.setText(TimeFormatUtil.formatTime(scissorStartTime));
        // The label's position is set in the posted runnable, after its text has changed.
        bgmusicStartText.post(updateBgmusicStartRunnable);
        timeEndText.setText(bgMusicEndSeconds);
    }

    @Override
    public void setDecreaseVolumeSelected(boolean show) {
        decreaseVolumeIcon.setSelected(show);
    }

    /**
     * Sets the largest scroll margins and the end labels. timeEndText shows the main-track
     * duration minus the music end second, and the music end label is hidden when isVisible is
     * true.
     */
    @Override
    public void updateBgmusicEnd(int bgMusicWidth, int mainTrackWidth, String bgMusicEndSeconds,
                                 int bgMusicEndPixelOffset, long mainTrackDuration, long bgMusicEndSecond,
                                 boolean isVisible) {
        audioScrollLayout.setMaxLeftMargin(bgMusicWidth);
        bgmusicScrollImage.setMaxLeftMargin(mainTrackWidth);
        bgmusicEndText.setText(bgMusicEndSeconds);
        timeEndText.setText(TimeFormatUtil.formatTime(mainTrackDuration - bgMusicEndSecond));
        if (isVisible) {
            bgmusicEndText.setVisibility(View.INVISIBLE);
        } else {
            bgmusicEndText.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams eParams = (ViewGroup.MarginLayoutParams) bgmusicEndText.getLayoutParams();
            // Keeps the end label clear of its neighbours. With the start label's right at 120 and
            // its width 80, an offset of 100 becomes 180. With the duration label's left at 600
            // and its width 60, an offset of 560 is at least 540 and becomes 500.
            if (bgMusicEndPixelOffset < bgmusicStartText.getRight()) {
                bgMusicEndPixelOffset += bgmusicStartText.getWidth();
            } else if (bgMusicEndPixelOffset >= bgmusicDurationText.getLeft() - bgmusicDurationText.getWidth()) {
                bgMusicEndPixelOffset -= bgmusicDurationText.getWidth();
            }
            eParams.leftMargin = bgMusicEndPixelOffset;
            bgmusicEndText.setLayoutParams(eParams);
        }
    }

    /**
     * Volumes arrive as fractions and are scaled by 100, with the cast truncating: 0.5 becomes 50
     * and 0.559 becomes 55.
     */
    @Override
    public void setVolumes(float ganVolume, float bgmVolume) {
        ganVolumeSeekBar.setProgress((int) (ganVolume * 100));
        bgmusicVolumeSeekBar.setProgress((int) (bgmVolume * 100));
    }

    /**
     * Marks text loop as on and scrolls the speech track to the track's start position.
     */
    @Override
    public void enableTextLoop(int trackStartLeft) {
        textLoopIcon.setSelected(true);
        audioScrollLayout.setScrollPosition(trackStartLeft);
    }

    /**
     * The gan volume is always restored, and the background-music volume only when
     * canSeeResetButton is true. The reset control is hidden in both cases.
     */
    @Override
    public void restoreVolumes(float ganVolume, float bgmVolume, boolean canSeeResetButton) {
        ganVolumeSeekBar.setProgress((int) (ganVolume * 100));
        if (canSeeResetButton) {
            bgmusicVolumeSeekBar.setProgress((int) (bgmVolume * 100));
            ganVolumeSeekBar.setProgress((int) (ganVolume * 100));
        }
        resetLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the starting state. The reset control is only ever shown here, never hidden, and
     * showGuide starts the four-step chain at image 1 and attaches all four listeners.
     */
    @Override
    public void initSetup(boolean showGuide, int maxProgress, boolean textLoop, boolean decreaseVolume, boolean showReset) {
        playerSeekBar.setMax(maxProgress);
        textLoopIcon.setSelected(textLoop);
        decreaseVolumeIcon.setSelected(decreaseVolume);
        if (showReset) {
            resetLayout.setVisibility(View.VISIBLE);
        }
        if (showGuide) {
            guideImage1.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadImage(guideImage1, "res:///2130837589");
            guideImage1.setOnClickListener(guide1ClickListener);
            guideImage2.setOnClickListener(guide2ClickListener);
            guideImage3.setOnClickListener(guide3ClickListener);
            guideImage4.setOnClickListener(guide4ClickListener);
        }
    }

    /**
     * The selected state of the icon is the only stored copy of the text-loop toggle; the
     * presenter reads it back through this method.
     */
    @Override
    public boolean isTextLoopSelected() {
        return textLoopIcon.isSelected();
    }

    /**
     * As with text loop, the selected state of the icon holds the decrease-volume toggle.
     */
    @Override
    public boolean isDecreaseVolumeSelected() {
        return decreaseVolumeIcon.isSelected();
    }

    /**
     * Wave bounds and the pixel/time conversions below all come from the single background-music
     * waveform view, so every position the presenter works with uses its scale.
     */
    @Override
    public int getWaveEnd() {
        return bgmusicWaveformView.getWaveEnd();
    }

    @Override
    public int getWaveStart() {
        return bgmusicWaveformView.getWaveStart();
    }

    @Override
    public void setBgmusicPlayback(int playback) {
        bgmusicWaveformView.setPlayback(playback);
    }

    /**
     * Both drag handles are assumed to share this width; only the left handle is measured.
     */
    @Override
    public int getDragViewWidth() {
        return bgmusicLeftDragView.getWidth();
    }

    @Override
    public int bgmusicPixelToTime(int px) {
        return bgmusicWaveformView.pixelToTime(px);
    }

    @Override
    public int bgmusicTimeToPixel(int ms) {
        return bgmusicWaveformView.timeToPixel(ms);
    }

    /**
     * Shifts the handle's drawn position directly without changing its layout params; the margin
     * set by updateBgmusicDragViews is what the next layout uses.
     */
    @Override
    public void offsetLeftDrag(int offset) {
        bgmusicLeftDragView.offsetLeftAndRight(offset);
    }

    @Override
    public void offsetRightDrag(int offset) {
        bgmusicRightDragView.offsetLeftAndRight(offset);
    }

    /**
     * Runnables run on the inherited handler's thread after the delay, in the same queue as the
     * delayed messages.
     */
    @Override
    public void postDelayedTask(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Reuses the speech track's moveRight with whatever offset the presenter passes.
     */
    @Override
    public void moveAudioTrack(int offset) {
        audioScrollLayout.moveRight(offset);
    }

    /**
     * Refreshes the speech track's time labels, scroll limits and divider controls. The positions
     * of the labels are computed in posted runnables so they read the text and container width
     * later on the UI thread.
     */
    @Override
    public void updateTtsTrack(boolean keepScrollRange, boolean updateDivider, int minScrollMargin, int maxScrollMargin,
                               long startTime, long endTime, long dividerDuration, int ttsCount,
                               final int audioOffset, int dividerOffset) {
        String endTimeStr = TimeFormatUtil.formatTime(endTime);
        ttsEndText.setText(endTimeStr);
        // When keepScrollRange is true, the scroll image's limits and the overall end time are
        // left unchanged and only the track's own end label is updated.
        if (!keepScrollRange) {
            bgmusicScrollImage.setMinLeftMargin(minScrollMargin);
            bgmusicScrollImage.setMaxLeftMargin(maxScrollMargin);
            timeEndText.setText(endTimeStr);
        }
        ttsStartText.setText(TimeFormatUtil.formatTime(startTime));
        ttsStartText.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ttsStartText.getLayoutParams();
                // The start label lines up with where the waveform begins: the audio offset plus
                // the music wave start.
                layoutParams.leftMargin = audioOffset + getWaveStart();
                ttsStartText.setLayoutParams(layoutParams);
            }
        });
        ttsEndText.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ttsEndText.getLayoutParams();
                int maxLen = audioOffset + getAudioWaveWidth() + getWaveStart();
                int minLen = (int) ttsStartText.getPaint().measureText(ttsStartText.getText().toString())
                        + audioOffset + getWaveStart();
                // The end label normally sits right after the wave container. If the container is
                // narrower than the start label's text, it moves 10px past that text instead. For
                // example, offset 20, wave start 30, width 40 and text width 60 give maxLen 90 and
                // minLen 110, so the margin is 120.
                if (maxLen < minLen) {
                    layoutParams.leftMargin = minLen + 10;
                } else {
                    layoutParams.leftMargin = maxLen;
                }
                ttsEndText.setLayoutParams(layoutParams);
            }
        });

        if (updateDivider) {
            // Divider durations are in milliseconds and shown in whole seconds, matching
            // disableTextLoop.
            dividerDurationText.setText(String.format(Locale.getDefault(), "%1$ds", dividerDuration / 1000L));
        }

        // Dividers exist only between segments, so their controls are shown only for two or more
        // segments, placed at the divider offset plus the audio offset.
        if (ttsCount > 1) { // Show divider
            dividerLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dividerLayout.getLayoutParams();
            layoutParams.leftMargin = dividerOffset + audioOffset;
            dividerLayout.setLayoutParams(layoutParams);
        } else { // Hide divider
            dividerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDividerText(String sec) {
        dividerDurationText.setText(sec);
    }

    @Override
    public void setResetVisible(boolean show) {
        // Hiding uses GONE here, while showBgmusic uses INVISIBLE, which keeps the reset control's
        // space in the layout.
        resetLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the music area between a chosen track and the "select music" prompt. The two
     * branches change the same views, except that the reset control is only hidden and never shown
     * here.
     */
    @Override
    public void showBgmusic(boolean show, String bgMusicName) {
        if (show) {
            selectBgmusicView.setVisibility(View.INVISIBLE);
            bgmusicWaveContainer.setVisibility(View.VISIBLE);
            bgmusicLeftDragView.setVisibility(View.VISIBLE);
            bgmusicRightDragView.setVisibility(View.VISIBLE);
            bgmusicDurationText.setVisibility(View.VISIBLE);
            bgmusicStartText.setVisibility(View.VISIBLE);
            bgmusicEndText.setVisibility(View.VISIBLE);
            // The drag handles and move buttons are brought to the front so they draw above, and
            // receive touches before, the waveform views that share their parent.
            bgmusicLeftDragView.bringToFront();
            bgmusicRightDragView.bringToFront();
            textLoopLayout.setVisibility(View.VISIBLE);
            ganVolumeLayout.setVisibility(View.VISIBLE);
            bgmusicVolumeLayout.setVisibility(View.VISIBLE);
            decreaseVolumeLayout.setVisibility(View.VISIBLE);
            bgmusicNameText.setText(bgMusicName);
            audioLeftMoveHandle.setVisibility(View.VISIBLE);
            audioRightMoveHandle.setVisibility(View.VISIBLE);
            audioLeftMoveHandle.bringToFront();
            audioRightMoveHandle.bringToFront();
        } else {
            selectBgmusicView.setVisibility(View.VISIBLE);
            bgmusicWaveContainer.setVisibility(View.INVISIBLE);
            bgmusicLeftDragView.setVisibility(View.INVISIBLE);
            bgmusicRightDragView.setVisibility(View.INVISIBLE);
            bgmusicDurationText.setVisibility(View.INVISIBLE);
            bgmusicStartText.setVisibility(View.INVISIBLE);
            bgmusicEndText.setVisibility(View.INVISIBLE);
            textLoopLayout.setVisibility(View.INVISIBLE);
            ganVolumeLayout.setVisibility(View.INVISIBLE);
            bgmusicVolumeLayout.setVisibility(View.INVISIBLE);
            decreaseVolumeLayout.setVisibility(View.INVISIBLE);
            audioLeftMoveHandle.setVisibility(View.INVISIBLE);
            audioRightMoveHandle.setVisibility(View.INVISIBLE);
            resetLayout.setVisibility(View.INVISIBLE);
            // With no music chosen, the name row falls back to the select-music prompt.
            bgmusicNameText.setText(R.string.advancedsetup_bgmusic_select);
        }
    }

    /**
     * Showing the spinner and showing the play icon are mutually exclusive; hidePlayLoading
     * reverses this.
     */
    @Override
    public void showPlayLoading() {
        playImageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePlayLoading() {
        playImageView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Back to the play icon. On error, the work note is also closed if it is open.
     */
    @Override
    public void onPlayPaused(boolean error) {
        playImageView.setImageResource(R.drawable.createaudio_play);
        playImageView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        if (error && workNoteLayout.getVisibility() == View.VISIBLE) {
            workNoteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the pause icon and the audio duration. If the seek bar needs resetting, the work note
     * is shown again when it is hidden.
     */
    @Override
    public void onPlayStarted(boolean needResetPlayerSeekBar, String audioDuration) {
        playImageView.setVisibility(View.VISIBLE);
        playImageView.setImageResource(R.drawable.createaudio_pause);
        loadingView.setVisibility(View.GONE);
        timeEndText.setText(audioDuration);
        if (needResetPlayerSeekBar && workNoteLayout.getVisibility() == View.GONE) {
            workNoteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns both progress controls to 0 unless the caller needs the seek bar reset or the user
     * is dragging the scroll image. The start label always goes back to 00:00, and on error the
     * work note is closed.
     */
    @Override
    public void onPlayStopped(boolean needResetPlayerSeekBar, boolean error) {
        playImageView.setImageResource(R.drawable.createaudio_play);
        playImageView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        if (!needResetPlayerSeekBar && !bgmusicScrollImage.isTouching()) {
            playerSeekBar.setProgress(0);
            bgmusicScrollImage.setProgress(0);
        }
        timeStartText.setText("00:00");
        if (error && workNoteLayout.getVisibility() == View.VISIBLE) {
            workNoteLayout.setVisibility(View.GONE);
        }
    }

}
