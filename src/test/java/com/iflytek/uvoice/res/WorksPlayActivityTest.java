/*
 * Tests WorksPlayActivity end to end against the server TestServer starts on port 8090. The tests
 * cover loading details, playback control, favourites after login, repeat play, ring links with
 * polling, editing, export, moderation, sharing, help and cancelling a load. Every page is opened
 * through start(): it tears down the previous controller, registers a 60 s duration for the work's
 * audio URL, and waits for the name to show. waitFor advances the main looper's clock while it
 * polls. Login is simulated by setting the user in UserManager and then answering the login
 * screen's result.
 */
package com.iflytek.uvoice.res;

import static com.uvoice.video.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import com.iflytek.common.system.PathManager;
import com.iflytek.controlview.dialog.*;
import com.iflytek.domain.bean.*;
import com.iflytek.domain.user.UserManager;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.helper.*;
import com.iflytek.uvoice.http.result.RingH5UrlGenResult;
import com.iflytek.uvoice.http.result.user.User_works_qry_singleResult;
import com.iflytek.uvoice.user.LoginActivity;
import com.uvoice.video.R;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WorksPlayActivityTest {
    static final String BASE = "http://localhost:8090/";
    ActivityController<WorksPlayActivity> ctl;
    WorksPlayActivity act;
    ShadowActivity sh;

    @Before
    public void setUp() {
        TestServer.start();
        um().logout();
        // Cached works would otherwise leak into later tests. The cache directory must already
        // exist, because the listFiles result is iterated without a check.
        for (File f : new File(PathManager.getInstance().getCacheDir()).listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying the controller keeps only one page alive. start() calls
        // this as well, so a second open in the same test replaces the first page.
        if (ctl != null) ctl.pause().stop().destroy();
    }

    void open(String id, int type, String name) {
        start(new Intent().putExtra("works_id", id).putExtra("works_type", type), id, name);
    }

    // a work from a list (with is_ring, sensitive_level)
    void openListed(String json) throws Exception {
        // Passing the whole work under "works", instead of an id and a type, lets a test supply
        // list-only fields such as is_ring and sensitive_level.
        var w = new UserWorks();
        w.setType(2);
        w.parse(new JSONObject(json));
        start(new Intent().putExtra("works", w), w.getWorksId(), w.getWorksName());
    }

    void start(Intent i, String id, String name) {
        tearDown();
        // Every work's audio lasts 60000 ms for the shadow player. Later tests rely on this:
        // progress 50 lands at 00:30, and 61 s covers a whole play.
        TestServer.mediaInfo(BASE + "audio/" + id + ".wav", 60000);
        ctl = Robolectric.buildActivity(WorksPlayActivity.class, i).setup();
        sh = shadowOf(act = ctl.get());
        // A null name skips the wait, for tests that must act before the details arrive.
        if (name != null) waitFor(() -> name.equals(text(R.id.name)));
    }

    void waitFor(BooleanSupplier c) { waitFor(20, c); }

    // the clock moves step ms a round
    void waitFor(long step, BooleanSupplier c) {
        // Each round first moves the looper clock by step ms, so delayed posts such as poll timers
        // fire while waiting. A small step gives fine timing, and a large one reaches long delays
        // within TestServer's 10 s real-time limit.
        TestServer.await(() -> { idle(step); return c.getAsBoolean(); });
    }

    void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }
    UserManager um() { return UserManager.getInstance(); }
    View v(int id) { return act.findViewById(id); }
    String text(int id) { return ((TextView) v(id)).getText().toString(); }
    void click(int id) { v(id).performClick(); }
    Status state() { return PlayerHelper.getPlayerService().getPlayState(); }
    boolean playing() { return state() == Status.PLAYING; }
    Intent started() { return sh.getNextStartedActivity(); }
    Intent peek() { return sh.peekNextStartedActivity(); }
    String fav() { return text(work_play_left_text); }
    long now() { return android.os.SystemClock.uptimeMillis(); }
    Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * getDeclaredField only looks at the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    Object get(Object o, String n) throws Exception {
        var f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    ShadowActivity.IntentForResult forResult() {
        // The start for result may happen only after queued looper work runs, so the check polls
        // instead of reading the recorded start at once.
        waitFor(() -> sh.peekNextStartedActivityForResult() != null);
        return sh.getNextStartedActivityForResult();
    }

    // logs in on the login screen the page opened (request 51)
    void login(String phone) {
        var r = forResult();
        assertEquals(LoginActivity.class, shadowOf(r.intent).getIntentClass());
        assertEquals(51, r.requestCode);
        // The user is logged in before RESULT_OK comes back, so the page finds a logged-in user
        // when it continues the action that asked for login.
        um().login(phone);
        sh.receiveResult(r.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void openShowsDetailsThenPlays() throws Exception {
        open("1001", 1, "开业大吉");
        assertEquals("案例试听", text(title_text));
        assertTrue(text(panel_text).contains("全场八折"));
        waitFor(this::playing);
        // Work 2001 is cached under a different name. Opening it must first show the cached name,
        // and the server's answer must then overwrite the cache entry.
        WorksCache.save(new User_works_qry_singleResult(new JSONObject("{user_works:{works_id:'2001',"
                + "works_name:'缓存的彩铃',works_text:'缓存',audio_url:'" + BASE + "audio/2001.wav'}}")), "2001");
        open("2001", 2, "缓存的彩铃");
        assertEquals("作品详情", text(title_text));
        waitFor(() -> "我的彩铃".equals(WorksCache.getUserWorks("2001").user_works.getWorksName()));
    }

    @Test
    public void playPauseResumeSeekCompleteStop() {
        open("1002", 1, "双人对话");
        waitFor(this::playing);
        click(play);
        assertEquals(Status.PAUSED, state());
        click(play);
        assertTrue(playing());
        var bar = (SeekBar) v(seekbar);
        // Setting progress 50 and ending the touch performs the seek. With the 60 s audio, the
        // clock must read 00:30, which the 1 ms step catches exactly.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(1, () -> text(starttime).equals("00:30"));
        // Row 1 of the text panel has colour 0xff38a9f7 at 30 s and must return to 0xff333333
        // after playback stops.
        var row = (TextView) ((LinearLayout) v(panel_rows)).getChildAt(1);
        assertEquals(0xff38a9f7, row.getCurrentTextColor());
        // 31 s from 00:30 runs past the 60 s end, so completion must stop the player and reset the
        // bar and the clock to zero.
        idle(31000);
        assertEquals(Status.STOPPED, state());
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", text(starttime));
        assertEquals(0xff333333, row.getCurrentTextColor());
        // From STOPPED a click opens the source again, and a second click while it is still
        // OPENING stops it.
        click(play);
        assertEquals(Status.OPENING, state());
        click(play);
        assertEquals(Status.STOPPED, state());
    }

    @Test
    public void favouriteAfterLoginThenTakeBack() {
        open("1001", 1, "开业大吉");
        click(work_play_left);
        // The first favourite click sends the user to login. After login the favourite goes
        // through, the label changes, and an AskDialog appears.
        login("13900000003");
        assertEquals("已收藏", fav());
        waitFor(() -> dialog() instanceof AskDialog && dialog().isShowing());
        // logged out, the server refuses to take it back
        um().logout();
        // The label flips at once, before the server answers. The refusal then restores it and
        // shows the login toast.
        click(work_play_left);
        assertEquals("收藏", fav());
        waitFor(() -> "请先登录".equals(toast()));
        assertEquals("已收藏", fav());
        um().login("13900000003");
        click(work_play_left);
        waitFor(() -> act.getString(R.string.unstore_sample_success).equals(toast()));
        assertEquals("收藏", fav());
        click(title_back);
        // The default of 9 makes a missing extra fail the check; after the take-back the page must
        // report stored as 0.
        assertEquals(0, sh.getResultIntent().getIntExtra("stored", 9));
    }

    @Test
    public void repeatReplaysInForegroundAndBackground() {
        open("2003", 2, "付费作品");
        waitFor(this::playing);
        click(work_play_left);
        // With repeat on, 61 s passes the 60 s length, and a new current item must be playing.
        // This must also happen after ctl.pause() has sent the page to the background.
        assertEquals("已打开重复播放", toast());
        var first = PlayerHelper.getPlayerService().getCurrentItem();
        idle(61000);
        waitFor(this::playing);
        // The old value of first is evaluated before the assignment inside the argument, so the
        // next check compares against the second item.
        assertNotSame(first, first = PlayerHelper.getPlayerService().getCurrentItem());
        ctl.pause();
        idle(61000);
        waitFor(this::playing);
        assertNotSame(first, PlayerHelper.getPlayerService().getCurrentItem());
    }

    @Test
    public void repeatRefusedForUnpaidWorkOfNonVip() {
        open("2001", 2, "我的彩铃");
        click(work_play_left);
        // Work 2001 is unpaid and the user is not a VIP, so a warning shows and is gone within 1
        // s. After setVip(true), repeat turns on.
        assertEquals("仅付费作品支持循环播放功能", text(warning_message));
        idle(1000);
        assertEquals(View.GONE, v(warning_message).getVisibility());
        um().setVip(true);
        click(work_play_left);
        assertEquals("已打开重复播放", toast());
    }

    @Test
    public void ringLinkOpensAfterPolling() throws Exception {
        openListed("{works_id:'2001',works_name:'我的彩铃',is_ring:1}");
        click(work_play_right);
        long t0 = now();
        dialog().findViewById(dialog_confirm).performClick();
        // A 100 ms step moves the clock far enough to pass the 9 s mark well within TestServer's
        // 10 s real-time limit.
        waitFor(100, () -> peek() != null);
        // ready at the second poll: 5 s, then 4 s
        assertTrue(now() - t0 >= 9000);
        var h5 = started();
        assertEquals(CommonH5Activity.class, shadowOf(h5).getIntentClass());
        assertTrue(h5.getStringExtra("link_url").startsWith(BASE + "ring/"));
    }

    @Test
    public void ringPollGivesUpAfterFiveTries() throws Exception {
        open("2001", 2, "我的彩铃");
        // a link id that the stub never makes ready
        var gen = new RingH5UrlGenResult(new JSONObject("{gen_id:'none'}"));
        gen.code = "0000";
        long t0 = now();
        ((HttpCallback) get(get(act, "page"), "ringUrlCallback")).onResult(gen, 0);
        waitFor(100, () -> "网络出错，请稍候重试！".equals(toast()));
        // polls at 5, 9, 12, 14 and 15 s
        long dt = now() - t0;
        // The margin allows for the 100 ms step overshoot, and dt goes into the message so a
        // failure shows it. After giving up, no page may be started.
        assertTrue("" + dt, dt >= 15000 && dt < 18000);
        assertNull(peek());
    }

    @Test
    public void continueEditingWithSceneAndGoHome() throws Exception {
        open("1004", 1, "视频配音");
        click(create_btn);
        // Work 1004 only shows a WorksTipDialog and starts nothing. Work 1002 asks for
        // confirmation, then opens the server root for result, and that page must mention the
        // multi-speaker text.
        assertTrue(dialog() instanceof WorksTipDialog);
        assertNull(peek());
        open("1002", 1, "双人对话");
        click(create_btn);
        dialog().findViewById(dialog_confirm).performClick();
        assertEquals(BASE, forResult().intent.getDataString());
        var site = (java.net.HttpURLConnection) new java.net.URL(BASE).openConnection();
        assertEquals(200, site.getResponseCode());
        assertTrue(new String(site.getInputStream().readAllBytes(), "UTF-8").contains("多主播作品"));
        open("1003", 1, "促销场景");
        click(create_btn);
        var ed = forResult();
        // Work 1003 opens AdvancedSetupActivity with request code 10 and scene 5. Answering with
        // gohomepage=true makes the page finish and pass gohomepage on to its own caller.
        assertEquals(10, ed.requestCode);
        assertEquals(AdvancedSetupActivity.class, shadowOf(ed.intent).getIntentClass());
        assertEquals(5, ((Scene) ed.intent.getSerializableExtra("scene")).scene_no);
        sh.receiveResult(ed.intent, Activity.RESULT_OK, new Intent().putExtra("gohomepage", true));
        assertTrue(act.isFinishing());
        assertTrue(sh.getResultIntent().getBooleanExtra("gohomepage", false));
    }

    @Test
    public void exportAfterLoginThenScan() {
        open("1001", 1, "开业大吉");
        click(work_play_right);
        login("13900000007");
        var scan = forResult();
        // Export after login starts the scan action with request code 1. A RESULT_OK answer gives
        // the scan-success toast after 200 ms of looper time.
        assertEquals("com.iflytek.uvoice.action.SCAN_QRCODE", scan.intent.getAction());
        assertEquals(1, scan.requestCode);
        sh.receiveResult(scan.intent, Activity.RESULT_OK, null);
        idle(200);
        assertEquals(act.getString(R.string.qroutput_scan_success), toast());
    }

    @Test
    public void sensitiveCheckBlocksOrPasses() {
        open("2002", 2, "待审核作品");
        click(work_export);
        var tips = (BaseDialog) dialog();
        // Work 2002 is under review. Export shows dialog id 10, whose message contains a word from
        // the text, and back closes it. Share is blocked by a dialog and starts nothing, while
        // work 2001 shares normally.
        assertEquals(10, tips.getDialogId());
        assertTrue(((TextView) tips.findViewById(dialog_message)).getText().toString().contains("特价"));
        tips.onBackPressed();
        // idle(0) runs queued work without moving the clock, which is enough for the dismissal to
        // take effect.
        idle(0);
        assertFalse(tips.isShowing());
        click(title_share);
        assertTrue(dialog().isShowing());
        assertNull(peek());
        open("2001", 2, "我的彩铃");
        click(title_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void shareOpensShareSheet() {
        open("1001", 1, "开业大吉");
        click(title_share);
        // createChooser wraps the ACTION_SEND under EXTRA_INTENT, so the share text is read from
        // the inner intent.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("开业大吉 " + BASE + "audio/1001.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpOpensHelpPage() {
        open("1001", 1, null);
        click(help);
        var h = started();
        // The help link is the server root plus "help". Building the H5 activity from that intent
        // must show the title 帮助.
        assertEquals(BASE + "help", h.getStringExtra("link_url"));
        assertEquals("帮助", Robolectric.buildActivity(CommonH5Activity.class, h).setup().get().getTitle());
    }

    @Test
    public void moderationNoticeAndNoRingButton() throws Exception {
        // sensitive_level 1 shows the moderation notice and hides the ring button.
        openListed("{works_id:'2002',works_name:'待审核作品',sensitive_level:1}");
        assertEquals(View.VISIBLE, v(sensitive_text).getVisibility());
        assertEquals(View.GONE, v(work_play_right).getVisibility());
    }

    @Test
    public void cancellingLoadingCancelsRequest() throws Exception {
        // an unfinished request holds the one-thread stub; the answer waits
        var hold = new Socket("localhost", 8090);
        // A Content-Length of 9 with no body keeps the single-threaded server reading this socket
        // until the socket closes. The page's details request stalls behind it, and the loading
        // dialog stays up.
        hold.getOutputStream().write("POST /works_qry HTTP/1.1\r\nContent-Length: 9\r\n\r\n".getBytes());
        open("1001", 1, null);
        waitFor(() -> dialog() instanceof WaitingDialog && dialog().isShowing());
        dialog().onBackPressed();
        // Closing the socket frees the server, so the cancelled request's answer can come back.
        // 500 ms of real time and 500 ms of looper time give it that chance, and the empty name
        // proves the answer was dropped.
        hold.close();
        Thread.sleep(500);
        idle(500);
        assertEquals("", text(name));
        assertFalse(dialog().isShowing());
    }
}
