// Stand-in for Firebase sign-in (com.google.firebase.auth.FirebaseAuth), which no registry here
// serves: accounts kept in memory, answers given as real Tasks (com.google.android.gms.tasks).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in; fails when the email already has one. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            // These Tasks come back already complete. Real Firebase answers over the network and
            // reports a taken email as `FirebaseAuthUserCollisionException`, not
            // `IllegalStateException`.
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
        passwords.put(email, password);
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new IllegalArgumentException("The password is invalid."));
        }
        currentUser = users.get(email);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /**
     * Sends nothing, unlike Firebase; it only checks that the account exists.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
