package com.iflytek.uvoice.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.iflytek.controlview.dialog.AskDialog;
import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.controlview.dialog.WaitingDialog;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.bean.SynthInfo;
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

import java.lang.reflect.Field;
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
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(String id, int type, String name) {
        tearDown();
        TestServer.mediaInfo(BASE + "audio/" + id + ".wav", 60000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorksPlayActivity.class)
                .putExtra("works_id", id).putExtra("works_type", type);
        controller = Robolectric.buildActivity(WorksPlayActivity.class, intent).setup();
        activity = controller.get();
        if (name != null) {
            waitFor(() -> name.equals(text(R.id.name)));
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    // Runs the main looper, the clock moving on by stepMs each round, until the condition holds.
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

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Logs in through the login screen that the page started (request 51).
    private void loginFromRequest(String phone) {
        ShadowActivity.IntentForResult login = shadow().getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(51, login.requestCode);
        UserManager.getInstance().login(phone);
        shadow().receiveResult(login.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void w1OpenShowsDetailsThenPlays() throws Exception {
        open("1001", 1, "开业大吉");
        assertEquals("案例试听", text(R.id.title_text));
        assertEquals("轻快钢琴", text(R.id.bgmusic));
        assertTrue(text(R.id.panel_text).contains("全场八折"));
        waitFor(() -> player().getPlayState() == Status.PLAYING);
        assertEquals(BASE + "audio/1001.wav", player().getCurrentItem().getPath());
        assertNotNull(WorksCache.getWorks("1001"));

        WorksCache.save(new User_works_qry_singleResult(new JSONObject(
                "{user_works:{works_name:'缓存的彩铃',works_text:'缓存',audio_url:'" + BASE + "audio/2001.wav'}}")),
                "2001");
        open("2001", 2, "缓存的彩铃");
        assertEquals("作品详情", text(R.id.title_text));
        waitFor(() -> "我的彩铃".equals(WorksCache.getUserWorks("2001").user_works.getWorksName()));
    }

    @Test
    public void w2PlayPauseResumeSeekCompleteStop() {
        open("1002", 1, "双人对话");
        waitFor(() -> player().getPlayState() == Status.PLAYING);
        click(R.id.play);
        assertEquals(Status.PAUSED, player().getPlayState());
        click(R.id.play);
        assertEquals(Status.PLAYING, player().getPlayState());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(1, () -> text(R.id.starttime).equals("00:30"));
        assertEquals("01:00", text(R.id.endtime));
        assertEquals(50, seekBar.getProgress());
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.panel_rows);
        TextView second = (TextView) rows.getChildAt(1).findViewById(R.id.row_text);
        assertEquals(0xff38a9f7, second.getCurrentTextColor());

        idle(31000);
        assertEquals(Status.STOPPED, player().getPlayState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00", text(R.id.starttime));
        assertEquals(0xff333333, second.getCurrentTextColor());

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
        assertEquals(activity.getString(R.string.store_sample_success),
                ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());

        click(R.id.work_play_left);
        waitFor(() -> activity.getString(R.string.unstore_sample_success).equals(toast()));
        assertEquals("收藏", text(R.id.work_play_left_text));
        activity.finish();
        assertEquals(0, shadow().getResultIntent().getIntExtra("stored", 9));
    }

    @Test
    public void failedStoreRestoresState() {
        UserManager.getInstance().login("13900000004");
        open("9999", 1, null);
        waitFor(() -> "作品不存在".equals(toast()));
        click(R.id.work_play_left);
        assertEquals("已收藏", text(R.id.work_play_left_text));
        waitFor(() -> "收藏".equals(text(R.id.work_play_left_text)));
        activity.finish();
        assertEquals(-1, shadow().getResultIntent().getIntExtra("stored", 9));
    }

    @Test
    public void failedUnstoreRestoresState() {
        UserManager.getInstance().login("13900000005");
        open("1001", 1, "开业大吉");
        click(R.id.work_play_left);
        waitFor(() -> dialog() instanceof AskDialog);
        UserManager.getInstance().logout();
        click(R.id.work_play_left);
        assertEquals("收藏", text(R.id.work_play_left_text));
        waitFor(() -> "请先登录".equals(toast()));
        assertEquals("已收藏", text(R.id.work_play_left_text));
    }

    @Test
    public void w4RepeatReplaysInBackground() {
        open("2003", 2, "付费作品");
        waitFor(() -> player().getPlayState() == Status.PLAYING);
        click(R.id.work_play_left);
        assertEquals("已打开重复播放", toast());
        controller.pause();
        AudioSource first = player().getCurrentItem();
        idle(61000);
        waitFor(() -> player().getPlayState() == Status.PLAYING);
        assertNotSame(first, player().getCurrentItem());
        controller.resume();
    }

    @Test
    public void repeatRefusedForUnpaidWorkOfNonVip() {
        open("2001", 2, "我的彩铃");
        click(R.id.work_play_left);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_message).getVisibility());
        assertEquals("仅付费作品支持循环播放功能", text(R.id.warning_message));
        assertNull(toast());
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.warning_message).getVisibility());

        UserManager.getInstance().setVip(true);
        click(R.id.work_play_left);
        assertEquals("已打开重复播放", toast());
    }

    @Test
    public void w5RingLinkOpensAfterPolling() {
        open("2001", 2, "我的彩铃");
        assertEquals("设彩铃", text(R.id.work_play_right_text));
        click(R.id.work_play_right);
        long start = SystemClock.uptimeMillis();
        dialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor(100, () -> shadow().peekNextStartedActivity() != null);
        // ready at the second poll: 5 s, then 4 s
        assertTrue(SystemClock.uptimeMillis() - start >= 9000);
        Intent h5 = shadow().getNextStartedActivity();
        assertEquals(CommonH5Activity.class.getName(), h5.getComponent().getClassName());
        assertTrue(h5.getStringExtra("link_url").startsWith(BASE + "ring/"));
        assertEquals("设彩铃", h5.getStringExtra("title"));
    }

    @Test
    public void ringPollGivesUpAfterFiveTries() throws Exception {
        open("2001", 2, "我的彩铃");
        Field pageField = WorksPlayActivity.class.getDeclaredField("page");
        pageField.setAccessible(true);
        Field callbackField = WorksPlayView.class.getDeclaredField("ringUrlCallback");
        callbackField.setAccessible(true);
        // a generated link that the stub never makes ready
        RingH5UrlGenResult gen = new RingH5UrlGenResult(new JSONObject("{gen_id:'none'}"));
        gen.code = "0000";
        long start = SystemClock.uptimeMillis();
        ((HttpCallback) callbackField.get(pageField.get(activity))).onResult(gen, 0);
        waitFor(100, () -> "网络出错，请稍候重试！".equals(toast()));
        // polls at 5, 9, 12, 14 and 15 s
        long elapsed = SystemClock.uptimeMillis() - start;
        assertTrue(String.valueOf(elapsed), elapsed >= 15000 && elapsed < 18000);
        assertNull(shadow().peekNextStartedActivity());
    }

    @Test
    public void w6ContinueEditingWithSceneAndGoHome() {
        open("1003", 1, "促销场景");
        click(R.id.create_btn);
        waitFor(() -> shadow().peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult editor = shadow().getNextStartedActivityForResult();
        assertEquals(10, editor.requestCode);
        assertEquals(AdvancedSetupActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(5, ((Scene) editor.intent.getSerializableExtra("scene")).scene_no);
        assertEquals("周末促销，买一送一。",
                ((SynthInfo) editor.intent.getSerializableExtra("synthinfo")).speaking_text);
        assertEquals(1, editor.intent.getIntExtra("fromtype", 0));

        shadow().receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("gohomepage", true));
        assertTrue(activity.isFinishing());
        assertTrue(shadow().getResultIntent().getBooleanExtra("gohomepage", false));
    }

    @Test
    public void continueEditingRefusedForType3AndMultiSpeaker() {
        open("1004", 1, "视频配音");
        click(R.id.create_btn);
        assertTrue(dialog() instanceof WorksTipDialog && dialog().isShowing());
        assertNull(shadow().peekNextStartedActivityForResult());

        open("1002", 1, "双人对话");
        click(R.id.create_btn);
        assertTrue(dialog() instanceof AskDialog);
        dialog().findViewById(R.id.dialog_confirm).performClick();
        Intent web = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(BASE, web.getDataString());
    }

    @Test
    public void w7ExportAfterLoginThenScan() {
        open("1001", 1, "开业大吉");
        click(R.id.work_play_right);
        loginFromRequest("13900000007");
        waitFor(() -> shadow().peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadow().getNextStartedActivityForResult();
        assertEquals("com.iflytek.uvoice.action.SCAN_QRCODE", scan.intent.getAction());
        assertEquals(1, scan.requestCode);
        assertTrue(scan.intent.getStringExtra("audio_url").startsWith(BASE + "audio/"));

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
        assertEquals("导出失败", ((TextView) tips.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(((TextView) tips.findViewById(R.id.dialog_message)).getText().toString().contains("特价"));
        tips.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(tips.isShowing());
        click(R.id.title_share);
        assertEquals(10, ((BaseDialog) dialog()).getDialogId());
        assertNull(shadow().peekNextStartedActivity());

        open("2001", 2, "我的彩铃");
        click(R.id.title_share);
        assertEquals(Intent.ACTION_CHOOSER, shadow().getNextStartedActivity().getAction());
    }

    @Test
    public void w9ShareOpensShareSheet() {
        open("1001", 1, "开业大吉");
        click(R.id.title_share);
        Intent chooser = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("开业大吉 " + BASE + "audio/1001.wav", text);
    }

    @Test
    public void w10HelpOpensHelpPage() {
        open("1001", 1, null);
        click(R.id.title_help);
        Intent help = shadow().getNextStartedActivity();
        assertEquals(BASE + "help", help.getStringExtra("link_url"));
        Activity page = Robolectric.buildActivity(CommonH5Activity.class, help).setup().get();
        assertEquals("帮助", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void w11ModerationNoticeAndNoRingButton() {
        open("2002", 2, "待审核作品");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensitive_text).getVisibility());
        assertTrue(text(R.id.sensitive_text).contains("审核"));
        assertEquals(View.GONE, activity.findViewById(R.id.work_play_right).getVisibility());
    }

    @Test
    public void w12CancellingLoadingCancelsRequest() throws Exception {
        open("1001", 1, null);
        waitFor(() -> dialog() instanceof WaitingDialog && dialog().isShowing());
        dialog().cancel();
        Thread.sleep(500);
        idle(1000);
        assertEquals("", text(R.id.name));
        assertNull(toast());
    }
}
