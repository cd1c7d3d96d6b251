package com.iflytek.uvoice.res.advanced;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.common.system.PathManager;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.musicplayer.PlayerService;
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
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSetupActivityTest {
    private ActivityController<AdvancedSetupActivity> controller;
    private AdvancedSetupActivity activity;
    private String musicUrl = "http://localhost:8090/bgm/bgm1.wav";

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

    /** Work 1001; rate 100 keeps the voice short enough to repeat over the 8 s music. */
    private void open(boolean music, AdvancedSetupState saved) {
        SynthInfo info = new SynthInfo();
        info.speaking_rate = "100";
        info.speaking_text = "本店今日开业，全场八折，欢迎光临。";
        BgMusic bgm = null;
        if (music) {
            bgm = new BgMusic();
            bgm.music_name = "轻快钢琴";
            bgm.audio_url = musicUrl;
        }
        Intent intent = SynthIntentFactory.createIntent(RuntimeEnvironment.getApplication(), info, null, bgm,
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
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    private static void drag(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_MOVE, dx);
        touch(view, MotionEvent.ACTION_UP, dx);
    }

    private void confirm(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        await(() -> true);
    }

    private AdvancedSetupState save() {
        click(R.id.tv_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (AdvancedSetupState) shadowOf(activity).getResultIntent().getSerializableExtra("advanced_state");
    }

    private int waveCount() {
        return ((ViewGroup) v(R.id.ll_audio_wave)).getChildCount();
    }

    @Test
    public void a1_openLaysOutVoiceMusicVolumesAndGuide() {
        openLoaded(true, null);
        assertEquals(1, waveCount());
        assertEquals("轻快钢琴", text(R.id.tv_bgmusic_name));
        assertEquals("00:08", text(R.id.tv_bgmusic_dur));
        assertEquals(50, ((SeekBar) v(R.id.seekbar_bgmusic_volume)).getProgress());
        assertTrue(((SeekBar) v(R.id.seekbar_player)).getMax() > 0);
        assertEquals(View.VISIBLE, v(R.id.iv_guide1).getVisibility());
    }

    @Test
    public void a2_helpShowsGuideAgain() {
        openLoaded(true, null);
        for (int id : new int[]{R.id.iv_guide1, R.id.iv_guide2, R.id.iv_guide3, R.id.iv_guide4}) {
            click(id);
        }
        assertEquals(View.GONE, v(R.id.iv_guide4).getVisibility());
        assertFalse(SharedPrefUtil.getPreferences(activity, "common_sp_name").getBoolean("advance_help", true));
        click(R.id.iv_help);
        assertEquals(View.VISIBLE, v(R.id.iv_guide1).getVisibility());
    }

    @Test
    public void a3_closedNoteStaysClosed() {
        openLoaded(false, null);
        click(R.id.btn_close);
        openLoaded(false, null);
        assertEquals(View.GONE, v(R.id.create_work_note_layout).getVisibility());
    }

    @Test
    public void a4_pickRemoveMusicAndRejectNonWav() {
        openLoaded(false, null);
        pick("pom.xml");
        assertEquals(activity.getString(R.string.advancedsetup_bgmusic_error), ShadowToast.getTextOfLatestToast());
        pick("stubs/bgm/bgm1.wav");
        assertEquals(View.INVISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
        assertEquals("bgm1.wav", text(R.id.tv_bgmusic_name));
        click(R.id.rl_select_bgmusic);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getChildAt(1).performClick();
        await(() -> true);
        assertEquals(View.VISIBLE, v(R.id.tv_select_bgmusic).getVisibility());
    }

    private void pick(String file) {
        click(R.id.rl_select_bgmusic);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        Intent data = new Intent().setData(Uri.fromFile(new File(file)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        await(() -> true);
    }

    /** 40 px is 1 s of the 8 s music; start >= 0, end <= the music's end, selection >= 1 s. */
    @Test
    public void a5_dragHandlesTrimMusicWithinLimits() {
        openLoaded(true, null);
        drag(v(R.id.rl_bgmusic_left_drag), -100);
        assertEquals("00:00", text(R.id.tv_bgmusic_start));
        drag(v(R.id.rl_bgmusic_left_drag), 40);
        assertEquals("00:01", text(R.id.tv_bgmusic_start));
        drag(v(R.id.rl_bgmusic_right_drag), -80);
        assertEquals("00:06", text(R.id.tv_bgmusic_end));
        drag(v(R.id.rl_bgmusic_right_drag), 100);
        drag(v(R.id.rl_bgmusic_left_drag), 1000);
        AdvancedSetupState s = save();
        assertEquals(8000, s.bgmEnd);
        assertEquals(AdvancedSetupPresenter.MIN_SELECTION, s.bgmEnd - s.bgmStart, 25);
    }

    /** Between the selection's start and its end less the voice. */
    @Test
    public void a6_moveVoiceWithinLimits() throws Exception {
        openLoaded(true, null);
        click(R.id.iv_audio_right_move);
        assertEquals("00:01", text(R.id.tv_tts_start));
        click(R.id.iv_audio_left_move);
        assertEquals("00:00", text(R.id.tv_tts_start));
        drag(v(R.id.ll_audio), 40);
        drag(v(R.id.ll_audio), -1000);
        assertEquals("00:00", text(R.id.tv_tts_start));
        drag(v(R.id.ll_audio), 1000);
        long voice = SoundFile.create(PathManager.getInstance().getCacheDir() + "advanced_voice.wav").getDuration();
        assertEquals(8000 - voice, save().audioOffset, 25);
    }

    @Test
    public void a7_volumeBars() {
        openLoaded(true, null);
        SeekBar gan = (SeekBar) v(R.id.seekbar_gan_volume);
        SeekBar bgm = (SeekBar) v(R.id.seekbar_bgmusic_volume);
        drag(gan, gan.getWidth() / 4f);
        drag(bgm, bgm.getWidth() - 1);
        assertTrue(gan.getProgress() < 50 && bgm.getProgress() > 90);
        AdvancedSetupState s = save();
        assertEquals(gan.getProgress() / 100f, s.ganVolume, 0);
        assertEquals(bgm.getProgress() / 100f, s.bgmVolume, 0);
    }

    @Test
    public void a8_textLoopRepeatsVoice() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        assertEquals(3, waveCount()); // voice, gap, voice
        click(R.id.iv_textloop);
        assertEquals(1, waveCount());
    }

    @Test
    public void a9_gapMinusPlusWithinBounds() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        assertEquals("2s", text(R.id.tv_devide));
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
        PlayerService player = PlayerHelper.getPlayerService();
        openLoaded(true, null);
        click(R.id.playview);
        await(() -> player.getPlayState() == Status.PLAYING);
        assertEquals(8000, SoundFile.create(mix).getDuration(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(R.id.time_start));
        assertTrue(((SeekBar) v(R.id.seekbar_player)).getProgress() > 0);
        click(R.id.playview);
        assertEquals(Status.PAUSED, player.getPlayState());
        click(R.id.playview);
        assertEquals(Status.PLAYING, player.getPlayState());
        drag(v(R.id.seekbar_player), v(R.id.seekbar_player).getWidth() / 2f);
        await(() -> true);
        assertTrue(player.getCurrentPosition() > 3000 && player.getCurrentPosition() < 5000);
        drag(v(R.id.iv_scroll), -80); // the playhead, 2 s back
        await(() -> true);
        assertTrue(player.getCurrentPosition() > 1000 && player.getCurrentPosition() < 3000);
        click(R.id.iv_decrease_bg_volume);
        assertEquals(Status.STOPPED, player.getPlayState());
        assertEquals("00:00", text(R.id.time_start));
    }

    @Test
    public void a12_resetRestoresDefaults() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        click(R.id.iv_decrease_bg_volume);
        click(R.id.rl_reset);
        confirm(R.id.dialog_confirm);
        assertFalse(v(R.id.iv_textloop).isSelected());
        assertFalse(v(R.id.iv_decrease_bg_volume).isSelected());
        assertFalse(v(R.id.rl_reset).getVisibility() == View.VISIBLE);
    }

    @Test
    public void a13_saveReturnsSettingsThatReopenRestores() {
        openLoaded(true, null);
        click(R.id.iv_textloop);
        AdvancedSetupState s = save();
        assertTrue(activity.isFinishing());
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
        confirm(R.id.dialog_cancel);
        click(R.id.rl_back);
        assertFalse(activity.isFinishing());
        confirm(R.id.dialog_confirm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a15_cancelLoadingFinishes() throws Exception {
        try (ServerSocket stalled = new ServerSocket(0)) { // music that never arrives
            musicUrl = "http://localhost:" + stalled.getLocalPort() + "/bgm.wav";
            open(true, null);
            ShadowDialog.getLatestDialog().cancel();
            await(() -> true);
            assertTrue(activity.isFinishing());
        }
        await(() -> true);
        assertEquals(0, waveCount());
    }

    /** Voice 2 s, gap 1 s, offset 1 s over 10 s of music: three repeats at 1, 4 and 7 s. */
    @Test
    public void loopCountAndPositions() {
        AdvancedSetupState s = new AdvancedSetupState();
        s.textLoop = true;
        s.bgmEnd = 10000;
        s.audioOffset = 1000;
        s.dividerDuration = 1000;
        assertEquals(1, AdvancedSetupPresenter.ttsCount(s, 2000, false));
        assertEquals(1, AdvancedSetupPresenter.ttsCount(s, 12000, true));
        assertEquals(3, AdvancedSetupPresenter.ttsCount(s, 2000, true));
        short[] out = AdvancedSetupPresenter.mix(s, filled(2000, 1000), 1000, new short[10000], 1000, 3);
        assertEquals(10000, out.length);
        for (int i = 0; i < out.length; i++) {
            assertEquals("at " + i, i % 3000 >= 1000 && i < 9000 ? 1000 : 0, out[i]);
        }
    }

    /** Music from 2 s, voice at +0.5 s: volumes, lowering under the voice, clipping, music looping. */
    @Test
    public void mixReadBackFromWav() throws Exception {
        AdvancedSetupState s = new AdvancedSetupState();
        s.bgmStart = 2000;
        s.bgmEnd = 4000;
        s.audioOffset = 500;
        s.ganVolume = 0.5f;
        s.decreaseVolume = true;
        short[] voice = filled(1000, 10000);
        short[] music = filled(2000, 16000); // 500 Hz: 0..2 s at 8000, 2..4 s at 16000
        Arrays.fill(music, 0, 1000, (short) 8000);
        String path = PathManager.getInstance().getCacheDir() + "rule.wav";
        AdvancedSetupPresenter.writeWav(path, AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1), 1000);
        SoundFile f = SoundFile.create(path);
        short[] pcm = f.getSamples();
        assertEquals(1000, f.getSampleRate());
        assertEquals(2000, pcm.length); // voice 5000 + music lowered 2400 from 0.5 to 1.5 s
        assertArrayEquals(new short[]{8000, 7400, 7400, 8000}, new short[]{pcm[499], pcm[500], pcm[1499], pcm[1500]});
        s.ganVolume = s.bgmVolume = 1f;
        s.decreaseVolume = false;
        s.audioOffset = 0;
        Arrays.fill(voice, (short) 30000);
        assertEquals(Short.MAX_VALUE, AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1)[0]);
        s.bgmEnd = 2400; // 0.4 s of music repeats under the 1 s voice
        Arrays.fill(voice, (short) 0);
        pcm = AdvancedSetupPresenter.mix(s, voice, 1000, music, 500, 1);
        assertEquals(1000, pcm.length);
        assertEquals(16000, pcm[999]);
    }

    private static short[] filled(int n, int value) {
        short[] a = new short[n];
        Arrays.fill(a, (short) value);
        return a;
    }
}
