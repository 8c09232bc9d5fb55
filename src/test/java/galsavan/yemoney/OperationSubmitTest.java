/*
 * Drives the operation screens under Robolectric against the base class's test portal. It covers
 * photo picking, compression and upload, field validation, confirmed submission, editing an
 * operation from a list row, deleting rows, reloading tarifs and the packages button. The helpers
 * set up each case: form opens OperationActivity with its type extras, photo puts a real JPEG into
 * MediaStore, fillSim completes a SIM registration, submit taps add and confirms, and opsAfter and
 * listed follow a successful submit to the operations list. Tests read static state across
 * activities: OperationActivity's submitParams, tarifSpinner and tarifIds, and OpsActivity's
 * opsItems. Anything that appears later is polled with waitFor.
 */
package galsavan.yemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.LocalDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** OperationActivity's photos, submit, edit, refresh and packages button; OpsActivity's delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperationSubmitTest extends PortalTestCase {

    /**
     * Field names passed as op_fields for the SIM registration type. Because they include
     * typetarif and photo_reg, the form fills the tarif spinner and refuses to submit without a
     * photo.
     */
    private static final String SIM = "typeoperation,name_c,number_reg,number_sim,date_e,date_p,photo_reg,typetarif,txt_notes";

    /** As MainActivity's type button opens it. */
    private OperationActivity form(String name, String id, String fields) {
        // The static survives earlier screens and tests, so it is cleared here; a later null check
        // then shows that this screen sent no request.
        OperationActivity.submitParams = null;
        OperationActivity act = open(OperationActivity.class, new Intent(context, OperationActivity.class)
                .putExtra("op_name", name).putExtra("op_id", id).putExtra("op_fields", fields));
        while (started(act) != null) ;   // drops login's start (the list is shared)
        return act;
    }

    private static void jpeg(String path, int color) throws Exception {
        // The width is 2048 so the 1024-pixel copies checked in the first test show that each
        // picked image was halved before being shown and uploaded.
        Bitmap bitmap = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The parent directory is created first so that FileOutputStream can open the file.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Reads the file path in the DATA column of the single row behind uri. moveToFirst is not
     * checked, so uri must match an existing row.
     */
    private String dataOf(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Inserts the MediaStore row first, then writes a real JPEG at the path the provider gave it,
     * so pickers and decoders find a readable image. For Color.RED, which is -65536, the display
     * name is "p-65536.jpg".
     */
    private Uri photo(int color) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, "p" + color + ".jpg");
        values.put(Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        jpeg(dataOf(uri), color);
        return uri;
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** A SIM registration without photos. */
    private static void fillSim(OperationActivity a) throws Exception {
        // Four entries are the placeholder plus three loaded tarifs, so selecting position 2 picks
        // a loaded tarif. The edit test later expects that same position to be restored.
        waitFor(() -> OperationActivity.tarifSpinner.getCount() == 4);
        OperationActivity.tarifSpinner.setSelection(2);
        ((RadioButton) a.findViewById(R.id.radioSim)).setChecked(true);
        text(a, R.id.name_c, "سالم علي");
        text(a, R.id.number_reg, "0102030");
        text(a, R.id.number_sim, "733100201");
        // Position 3 of each date spinner is set; the edit test reads "1992" back from yis at that
        // position.
        for (int id : new int[]{R.id.dis, R.id.mis, R.id.yis, R.id.dbd, R.id.mbd, R.id.ybd})
            ((Spinner) a.findViewById(id)).setSelection(3);
    }

    /** The device's image picker returns uri (PICK_IMAGE_REQUEST). */
    private static void pick(OperationActivity a, Uri uri) {
        a.findViewById(R.id.btnopengallery).performClick();
        // The picker intent is the one the gallery button just started, and the result carries uri
        // as the chosen image.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps the add button, confirms when asked; the last dialog's message. */
    private static String submit(Activity a) {
        a.findViewById(R.id.btnaddop).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A confirmation is recognized by a non-empty negative button. Validation alerts have none
        // and are returned as they are.
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_NEGATIVE).length() > 0) {   // the confirmation
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work that the confirmation posts, so any alert it
            // raises is the latest one read next.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The OpsActivity that act's submit opens (its only start), once it shows its rows. */
    private static OpsActivity opsAfter(Activity act) throws Exception {
        // The activity finishes only after the portal accepts, so waiting for that ensures the
        // start of the ops screen has been recorded.
        waitFor(act::isFinishing);
        Intent toOps = started(act);
        assertNull(started(act));
        assertEquals(OpsActivity.class.getName(), toOps.getComponent().getClassName());
        // isserver "1" makes the list load from the portal; without it, as the delete tests show,
        // rows come from the local cache.
        assertEquals("1", toOps.getStringExtra("isserver"));
        return opsScreen(toOps);
    }

    private static List<HashMap<String, String>> listed(Activity act) throws Exception {
        opsAfter(act);
        return OpsActivity.opsItems;
    }

    /** OpsActivity opened with intent, once it shows its rows. */
    private static OpsActivity opsScreen(Intent intent) throws Exception {
        OpsActivity ops = open(OpsActivity.class, intent);
        // The adapter is set once the rows have arrived, which is why it serves as the signal that
        // loading is done.
        waitFor(() -> ops.opsList.getAdapter() != null);
        return ops;
    }

    /** The opitem ids that the list shows, in order. */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((Map<?, ?>) list.getItemAtPosition(i)).get("opitem_id").toString());
        return ids;
    }

    /** Long-presses the row, confirms, and waits for the toast of the portal's answer. */
    private static void deleteRow(OpsActivity ops, int position) throws Exception {
        ops.opsList.getChildAt(position).performLongClick();
        // The toast is reset before confirming so that the wait below can only be ended by this
        // deletion's answer.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void galleryCameraAndPickedPhotosAreCompressedShownAndUploaded() throws Exception {
        login("manager", "1234");
        OperationActivity act = form("تسجيل شريحة", "301", SIM);
        // Three images for the custom gallery to list.
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) photo(color);
        act.findViewById(R.id.btnselectimagesop).performClick();
        Intent toGallery = started(act);
        custom_gallery gallery = open(custom_gallery.class, toGallery);
        GridView grid = gallery.findViewById(R.id.gridgallery);
        for (int position : new int[]{0, 1, 1, 2}) shadowOf(grid).performItemClick(position);   // a second tap unselects
        gallery.findViewById(R.id.btngallerydone).performClick();
        Intent chosen = shadowOf(gallery).getResultIntent();
        // Only positions 0 and 2 remain selected, and their paths come back joined by "|" in the
        // "data" extra.
        assertEquals(grid.getItemAtPosition(0) + "|" + grid.getItemAtPosition(2), chosen.getStringExtra("data"));
        shadowOf(act).receiveResult(toGallery, shadowOf(gallery).getResultCode(), chosen);

        act.findViewById(R.id.btncamera).performClick();
        Intent toCamera = started(act);
        // The camera intent names its output uri; writing a yellow JPEG there plays the part of
        // the camera before RESULT_OK is returned.
        jpeg(dataOf(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.YELLOW);   // the camera's photo
        shadowOf(act).receiveResult(toCamera, Activity.RESULT_OK, new Intent());
        pick(act, photo(Color.GRAY));

        GridView shown = act.findViewById(R.id.grddisplayimgsop);
        // Four images: two from the gallery, one from the camera and one from the picker.
        assertEquals(4, shown.getCount());
        for (int i = 0; i < 4; i++)   // copies of the 2048 pixels wide originals
            assertEquals(1024, BitmapFactory.decodeFile((String) shown.getItemAtPosition(i)).getWidth());
        fillSim(act);
        // A successful SIM submit raises no alert, so null is expected.
        assertNull(submit(act));
        waitFor(act::isFinishing);
        // opitem_path_img holds the uploaded paths separated by "@", in grid order. Each is
        // fetched from baseUrl and compared byte for byte with the local compressed copy.
        String[] served = OperationActivity.submitParams.get("opitem_path_img").split("@");
        for (int i = 0; i < 4; i++)
            assertArrayEquals(Files.readAllBytes(Paths.get((String) shown.getItemAtPosition(i))),
                    new URL(AppHelper.baseUrl + served[i]).openStream().readAllBytes());
    }

    @Test
    public void missingFieldsAlertAndSendNothingAndPortalRefusalShows() throws Exception {
        login("agent", "1234");
        OperationActivity transfer = form("حوالة مالية", "303", "sender,receiver,address,transno,transname,anothersum");
        int[] fields = {R.id.anothersum, R.id.sender, R.id.receiver, R.id.address, R.id.transno};
        String[] alerts = {"المبلغ ", "اسم المرسل الرباعي", "اسم المستلم الرباعي", "العنوان", "رقم الحوالة", "اسم شركة الحوالة"};
        // Each submit is refused with the alert for the first empty field, which is then filled.
        // The sixth alert names the transfer company, whose field stays empty, so six submits
        // produce six alerts in this fixed order.
        for (int i = 0; i < alerts.length; i++) {
            assertEquals("من فضلك اكتب " + alerts[i], submit(transfer));
            if (i < fields.length) text(transfer, fields[i], "1000");
        }
        assertNull(OperationActivity.submitParams);   // set only when a request is sent
        OperationActivity sim = form("تسجيل شريحة", "301", SIM);
        fillSim(sim);
        // Every other SIM field is filled, so the only refusal left is the missing passport or ID
        // photo.
        assertEquals("من فضلك قم باختيار صورة الجواز او البطاقة", submit(sim));
        assertNull(OperationActivity.submitParams);

        OperationActivity over = form("تحويل رصيد", "11466666", "tel,anothersum");
        text(over, R.id.tel, "771234567");
        text(over, R.id.anothersum, "6000");   // the agent has 5000
        submit(over);
        // The portal's refusal appears in this label rather than in a dialog.
        TextView label = over.findViewById(R.id.lbldisplayrsubmitop);
        waitFor(() -> label.length() > 0);
        assertEquals("رصيدك غير كافٍ لاجراء العملية", label.getText().toString());
        assertNull(started(over));   // no OpsActivity
    }

    @Test
    public void confirmedSubmitIsStoredListedFirstAndLowersBalance() throws Exception {
        login("manager", "1234");
        OperationActivity act = form("تحويل رصيد", "11466666", "tel,anothersum");
        TextView balance = act.findViewById(R.id.txtbalance);
        // The manager starts with 250000; after sending 1500 the label must read 250000 - 1500 =
        // 248500.
        waitFor(() -> balance.getText().toString().equals("250000"));
        text(act, R.id.tel, "771234567");
        text(act, R.id.anothersum, "1500");
        act.findViewById(R.id.btnaddop).performClick();
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("موافق", ok.getText().toString());
        assertNull(OperationActivity.submitParams);   // nothing sent before the confirmation
        ok.performClick();
        // The new operation heads the list, and its id must match the one the request sent.
        Map<String, String> first = listed(act).get(0);
        assertEquals("تم ارسال العملية بنجاح", ShadowToast.getTextOfLatestToast());
        assertEquals("248500", balance.getText().toString());
        assertEquals(OperationActivity.submitParams.get("opitem_id"), first.get("opitem_id"));
        assertEquals("1500", first.get("opitem_price"));
    }

    @Test
    public void listRowOpensFilledFormAndSubmitUpdatesThatOperation() throws Exception {
        login("manager", "1234");
        OperationActivity create = form("تسجيل شريحة", "301", SIM);
        // A photo is required for this type, so one is picked before filling.
        pick(create, photo(Color.CYAN));
        fillSim(create);
        submit(create);
        listed(create);
        String id = OperationActivity.submitParams.get("opitem_id");
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        waitFor(() -> MainActivity.operationsList.getAdapter() != null);
        // The home list's first row is the operation just created.
        shadowOf(MainActivity.operationsList).performItemClick(0);
        OperationActivity edit = open(OperationActivity.class, started(main));
        EditText name = edit.findViewById(R.id.name_c);
        // The form is filled after the saved operation and the tarifs load, so the test waits for
        // both before checking restored values.
        waitFor(() -> name.length() > 0 && OperationActivity.tarifSpinner.getCount() == 4);
        assertEquals("سالم علي", name.getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.radioSim)).isChecked());
        assertEquals(2, OperationActivity.tarifSpinner.getSelectedItemPosition());
        assertEquals("1992", ((Spinner) edit.findViewById(R.id.yis)).getSelectedItem());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_regd).getVisibility());
        GridView photos = edit.findViewById(R.id.grddisplayimgsopd);
        ImageView photo = (ImageView) ((ViewGroup) photos.getAdapter().getView(0, null, photos)).getChildAt(0);
        // The waitFor is needed because the image is loaded after the view has been created.
        waitFor(() -> photo.getDrawable() != null);   // from the portal through ImageLoader
        assertEquals(1024, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        name.setText("سالم علي محمد");
        submit(edit);
        List<HashMap<String, String>> rows = listed(edit);
        // The create left five rows, so still having five shows that the edit updated the
        // operation in place; a new one would make six.
        assertEquals(5, rows.size());   // the 4 seeded and the edited one
        assertEquals(id, rows.get(0).get("opitem_id"));
        assertEquals("سالم علي محمد", rows.get(0).get("opitem_name"));
    }

    @Test
    public void listRowOfTypeWithoutTarifsOpensFilledForm() throws Exception {
        login("agent", "1234");
        OperationActivity transfer = form("حوالة مالية", "303", "sender,receiver,address,transno,transname,anothersum");
        int[] fields = {R.id.anothersum, R.id.sender, R.id.receiver, R.id.address, R.id.transno, R.id.transname};
        String[] values = {"1000", "أحمد علي", "محمد صالح", "صنعاء", "5566", "النجم"};
        for (int i = 0; i < fields.length; i++) text(transfer, fields[i], values[i]);
        submit(transfer);
        OpsActivity ops = opsAfter(transfer);
        OperationActivity.tarifIds = null;   // as in a new process: only a "typetarif" type loads them
        shadowOf(ops.opsList).performItemClick(0);
        OperationActivity edit = open(OperationActivity.class, started(ops));
        EditText sender = edit.findViewById(R.id.sender);
        waitFor(() -> sender.length() > 0);
        for (int i = 0; i < fields.length; i++)
            assertEquals(values[i], ((EditText) edit.findViewById(fields[i])).getText().toString());
        // Without tarifIds the form must still read the saved operation without raising its
        // read-error toast.
        assertFalse(ShadowToast.showedToast("خطأ اثناء قراءة البيانات"));
    }

    @Test
    public void longPressedOperationIsDeletedFromListAndPortal() throws Exception {
        login("manager", "1234");
        OpsActivity ops = opsScreen(new Intent(context, OpsActivity.class));   // as the home screen's button
        // The ids appear newest first; position 1 is operation "3".
        assertEquals(List.of("4", "3", "2", "1"), ids(ops.opsList));
        deleteRow(ops, 1);
        assertEquals("تم حذف العملية ", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("4", "2", "1"), ids(ops.opsList));
        // A fresh load from the portal also lacks "3", so the delete reached the portal and not
        // just the screen.
        OpsActivity fromPortal = opsScreen(new Intent(context, OpsActivity.class).putExtra("isserver", "1"));
        assertEquals(List.of("4", "2", "1"), ids(fromPortal.opsList));
    }

    @Test
    public void refusedDeleteToastsPortalErrorAndKeepsList() throws Exception {
        login("manager", "1234");
        open(MainActivity.class, new Intent(context, MainActivity.class));
        // Opening the home list first stores the operations in the local cache that OpsActivity
        // reads without isserver.
        waitFor(() -> MainActivity.operationsList.getAdapter() != null);   // the home list fills the cache
        deleteRow(opsScreen(new Intent(context, OpsActivity.class)), 1);
        OpsActivity stale = opsScreen(new Intent(context, OpsActivity.class));   // from the cache, which still holds the deleted operation
        // Row 1 is again operation "3", already deleted on the portal, so the portal refuses and
        // the toast carries its not-found message.
        deleteRow(stale, 1);
        assertEquals("العملية غير موجودة ", ShadowToast.getTextOfLatestToast());
        // After a refused delete the row stays on screen.
        assertEquals(List.of("4", "3", "2", "1"), ids(stale.opsList));
    }

    @Test
    public void toolbarRefreshReloadsTarifsFromPortal() throws Exception {
        login("manager", "1234");
        // Seeds the cache with a single stale tarif row, id 9, under the "gettypetarif" key that
        // the form reads first.
        new LocalDatabase(context).saveRows("gettypetarif", new ArrayList<>(List.of(new HashMap<>(Map.of("tarif_id", "9", "tarif_name", "قديمة")))));
        OperationActivity act = form("تسجيل شريحة", "301", SIM);
        waitFor(() -> OperationActivity.tarifSpinner.getCount() == 2);   // the cached one after the placeholder
        ((Button) act.getSupportActionBar().getCustomView()).performClick();
        waitFor(() -> OperationActivity.tarifSpinner.getCount() == 4);
        // Position 1 now holds a portal tarif instead of the cached one, so the reload replaced
        // the cache rather than adding to it.
        assertEquals("دفع مسبق", OperationActivity.tarifSpinner.getItemAtPosition(1));
    }

    @Test
    public void bagatButtonOpensPaidScreen() throws Exception {
        login("manager", "1234");
        OperationActivity act = form("شحن رصيد", "126", "tel,txt_notes");
        // The packages button on a top-up form opens PaidActivity.
        act.findViewById(R.id.btnBagat).performClick();
        Intent toPaid = started(act);
        assertEquals(PaidActivity.class.getName(), toPaid.getComponent().getClassName());
        assertEquals("الباقات", open(PaidActivity.class, toPaid).getTitle().toString());
    }
}
