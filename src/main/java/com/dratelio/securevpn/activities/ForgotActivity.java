/*
 * Sends a Firebase Auth password-reset email to the address typed in and reports the outcome in a
 * toast. The send button is disabled while a request is pending and enabled again when it
 * completes, whatever the outcome.
 */
package com.dratelio.securevpn.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.dratelio.securevpn.R;

/**
 * Asks for the account's email and has the password reset sent to it.
 */
public class ForgotActivity extends BaseActivity {

    private EditText email_et;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        email_et = findViewById(R.id.forgot_email);
        send = findViewById(R.id.forgot_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = email_et.getText().toString().trim();
                if (email.equals("")) {
                    Toast.makeText(ForgotActivity.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stays disabled until the request completes, so repeated taps cannot send several
                // reset emails at once.
                send.setEnabled(false);
                // The listener is scoped to this activity, so the Tasks library drops it when the
                // activity stops.
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnCompleteListener(ForgotActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Re-enabled on success and on failure alike, so the user can
                                // retry or send again.
                                send.setEnabled(true);
                                if (task.isSuccessful()) {
                                    Toast.makeText(ForgotActivity.this, "A reset link was sent to " + email, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ForgotActivity.this, "Could not send the reset email: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}
