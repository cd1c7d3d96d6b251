/*
 * Shows one voice work on a page that plays its audio, tracks progress and offers favourite,
 * repeat, export, share, ring-tone and re-edit actions, with the choice depending on the work's
 * type. loadData passes a task to WorksCache.runAsync that swaps in a cached copy of the work and
 * then messages handleMessage. handleMessage binds the views, builds a single- or multi-speaker
 * panel, starts playback and fetches fresh details. Replies for details, the favourite query,
 * store and unstore all arrive at one onResult and are told apart by comparing the reply's request
 * with the field holding each outstanding request. Playback goes through the shared PlayerService,
 * and the onPlay callbacks drive the button, the seek bar and a ProgressTimer that ticks every 500
 * ms.
 */
package com.iflytek.uvoice.res;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.common.system.BrowserHelper;
import com.iflytek.common.system.PathManager;
import com.iflytek.common.util.Md5Util;
import com.iflytek.common.util.SharedPrefUtil;
import com.iflytek.common.util.StrUtil;
import com.iflytek.common.util.ToastUtil;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.commonbizhelper.TextHelper;
import com.iflytek.controlview.dialog.AskDialog;
import com.iflytek.controlview.dialog.BaseDialog;
import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.Prog;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.bean.Speaker;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.domain.bean.UserWorks;
import com.iflytek.domain.result.CommonResult;
import com.iflytek.domain.user.UserManager;
import com.iflytek.musicplayer.AudioSource;
import com.iflytek.musicplayer.PlayerService;
import com.iflytek.musicplayer.state.Status;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.network.http.HttpResult;
import com.iflytek.uvoice.create.synth.Synthesizer;
import com.iflytek.uvoice.helper.PlayerHelper;
import com.iflytek.uvoice.helper.SensitiveDialog;
import com.iflytek.uvoice.helper.StatsHelper;
import com.iflytek.uvoice.helper.SunflowerHelper;
import com.iflytek.uvoice.helper.WorksCache;
import com.iflytek.uvoice.http.request.RingRequest;
import com.iflytek.uvoice.http.request.RingUrlGenRequest;
import com.iflytek.uvoice.http.request.RingUrlGetRequest;
import com.iflytek.uvoice.http.request.SceneQueryRequest;
import com.iflytek.uvoice.http.request.SceneRequest;
import com.iflytek.uvoice.http.request.WorksRequest;
import com.iflytek.uvoice.http.request.user.FavoriteQueryRequest;
import com.iflytek.uvoice.http.request.user.StoreRequest;
import com.iflytek.uvoice.http.request.user.UnstoreRequest;
import com.iflytek.uvoice.http.request.user.UserWorksRequest;
import com.iflytek.uvoice.http.result.RingH5UrlGenResult;
import com.iflytek.uvoice.http.result.RingH5UrlGetResult;
import com.iflytek.uvoice.http.result.SceneQry2Result;
import com.iflytek.uvoice.http.result.WorksQryResult;
import com.iflytek.uvoice.http.result.config.AppBaseConfigResult;
import com.iflytek.uvoice.http.result.user.User_favorite_qryResult;
import com.iflytek.uvoice.http.result.user.User_works_qry_singleResult;
import com.iflytek.uvoice.nav.Navigator;
import com.iflytek.uvoice.res.synth.SynthIntentFactory;
import com.iflytek.uvoice.share.ShareDialog;
import com.iflytek.uvoice.user.LoginActivity;
import com.iflytek.widget.ReportDialog;
import com.uvoice.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

// 作品播放页
public class WorksPlayView extends BaseResPage implements SeekBar.OnSeekBarChangeListener, HttpCallback {
    /**
     * Posted by loadData's task once a cached copy, if any, has replaced works. handleMessage then
     * binds the views, builds the panel, plays the work if it is playable and still refreshes it
     * from the network.
     */
    private static final int MESSAGE_WORKS_QRY_SUCCESS = 1504;

    /**
     * Sent 100 ms after onResult swaps in freshly fetched details, so handleMessage starts
     * playback of the new work.
     */
    private static final int MESSAGE_RESET_PLAY_INFO = 1505;

    /**
     * Base step in milliseconds for retrying the ring URL query. RingUrlCallback multiplies it by
     * the retries left after a failure, so the waits are 4000, 3000, 2000 and then 1000 ms.
     */
    private static final long RING_GEN_QUERY_TIME_INTERVAL = 1000;

    /**
     * Number of ring URL query attempts after generation succeeds. When the attempt holding a
     * count of one fails, the user sees an error toast.
     */
    private static final int RING_GEN_QUERY_TIMES = 5;

    /**
     * Wait in milliseconds between a successful generation reply and the first ring URL query.
     */
    private static final long RING_GEN_QUERY_DELAY = 5000;

    /**
     * Total length cached as "mm:ss". onPlayStart fills it only while it is null, empty or
     * "00:00", so later starts keep the first value.
     */
    private String durationText;

    /**
     * Builds the panel only once details are present (mHasInfo). The single- or multi-speaker
     * variant is chosen at first creation and then kept. bind runs on every call, so a refreshed
     * works object reaches the existing panel.
     */
    private void initPlaybackController() {
        if (works != null && works.mHasInfo) {
            if (playbackController == null) {
                // init player view
                if (works.hasMultiSpeaker()) {
                    playbackController = new MultiSpeakerPanel(activity);
                } else {
                    playbackController = new SingleSpeakerPanel(activity);
                }
                addPlayerView(playbackController.getView());
            }
            playbackController.bind(works);
        }
    }

    /**
     * Hands a playable work to startPlayback, which itself decides between a new play, stop, pause
     * and resume. A work with nothing playable makes it fetch details instead.
     */
    private void togglePlayback() {
        if (hasPlayableContent()) {
            startPlayback(works, 0, 0);
        } else {
            loadWorksDetail();
        }
    }

    /**
     * A work is playable when it has one speaker and non-empty text, or several speakers and at
     * least one text portion; the audio URL is not checked. This test also decides whether network
     * replies replace works and whether error toasts appear.
     */
    private boolean hasPlayableContent() {
        return works != null
                && ((!works.hasMultiSpeaker() && StrUtil.isNotEmpty(works.getWorksText())) || (works
                        .hasMultiSpeaker() && works.textPortionSize() > 0));
    }

