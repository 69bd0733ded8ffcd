/*
 * Shows the signed-in account's email from UserInfo and offers three ways out: back,
 * ChangePasswordActivity, or UserInfo.logoutGotoMain, after which the account is logged out and
 * the main screen comes up.
 */
package com.dordalio.couplediary2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordalio.couplediary2.models.UserInfo;

/**
 * The logged-in account: change its password or log out.
 */
public class ConnectionEmailLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, since every findViewById below looks in it and would
        // return null without it.
        setContentView(R.layout.activity_connection_email_login);

        ((TextView) findViewById(R.id.tvEmail)).setText(UserInfo.getString(this, UserInfo.KEY_EMAIL, ""));

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.tvChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new screen opens on top and this one stays, so returning from a password
                // change lands back here.
                startActivity(new Intent(ConnectionEmailLoginActivity.this, ChangePasswordActivity.class));
            }
        });

        findViewById(R.id.tvLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo.logoutGotoMain(ConnectionEmailLoginActivity.this);
            }
        });
    }
}
