/*
 * Drives the account screens through Robolectric against the server replacement: the settings of a
 * connected couple, sign-up, email login with a forgotten password, and a password change followed
 * by logout. Each test checks field validation by the toast a tap shows, then polls a condition
 * such as login state or a view's text to wait for the server's answer.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.follow;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.dordalio.couplediary2.models.UserInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {

    @Test
    public void settingsShowTheAccountChangeTheNicknameSaveTheAlarmAndDisconnect() throws Exception {
        MainActivity main = coupleScreen();
        main.findViewById(R.id.ivSettings).performClick();
        // Peeked before follow, because follow takes the started intent off the queue and
        // receiveResult below needs the same intent.
        Intent settingsIntent = shadowOf(main).peekNextStartedActivity();
        SettingsActivity settings = follow(main);
        // Settings loads the nickname asynchronously; waiting until it equals main's confirms that
        // both show the same account.
        waitUntil(() -> text(settings, R.id.tvNickname).equals(text(main, R.id.tvMyNickname)));
        // Without an email login, the info row shows the ANDROID_ID the test set.
        assertEquals("device-a", text(settings, R.id.tvInfo));

        settings.findViewById(R.id.llNickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNickname)).setText("Sunny");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Sunny".equals(text(settings, R.id.tvNickname)));
        // Robolectric does not deliver results between activities on its own, so the settings
        // result is handed to main by hand before checking that main shows the new nickname.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals("Sunny", text(main, R.id.tvMyNickname));

        ((SwitchCompat) settings.findViewById(R.id.scPartnerAlarm)).setChecked(false);
        // The default passed is true, so reading false proves that the switch wrote the preference
        // at once.
        assertFalse(UserInfo.getBoolean(settings, UserInfo.KEY_PARTNER_ALARM, true));

        settings.findViewById(R.id.ivFacebook).performClick();
        // Both links only need to start some ACTION_VIEW intent; the target is not checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.tvTranslationSupport).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        settings.findViewById(R.id.tvDisconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Disconnecting waits for the server, so the test polls for the next activity instead of
        // taking it right away.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        MainActivity alone = follow(settings);
        waitUntil(() -> text(alone, R.id.tvCoupleCode).length() > 0);
        // Back on its own, the main screen shows the connection area again and hides the
        // next-question button.
        assertEquals(View.VISIBLE, alone.findViewById(R.id.llConnectionUser).getVisibility());
        assertEquals(View.GONE, alone.findViewById(R.id.rlNextQuestion).getVisibility());
    }

    @Test
    public void signUpChecksItsFieldsThenLogsInAndATakenEmailIsRefused() throws Exception {
        SignUpActivity signUp = openSignUp();
        // Outside the Korean locale the consent row is hidden, unlike in
        // koreanSignUpAsksForConsent.
        assertEquals(View.GONE, signUp.findViewById(R.id.llCheck).getVisibility());
        // Each empty or mismatched field is refused in turn (email, then password, then the
        // repeat), with the toast shown on the tap itself.
        assertToast(signUp, R.id.tvSignUp, signUp.getString(R.string.input_email_msg));
        fill(signUp, R.id.etEmail, "a@example.com");
        assertToast(signUp, R.id.tvSignUp, signUp.getString(R.string.input_password_msg));
        fill(signUp, R.id.etPassword, "secret");
        fill(signUp, R.id.etPasswordChk, "other");
        assertToast(signUp, R.id.tvSignUp, signUp.getString(R.string.password_not_equal_msg));
        fill(signUp, R.id.etPasswordChk, "secret");
        signUp.findViewById(R.id.tvSignUp).performClick();
        // A successful sign-up logs in and opens the main screen.
        waitUntil(() -> UserInfo.isLogin(signUp));
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());

        // A second device tries the same email after logging out, so the refusal comes from the
        // server holding that address, not from local state.
        UserInfo.logout(signUp);
        RobolectricHost.setDevice("device-b");
        SignUpActivity again = openSignUp();
        fill(again, R.id.etEmail, "a@example.com");
        fill(again, R.id.etPassword, "other");
        fill(again, R.id.etPasswordChk, "other");
        again.findViewById(R.id.tvSignUp).performClick();
        waitUntil(() -> again.getString(R.string.exists_email).equals(lastToast()));
        assertFalse(UserInfo.isLogin(again));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanSignUpAsksForConsent() throws Exception {
        SignUpActivity signUp = openSignUp();
        // The ko qualifier turns on the consent row, and signing up without ticking it is refused
        // with a consent toast.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.llCheck).getVisibility());
        fill(signUp, R.id.etEmail, "a@example.com");
        fill(signUp, R.id.etPassword, "secret");
        fill(signUp, R.id.etPasswordChk, "secret");
        assertToast(signUp, R.id.tvSignUp, "개인정보 수집 동의에 동의해주세요");
        signUp.findViewById(R.id.llCheck).performClick();
        signUp.findViewById(R.id.tvSignUp).performClick();
        waitUntil(() -> UserInfo.isLogin(signUp));
    }

    @Test
    public void loginChecksItsFieldsRefusesAWrongPasswordAndSendsTheForgottenPasswordMail() throws Exception {
        post("device-z", "connect_email", "user_email", "a@example.com",
                "user_token", com.dordalio.couplediary2.utils.SHA512.getSha512("a@example.comsecret"));
        ConnectEmailActivity login = start(ConnectEmailActivity.class);
        assertToast(login, R.id.tvLogin, login.getString(R.string.input_email_msg));
        fill(login, R.id.etEmail, "a@example.com");
        assertToast(login, R.id.tvLogin, login.getString(R.string.input_password_msg));

        fill(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.tvLogin).performClick();
        // The server refuses the wrong password, so the app stays logged out.
        waitUntil(() -> login.getString(R.string.not_login_info).equals(lastToast()));
        assertFalse(UserInfo.isLogin(login));

        // The forgot-password dialog takes the email and reports success with the send_message
        // toast once the server answers.
        login.findViewById(R.id.tvForgotPassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("a@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> login.getString(R.string.send_message).equals(lastToast()));

        fill(login, R.id.etPassword, "secret");
        login.findViewById(R.id.tvLogin).performClick();
        // With the right password, the login stores the email and then starts the main screen.
        waitUntil(() -> UserInfo.isLogin(login));
        assertEquals("a@example.com", UserInfo.getString(login, UserInfo.KEY_EMAIL, ""));
        MainActivity main = follow(login);
        waitUntil(() -> text(main, R.id.tvCoupleCode).length() > 0);
    }

    @Test
    public void loggedInAccountChangesItsPasswordAndLogsOut() throws Exception {
        SignUpActivity signUp = openSignUp();
        fill(signUp, R.id.etEmail, "a@example.com");
        fill(signUp, R.id.etPassword, "secret");
        fill(signUp, R.id.etPasswordChk, "secret");
        signUp.findViewById(R.id.tvSignUp).performClick();
        waitUntil(() -> UserInfo.isLogin(signUp));

        SettingsActivity settings = start(SettingsActivity.class);
        waitUntil(() -> text(settings, R.id.tvNickname).length() > 0);
        assertEquals("a@example.com", text(settings, R.id.tvInfo));
        // With an email login, this row opens ConnectionEmailLoginActivity.
        settings.findViewById(R.id.tvConnectEmail).performClick();
        ConnectionEmailLoginActivity account = follow(settings);
        account.findViewById(R.id.tvChangePassword).performClick();
        ChangePasswordActivity change = follow(account);

        // The password fields are still empty here, so the tap is refused before any request.
        assertToast(change, R.id.tvChangePassword, change.getString(R.string.input_password_msg));
        fill(change, R.id.etCurrentPassword, "wrong");
        fill(change, R.id.etPassword, "newer");
        fill(change, R.id.etPasswordChk, "other");
        assertToast(change, R.id.tvChangePassword, change.getString(R.string.password_not_equal_msg));
        fill(change, R.id.etPasswordChk, "newer");
        change.findViewById(R.id.tvChangePassword).performClick();
        // Matching new passwords pass the local checks, but the server refuses the wrong current
        // password.
        waitUntil(() -> change.getString(R.string.not_login_info).equals(lastToast()));

        // The stored token changes when the password does, so waiting on it shows that the change
        // finished.
        String oldToken = UserInfo.getToken(change);
        fill(change, R.id.etCurrentPassword, "secret");
        change.findViewById(R.id.tvChangePassword).performClick();
        waitUntil(() -> !oldToken.equals(UserInfo.getToken(change)));
        assertEquals(com.dordalio.couplediary2.utils.SHA512.getSha512("a@example.comnewer"), UserInfo.getToken(change));

        account.findViewById(R.id.tvLogout).performClick();
        // Logout clears the login at once, before the main screen opens.
        assertFalse(UserInfo.isLogin(account));
        MainActivity main = follow(account);
        waitUntil(() -> text(main, R.id.tvCoupleCode).length() > 0);
        // Once logged out, the app's token falls back to the device's ANDROID_ID.
        assertEquals("device-a", UserInfo.getToken(main));
    }

    /**
     * The login screen finishes as it opens sign-up.
     */
    private static SignUpActivity openSignUp() throws ClassNotFoundException {
        ConnectEmailActivity login = start(ConnectEmailActivity.class);
        login.findViewById(R.id.tvCreateEmail).performClick();
        assertTrue(login.isFinishing());
        return follow(login);
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * The toast must be showing right after the click, so this only suits checks the app makes
     * without a server round trip.
     */
    private static void assertToast(Activity activity, int button, String toast) {
        activity.findViewById(button).performClick();
        assertEquals(toast, lastToast());
    }
}
