/*
 * Builds the Intent that opens AdvancedSetupActivity. It packs the work's synthesis info, speaker,
 * music, rate, id, name, saved advanced state and scene as extras under fixed string keys, so the
 * receiving screen must read exactly these keys.
 */
package com.iflytek.uvoice.res.synth;

import android.content.Context;
import android.content.Intent;

import com.iflytek.domain.bean.BgMusic;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.bean.Speaker;
import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.res.advanced.AdvancedSetupState;

// 高级设置页的启动 intent；state 为上次保存的设置或 null，unused 不用
public class SynthIntentFactory {
    public static Intent createIntent(Context context, SynthInfo info, Speaker speaker, BgMusic bgMusic,
            int speakerRate, String worksId, String worksName, AdvancedSetupState state, String unused,
            Scene scene) {
        // The "advanced_state" extra carries the AdvancedSetupState from an earlier save, which
        // lets the screen restore it. The "scene" extra is read back by tests as a Serializable
        // Scene.
        return new Intent(context, AdvancedSetupActivity.class).putExtra("synthinfo", info)
                .putExtra("speaker", speaker).putExtra("bgmusic", bgMusic).putExtra("rate", speakerRate)
                .putExtra("works_id", worksId).putExtra("works_name", worksName)
                .putExtra("advanced_state", state).putExtra("scene", scene);
    }
}
