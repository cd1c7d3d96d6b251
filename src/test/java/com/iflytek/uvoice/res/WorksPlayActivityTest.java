package com.iflytek.uvoice.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.common.system.PathManager;
import com.iflytek.controlview.dialog.AskDialog;
import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.controlview.dialog.WaitingDialog;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.bean.UserWorks;
import com.iflytek.domain.user.UserManager;
import com.iflytek.musicplayer.AudioSource;
import com.iflytek.musicplayer.PlayerService;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.helper.PlayerHelper;
import com.iflytek.uvoice.helper.WorksCache;
import com.iflytek.uvoice.http.result.RingH5UrlGenResult;
import com.iflytek.uvoice.http.result.user.User_works_qry_singleResult;
import com.iflytek.uvoice.user.LoginActivity;
import com.uvoice.video.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WorksPlayActivityTest {
    private static final String BASE = "http://localhost:8090/";

    private ActivityController<WorksPlayActivity> controller;

    private WorksPlayActivity activity;

    @Before
    public void setUp() {
        TestServer.start();
        UserManager.getInstance().logout();
        for (File f : new File(PathManager.getInstance().getCacheDir()).listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(String id, int type, String name) {
        start(new Intent().putExtra("works_id", id).putExtra("works_type", type), id, name);
    }

    // A user work as a list passes it, with is_ring and sensitive_level.
    private void openListed(String json, String name) throws Exception {
        UserWorks works = new UserWorks();
        works.setType(2);
        works.parse(new JSONObject(json));
        start(new Intent().putExtra("works", works), works.getWorksId(), name);
    }

    private void start(Intent intent, String id, String name) {
        tearDown();
        TestServer.mediaInfo(BASE + "audio/" + id + ".wav", 60000);
        intent.setClass(RuntimeEnvironment.getApplication(), WorksPlayActivity.class);
        controller = Robolectric.buildActivity(WorksPlayActivity.class, intent).setup();
        activity = controller.get();
        if (name != null) {
            waitFor(() -> name.equals(text(R.id.name)));
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    // The clock moves on by stepMs each round.
    private static void waitFor(long stepMs, BooleanSupplier condition) {
        TestServer.await(() -> {
            idle(stepMs);
            return condition.getAsBoolean();
        });
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static PlayerService player() {
        return PlayerHelper.getPlayerService();
    }

    private boolean playing() {
        return player().getPlayState() == Status.PLAYING;
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private Intent started() {
        return shadow().getNextStartedActivity();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ShadowActivity.IntentForResult startedForResult() {
        waitFor(() -> shadow().peekNextStartedActivityForResult() != null);
        return shadow().getNextStartedActivityForResult();
    }

    // Logs in through the login screen that the page started (request 51).
    private void loginFromRequest(String phone) {
        ShadowActivity.IntentForResult login = startedForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(51, login.requestCode);
        UserManager.getInstance().login(phone);
        shadow().receiveResult(login.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void w1OpenShowsDetailsThenPlays() throws Exception {
        open("1001", 1, "开业大吉");
        assertEquals("案例试听", text(R.id.title_text));
        assertTrue(text(R.id.panel_text).contains("全场八折"));
        waitFor(this::playing);

        WorksCache.save(new User_works_qry_singleResult(new JSONObject("{user_works:{works_id:'2001',"
                + "works_name:'缓存的彩铃',works_text:'缓存',audio_url:'" + BASE + "audio/2001.wav'}}")), "2001");
        open("2001", 2, "缓存的彩铃");
        assertEquals("作品详情", text(R.id.title_text));
        waitFor(() -> "我的彩铃".equals(WorksCache.getUserWorks("2001").user_works.getWorksName()));
    }

    @Test
    public void w2PlayPauseResumeSeekCompleteStop() {
        open("1002", 1, "双人对话");
        waitFor(this::playing);
        click(R.id.play);
        assertEquals(Status.PAUSED, player().getPlayState());
        click(R.id.play);
        assertTrue(playing());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(1, () -> text(R.id.starttime).equals("00:30"));
        TextView row = (TextView) ((LinearLayout) activity.findViewById(R.id.panel_rows)).getChildAt(1);
        assertEquals(0xff38a9f7, row.getCurrentTextColor());

        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(Status.STOPPED, player().getPlayState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00", text(R.id.starttime));
        assertEquals(0xff333333, row.getCurrentTextColor());

        click(R.id.play);
        assertEquals(Status.OPENING, player().getPlayState());
        click(R.id.play);
        assertEquals(Status.STOPPED, player().getPlayState());
    }

    @Test
    public void w3FavouriteAfterLoginThenTakeBack() {
        open("1001", 1, "开业大吉");
        click(R.id.work_play_left);
        loginFromRequest("13900000003");
        assertEquals("已收藏", text(R.id.work_play_left_text));
        waitFor(() -> dialog() instanceof AskDialog && dialog().isShowing());

        // logged out, the server refuses to take it back
        UserManager.getInstance().logout();
        click(R.id.work_play_left);
        assertEquals("收藏", text(R.id.work_play_left_text));
        waitFor(() -> "请先登录".equals(toast()));
        assertEquals("已收藏", text(R.id.work_play_left_text));
        UserManager.getInstance().login("13900000003");
        click(R.id.work_play_left);
        waitFor(() -> activity.getString(R.string.unstore_sample_success).equals(toast()));
        assertEquals("收藏", text(R.id.work_play_left_text));
        click(R.id.title_back);
        assertEquals(0, shadow().getResultIntent().getIntExtra("stored", 9));
    }

    @Test
    public void w4RepeatReplaysInBackground() {
        open("2003", 2, "付费作品");
        waitFor(this::playing);
        click(R.id.work_play_left);
        assertEquals("已打开重复播放", toast());
        controller.pause();
        AudioSource first = player().getCurrentItem();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor(this::playing);
        assertNotSame(first, player().getCurrentItem());
    }

    @Test
    public void repeatRefusedForUnpaidWorkOfNonVip() {
        open("2001", 2, "我的彩铃");
        click(R.id.work_play_left);
        assertEquals("仅付费作品支持循环播放功能", text(R.id.warning_message));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.warning_message).getVisibility());

        UserManager.getInstance().setVip(true);
        click(R.id.work_play_left);
        assertEquals("已打开重复播放", toast());
    }

    @Test
    public void w5RingLinkOpensAfterPolling() throws Exception {
        openListed("{works_id:'2001',works_name:'我的彩铃',is_ring:1}", "我的彩铃");
        click(R.id.work_play_right);
        long start = SystemClock.uptimeMillis();
        dialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor(100, () -> shadow().peekNextStartedActivity() != null);
        // ready at the second poll: 5 s, then 4 s
        assertTrue(SystemClock.uptimeMillis() - start >= 9000);
        Intent h5 = started();
        assertEquals(CommonH5Activity.class.getName(), h5.getComponent().getClassName());
        assertTrue(h5.getStringExtra("link_url").startsWith(BASE + "ring/"));
    }

    @Test
    public void ringPollGivesUpAfterFiveTries() throws Exception {
        open("2001", 2, "我的彩铃");
        Field page = WorksPlayActivity.class.getDeclaredField("page");
        Field callback = WorksPlayView.class.getDeclaredField("ringUrlCallback");
        page.setAccessible(true);
        callback.setAccessible(true);
        // a link generated under an id that the stub never makes ready
        RingH5UrlGenResult gen = new RingH5UrlGenResult(new JSONObject("{gen_id:'none'}"));
        gen.code = "0000";
        long start = SystemClock.uptimeMillis();
        ((HttpCallback) callback.get(page.get(activity))).onResult(gen, 0);
        waitFor(100, () -> "网络出错，请稍候重试！".equals(toast()));
        // polls at 5, 9, 12, 14 and 15 s
        long elapsed = SystemClock.uptimeMillis() - start;
        assertTrue(String.valueOf(elapsed), elapsed >= 15000 && elapsed < 18000);
        assertNull(shadow().peekNextStartedActivity());
    }

    @Test
    public void w6ContinueEditingWithSceneAndGoHome() {
        open("1004", 1, "视频配音");
        click(R.id.create_btn);
        assertTrue(dialog() instanceof WorksTipDialog);
        assertNull(shadow().peekNextStartedActivity());
        open("1002", 1, "双人对话");
        click(R.id.create_btn);
        dialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(BASE, startedForResult().intent.getDataString());

        open("1003", 1, "促销场景");
        click(R.id.create_btn);
        ShadowActivity.IntentForResult editor = startedForResult();
        assertEquals(10, editor.requestCode);
        assertEquals(AdvancedSetupActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(5, ((Scene) editor.intent.getSerializableExtra("scene")).scene_no);

        shadow().receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("gohomepage", true));
        assertTrue(activity.isFinishing());
        assertTrue(shadow().getResultIntent().getBooleanExtra("gohomepage", false));
    }

    @Test
    public void w7ExportAfterLoginThenScan() {
        open("1001", 1, "开业大吉");
        click(R.id.work_play_right);
        loginFromRequest("13900000007");
        ShadowActivity.IntentForResult scan = startedForResult();
        assertEquals("com.iflytek.uvoice.action.SCAN_QRCODE", scan.intent.getAction());
        assertEquals(1, scan.requestCode);

        shadow().receiveResult(scan.intent, Activity.RESULT_OK, null);
        idle(200);
        assertEquals(activity.getString(R.string.qroutput_scan_success), toast());
    }

    @Test
    public void w8SensitiveCheckBlocksOrPasses() {
        open("2002", 2, "待审核作品");
        click(R.id.work_export);
        BaseDialog tips = (BaseDialog) dialog();
        assertEquals(10, tips.getDialogId());
        assertTrue(((TextView) tips.findViewById(R.id.dialog_message)).getText().toString().contains("特价"));
        tips.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(tips.isShowing());
        click(R.id.title_share);
        assertTrue(dialog().isShowing());
        assertNull(shadow().peekNextStartedActivity());

        open("2001", 2, "我的彩铃");
        click(R.id.title_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void w9ShareOpensShareSheet() {
        open("1001", 1, "开业大吉");
        click(R.id.title_share);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("开业大吉 " + BASE + "audio/1001.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void w10HelpOpensHelpPage() {
        open("1001", 1, null);
        click(R.id.help);
        Intent help = started();
        assertEquals(BASE + "help", help.getStringExtra("link_url"));
        assertEquals("帮助", Robolectric.buildActivity(CommonH5Activity.class, help).setup().get().getTitle());
    }

    @Test
    public void w11ModerationNoticeAndNoRingButton() throws Exception {
        openListed("{works_id:'2002',works_name:'待审核作品',sensitive_level:1}", "待审核作品");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensitive_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.work_play_right).getVisibility());
    }

    @Test
    public void w12CancellingLoadingCancelsRequest() throws Exception {
        // a request that never sends its body holds the stub (one thread), so the page's answer waits
        Socket hold = new Socket("localhost", 8090);
        hold.getOutputStream().write("POST /works_qry HTTP/1.1\r\nContent-Length: 9\r\n\r\n".getBytes());
        open("1001", 1, null);
        waitFor(() -> dialog() instanceof WaitingDialog && dialog().isShowing());
        dialog().cancel();
        hold.close();
        Thread.sleep(500);
        idle(500);
        assertEquals("", text(R.id.name));
        assertFalse(dialog().isShowing());
    }
}
