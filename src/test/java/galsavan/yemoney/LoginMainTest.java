/*
 * Drives LoginActivity through its form and MainActivity through its home screen. tryLogin fills
 * the form for the manager account, clicks the login button and waits until the button is enabled
 * again, checking its label while busy and afterwards. The remaining tests log in first and check
 * three things: the ads ticker and its dialog, that each home button starts its screen, and that
 * logout clears the login and ends at LoginActivity.
 */
package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import galsavan.yemoney.request.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging in and out, and the home screen's ads and ways to every screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainTest extends PortalTestCase {

    private LoginActivity tryLogin(String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameInput.setText("manager");
        login.passwordInput.setText(password);
        final Button button = login.findViewById(R.id.btnlogin);
        button.performClick();
        // Right after the click the button shows a different label. Being enabled again is the
        // sign that the reply was handled.
        assertEquals("جاري الدخول...", button.getText().toString());
        waitFor(() -> button.isEnabled());
        assertEquals("دخول", button.getText().toString());
        return login;
    }

    @Test
    public void goodPasswordReachesMainWithTheClientSaved() throws Exception {
        LoginActivity login = tryLogin("1234");
        Intent main = started(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("manager", main.getStringExtra("un"));
        // The client data is read back through AppHelper, so this checks what was stored and not
        // only what the intent carries.
        assertEquals("1", AppHelper.getClientData(context).get("client_id"));
        assertEquals("1", AppHelper.getClientData(context).get("ismngr"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePortalsError() throws Exception {
        LoginActivity login = tryLogin("9999");
        assertTrue(!AppHelper.isLoggedIn(context));
        assertTrue(((TextView) login.findViewById(R.id.lblloginresult)).getText().length() > 0);
        assertEquals(null, started(login));
    }

    @Test
    public void adsShowInTheTickerAndTheLastAdOnce() throws Exception {
        login("manager", "1234");
        // opsCache is static, so it is emptied before this screen opens.
        MainActivity.opsCache = "";
        final MainActivity main = open(MainActivity.class, new Intent());
        waitFor(() -> MainActivity.adsTicker.getText().toString().contains("@"));
        // The ticker text splits into exactly two pieces on "@ ", which ties this check to the ads
        // the portal returns.
        assertEquals(2, MainActivity.adsTicker.getText().toString().split("@ ").length);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(first).getMessage().length() > 0);
        first.dismiss();
        // Seen once: the next start shows the portal's robot ad instead.
        open(MainActivity.class, new Intent());
        // The wait requires a new dialog, not the dismissed one the shadow still holds as the
        // latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(!shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(shadowOf(first).getMessage()));
    }

    @Test
    public void mainOpensEveryScreenAndLogsOut() throws Exception {
        login("manager", "1234");
        MainActivity main = open(MainActivity.class, new Intent());
        // The two arrays are matched by index: each button must start the screen at the same
        // position.
        int[] buttons = {R.id.btnnotes, R.id.btnreports, R.id.btnproducts, R.id.btndevicenum, R.id.btnops, R.id.btnplaces};
        Class<?>[] screens = {NotesActivity.class, ReportActivity.class, ProductsActivity.class, NumberDevice.class, OpsActivity.class, PlaceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
        main.findViewById(R.id.btnlogout).performClick();
        waitFor(() -> !AppHelper.isLoggedIn(context));
        Intent next = started(main);
        // This loop steps through the started intents until one targets LoginActivity. A null
        // means none did, and the assertion below fails.
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName()))
            next = started(main);
        assertTrue(next != null);
    }
}
