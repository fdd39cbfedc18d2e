// Stand-in for Firebase sign-in's result (com.google.firebase.auth.AuthResult), which no registry
// here serves: the user a sign-in or sign-up gave.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
