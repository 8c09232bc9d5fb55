package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.ServerRequestTask;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Sends the username and password. ServerRequestTask handles the reply itself: it writes the text
 * through showResult, and on success saves the client and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    public EditText usernameInput, passwordInput;
    public Button loginButton;
    /**
     * Static so showResult can write to it without holding this screen. It refers to the label of
     * the screen created last.
     */
    public static TextView resultLabel;

    public static void showResult(String text) {
        resultLabel.setText(text);
    }

    /** The login button is the request's progress button: ServerRequestTask writes its labels. */
    public void login(View v) {
        // Clears the previous attempt's text before sending.
        resultLabel.setText("");
        HashMap<String, String> params = new HashMap<>();
        params.put("username", usernameInput.getText().toString());
        params.put("password", passwordInput.getText().toString());
        ServerRequestTask task = new ServerRequestTask(this, params, null, loginButton, "login");
        task.execute(AppHelper.pairOf("android/login", "POST"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("تسجيل الدخول");
        usernameInput = findViewById(R.id.txtusername);
        passwordInput = findViewById(R.id.txtpassword);
        loginButton = findViewById(R.id.btnlogin);
        // resultLabel is null until here, so showResult must not run before onCreate.
        resultLabel = findViewById(R.id.lblloginresult);
    }
}
