/*
 * Checks that the package's launcher intent targets MainActivity, and checks what that screen does
 * on start. Without a login it starts LoginActivity and finishes. After logging in as manager it
 * fills the operation-type row and the operations list from the portal.
 */
package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import galsavan.yemoney.request.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the manifest's launcher entry brings MainActivity up against the portal's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PortalTestCase {

    /**
     * The launcher target is asserted here so that each test fails early if the manifest points to
     * another activity.
     */
    private Intent launcher() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loggedOutLauncherOpensLogin() throws Exception {
        MainActivity main = open(MainActivity.class, launcher());
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInLauncherShowsTypesAndOperations() throws Exception {
        login("manager", "1234");
        final MainActivity main = open(MainActivity.class, launcher());
        final LinearLayout types = main.findViewById(R.id.linopstypes);
        // Both lists fill asynchronously, so the wait covers the type row and the operations
        // adapter before their sizes, 8 and 4, are compared.
        waitFor(() -> types.getChildCount() > 0 && MainActivity.operationsList.getAdapter() != null);
        assertEquals(8, types.getChildCount());
        assertEquals(4, MainActivity.operationsList.getAdapter().getCount());
        System.out.println("MainActivity is up against " + AppHelper.baseUrl + ": " + types.getChildCount()
                + " operation types, " + MainActivity.operationsList.getAdapter().getCount() + " operations");
    }
}
