package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI's IdpResponse: the result of signing in with an identity provider,
 * holding the provider id and the provider's token (and secret, for Twitter).
 */
public class IdpResponse {

    private final String providerType;
    private final String idpToken;
    private final String idpSecret;

    public IdpResponse(String providerType, String idpToken, String idpSecret) {
        this.providerType = providerType;
        this.idpToken = idpToken;
        this.idpSecret = idpSecret;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getIdpToken() {
        return idpToken;
    }

    public String getIdpSecret() {
        return idpSecret;
    }
}
