// Stand-in for FirebaseUI auth's AuthUI (see the class comment).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI's AuthUI: builds the sign-in intent and signs out. No sign-in activity
 * exists for the intent; a run answers it by signing a local user in through
 * FirebaseAuth.signInLocalUser and handing the caller its activity result.
 */
public class AuthUI {

    public static final String EMAIL_PROVIDER = "password";
    public static final String PASSWORD_PROVIDER = EMAIL_PROVIDER;
    public static final String GOOGLE_PROVIDER = "google.com";

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    /** Extra of the sign-in intent: the offered provider ids, as an ArrayList of strings. */
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null)
            instance = new AuthUI();
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs the current user out; the returned task is already complete, so its listeners run
     * on the main looper.
     */
    public Task<Void> signOut(Activity activity) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /**
     * One identity provider offered on the sign-in screen.
     */
    public static class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class Builder {

            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs)
                providers.add(config.getProviderId());
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, providers);
            return intent;
        }
    }
}
