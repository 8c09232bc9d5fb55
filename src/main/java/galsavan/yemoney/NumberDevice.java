/*
 * Account-confirmation screen. It shows instructions that end with the numbers from
 * AppHelper.getTel, and displays the device number from AppHelper.getDeviceId. copyNumberDevice
 * copies that same number to the clipboard through copyText and shows a toast for success or
 * failure.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * الرقم الخاص بالجهاز
 */
public class NumberDevice extends AppCompatActivity {

	public TextView messageText;
	public TextView deviceNumberText;
	
	public void copyText(Context context, String text) {			
		// Below API 11 only the older text clipboard exists, so setText is used. From API 11 a
		// plain-text ClipData is set as the primary clip.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(text);			
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("تم النسخ", text);
			clipboard.setPrimaryClip(clip);			
		}		
	}
	
	public void copyNumberDevice(View v){
		try {
			// Copies the number shown, the one every request sends. On failure a generic error toast
			// is shown instead.
			String numberDevice = AppHelper.getDeviceId(NumberDevice.this);
			copyText(NumberDevice.this, numberDevice);
			Toast.makeText(NumberDevice.this, "تم النسخ", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(NumberDevice.this, "خطأ!", Toast.LENGTH_SHORT).show();			
		}
	}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_device);
        this.setTitle("تأكيد الحساب");
        messageText=findViewById(R.id.txttosend);
        // The instruction text is followed directly by whatever AppHelper.getTel returns, with
        // only the trailing space as separator.
        String textSend="لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر"+
        		" على الزر التالي من ثم قم بارسال رقم الجهاز عن طريق " +
        		"الرسائل النصية من رقم التلفون المسجل لديك في بياناتك "+
        		 "الشخصية الى رقم من الارقام التالية: "+
    				AppHelper.getTel(NumberDevice.this);
        messageText.setText(textSend);
        deviceNumberText=findViewById(R.id.txtdevicenumber);
        // The screen shows AppHelper.getDeviceId, the number the copy button copies.
        deviceNumberText.setText(AppHelper.getDeviceId(this));
    }
}
