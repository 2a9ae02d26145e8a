/*
 * Callback an interstitial uses to report that it was dismissed.
 */
package com.garrotor.advert;

interface AdCloseListener
{
    void onDismissed();
}