    /**
     * Stored in pendingAction before the login screen opens and also sent to it as the "fromtype"
     * extra. handlePendingAction replays the matching action after a successful login.
     */
    private static final int PENDING_FAVORITE = 8;

    private static final int PENDING_SAMPLE = 9;

    /**
     * Hides the repeat warning. toggleRepeat posts it with a one-second delay.
     */
    private Runnable hideWarningTask = new Runnable() {
        @Override
        public void run() {
            warningText.setVisibility(View.GONE);
        }
    };

    /**
     * storedState is 1 when stored and 0 when the server reports the work as not stored. It is -1
     * when the state is unknown or an unstore request has just been sent. Only 1 counts as stored.
     */
    private static final int STORED_UNKNOWN = -1;

    protected BaseWorks works;

    private UserWorks userWorks;

    private RelativeLayout rootLayout;

    protected ImageView playButton;

    private int storedState = STORED_UNKNOWN;

    /**
     * Holds one of the PENDING_ values and is read when login returns with request code 51.
     */
    private int pendingAction;

    /**
     * Created on the first export or share and reused for every later call.
     */
    private SensitiveDialog exportDialog;

    /**
     * When set, onPlayComplete restarts playback. toggleRepeat lets only paid works or VIP users
     * turn it on.
     */
    private boolean repeatEnabled = false;

    /**
     * Total length in ms as last read from the player service. onProgressChanged scales the seek
     * bar's 0 to 100 value against it.
     */
    private int duration;

    /**
     * Outstanding details request, either a WorksRequest or a UserWorksRequest. onResult routes a
     * reply here when the reply's request is this object.
     */
    private HttpRequest worksRequest;

    private FavoriteQueryRequest favoriteRequest;

    private TextView leftText;

    /**
     * Created anew on each onPlayStart, then stopped and cleared when play stops, completes or
     * fails.
     */
    private ProgressTimer progressTimer;

    private SeekBar seekBar;

    private TextView nameText;

    private TextView bgMusicText;

    private TextView startTimeText;

    private TextView endTimeText;

    private TextView createButton;

    private ImageView leftIcon;

    private View leftButton;

    private ImageView rightIcon;

    private TextView rightText;

    private View rightButton;

    private TextView warningText;

    private StoreRequest storeRequest;

    private UnstoreRequest unstoreRequest;

    /**
     * Target position in ms, computed while the seek bar moves and applied on release.
     */
    private int seekPosition;

    private ProgressBar loadingBar;

    /**
     * At most one synthesizer exists at a time, because createSample dismisses the previous one
     * first.
     */
    private Synthesizer synthesizer;

    private TextView sensitiveText;

    /**
     * Latest ring generation or query request. It is replaced at each polling step, so onDestroy
     * cancels the current one.
     */
    private RingRequest pendingRingRequest;

    private SceneRequest pendingSceneRequest;

