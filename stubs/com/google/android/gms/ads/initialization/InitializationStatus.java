// Stand-in for Google Mobile Ads' InitializationStatus (the SDK is not served by any registry here).
package com.google.android.gms.ads.initialization;

/**
 * No methods, unlike the SDK's, which has getAdapterStatusMap().
 */
public interface InitializationStatus {
}
