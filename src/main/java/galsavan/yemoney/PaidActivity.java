package galsavan.yemoney;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen the operation form's btnBagat opens; it has its title and no content of its own.
 */
public class PaidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // There is no setContentView, so the window holds no layout and shows only its title.
        super.onCreate(savedInstanceState);
        setTitle("الباقات");
    }
}
