package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.utility.AccountManager;

/**
 * Stands in for outside code: the community's sign-up and log-in page. Sign-in is a plain
 * stand-in: "Sign up" makes a local account held on the device from the name and e-mail given
 * (no server, no password check), answers RESULT_SIGNED_IN and closes; back cancels.
 */
public class RegistrationActivity extends BaseActivity {
    /** The request code of the sign-in page. */
    public static final int REQUEST_SIGN_IN = 48144;
    /** The result code of a completed sign-up or log-in. */
    public static final int RESULT_SIGNED_IN = 48256;

    private EditText nameField;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        String text = getIntent().getStringExtra("Title");
        title.setText(text != null ? text : "Sign up");
        nameField = new EditText(this);
        nameField.setHint("Name");
        emailField = new EditText(this);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signUp = new Button(this);
        signUp.setText("Sign up");
        signUp.setOnClickListener(v -> onSignUp());
        page.addView(title);
        page.addView(nameField);
        page.addView(emailField);
        page.addView(signUp);
        setContentView(page);
    }

    private void onSignUp() {
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(email)) {
            nameField.setError("Name or e-mail");
            return;
        }
        AccountManager.signUpLocal(TextUtils.isEmpty(name) ? email : name, email);
        setResult(RESULT_SIGNED_IN);
        finish();
    }

    @Override
    public void finish() {
        AccountManager.finishSignIn();
        super.finish();
    }
}
