/*
 * The caller sets workName, speakerName and speakerImgUrl, then calls start; the request's answer
 * comes back to onResult on the main thread. While the call is in flight a non-cancelable waiting
 * dialog is shown and request holds the call, so dismiss can both close the dialog and stop the
 * answer from being handled. A successful answer turns into an intent carrying the audio link and
 * the three names.
 */
package com.iflytek.uvoice.create.synth;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.iflytek.common.util.StrUtil;
import com.iflytek.common.util.ToastUtil;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpResult;
import com.iflytek.uvoice.http.request.SynthRequest;
import com.iflytek.uvoice.http.result.SynthResult;
import com.uvoice.video.R;

// 导出：服务器的 synth 调用合成作品音频，再由扫码程序（另一个 app，请求码 1）取其链接
public class Synthesizer implements HttpCallback {
    /**
     * Sent to the server as works_name and put into the intent, so it must be set before start.
     */
    public String workName;

    public String speakerName;

    public String speakerImgUrl;

    private final AnimationActivity activity;

    /**
     * Passed unchanged to SynthRequest, which sends it as text.
     */
    private final int mode;

    /**
     * Non-null only while a synth call is in flight; onResult and dismiss both clear it.
     */
    private SynthRequest request;

    public Synthesizer(AnimationActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void start(BaseWorks works) {
        SynthInfo info = new SynthInfo();
        info.speaker_no = works.getSpeakerNo();
        info.bgmusic_no = works.getBgMusicNo();
        // The rate goes out as decimal text, e.g. 1 gives "1".
        info.speaking_rate = String.valueOf(works.getSpeakerRate());
        info.speaking_text = works.getWorksText();
        // A multi-speaker work with no single text is sent as its portions joined in order with no
        // separator, e.g. "Hi " and "there" give "Hi there".
        if (StrUtil.isEmpty(info.speaking_text) && works.hasMultiSpeaker()) {
            StringBuilder text = new StringBuilder();
            for (BaseWorks.TextPortion portion : works.getTextPortions()) {
                text.append(portion.text);
            }
            info.speaking_text = text.toString();
        }
        activity.showWaitingDialog(R.string.synth_waiting, false, 0);
        request = new SynthRequest(this, info, workName, mode);
        request.execute(activity);
    }

    @Override
    public void onResult(HttpResult result, int errorType) {
        request = null;
        activity.dismissWaitingDialog();
        // The cast holds because SynthRequest.parse returns a SynthResult on success and on
        // failure alike.
        SynthResult synthResult = (SynthResult) result;
        if (errorType == 0 && synthResult.requestSuccess()) {
            Intent intent = new Intent("com.iflytek.uvoice.action.SCAN_QRCODE");
            intent.putExtra("audio_url", synthResult.audio_url);
            intent.putExtra("works_name", workName);
            intent.putExtra("speaker_name", speakerName);
            intent.putExtra("speaker_img_url", speakerImgUrl);
            try {
                // Request code 1 lets the activity recognise the scan's result when it comes back.
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                ToastUtil.show(activity, "未找到扫码程序");
            }
        } else {
            // An answer that came back but failed shows the server's msg; a network error or
            // time-out shows the generic retry text.
            ToastUtil.show(activity, errorType == 0 ? synthResult.getMessage()
                    : activity.getString(R.string.network_exception_retry_later));
        }
    }

    /** The scan's result has arrived. */
    public void onDone() {
        dismiss();
    }

    public void dismiss() {
        // Cancelling keeps onResult from running once the page has let the export go.
        if (request != null) {
            request.cancel();
            request = null;
        }
        activity.dismissWaitingDialog();
    }
}
