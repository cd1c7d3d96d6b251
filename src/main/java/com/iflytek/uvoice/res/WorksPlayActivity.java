/*
 * Hosts the work play page in a title bar and a frame container. onCreate takes a serialized work
 * from the intent, or builds a bare one from its id and type, and wraps it in a WorksPlayView.
 * Clicks, resume, pause, destroy, activity results and dialog cancels are all passed on to that
 * page. Leaving through back or the title's back button always sets RESULT_OK with the page's
 * result intent.
 */
package com.iflytek.uvoice.res;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.bean.UserWorks;
import com.uvoice.video.R;

// 作品播放页的宿主：extras "works"（列表中的作品），或 "works_id" 与 "works_type"（2、4 为用户作品）
public class WorksPlayActivity extends AnimationActivity implements View.OnClickListener {
    private WorksPlayView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseWorks works = (BaseWorks) getIntent().getSerializableExtra("works");
        // Without a serialized work, one is built from id and type. The type defaults to 1, and
        // only 2 and 4 give a UserWorks; works_type 4 with a works_id yields a UserWorks of type
        // 4.
        if (works == null) {
            int type = getIntent().getIntExtra("works_type", 1);
            works = (type == 2 || type == 4) ? new UserWorks() : new BaseWorks();
            works.setWorksId(getIntent().getStringExtra("works_id"));
            works.setType(type);
        }
        // The page exists before the layout is inflated; its title and its view then fill the
        // title bar and the page container.
        page = new WorksPlayView(this, works, null);
        setContentView(R.layout.activity_works_play);
        ((TextView) findViewById(R.id.title_text)).setText(page.getTitle());
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_share).setOnClickListener(this);
        ((FrameLayout) findViewById(R.id.page_container)).addView(page.getView());
    }

    @Override
    public void onClick(View v) {
        // Only the share button is checked; every other click this listener gets goes through
        // onBackPressed, so it also sets the result.
        if (v.getId() == R.id.title_share) {
            page.onShareClick();
        } else {
            onBackPressed();
        }
    }

    /** Leaving by back hands the page's result to the caller; a forwarded result (gohomepage) is set by the page. */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, page.getResultIntent());
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        page.onPause();
    }

    @Override
    protected void onDestroy() {
        // The page is torn down before the activity's own onDestroy runs.
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        page.onCancel(dialog);
    }
}
