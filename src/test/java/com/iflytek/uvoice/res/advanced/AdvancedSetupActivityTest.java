/*
 * Robolectric tests that drive AdvancedSetupActivity from the intent it is opened with, through
 * clicks and drags on its views, to the settings it returns, and that check the presenter's static
 * loop-count and mixing helpers on small sample arrays. Each UI test sets the fields url and saved
 * as needed, then calls open or load to build the activity. The helpers click, drag, idle and
 * await advance the paused main looper, so queued UI work runs between steps. save presses the
 * save button and reads back the AdvancedSetupState the activity returns as its result.
 */
package com.iflytek.uvoice.res.advanced;

import static org.junit.Assert.*;
import static com.iflytek.uvoice.res.advanced.AdvancedSetupPresenter.*;
import static com.uvoice.video.R.id.*;
import static com.iflytek.musicplayer.state.Status.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.iflytek.common.system.PathManager;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.domain.bean.*;
import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.helper.PlayerHelper;
import com.iflytek.uvoice.res.synth.SynthIntentFactory;
import com.uvoice.video.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSetupActivityTest {
    /**
     * Kept so tearDown can pause, stop and destroy the current activity; open calls tearDown
     * first, so a test can reopen the screen without two activities alive.
     */
    private ActivityController<AdvancedSetupActivity> ctl;
    private AdvancedSetupActivity a;
    private String url = "http://localhost:8090/bgm/bgm1.wav"; // null: no music
    /**
     * Set from save() to reopen the screen with those settings; otherwise null goes into the
     * intent.
     */
    private AdvancedSetupState saved;

    @Before public void setUp() {
        TestServer.start();
        // The static flag outlives a single test, so it is reset here to let each test start with
        // the work note not yet closed.
        AdvancedSetupState.workNoteClosed = false;
    }

    @After public void tearDown() { if (ctl != null) ctl.pause().stop().destroy(); }

    // at rate 100 the voice repeats within the 8 s music
    private void open() {
        tearDown();
        var info = new SynthInfo();
        info.speaking_rate = "100";
        info.speaking_text = "本店今日开业，全场八折，欢迎光临。";
        var bgm = new BgMusic();
        bgm.music_name = "轻快钢琴";
        bgm.audio_url = url;
        // Music is passed only when url is non-null, and saved settings go in as given; setup()
        // takes the activity through create, start, resume and visible.
        a = (ctl = Robolectric.buildActivity(AdvancedSetupActivity.class, SynthIntentFactory.createIntent(RuntimeEnvironment
                .getApplication(), info, null, url != null ? bgm : null, 100, "1001", "开业大吉", saved, null, null)).setup()).get();
    }

    private void load() {
        open();
        // open alone does not wait, which cancelLoadingFinishes needs; load waits until tv_tts_end
        // shows text before any assertion.
        await(() -> !text(tv_tts_end).isEmpty());
    }

    private static void await(BooleanSupplier c) {
        // Each poll moves the paused main looper forward 20 ms, so posted UI work and delayed
        // callbacks run before the condition is checked again.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return c.getAsBoolean();
        });
    }

    private View v(int id) { // else in the latest dialog
        View x = a.findViewById(id);
        return x != null ? x : ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void click(int... ids) {
        for (int id : ids) {
            // Idling after each click lets dialogs and posted updates appear before the next id is
            // looked up, as click(rl_reset, dialog_confirm) needs.
            v(id).performClick();
            idle();
        }
    }

    private static void drag(View w, float dx) {
        for (int act : new int[]{0, 2, 1}) // down, move, up
            w.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, act == 0 ? 0 : dx, 5, 0));
        idle();
    }

    private AdvancedSetupState save() {
        click(tv_save);
        // The result code is checked before the extra is read, so a failed save shows up as a
        // wrong code rather than a null state.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return (AdvancedSetupState) shadowOf(a).getResultIntent().getSerializableExtra("advanced_state");
    }

    private String text(int id) { return "" + ((TextView) v(id)).getText(); }
    private int vis(int id) { return v(id).getVisibility(); }
    /**
     * Children of ll_audio_wave are counted: one per voice waveform and one per gap, so a loop of
     * two voices gives 3.
     */
    private int waves() { return ((ViewGroup) v(ll_audio_wave)).getChildCount(); }

    @Test public void openShowsTracksVolumesAndGuide() {
        load();
        assertEquals(1, waves());
        assertEquals("轻快钢琴 00:08", text(tv_bgmusic_name) + " " + text(tv_bgmusic_dur));
        // The music volume bar opens at 50 of its range.
        assertEquals(50, ((SeekBar) v(seekbar_bgmusic_volume)).getProgress());
        assertTrue(((SeekBar) v(seekbar_player)).getMax() > 0);
        assertEquals(View.VISIBLE, vis(iv_guide1));
    }

    @Test public void helpShowsGuideAgain() {
        load();
        // Going through the four guide images hides them and stores advance_help as false; the
        // help button shows the first image again.
        click(iv_guide1, iv_guide2, iv_guide3, iv_guide4);
        assertEquals(View.GONE, vis(iv_guide4));
        assertFalse(SharedPrefUtil.getPreferences(a, "common_sp_name").getBoolean("advance_help", true));
        click(iv_help);
        assertEquals(View.VISIBLE, vis(iv_guide1));
    }

    @Test public void closedNoteStaysClosed() {
        url = null;
        load();
        click(btn_close);
        // Reopening builds a new activity, so the note stays hidden only through the closed state
        // that outlives the first one.
        load();
        assertEquals(View.GONE, vis(create_work_note_layout));
    }

    @Test public void pickRemoveMusicAndRejectNonWav() throws Exception {
        url = null;
        load();
        // A file that is not WAV audio is refused with the error toast, and no music is set.
        pick(Uri.fromFile(new File("pom.xml")));
        assertEquals(a.getString(R.string.advancedsetup_bgmusic_error), ShadowToast.getTextOfLatestToast());
        var doc = Uri.parse("content://com.android.providers.media.documents/document/audio%3A42"); // as the picker hands it
        var cr = shadowOf(a.getContentResolver());
        cr.registerInputStream(doc, new java.io.FileInputStream("stubs/bgm/bgm1.wav"));
        // The cursor answers every column with the same name, so the activity reads "钢琴.wav" as
        // the file's display name.
        cr.setCursor(doc, new org.robolectric.fakes.BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int i) { return "钢琴.wav"; }
            public void close() { }
        });
        pick(doc);
        assertEquals(View.INVISIBLE, vis(tv_select_bgmusic));
        assertEquals("钢琴.wav", text(tv_bgmusic_name));
        click(rl_select_bgmusic);
        ((ViewGroup) v(dialog_list)).getChildAt(1).performClick();
        idle();
        assertEquals(View.VISIBLE, vis(tv_select_bgmusic));
    }

    private void pick(Uri file) {
        click(rl_select_bgmusic);
        var p = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", p.getAction() + " " + p.getType());
        // Hands the picked Uri back as an OK result, as the system picker would.
        shadowOf(a).receiveResult(p, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    // 36 px is 1 s of the 8 s music; start >= 0, end <= 8 s, selection >= 1 s
    @Test public void handlesTrimMusicWithinLimits() {
        load();
        View l = v(rl_bgmusic_left_drag), r = v(rl_bgmusic_right_drag);
        assertTrue(l.getLeft() >= 0 && r.getRight() <= a.getWindow().getDecorView().getWidth());
        assertEquals(r.getLayoutParams().width, r.getWidth());
        // Dragging past 0 clamps the start at 00:00; 36 px right then gives 00:01. Moving the
        // right handle 72 px back takes 2 s off 8 s, which gives 00:06.
        drag(l, -100);
        assertEquals("00:00", text(tv_bgmusic_start));
        drag(l, 36);
        assertEquals("00:01", text(tv_bgmusic_start));
        drag(r, -72);
        assertEquals("00:06", text(tv_bgmusic_end));
        drag(r, 100);
        // The right handle, dragged 100 px past the end, stops at 8 s; the left one, dragged 1000
        // px, stops MIN_SELECTION short of it, within 25 ms.
        drag(l, 1000);
        var s = save();
        assertEquals(8000, s.bgmEnd);
        assertEquals(MIN_SELECTION, s.bgmEnd - s.bgmStart, 25);
    }

    // from the selection's start to its end less the voice
    @Test public void moveVoiceWithinLimits() throws Exception {
        load();
        // Each arrow click moves the voice by 1 s, and the left arrow cannot go below 00:00.
        click(iv_audio_right_move);
        assertEquals("00:01", text(tv_tts_start));
        click(iv_audio_left_move);
        assertEquals("00:00", text(tv_tts_start));
        var au = v(ll_audio);
        drag(au, 40);
        drag(au, -1000);
        assertEquals("00:00", text(tv_tts_start));
        drag(au, 1000);
        // Dragged far right, the voice ends at the music's 8 s, so its offset is 8000 less the
        // voice's duration read from the cached WAV.
        assertEquals(8000 - SoundFile.create(cache("advanced_voice.wav")).getDuration(), save().audioOffset, 25);
    }

    @Test public void volumeBars() {
        load();
        SeekBar gan = (SeekBar) v(seekbar_gan_volume), bgm = (SeekBar) v(seekbar_bgmusic_volume);
        // A quarter of the width puts the voice bar below 50, and the last pixel puts the music
        // bar above 90; the saved volumes are each progress divided by 100.
        drag(gan, gan.getWidth() / 4f);
        drag(bgm, bgm.getWidth() - 1);
        assertTrue(gan.getProgress() < 50 && bgm.getProgress() > 90);
        var s = save();
        assertEquals(gan.getProgress() / 100f, s.ganVolume, 0);
        assertEquals(bgm.getProgress() / 100f, s.bgmVolume, 0);
    }

    @Test public void textLoopRepeatsVoice() throws Exception {
        load();
        click(iv_textloop);
        assertEquals(3, waves()); // voice, gap, voice
        click(iv_textloop);
        assertEquals(1, waves());
        // a rebuild hands a new voice to the reused waveforms too
        var s = SoundFile.create(cache("advanced_voice.wav"));
        // The layout is rebuilt directly with a freshly read SoundFile, and the first child's
        // soundFile field is read by reflection to check it is that same object.
        a.layoutTtsWaveforms(true, 2, 50, 0, 10, 0, s);
        assertSame(s, ReflectionHelpers.getField(((ViewGroup) v(ll_audio_wave)).getChildAt(0), "soundFile"));
    }

    @Test public void gapMinusPlusWithinBounds() {
        load();
        click(iv_textloop);
        assertEquals("2s", text(tv_devide));
        // With the loop on, the gap starts at 2s. Three minus clicks stop at the 1s floor, and
        // twelve plus clicks stop at 10s, saved as 10000 ms.
        click(iv_sub_devide, iv_sub_devide, iv_sub_devide);
        assertEquals("1s", text(tv_devide));
        assertEquals(3, waves()); // still two voices: the gap drawn 1 s wide
        assertEquals(36, ((ViewGroup) v(ll_audio_wave)).getChildAt(1).getWidth());
        for (int i = 0; i < 12; i++) click(iv_add_devide);
        assertEquals("10s", text(tv_devide));
        assertEquals(10000, save().dividerDuration);
    }

    @Test public void lowerMusicUnderVoice() {
        load();
        click(iv_decrease_bg_volume);
        assertTrue(v(iv_decrease_bg_volume).isSelected());
        assertTrue(save().decreaseVolume);
    }

    @Test public void previewPlayPauseSeekStopOnChange() throws Exception {
        var mix = cache(MIX_FILE);
        TestServer.mediaInfo(mix, 8000);
        var p = PlayerHelper.getPlayerService();
        load();
        var bar = (SeekBar) v(seekbar_player);
        click(playview);
        // Preview starts from playview; the wait ends once the player service reports PLAYING.
        await(() -> p.getPlayState() == PLAYING);
        assertEquals(8000, SoundFile.create(mix).getDuration(), 1);
        // Another 1.1 s of looper time moves the elapsed label to 00:01 and the bar past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(time_start));
        assertTrue(bar.getProgress() > 0);
        click(playview);
        assertEquals(PAUSED, p.getPlayState());
        click(playview);
        assertEquals(PLAYING, p.getPlayState());
        // Touching the middle of the bar seeks to about 4000 ms of the 8000 ms mix.
        drag(bar, bar.getWidth() / 2f);
        assertEquals(4000, p.getCurrentPosition(), 999);
        drag(v(iv_scroll), -80); // the playhead, 2 s back
        assertEquals(2000, p.getCurrentPosition(), 999);
        click(iv_decrease_bg_volume);
        // Changing a setting during preview stops the player and resets the elapsed time to 00:00.
        assertEquals(STOPPED, p.getPlayState());
        assertEquals("00:00", text(time_start));
    }

    @Test public void resetRestoresDefaults() {
        load();
        // Reset asks for confirmation; once confirmed, both toggles are cleared and the reset
        // button is hidden.
        click(iv_textloop, iv_decrease_bg_volume, rl_reset, dialog_confirm);
        assertFalse(v(iv_textloop).isSelected() || v(iv_decrease_bg_volume).isSelected());
        assertNotEquals(View.VISIBLE, vis(rl_reset));
    }

    @Test public void saveReturnsSettingsReopenRestores() {
        load();
        click(iv_textloop);
        saved = save();
        assertTrue(a.isFinishing());
        load();
        // Reopening with the saved state restores the loop, its three waveform children and the
        // reset button.
        assertTrue(v(iv_textloop).isSelected());
        assertEquals(3, waves());
        assertEquals(View.VISIBLE, vis(rl_reset));
    }

    @Test public void backAsksOnlyWithChanges() {
        load();
        click(rl_back);
        assertTrue(a.isFinishing());
        load();
        click(iv_decrease_bg_volume);
        // After a change, the back key opens a dialog; cancel keeps the activity, and rl_back asks
        // again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(dialog_cancel, rl_back);
        assertFalse(a.isFinishing());
        click(dialog_confirm);
        assertTrue(a.isFinishing());
    }

    @Test public void cancelLoadingFinishes() throws Exception {
        try (var stalled = new ServerSocket(0)) { // music that never arrives
            url = "http://localhost:" + stalled.getLocalPort() + "/bgm.wav";
            open();
            // open is used without load because loading never ends; back on the loading dialog
            // finishes the activity.
            ShadowDialog.getLatestDialog().onBackPressed(); // the back key
            idle();
            assertTrue(a.isFinishing());
        }
        idle();
        // After the stalled socket closes and the looper idles, no waveform has been added.
        assertEquals(0, waves());
    }

    // voice 2 s, gap 1 s, offset 1 s over 10 s of music: three repeats at 1, 4 and 7 s
    @Test public void loopCountAndPositions() {
        var s = new AdvancedSetupState();
        s.textLoop = true;
        s.bgmEnd = 10000;
        s.audioOffset = s.dividerDuration = 1000;
        // Without the loop, one voice; a 12000 ms voice does not fit in 10000 ms, so also one. A
        // 2000 ms voice with a 1000 ms gap starts at 1000, 4000 and 7000; a fourth at 10000 would
        // pass the end.
        assertEquals(1, ttsCount(s, 2000, false));
        assertEquals(1, ttsCount(s, 12000, true));
        assertEquals(3, ttsCount(s, 2000, true));
        var out = mix(s, filled(2000, 1000), 1000, new short[10000], 1000, 3);
        assertEquals(10000, out.length);
        for (int i = 0; i < out.length; i++)
            assertEquals("at " + i, i % 3000 >= 1000 && i < 9000 ? 1000 : 0, out[i]);
    }

    // music from 2 s, voice at +0.5 s: volumes, lowering under the voice, clipping, music looping
    @Test public void mixReadBackFromWav() throws Exception {
        var s = new AdvancedSetupState();
        s.bgmStart = 2000;
        s.bgmEnd = 4000;
        s.audioOffset = 500;
        s.ganVolume = 0.5f;
        s.decreaseVolume = true;
        var music = filled(2000, 16000); // 500 Hz: 0..2 s at 8000, 2..4 s at 16000
        Arrays.fill(music, 0, 1000, (short) 8000);
        var path = cache("rule.wav");
        // Written as a 1000 Hz WAV and read back through SoundFile, so the check covers the file
        // format as well as the mix.
        writeWav(path, mix(s, filled(1000, 10000), 1000, music, 500, 1), 1000);
        var f = SoundFile.create(path);
        var pcm = f.getSamples();
        assertEquals(1000, f.getSampleRate());
        assertEquals(2000, pcm.length); // voice 5000 + music lowered 2400 from 0.5 to 1.5 s
        assertArrayEquals(new short[]{8000, 7400, 7400, 8000}, new short[]{pcm[499], pcm[500], pcm[1499], pcm[1500]});
        s.ganVolume = s.bgmVolume = 1f;
        s.decreaseVolume = false;
        s.audioOffset = 0;
        // 30000 of voice plus music would pass the 16-bit range, so the sum is clipped to
        // Short.MAX_VALUE.
        assertEquals(Short.MAX_VALUE, mix(s, filled(1000, 30000), 1000, music, 500, 1)[0]);
        s.bgmEnd = 2400; // 0.4 s of music repeats under the 1 s voice
        pcm = mix(s, new short[1000], 1000, music, 500, 1);
        assertEquals(1000, pcm.length);
        assertEquals(16000, pcm[999]);
    }

    /**
     * A condition that is already true makes await run a single 20 ms step of the looper.
     */
    private static void idle() { await(() -> true); }
    /**
     * Joined by plain concatenation, so the cache directory string must end with a separator for
     * the file to land inside it.
     */
    private static String cache(String f) { return PathManager.getInstance().getCacheDir() + f; }

    private static short[] filled(int n, int v) {
        short[] x = new short[n];
        Arrays.fill(x, (short) v);
        return x;
    }
}
