// Stand-in for Crashlytics (a crash-reporting service, not rebuilt): accepts the app's calls.
package com.crashlytics.android;

public class Crashlytics {
}
