package com.firebase.ui.auth.ui;

/**
 * Result codes for the sign-in flow.
 */
public class ResultCodes {
    /**
     * Result code used when sign in failed because there is no connection.
     */
    public static final int RESULT_NO_NETWORK = 10;
}
