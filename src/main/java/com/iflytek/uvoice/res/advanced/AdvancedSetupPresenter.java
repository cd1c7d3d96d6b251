/*
 * Drives the advanced setup screen around one AdvancedSetupState. onCreate starts a SynthRequest;
 * onResult downloads the voice and music on a worker thread, which posts MSG_LOADED so onLoaded
 * and layout run on the main thread. Every edit (handle drag, voice move, text loop, gap, reset,
 * music change) updates the state and calls place, which clamps it and pushes pixels to the view,
 * caching them in the layout fields. Play writes a mixed WAV to the cache and plays it on the
 * shared PlayerService, polling progress every 100 ms; save returns the state to the caller.
 */
package com.iflytek.uvoice.res.advanced;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.iflytek.common.system.PathManager;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.common.util.TimeFormatUtil;
import com.iflytek.common.util.ToastUtil;
import com.iflytek.common.util.log.Logger;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.controlview.dialog.AskDialog;
import com.iflytek.controlview.dialog.ListDialog;
import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.musicplayer.AudioSource;
import com.iflytek.musicplayer.PlayerService;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpResult;
import com.iflytek.uvoice.helper.PlayerHelper;
import com.iflytek.uvoice.http.request.SynthRequest;
import com.iflytek.uvoice.http.result.SynthResult;
import com.uvoice.video.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The advanced setup's logic. Times in ms; the music track is the music repeated to cover one
 * voice, the selection [bgmStart, bgmEnd] lies on it and the mix (preview) starts at bgmStart.
 */
