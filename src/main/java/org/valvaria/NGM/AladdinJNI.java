/*
 * Declares static native entry points that hand an activity, context, assets, a drawing surface,
 * pause and resume, input events and data paths to native code. Every member is a static native
 * method with no Java body, so its behaviour is defined wherever the native library binds it.
 */
package org.valvaria.NGM;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.Surface;

public class AladdinJNI {
    public static native void create(Activity activity, Context context, AssetManager assetManager,
                                     String customConfig, boolean isDebug);

    public static native void initWindow(Surface surface);
    public static native void termWindow();
    public static native void updateWindowSize();
    public static native void destroy();

    public static native void onPause();
    public static native void onResume();
    public static native boolean isPause();

    public static native boolean touchEvent(int action, float x, float y);
    public static native boolean mouseRightStart();
    public static native boolean wheelEvent(int direction, float x, float y);
    public static native boolean keyEvent(int action, int keyCode);
    public static native boolean resourcesRestored();

    public static native void setDataPath(String dataPath);
    /**
     * version is an int and size a long, the same types that Helper.getExpVersion and
     * Helper.getExpSize return.
     */
    public static native void setLaunchParameters(String parameters, int version, long size);
}
