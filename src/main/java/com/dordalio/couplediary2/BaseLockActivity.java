/*
 * Shows a password dialog when a lockable screen is created and a password is saved. SECRET is
 * static, so after one successful unlock through onPasswordUnlock no further screen in the same
 * process asks again. Subclasses can return false from isCreateCheckLock to skip the check in
 * onCreate.
 */
package com.dordalio.couplediary2;

import android.os.Bundle;

import com.dordalio.couplediary2.fragments.PasswordFragmentDialog;
import com.dordalio.couplediary2.models.UserInfo;

public class BaseLockActivity extends BaseActivity implements PasswordFragmentDialog.OnPasswordListener {

    private static boolean SECRET = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isCreateCheckLock()) {
            checkLock();
        }
    }

    protected void checkLock() {
        String pwd = getSavedPassword();

        // An empty saved password means no lock, and the getter returns "" when none is stored.
        if (SECRET && !"".equals(pwd)) {
            long passInitTime = UserInfo.getLong(this, UserInfo.KEY_PASSWORD_INITIALIZE, 0);
            long current = System.currentTimeMillis();
            long diff = current - passInitTime;

            // Skip the lock once if the password was reset more than a day ago
            if (passInitTime > 0 && diff > 1000 * 60 * 60 * 24) {
                UserInfo.putLong(this, UserInfo.KEY_PASSWORD_INITIALIZE, 0);
            }
            else {
                PasswordFragmentDialog dialog = new PasswordFragmentDialog();
                dialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    protected void savePassword(String pwd) {
        UserInfo.putString(this, UserInfo.KEY_PASSWORD, pwd);
    }

    protected String getSavedPassword() {
        return  UserInfo.getString(this, UserInfo.KEY_PASSWORD, "");
    }

    @Override
    public void onPasswordUnlock() {
        SECRET = false;

        UserInfo.putLong(this, UserInfo.KEY_PASSWORD_INITIALIZE, 0);
    }

    protected boolean isCreateCheckLock() {
        return true;
    }

}
