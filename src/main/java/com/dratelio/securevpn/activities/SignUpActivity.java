/*
 * Creates a Firebase Auth account from the email and password typed in. Bad input is rejected
 * before any request is made, and the button stays disabled while the request runs. On success the
 * log-in screen replaces this one; on failure the error is shown and the button is enabled again.
 */
package com.dratelio.securevpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.dratelio.securevpn.R;

/**
 * Creates an account with an email and a password, then opens the log-in screen.
 */
public class SignUpActivity extends BaseActivity {

    private EditText email_et;
    private EditText pass_et;
    private Button signUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        email_et = findViewById(R.id.signup_email);
        pass_et = findViewById(R.id.signup_pass);
        signUp = findViewById(R.id.signup_button);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the same check as the log-in screen
                if (email_et.getText().toString().trim().equals("") || pass_et.getText().toString().trim().equals("") || pass_et.getText().toString().contains(" ")) {
                    Toast.makeText(SignUpActivity.this, "Invalid email or password", Toast.LENGTH_SHORT).show();
                } else {
                    signUp.setEnabled(false);
                    signUp(email_et.getText().toString().trim(), pass_et.getText().toString());
                }
            }
        });
    }

    void signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(SignUpActivity.this, "Account created, please log in.", Toast.LENGTH_SHORT).show();
                            // finish removes this screen, so back from the log-in screen does not
                            // return to the sign-up form.
                            startActivity(new Intent(SignUpActivity.this, RealLoginActivity.class));
                            finish();
                        } else {
                            Toast.makeText(SignUpActivity.this, "Sign up failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            // Re-enabled only on failure; on success the screen is closing.
                            signUp.setEnabled(true);
                        }
                    }
                });
    }
}
