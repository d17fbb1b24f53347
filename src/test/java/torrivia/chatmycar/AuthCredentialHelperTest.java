/*
 * Checks that a sign-in response for google.com, facebook.com or twitter.com gives a credential of
 * that provider, and that a "password" response with no tokens gives null.
 */
package torrivia.chatmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.provider.AuthCredentialHelper;

import org.junit.Test;

/** A sign-in response gives its provider's credential, or none. */
public class AuthCredentialHelperTest {

    @Test
    public void responsesGiveTheirProvidersCredential() {
        String[] providers = {"google.com", "facebook.com", "twitter.com"};
        for (String provider : providers) {
            IdpResponse response = new IdpResponse(provider, "token", "secret");
            assertEquals(provider, AuthCredentialHelper.getAuthCredential(response).getProvider());
        }
        assertNull(AuthCredentialHelper.getAuthCredential(new IdpResponse("password", null, null)));
    }
}