public class AdvancedSetupPresenter implements AdvancedSetupContract.Presenter, PlayerService.Listener,
        HttpCallback {

    private static final String TAG = "AdvancedSetup";
    /**
     * Message codes sent through the view and handled in handleMessage.
     */
    static final int MSG_PROGRESS = 1;
    static final int MSG_LOADED = 2;
    static final int REQUEST_PICK_MUSIC = 20;
    /**
     * The shortest music selection, 1 s, kept both by place and by handle drags.
     */
    static final long MIN_SELECTION = 1000;
    /**
     * isMix recognizes the preview among the shared player's sources by this name's suffix.
     */
    static final String MIX_FILE = "advanced_mix.wav";

    private final AdvancedSetupContract.SetupView view;
    private final Activity activity;
    /**
     * Shared player service; the listener is added in onCreate and removed in onDestroy.
     */
    private final PlayerService player = PlayerHelper.getPlayerService();
    private AdvancedSetupState state;
    private SynthRequest request;
    /**
     * Set on the main thread and read by the download thread, which then skips the music download
     * and the MSG_LOADED post.
     */
    private volatile boolean cancelled;
    /**
     * True only while the waiting dialog is up, so a later cancel of dialog 0 does nothing.
     */
    private boolean loading;
    private boolean showGuide;
    private boolean showReset;
    /**
     * Makes back ask before discarding edits.
     */
    private boolean changed;
    /**
     * Both sound files are written by the download thread and first read on the main thread after
     * MSG_LOADED; music is null whenever there is no background music.
     */
    private SoundFile voice;
    private SoundFile music;
    // Pixels of the last layout.
    private int startPx;
    /**
     * Right handle's pixel, like startPx for the left one.
     */
    private int endPx;
    /**
     * The voice track's left pixel as last placed; place moves the track by the difference to the
     * new one.
     */
    private int voiceMargin;
    /**
     * The preview's extent in pixels, used as the player seek bar's range and in time-to-pixel
     * progress conversions.
     */
    private int travel;
    /**
     * Widths from the previous layoutTtsWaveforms call, handed back on the next one.
     */
    private int lastWaveWidth;
    private int lastDividerWidth;
    /**
     * True while the presenter itself moves the voice track, so onAudioLayoutChanged ignores those
     * changes.
     */
    private boolean placing;
    /**
     * Touch x at the handle's ACTION_DOWN; moves are measured from it.
     */
    private float downX;
    // Preview.
    private boolean previewing;
    /**
     * Keeps at most one MSG_PROGRESS pending.
     */
    private boolean progressLoop;
    /**
     * While the user drags the player seek bar, polling leaves the bar where it is.
     */
    private boolean tracking;
    /**
     * -1 for none; a seek asked before the preview plays is applied once the player reports
     * PLAYING.
     */
    private int pendingSeek = -1;
    /**
     * Length of the mix in ms: the voice alone, or the longer of the selection and the voice's
     * end.
     */
    private long mixDuration;

    public AdvancedSetupPresenter(AdvancedSetupContract.SetupView view) {
        this.view = view;
        // The view's context has to be an Activity.
        activity = (Activity) view.getViewContext();
        view.setPresenter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // A state handed back from an earlier save is reused and shows the reset button; otherwise
        // a new one starts with the intent's music.
        state = (AdvancedSetupState) intent.getSerializableExtra("advanced_state");
        showReset = state != null;
        if (state == null) {
            state = new AdvancedSetupState();
            state.bgMusic = (BgMusic) intent.getSerializableExtra("bgmusic");
        }
        if (AdvancedSetupState.workNoteClosed) {
            view.onPlayPaused(true); // hides the note
        }
        // Registered before playback can start, so the preview's status changes are seen.
        player.addListener(this);
        loading = true;
        view.showWaiting();
        // The synthesis result arrives in onResult.
        request = new SynthRequest(this, (SynthInfo) intent.getSerializableExtra("synthinfo"),
                intent.getStringExtra("works_name"), -1);
        request.execute(activity);
    }

    /** The synthesized voice, then the music, are downloaded off the main thread. */
    @Override
    public void onResult(HttpResult result, int errorType) {
        final String voiceUrl = ((SynthResult) result).audio_url;
        // A failed request or an empty audio URL goes straight to onLoaded with voice still null,
        // which closes the screen.
        if (errorType != 0 || !((SynthResult) result).requestSuccess() || voiceUrl == null || voiceUrl.isEmpty()) {
            onLoaded(); // no voice: fails
            return;
        }
        // Read once on the main thread, before the worker starts.
        final BgMusic bgMusic = state.bgMusic;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException on the voice leaves voice null and skips the music; one on
                    // the music leaves only music null, which onLoaded then drops.
                    voice = SoundFile.create(fetch(voiceUrl, "advanced_voice.wav"));
                    if (bgMusic != null && !cancelled) {
                        music = SoundFile.create(fetch(bgMusic.audio_url, "advanced_bgm.wav"));
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "download", e);
                }
                // After a cancel the worker ends silently, without calling back.
                if (!cancelled) {
                    view.sendEmptyMessage(MSG_LOADED);
                }
            }
        }).start();
    }

    /** A URL is downloaded into the cache; anything else is a local file already. */
    private static String fetch(String url, String name) throws IOException {
        // A null or non-http value is returned unchanged and read as a local path.
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // The fixed cache name is overwritten on each download.
        copy(conn.getInputStream(), cache(name));
        return cache(name);
    }

    private static String cache(String name) {
        return PathManager.getInstance().getCacheDir() + name;
    }

    private static void copy(InputStream in, String path) throws IOException {
        // try-with-resources closes both streams, even when a read or write throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the stream.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void onLoaded() {
        // Runs on the main thread through MSG_LOADED, or directly from onResult when synthesis
        // fails.
        loading = false;
        ((AnimationActivity) activity).dismissWaitingDialog();
        if (voice == null) {
            ToastUtil.show(activity, R.string.advancedsetup_load_error);
            activity.finish();
            return;
        }
        // Music that failed to load is dropped with a toast, and the screen goes on with the voice
        // alone.
        if (state.bgMusic != null && music == null) {
            ToastUtil.show(activity, R.string.advancedsetup_bgmusic_error);
            state.bgMusic = null;
        }
        // The guide is shown until the "advance_help" preference is set false, defaulting to true.
        showGuide = SharedPrefUtil.getPreferences(activity, "common_sp_name").getBoolean("advance_help", true);
        view.setVolumes(state.ganVolume, state.bgmVolume);
        layout();
    }

    /** Lays the tracks out once the views have their widths. */
    private void layout() {
        // Before measuring, wave start and end are equal; layout is retried every 50 ms until the
        // views have widths.
        if (view.getWaveEnd() <= view.getWaveStart()) {
            view.postDelayedTask(new Runnable() {
                @Override
                public void run() {
                    layout();
                }
            }, 50);
            return;
        }
        view.showBgmusic(music != null, music != null ? state.bgMusic.music_name : null);
        // The repeat count goes in the progress argument, and 1 when there is no music.
        view.setBgmusicWaveform(trackDuration(), true, music == null ? 1 : repeatCount(), music);
        place(true);
    }

    private int repeatCount() {
        // Ceiling division, never below 1: voice 25000 ms over music 10000 ms gives (25000 + 9999)
        // / 10000 = 3 repeats, a 30000 ms track.
        long m = Math.max(1, music.getDuration());
        return (int) Math.max(1, (voice.getDuration() + m - 1) / m);
    }

    private long trackDuration() {
        return music == null ? 0 : music.getDuration() * repeatCount();
    }

    /**
     * An absolute pixel starting at the wave start, so px(d) minus the wave start is the width of
     * d ms.
     */
    private int px(long ms) {
        return view.bgmusicTimeToPixel((int) ms);
    }

    private long maxOffset() {
        // The latest voice offset that still ends inside the selection: a 30000 ms selection and a
        // 25000 ms voice allow 5000; a selection shorter than the voice allows 0.
        return Math.max(0, state.bgmEnd - state.bgmStart - voice.getDuration());
    }

    private static long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }

    /** How many times the voice sounds: with text loop, as often as it fits with the gaps. */
    static int ttsCount(AdvancedSetupState s, long voiceMs, boolean hasMusic) {
        if (!s.textLoop || !hasMusic) {
            return 1;
        }
        // Adding one gap to the room counts the last voice, which has no gap after it: 60000 ms of
        // room, 10000 ms voice and 2000 ms gap give 62000 / 12000 = 5 voices plus 4 gaps = 58000
        // ms.
        long room = s.bgmEnd - s.bgmStart - s.audioOffset;
        return (int) Math.max(1, (room + s.dividerDuration) / (voiceMs + s.dividerDuration));
    }

    /** Puts the state within its limits and pushes it to the tracks; setMargin places the voice, else moves it. */
    private void place(boolean setMargin) {
        long v = voice.getDuration();
        int ws = view.getWaveStart();
        // Without music the voice sits at offset 0, the mix is the voice alone and the voice fills
        // the track.
        if (music == null) {
            state.audioOffset = 0;
            mixDuration = v;
            startPx = 0;
            view.layoutTtsWaveforms(true, 1, LinearLayout.LayoutParams.MATCH_PARENT, lastWaveWidth, 0,
                    lastDividerWidth, voice);
            lastWaveWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            // The voice fills the track.
            travel = Math.max(view.getAudioWaveRight(), view.getWaveEnd() - ws);
            // The whole travel is scrollable and the voice spans 0 to its own length.
            view.updateTtsTrack(false, true, 0, travel, 0, v, state.dividerDuration, 1, 0, 0);
            view.setAudioLeftMargin(0);
        } else {
            long t = trackDuration();
            // An end of 0 means unset, so it becomes the whole track, as does an end past the
            // track.
            if (state.bgmEnd <= 0 || state.bgmEnd > t) {
                state.bgmEnd = t;
            }
            // Leaves at least MIN_SELECTION before the end: an end of 30000 caps the start at
            // 29000; a track under 1 s pins the start to 0.
            state.bgmStart = clamp(state.bgmStart, 0, Math.max(0, state.bgmEnd - MIN_SELECTION));
            state.audioOffset = clamp(state.audioOffset, 0, maxOffset());
            int n = ttsCount(state, v, true);
            // Relative to bgmStart: offset 2000, 3 voices of 10000 and a 1000 gap end at 2000 +
            // 30000 + 2000 = 34000.
            long voiceEnd = state.audioOffset + n * v + (n - 1) * state.dividerDuration;
            mixDuration = Math.max(state.bgmEnd - state.bgmStart, voiceEnd);
            startPx = px(state.bgmStart);
            endPx = px(state.bgmEnd);
            int voicePx = px(state.bgmStart + state.audioOffset);
            // The play end is capped at the wave end, since voices may run past the selection.
            int playEnd = Math.min(px(state.bgmStart + mixDuration), view.getWaveEnd());
            view.updateBgmusicDragViews(startPx, endPx, view.getDragViewWidth());
            view.updateBgmusicStart(ws, startPx, startPx - ws, 0, state.bgmStart, format(mixDuration));
            view.updateBgmusicEnd(px(state.bgmStart + maxOffset()), playEnd, format(state.bgmEnd), endPx,
                    mixDuration, 0, state.bgmEnd >= t);
            // Widths are pixel spans, so the wave start is subtracted from each absolute px.
            int waveWidth = px(v) - ws;
            int dividerWidth = px(state.dividerDuration) - ws;
            view.layoutTtsWaveforms(true, n, waveWidth, lastWaveWidth, dividerWidth, lastDividerWidth, voice);
            lastWaveWidth = waveWidth;
            lastDividerWidth = dividerWidth;
            view.updateTtsTrack(true, true, startPx, playEnd, state.bgmStart + state.audioOffset,
                    state.bgmStart + voiceEnd, state.dividerDuration, n, voicePx - ws, px(v));
            // setMargin sets the voice's margin outright; otherwise the track is moved by the
            // pixel difference, guarded by placing.
            if (setMargin) {
                view.setAudioLeftMargin(voicePx);
            } else if (voicePx != voiceMargin) {
                placing = true;
                view.moveAudioTrack(voicePx - voiceMargin);
                placing = false;
            }
            voiceMargin = voicePx;
            // travel spans from the left handle to the play end.
            travel = playEnd - startPx;
        }
        // showGuide and showReset are true for the first placement only.
        view.initSetup(showGuide, travel, state.textLoop, state.decreaseVolume, showReset);
        showGuide = false;
        showReset = false;
    }

    private static String format(long ms) {
        return TimeFormatUtil.formatTime(ms);
    }

    private void changed() {
        // Any edit shows the reset button and makes back ask first.
        changed = true;
        view.setResetVisible(true);
    }

    @Override
    public void onLeftDragTouch(int action, float x) {
        onDrag(true, action, x);
    }

    @Override
    public void onRightDragTouch(int action, float x) {
        onDrag(false, action, x);
    }

    /** A handle drag: start >= wave start, end <= wave end, selection >= MIN_SELECTION. */
    private void onDrag(boolean left, int action, float x) {
        // The handles only exist with music.
        if (music == null) {
            return;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Any drag stops the preview first.
            stopPreview();
            downX = x;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Minimum selection width in pixels: 1 s of music, or the whole track if shorter,
            // never below 1.
            int minSel = Math.max(1, px(Math.min(MIN_SELECTION, trackDuration())) - view.getWaveStart());
            int from = left ? startPx : endPx;
            int to = from + (int) (x - downX);
            to = (int) (left ? clamp(to, view.getWaveStart(), endPx - minSel)
                    : clamp(to, startPx + minSel, view.getWaveEnd()));
            // A move that ends clamped at the same pixel changes nothing.
            if (to == from) {
                return;
            }
            if (left) {
                view.offsetLeftDrag(to - from);
                state.bgmStart = view.bgmusicPixelToTime(to);
            } else {
                view.offsetRightDrag(to - from);
                // Reaching the wave end snaps the end to the full track length rather than a
                // rounded pixel conversion.
                state.bgmEnd = to >= view.getWaveEnd() ? trackDuration() : view.bgmusicPixelToTime(to);
            }
            changed();
            // place keeps the voice inside the new selection and moves its track by the
            // difference.
            place(false);
        } else if (action == MotionEvent.ACTION_UP) {
            // Only logged: "1" for the left handle, "2" for the right.
            reportOperation(left ? "1" : "2");
        }
    }

    @Override
    public void onWaveformScrollEnd() {
        reportOperation("3");
    }

    @Override
    public int getBgmusicStartMargin() {
        return startPx;
    }

    @Override
    public int getMoveStep() {
        // At least 1 pixel per step when music is present.
        return music == null ? 0 : Math.max(1, px(1000) - view.getWaveStart());
    }

    @Override
    public void onAudioLayoutChanged(int moveLen, int roll, int maxRoll, int timeWidth) {
        // Changes reported while the presenter moves the track, or without music, are ignored.
        if (placing || music == null) {
            return;
        }
        stopPreview();
        voiceMargin = roll;
        // The voice's pixel becomes an offset from the selection start, clamped to 0 through
        // maxOffset.
        state.audioOffset = clamp(view.bgmusicPixelToTime(roll) - state.bgmStart, 0, maxOffset());
        changed();
        place(false);
    }

    @Override
    public void reportOperation(String operation) {
        Logger.debug(TAG, "operation " + operation);
    }

    @Override
    public void onTextLoopClick() {
        stopPreview();
        // The new value is the opposite of what the view shows as selected.
        state.textLoop = !view.isTextLoopSelected();
        if (state.textLoop) {
            // The loop starts at the selection's start.
            state.audioOffset = 0;
            placing = true;
            view.enableTextLoop(startPx);
            placing = false;
            voiceMargin = startPx;
        } else {
            view.disableTextLoop(state.dividerDuration);
        }
        changed();
        place(false);
    }

    @Override
    public void onDividerSubClick() {
        setDivider(state.dividerDuration - 1000);
    }

    @Override
    public void onDividerAddClick() {
        setDivider(state.dividerDuration + 1000);
    }

    /** The gap: 1 to 10 s. */
    private void setDivider(long ms) {
        stopPreview();
        // Kept to 1 to 10 s in 1 s steps; 10000 plus 1000 stays 10000.
        state.dividerDuration = clamp(ms, 1000, 10000);
        view.setDividerText(state.dividerDuration / 1000 + "s");
        changed();
        place(false);
    }

    @Override
    public void onDecreaseVolumeClick() {
        stopPreview();
        // Only the mix depends on this, so nothing is placed again.
        state.decreaseVolume = !view.isDecreaseVolumeSelected();
        view.setDecreaseVolumeSelected(state.decreaseVolume);
        changed();
    }

    @Override
    public void onGanVolumeChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress 80 becomes a gain of 0.8; only user changes count.
            state.ganVolume = progress / 100f;
            changed();
        }
    }

    @Override
    public void onGanVolumeStartTracking(SeekBar seekBar) {
        stopPreview();
    }

    @Override
    public void onGanVolumeStopTracking(SeekBar seekBar) {
        // Re-applies the final position once the drag ends.
        onGanVolumeChanged(seekBar, seekBar.getProgress(), true);
    }

    @Override
    public void onBgmVolumeChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            state.bgmVolume = progress / 100f;
            changed();
        }
    }

    @Override
    public void onBgmVolumeStartTracking(SeekBar seekBar) {
        stopPreview();
    }

    @Override
    public void onBgmVolumeStopTracking(SeekBar seekBar) {
        onBgmVolumeChanged(seekBar, seekBar.getProgress(), true);
    }

    @Override
    public void onResetConfirmed() {
        stopPreview();
        // After reset the view's volumes, ducking and text loop are set from the state again, and
        // the voice margin is placed outright.
        state.reset();
        view.restoreVolumes(state.ganVolume, state.bgmVolume, music != null);
        view.setDecreaseVolumeSelected(false);
        view.disableTextLoop(state.dividerDuration);
        // The reset button hides, yet back still asks before leaving.
        changed = true;
        place(true);
        view.setResetVisible(false);
    }

    @Override
    public void onSelectBgmusicClick() {
        // Nothing happens until the voice has loaded.
        if (voice == null) {
            return;
        }
        if (music == null) {
            pickMusic();
        } else {
            // Dialog id 1; the choice comes back in onDialogItemSelected.
            new ListDialog(activity, 1, activity.getString(R.string.advancedsetup_bgmusic),
                    new String[]{activity.getString(R.string.advancedsetup_bgmusic_change),
                            activity.getString(R.string.advancedsetup_bgmusic_delete)}).show();
        }
    }

    private void pickMusic() {
        stopPreview();
        // The result comes back in onActivityResult with REQUEST_PICK_MUSIC.
        view.startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), -1, 2, REQUEST_PICK_MUSIC);
    }

    @Override
    public void onDialogItemSelected(int position) {
        if (position == 0) {
            pickMusic();
        } else {
            stopPreview();
            // Dropping the music and laying out again takes place's no-music branch.
            music = null;
            state.bgMusic = null;
            changed();
            layout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        // A cancel, another request or a missing Uri leave everything as it was.
        if (requestCode != REQUEST_PICK_MUSIC || resultCode != Activity.RESULT_OK || uri == null) {
            return;
        }
        // A new cache name per pick, so the music being played or mixed is not overwritten.
        String path = cache("advanced_music_" + System.currentTimeMillis() + ".wav");
        try {
            copy(activity.getContentResolver().openInputStream(uri), path);
            music = SoundFile.create(path);
        } catch (IOException e) {
            Logger.error(TAG, "picked music", e);
            // A failed copy or decode removes the partial file and keeps the earlier music.
            new File(path).delete();
            ToastUtil.show(activity, R.string.advancedsetup_bgmusic_error);
            return;
        }
        BgMusic bgMusic = new BgMusic();
        // The picker's display name, else the Uri's last segment.
        String name = uri.getLastPathSegment();
        // try-with-resources skips close on a null cursor, and a null cursor or name keeps the
        // Uri's last segment.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
        }
        // Without any name, a fixed local-music label is used.
        bgMusic.music_name = name != null ? name : activity.getString(R.string.advancedsetup_bgmusic_local);
        bgMusic.audio_url = path;
        state.bgMusic = bgMusic;
        // A zero end is read by place as the whole new track, so the selection starts over.
        state.bgmStart = state.bgmEnd = state.audioOffset = 0;
        changed();
        layout();
    }

    @Override
    public void onPlayClick() {
        if (voice == null) {
            return;
        }
        Status status = player.getPlayState();
        // While previewing, the play button toggles pause and resume; any other player status
        // ignores the click.
        if (previewing) {
            if (status == Status.PLAYING) {
                player.pause();
            } else if (status == Status.PAUSED) {
                player.resume();
            }
            return;
        }
        view.showPlayLoading();
        String path = cache(MIX_FILE);
        try {
            // The mix is rebuilt and written synchronously, on the calling thread, before each new
            // preview.
            writeWav(path, mix(state, voice.getSamples(), voice.getSampleRate(),
                    music == null ? null : music.getSamples(), music == null ? 0 : music.getSampleRate(),
                    ttsCount(state, voice.getDuration(), music != null)), voice.getSampleRate());
        } catch (IOException e) {
            Logger.error(TAG, "mix", e);
            view.onPlayError();
            return;
        }
        // Set before play, so the status callbacks for the mix pass their filter.
        previewing = true;
        player.play(new AudioSource(path));
    }

    /**
     * The voice x ganVolume at its offset, repeats after the gap; the selection x bgmVolume (x 0.3
     * under the voice if decreaseVolume), looped and resampled to the voice's rate; clipped.
     */
    static short[] mix(AdvancedSetupState s, short[] voice, int rate, short[] music, int musicRate, int count) {
        // Voice length in ms from samples and rate; the output uses the voice's rate.
        long v = voice.length * 1000L / rate;
        long sel = music == null ? 0 : s.bgmEnd - s.bgmStart;
        long voiceEnd = s.audioOffset + count * v + (count - 1) * s.dividerDuration;
        // 34000 ms at 16000 Hz gives 544000 output samples.
        float[] out = new float[(int) (Math.max(sel, voiceEnd) * rate / 1000)];
        boolean[] voiced = new boolean[out.length];
        for (int k = 0; k < count; k++) {
            // Each repeat starts one voice plus one gap after the previous one.
            int at = (int) ((s.audioOffset + k * (v + s.dividerDuration)) * rate / 1000);
            // Voice samples beyond the output end are dropped.
            for (int i = 0; i < voice.length && at + i < out.length; i++) {
                out[at + i] = voice[i] * s.ganVolume;
                voiced[at + i] = true;
            }
        }
        short[] pcm = new short[out.length];
        long from = s.bgmStart * musicRate / 1000;
        // The selection in music samples, at least 1, so the modulo below never divides by zero.
        long len = Math.max(1, sel * musicRate / 1000);
        for (int j = 0; j < out.length; j++) {
            if (sel > 0) {
                // Scaling j by musicRate / rate resamples, the first modulo loops the selection,
                // and the second wraps into the music because the selection lies on the repeated
                // track. With 10 s of music at 44100 Hz, bgmStart 12000 gives from = 529200, which
                // wraps to 88200, 2 s into the music.
                long index = (from + ((long) j * musicRate / rate) % len) % music.length;
                // With decreaseVolume on, the music is cut to 0.3 of its gain under samples the
                // voice covers.
                out[j] += music[(int) index] * (s.decreaseVolume && voiced[j] ? s.bgmVolume * 0.3f : s.bgmVolume);
            }
            // Sums are rounded and clipped to the 16-bit range.
            pcm[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out[j])));
        }
        return pcm;
    }

    /** A 16-bit PCM mono WAV. */
    static void writeWav(String path, short[] pcm, int rate) throws IOException {
        // 44 header bytes plus two bytes per sample.
        ByteBuffer buf = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data; then a 16-byte fmt chunk for PCM format 1, mono, byte
        // rate rate x 2, block align 2, 16 bits, and the data chunk's size.
        buf.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        for (short p : pcm) {
            buf.putShort(p);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(buf.array());
        }
    }

    private static boolean isMix(AudioSource item) {
        // Other sources on the shared player are told apart by path suffix.
        return item != null && item.getPath().endsWith(MIX_FILE);
    }

    @Override
    public void onStatusChanged(AudioSource item, Status status) {
        // Status changes for any other source, or when no preview was started, are ignored.
        if (!previewing || !isMix(item)) {
            return;
        }
        if (status == Status.PLAYING) {
            view.hidePlayLoading();
            view.onPlayStarted(!AdvancedSetupState.workNoteClosed, format(mixDuration));
            // A seek asked for before playback is applied now that the mix plays.
            if (pendingSeek >= 0) {
                player.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            // Starts polling only if no poll is pending already.
            if (!progressLoop) {
                progressLoop = true;
                view.sendDelayedMessage(MSG_PROGRESS, 100);
            }
        } else if (status == Status.PAUSED) {
            view.onPlayPaused(false);
        } else if (status == Status.STOPPED) {
            // A stop clears previewing, so the next play click mixes again.
            previewing = false;
            view.onPlayStopped(false, false);
            view.setBgmusicPlayback(-1);
        }
    }

    @Override
    public void onComplete(AudioSource item) {
        reportOperation("play complete");
    }

    @Override
    public void onError(AudioSource item) {
        if (isMix(item)) {
            view.onPlayError();
            view.onPlayStopped(false, true);
        }
    }

    private void stopPreview() {
        if (previewing) {
            // previewing stays true until the player reports STOPPED.
            player.stop();
        }
    }

    private int timeOf(int progress) {
        // Converts seek-bar pixels to mix ms: travel 500, mix 34000 and progress 250 give 17000;
        // an empty travel gives 0.
        return travel <= 0 ? 0 : (int) ((long) progress * mixDuration / travel);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_LOADED) {
            onLoaded();
        } else if (msg.what == MSG_PROGRESS) {
            // Cleared first, so this poll can post the next one.
            progressLoop = false;
            Status status = player.getPlayState();
            if (!previewing || (status != Status.PLAYING && status != Status.PAUSED)) {
                return;
            }
            int pos = player.getCurrentPosition();
            // Pixels from ms, the inverse of timeOf; the bar only moves while the user is not
            // dragging it.
            view.updatePlayProgress(pos, !tracking, mixDuration <= 0 ? 0 : (int) (pos * (long) travel / mixDuration));
            if (music != null) {
                // The cursor loops inside the selection: a 20000 ms selection at position 25000
                // marks bgmStart plus 5000.
                view.setBgmusicPlayback(px(state.bgmStart + pos % Math.max(1, state.bgmEnd - state.bgmStart)));
            }
            // Polling keeps going only while playing; a pause ends it until PLAYING is reported
            // again.
            if (status == Status.PLAYING) {
                progressLoop = true;
                view.sendDelayedMessage(MSG_PROGRESS, 100);
            }
        }
    }

    private void seek(int ms) {
        if (previewing) {
            player.seekTo(ms);
        } else {
            // Without a preview the seek is stored and playback started; onStatusChanged applies
            // it at PLAYING.
            pendingSeek = ms;
            onPlayClick();
        }
    }

    @Override
    public void onSeekStart() {
        reportOperation("4");
    }

    @Override
    public void onSeekChanged(int leftMargin, boolean isToTop) {
        // The marker's absolute pixel becomes progress from the left handle.
        int progress = leftMargin - startPx;
        view.setPlayerProgress(progress);
        seek(isToTop ? (int) mixDuration - 1 : timeOf(progress));
    }

    @Override
    public void onPlayerProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only the label follows a drag; the player seeks when the drag ends.
            view.updatePlayProgress(timeOf(progress), false, progress);
        }
    }

    @Override
    public void onPlayerStartTracking(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onPlayerStopTracking(SeekBar seekBar) {
        tracking = false;
        view.setScrollProgress(seekBar.getProgress());
        seek(timeOf(seekBar.getProgress()));
    }

    @Override
    public void onHelpClick() {
        // Shows the guide again without the reset button.
        view.initSetup(true, travel, state.textLoop, state.decreaseVolume, false);
    }

    @Override
    public void onSaveClick() {
        stopPreview();
        // Returned under the same extra that onCreate reads, so reopening with it restores the
        // edits.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("advanced_state", state));
        activity.finish();
    }

    @Override
    public void onBackClick() {
        onBackKey();
    }

    @Override
    public void onBackKey() {
        stopPreview();
        // Without edits the screen closes without asking.
        if (!changed) {
            activity.finish();
            return;
        }
        AskDialog dialog = new AskDialog(activity, activity.getString(R.string.advancedsetup_giveup), null,
                null, null, true);
        dialog.setListener(new AskDialog.OnAskListener() {
            @Override
            public void onConfirmClick() {
                activity.finish();
            }

            @Override
            public void onCancelClick() {
            }
        });
        dialog.show();
    }

    @Override
    public void onDialogCancel(int dialogId) {
        if (dialogId == 0 && loading) { // the loading dialog
            loading = false;
            // Stops the download thread from posting MSG_LOADED after the screen is gone.
            cancelled = true;
            request.cancel();
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        // The worker then skips its callback, playback stops and the shared player no longer calls
        // back.
        cancelled = true;
        request.cancel();
        stopPreview();
        player.removeListener(this);
    }
}
