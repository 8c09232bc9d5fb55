/*
 * Opens OperationActivity with an operation name, id and comma-separated field list, as the home
 * screen's type buttons do, and checks how the form reacts to the portal. The checks cover which
 * fields show, the balance and tarif types, wifi networks and their units, and unit radios chosen
 * by the number's first digits. They also cover offers with headings, the owner name and
 * commission for tel, the SIM and mobile number pickers, a scan result and a picked contact. A
 * manager is logged in before each test. Contacts serves as a phone book for the contact picker.
 */
package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OperationActivity's form as the home screen opens it, against the portal's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperationFormTest extends PortalTestCase {

    /**
     * These are the fields for op 301 as these tests open it directly. Each name is also a view id
     * that the first test expects to be visible.
     */
    private static final String SIM_FIELDS = "typeoperation,name_c,number_reg,number_sim,date_e,date_p,photo_reg,typetarif,txt_notes";

    /** A phone book with one contact, as the contact picker hands it back. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri or selection, gets one row with only the phone NUMBER
         * column. The form has to turn "+967 733-445-566" into 733445566.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+967 733-445-566"});
            return cursor;
        }
        /**
         * The provider is only queried, so these methods return nothing and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void manager() throws Exception {
        login("manager", "1234");
    }

    /** The form as MainActivity's type button opens it. */
    private OperationActivity form(String id, String fields) {
        // Supplies the three extras op_name, op_id and op_fields; op_name is "op " followed by the
        // id.
        return open(OperationActivity.class, new Intent(context, OperationActivity.class)
                .putExtra("op_name", "op " + id).putExtra("op_id", id).putExtra("op_fields", fields));
    }

    /** The unit list: each radio's id, "h:" and the text of a heading. */
    private static String units(RadioGroup group) {
        // Joins the group's children into one comma-separated string so a whole unit list compares
        // in one assertion, e.g. "h:<heading>,5001".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Radios are identified by the view id the form gave them; any other child is read as
            // a TextView heading.
            s.append(i > 0 ? "," : "").append(v instanceof RadioButton ? "" + v.getId() : "h:" + ((TextView) v).getText());
        }
        return s.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void typeButtonOpensItsFieldsBalanceAndTarifs() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        LinearLayout types = main.findViewById(R.id.linopstypes);
        // The portal sends eight type buttons; the one at index 5 carries op_id 301.
        waitFor(() -> types.getChildCount() == 8);
        types.getChildAt(5).performClick();
        Intent intent = started(main);
        assertEquals("301", intent.getStringExtra("op_id"));
        OperationActivity op = open(OperationActivity.class, intent);
        // Every view the SIM fields need must be visible, including the scan button and the
        // add-number row, which have no field name of their own.
        for (int id : new int[]{R.id.typeoperation, R.id.name_c, R.id.number_reg, R.id.number_sim, R.id.btnScanNumberSim,
                R.id.linaddnum, R.id.date_e, R.id.date_p, R.id.photo_reg, R.id.typetarif, R.id.txt_notes})
            assertEquals(View.VISIBLE, op.findViewById(id).getVisibility());
        // Views that belong to other operations stay hidden.
        for (int id : new int[]{R.id.tel, R.id.btnAddContact, R.id.anothersum, R.id.linwifi, R.id.wifinetwork,
                R.id.wifiunit, R.id.sender, R.id.receiver, R.id.transno, R.id.solfa})
            assertEquals(View.GONE, op.findViewById(id).getVisibility());
        Spinner tarifs = op.findViewById(R.id.typetarif);
        // Balance and tarif types arrive separately, so the wait covers both.
        waitFor(() -> !text(op, R.id.txtbalance).isEmpty() && tarifs.getCount() > 0);
        assertEquals("250000", text(op, R.id.txtbalance));
        assertEquals(4, tarifs.getCount());
        assertEquals("دفع مسبق", tarifs.getItemAtPosition(1));
    }

    @Test
    public void wifiNetworksLoadAndAChosenNetworkLoadsItsUnits() throws Exception {
        // Only the two wifi fields are listed, yet their shared container linwifi must show.
        OperationActivity op = form("302", "wifinetwork,wifiunit");
        assertEquals(View.VISIBLE, op.findViewById(R.id.linwifi).getVisibility());
        Spinner networks = op.findViewById(R.id.wifinetwork), units = op.findViewById(R.id.wifiunit);
        waitFor(() -> networks.getCount() == 4);
        assertEquals("AlAmal-Net", networks.getItemAtPosition(1));
        // The unit spinner stays empty until a network is chosen.
        assertEquals(0, units.getCount());
        networks.setSelection(1);
        // Choosing the network at position 1 gives three entries; positions 1 and 2 are its units
        // with their prices.
        waitFor(() -> units.getCount() == 3);
        assertEquals("كرت ساعة-100YER", units.getItemAtPosition(1));
        assertEquals("كرت يوم-200YER", units.getItemAtPosition(2));
        // Another network's units come from the portal, not from the cache of the first one's.
        networks.setSelection(2);
        waitFor(() -> units.getCount() == 3 && units.getItemAtPosition(1).equals("كرت 500 ميجا-250YER"));
        assertEquals("كرت 2 جيجا-800YER", units.getItemAtPosition(2));
    }

    @Test
    public void topUpUnitsFollowTheNumbersNetwork() throws Exception {
        OperationActivity op = form("126", "tel,txt_notes");
        EditText tel = op.findViewById(R.id.tel);
        RadioGroup group = op.findViewById(R.id.radiounits);
        // Each pair is a number prefix and the radio ids expected for it, e.g. "71" gives 2001 and
        // 2002.
        String[][] cases = {{"73", "1001,1002,1003"}, {"71", "2001,2002"}, {"77", "3001,3002"}, {"70", "4001,4002"}};
        for (String[] c : cases) {
            // Clearing the number empties the unit radios, so each case starts from an empty
            // group.
            tel.setText("");
            assertEquals(0, group.getChildCount());
            tel.setText(c[0]);
            waitFor(() -> group.getChildCount() > 0);
            // The prefix is passed as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], units(group));
        }
        assertEquals("رصيد 500-510YER", ((RadioButton) group.getChildAt(0)).getText().toString());
        // 75 is none of the four prefixes above, and the group is empty right after setText.
        tel.setText("75");
        assertEquals(0, group.getChildCount());
    }

    @Test
    public void offersLoadWithHeadingsUnselectable() throws Exception {
        OperationActivity op = form("145", "tel");
        RadioGroup group = op.findViewById(R.id.radiounits);
        ((EditText) op.findViewById(R.id.tel)).setText("73");
        waitFor(() -> group.getChildCount() > 0);
        // For op 145 and prefix 73 the list holds two headings, each followed by its offers; the
        // headings are TextViews, not radios.
        assertEquals("h:باقات يومية,5001,5002,h:باقات شهرية,5011,5012", units(group));

        // Op 209 answers the single digit 7, and its offers come without headings.
        OperationActivity saba = form("209", "tel");
        RadioGroup offers = saba.findViewById(R.id.radiounits);
        ((EditText) saba.findViewById(R.id.tel)).setText("7");
        waitFor(() -> offers.getChildCount() > 0);
        assertEquals("6001,6002,6003", units(offers));
        assertEquals("عرض مكالمات 100 دقيقة/ 450YER", ((RadioButton) offers.getChildAt(0)).getText().toString());
    }

    @Test
    public void telShowsPortalNameAndAmountAsksCommission() throws Exception {
        OperationActivity op = form("156", "tel,anothersum");
        EditText tel = op.findViewById(R.id.tel);
        // A number the portal knows fills txtnametel with its owner's name.
        tel.setText("771234567");
        waitFor(() -> !text(op, R.id.txtnametel).isEmpty());
        assertEquals("علي أحمد", text(op, R.id.txtnametel));
        tel.setText("773000000");
        // The commission request queues behind the unknown number's lookup, so its reply settles the name too.
        ((EditText) op.findViewById(R.id.anothersum)).setText("1500");
        waitFor(() -> text(op, R.id.txtprocent).startsWith("عمولة"));
        // Worked example: 2% of 1500 is 30.
        assertEquals("عمولة العملية: 30 ريال (2%)", text(op, R.id.txtprocent));
        // The number 773000000 is unknown to the portal, so the name is left empty.
        assertEquals("", text(op, R.id.txtnametel));
    }

    @Test
    public void balanceTransfersShowAmountPlusOnePercent() {
        // No wait is needed because the total is read right after setText. For both ids, 1000 plus
        // one percent gives 1010.0.
        for (String id : new String[]{"11466666", "11766666"}) {
            OperationActivity op = form(id, "tel,anothersum");
            ((EditText) op.findViewById(R.id.anothersum)).setText("1000");
            assertTrue(id, text(op, R.id.txtprocent).contains("1010.0"));
        }
    }

    @Test
    public void simNumberFromSearchDialogOrScan() throws Exception {
        OperationActivity op = form("301", SIM_FIELDS);
        EditText sim = op.findViewById(R.id.number_sim);
        ((RadioButton) op.findViewById(R.id.radioSim)).setChecked(true);
        sim.performClick();
        // The dialog first lists eight numbers; typing 7331 narrows them to three, and the third
        // is picked.
        waitFor(() -> op.simNumbersLayout.getChildCount() == 8);
        op.simSearchEdit.setText("7331");
        waitFor(() -> op.simNumbersLayout.getChildCount() == 3);
        assertEquals("733100315", ((TextView) op.simNumbersLayout.getChildAt(2)).getText().toString());
        // Picking a number copies it into the field and closes the dialog.
        op.simNumbersLayout.getChildAt(2).performClick();
        assertEquals("733100315", sim.getText().toString());
        assertFalse(op.simDialog.isShowing());

        op.findViewById(R.id.btnScanNumberSim).performClick();
        // The scan button starts an activity; its result's SCAN_RESULT extra is fed back and lands
        // in the SIM field.
        shadowOf(op).receiveResult(started(op), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "711200410"));
        assertEquals("711200410", sim.getText().toString());
    }

    @Test
    public void mobileNumbersDialogFillsTheNumberOnce() throws Exception {
        OperationActivity op = form("301", SIM_FIELDS);
        ((LinearLayout) op.findViewById(R.id.linaddnum)).getChildAt(1).performClick();
        // Clicking the add-number row's child at index 1 opened the mobile numbers dialog.
        waitFor(() -> op.numbersLayout.getChildCount() > 0);
        // The list isn't cleared per reply: a reply delivered twice would list six numbers.
        assertEquals(3, op.numbersLayout.getChildCount());
        // Picking the second of three numbers fills selectedmobilenum and closes the dialog.
        op.numbersLayout.getChildAt(1).performClick();
        assertEquals("773334455", text(op, R.id.selectedmobilenum));
        assertFalse(op.numsDialog.isShowing());
    }

    @Test
    public void pickedContactFillsTelWithoutCountryCode() throws Exception {
        // The provider is registered under the same authority that the returned contact uri uses
        // below.
        Robolectric.setupContentProvider(Contacts.class, "opform.contacts");
        OperationActivity op = form("126", "tel,txt_notes");
        op.findViewById(R.id.btnAddContact).performClick();
        Intent pick = started(op);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result's data uri points at the Contacts provider, which the form queries for the
        // number.
        shadowOf(op).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://opform.contacts/1")));
        assertEquals("733445566", text(op, R.id.tel));
        RadioGroup group = op.findViewById(R.id.radiounits);
        // Filling tel from a contact starts the same lookups as typing does: the owner's name and,
        // for prefix 73, units 1001 to 1003.
        waitFor(() -> !text(op, R.id.txtnametel).isEmpty() && group.getChildCount() > 0);
        assertEquals("محمد صالح", text(op, R.id.txtnametel));
        assertEquals("1001,1002,1003", units(group));
    }
}
