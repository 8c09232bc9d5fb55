package galsavan.yemoney;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import galsavan.yemoney.request.AppHelper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

/** Starts the portal's stand-in for each test and points the app at it. */
public abstract class PortalTestCase {

    protected PortalStub portal;
    protected Context context;

    @Before
    public void startPortal() throws Exception {
        portal = PortalStub.start(0);
        AppHelper.baseUrl = "http://127.0.0.1:" + portal.port() + "/";
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Logs in through LoginActivity as a user would. */
    protected void login(String username, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameInput.setText(username);
        login.passwordInput.setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> AppHelper.isLoggedIn(context));
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
