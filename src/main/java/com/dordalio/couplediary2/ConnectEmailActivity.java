/*
 * Email sign-in screen with links to sign-up and password recovery. The login button runs
 * checkLogin and, only if it passes, login, which posts the email, a hashed token and the device
 * push token; a successful JSON reply goes to UserInfo.login and a 401 is shown as a login-info
 * toast. The forgot-password link opens a dialog whose own email field is posted to the recovery
 * endpoint. The create-account link closes this screen and opens SignUpActivity.
 */
package com.dordalio.couplediary2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.push.MyFirebaseInstanceIDService;
import com.dordalio.couplediary2.utils.SHA512;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ConnectEmailActivity extends BaseActivity {

    /**
     * Both fields are read at click time by checkLogin and login, so the values that were
     * validated are the values that are sent.
     */
    private EditText etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_email);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.tvCreateEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks this screen to close after the click returns, so
                // startActivity still runs and this screen is not kept under the sign-up screen.
                finish();

                Intent intent = new Intent(ConnectEmailActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.tvLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLogin()) {
                    login();
                }
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setView inflates dialog_forgot_password inside the dialog, so its views can only
                // be reached through the dialog instance passed to the click listener.
                new AlertDialog.Builder(ConnectEmailActivity.this)
                        .setMessage(R.string.forgot_password)
                        .setNegativeButton(R.string.cancel, null)
                        .setView(R.layout.dialog_forgot_password)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looks up etEmail inside the dialog's view, not the activity's
                                // field of the same id. The text is sent as typed, without the
                                // empty check that login uses.
                                String email = ((EditText) ((AlertDialog) dialog).findViewById(R.id.etEmail)).getText().toString();
                                RequestParams params = new RequestParams();
                                params = UserInfo.applyEmail(params, email);
                                HttpModel.post(ConnectEmailActivity.this, HTTP_PATH.FORGOT_PASSWORD, params
                                        , new TextHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                                // Only success gives feedback; the empty onFailure
                                                // below leaves a failed request silent.
                                                Toast.makeText(ConnectEmailActivity.this, R.string.send_message
                                                        , Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                                                  Throwable throwable) {
                                            }
                                        });
                            }
                        })
                        .show();
            }
        });
    }

    protected boolean checkLogin() {
        String msg = "";

        // Email is checked before password, so when both are empty only the email message appears.
        if ("".equals(etEmail.getText().toString())) {
            msg = getString(R.string.input_email_msg);
        }
        else if ("".equals(etPassword.getText().toString())) {
            msg = getString(R.string.input_password_msg);
        }

        if (!"".equals(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        return "".equals(msg);
    }

    protected void login() {
        String email = etEmail.getText().toString();
        String pwd = etPassword.getText().toString();

        RequestParams params = new RequestParams();
        params = UserInfo.applyEmail(params, email);
        // The token is the SHA-512 of the email and password joined together, the same scheme
        // ChangePasswordActivity uses, so the plain password is not put in the request.
        params.put("token", SHA512.getSha512(email + pwd));
        params.put("push_token", MyFirebaseInstanceIDService.getPushToken(this));

        HttpModel.post(this, HTTP_PATH.LOGIN, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                UserInfo.login(ConnectEmailActivity.this, response);
            }
        }, new HttpModel.HttpFailureMessageHandler() {
            @Override
            public boolean onFailure(Context context, int statusCode) {
                switch (statusCode) {
                    case 401:
                        Toast.makeText(ConnectEmailActivity.this, R.string.not_login_info, Toast.LENGTH_SHORT
                        ).show();
                        // Returning true tells HttpModel the 401 was handled here; other statuses
                        // fall through to the superclass handler.
                        return true;
                }

                return super.onFailure(context, statusCode);
            }
        });
    }

}
