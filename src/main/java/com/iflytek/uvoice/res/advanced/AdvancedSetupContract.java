/*
 * Declares the two sides of the advanced setup screen. SetupView is what the presenter may ask of
 * the screen: pixel and time conversions, track and waveform layout, handle offsets, delayed tasks
 * and messages, and the play controls' states. Presenter receives every touch, click, seek-bar,
 * dialog and lifecycle event, and the messages the screen routes back.
 */
package com.iflytek.uvoice.res.advanced;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.SeekBar;

import com.iflytek.controlview.audio.SoundFile;

/**
 * The advanced setup screen: the view (AdvancedSetupActivity) and its presenter.
 */
public interface AdvancedSetupContract {

    /**
     * Implementations receive their presenter through setPresenter, which the presenter's
     * constructor calls itself.
     */
    interface SetupView {
        void setPresenter(Presenter presenter);

        Context getViewContext();

        /**
         * The presenter passes -1, 2 and its pick-music request code, and expects the picked audio
         * back in Presenter.onActivityResult with that request code.
         */
        void startForResult(Intent intent, int waitingStringResId, int startRequestCode, int requestCode);

        void showWaiting();

        void onPlayError();

        void setAudioLeftMargin(int marginLeft);

        void layoutTtsWaveforms(boolean refresh, int ttsCount, int waveWidth, int lastWaveWidth,
                                int dividerWidth, int lastDividerWidth, SoundFile soundFile);

        int getAudioWaveRight();

        void disableTextLoop(long duration);

        /**
         * The presenter sends its progress polls through here and expects them back in
         * Presenter.handleMessage.
         */
        void sendDelayedMessage(int msgType, long delay);

        /**
         * Also called from the presenter's download thread, not only from the main thread.
         */
        void sendEmptyMessage(int msgType);

        void setPlayerProgress(int position);

        void setScrollProgress(int interval);

        void setBgmusicWaveform(long seconds, boolean updateProgress, int progress, SoundFile soundFile);

        void updatePlayProgress(int startTime, boolean updateProgress, int progress);

        void updateBgmusicDragViews(int start, int end, int dragWidth);

        void updateBgmusicStart(int mainTrackMarginLeft, int leftMovePixelOffset, int scrollPixelOffset,
                                int stickyXOffset, long scissorStartTime, String bgMusicEndSeconds);

        void setDecreaseVolumeSelected(boolean show);

        void updateBgmusicEnd(int bgMusicWidth, int mainTrackWidth, String bgMusicEndSeconds,
                              int bgMusicEndPixelOffset, long mainTrackDuration, long bgMusicEndSecond,
                              boolean isVisible);

        void setVolumes(float ganVolume, float bgmVolume);

        void enableTextLoop(int trackStartLeft);

        void restoreVolumes(float ganVolume, float bgmVolume, boolean canSeeResetButton);

        /**
         * maxProgress is the player seek bar's range in pixels; the presenter passes showGuide
         * true on the first layout and on help, and showReset true only on the first layout when a
         * saved state was handed in.
         */
        void initSetup(boolean showGuide, int maxProgress, boolean textLoop, boolean decreaseVolume, boolean showReset);

        boolean isTextLoopSelected();

        boolean isDecreaseVolumeSelected();

        /**
         * The presenter retries its layout until getWaveEnd is greater than getWaveStart, and
         * keeps the music handles between the two.
         */
        int getWaveEnd();

        int getWaveStart();

        void setBgmusicPlayback(int playback);

        int getDragViewWidth();

        /**
         * The presenter does all its layout maths through this pair, which maps music-track
         * milliseconds to absolute pixels that begin at the wave start.
         */
        int bgmusicPixelToTime(int px);

        int bgmusicTimeToPixel(int ms);

        /**
         * Both drag offsets are pixel deltas from the handle's current place, not absolute
         * positions.
         */
        void offsetLeftDrag(int offset);

        void offsetRightDrag(int offset);

        void postDelayedTask(Runnable runnable, long delay);

        /**
         * Takes a pixel delta; the presenter ignores any layout change reported while it moves the
         * track through this.
         */
        void moveAudioTrack(int offset);

        void updateTtsTrack(boolean keepScrollRange, boolean updateDivider, int minScrollMargin, int maxScrollMargin,
                            long startTime, long endTime, long dividerDuration, int ttsCount,
                            int audioOffset, int dividerOffset);

        void setDividerText(String sec);

        void setResetVisible(boolean show);

        void showBgmusic(boolean show, String bgMusicName);

        void showPlayLoading();

        void hidePlayLoading();

        void onPlayPaused(boolean error);

        void onPlayStarted(boolean needResetPlayerSeekBar, String audioDuration);

        void onPlayStopped(boolean needResetPlayerSeekBar, boolean error);
    }

    /**
     * onCreate has to come first, since it creates the state and the synthesis request that the
     * other calls use.
     */
    interface Presenter {
        void onCreate(Bundle savedInstanceState);

        /**
         * action is a MotionEvent action and x the touch x; down, move and up are handled.
         */
        void onLeftDragTouch(int action, float x);

        void onRightDragTouch(int action, float x);

        void onWaveformScrollEnd();

        void onTextLoopClick();

        int getBgmusicStartMargin();

        void onPlayClick();

        void onSeekStart();

        /**
         * leftMargin is an absolute pixel; isToTop makes the presenter seek to the mix's last
         * millisecond instead.
         */
        void onSeekChanged(int leftMargin, boolean isToTop);

        void onResetConfirmed();

        /**
         * Pixels for one second of music, or 0 when there is no music.
         */
        int getMoveStep();

        void reportOperation(String operation);

        void onAudioLayoutChanged(int moveLen, int roll, int maxRoll, int timeWidth);

        void onPlayerProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onPlayerStartTracking(SeekBar seekBar);

        void onPlayerStopTracking(SeekBar seekBar);

        void onGanVolumeChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onGanVolumeStartTracking(SeekBar seekBar);

        void onGanVolumeStopTracking(SeekBar seekBar);

        void onBgmVolumeChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onBgmVolumeStartTracking(SeekBar seekBar);

        void onBgmVolumeStopTracking(SeekBar seekBar);

        void onDividerSubClick();

        void onDividerAddClick();

        void onBackClick();

        void onHelpClick();

        void onSaveClick();

        void onSelectBgmusicClick();

        void onDecreaseVolumeClick();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();

        void onBackKey();

        /**
         * Dialog id 0 while loading cancels the download and closes the screen.
         */
        void onDialogCancel(int dialogId);

        void handleMessage(Message msg);

        /**
         * Position 0 of the music dialog picks new music; any other position removes it.
         */
        void onDialogItemSelected(int position);
    }
}
