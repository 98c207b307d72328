/*
 * Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt; ads are off by
 * MainActivity's own constants). A type with the lifecycle calls that MainActivity makes.
 */
package com.google.android.gms.ads;

public class AdView {
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
