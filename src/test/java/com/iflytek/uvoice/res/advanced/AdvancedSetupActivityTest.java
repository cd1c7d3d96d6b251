package com.iflytek.uvoice.res.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.common.system.PathManager;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.Speaker;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.helper.PlayerHelper;
import com.iflytek.uvoice.res.synth.SynthIntentFactory;
import com.uvoice.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSetupActivityTest {
    private ActivityController<AdvancedSetupActivity> controller;
    private AdvancedSetupActivity activity;

    @Before
    public void setUp() {
        TestServer.start();
        AdvancedSetupState.workNoteClosed = false;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Sample 1001 (rate 100 keeps the voice short enough to repeat over the 8 s music). */
    private void open(boolean music, AdvancedSetupState saved) {
        SynthInfo info = new SynthInfo();
        info.speaker_no = "101";
        info.speaking_rate = "100";
        info.speaking_text = "本店今日开业，全场八折，欢迎光临。";
        Speaker speaker = new Speaker();
        speaker.speaker_no = "101";
        speaker.speaker_name = "小燕";
        BgMusic bgm = null;
        if (music) {
            bgm = new BgMusic();
            bgm.music_id = "1";
            bgm.music_name = "轻快钢琴";
            bgm.audio_url = "http://localhost:8090/bgm/bgm1.wav";
        }
        Intent intent = SynthIntentFactory.createIntent(RuntimeEnvironment.getApplication(), info, speaker, bgm,
                100, "1001", "开业大吉", saved, null, null);
        controller = Robolectric.buildActivity(AdvancedSetupActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openLoaded(boolean music, AdvancedSetupState saved) {
        tearDown();
        open(music, saved);
        await(() -> !text(R.id.tv_tts_end).isEmpty());
    }

    private static void await(BooleanSupplier condition) {
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void click(int id) {
        v(id).performClick();
        await(() -> true);
    }

    private static void touch(View view, int action, float x) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 5, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_MOVE, dx);
        touch(view, MotionEvent.ACTION_UP, dx);
    }

    private AdvancedSetupState save() {
        click(R.id.tv_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (AdvancedSetupState) shadowOf(activity).getResultIntent().getSerializableExtra("advanced_state");
    }

    private int waveCount() {
        return ((LinearLayout) v(R.id.ll_audio_wave)).getChildCount();
    }

    private long voiceMs() throws Exception {
        return SoundFile.create(PathManager.getInstance().getCacheDir() + "advanced_voice.wav").getDuration();
    }

    @Test
    public void a1_openLaysOutVoiceMusicVolumesAndGuide() {
        openLoaded(true, null);
        assertEquals(1, waveCount());
        assertEquals("轻快钢琴", text(R.id.tv_bgmusic_name));
        assertEquals("00:08", text(R.id.tv_bgmusic_dur));
        assertEquals("00:00", text(R.id.tv_tts_start));
        assertEquals(View.INVISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
        assertEquals(100, ((SeekBar) v(R.id.seekbar_gan_volume)).getProgress());
        assertEquals(50, ((SeekBar) v(R.id.seekbar_bgmusic_volume)).getProgress());
        assertTrue(((SeekBar) v(R.id.seekbar_player)).getMax() > 0);
        assertEquals(View.VISIBLE, v(R.id.iv_guide1).getVisibility());
    }

    @Test
    public void a2_helpShowsGuideAgain() {
        openLoaded(true, null);
        for (int id : new int[]{R.id.iv_guide1, R.id.iv_guide2, R.id.iv_guide3, R.id.iv_guide4}) {
            click(id);
            assertEquals(View.GONE, v(id).getVisibility());
        }
        assertFalse(SharedPrefUtil.getPreferences(activity, "common_sp_name").getBoolean("advance_help", true));
        click(R.id.iv_help);
        assertEquals(View.VISIBLE, v(R.id.iv_guide1).getVisibility());
    }

    @Test
    public void a3_closedNoteStaysClosed() {
        openLoaded(false, null);
        click(R.id.btn_close);
        assertEquals(View.GONE, v(R.id.create_work_note_layout).getVisibility());
        openLoaded(false, null);
        assertEquals(View.GONE, v(R.id.create_work_note_layout).getVisibility());
    }

    @Test
    public void a4_pickChangeRemoveMusicAndRejectNonWav() throws Exception {
        openLoaded(false, null);
        assertEquals(View.VISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
        File wav = File.createTempFile("pick", ".wav");
        Files.copy(new File("stubs/bgm/bgm1.wav").toPath(), wav.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        pick(wav);
        assertEquals(View.INVISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
        assertEquals(wav.getName(), text(R.id.tv_bgmusic_name));
        click(R.id.rl_select_bgmusic);
        Dialog list = ShadowDialog.getLatestDialog();
        ((ViewGroup) list.findViewById(R.id.dialog_list)).getChildAt(1).performClick();
        await(() -> true);
        assertEquals(View.VISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
        File text = File.createTempFile("pick", ".mp3");
        Files.write(text.toPath(), "not a wav".getBytes());
        pick(text);
        assertEquals(activity.getString(R.string.advancedsetup_bgmusic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
    }

    private void pick(File file) {
        click(R.id.rl_select_bgmusic);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> true);
    }

    @Test
    public void a5_dragHandlesTrimMusic() {
        openLoaded(true, null);
        drag(v(R.id.rl_bgmusic_left_drag), 40);
        assertEquals("00:01", text(R.id.tv_bgmusic_start));
        drag(v(R.id.rl_bgmusic_right_drag), -80);
        assertEquals("00:06", text(R.id.tv_bgmusic_end));
        AdvancedSetupState s = save();
        assertEquals(1000, s.bgmStart);
        assertEquals(6000, s.bgmEnd);
    }

    @Test
    public void a6_moveButtonsMoveVoice() {
        openLoaded(true, null);
        click(R.id.iv_audio_right_move);
        assertEquals("00:01", text(R.id.tv_tts_start));
        click(R.id.iv_audio_left_move);
        assertEquals("00:00", text(R.id.tv_tts_start));
        click(R.id.iv_audio_right_move);
        assertEquals(1000, save().audioOffset);
    }

    @Test
    public void a7_volumeBars() {
        openLoaded(true, null);
        SeekBar gan = (SeekBar) v(R.id.seekbar_gan_volume);
        touch(gan, MotionEvent.ACTION_DOWN, gan.getWidth() / 4f);
        touch(gan, MotionEvent.ACTION_UP, gan.getWidth() / 4f);
        SeekBar bgm = (SeekBar) v(R.id.seekbar_bgmusic_volume);
        touch(bgm, MotionEvent.ACTION_DOWN, bgm.getWidth() - 1);
        touch(bgm, MotionEvent.ACTION_UP, bgm.getWidth() - 1);
        assertTrue(gan.getProgress() < 50 && bgm.getProgress() > 90);
        AdvancedSetupState s = save();
        assertEquals(gan.getProgress() / 100f, s.ganVolume, 0);
        assertEquals(bgm.getProgress() / 100f, s.bgmVolume, 0);
    }

    @Test
    public void a8_textLoopRepeatsVoice() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        assertTrue(v(R.id.iv_textloop).isSelected());
        assertEquals(3, waveCount()); // voice, gap, voice
        assertEquals(View.VISIBLE, v(R.id.rl_opt_devide).getVisibility());
        click(R.id.iv_textloop);
        assertEquals(1, waveCount());
        assertFalse(v(R.id.rl_opt_devide).getVisibility() == View.VISIBLE);
    }

    @Test
    public void a9_gapMinusPlus() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        assertEquals("2s", text(R.id.tv_devide));
        click(R.id.iv_add_devide);
        assertEquals("3s", text(R.id.tv_devide));
        click(R.id.iv_sub_devide);
        click(R.id.iv_sub_devide);
        assertEquals("1s", text(R.id.tv_devide));
    }

    @Test
    public void a10_lowerMusicUnderVoice() {
        openLoaded(true, null);
        click(R.id.iv_decrease_bg_volume);
        assertTrue(v(R.id.iv_decrease_bg_volume).isSelected());
        assertTrue(save().decreaseVolume);
    }

    @Test
    public void a11_previewPlaysPausesSeeksAndStopsOnChange() throws Exception {
        String mix = PathManager.getInstance().getCacheDir() + AdvancedSetupPresenter.MIX_FILE;
        TestServer.mediaInfo(mix, 8000);
        openLoaded(true, null);
        click(R.id.playview);
        await(() -> PlayerHelper.getPlayerService().getPlayState() == Status.PLAYING);
        assertEquals(8000, SoundFile.create(mix).getDuration(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(R.id.time_start));
        assertTrue(((SeekBar) v(R.id.seekbar_player)).getProgress() > 0);
        click(R.id.playview);
        assertEquals(Status.PAUSED, PlayerHelper.getPlayerService().getPlayState());
        click(R.id.playview);
        assertEquals(Status.PLAYING, PlayerHelper.getPlayerService().getPlayState());
        SeekBar bar = (SeekBar) v(R.id.seekbar_player);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        int pos = PlayerHelper.getPlayerService().getCurrentPosition();
        assertTrue(pos > 3000 && pos < 5000);
        drag(v(R.id.iv_scroll), -80); // the playhead, 2 s back
        pos = PlayerHelper.getPlayerService().getCurrentPosition();
        assertTrue(pos > 1000 && pos < 3000);
        click(R.id.iv_decrease_bg_volume);
        assertEquals(Status.STOPPED, PlayerHelper.getPlayerService().getPlayState());
        assertEquals("00:00", text(R.id.time_start));
    }

    @Test
    public void a12_resetRestoresDefaults() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        click(R.id.iv_decrease_bg_volume);
        assertEquals(View.VISIBLE, v(R.id.rl_reset).getVisibility());
        click(R.id.rl_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        await(() -> true);
        assertFalse(v(R.id.iv_textloop).isSelected());
        assertFalse(v(R.id.iv_decrease_bg_volume).isSelected());
        assertEquals(1, waveCount());
        assertFalse(v(R.id.rl_reset).getVisibility() == View.VISIBLE);
    }

    @Test
    public void a13_saveReturnsSettingsThatReopenRestores() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        AdvancedSetupState s = save();
        assertTrue(activity.isFinishing());
        assertTrue(s.textLoop);
        openLoaded(true, s);
        assertTrue(v(R.id.iv_textloop).isSelected());
        assertEquals(3, waveCount());
        assertEquals(View.VISIBLE, v(R.id.rl_reset).getVisibility());
    }

    @Test
    public void a14_backAsksOnlyWithChanges() {
        openLoaded(true, null);
        click(R.id.rl_back);
        assertTrue(activity.isFinishing());
        openLoaded(true, null);
        click(R.id.iv_decrease_bg_volume);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_cancel).performClick();
        click(R.id.rl_back);
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a15_cancelLoadingFinishes() {
        open(true, null);
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(activity.isFinishing());
        await(() -> true);
        assertEquals(0, waveCount());
    }

    @Test
    public void loopCountAndPositions() {
        AdvancedSetupState s = new AdvancedSetupState();
        s.textLoop = true;
        s.bgmEnd = 10000;
        s.audioOffset = 1000;
        s.dividerDuration = 1000;
        assertEquals(3, AdvancedSetupPresenter.ttsCount(s, 2000, true));
        assertEquals(1, AdvancedSetupPresenter.ttsCount(s, 2000, false));
        assertEquals(1, AdvancedSetupPresenter.ttsCount(s, 12000, true));
        short[] voice = new short[2000];
        Arrays.fill(voice, (short) 1000);
        short[] out = AdvancedSetupPresenter.mix(s, voice, 1000, new short[10000], 1000, 3);
        assertEquals(10000, out.length);
        for (int i = 0; i < out.length; i++) {
            boolean voiced = (i >= 1000 && i < 3000) || (i >= 4000 && i < 6000) || (i >= 7000 && i < 9000);
            assertEquals("at " + i, voiced ? 1000 : 0, out[i]);
        }
    }

    @Test
    public void mixReadBackFromWav() throws Exception {
        AdvancedSetupState s = new AdvancedSetupState();
        s.bgmStart = 2000;
        s.bgmEnd = 4000;
        s.audioOffset = 500;
        s.ganVolume = 0.5f;
        s.bgmVolume = 0.5f;
        s.decreaseVolume = true;
        short[] voice = new short[1000];
        Arrays.fill(voice, (short) 10000);
        short[] music = new short[2000]; // 500 Hz: 0..2 s at 8000, 2..4 s at 16000
        Arrays.fill(music, 0, 1000, (short) 8000);
        Arrays.fill(music, 1000, 2000, (short) 16000);
        String path = PathManager.getInstance().getCacheDir() + "rule.wav";
        AdvancedSetupPresenter.writeWav(path, AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1), 1000);
        SoundFile f = SoundFile.create(path);
        short[] pcm = f.getSamples();
        assertEquals(1000, f.getSampleRate());
        assertEquals(2000, pcm.length);
        assertEquals(8000, pcm[499]);
        assertEquals(5000 + 2400, pcm[500]);
        assertEquals(5000 + 2400, pcm[1499]);
        assertEquals(8000, pcm[1500]);
        s.ganVolume = 1f;
        s.bgmVolume = 1f;
        s.decreaseVolume = false;
        s.audioOffset = 0;
        Arrays.fill(voice, (short) 30000);
        pcm = AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1);
        assertEquals(Short.MAX_VALUE, pcm[0]);
        s.bgmEnd = 2400; // 0.4 s of music repeats under the 1 s voice
        Arrays.fill(voice, (short) 0);
        pcm = AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1);
        assertEquals(1000, pcm.length);
        assertEquals(16000, pcm[999]);
    }

    @Test
    public void handleDragLimits() {
        openLoaded(true, null);
        drag(v(R.id.rl_bgmusic_left_drag), -100);
        assertEquals("00:00", text(R.id.tv_bgmusic_start));
        drag(v(R.id.rl_bgmusic_right_drag), 100);
        drag(v(R.id.rl_bgmusic_left_drag), 1000);
        AdvancedSetupState s = save();
        assertEquals(8000, s.bgmEnd);
        assertEquals(AdvancedSetupPresenter.MIN_SELECTION, s.bgmEnd - s.bgmStart, 25);
    }

    @Test
    public void voiceOffsetLimits() throws Exception {
        openLoaded(true, null);
        View track = v(R.id.ll_audio);
        drag(track, 1000);
        assertEquals(8000 - voiceMs(), save().audioOffset, 25);
        openLoaded(true, null);
        drag(v(R.id.ll_audio), 40);
        drag(v(R.id.ll_audio), -1000);
        assertEquals(0, save().audioOffset);
    }

    @Test
    public void gapBounds() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        for (int i = 0; i < 3; i++) {
            click(R.id.iv_sub_devide);
        }
        assertEquals("1s", text(R.id.tv_devide));
        for (int i = 0; i < 12; i++) {
            click(R.id.iv_add_devide);
        }
        assertEquals("10s", text(R.id.tv_devide));
        assertEquals(10000, save().dividerDuration);
    }
}
