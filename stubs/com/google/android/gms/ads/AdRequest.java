package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdRequest: an empty request; no ad is ever fetched.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
