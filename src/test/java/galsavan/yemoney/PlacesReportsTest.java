/*
 * Exercises the place, report, products and device-number screens under Robolectric with the base
 * class's test portal. It covers loading and choosing a place, the offline and expired-version
 * errors with tap-to-retry, and the report screen's two sections. It also covers totals, dated
 * detail rows, the date picker and a manager's sub-client filter, plus the products web page and
 * copying the device number. Small helpers read child views and their text, and assertRow checks
 * an amount together with its color. Expected dates are computed from today with
 * AppHelper.formatDateOffset, the same formatter the app can use, so the detail rows stay valid on
 * any day.
 */
package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import galsavan.yemoney.request.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Places, reports, products and device number, as the home screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class PlacesReportsTest extends PortalTestCase {

    /**
     * Expected ARGB text colors for report amounts: the rows checked below pair "+" amounts with
     * BLUE and "-" amounts with ORANGE.
     */
    private static final int BLUE = 0xff4f69f5, ORANGE = 0xfff9430b;

    private static View child(Object parent, int index) {
        return ((ViewGroup) parent).getChildAt(index);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Formats, through AppHelper, the date at the given day offset in yyyy-MM-dd, the form the
     * detail headers and date fields show.
     */
    private static String day(int offset) {
        return AppHelper.formatDateOffset("yyyy-MM-dd", offset);
    }

    private static void assertShown(View shown, View hidden) {
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
    }

    private static void assertRow(View row, String amount, int color) {
        TextView left = row.findViewById(R.id.txtleftreport);
        assertEquals(amount, text(left));
        assertEquals(color, left.getCurrentTextColor());
    }

    @Test
    public void placesLoadAndTapSavesPlaceAndOpensMain() throws Exception {
        PlaceActivity place = open(PlaceActivity.class, null);
        // Three children appear once the places have loaded; the test taps child 1.
        waitFor(() -> place.placesLayout.getChildCount() == 3);
        assertEquals("فرع عدن / عدن - كريتر", text(place.placesLayout.getChildAt(1)));
        place.placesLayout.getChildAt(1).performClick();
        // Tapping a place stores its telephone number, opens the home screen and finishes the
        // places screen.
        assertEquals("02345678", AppHelper.getTel(context));
        assertEquals(MainActivity.class.getName(), started(place).getComponent().getClassName());
        assertTrue(place.isFinishing());
    }

    @Test
    public void placesErrorOrOfflineShowsErrorTapRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; setting null makes the app see
        // no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PlaceActivity place = open(PlaceActivity.class, null);
        waitFor(() -> place.errorview.getVisibility() == View.VISIBLE);
        assertEquals("خطأ: يجب الاتصال بالانترنت", text(place.errorview));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Raising the minimum version above the app's makes the portal answer with the
        // expired-version error on the next try.
        portal.minVersionCode = 2;
        place.errorview.performClick();
        // A tap hides the error straight away, before the retry answers, and it comes back with
        // the new error.
        assertEquals(View.GONE, place.errorview.getVisibility());
        waitFor(() -> place.errorview.getVisibility() == View.VISIBLE);
        assertEquals("expiredversion", text(place.errorview));
        // With the minimum back at 1 the retry succeeds and the three children load.
        portal.minVersionCode = 1;
        place.errorview.performClick();
        waitFor(() -> place.placesLayout.getChildCount() == 3);
    }

    @Test
    public void mainOpensPlacesAndBackClosesApp() throws Exception {
        login("agent", "1234");
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btnplaces).performClick();
        PlaceActivity place = open(PlaceActivity.class, started(main));
        waitFor(() -> place.placesLayout.getChildCount() == 3);
        // Back from places starts MainActivity with isclose "okis" and CLEAR_TOP instead of just
        // finishing.
        place.onBackPressed();
        Intent back = started(place);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("okis", back.getStringExtra("isclose"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A MainActivity started with that intent finishes at once, which is how back closes the
        // app.
        assertTrue(open(MainActivity.class, back).isFinishing());
    }

    @Test
    public void totalsButtonShowsHtmlTotalsAndViewsToggle() throws Exception {
        login("agent", "1234");
        ReportActivity report = open(ReportActivity.class, null);
        View detail = report.findViewById(R.id.lindetail), end = report.findViewById(R.id.linend);
        // For an agent the detail section shows first and the manager's client picker stays
        // hidden.
        assertShown(detail, report.findViewById(R.id.linmngr));
        report.findViewById(R.id.btnend).performClick();
        assertShown(end, detail);
        // Child 3 of the end section is the totals button.
        child(end, 3).performClick();
        waitFor(() -> report.mustSumView.length() > 0);
        assertEquals("105 ريال", text(report.mustSumView));
        assertEquals("10000 ريال", text(report.clientSumView));
        report.findViewById(R.id.btndetail).performClick();
        assertShown(detail, end);
    }

    @Test
    public void detailListsRowsPerDateAndEmptyDateSendsNothing() throws Exception {
        login("manager", "1234");
        ReportActivity report = open(ReportActivity.class, null);
        TextView from = report.findViewById(R.id.datefrom);
        LinearLayout rows = report.findViewById(R.id.linrptdetail);
        View show = child(child(report.findViewById(R.id.lindetail), 0), 2);
        // With the from-date empty, tapping show raises an alert and sends nothing.
        from.setText("");
        show.performClick();
        assertEquals("من فضلك اختر التأريخ من والتأريخ الى",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        from.setText(day(-3));
        show.performClick();
        waitFor(() -> rows.getChildCount() > 0);
        // Requests run in turn: one for the empty date would have answered first (an error).
        assertEquals(View.GONE, report.errorView.getVisibility());
        // Five children: a header for two days ago with +20000 and -1500, then a header for
        // yesterday with -300.
        assertEquals(5, rows.getChildCount());
        assertEquals(day(-2), text(rows.getChildAt(0)));
        assertRow(rows.getChildAt(1), "+20000", BLUE);
        assertRow(rows.getChildAt(2), "-1500", ORANGE);
        assertEquals(day(-1), text(rows.getChildAt(3)));
        assertRow(rows.getChildAt(4), "-300", ORANGE);
    }

    @Test
    public void datePickerWritesPaddedDate() {
        ReportActivity report = open(ReportActivity.class, null);
        TextView to = report.findViewById(R.id.dateto);
        to.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 1 means February, and the field shows 2024-02-05
        // with month and day padded to two digits.
        picker.updateDate(2024, 1, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-02-05", text(to));
    }

    @Test
    public void managerPicksSubClientForReportsAndClearingLiftsIt() throws Exception {
        login("manager", "1234");
        ReportActivity report = open(ReportActivity.class, null);
        View manager = report.findViewById(R.id.linmngr);
        assertEquals(View.VISIBLE, manager.getVisibility());
        // Child 1 of the manager section opens the client list in a popup.
        child(manager, 1).performClick();
        PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
        LinearLayout list = popup.getContentView().findViewById(R.id.linlist);
        assertTrue(popup.isShowing());
        waitFor(() -> list.getChildCount() == 5);   // title, close, search, 2 clients
        ((EditText) list.getChildAt(2)).setText("النور");
        waitFor(() -> list.getChildCount() == 4);
        // Tapping the remaining client fills the client field and closes the popup.
        list.getChildAt(3).performClick();
        assertFalse(popup.isShowing());
        TextView clients = report.findViewById(R.id.fieldclnts);
        assertEquals("3/محل النور للاتصالات/خالد حسن", text(clients));
        report.findViewById(R.id.btnend).performClick();
        View totals = child(report.findViewById(R.id.linend), 3);
        totals.performClick();
        waitFor(() -> report.mustSumView.length() > 0);
        // Totals for the chosen client only: 1000.
        assertEquals("1000 ريال", text(report.mustSumView));
        clients.setText("");
        // The old sum is cleared so the wait below ends only on the new answer, 4315 for all
        // clients once the filter is emptied.
        report.mustSumView.setText("");
        totals.performClick();
        waitFor(() -> report.mustSumView.length() > 0);
        assertEquals("4315 ريال", text(report.mustSumView));
    }

    @Test
    public void childIdPreselectsSubClientAndAsksItsDetail() throws Exception {
        login("manager", "1234");
        // The childid and childname extras preselect the sub-client and request its detail without
        // any tap.
        ReportActivity report = open(ReportActivity.class, new Intent(context, ReportActivity.class)
                .putExtra("childid", "2").putExtra("childname", "بقالة السلام"));
        assertEquals("بقالة السلام", text(report.findViewById(R.id.fieldclnts)));
        LinearLayout rows = report.findViewById(R.id.linrptdetail);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(day(-1), text(rows.getChildAt(0)));
        assertRow(rows.getChildAt(1), "+5000", BLUE);
        assertRow(rows.getChildAt(2), "-260", ORANGE);
    }

    @Test
    public void productsLoadsPageWithJavaScript() {
        ProductsActivity products = open(ProductsActivity.class, null);
        // The products page needs JavaScript, and the screen loads it from the portal's products
        // URL.
        assertTrue(products.webview.getSettings().getJavaScriptEnabled());
        assertEquals("https://portal.example/products", shadowOf(products.webview).getLastLoadedUrl());
    }

    @Test
    public void deviceNumberShowsSentNumberAndCopiesIt() {
        String id = "9f3c2a71b04e5d18";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        // The fourth argument is the telephone number saved as customer data, and the message ends
        // with it.
        AppHelper.saveCustomerPrefs(context, "45", "", "", "02345678", "", "", "", "", "", "");
        NumberDevice device = open(NumberDevice.class, null);
        assertTrue(text(device.messageText).endsWith(": 02345678"));
        // The device number shown is the ANDROID_ID set above.
        assertEquals(id, text(device.deviceNumberText));
        // The third child beside the number copies it to the clipboard and shows a confirmation
        // toast.
        child(device.deviceNumberText.getParent(), 2).performClick();
        ClipboardManager clipboard = (ClipboardManager) device.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
    }
}
