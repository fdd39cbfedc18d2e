// Stand-in for Firebase sign-in's token result (com.google.firebase.auth.GetTokenResult), which no
// registry here serves: the ID token that FirebaseUser.getIdToken gave.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
