/*
 * Stand-in for Google Analytics' Tracker (an analytics service, not rebuilt; analytics are off by
 * MainActivity's own constants). A type only.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
