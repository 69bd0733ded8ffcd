/*
 * Screen for changing the account password: a button validates three input fields and, if they
 * pass, posts hashed old and new credentials to the server. checkChangePassword gates
 * changePassword and reports the first problem with a toast. changePassword sends the request and
 * hands a successful JSON reply to UserInfo.login, while a 409 status is shown as a login-info
 * message.
 */
package com.dordalio.couplediary2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.utils.SHA512;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    private EditText etCurrentPassword;
    private TextView etPassword, etPasswordChk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etPassword = findViewById(R.id.etPassword);
        etPasswordChk = findViewById(R.id.etPasswordChk);

        findViewById(R.id.tvChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkChangePassword()) {
                    changePassword();
                }
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected boolean checkChangePassword() {
        String currentPwd = etCurrentPassword.getText().toString();
        String newPwd = etPassword.getText().toString();
        String newPwd1 = etPasswordChk.getText().toString();

        String msg = "";

        // Any empty field takes priority over a mismatch, so only one message is shown. The
        // current password is only sent here, not compared locally.
        if ("".equals(currentPwd) || "".equals(newPwd) || "".equals(newPwd1)) {
            msg = getString(R.string.input_password_msg);
        }
        else if (!newPwd.equals(newPwd1)) {
            msg = getString(R.string.password_not_equal_msg);
        }

        if (!"".equals(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        // An empty message means every check passed.
        return "".equals(msg);
    }

    protected void changePassword() {
        String email = UserInfo.getString(this, UserInfo.KEY_EMAIL, "");
        String currentPwd = etCurrentPassword.getText().toString();
        String newPwd = etPassword.getText().toString();

        RequestParams params = new RequestParams();
        params = UserInfo.applyEmail(params, this);
        params.put("current_token", SHA512.getSha512(email + currentPwd));
        params.put("new_token", SHA512.getSha512(email + newPwd));

        HttpModel.post(this, HTTP_PATH.CHANGE_PASSWORD, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The reply goes to UserInfo.login, the same call the login screen makes after
                // signing in.
                UserInfo.login(ChangePasswordActivity.this, response);
            }
        }, new HttpModel.HttpFailureMessageHandler() {
            @Override
            public boolean onFailure(Context context, int statusCode) {
                switch (statusCode) {
                    case 409:
                        Toast.makeText(ChangePasswordActivity.this, R.string.not_login_info, Toast.LENGTH_SHORT
                        ).show();
                        // Returning true marks the status as handled; every other status goes to
                        // the default handler.
                        return true;
                }

                return super.onFailure(context, statusCode);
            }
        });
    }

}
