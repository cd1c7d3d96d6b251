package com.iflytek.uvoice.user;

// A stand-in for the sign-in service, which cannot be had: a phone number signs the user in
// (UserManager keeps it in memory), no code and no server involved.

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.iflytek.common.util.StrUtil;
import com.iflytek.common.util.ToastUtil;
import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.domain.user.UserManager;
import com.uvoice.video.R;

public class LoginActivity extends AnimationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText phoneEdit = findViewById(R.id.login_phone);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                if (StrUtil.isEmpty(phone)) {
                    ToastUtil.show(LoginActivity.this, R.string.login_phone_empty);
                } else {
                    UserManager.getInstance().login(phone);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
