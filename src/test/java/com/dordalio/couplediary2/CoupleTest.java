/*
 * Tests the couple link from the main screen. The first test checks the nickname and six-character
 * code that the screen shows, and that the share button sends both. The second test reads
 * device-b's code, then drives device-a's search through an empty field, a wrong code and the
 * right code. It then checks the toasts, the partner's nickname, the panels that swap, and the
 * push sent to device-b.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class CoupleTest extends AppTest {

    @Test
    public void mainScreenShowsTheServersNicknameAndCodeAndSharesThem() throws Exception {
        MainActivity main = mainScreen("device-a");
        String nickname = text(main, R.id.tvMyNickname);
        String code = text(main, R.id.tvCoupleCode);
        assertTrue(nickname.length() > 0);
        // The couple code is expected to be exactly six characters, the same length as the wrong
        // code used in the second test.
        assertEquals(6, code.length());

        main.findViewById(R.id.ivShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must contain both values and must not contain the literal "{code}"
        // placeholder, which proves that the template was filled before sending.
        assertTrue(text, text.contains(nickname) && text.contains(code) && !text.contains("{code}"));
    }

    @Test
    public void twoDevicesBecomeACoupleByCode() throws Exception {
        // Device-b's screen is opened first so that its code and nickname exist before device-a
        // searches for them.
        MainActivity partner = mainScreen("device-b");
        String partnerCode = text(partner, R.id.tvCoupleCode);
        String partnerNickname = text(partner, R.id.tvMyNickname);

        MainActivity main = mainScreen("device-a");
        // With the code field still empty, tapping search only shows the hint toast and sends no
        // request.
        main.findViewById(R.id.ivSearch).performClick();
        assertEquals(main.getString(R.string.hint_connection_couple), lastToast());

        // "ZZZZZZ" has the right length but matches no couple, so the failure toast is expected
        // rather than the hint.
        connect(main, "ZZZZZZ");
        waitUntil(() -> main.getString(R.string.fail_couple_code).equals(lastToast()));

        connect(main, partnerCode);
        waitUntil(() -> main.getString(R.string.connected_msg).equals(lastToast()));
        // Success is shown in several steps (toast, partner's nickname, panels), so each step is
        // awaited or checked separately.
        waitUntil(() -> partnerNickname.equals(text(main, R.id.tvPartner)));
        assertEquals(View.GONE, main.findViewById(R.id.llConnectionUser).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlNextQuestion).getVisibility());
        // Exactly one push to device-b is expected, and it carries the connection message.
        waitUntil(() -> server.pushesTo("device-b").size() == 1);
        assertEquals(main.getString(R.string.push_connection_couple_message), server.pushesTo("device-b").get(0).get("message"));
    }

    /**
     * Fills the code field and taps search, which is the same path a user takes. Any text is
     * accepted, so the wrong-code case goes through it too.
     */
    private static void connect(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.etCoupleCode)).setText(code);
        main.findViewById(R.id.ivSearch).performClick();
    }
}
