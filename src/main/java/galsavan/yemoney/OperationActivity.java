/*
 * Collects and submits one operation form. The user picks an operation in a spinner, and the
 * comma-separated view names in operationFields decide which inputs are shown and which are
 * required. submitOperation posts the values together with any selected image files. Every server
 * call builds a parameter map, wraps it in a ServerRequestTask tagged with a string, and registers
 * this activity as the listener, so each reply comes back through onResponse, which switches on
 * that tag to fill spinners, radio groups or the whole form. Many views and arrays are static and
 * shared, so onCreate resets them and must run initViews before any request.
 */
package galsavan.yemoney;

import galsavan.yemoney.imageloader.ImageLoader;
import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.LocalDatabase;
import galsavan.yemoney.request.ResponseListener;
import galsavan.yemoney.request.ServerRequestTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating or editing one operation item. Field visibility, option lists, validation
 * and submission all key off the static operationId and operationFields strings.
 */
public class OperationActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Request code for the contact picker started by selectContactNumber. onActivityResult
     * compares against this value to read the chosen phone number.
     */
    public static int PICK_CONTACT_REQUEST = 409;
    /**
     * Container of the wifi network and unit spinners. applyVisibleFields shows it when
     * "wifinetwork" is listed, and hideFields hides it again.
     */
    public static LinearLayout wifiLayout;
    public static Spinner tarifSpinner;
    public static Spinner operationSpinner;
    /**
     * Id of the item being edited, or empty for a new item. hideFields resets the form only when
     * it is empty, submitOperation requires photos only when it is empty, and it is sent as
     * "idget".
     */
    public static String opItemId = "";
    /**
     * Parallel to operationIds: index i of one pairs with index i of the other. Both are filled by
     * populateOperations, and AppHelper.translateValue maps a selected name back to its id through
     * them.
     */
    public static String[] operationNames;
    public static String[] operationIds;
    public static Button addButton;
    /**
     * Selected operation id, set to empty when the placeholder entry with id "no" is chosen. The
     * text watchers compare it against fixed ids to decide which option lists to load or what to
     * compute.
     */
    public static String operationId = "";
    /**
     * Comma-separated view-id names of the fields this operation uses. applyVisibleFields shows
     * each one, while submitOperation and refreshOptions test it with contains or indexOf, which
     * match the name anywhere inside the string, not only as a whole entry.
     */
    public static String operationFields = "";
    public static Button addContactButton;
    public static Button simSearchButton;
    public static TextView resultLabel;
    /**
     * String map of the item loaded by the "getDataItem" reply, keyed by the server's opitem_*
     * names. fillForm reads every value from it.
     */
    public static HashMap<String, String> itemData;
    /**
     * Parallel to tarifNames and in spinner order. Index 0 is the "no" placeholder added in
     * onResponse, so submitOperation can index it directly with tarifSpinner's selected position.
     */
    public static String[] tarifIds;
    public static String[] tarifNames;
    /**
     * Loading indicator, hidden at the end of every onResponse except the "getnametel" reply,
     * which returns early.
     */
    public static TextView loaderView;
    /**
     * Parameter map of the most recent submit. The "addeditop" reply adds the server-assigned
     * opitem_* values into it.
     */
    public static HashMap<String, String> submitParams;
    public CheckBox solfaCheck;
    public Button openGalleryButton;
    /**
     * MediaStore row created before the camera is launched. The camera writes into it, and
     * onActivityResult reads it back under request code 1888.
     */
    public Uri cameraUri;
    /**
     * Radio group filled by the populate methods. Each button id is the parsed unit id, so
     * getCheckedRadioButtonId yields the unit id that submitOperation sends as "unit_id".
     */
    public RadioGroup unitsGroup;
    /**
     * Pay-type choice, mapped to "1", "2" or "3" on submit. It is shown only by requestMtnUnits,
     * requestSabaUnits and requestMobileUnits.
     */
    public RadioGroup payTypeGroup;
    public Button bagatButton;
    public TextView nameTelView;
    public TextView balanceView;
    public EditText senderEdit;
    public EditText receiverEdit;
    public EditText addressEdit;
    public EditText transNoEdit;
    public EditText transNameEdit;
    /**
     * Spinner position 0 is a placeholder, so position p maps to index p-1 in wifiNetworks.
     * wifiUnitSpinner maps to wifiUnits the same way.
     */
    public Spinner wifiNetworkSpinner;
    public Spinner wifiUnitSpinner;
    /**
     * Rows behind the wifi spinners, replaced whenever the matching reply arrives. Each network
     * row is read for "name" and "id", and each unit row for "name", "price" and "id".
     */
    ArrayList<HashMap<String, String>> wifiNetworks;
    ArrayList<HashMap<String, String>> wifiUnits;
    /**
     * Receives the number picked in the numbers dialog and is sent as "mobilefeu" on submit.
     */
    EditText mobileNumEdit;
    LinearLayout addNumLayout;
    LinearLayout numbersLayout;
    /**
     * Rebuilt by every showNumsDialog call, and dismissed when a number in it is clicked.
     */
    Dialog numsDialog;
    private EditText telEdit;
    private EditText anotherSumEdit;
    private EditText numberSimEdit;
    private LinearLayout issueDateLayout;
    private LinearLayout birthDateLayout;
    private EditText notesEdit;
    private LinearLayout photoRegLayout;
    /**
     * Local store for option rows. A populate method saves rows into it only when the first
     * response argument is "0" and the list is non-empty, then closes it.
     */
    private LocalDatabase offlineCache;
    /**
     * Varargs of the reply being handled. The populate methods called from onResponse read element
     * 0 of it to decide whether to cache.
     */
    private String[] responseArgs;
    /**
     * Buttons disabled while their wifi network request runs. The end of every onResponse
     * re-enables them.
     */
    View availableNetworksButton;
    View allNetworksButton;
    private Spinner birthDaySpinner;
    private Spinner birthMonthSpinner;
    private Spinner birthYearSpinner;
    private Spinner issueDaySpinner;
    private Spinner issueMonthSpinner;
    private Spinner issueYearSpinner;
    /**
     * Compressed image paths gathered from the gallery, the camera and the picker. submitOperation
     * turns them into File objects for upload.
     */
    private ArrayList<String> selectedImagePaths;
    private GridView imagesGrid;
    private LinearLayout typeOperationLayout;
    private EditText customerNameEdit;
    private EditText cardNumberEdit;
    public Button selectImagesButton;
    public LinearLayout photoLayout;
    public TextView percentView;
    public ImageLoader imageLoader;
    public Button cameraButton;
    public Dialog simDialog;
    public LinearLayout simNumbersLayout;
    public TextView simLoaderView;
    public EditText simSearchEdit;
    public RadioButton simRadio;
    private final int GALLERY_REQUEST = 1520;
    private final int PICK_IMAGE_REQUEST = 2630;
    /**
     * Not read or written anywhere in the activity.
     */
    public String pendingTitle = null;
    /**
     * Taken from the "op_name" extra. It titles the toolbar and the payment confirmation dialog.
     */
    String operationName = "";
    /**
     * Last name resolved for the typed number. It is passed into AppHelper.getContactName and used
     * as a fallback name in the confirmation message.
     */
    String lastNameTel = "";
    /**
     * Sent as "isserver" by the request methods. Each of them reads it and then resets it to "0",
     * so a "1" set just before a call affects only that one request.
     */
    private String isServerFlag = "0";
    /**
     * Opens the app's own gallery screen. Its result arrives under GALLERY_REQUEST as
     * "|"-separated paths in the "data" extra.
     */
    private View.OnClickListener pickImagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(OperationActivity.this, custom_gallery.class);
            startActivityForResult(intent, GALLERY_REQUEST);
        }
    };
    /**
     * Inserts an empty image row first so the camera has a content Uri to write its picture into.
     * cameraUri keeps that Uri for onActivityResult.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(intent, 1888);
        }
    };
    /**
     * Each result row in the SIM dialog carries its number as its tag, set by populateSimNumbers.
     * A click copies that number into numberSimEdit and closes the dialog.
     */
    public View.OnClickListener simNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String simNumber = v.getTag().toString();
            simDialog.dismiss();
            numberSimEdit.clearFocus();
            numberSimEdit.setText(simNumber);
            numberSimEdit.clearFocus();
            simDialog.dismiss();
        }
    };

    /**
     * Looks up every form view and wires all listeners. It must run after setContentView, and
     * before any request, because the reply handlers write into the fields assigned here.
     */
    private void initViews() {
        addNumLayout = findViewById(R.id.linaddnum);
        mobileNumEdit = findViewById(R.id.selectedmobilenum);
        // One local store per activity instance. It is used by every populate method that caches
        // rows.
        offlineCache = new LocalDatabase(this);
        wifiLayout = findViewById(R.id.linwifi);
        wifiNetworks = new ArrayList<>();
        wifiUnits = new ArrayList<>();
        wifiNetworkSpinner = findViewById(R.id.wifinetwork);
        wifiUnitSpinner = findViewById(R.id.wifiunit);
        senderEdit = findViewById(R.id.sender);
        receiverEdit = findViewById(R.id.receiver);
        addressEdit = findViewById(R.id.address);
        transNoEdit = findViewById(R.id.transno);
        transNameEdit = findViewById(R.id.transname);
        balanceView = findViewById(R.id.txtbalance);
        nameTelView = findViewById(R.id.txtnametel);
        bagatButton = findViewById(R.id.btnBagat);
        cameraButton = findViewById(R.id.btncamera);
        cameraButton.setOnClickListener(cameraClickListener);
        tarifSpinner = findViewById(R.id.typetarif);
        birthDaySpinner = findViewById(R.id.dbd);
        birthMonthSpinner = findViewById(R.id.mbd);
        birthYearSpinner = findViewById(R.id.ybd);
        issueDaySpinner = findViewById(R.id.dis);
        issueMonthSpinner = findViewById(R.id.mis);
        issueYearSpinner = findViewById(R.id.yis);
        operationSpinner = findViewById(R.id.operation);
        selectImagesButton = findViewById(R.id.btnselectimagesop);
        photoLayout = findViewById(R.id.photo_reg);
        imagesGrid = findViewById(R.id.grddisplayimgsop);
        selectImagesButton.setOnClickListener(pickImagesClickListener);
        addButton = findViewById(R.id.btnaddop);
        solfaCheck = findViewById(R.id.solfa);
        payTypeGroup = findViewById(R.id.radiotypepay);
        simSearchButton = findViewById(R.id.btnScanNumberSim);
        openGalleryButton = findViewById(R.id.btnopengallery);

        // Picks one image from external storage. The result is read under PICK_IMAGE_REQUEST by
        // querying the DATA column.
        openGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        percentView = findViewById(R.id.txtprocent);
        typeOperationLayout = findViewById(R.id.typeoperation);
        customerNameEdit = findViewById(R.id.name_c);
        cardNumberEdit = findViewById(R.id.number_reg);
        telEdit = findViewById(R.id.tel);
        addContactButton = findViewById(R.id.btnAddContact);
        // On each change, loads option lists that depend on the first two digits for certain
        // operations, and at exactly nine characters looks up the name for the number.
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For "145", only a number starting with "73" loads offers. Any other prefix, or
                // fewer than two characters, empties the group.
                if (operationId.equals("145")) {
                    String telText = telEdit.getText().toString();
                    if (telText.length() >= 2) {
                        String prefix = telText.substring(0, 2);
                        if (prefix.equals("73")) {
                            // Requests only while the group is empty, so typing further digits
                            // after "73" does not repeat the request once a reply has filled the
                            // group.
                            if (unitsGroup.getChildCount() <= 0) requestMtnOffers();
                        } else unitsGroup.removeAllViews();
                    } else if (telText.length() < 2) unitsGroup.removeAllViews();
                }
                // For "126", the prefixes "73", "71", "77" and "70" each load their own unit list,
                // and any other prefix empties the group.
                if (operationId.equals("126")) {
                    String telText = telEdit.getText().toString();
                    if (telText.length() >= 2) {
                        String prefix = telText.substring(0, 2);
                        if (prefix.equals("73")) {
                            if (unitsGroup.getChildCount() <= 0) requestMtnUnits();
                        } else if (prefix.equals("71")) {
                            if (unitsGroup.getChildCount() <= 0) requestSabaUnits();
                        } else if (prefix.equals("77")) {
                            if (unitsGroup.getChildCount() <= 0) requestMobileUnits();
                        } else if (prefix.equals("70")) {
                            if (unitsGroup.getChildCount() <= 0) requestWhyUnits();
                        } else unitsGroup.removeAllViews();
                    } else if (telText.length() < 2) unitsGroup.removeAllViews();
                }
                // For "209", offers are requested on every keystroke, whatever the prefix.
                if (operationId.equals("209")) requestSabaOffers();
                String phoneText = telEdit.getText().toString().trim();
                // Example: "731234567" has nine characters, so the local contact name is shown at
                // once and a server lookup tagged "getnametel" follows, whose reply may replace
                // it.
                if (phoneText.length() == 9) {
                    String name = AppHelper.getContactName(telEdit.getText().toString().trim(), lastNameTel, OperationActivity.this);
                    if (!name.isEmpty()) {
                        nameTelView.setText(name);
                        lastNameTel = name;
                    } else {
                        nameTelView.setText("");
                        lastNameTel = "";
                    }
                    HashMap<String, String> params = new HashMap<>();
                    // The number travels in the "baseUrl" parameter of a GET request. onResponse
                    // reads the reply's "Name" field.
                    params.put("baseUrl", phoneText);
                    String[] urls = AppHelper.pairOf("android/test", "GET");
                    ServerRequestTask task = new ServerRequestTask(OperationActivity.this, params, null, null, "getnametel");
                    task.resultListener = OperationActivity.this;
                    task.execute(urls);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        anotherSumEdit = findViewById(R.id.anothersum);
        numberSimEdit = findViewById(R.id.number_sim);
        issueDateLayout = findViewById(R.id.date_e);
        birthDateLayout = findViewById(R.id.date_p);
        notesEdit = findViewById(R.id.txt_notes);
        photoRegLayout = findViewById(R.id.photo_reg);
        simRadio = findViewById(R.id.radioSim);
        unitsGroup = findViewById(R.id.radiounits);

        // The SIM search dialog opens only when the SIM radio button is checked.
        numberSimEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (simRadio.isChecked()) showSimSearchDialog();
            }
        });

        // Recomputes the commission line as the amount changes.
        anotherSumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sumText = anotherSumEdit.getText().toString();
                // For these two operations the deduction is the amount plus one percent. Example:
                // "1000" gives 1000 + 10 = 1010.0 in the message.
                if (operationId != null && !operationId.equals("") && (operationId.equals("11466666") || operationId.equals("11766666")) && !sumText.equals("")) {
                    double amount = Double.parseDouble(sumText);
                    double finalAmount = amount + percentOf(sumText);
                    String percentLabel = " سيتم خصم مبلغ " + finalAmount + "ري\u0640\u0640ال من رصيدك.";
                    percentView.setText(percentLabel);
                }
                // For "156", the server computes the commission, but only once the phone field
                // holds nine characters. Otherwise every keystroke raises an alert asking for the
                // phone number first.
                if (operationId != null && !operationId.equals("") && operationId.equals("156")) {
                    String phoneText = telEdit.getText().toString();
                    if (!phoneText.equals("") && phoneText.length() == 9) {
                        String percentLabel = "انتظر قليلاً جاري حساب نسبة العمولة...";
                        percentView.setText(percentLabel);
                        requestPercent(sumText, phoneText);
                    } else {
                        String title = "";
                        String message = "يجب كتابة رقم التلفون اولاً";
                        AppHelper.showAlert(OperationActivity.this, title, message);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        resultLabel = findViewById(R.id.lbldisplayrsubmitop);
        // Chooses between a payment confirmation, a wifi card confirmation, or submitting
        // directly.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sumText = anotherSumEdit.getText().toString();
                String phoneText = telEdit.getText().toString();
                int checkedUnitId = unitsGroup.getCheckedRadioButtonId();
                String opId = operationId;

                // With no typed amount for "126" or "145", the checked unit's label stands in as
                // the amount so that a confirmation is shown. submitOperation still sends
                // anotherSumEdit's own text.
                if (sumText.isEmpty()) {
                    if (!opId.equals("no") && (opId.equals("126") || opId.equals("145"))) {
                        View selectedView = unitsGroup.findViewById(checkedUnitId);
                        if (selectedView != null) {
                            // indexOfChild followed by getChildAt returns the same checked view,
                            // which is cast to RadioButton to read its label.
                            int index = unitsGroup.indexOfChild(selectedView);
                            RadioButton rb = (RadioButton) unitsGroup.getChildAt(index);
                            sumText = (String) rb.getText();
                        } else sumText = "";
                    } else sumText = "";
                }

                // Confirmation appears only when an amount is known and no transfer number is
                // filled in.
                if (!sumText.equals("") && transNoEdit.getText().toString().isEmpty()) {
                    String title = operationName;
                    String name = AppHelper.getContactName(phoneText, lastNameTel, OperationActivity.this);
                    // If the contact lookup returns nothing but an earlier name is remembered, the
                    // remembered name is shown instead.
                    String message = "سيتم تسديد الرقم:" + phoneText + ". بمبلغ:" + sumText + "\n" + (name.isEmpty() && !lastNameTel.isEmpty() ? lastNameTel : name) + "\nهل توافق؟";
                    // When both sender and receiver are filled, a transfer message replaces the
                    // payment message.
                    if (!senderEdit.getText().toString().isEmpty() && !receiverEdit.getText().toString().isEmpty() && transNoEdit.getText().toString().isEmpty())
                        message = "سيتم تحويل مبلغ وقدرة:" + sumText + "ريال \n للمستفيد:" + receiverEdit.getText().toString() + "\n هل توافق؟";
                    // The later setIcon call replaces the first, so the dialog shows the system
                    // alert icon. Only the positive button submits.
                    new AlertDialog.Builder(OperationActivity.this).setTitle(title).setMessage(message).setIcon(R.drawable.ic_warning).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            submitOperation();
                        }
                    }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    // Without a payment confirmation, a wifi card confirmation is shown when both
                    // wifi spinners are past their placeholders.
                    int unitPos;
                    int netPos;
                    if (wifiUnitSpinner != null && wifiUnits != null && wifiNetworks != null && wifiUnits.size() > 0) {
                        unitPos = wifiUnitSpinner.getSelectedItemPosition();
                        netPos = wifiNetworkSpinner.getSelectedItemPosition();
                        // Example: network position 2 and unit position 3 become list indexes 1
                        // and 2.
                        if (unitPos > 0 && netPos > 0) {
                            unitPos--;
                            netPos--;
                            String price = wifiUnits.get(unitPos).get("price");
                            String unit = wifiUnits.get(unitPos).get("name");
                            String net = wifiNetworks.get(netPos).get("name");
                            String title = net;
                            String message = "لقد طلبت كرت واي فاي   \n فئة الكرت " + unit + "\n سيتم خصم مبلغ " + price + "  ريال من رصيد\u066c هل توافق؟";
                            new AlertDialog.Builder(OperationActivity.this).setTitle(title).setMessage(message).setIcon(R.drawable.ic_warning).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitOperation();
                                }
                            }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                            // Stops the direct submit below, because submitting now waits on the
                            // dialog.
                            return;
                        }
                    }
                    // Submits with no dialog. submitOperation still validates and can refuse.
                    submitOperation();
                }
            }
        });

        // Maps the chosen name to its id and hides every optional field. The placeholder id "no"
        // clears operationId. operationFields is left unchanged here.
        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String opSelected = operationSpinner.getSelectedItem().toString();
                String opId = AppHelper.translateValue(opSelected, operationNames, operationIds);
                hideFields();
                if (!opId.equals("no")) {
                    notesEdit.setVisibility(View.VISIBLE);
                    operationId = opId;
                } else operationId = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Position 0 is the placeholder, so units are fetched only for a real network.
        wifiNetworkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) requestWifiUnits();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Edit mode is signalled by an "opitem_id" extra. onCreate reads the same key again
        // afterwards.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("opitem_id")) opItemId = (String) extras.get("opitem_id");
        // Birth years run from 1920 to 2010, and issue years from 1990 to the current year.
        setupDateSpinners(birthDaySpinner, birthMonthSpinner, birthYearSpinner, true);
        setupDateSpinners(issueDaySpinner, issueMonthSpinner, issueYearSpinner, false);
    }

    /**
     * Reply tag "gettypetarif". onResponse prepends a placeholder and fills tarifSpinner.
     */
    private void requestTarifTypes() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        // Read and reset in one step, so the flag applies to this request only.
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getTypesTarif", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "gettypetarif");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Reply tag "getfieldsop". onResponse replaces operationFields and applies the new visibility.
     */
    private void requestOperationFields() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("operation_id", operationId);
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getFields", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getfieldsop");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Only shows views and never hides them; hideFields does the hiding. Each name is resolved to
     * an id through getIdentifier. A name with no matching view makes findViewById return null,
     * and the resulting exception is swallowed, so that name is skipped. Example: "tel,anothersum"
     * shows both fields and addContactButton.
     */
    public static void applyVisibleFields(Context c) {
        if (!operationFields.equals("")) {
            String[] fields = operationFields.split(",");
            for (int j = 0; j < fields.length; j++) {
                String fieldName = fields[j];
                if (!fieldName.equals(""))
                    try {
                        int resId = c.getResources().getIdentifier(fieldName, "id", c.getPackageName());
                        View view = ((Activity) c).findViewById(resId);
                        boolean isLayout = view instanceof LinearLayout;
                        view.setVisibility(View.VISIBLE);
                        // Some fields bring a companion control: number_sim shows the search
                        // button, tel the contact button, and wifinetwork the wifi container.
                        if (resId == R.id.number_sim) simSearchButton.setVisibility(View.VISIBLE);
                        if (resId == R.id.tel) addContactButton.setVisibility(View.VISIBLE);
                        if (resId == R.id.wifinetwork) wifiLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }
            }
        }
    }

    /**
     * Each name and id has its own counter, so the order of entries inside a HashMap does not
     * matter. The arrays stay aligned because every map built in onResponse holds both keys.
     */
    public static void populateOperations(Context c, ArrayList<HashMap<String, String>> operations) {
        String[] names = new String[operations.size()];
        String[] ids = new String[operations.size()];
        int idIndex = 0;
        int nameIndex = 0;
        for (int i = 0; i < operations.size(); i++)
            for (Map.Entry<String, String> entry : operations.get(i).entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if (key.equals("op_name")) {
                    names[nameIndex] = value;
                    nameIndex = nameIndex + 1;
                }
                if (key.equals("op_id")) {
                    ids[idIndex] = value;
                    idIndex = idIndex + 1;
                }
            }
        // Spinner position i shows names[i], so the same position indexes operationIds.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c, R.layout.support_simple_spinner_dropdown_item, names);
        operationSpinner.setAdapter(adapter);
        operationNames = names;
        operationIds = ids;
    }

    /**
     * Position 0 of each spinner is a placeholder label. submitOperation compares the selected
     * text with these same labels to detect a missing choice, and fillForm finds values by their
     * unpadded text. Days run 1 to 31 for every month.
     */
    private void setupDateSpinners(Spinner daySpinner, Spinner monthSpinner, Spinner yearSpinner, Boolean isBirth) {
        int minYear;
        int day;
        String[] dayItems;
        int month;
        String[] monthItems;
        List<String> days = new ArrayList<>();
        days.add("اليوم");
        for (day = 1; day < 32; day++) days.add("" + day);
        dayItems = days.toArray(new String[days.size()]);
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, dayItems);
        daySpinner.setAdapter(dayAdapter);

        List<String> months = new ArrayList<>();
        months.add("الشهر");
        for (month = 1; month < 13; month++) months.add("" + month);
        monthItems = months.toArray(new String[months.size()]);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, monthItems);
        monthSpinner.setAdapter(monthAdapter);

        List<String> years = new ArrayList<>();
        years.add("السنة");
        if (isBirth) minYear = 1920;
        else minYear = 1990;
        if (isBirth) {
            // The end bound is exclusive, so the last birth year offered is 2010.
            for (int year = minYear; year < 2011; year++) years.add("" + year);
        } else {
            // The current year is included, because the loop uses <=.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            for (int year = minYear; year <= currentYear; year++) years.add("" + year);
        }
        String[] yearItems = years.toArray(new String[years.size()]);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, yearItems);
        yearSpinner.setAdapter(yearAdapter);
    }

    /**
     * Same pairing as populateOperations, with tarif_name and tarif_id. Index 0 is the placeholder
     * that onResponse adds.
     */
    public static void populateTarifs(Context c, ArrayList<HashMap<String, String>> tarifs) {
        String[] names = new String[tarifs.size()];
        String[] ids = new String[tarifs.size()];
        int idIndex = 0;
        int nameIndex = 0;
        for (int i = 0; i < tarifs.size(); i++)
            for (Map.Entry<String, String> entry : tarifs.get(i).entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if (key.equals("tarif_name")) {
                    names[nameIndex] = value;
                    nameIndex = nameIndex + 1;
                }
                if (key.equals("tarif_id")) {
                    ids[idIndex] = value;
                    idIndex = idIndex + 1;
                }
            }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c, R.layout.support_simple_spinner_dropdown_item, names);
        tarifSpinner.setAdapter(adapter);
        tarifIds = ids;
        tarifNames = names;
    }

    /**
     * One percent of the parsed amount. Example: "250" returns 2.5. Text that is not a number
     * throws NumberFormatException.
     */
    public Double percentOf(String amountStr) {
        return 0.01D * Double.parseDouble(amountStr);
    }

    /**
     * Reads the "_data" column of the first row. The finally block closes the cursor even when the
     * read throws.
     */
    public String getPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        try {
            return cursor.getString(cursor.getColumnIndex("_data"));
        } finally {
            cursor.close();
        }
    }

    /**
     * numbersLayout must already be set by showNumsDialog. Old rows are cleared before the
     * "getmobilenums" reply adds new ones.
     */
    public void loadMobileNumbers() {
        numbersLayout.removeAllViews();
        HashMap<String, String> params = new HashMap<>();
        String[] urls = AppHelper.pairOf("android/getMobileNums", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmobilenums");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Shows the dialog's loader and clears earlier results. onResponse fills the list from
     * "getsimnumbers" and hides the loader.
     */
    public void searchSimNumbers(CharSequence numberText) {
        simLoaderView.setVisibility(View.VISIBLE);

        simNumbersLayout.removeAllViews();
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("key", AppHelper.apiKey);
        params.put("numbersim", numberText.toString());
        String[] urls = AppHelper.pairOf("android/getSimNumbers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getsimnumbers");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Reply tag "getpercent". Its "data" string is placed directly into percentView.
     */
    public void requestPercent(String price, String tel) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("key", AppHelper.apiKey);
        params.put("price", price);
        params.put("tel", tel);
        String[] urls = AppHelper.pairOf("android/getPercent", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getpercent");
        task.resultListener = this;
        task.execute(urls);
    }

    @Override
    public void onResponse(String result, String from, String... args) {
        // Kept so that the populate methods called below can test element 0 before caching.
        this.responseArgs = args;
        // The name lookup has its own reply format and returns early, so it skips success or error
        // parsing and the loader reset.
        if (from.equals("getnametel")) {
            try {
                JSONObject nametelObj = new JSONObject(result);
                String nametelString = nametelObj.getString("Name");
                // A name containing "!" is treated as no server name, and the local contact lookup
                // is used instead.
                if (!nametelString.contains("!")) nameTelView.setText(nametelString);
                else {
                    nametelString = AppHelper.getContactName(telEdit.getText().toString().trim(), lastNameTel, this);
                    if (!nametelString.isEmpty()) nameTelView.setText(nametelString);
                    else {
                        nameTelView.setText("");
                        nametelString = "";
                    }
                }
                lastNameTel = nametelString;
            } catch (Exception ex) {
                String cachedName = AppHelper.getContactName(telEdit.getText().toString().trim(), lastNameTel, this);
                if (!cachedName.isEmpty()) nameTelView.setText(cachedName);
                else {
                    nameTelView.setText("");
                    cachedName = "";
                }
                lastNameTel = cachedName;
            }
            return;
        }
        // Collects the server error or a parse error. A non-empty value is shown after the
        // branches.
        String message = "";
        try {
            JSONObject object = new JSONObject(result);
            // getString throws when either key is missing, which lands in the outer catch with the
            // generic read-error message.
            String success = object.getString("success");
            message = object.getString("error");
            // Branches run only for a non-empty success and an empty error.
            if (!success.equals("") && message.equals("")) {
                if (from.equals("getbalance")) {
                    balanceView.setText(success);
                    // The raw reply is saved through saveAppValue only when the first argument is
                    // "0".
                    if (responseArgs != null && responseArgs[0].equals("0")) {
                        AppHelper.saveAppValue(this, from, result);
                    }
                }
                // Only the first row is used. Each of its values is stored as a string so that
                // fillForm can read every field the same way.
                if (from.equals("getDataItem")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    if (data.length() > 0) {
                        JSONObject jsonObject = data.getJSONObject(0);
                        HashMap<String, String> map = new HashMap<>();
                        // The return value is discarded, but the call throws when the row lacks
                        // opitem_id, sending control to the outer catch.
                        jsonObject.getString("opitem_id");
                        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }

                        }
                        list.add(map);
                    }
                    if (list.size() > 0) {
                        itemData = list.get(0);
                        fillForm(list.get(0));
                    } else message = "لا توجد بيانات متطابقة";
                }
                // Each row becomes a string map, and the list replaces the radio group through
                // showSabaOffers. The branches for mobile numbers, networks, units and the unit
                // and offer lists below follow the same pattern with their own populate method.
                if (from.equals("getsabaoffers")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int j = 0; j < data.length(); j++) {
                        JSONObject jsonObject = data.getJSONObject(j);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    showSabaOffers(list);
                }
                // Rows become radio buttons in the numbers dialog.
                if (from.equals("getmobilenums")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int j = 0; j < data.length(); j++) {
                        JSONObject jsonObject = data.getJSONObject(j);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateMobileNums(list);
                }
                // Replaces the wifi network spinner and may cache the rows.
                if (from.equals("getnetworks")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int j = 0; j < data.length(); j++) {
                        JSONObject jsonObject = data.getJSONObject(j);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateWifiNetworks(list);
                }
                // Replaces the wifi unit spinner. On an error, the block after the branches
                // empties it instead.
                if (from.equals("getwifiunits")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int j = 0; j < data.length(); j++) {
                        JSONObject jsonObject = data.getJSONObject(j);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateWifiUnits(list);
                }
                // A placeholder with id "no" is put at position 0, so the first spinner entry
                // means no choice. onItemSelected turns "no" into an empty operationId.
                if (from.equals("getoperations")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("op_name", "اختر نوع العملية");
                    map.put("op_id", "no");
                    list.add(map);
                    for (int i = 0; i < data.length(); i++) {
                        HashMap<String, String> map1 = new HashMap<>();
                        JSONObject operationObj = data.getJSONObject(i);
                        String name = operationObj.getString("operation_name");
                        String operationid = operationObj.getString("operation_id");
                        map1.put("op_name", name);
                        map1.put("op_id", operationid);
                        list.add(map1);
                    }
                    populateOperations(this, list);
                }
                // Units for the "73" prefix.
                if (from.equals("getmtn")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateMtn(list);
                }
                // Offers with parent rows, rendered as headings by populateOffers.
                if (from.equals("getmtnoffers")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateOffers(list);
                }
                // Units for the "70" prefix.
                if (from.equals("getwhy")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateWhy(list);
                }
                // Unlike the list branches, "data" is a plain string here.
                if (from.equals("getpercent")) {
                    String percent = object.getString("data");
                    percentView.setText(percent);
                }
                // Units for the "71" prefix.
                if (from.equals("getsaba")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateSaba(list);
                }
                // Units for the "77" prefix.
                if (from.equals("getmobile")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();


                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = jsonObject.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }

                        list.add(map);
                    }
                    populateMobileUnits(list);
                }
                // The placeholder "no" at index 0 lines tarifIds up with spinner positions.
                if (from.equals("gettypetarif")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("tarif_name", "اختر نوع الباقة");
                    map.put("tarif_id", "no");
                    list.add(map);
                    for (int i = 0; i < data.length(); i++) {
                        HashMap<String, String> map1 = new HashMap<>();
                        JSONObject jsonObject = data.getJSONObject(i);
                        String name = jsonObject.getString("tarif_name");
                        String tarifId = jsonObject.getString("tarif_id");
                        map1.put("tarif_name", name);
                        map1.put("tarif_id", tarifId);
                        list.add(map1);
                    }

                    populateTarifs(this, list);
                    // The placeholder is removed only after populateTarifs has copied the names
                    // and ids into arrays, so the spinner keeps it while the cache receives only
                    // real rows.
                    if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
                        list.remove(0);
                        offlineCache.saveRows(offlineCache.tarifTypesTable, list);
                        offlineCache.close();
                    }
                }
                // The server's field list replaces the current one, and the fields it names are
                // made visible. Fields already visible stay visible.
                if (from.equals("getfieldsop")) {
                    JSONObject data = object.getJSONObject("data");
                    operationFields = data.getString("operation_fields");
                    applyVisibleFields(this);
                }
                // Copies the server-assigned item values into submitParams. It then clears
                // MainActivity.opsCache, closes this screen and opens OpsActivity with "isserver"
                // set to "1". Any failure inside sets the read-error message.
                if (from.equals("addeditop"))
                    try {
                        resultLabel.setText(success);
                        JSONObject data = object.getJSONObject("data");

                        if (data.has("opitem_id"))
                            submitParams.put("opitem_id", data.getString("opitem_id"));
                        if (data.has("opitem_date_posted"))
                            submitParams.put("opitem_date_posted", data.getString("opitem_date_posted"));
                        if (data.has("opitem_price"))
                            submitParams.put("opitem_price", data.getString("opitem_price"));
                        if (data.has("opitem_path_img"))
                            submitParams.put("opitem_path_img", data.getString("opitem_path_img"));
                        // Only a new item's form is reset; an edited item keeps its values.
                        if (opItemId.equals(""))
                            hideFields();
                        Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
                        MainActivity.opsCache = "";
                        Intent intent = new Intent();
                        intent.putExtra("isserver", "1");
                        intent.setClass(this, OpsActivity.class);
                        finish();
                        startActivity(intent);
                    } catch (Exception e) {
                        message = "خطأ اثناء قراءة البيانات";
                    }
                // Any successful reply carrying "userbalance" refreshes the balance label.
                if (object.has("userbalance")) {
                    String userBalance = object.getString("userbalance");
                    if (!userBalance.equals(""))
                        AppHelper.updateBalanceLabel(this, userBalance, balanceView);
                }
                // Only "simlist_number" is taken from each row.
                if (from.equals("getsimnumbers")) {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        list.add(jsonObject.getString("simlist_number"));
                    }
                    populateSimNumbers(list);
                }
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        // Submit errors go to resultLabel and other errors to a toast. A failed unit request
        // leaves only the unit spinner's placeholder.
        if (!message.equals("")) {
            if (from.equals("addeditop")) resultLabel.setText(message);
            else Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            if (from.equals("getwifiunits")) {
                wifiUnits.clear();
                populateWifiUnits(wifiUnits);
            }
        } else if (from.equals("addeditop")) {
            finish();
        }
        // Runs after every reply except the name lookup. The add button appears after item,
        // operation or field replies, and the wifi buttons disabled at request time are enabled
        // again.
        loaderView.setVisibility(View.GONE);
        if (from.equals("getDataItem") || from.equals("getoperations") || from.equals("getfieldsop"))
            addButton.setVisibility(View.VISIBLE);
        if (from.equals("getsimnumbers")) simLoaderView.setVisibility(View.GONE);
        if (allNetworksButton != null) allNetworksButton.setEnabled(true);
        if (availableNetworksButton != null) availableNetworksButton.setEnabled(true);
    }

    /**
     * Caches under the literal name "getsabaoffers" rather than a table field. Each radio's id is
     * the parsed "id", which becomes the submitted unit_id. Example label: "name/ 500YER".
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows("getsabaoffers", list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("id");
            String unit = offer.get("offer_name");
            String unitPrice = offer.get("offer_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "/ " + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            unitsGroup.addView(radio);
        }
    }

    /**
     * Loads a fetched item into the form and the static state. Setting telEdit and anotherSumEdit
     * fires their text watchers, which can start the unit, name and commission requests.
     */
    public void fillForm(HashMap<String, String> map) {
        itemData = map;
        // The item's own operation id replaces the current one, which drives later submits and the
        // watchers.
        operationId = itemData.get("opitem_operation_id");
        String tarifId = itemData.get("opitem_tarif_id");
        // indexOf returns -1 when the tarif id is absent. tarifIds is filled by the tarif response;
        // a type without "typetarif" has no tarif list, so there is no tarif to select.
        if (tarifIds != null) {
            int index = Arrays.asList(tarifIds).indexOf(tarifId);
            // Position equals index because tarifIds holds the placeholder at 0, the same layout
            // the spinner uses.
            tarifSpinner.setSelection(index);
        }
        String opitemName = itemData.get("opitem_name");
        customerNameEdit.setText(opitemName);
        String anothersumString = itemData.get("opitem_anothersum");
        // The solfa box is ticked only for a numeric value above zero. Example: "0" leaves it
        // unticked.
        if (anothersumString != null && !anothersumString.equals("") && AppHelper.isNumeric(anothersumString) && Integer.parseInt(anothersumString) > 0)
            solfaCheck.setChecked(true);
        senderEdit.setText(itemData.get("opitem_sender"));
        receiverEdit.setText(itemData.get("opitem_receiver"));
        addressEdit.setText(itemData.get("opitem_address"));
        transNoEdit.setText(itemData.get("opitem_transno"));
        transNameEdit.setText(itemData.get("opitem_transname"));
        String opitemNumberReg = itemData.get("opitem_number_reg");
        cardNumberEdit.setText(opitemNumberReg);
        telEdit.setText(itemData.get("opitem_tel"));
        anotherSumEdit.setText(itemData.get("opitem_price"));
        numberSimEdit.setText(itemData.get("opitem_number_sim"));
        String typeoperation = itemData.get("opitem_typeoperation");
        // "1" selects radioSim and "2" selects radioPro, the same codes submitOperation produces.
        if (typeoperation.equals("1")) {
            RadioButton rdiotypeoperation1 = findViewById(R.id.radioSim);
            rdiotypeoperation1.setChecked(true);
        }
        if (typeoperation.equals("2")) {
            RadioButton rdiotypeoperation2 = findViewById(R.id.radioPro);
            rdiotypeoperation2.setChecked(true);
        }

        String opitemDateIssue = itemData.get("opitem_date_issue");
        // "0000-00-00" marks an unset date, and then the spinners are left alone.
        if (!opitemDateIssue.equals("0000-00-00")) {
            String[] issueDate = opitemDateIssue.split("-");
            String yis = issueDate[0];
            String mis = issueDate[1];
            String dis = issueDate[2];
            // Strips leading zeros but keeps a lone "0", so "07" becomes "7" and "0" stays "0".
            // This matters because the spinners hold unpadded numbers, and "07" would not be
            // found.
            mis = mis.replaceFirst("^0+(?!$)", "");
            dis = dis.replaceFirst("^0+(?!$)", "");
            issueDaySpinner.setSelection(AppHelper.findSpinnerPosition(issueDaySpinner, dis));
            issueMonthSpinner.setSelection(AppHelper.findSpinnerPosition(issueMonthSpinner, mis));
            issueYearSpinner.setSelection(AppHelper.findSpinnerPosition(issueYearSpinner, yis));
        }
        String opitemDateBd = itemData.get("opitem_date_bd");
        if (!opitemDateBd.equals("0000-00-00")) {
            String[] date = opitemDateBd.split("-");
            String ybd = date[0];
            String mbd = date[1];
            String dbd = date[2];
            mbd = mbd.replaceFirst("^0+(?!$)", "");
            dbd = dbd.replaceFirst("^0+(?!$)", "");
            birthDaySpinner.setSelection(AppHelper.findSpinnerPosition(birthDaySpinner, dbd));
            birthMonthSpinner.setSelection(AppHelper.findSpinnerPosition(birthMonthSpinner, mbd));
            birthYearSpinner.setSelection(AppHelper.findSpinnerPosition(birthYearSpinner, ybd));
        }
        String opitemNotes = itemData.get("opitem_notes");
        notesEdit.setText(opitemNotes);
        String opitemPathImg = itemData.get("opitem_path_img");
        if (!opitemPathImg.equals("") && opitemPathImg != null) {
            String[] parts = opitemPathImg.split("@");
            List<String> imgs = new ArrayList<>();
            for (String u : parts) {
                if (!u.equals("") && u != null) {
                    String imgUrl = AppHelper.baseUrl + u;
                    imgs.add(imgUrl);
                }
            }
            String[] urls = imgs.toArray(new String[imgs.size()]);
            if (urls.length > 0) {
                UrlImageAdapter adapter = new UrlImageAdapter(this, urls);
                GridView grid = findViewById(R.id.grddisplayimgsopd);
                grid.setAdapter(adapter);
                AppHelper.setGridHeight(grid, 3);
                LinearLayout layoutPhotoReg = findViewById(R.id.photo_regd);
                layoutPhotoReg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forces fresh server data for every list this form uses, then the balance. The flag is set
     * again before each call, because each call resets it to "0".
     */
    public void refreshOptions() {
        if (telEdit.getText().toString().length() >= 2) {
            String prefix = telEdit.getText().toString().substring(0, 2);
            // "73" triggers two requests that both fill unitsGroup. Each populate method clears
            // the group first, so whichever reply arrives last is what remains.
            if (prefix.equals("73")) {
                isServerFlag = "1";
                requestMtnOffers();
                isServerFlag = "1";
                requestMtnUnits();
            } else if (prefix.equals("70")) {
                isServerFlag = "1";
                requestWhyUnits();
            } else if (prefix.equals("77")) {
                isServerFlag = "1";
                requestMobileUnits();
            } else if (prefix.equals("71")) {
                isServerFlag = "1";
                requestSabaUnits();
            }
        }

        if (operationFields.contains("typetarif")) {
            isServerFlag = "1";
            requestTarifTypes();
        }

        if (operationFields.contains("wifinetwork")) {
            isServerFlag = "1";
            requestWifiNetworks("");
        }

        if (operationFields.contains("wifiunit")) {
            isServerFlag = "1";
            requestWifiUnits();
        }

        if (operationId.equals("209")) {
            isServerFlag = "1";
            requestSabaOffers();
        }

        isServerFlag = "1";
        requestBalance();
    }

    /**
     * An empty string asks for all networks, while showAvailableWifiNetwork passes the nearby
     * SSIDs, each preceded by "@@@@".
     */
    public void requestWifiNetworks(String bssids) {
        HashMap<String, String> params = new HashMap<>();
        params.put("networks", bssids);
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getWifiNetworks", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getnetworks");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * names[0] is the placeholder and names[i+1] is network i, which is why callers subtract one
     * from the spinner position.
     */
    public void populateWifiNetworks(ArrayList<HashMap<String, String>> networks) {
        if (networks.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.wifiNetworksTable, networks);
            offlineCache.close();
        }
        wifiNetworks = networks;
        String[] names = new String[networks.size() + 1];
        names[0] = "اختر الشبكة";
        int id = 1;
        for (HashMap<String, String> network : networks) {
            String name = network.get("name");
            names[id] = name;
            id = id + 1;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names);
        wifiNetworkSpinner.setAdapter(adapter);
    }

    /**
     * Reply tag "getsabaoffers", rendered by showSabaOffers.
     */
    public void requestSabaOffers() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getSabaOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getsabaoffers");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Labels combine name and price. Example: name "A" and price "200" give "A-200YER". Position p
     * > 0 maps to wifiUnits index p-1.
     */
    public void populateWifiUnits(ArrayList<HashMap<String, String>> units) {
        if (units.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.wifiUnitsTable, units);
            offlineCache.close();
        }
        wifiUnits = units;
        String[] names = new String[units.size() + 1];
        names[0] = "اختر الفئة";
        int id = 1;
        for (HashMap<String, String> network : units) {
            String name = network.get("name");
            name = name + "-" + network.get("price") + "YER";
            names[id] = name;
            id = id + 1;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names);
        wifiUnitSpinner.setAdapter(adapter);
    }

    /**
     * Runs on the thread pool so the balance does not queue behind other tasks on AsyncTask's
     * serial executor. Older platforms use plain execute.
     */
    public void requestBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getBalance", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbalance");
        task.resultListener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        else task.execute(urls);
    }

    /**
     * Adds rows to the already cleared dialog layout. Each tag holds the bare number, which a
     * click copies into mobileNumEdit while closing the dialog.
     */
    public void populateMobileNums(ArrayList<HashMap<String, String>> nums) {
        for (int i = 0; i < nums.size(); i++) {
            RadioButton radio = new RadioButton(this);
            radio.setText(nums.get(i).get("mobile") + ", " + nums.get(i).get("price") + " YER, " + nums.get(i).get("mobile_type"));
            radio.setTag(nums.get(i).get("mobile"));
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numsDialog.dismiss();
                    mobileNumEdit.setText(v.getTag().toString());
                }
            });
            numbersLayout.addView(radio);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // Hides the keyboard when a touch lands outside the focused EditText. Only ACTION_UP
        // and ACTION_MOVE are checked. WebView inputs are excluded.
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && (view instanceof EditText) && !view.getClass().getName().startsWith("android.webkit.")) {
            // Converts the raw screen point into the view's parent coordinates. Example: a view
            // with left 20 drawn at screen x 50, touched at raw x 40, gives x 10, which is left of
            // 20, so the keyboard is hidden.
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                AppHelper.hideKeyboard(this);
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Has a View parameter so it can serve as a click handler; it ignores the view.
     */
    public void showNums(View v) {
        showNumsDialog();
    }

    /**
     * A new dialog each time. numbersLayout must be assigned before loadMobileNumbers clears it.
     */
    public void showNumsDialog() {
        numsDialog = new Dialog(this);
        numsDialog.setContentView(R.layout.item_new_num);
        numbersLayout = numsDialog.findViewById(R.id.linnums);
        numsDialog.show();
        loadMobileNumbers();
    }

    /**
     * Radio ids come from "why_id" and labels from unit and price. The rows are cached under
     * whyUnitsTable when the first argument is "0".
     */
    public void populateWhy(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.whyUnitsTable, list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("why_id");
            String unit = offer.get("why_unit");
            String unitPrice = offer.get("why_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "-" + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            unitsGroup.addView(radio);
        }
    }

    /**
     * Reply tag "getDataItem", whose first row goes to fillForm. Unlike most requests it hands
     * addButton to the task.
     */
    public void requestItemData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("lastid", "");
        params.put("opitem_id", opItemId);
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getData", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, addButton, "getDataItem");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Radio ids come from "mtn_id", and the rows are cached under mtnUnitsTable.
     */
    public void populateMtn(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.mtnUnitsTable, list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("mtn_id");
            String unit = offer.get("mtn_unit");
            String unitPrice = offer.get("mtn_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "-" + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            unitsGroup.addView(radio);
        }
    }

    /**
     * Hides every optional input, ready for applyVisibleFields to show the fields the operation
     * needs. Values are cleared only for a new item, so editing keeps the loaded data, but units,
     * pay type and commission text are cleared in both cases.
     */
    public void hideFields() {
        wifiUnitSpinner.setVisibility(View.GONE);
        wifiNetworkSpinner.setVisibility(View.GONE);
        typeOperationLayout.setVisibility(View.GONE);
        customerNameEdit.setVisibility(View.GONE);
        cardNumberEdit.setVisibility(View.GONE);
        telEdit.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
        anotherSumEdit.setVisibility(View.GONE);
        numberSimEdit.setVisibility(View.GONE);
        simSearchButton.setVisibility(View.GONE);
        issueDateLayout.setVisibility(View.GONE);
        birthDateLayout.setVisibility(View.GONE);
        notesEdit.setVisibility(View.GONE);
        photoRegLayout.setVisibility(View.GONE);
        tarifSpinner.setVisibility(View.GONE);
        solfaCheck.setVisibility(View.GONE);
        if (opItemId.equals(""))
            resetForm();
        percentView.setText("");
        unitsGroup.removeAllViews();
        payTypeGroup.clearCheck();
        payTypeGroup.setVisibility(View.GONE);
        senderEdit.setVisibility(View.GONE);
        receiverEdit.setVisibility(View.GONE);
        addressEdit.setVisibility(View.GONE);
        transNoEdit.setVisibility(View.GONE);
        transNameEdit.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
    }

    /**
     * Rows with parent_id "0" become non-selectable headings, and all other rows become full-width
     * radio buttons. A radio is built for every row but added only in the else branch.
     */
    public void populateOffers(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.mtnOffersTable, list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("id");
            String unit = offer.get("offer_name");
            String parentId = offer.get("parent_id");
            String unitPrice = offer.get("offer_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "-" + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            radio.setTextSize(16.0f);
            radio.setPadding(5, 10, 5, 10);
            radio.setBackgroundResource(R.color.black_overlay1);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            radio.setLayoutParams(lparam);
            if (parentId.equals("0")) {
                TextView wTitle = new TextView(this);
                wTitle.setText(unit);
                wTitle.setBackgroundResource(R.color.backs4);
                wTitle.setTextColor(getResources().getColor(R.color.black));
                wTitle.setPadding(5, 10, 5, 10);
                wTitle.setTextSize(18.0f);
                lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                wTitle.setLayoutParams(lparam);
                unitsGroup.addView(wTitle);
            } else {
                unitsGroup.addView(radio);
            }
        }
    }

    /**
     * Opens PaidActivity. The view parameter is unused.
     */
    public void gotoBagat(View view) {
        Intent intent = new Intent();
        intent.setClass(this, PaidActivity.class);
        startActivity(intent);
    }

    /**
     * Spinners go back to position 0, the placeholder. Clearing telEdit fires its watcher, which
     * can empty unitsGroup for the number-dependent operations.
     */
    public void resetForm() {
        customerNameEdit.setText("");
        numberSimEdit.setText("");
        cardNumberEdit.setText("");
        telEdit.setText("");
        anotherSumEdit.setText("");
        notesEdit.setText("");
        tarifSpinner.setSelection(0);
        birthYearSpinner.setSelection(0);
        birthMonthSpinner.setSelection(0);
        birthDaySpinner.setSelection(0);
        issueDaySpinner.setSelection(0);
        issueMonthSpinner.setSelection(0);
        issueYearSpinner.setSelection(0);
        solfaCheck.setChecked(false);
        unitsGroup.removeAllViews();
        payTypeGroup.clearCheck();
        payTypeGroup.setVisibility(View.GONE);
        senderEdit.setText("");
        receiverEdit.setText("");
        addressEdit.setText("");
        transNoEdit.setText("");
        transNameEdit.setText("");
        wifiUnitSpinner.setSelection(0);
        wifiNetworkSpinner.setSelection(0);
    }

    /**
     * Radio ids come from "saba_id", and the rows are cached under sabaUnitsTable.
     */
    public void populateSaba(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.sabaUnitsTable, list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("saba_id");
            String unit = offer.get("saba_unit");
            String unitPrice = offer.get("saba_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "-" + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            unitsGroup.addView(radio);
        }
    }

    /**
     * Applies the same prefix rules as the phone watcher. It is called after a contact is picked.
     */
    public void refreshOptionsForNumber() {
        String phoneNum = telEdit.getText().toString();
        String prefix = phoneNum.substring(0, 2);
        if (operationId.equals("145")) {
            if (prefix.length() >= 2) {
                if (prefix.equals("73")) {
                    if (unitsGroup.getChildCount() <= 0) requestMtnOffers();
                } else unitsGroup.removeAllViews();
            } else if (phoneNum.length() < 2) unitsGroup.removeAllViews();
        }
        if (operationId.equals("126")) {
            if (prefix.length() >= 2) {
                if (prefix.equals("73")) {
                    if (unitsGroup.getChildCount() <= 0) requestMtnUnits();
                } else if (prefix.equals("71")) {
                    if (unitsGroup.getChildCount() <= 0) requestSabaUnits();
                } else if (prefix.equals("77")) {
                    if (unitsGroup.getChildCount() <= 0) requestMobileUnits();
                } else if (prefix.equals("70")) {
                    if (unitsGroup.getChildCount() <= 0) requestWhyUnits();
                } else unitsGroup.removeAllViews();
            } else if (phoneNum.length() < 2) unitsGroup.removeAllViews();
        }
        if (operationId.equals("209")) requestSabaOffers();
    }

    /**
     * Radio ids come from "mobile_id", and the rows are cached under mobileUnitsTable.
     */
    public void populateMobileUnits(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            offlineCache.saveRows(offlineCache.mobileUnitsTable, list);
            offlineCache.close();
        }
        unitsGroup.removeAllViews();
        for (final HashMap<String, String> offer : list) {
            final String unitId = offer.get("mobile_id");
            String unit = offer.get("mobile_unit");
            String unitPrice = offer.get("mobile_price");
            unitPrice = unitPrice + "YER";
            final RadioButton radio = new RadioButton(this);
            radio.setText(unit + "-" + unitPrice);
            radio.setId(Integer.parseInt(unitId));
            unitsGroup.addView(radio);
        }
    }

    /**
     * Reply tag "getwhy". Unlike the other unit requests, it does not show payTypeGroup.
     */
    public void requestWhyUnits() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getWhyUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getwhy");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Each row keeps its number as a tag for simNumberClickListener.
     */
    public void populateSimNumbers(ArrayList<String> numbers) {
        simNumbersLayout.removeAllViews();
        if (numbers.size() > 0) {
            for (int i = 0; i < numbers.size(); i++) {
                String num = numbers.get(i);
                TextView simNumView = new TextView(this);
                simNumView.setText(num);
                simNumView.setTextColor(Color.parseColor("#365899"));
                simNumView.setGravity(Gravity.RIGHT);
                simNumView.setTag(num);
                simNumView.setOnClickListener(simNumberClickListener);
                simNumView.setTextSize(16.0f);
                simNumView.setPadding(10, 10, 10, 10);
                simNumbersLayout.addView(simNumView);
            }
        }
    }

    /**
     * Builds the SIM search dialog. The current SIM number is filled in before the watcher is
     * attached, so that fill does not trigger a search. The explicit search after show then runs
     * once, with that text or an empty string.
     */
    public void showSimSearchDialog() {
        simDialog = new Dialog(this);
        simDialog.setContentView(R.layout.item_search_sim);
        simNumbersLayout = simDialog.findViewById(R.id.linallsimnumbers);
        simLoaderView = simDialog.findViewById(R.id.loadersimnumbers);
        simSearchEdit = simDialog.findViewById(R.id.findsiminput);
        simSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    // Keeps the keyboard up while the search box has focus.
                    simDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        if (numberSimEdit.getText() != null && !numberSimEdit.getText().toString().equals(""))
            simSearchEdit.setText(numberSimEdit.getText().toString());
        // Each edit in the search box starts a new search request.
        simSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) searchSimNumbers(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        simDialog.show();
        String numText = "";
        if (simSearchEdit.getText() != null && !simSearchEdit.getText().toString().equals(""))
            numText = simSearchEdit.getText().toString();
        searchSimNumbers(numText);
    }

    /**
     * Keeps the order of the paths, one File per path.
     */
    public File[] toFiles(ArrayList<String> files) {
        File[] result = new File[files.size()];
        for (int i = 0; i < files.size(); i++) {
            String f = files.get(i);
            result[i] = new File(f);
        }
        return result;
    }

    /**
     * The result is handled under PICK_CONTACT_REQUEST, which normalises the number.
     */
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    public void showAvailableWifiNetwork(View v) {
        List<ScanResult> scanResults = AppHelper.getWifiScanResults(this);
        String bssids = "";
        for (ScanResult scanResult : scanResults) bssids = bssids + "@@@@" + scanResult.SSID;
        requestWifiNetworks(bssids);
        availableNetworksButton = v;
        availableNetworksButton.setEnabled(false);
    }

    /**
     * The scanned text is read at the end of onActivityResult into numberSimEdit.
     */
    public void scanNumberSim(View view) {
        new IntentIntegrator(OperationActivity.this).initiateScan();
    }

    /**
     * An empty filter asks the server for all networks.
     */
    public void showAllWifiNetwork(View v) {
        requestWifiNetworks("");
        allNetworksButton = v;
        allNetworksButton.setEnabled(false);
    }

    /**
     * Position p > 0 maps to index p-1, and position 0 also maps to index 0. "0" is sent when no
     * networks are loaded or the operation has no wifinetwork field.
     */
    public void requestWifiUnits() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        int pos = wifiNetworkSpinner.getSelectedItemPosition();
        if (pos > 0) pos--;
        String wifiNetworkId = "0";
        if (wifiNetworks != null && wifiNetworks.size() > 0 && operationFields.contains("wifinetwork"))
            wifiNetworkId = wifiNetworks.get(pos).get("id");
        params.put("wifinetwork", wifiNetworkId);
        // Units differ per network, so the cached list is looked up under the network's own table.
        params.put("section", wifiNetworkId);
        String[] urls = AppHelper.pairOf("android/getWifiUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getwifiunits");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Loads only the lists tied to the initial fields. Number-based lists wait for the phone
     * watcher.
     */
    public void loadTypeOptions() {
        if (operationFields.contains("typetarif")) requestTarifTypes();
        if (operationFields.contains("wifinetwork")) requestWifiNetworks("");
    }

    /**
     * Checks each required field in a fixed order, and the first missing one shows an alert and
     * returns false. True means the request was started, not that it succeeded.
     */
    public Boolean submitOperation() {
        String opId = OperationActivity.operationId;
        if (OperationActivity.operationId.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اختر نوع العملية");
            return false;
        }
        String tarifId = "";
        if (operationFields.indexOf("typetarif") != -1 && tarifIds != null && tarifIds.length > 0) {
            // The selected position indexes tarifIds directly, since both keep the placeholder at
            // 0.
            tarifId = tarifIds[tarifSpinner.getSelectedItemPosition()];
            if (tarifId.equals("no") && operationFields.indexOf("typetarif") != -1) {
                AppHelper.showAlert(this, "", "من فضلك اختر نوع الباقة");
                return false;
            }
        }
        // No checked button is an error only when typeoperation is required. radioSim gives "1",
        // and any other checked button gives "2".
        int selectedTypeId = ((RadioGroup) findViewById(R.id.rdiotypeoperation)).getCheckedRadioButtonId();
        String typeOperation = "";
        if (selectedTypeId == -1) {
            if (operationFields.indexOf("typeoperation") != -1) {
                AppHelper.showAlert(this, "", "من فضلك اختر نوع الشريحة");
                return false;
            }
        } else {
            typeOperation = "2";
            if (selectedTypeId == R.id.radioSim) typeOperation = "1";
        }
        String customerName = customerNameEdit.getText().toString();
        if (operationFields.indexOf("name_c") != -1 && customerName.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب اسم الزبون");
            return false;
        }
        String regNumber = cardNumberEdit.getText().toString();
        if (operationFields.indexOf("number_reg") != -1 && regNumber.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب رقم البطاقة");
            return false;
        }
        String telText = telEdit.getText().toString();
        if (operationFields.indexOf("tel") != -1 && telText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب رقم الهاتف");
            return false;
        }
        String otherSum = anotherSumEdit.getText().toString();
        if (operationFields.indexOf("anothersum") != -1 && otherSum.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب المبلغ ");
            return false;
        }
        String simNumber = numberSimEdit.getText().toString();
        if (operationFields.indexOf("number_sim") != -1 && simNumber.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب رقم الشريحة/ البرمجة");
            return false;
        }
        // The selected texts are sent as they are, so a date that is not required can be sent as
        // its placeholder labels.
        String issueDay = issueDaySpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_e") != -1 && issueDay.equals("اليوم")) {
            AppHelper.showAlert(this, "", "من فضلك اختر اليوم من تأريخ الاصدار");
            return false;
        }
        String issueMonth = issueMonthSpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_e") != -1 && issueMonth.equals("الشهر")) {
            AppHelper.showAlert(this, "", "من فضلك اختر الشهر من تأريخ الاصدار");
            return false;
        }
        String issueYear = issueYearSpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_e") != -1 && issueYear.equals("السنة")) {
            AppHelper.showAlert(this, "", "من فضلك اختر السنة من تأريخ الاصدار");
            return false;
        }
        String birthDay = birthDaySpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_p") != -1 && birthDay.equals("اليوم")) {
            AppHelper.showAlert(this, "", "من فضك اختر اليوم من تأريخ الميلاد");
            return false;
        }
        String birthMonth = birthMonthSpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_p") != -1 && birthMonth.equals("الشهر")) {
            AppHelper.showAlert(this, "", "من فضك اختر الشهر من تأريخ الميلاد");
            return false;
        }
        String birthYear = birthYearSpinner.getSelectedItem().toString();
        if (operationFields.indexOf("date_p") != -1 && birthYear.equals("السنة")) {
            AppHelper.showAlert(this, "", "من فضك اختر السنة من تأريخ الميلاد");
            return false;
        }
        // Photos are required only when creating. An edited item keeps its stored images.
        if (opItemId.equals("")) {
            if (operationFields.indexOf("photo_reg") != -1 && selectedImagePaths.size() <= 0) {
                AppHelper.showAlert(this, "", "من فضلك قم باختيار صورة الجواز او البطاقة");
                return false;
            }
        }
        String senderText = senderEdit.getText().toString();
        if (operationFields.contains("sender") && senderText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب اسم المرسل الرباعي");
            return false;
        }
        String receiverText = receiverEdit.getText().toString();
        if (operationFields.contains("receiver") && receiverText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب اسم المستلم الرباعي");
            return false;
        }
        String addressText = addressEdit.getText().toString();
        if (operationFields.contains("address") && addressText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب العنوان");
            return false;
        }
        String transNoText = transNoEdit.getText().toString();
        if (operationFields.contains("transno") && transNoText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب رقم الحوالة");
            return false;
        }
        String transNameText = transNameEdit.getText().toString();
        if (operationFields.contains("transname") && transNameText.equals("")) {
            AppHelper.showAlert(this, "", "من فضلك اكتب اسم شركة الحوالة");
            return false;
        }
        int selectedNetworkPos = wifiNetworkSpinner.getSelectedItemPosition();
        // A network counts as chosen only past the placeholder and with a loaded list.
        if (operationFields.contains("wifinetwork") && (selectedNetworkPos == 0 || wifiNetworks.size() == 0)) {
            AppHelper.showAlert(this, "", "من فضلك اختر الشبكة!");
            return false;
        }
        int selectedUnitPos = wifiUnitSpinner.getSelectedItemPosition();
        if (operationFields.contains("wifiunit") && (selectedUnitPos == 0 || wifiNetworks.size() == 0)) {
            AppHelper.showAlert(this, "", "من فضلك اختر الفئة!");
            return false;
        }
        String notesText = notesEdit.getText().toString();

        resultLabel.setText("");

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("key", AppHelper.apiKey);
        params.put("operation_id", opId);
        params.put("typeoperation", typeOperation);
        params.put("typetarif", tarifId);
        params.put("name_c", customerName);
        params.put("number_reg", regNumber);
        params.put("number_sim", simNumber);
        params.put("tel", telText);
        params.put("anothersum", otherSum);
        params.put("txt_notes", notesText);
        params.put("dis", issueDay);
        params.put("mis", issueMonth);
        params.put("yis", issueYear);
        params.put("dbd", birthDay);
        params.put("mbd", birthMonth);
        params.put("ybd", birthYear);
        params.put("dir", "../uploads/operations/");
        params.put("idget", opItemId);
        params.put("opitem_name_op", OperationActivity.operationId);
        // Turns spinner positions into list indexes by dropping the placeholder offset.
        selectedNetworkPos = selectedNetworkPos > 0 ? selectedNetworkPos - 1 : selectedNetworkPos;
        selectedUnitPos = selectedUnitPos > 0 ? selectedUnitPos - 1 : selectedUnitPos;
        String wifiNetworkId = "0";
        if (wifiNetworks.size() > 0 && operationFields.contains("wifinetwork"))
            wifiNetworkId = wifiNetworks.get(selectedNetworkPos).get("id");
        params.put("wifinetwork", wifiNetworkId);
        String wifiUnitId = "0";
        if (wifiUnits.size() > 0 && operationFields.contains("wifiunit")) {
            wifiUnitId = wifiUnits.get(selectedUnitPos).get("id");
        }
        params.put("wifiunit", wifiUnitId);
        String checkedState = "";
        if (solfaCheck.isChecked()) {
            checkedState = "solfa";
        }
        params.put("solfa", checkedState);
        params.put("sender", senderText);
        params.put("receiver", receiverText);
        params.put("address", addressText);
        params.put("transno", transNoText);
        params.put("transname", transNameText);
        params.put("mobilefeu", mobileNumEdit.getText().toString());
        // The checked radio's id is the server unit id, or -1 when none is checked.
        params.put("unit_id", "" + unitsGroup.getCheckedRadioButtonId());
        // Defaults to "1" when no pay type is checked.
        String payType = "1";
        int checkedId = payTypeGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.radioautopay3) payType = "3";
        else if (checkedId == R.id.radioautopay2) payType = "2";
        else if (checkedId == R.id.radioautopay1) payType = "1";
        params.put("paytype", payType);
        String[] urls = AppHelper.pairOf("android/addEditOp", "POST");
        File[] files = toFiles(selectedImagePaths);
        // Kept so that the "addeditop" reply can add the server-assigned values.
        submitParams = params;
        ServerRequestTask task = new ServerRequestTask(this, params, files, addButton, "addeditop");
        task.resultListener = this;
        task.execute(urls);
        return true;
    }

    /**
     * Reply tag "getmtn". Pay type is shown at once, before the units arrive.
     */
    public void requestMtnUnits() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getMtnUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmtn");
        task.resultListener = this;
        task.execute(urls);
        payTypeGroup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                // split takes a regex, so the pipe is escaped. Example: "a|b" yields two paths.
                // Each is compressed and appended, and the grid is rebuilt over the whole list, so
                // earlier picks stay.
                String imgsPathsString = data.getStringExtra("data");
                String[] imgsPaths = imgsPathsString.split("\\|");
                for (int i = 0; i < imgsPaths.length; i++) {
                    String imgPath = imgsPaths[i];
                    imgPath = AppHelper.compressImage(imgPath);
                    selectedImagePaths.add(imgPath);
                }
                PathImageAdapter adapter = new PathImageAdapter(this, selectedImagePaths);
                imagesGrid.setAdapter(adapter);
                AppHelper.setGridHeight(imagesGrid, 3);
            }
            if (requestCode == 1888) {
                String imgPath = "";
                try {
                    // Any Throwable, including one from decoding, ends the handler, as does a
                    // missing "_data" path.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);
                    imgPath = getPathFromUri(cameraUri);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // No photo path: nothing is added.
                    return;
                }
                imgPath = AppHelper.compressImage(imgPath);
                selectedImagePaths.add(imgPath);
                PathImageAdapter adapter = new PathImageAdapter(this, selectedImagePaths);
                imagesGrid.setAdapter(adapter);
                AppHelper.setGridHeight(imagesGrid, 3);
            }


            if (requestCode == PICK_IMAGE_REQUEST) {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // A null cursor, no rows or no DATA column each return. The finally block closes
                // the cursor on those returns too.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) return;
                String imgPath;
                try {
                    if (cursor.getCount() < 1) return;
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex < 0) return;
                    imgPath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                imgPath = AppHelper.compressImage(imgPath);
                selectedImagePaths.add(imgPath);
                PathImageAdapter adapter = new PathImageAdapter(this, selectedImagePaths);
                imagesGrid.setAdapter(adapter);
                AppHelper.setGridHeight(imagesGrid, 3);
            }

            if (requestCode == PICK_CONTACT_REQUEST) {
                Uri contactUri = data.getData();
                Cursor cursor = managedQuery(contactUri, null, null, null, null);
                cursor.moveToFirst();

                int phoneIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String num = cursor.getString(phoneIdx);
                // Strips separators, spaces and two dialling prefixes. Example: "+967 73-123-4567"
                // becomes "731234567". setText then fires the phone watcher as well.
                num = num.replace("-", "");
                num = num.replace(")", "");
                num = num.replace("(", "");
                num = num.replace("+967", "");
                num = num.replace("00967", "");
                num = num.replace(" ", "");
                telEdit.setText(num);

                String name = AppHelper.getContactName(num, lastNameTel, this);
                nameTelView.setText(name);
                lastNameTel = name;
                refreshOptionsForNumber();
            }


            // Runs for every successful result. ZXing returns null for request codes other than
            // its own scan, so only a scan writes here.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String contents = scanResult.getContents();
                numberSimEdit.setText(contents);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends this screen after the default back handling.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Puts the screen back into portrait after any configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // Not logged in: switch to LoginActivity and close this screen.
        if (!AppHelper.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
        } else {

            Bundle extras = getIntent().getExtras();
            operationName = (String) extras.get("op_name");

            AppHelper.setupToolbar(this, operationName, "submit");


            // These fields are static and outlive a previous instance, so they are cleared before
            // initViews runs.
            opItemId = "";
            operationId = "";
            loaderView = findViewById(R.id.loadergif);
            imageLoader = new ImageLoader(this);
            selectedImagePaths = new ArrayList<>();
            initViews();
            // Fields from the extras are applied at once. In edit mode, the server's field list
            // replaces them when "getfieldsop" returns.
            if (extras.containsKey("op_id")) operationId = (String) extras.get("op_id");
            if (extras.containsKey("op_fields")) {
                operationFields = (String) extras.get("op_fields");
                applyVisibleFields(this);
            }
            // Requested before the item: fillForm selects the item's tarif among tarifIds.
            loadTypeOptions();
            // Edit mode fetches the item's field list and its data. fillForm then repopulates the
            // form.
            if (extras.containsKey("opitem_id")) {
                opItemId = (String) extras.get("opitem_id");
                requestOperationFields();
                requestItemData();
            }
            requestBalance();
            // The extra-numbers row is shown only for operations using number_sim.
            if (operationFields.contains("number_sim")) addNumLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reply tag "getmtnoffers", rendered with headings by populateOffers.
     */
    public void requestMtnOffers() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getMtnOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmtnoffers");
        task.resultListener = this;
        task.execute(urls);
    }

    /**
     * Reply tag "getsaba". Pay type is shown at once.
     */
    public void requestSabaUnits() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getSabaUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getsaba");
        task.resultListener = this;
        task.execute(urls);
        payTypeGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Reply tag "getmobile". Pay type is shown at once.
     */
    public void requestMobileUnits() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppHelper.pairOf("android/getMobileUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmobile");
        task.resultListener = this;
        task.execute(urls);
        payTypeGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Grid adapter for the item's stored images, each loaded by URL through imageLoader. Recycled
     * rows reuse their holder.
     */
    public class UrlImageAdapter extends BaseAdapter {
        private Context context;
        private String[] urls;
        private LayoutInflater inflater;

        public UrlImageAdapter(Context context, String[] urls) {
            this.context = context;
            this.urls = urls;
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return this.urls.length;
        }

        public Object getItem(int position) {
            return this.urls[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            UrlImageHolder holder;
            if (view == null) {
                holder = new UrlImageHolder();
                view = this.inflater.inflate(R.layout.img_item_gallery, null);
                holder.imageView = view.findViewById(R.id.imgItem);
                view.setTag(holder);
            } else {
                holder = (UrlImageHolder) view.getTag();
            }

            // Each image view takes its position as its id.
            holder.imageView.setId(position);
            imageLoader.displayImage(urls[position], holder.imageView);
            holder.position = position;
            return view;
        }

        class UrlImageHolder {
            ImageView imageView;
            int position;
        }
    }

    /**
     * Grid adapter for local image paths, reused as new images are added. Each file is decoded and
     * scaled to 300 by 300 without keeping its aspect ratio. A failed decode leaves whatever
     * bitmap the view already held.
     */
    public class PathImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> paths;
        private Context context;

        public PathImageAdapter(final Context c, final ArrayList<String> paths) {

            this.context = c;
            this.paths = paths;
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return paths.size();
        }

        public Object getItem(int position) {
            return paths.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            PathImageHolder holder;


            if (convertView == null) {

                holder = new PathImageHolder();

                convertView = inflater.inflate(R.layout.img_item_gallery, null);
                holder.imageView = convertView.findViewById(R.id.imgItem);

                convertView.setTag(holder);
            } else {

                holder = (PathImageHolder) convertView.getTag();
            }
            holder.imageView.setId(position);

            try {
                String imgpath = paths.get(position);
                Bitmap bitmap = BitmapFactory.decodeFile(imgpath);
                // Throws when decodeFile returns null, which the catch below absorbs.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                holder.imageView.setImageBitmap(resizedBitmap);
                holder.imageView.setAdjustViewBounds(true);
            } catch (Throwable e) {
            }

            holder.position = position;
            return convertView;
        }

        class PathImageHolder {
            ImageView imageView;
            int position;
        }
    }
}
