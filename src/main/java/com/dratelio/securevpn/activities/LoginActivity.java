package com.dratelio.securevpn.activities;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Holds the sign-in instance the screens read; logging out sets it again.
 */
public class LoginActivity {

    public static FirebaseAuth mAuth = FirebaseAuth.getInstance();
}
