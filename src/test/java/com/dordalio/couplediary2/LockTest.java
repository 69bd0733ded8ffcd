/*
 * Tests the lock code. It is registered by entering it twice, checked on screens started
 * afterwards, and removed with the lock button. A reset skips the lock once after a day has
 * passed. Digits are typed by clicking keypad views picked from DIGITS. newProcess resets
 * BaseLockActivity's static SECRET field so that each screen started afterwards can show
 * PasswordFragmentDialog again.
 */
package com.dordalio.couplediary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordalio.couplediary2.fragments.PasswordFragmentDialog;
import com.dordalio.couplediary2.fragments.RegistrationPasswordFragmentDialog;
import com.dordalio.couplediary2.models.UserInfo;

import org.junit.Test;

import java.time.Duration;

public class LockTest extends AppTest {

    /**
     * Keypad views indexed by digit value: index 0 is tvNumJ and 1 to 9 are tvNumA to tvNumI. For
     * example, "1234" clicks tvNumA, tvNumB, tvNumC and tvNumD.
     */
    private static final int[] DIGITS = {R.id.tvNumJ, R.id.tvNumA, R.id.tvNumB, R.id.tvNumC, R.id.tvNumD,
            R.id.tvNumE, R.id.tvNumF, R.id.tvNumG, R.id.tvNumH, R.id.tvNumI};

    @Test
    public void lockCodeIsAskedTwiceThenLocksEachScreenUntilTheRightCodeAndIsRemovedByTheLockButton() throws Exception {
        MainActivity main = mainScreen("device-a");
        main.findViewById(R.id.ivLock).performClick();
        // The registration dialog is added by a fragment transaction, so pending transactions run
        // before it is looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        View registration = dialogFragment(main, RegistrationPasswordFragmentDialog.class).getView();
        type(registration, "1234");
        assertEquals(main.getString(R.string.enter_again), ((TextView) registration.findViewById(R.id.tvMessage)).getText().toString());
        // A second code that differs ("4321") is rejected with a toast. The next "1234" is then
        // taken as a new first entry, not as a confirmation.
        type(registration, "4321");
        assertEquals(main.getString(R.string.password_not_equal_msg), lastToast());
        // This "1234" confirms the first entry, so registration succeeds, the dialog is removed
        // and the icon changes to the closed lock.
        type(registration, "1234");
        assertEquals(main.getString(R.string.lock_msg), lastToast());
        main.getSupportFragmentManager().executePendingTransactions();
        assertNull(dialogFragment(main, RegistrationPasswordFragmentDialog.class));
        assertEquals(R.drawable.icon_lock, lockIcon(main));

        // All three screens are expected to show the lock when started after newProcess.
        for (Class<? extends AppCompatActivity> screen : new Class[]{MainActivity.class, WriteActivity.class, NotificationListActivity.class}) {
            newProcess();
            assertNotNull(screen.getSimpleName(), lock(start(screen)));
        }
        newProcess();
        NotificationListActivity locked = start(NotificationListActivity.class);
        // A wrong code ("0000") keeps the dialog open and resets the first progress dot to
        // inactive_circle.
        type(lock(locked).getView(), "0000");
        assertNotNull(lock(locked));
        assertEquals(R.drawable.inactive_circle, shadowOf(((ImageView) lock(locked).getView().findViewById(R.id.ivPointA)).getDrawable()).getCreatedFromResId());
        type(lock(locked).getView(), "1234");
        assertNull(lock(locked));
        // Once unlocked, starting another screen without newProcess shows no lock.
        assertNull(lock(start(WriteActivity.class)));

        MainActivity unlocked = start(MainActivity.class);
        unlocked.findViewById(R.id.ivLock).performClick();
        // Tapping the lock button while a code is set clears the stored password to "" and changes
        // the icon to the open lock.
        assertEquals("", UserInfo.getString(unlocked, UserInfo.KEY_PASSWORD, "x"));
        assertEquals(R.drawable.icon_lock_open, lockIcon(unlocked));
        assertEquals(unlocked.getString(R.string.unlock_msg), lastToast());
    }

    @Test
    public void resetLetsTheLockBeSkippedOnceADayLater() throws Exception {
        // The password is stored directly under KEY_PASSWORD, which skips the two-step
        // registration dialog.
        UserInfo.putString(start(MainActivity.class), UserInfo.KEY_PASSWORD, "1234");
        newProcess();
        MainActivity locked = start(MainActivity.class);
        lock(locked).getView().findViewById(R.id.tvResetPassword).performClick();
        assertEquals(locked.getString(R.string.reset_password_confirm_msg), lastToast());

        newProcess();
        // Right after the reset the lock still shows, because a full day has not passed yet.
        assertNotNull(lock(start(MainActivity.class)));
        // A day passes: the clock that System.currentTimeMillis reads is the machine's, so the reset moves back.
        long reset = UserInfo.getLong(locked, UserInfo.KEY_PASSWORD_INITIALIZE, 0);
        // The reset time is moved back by one day plus one minute, that is 86,460,000 ms, so the
        // day has passed.
        UserInfo.putLong(locked, UserInfo.KEY_PASSWORD_INITIALIZE, reset - Duration.ofDays(1).plusMinutes(1).toMillis());
        newProcess();
        // The lock is skipped exactly once. The next newProcess and start show it again.
        assertNull(lock(start(MainActivity.class)));
        newProcess();
        assertNotNull(lock(start(MainActivity.class)));
    }

    /**
     * Runs pending fragment transactions first so that a lock dialog added by the activity is
     * visible. Returns null when no lock is shown.
     */
    private static PasswordFragmentDialog lock(AppCompatActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialogFragment(activity, PasswordFragmentDialog.class);
    }

    private static void newProcess() throws Exception {
        // Resets the static flag by reflection, because its value survives between activity starts
        // within a test.
        setStatic(BaseLockActivity.class, "SECRET", true);
    }

    private static void type(View dialog, String code) {
        // Only the characters '0' to '9' are allowed: digit minus '0' indexes DIGITS, and any
        // other character falls outside its ten entries.
        for (char digit : code.toCharArray()) dialog.findViewById(DIGITS[digit - '0']).performClick();
    }

    private static int lockIcon(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.ivLock)).getDrawable()).getCreatedFromResId();
    }
}
