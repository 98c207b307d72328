/*
 * Stand-in for Google Mobile Ads' interstitial (an ad service, not rebuilt; ads are off by
 * MainActivity's own constants). A type only.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
}