    private PlayerPanel playbackController;

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback();
        }
    };

    /**
     * Types 2 and 4 get the user-works layout, which carries the export and sensitivity views.
     * Every other type gets the sample layout.
     */
    private View inflateLayout() {
        if (works.getType() == 2 || works.getType() == 4) {
            return LayoutInflater.from(activity).inflate(R.layout.works_play_layout_user, null);
        } else {
            return LayoutInflater.from(activity).inflate(R.layout.works_play_layout, null);
        }
    }

    /**
     * Stores only the work. Views are built later by createView and data is loaded by loadData.
     */
    public WorksPlayView(AnimationActivity act, BaseWorks works, Prog prog) {
        super(act);
        this.works = works;
    }

    // 跳转到创建页
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A work whose works type is 3 only shows a tip dialog instead of starting synthesis.
            // In every case an event is logged, with its id picked by whether the type is 1.
            if (works.getWorksType() == 3) {
                WorksTipDialog dialog = new WorksTipDialog(activity, "");
                dialog.show();
            } else {
                startSynthesis();
            }
            if (works != null) {
                if (works.getType() == 1) {
                    onEvent("0502002_01");
                } else {
                    onEvent("0812001_01");
                }
            }
        }
    };

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (works != null) {
                // Type 1 uses the right button to export; others use it to set the ring tone.
                if (works.getType() == 1) {
                    onCreateSampleClick();
                } else {
                    // The report dialog's action button runs DialogActionListener, which starts
                    // ring URL generation for this work.
                    showReportDialog(works.getWorksId(), false);
                }
            }
        }
    };

    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The left button favourites type 1 works and toggles repeat for other types, matching
            // the labels createView sets.
            if (works.getType() == 1) {
                onFavoriteClick();
            } else {
                toggleRepeat();
            }
        }
    };

    private View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exportOrShare(0);
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs the help event with one fixed parameter before opening the navigator.
            if (activity != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("so_ty", "1");
                SunflowerHelper.onEvent(activity,
                        "1102001_01", params);
            }
            Navigator.open(v.getContext());
        }
    };

    private void toggleRepeat() {
        // Repeat can be toggled for paid works (pay amount above zero) or by VIP users. Anyone
        // else gets a warning that disappears after one second.
        if (works.getPayAmount() > 0 || UserManager.getInstance().isVip()) {
            repeatEnabled = !repeatEnabled;
            updateRepeatView(repeatEnabled);
            Toast.makeText(activity.getApplicationContext(), repeatEnabled ? "已打开重复播放" : "已关闭重复播放",
                    Toast.LENGTH_SHORT).show();
        } else {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText("仅付费作品支持循环播放功能");
            // Removing the pending hide first means quick repeated taps restart the one-second
            // window instead of hiding the warning early.
            handler.removeCallbacks(hideWarningTask);
            handler.postDelayed(hideWarningTask, 1000);
        }
    }

    /**
     * Both states keep the same label; only the icon and the text colour change.
     */
    private void updateRepeatView(boolean enabled) {
        if (enabled) {
            leftIcon.setImageResource(R.drawable.repeat_checked);
            leftText.setTextColor(Color.parseColor("#38a9f7"));
            leftText.setText("重复播放");
        } else {
            leftIcon.setImageResource(R.drawable.repeat_unchecked);
            leftText.setTextColor(Color.parseColor("#999999"));
            leftText.setText("重复播放");
        }
    }

    /** 启动作品的合成 */
    private void startSynthesis() {
        if (works != null) {
            // Multi-speaker works cannot be edited here. The dialog, with its cancel button
            // hidden, sends the user to a website taken from the base config, or from a string
            // resource when the config has none or it is empty.
            if (works.hasMultiSpeaker()) {
                AskDialog dialog = new AskDialog(activity, activity.getString(R.string.unsupport_multianchor_tips),
                        null, activity.getString(R.string.enter_web_tips), null, false);
                dialog.setListener(new AskDialog.OnAskListener() {
                    @Override
                    public void onConfirmClick() {
                        AppBaseConfigResult result = WorksCache.getBaseConfig();
                        String website = null;
                        if (result != null && StrUtil.isNotEmpty(result.website)) {
                            website = result.website;
                        }
                        if (StrUtil.isEmpty(website)) {
                            website = activity.getString(R.string.website);
                        }

                        // Refreshes the play state before the browser takes over.
                        refreshPlayState();
                        BrowserHelper.openUrl(
                                activity, website);
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
                dialog.hideCancelButton();
                dialog.show();
                return;
            }

            // A single-speaker work with no text does nothing here.
            if (StrUtil.isNotEmpty(works.getWorksText())) {
                continueEditing(works);
            }
        }
    }

    private void cancelSceneRequest() {
        if (pendingSceneRequest != null) {
            pendingSceneRequest.cancel();
        }
    }

    private void cancelRingRequest() {
        if (pendingRingRequest != null) {
            pendingRingRequest.cancel();
        }
    }

    private boolean isStored() {
        return storedState == 1;
    }

    /**
     * Request code 51 ties the login result back to onActivityResult, which then runs
     * handlePendingAction.
     */
    private void requireLogin(int action) {
        pendingAction = action;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("fromtype", pendingAction);
        activity.startAnimActivityForResult(intent, 51, R.anim.push_left_in,
                R.anim.push_right_out);
    }

    /**
     * Export needs an audio URL and a logged-in user. Without login the action is parked as
     * PENDING_SAMPLE and retried after login. The mode is 3 for type 4, 0 for type 2 and 2 for any
     * other type.
     */
    private void createSample() {
        int mode = 2;
        if (StrUtil.isNotEmpty(works.getAudioUrl())) {
            if (UserManager.getInstance().isLoggedIn()) {
                dismissSynthesizer();
                if (4 == works.getType()) {
                    mode = 3;
                } else if (2 == works.getType()) {
                    mode = 0;
                }
                synthesizer = new Synthesizer(activity, mode);
                synthesizer.workName = works.getWorksName();
                synthesizer.speakerName = works.getSpeakerName();
                synthesizer.speakerImgUrl = works.getSpeakerImgUrl();
                synthesizer.start(works);
            } else {
                requireLogin(PENDING_SAMPLE);
            }
        }
    }

    private void dismissSynthesizer() {
        if (synthesizer != null) {
            synthesizer.dismiss();
            synthesizer = null;
        }
    }

    /**
     * Hides the background music text when no name is set, so an old name never lingers.
     */
    private void bindWorksInfo() {
        if (works != null) {
            nameText.setText(works.getWorksName());
            if (StrUtil.isNotEmpty(works.getBgMusicName())) {
                bgMusicText.setVisibility(View.VISIBLE);
                bgMusicText.setText(works.getBgMusicName());
            } else {
                bgMusicText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 comes from openEditor. When the editor asks to go home, its result is
        // passed up and this page finishes too.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("gohomepage", false)) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } else if (requestCode == 51 && resultCode == Activity.RESULT_OK) {
            handlePendingAction();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Waits 200 ms before the toast, then tells the active synthesizer it is done.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.qroutput_scan_success);
                }
            }, 200);
            onSynthesizerDone();
        }
    }

    private void handlePendingAction() {
        // Unknown or unset values do nothing, so a login not started by requireLogin triggers
        // neither store nor export.
        switch (pendingAction) {
        case PENDING_FAVORITE:
            storeSample();
            break;
        case PENDING_SAMPLE:
            createSample();
            break;
        default:
            break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
            case MESSAGE_WORKS_QRY_SUCCESS:
                // Plays the cached copy at once when it is playable, then still asks the network
                // for fresh details. loadWorksDetail shows its blocking loader only when nothing
                // is playable yet.
                bindWorksInfo();
                initPlaybackController();
                if (hasPlayableContent()) {
                    startPlayback(works, 0, 0);
                }
                loadWorksDetail();
                break;
            case MESSAGE_RESET_PLAY_INFO:
                if (works != null) {
                    startPlayback(works, 0, 0);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Action for the report dialog. It captures the work id when the dialog is created, starts
     * ring URL generation and logs an event.
     */
    private class DialogActionListener implements View.OnClickListener {
        private final String worksId;

        private DialogActionListener(String worksId) {
            this.worksId = worksId;
        }

        @Override
        public void onClick(View view) {
            requestRingUrl(worksId);

            if (activity != null) {
                SunflowerHelper.onEvent(activity,
                        "0803007_01");
            }
        }
    }

    private void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(activity, works);
        shareDialog.show();
    }

    /**
     * Statistics parameters carrying the work's name and id. The map is empty when no work is set,
     * and callers may add further keys.
     */
    private HashMap<String, String> buildStatsParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        if (works != null) {
            params.put("au_tp_n", works.getWorksName());
            params.put("au_tp_id", works.getWorksId());
        }
        return params;
    }

    private void queryFavoriteState() {
        // Only type 1 works with an id have a favourite state. Any earlier query is cancelled, so
        // onResult matches only the latest reply.
        if (works != null && works.getType() == 1
                && StrUtil.isNotEmpty(works.getWorksId())) {
            cancelFavoriteRequest();
            favoriteRequest = new FavoriteQueryRequest(this, works.getWorksId(), 0);
            favoriteRequest.execute(activity);
        }
    }

    private void cancelFavoriteRequest() {
        if (favoriteRequest != null) {
            favoriteRequest.cancel();
            favoriteRequest = null;
        }
    }

    /**
     * Reflects storedState, so both -1 and 0 show the not-stored icon.
     */
    private void refreshStoreIcon() {
        if (isStored()) {
            leftIcon.setImageResource(R.drawable.sample_store);
            leftText.setText("已收藏");
        } else {
            leftIcon.setImageResource(R.drawable.sample_unstore);
            leftText.setText("收藏");
        }
    }

    /**
     * Marks the work stored and updates the icon before the server answers. onStoreResult sets -1
     * again on any failure.
     */
    private void storeSample() {
        if (works != null) {
            cancelStoreRequest();
            storeRequest = new StoreRequest(this, works.getWorksId());
            storeRequest.execute(activity);
            storedState = 1;
            refreshStoreIcon();
        }
    }

    private void cancelStoreRequest() {
        if (storeRequest != null) {
            storeRequest.cancel();
            storeRequest = null;
        }
    }

    /**
     * Sets storedState to -1 (shown as not stored) before the server answers. onUnstoreResult sets
     * 0 on success and 1 again on failure.
     */
    private void unstoreSample() {
        if (works != null) {
            cancelUnstoreRequest();
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(works.getWorksId());
            unstoreRequest = new UnstoreRequest(this, ids);
            unstoreRequest.execute(activity);
            storedState = STORED_UNKNOWN;
            refreshStoreIcon();
        }
    }

    private void cancelUnstoreRequest() {
        if (unstoreRequest != null) {
            unstoreRequest.cancel();
            unstoreRequest = null;
        }
    }

    /**
     * Export entry shared by the right button of samples and the confirm of the export dialog. The
     * event id depends on whether the type is 1.
     */
    private void onCreateSampleClick() {
        createSample();
        if (works != null) {
            if (works.getType() == 1) {
                onEvent("0502004_01");
            } else {
                onEvent("0812003_01");
            }
        }
    }

    /**
     * Returns -1 when there is no work or player service, 1 when a source starts, 0 when a loading
     * source is stopped and 2 when paused; the resume branch leaves -1. The item counts as current
     * only when the player's current item is this audioSource object and part and position both
     * match.
     */
    private int startPlayback(BaseWorks works, int position, int part) {
        int result = -1;
        if (works != null) {
            PlayerService playerService = PlayerHelper.getPlayerService();
            if (playerService != null) {
                Status status = playerService.getPlayState();
                boolean newRes = true;
                if (playerService.getCurrentItem() == this.audioSource && part == this.part
                        && position == this.position) {
                    newRes = false;
                }
                if (newRes) {
                    // Prefers a non-empty cached file named from the work's name and URL hash,
                    // otherwise streams from the audio URL. The path is built from the works
                    // field, not from the parameter.
                    String audioPath = buildCachePath(this.works.getWorksName(), this.works.getAudioUrl());
                    File audioFile = new File(audioPath);
                    if (audioFile.exists() && audioFile.length() > 0) {
                        this.audioSource = new AudioSource(audioPath);
                    } else {
                        this.audioSource = new AudioSource(this.works.getAudioUrl());
                    }
                    playerService.play(audioSource);
                    this.position = position;
                    this.part = part;

                    if (works.getType() == 1) {
                        onEvent("0502003_03");
                    }
                    result = 1;
                } else {
                    // A tap while the source is opening or preparing stops the load instead of
                    // queueing a pause.
                    if (status == Status.OPENING || status == Status.PREPARE) {
                        playerService.stop();
                        result = 0;
                    } else if (status == Status.PLAYING) {
                        playerService.pause();
                        if (works.getType() == 1) {
                            onEvent("0502003_04");
                        }
                        result = 2;
                    } else if (status == Status.PAUSED) {
                        playerService.resume();
                        if (works.getType() == 1) {
                            onEvent("0502003_03");
                        }
                    } else {
                        // Any other status, such as stopped or completed, replays the same work
                        // without changing part or position.
                        String audioPath = buildCachePath(this.works.getWorksName(), this.works.getAudioUrl());
                        File audioFile = new File(audioPath);
                        if (audioFile.exists() && audioFile.length() > 0) {
                            this.audioSource = new AudioSource(audioPath);
                        } else {
                            this.audioSource = new AudioSource(this.works.getAudioUrl());
                        }
                        playerService.play(audioSource);
                        if (works.getType() == 1) {
                            onEvent("0502003_03");
                        }
                        result = 1;
                    }
                }
            }
        }
        return result;
    }

    private String buildCachePath(String fileName, String url) {
        // The file name is the work name followed by the MD5 of the URL, so a changed URL maps to
        // a new file. Two works with the same name and URL share one file.
        String audioName = fileName + Md5Util.md5(url);
        StringBuilder path = new StringBuilder();
        path.append(PathManager.getInstance().getCacheDir()).append(audioName);
        return path.toString();
    }

    private void addPlayerView(View playerView) {
        // The panel fills the space between the title bar and the operation bar.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.ABOVE, R.id.operate_layout);
        param.addRule(RelativeLayout.BELOW, R.id.title_layout);
        rootLayout.addView(playerView, param);
    }

    private void continueEditing(BaseWorks works) {
        // A work tied to a scene (sceneNo above zero) fetches that scene first, and sceneCallback
        // opens the editor. Other works open it at once with no scene.
        if (works.getSceneNo() > 0) {
            showLoading(-1, false, 0);
            pendingSceneRequest = new SceneQueryRequest(sceneCallback, works.getSceneNo());
            pendingSceneRequest.execute(activity);
        } else {
            openEditor(works, null);
        }
        refreshPlayState();
    }

    private void openEditor(BaseWorks works, Scene scene) {
        SynthInfo synthInfo = new SynthInfo();
        synthInfo.speaker_no = works.getSpeakerNo();
        synthInfo.bgmusic_no = works.getBgMusicNo();
        synthInfo.speaking_rate = String.valueOf(works.getSpeakerRate());
        // Text markers such as [sd12], matched by the pattern, go through TextHelper.replaceAll
        // before formatting.
        synthInfo.speaking_text = TextHelper.formatText(TextHelper.replaceAll(works.getWorksText(), "\\[sd([0-9]+)\\]"));
        Speaker speaker = new Speaker();
        speaker.speaker_no = works.getSpeakerNo();
        speaker.speaker_name = works.getSpeakerName();
        speaker.img_url = works.getSpeakerImgUrl();
        speaker.is_vip = works.getSpeakerVip();
        BgMusic bgMusic = null;
        // Background music is passed only when both its number and its URL are non-empty;
        // otherwise the editor gets null.
        if (StrUtil.isNotEmpty(works.getBgMusicNo()) && StrUtil.isNotEmpty(works.getBgMusicAudioUrl())) {
            bgMusic = new BgMusic();
            bgMusic.music_id = works.getBgMusicNo();
            bgMusic.music_name = works.getBgMusicName();
            bgMusic.audio_url = works
                    .getBgMusicAudioUrl();
        }
        Intent intent = SynthIntentFactory.createIntent(activity,
                synthInfo, speaker, bgMusic, works.getSpeakerRate(), works.getWorksId(),
                works.getWorksName(), null, null, scene);
        // fromtype tells the editor where the work came from: 1 for type 1, 3 for type 2 and no
        // extra for other types.
        if (works.getType() == 1) {
            intent.putExtra("fromtype", 1);
        } else if (works.getType() == 2) {
            intent.putExtra("fromtype", 3);
        }
        activity.startAnimActivityForResult(intent, 10, R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * errorType 1 is a network failure and 2 a timeout, as the toasts show. Both, and a failure
     * reported by the server, reset the state to unknown. On success the first store shows a
     * dialog tracked by the "first_store" preference, and later stores show a toast.
     */
    private void onStoreResult(CommonResult result, int errorType) {
        hideLoading();
        if (errorType == 1) {
            showToast(activity.getString(R.string.network_exception_retry_later));
            storedState = STORED_UNKNOWN;
        } else if (errorType == 2) {
            showToast(activity.getString(R.string.network_timeout));
            storedState = STORED_UNKNOWN;
        } else if (result.requestSuccess()) {
            storedState = 1;
            SharedPreferences sp = SharedPrefUtil.getPreferences(activity, "common_sp_name");
            if (sp.getBoolean("first_store", true)) {
                AskDialog dialog = new AskDialog(activity,
                        activity.getString(R.string.store_sample_success),
                        activity.getString(R.string.store_sample_success_desc),
                        "知道了", "", false);
                dialog.hideCancelButton();
                dialog.show();
                // Clearing the flag right after showing limits the dialog to once for as long as
                // the preference is kept.
                sp.edit().putBoolean("first_store", false).apply();
            } else {
                showToast(R.string.store_sample_success);
            }
            StatsHelper.getInstance().favoriteCount++;
        } else {
            storedState = STORED_UNKNOWN;
            showToast(result.getMessage());
        }
        refreshStoreIcon();
    }

    private void showReportDialog(String worksId, boolean cancelable) {
        if (activity != null) {
            ReportDialog dialog = new ReportDialog(activity,
                    new DialogActionListener(worksId), cancelable);
            dialog.show();
        }
    }

    /**
     * Any failure sets the state back to 1, undoing the change unstoreSample made before sending.
     */
    private void onUnstoreResult(CommonResult result, int errorType) {
        hideLoading();
        if (errorType == 1) {
            showToast(activity.getString(R.string.network_exception_retry_later));
            storedState = 1;
        } else if (errorType == 2) {
            showToast(activity.getString(R.string.network_timeout));
            storedState = 1;
        } else if (result.requestSuccess()) {
            storedState = 0;
            StatsHelper.getInstance().decreaseFavoriteCount();
            showToast(R.string.unstore_sample_success);
        } else {
            showToast(result.getMessage());
            storedState = 1;
        }
        refreshStoreIcon();
    }

    private HttpCallback ringUrlCallback = new HttpCallback() {

        // First step of ring setup. On success the first query is posted after
        // RING_GEN_QUERY_DELAY with the full retry count. On failure the loader closes with an
        // error toast.
        @Override
        public void onResult(HttpResult result, int errorType) {
            RingH5UrlGenResult genResult = (RingH5UrlGenResult) result;
            if (errorType == 0 && genResult.requestSuccess()) {
                handler.postDelayed(new RingUrlPoller(genResult.gen_id, RING_GEN_QUERY_TIMES),
                        RING_GEN_QUERY_DELAY);
            } else {
                ToastUtil.show(activity, "网络出错，请稍候重试！");
                hideLoading();
            }
        }
    };

    private HttpCallback sceneCallback = new HttpCallback() {
        @Override
        public void onResult(HttpResult result, int errorType) {
            hideLoading();
            SceneQry2Result qryResult = (SceneQry2Result) result;
            if (errorType == 0 && qryResult.requestSuccess()) {
                openEditor(works, qryResult.scene);
            } else {
                ToastUtil.show(activity, "网络出错，请稍候重试！");
            }
        }
    };

    /**
     * The loader stays up through generation and every query until one of the ring callbacks hides
     * it.
     */
    private void requestRingUrl(String worksId) {
        showLoading(-1, false, 0);
        pendingRingRequest = new RingUrlGenRequest(ringUrlCallback, worksId);
        pendingRingRequest.execute(activity);
    }

    /**
     * Each run sends one query for the generation id and hands its retry budget to a new
     * RingUrlCallback.
     */
    private class RingUrlPoller implements Runnable {
        private final String genId;

        private final int retriesLeft;

        private RingUrlPoller(String genId, int retriesLeft) {
            this.genId = genId;
            this.retriesLeft = retriesLeft;
        }

        @Override
        public void run() {
            pendingRingRequest = new RingUrlGetRequest(new RingUrlCallback(genId, retriesLeft), genId);
            pendingRingRequest.execute(activity);
        }
    }

    private class RingUrlCallback implements HttpCallback {
        private final int retriesLeft;

        private final String genId;

        private RingUrlCallback(String genId, int retriesLeft) {
            this.retriesLeft = retriesLeft;
            this.genId = genId;
        }

        @Override
        public void onResult(HttpResult result, int errorType) {
            RingH5UrlGetResult ringH5UrlGetResult = (RingH5UrlGetResult) result;
            if (errorType == 0 && ringH5UrlGetResult.requestSuccess()) {
                hideLoading();
                // On success it opens the returned URL in the in-app web page titled for ring
                // setup.
                Intent intent = new Intent(activity, CommonH5Activity.class);
                intent.putExtra("link_url", ringH5UrlGetResult.url);
                intent.putExtra("informThirdExitOpenability", true);
                intent.putExtra("title", "设置彩铃");
                activity.startAnimActivity(intent);
            } else {
                // Trace: the first callback holds 5. On failure it posts a poller holding 4 after
                // 4000 ms, then 3 after 3000, 2 after 2000 and 1 after 1000. When the one holding
                // 1 fails, 0 is not above zero and the error shows, so at most five queries are
                // sent.
                if (retriesLeft - 1 > 0) {
                    handler.postDelayed(
                            new RingUrlPoller(genId, retriesLeft - 1),
                            RING_GEN_QUERY_TIME_INTERVAL * (retriesLeft - 1));
                } else {
                    hideLoading();
                    ToastUtil.show(activity, "网络出错，请稍候重试！");
                }
            }
        }
    }

    private void exportOrShare(final int type) {
        // Type 1 means share and any other value means export. The work must be a UserWorks;
        // otherwise the cast throws and the exception is printed and the action dropped. The
        // dialog is given the work's sensitivity level and words, and its confirm shares or
        // exports.
        try {
            if (exportDialog == null) {
                exportDialog = new SensitiveDialog(activity, null);
            }
            userWorks = (UserWorks) works;
            if (type == 1) {
                exportDialog.showTips("分享失败", userWorks.getWorksText(),
                        userWorks.sensitive_level, userWorks.sensitive_words, 1,
                        new SensitiveDialog.Listener() {
                            @Override
                            public void onConfirm(boolean isexport) {
                                // 处理分享逻辑
                                showShareDialog();
                            }
                        });
            } else {
                exportDialog.showTips("导出失败", userWorks.getWorksText(),
                        userWorks.sensitive_level, userWorks.sensitive_words, 0,
                        new SensitiveDialog.Listener() {
                            @Override
                            public void onConfirm(boolean isexport) {
                                // 处理导出逻辑
                                onCreateSampleClick();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEvent(String eventId) {
        SunflowerHelper.onEvent(activity, eventId, buildStatsParams());
    }

    /**
     * Only works with isRing equal to 1 show the right button, and showing it logs an event.
     */
    private void updateRingView() {
        if (works.getIsRing() == 1) {
            SunflowerHelper.onEvent(activity, "0812002_01");
            rightIcon.setImageResource(R.drawable.work_set_ring);
            rightText.setText("设彩铃");
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    private PlayerService getPlayerService() {
        return PlayerHelper.getPlayerService();
    }

    /**
     * Drives progress updates on a java.util.Timer. Each tick counts an expected remaining time
     * down by the interval and asks updateProgressUi to refresh until the count reaches floor.
     */
    private class ProgressTimer {

        protected Timer timer;

        protected TimerTask timerTask;

        protected int remaining = 0;

        protected int progressInterval = 1000;

        private int floor = 0;

        /**
         * Keeps startTimer from scheduling a second task. stopTimer clears it.
         */
        private boolean isStarting = false;

        /**
         * Cancels the task, then the timer, and clears both, so a later startTimer can run again.
         */
        public void stopTimer() {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            isStarting = false;
        }

        /**
         * Counts down from duration to stopAt, one interval a tick. The call returns at once when
         * stopAt is positive or a timer is already running, so a second start never adds a timer.
         */
        public void startTimer(int interval, int duration, int stopAt) {
            if (stopAt > 0 || isStarting) {
                return;
            }
            // Skips when the activity is gone or finishing, since every tick posts work to it.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            isStarting = true;
            floor = stopAt;
            progressInterval = interval;
            remaining = duration;
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Example: startTimer(500, 3000, 0) ticks at 0, 500 and so on. The remaining
                    // count goes 2500, 2000, 1500, 1000, 500 with an update each time, and at 0
                    // the task cancels itself, giving five updates.
                    remaining -= progressInterval;
                    if (remaining <= floor) {
                        this.cancel();
                    } else {
                        updateProgressUi();
                    }
                }
            };
            timer.schedule(timerTask, 0, interval);
        }
    }

    private void updateProgressUi() {
        // Moves to the UI thread because the timer task calls it from the timer's own thread.
        // Position and length are read from the player on every update, so duration follows the
        // player.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int currentDuration = getPlayerService().getCurrentPosition();
                duration = getPlayerService().getDuration();
                if (currentDuration <= 0) {
                    startTimeText.setText("00:00");
                } else {
                    // Example: a position of 75,500 ms gives 75 s, shown as "01:15". With a length
                    // of 151,000 ms the bar shows 75500 * 100 / 151000 = 50.
                    int currentTime = currentDuration / 1000;
                    int minute = currentTime / 60;

                    int second = currentTime % 60;
                    String currentTextTmp = "";
                    if (minute > 9) {
                        currentTextTmp += minute;
                    } else {
                        currentTextTmp += ("0" + minute);
                    }
                    currentTextTmp += ":";
                    if (second > 9) {
                        currentTextTmp += second;
                    } else {
                        currentTextTmp += ("0" + second);
                    }
                    startTimeText.setText(currentTextTmp);
                    // A zero length skips the bar update, which keeps the division from running
                    // with a zero divisor.
                    if (duration != 0) {
                        long progress = currentDuration * 100
                                / duration;
                        seekBar.setProgress((int) progress);
                    }
                    updateProgress(currentDuration, duration);
                }
            }
        });
    }

    /**
     * Only types 1 and 2 have a details request. For other types worksRequest stays null after the
     * cancel, nothing is sent and no loader appears.
     */
    private void loadWorksDetail() {
        if (works != null) {
            cancelWorksRequest();
            if (works.getType() == 1) {
                worksRequest = new WorksRequest(this, works.getWorksId());
            } else if (works.getType() == 2) {
                worksRequest = new UserWorksRequest(this, works.getWorksId());
            }
            if (worksRequest != null) {
                worksRequest.execute(activity);
            }

            // The blocking loader shows only for a sent request while nothing is playable yet.
            if (worksRequest != null && !hasPlayableContent()) {
                showLoading(-1, true, 0);
            }
        }
    }

    private void cancelWorksRequest() {
        if (worksRequest != null) {
            worksRequest.cancel();
            worksRequest = null;
        }
    }

    @Override
    public void onResult(HttpResult result, int errorType) {
        // Replies are routed by comparing their request with each stored request field; a reply
        // matching none of them is ignored.
        if (result.getHttpRequest() == worksRequest) {
            hideLoading();
            // Network errors and timeouts show a toast only when nothing is playable, so a page
            // already playing cached content stays quiet.
            if (errorType == 1) {
                if (!hasPlayableContent()) {
                    showToast(R.string.network_exception_retry_later);
                }
            } else if (errorType == 2) {
                if (!hasPlayableContent()) {
                    showToast(R.string.network_timeout);
                }
            } else {
                if (works.getType() == 1) {
                    WorksQryResult worksQryResult = (WorksQryResult) result;
                    if (worksQryResult.requestSuccess() && worksQryResult.works != null) {
                        // The fetched work replaces the current one only when the current one is
                        // not playable. Either way the reply is cached under the current work's
                        // id.
                        if (!hasPlayableContent()) {
                            this.works = worksQryResult.works;
                            bindWorksInfo();
                            initPlaybackController();
                            handler.sendEmptyMessageDelayed(MESSAGE_RESET_PLAY_INFO, 100);
                        }

                        WorksCache.save(worksQryResult, works.getWorksId());
                    } else {
                        if (!hasPlayableContent()) {
                            showToast(worksQryResult.getMessage());
                        }
                    }
                } else if (works.getType() == 2) {
                    User_works_qry_singleResult userWorksQryResult = (User_works_qry_singleResult) result;
                    if (userWorksQryResult.requestSuccess() && userWorksQryResult.user_works != null) {
                        if (!hasPlayableContent()) {
                            this.works = userWorksQryResult.user_works;
                            bindWorksInfo();
                            initPlaybackController();
                            handler.sendEmptyMessageDelayed(MESSAGE_RESET_PLAY_INFO, 100);
                        }

                        // When there is no audio yet, synth_stauts 2 or -1 tells the user that
                        // synthesis is under way and 0 that it failed. Other values show nothing.
                        if (StrUtil.isEmpty(userWorksQryResult.user_works.getAudioUrl())) {
                            if (userWorksQryResult.user_works.synth_stauts == 2
                                    || userWorksQryResult.user_works.synth_stauts == -1) {
                                showToast("作品正在合成中，请稍等...");
                            } else if (userWorksQryResult.user_works.synth_stauts == 0) {
                                showToast("很抱歉，作品合成失败");
                            }
                        }

                        WorksCache.save(userWorksQryResult, works.getWorksId());
                    } else {
                        if (!hasPlayableContent()) {
                            showToast(userWorksQryResult.getMessage());
                        }
                    }
                }
            }
        } else if (result.getHttpRequest() == favoriteRequest) {
            // Clears the field first. Only a successful reply sets the state, to 1 or 0; failures
            // leave it as it was.
            cancelFavoriteRequest();
            if (errorType == 0) {
                User_favorite_qryResult queryResult = (User_favorite_qryResult) result;
                if (queryResult != null && queryResult.requestSuccess()) {
                    storedState = queryResult.isStored() ? 1 : 0;
                    refreshStoreIcon();
                }
            }
        } else if (result.getHttpRequest() == storeRequest) {
            onStoreResult((CommonResult) result, errorType);
        } else if (result.getHttpRequest() == unstoreRequest) {
            onUnstoreResult((CommonResult) result, errorType);
        }
    }

    /**
     * Forwards the position to the panel once it exists.
     */
    public void updateProgress(int currentDuration, int totalDuration) {
        if (playbackController != null) {
            playbackController.onProgress(currentDuration, totalDuration);
        }
    }

    @Override
    protected void loadData() {
        // Tries the cache first. For type 1 or 2 the works object is replaced when a cached result
        // holds a work. The message to handleMessage is sent even when nothing was found.
        WorksCache.runAsync(new Runnable() {
            @Override
            public void run() {
                if (works != null) {
                    if (works.getType() == 1) {
                        WorksQryResult qryResult = WorksCache.getWorks(works
                                .getWorksId());
                        if (qryResult != null && qryResult.works != null) {
                            works = qryResult.works;
                        }
                    } else if (works.getType() == 2) {
                        User_works_qry_singleResult qryResult = WorksCache.getUserWorks(works
                                .getWorksId());
                        if (qryResult != null && qryResult.user_works != null) {
                            works = qryResult.user_works;
                        }
                    }
                }

                handler.sendEmptyMessage(MESSAGE_WORKS_QRY_SUCCESS);
            }
        });

        // The favourite query starts at once, next to the cache task.
        queryFavoriteState();
    }

    @Override
    public void onDialogClick(BaseDialog dialog, int which) {

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPlayState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every outstanding request, dismisses the synthesizer and stops the timer, so no
        // reply or tick reaches a destroyed page.
        cancelWorksRequest();
        cancelUnstoreRequest();
        cancelStoreRequest();
        cancelFavoriteRequest();
        dismissSynthesizer();
        cancelSceneRequest();
        cancelRingRequest();

        if (progressTimer != null) {
            progressTimer.stopTimer();
        }
    }

    @Override
    protected View createView() {
        // Inflates by type, wires every button, then binds the work and the panel. Type 1 gets the
        // favourite icon and a view event. Other types get the sensitivity notice, the repeat and
        // ring views and the export button.
        View view = inflateLayout();

        rootLayout = view.findViewById(R.id.rootview);
        nameText = view.findViewById(R.id.name);
        bgMusicText = view.findViewById(R.id.bgmusic);
        leftButton = view.findViewById(R.id.work_play_left);
        leftButton.setOnClickListener(leftClickListener);
        leftIcon = view.findViewById(R.id.work_play_left_icon);
        leftText = view.findViewById(R.id.work_play_left_text);

        playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        loadingBar = view.findViewById(R.id.loadingbar);

        rightButton = view.findViewById(R.id.work_play_right);
        rightButton.setOnClickListener(rightClickListener);
        rightIcon = view.findViewById(R.id.work_play_right_icon);
        rightText = view.findViewById(R.id.work_play_right_text);

        seekBar = view.findViewById(R.id.seekbar);
        // A maximum of 100 makes progress a percentage, which onProgressChanged converts to ms.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        startTimeText = view.findViewById(R.id.starttime);
        endTimeText = view.findViewById(R.id.endtime);

        createButton = view.findViewById(R.id.create_btn);
        createButton.setOnClickListener(createClickListener);
        warningText = view.findViewById(R.id.warning_message);
        view.findViewById(R.id.help).setOnClickListener(helpClickListener);

        bindWorksInfo();
        initPlaybackController();
        if (works != null && works.getType() == 1) {
            onEvent("0502000_06");
            refreshStoreIcon();
        } else {
            if (works instanceof UserWorks) {
                sensitiveText = view.findViewById(R.id.sensitive_text);
                // Level 1 shows the review notice. Any other level leaves the view as the layout
                // defines it.
                if (((UserWorks) works).sensitive_level == 1) {
                    sensitiveText.setVisibility(View.VISIBLE);
                    sensitiveText.setText("根据监管部门要求，内容正在审核或者已被屏蔽。如有问题，请联系客服处理。");
                }
            }
            updateRepeatView(repeatEnabled);
            updateRingView();

            view.findViewById(R.id.work_export).setOnClickListener(exportClickListener);
        }

        return view;
    }

    @Override
    public CharSequence getTitle() {
        if (works != null && works.getType() == 1) {
            return "案例试听";
        } else {
            return "作品详情";
        }
    }

    @Override
    public Intent getResultIntent() {
        // Callers read "stored" as 1, 0 or -1.
        Intent intent = new Intent();
        intent.putExtra("stored", storedState);
        return intent;
    }

    @Override
    protected void onPlayStop() {
        if (progressTimer != null) {
            progressTimer.stopTimer();
            progressTimer = null;
        }
        playButton.setImageResource(R.drawable.works_play_start);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPlayComplete() {
        if (progressTimer != null) {
            progressTimer.stopTimer();
            progressTimer = null;
        }
        playButton.setImageResource(R.drawable.works_play_start);
        loadingBar.setVisibility(View.GONE);
        seekBar.setProgress(0);
        startTimeText.setText("00:00");
        if (playbackController != null) {
            playbackController.onPlayComplete();
        }
        // With repeat on, the work replays, in the foreground as in the background.
        if (repeatEnabled) {
            // togglePlayback replays only while the work is still playable; otherwise it fetches
            // details.
            togglePlayback();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dialog id 0 cancels the details request, and id 10 closes the export tips.
        switch (((BaseDialog) dialog).getDialogId()) {
        case 0:
            cancelWorksRequest();
            break;
        case 10:
            if (exportDialog != null) {
                exportDialog.dismissTips();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: a length of 120,000 ms and progress 25 give 30,000 ms. It also runs for
        // programmatic updates, but only onStopTrackingTouch applies the value.
        seekPosition = duration * progress / 100;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        PlayerService playerService = PlayerHelper.getPlayerService();
        if (playerService != null) {
            Status status = playerService.getPlayState();
            // The seek applies only when a source is playing or paused.
            if (status == Status.PLAYING || status == Status.PAUSED) {
                seekTo(seekPosition);
            }
        }
    }

    @Override
    protected void onPlayStart() {
        super.onPlayStart();
        playButton.setImageResource(R.drawable.works_play_pause);
        loadingBar.setVisibility(View.GONE);
        duration = getPlayerService().getDuration();
        // Example: a length of 65,000 ms gives 65 s, shown as "01:05".
        if (StrUtil.isEmpty(durationText) || "00:00".equals(durationText)) {
            int currentTime = duration / 1000;
            int minute = currentTime / 60;
            int second = currentTime % 60;
            StringBuilder currentTextTmp = new StringBuilder();
            if (minute > 9) {
                currentTextTmp.append(minute);
            } else {
                currentTextTmp.append("0").append(minute);
            }
            currentTextTmp.append(":");
            if (second > 9) {
                currentTextTmp.append(second);
            } else {
                currentTextTmp.append("0").append(second);
            }
            durationText = currentTextTmp.toString();
            endTimeText.setText(durationText);
        }
        // A new timer with 500 ms ticks counts down the full length. stopAt must be 0 because
        // startTimer returns at once for positive values.
        progressTimer = new ProgressTimer();
        progressTimer.startTimer(500, duration, 0);
        if (playbackController != null) {
            playbackController.onPlayStart();
        }
    }

    @Override
    protected void onPlayError() {
        if (progressTimer != null) {
            progressTimer.stopTimer();
            progressTimer = null;
        }
        playButton.setImageResource(R.drawable.works_play_start);
        loadingBar.setVisibility(View.GONE);
        seekBar.setProgress(0);
        startTimeText.setText("00:00");
        if (playbackController != null) {
            playbackController.onPlayError();
        }
    }

    @Override
    protected void onPlayLoading() {
        // Shows the pause icon with the spinner while loading, so a tap goes to startPlayback,
        // which stops a source that is still opening.
        playButton.setImageResource(R.drawable.works_play_pause);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the current state and cancels any pending favourite query, so a late reply cannot
     * overwrite the toggle. It then unstores, stores, or asks for login first.
     */
    public void onFavoriteClick() {
        HashMap<String, String> params = buildStatsParams();
        params.put("fav_state", isStored() ? "1" : "0");
        SunflowerHelper.onEvent(activity, "0502005_01", params);
        cancelFavoriteRequest();
        if (isStored()) {
            unstoreSample();
        } else {
            if (UserManager.getInstance().isLoggedIn()) {
                storeSample();
            } else {
                requireLogin(PENDING_FAVORITE);
            }
        }
    }

    /**
     * Forwards to the active synthesizer, if there is one.
     */
    public void onSynthesizerDone() {
        if (synthesizer != null) {
            synthesizer.onDone();
        }
    }

    public void onShareClick() {
        if (works != null) {
            // Type 2 works pass through the sensitivity dialog before sharing. Other types share
            // at once and log an event chosen by type.
            if (works.getType() == 2) {
                exportOrShare(1);
            } else {
                showShareDialog();
                if (works != null) {
                    if (works.getType() == 1) {
                        onEvent("0502001_01");
                    } else {
                        onEvent("0812004_01");
                    }
                }
            }
        }
    }
}
