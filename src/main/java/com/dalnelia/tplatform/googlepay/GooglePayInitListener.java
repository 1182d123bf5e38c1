/*
 * Callback run by initGoolePlayPay only after billing setup succeeds.
 */
package com.dalnelia.tplatform.googlepay;

public interface GooglePayInitListener
{
    void onGooglePayInitFinished();
}
