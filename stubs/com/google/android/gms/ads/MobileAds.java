// Stand-in for Google Mobile Ads' MobileAds (the SDK is not served by any registry here): there is no
// ad service to start, so initialising tells the listener at once that it is done.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, before initialize returns; the SDK calls back later, once it is
        // ready.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
