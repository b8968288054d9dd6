// Stand-in for Fabric (the crash-reporting service's starter, not rebuilt): accepts the app's calls.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
