package com.iflytek.uvoice.res.synth;

import android.content.Context;
import android.content.Intent;

import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.bean.Speaker;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.res.advanced.AdvancedSetupState;

// 高级设置页的启动 intent
public class SynthIntentFactory {
    /** state: the settings saved last time, or null; unused is ignored. */
    public static Intent createIntent(Context context, SynthInfo info, Speaker speaker, BgMusic bgMusic,
            int speakerRate, String worksId, String worksName, AdvancedSetupState state, String unused,
            Scene scene) {
        Intent intent = new Intent(context, AdvancedSetupActivity.class);
        intent.putExtra("synthinfo", info);
        intent.putExtra("speaker", speaker);
        intent.putExtra("bgmusic", bgMusic);
        intent.putExtra("rate", speakerRate);
        intent.putExtra("works_id", worksId);
        intent.putExtra("works_name", worksName);
        intent.putExtra("advanced_state", state);
        intent.putExtra("scene", scene);
        return intent;
    }
}
