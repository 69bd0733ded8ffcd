/*
 * Settings screen that shows the account identity, a partner alarm switch, the nickname and
 * several links. On creation it posts the login request to fetch the nickname while a progress
 * view spins. updateUserInfo redraws every field from UserInfo plus the cached nickname and is
 * called again after each change. A nickname change is posted to the server and the new name is
 * returned in the result intent. Disconnecting posts a request and then opens MainActivity with
 * CLEAR_TOP. The target of the email entry depends on the login state and is chosen again on every
 * redraw.
 */
package com.dordalio.couplediary2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.components.ProgressViewGroup;
import com.dordalio.couplediary2.models.HttpModel;
import com.dordalio.couplediary2.models.UserInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    /**
     * Extra key under which the changed nickname is returned to the calling activity.
     */
    public static final String KEY_NICKNAME = "key_nickname";
    public static final int REQUEST_CODE = 1000;

    private ImageView ivBack;
    private ImageView ivFacebook;
    private TextView tvInfo;
    private SwitchCompat scPartnerAlarm;
    private ProgressViewGroup pvNickname;
    private TextView tvNickname;
    private LinearLayout llNickname;
    private TextView tvTranslationSupport;
    private TextView tvDisconnect;
    private TextView tvConnectEmail;
    /**
     * Stays null until a server response supplies it. updateUserInfo stops the progress view and
     * shows a name only once it is non-null.
     */
    private String nickname = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ivBack = findViewById(R.id.ivBack);
        ivFacebook = findViewById(R.id.ivFacebook);
        tvInfo = findViewById(R.id.tvInfo);
        scPartnerAlarm = findViewById(R.id.scPartnerAlarm);
        pvNickname = findViewById(R.id.pvNickname);
        tvNickname = findViewById(R.id.tvNickname);
        llNickname = findViewById(R.id.llNickname);
        tvTranslationSupport = findViewById(R.id.tvTranslationSupport);
        tvDisconnect = findViewById(R.id.tvDisconnect);
        tvConnectEmail = findViewById(R.id.tvConnectEmail);
        initialize();
    }

    private void initialize() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.facebook.com/exampleapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        scPartnerAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean sw) {
                // Writes only when the switch differs from the stored value. That makes the
                // setChecked call in updateUserInfo, which may fire this listener, a no-op for
                // storage.
                if (getPartnerAlarm() != sw) {
                    UserInfo.putBoolean(SettingsActivity.this, UserInfo.KEY_PARTNER_ALARM, sw);
                }
            }
        });

        // The progress view keeps spinning until the nickname arrives, the response lacks
        // "nickname", or the request fails.
        pvNickname.showProgress();
        HttpModel.post(this, HTTP_PATH.LOGIN, HttpModel.defaultRequestParams(this),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            nickname = response.getString("nickname");
                            updateUserInfo();
                        } catch (JSONException e) {
                            pvNickname.hideProgress();
                            e.printStackTrace();
                        }
                    }
                }, new HttpModel.HttpFailureMessageHandler() {
                    @Override
                    public boolean onFailure(Context context, int code) {
                        pvNickname.hideProgress();
                        // A 401 logs out locally and redraws, so the info text and the email entry
                        // target switch to the logged-out state. The default handler still runs,
                        // and its return value is passed through.
                        if (code == 401) {
                            UserInfo.logout(context);
                            updateUserInfo();
                        }
                        return super.onFailure(context, code);
                    }
                });
        llNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setView(R.layout.dialog_change_nickname)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                EditText etNickname = alertDialog.findViewById(R.id.etNickname);
                                RequestParams params = HttpModel.defaultRequestParams(SettingsActivity.this);
                                params.put("nickname", etNickname.getText().toString());
                                HttpModel.post(SettingsActivity.this, HTTP_PATH.CHANGE_NICKNAME, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        try {
                                            nickname = response.getString("nickname");
                                            Intent intent = new Intent();
                                            intent.putExtra(KEY_NICKNAME, nickname);
                                            // The result intent carries the new nickname under
                                            // KEY_NICKNAME, with result code RESULT_CANCELED.
                                            setResult(RESULT_CANCELED, intent);
                                            updateUserInfo();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        })
                        .create();
                dialog.show();
                // The edit field is filled only after show(), once the dialog layout exists. When
                // no nickname has loaded yet, the field is left empty.
                if (nickname != null) {
                    EditText etNickname = dialog.findViewById(R.id.etNickname);
                    etNickname.setText(nickname);
                }
            }
        });
        tvTranslationSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://translate.example/app.php?id=com.example.couplediary");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.disconnect_couple_msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestParams defaultRequestParams = HttpModel.defaultRequestParams(SettingsActivity.this);
                                HttpModel.post(SettingsActivity.this, HTTP_PATH.DISCONNECT_COUPLE, defaultRequestParams, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                                        // With CLEAR_TOP, if MainActivity is already in the task,
                                        // the activities above it, including this one, are
                                        // finished.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                    }
                                });
                            }
                        })
                        .create().show();
            }
        });
        updateUserInfo();
    }

    private void updateUserInfo() {
        // Shows the stored email. An empty or absent email falls back to the token.
        String info = UserInfo.getString(this, UserInfo.KEY_EMAIL, "");
        if ("".equals(info)) {
            info = UserInfo.getToken(SettingsActivity.this);
        }
        tvInfo.setText(info);
        scPartnerAlarm.setChecked(getPartnerAlarm());
        // Cleared first, so that while nickname is null the label stays blank under the progress
        // view.
        tvNickname.setText("");
        if (nickname != null) {
            pvNickname.hideProgress();
            tvNickname.setText(nickname);
            pvNickname.invalidate();
        }
        // The listener is replaced on every redraw, so the screen it opens follows the current
        // login state, including after a 401 logout.
        if (UserInfo.isLogin(SettingsActivity.this)) {
            tvConnectEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, ConnectionEmailLoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            tvConnectEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, ConnectEmailActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private boolean getPartnerAlarm() {
        // Defaults to true when the setting has never been stored, so the switch starts on for new
        // installs.
        return UserInfo.getBoolean(this, UserInfo.KEY_PARTNER_ALARM, true);
    }

}
