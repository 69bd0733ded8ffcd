/*
 * Runs the sign-up screen: it reads an email and a password typed twice, checks them on the
 * device, and then posts the email with a hashed token to the server. checkSignUp must pass before
 * signUp is called, and both run from the sign-up button's click listener. A successful JSON
 * response is passed to UserInfo.login, and a 409 status shows an "email exists" toast. The
 * consent row is shown only when the language resource is "ko". For any other language the box is
 * pre-checked and hidden, so the consent check always passes.
 */
package com.dordalio.couplediary2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.utils.SHA512;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

    private EditText etEmail;
    private EditText etPassword;
    private EditText etPasswordChk;
    private TextView tvSignUp;
    private LinearLayout llCheck;
    private CheckBox cbCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		etEmail = findViewById(R.id.etEmail);
		etPassword = findViewById(R.id.etPassword);
		etPasswordChk = findViewById(R.id.etPasswordChk);
		tvSignUp = findViewById(R.id.tvSignUp);
        llCheck = findViewById(R.id.llCheck);
        cbCheck = findViewById(R.id.cbCheck);

		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		tvSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (checkSignUp()) {
                    signUp();
                }
			}
		});
        llCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the row toggles the box, not just tapping the box itself.
                cbCheck.setChecked(!cbCheck.isChecked());
            }
        });

        // The box starts checked so the hidden row cannot block sign-up. Only the "ko" branch
        // clears it and makes the user tick it.
        cbCheck.setChecked(true);
        if ("ko".equals(getString(R.string.language))) {
            cbCheck.setChecked(false);
            llCheck.setVisibility(View.VISIBLE);
        } else {
            llCheck.setVisibility(View.GONE);
        }
	}

    /**
     * The checks run in order and only the first failure's message is shown. An empty message
     * means the form passed. The comparison is exact, so a field holding only spaces counts as
     * filled.
     */
    protected boolean checkSignUp() {
        String message = "";

        if ("".equals(etEmail.getText().toString())) {
            // error
            message = getString(R.string.input_email_msg);
        } else if ("".equals(etPassword.getText().toString()) ||
                "".equals(etPasswordChk.getText().toString())) {
            // error
            message = getString(R.string.input_password_msg);
        } else if (!etPassword.getText().toString().equals(etPasswordChk.getText().toString())) {
            // error
            message = getString(R.string.password_not_equal_msg);
        } else if (!cbCheck.isChecked()) {
            // This hard-coded message is shown when the consent box is unticked, which can only
            // happen in the "ko" layout.
            message = "개인정보 수집 동의에 동의해주세요";
        }

        if (!"".equals(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected void signUp() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        // The token is the lower-cased SHA-512 digest of the email followed by the password. Only
        // the email and this token go into the request, so changing the concatenation order or the
        // case changes the value the server receives.
        String token = SHA512.getSha512(email + password).toLowerCase();

        RequestParams params = HttpModel.defaultRequestParams(this);
        params.put("user_email", email);
        params.put("user_token", token);
        HttpModel.post(this,
                HTTP_PATH.CONNECT_EMAIL,
                params,
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The server's JSON reply is handed to UserInfo.login with this activity
                        // as context.
                        UserInfo.login(SignUpActivity.this, response);
                    }
                },
                new HttpModel.HttpFailureMessageHandler() {
                    @Override
                    public boolean onFailure(Context context, int statusCode) {
                        // A 409 status means the email is already registered. This handler shows
                        // its own toast and returns true, and every other code goes to the base
                        // handler.
                        if (statusCode == 409) {
                            Toast.makeText(SignUpActivity.this, R.string.exists_email, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        return super.onFailure(context, statusCode);
                    }
                });
    }
}
