/*
 * Engine stand-in: a Robolectric shadow of AladdinJNI, standing for the native game engine and its
 * libraries (gnustl_shared, nativeintent, openal, Aladdin), which are not here. It renders and
 * plays nothing: it records every call with its arguments, in order, for runs and tests to read.
 * isPause follows onPause and onResume; resourcesRestored answers true unless a test holds it with
 * restoreResources(false), mouseRightStart answers true, and the event calls report the event as
 * handled.
 */
package org.valvaria.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.valvaria.NGM.AladdinJNI;

import java.util.ArrayList;
import java.util.List;

@Implements(AladdinJNI.class)
public class ShadowAladdinJNI {
    private static final List<String> calls = new ArrayList<String>();
    private static volatile boolean paused = false;
    private static volatile boolean restored = true;

    /** What the engine was called with so far, one "name arg arg" line a call. */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
        paused = false;
        restored = true;
    }

    /** Whether the engine has its resources back; while false, the app's window thread waits. */
    public static void restoreResources(boolean done) {
        restored = done;
    }

    private static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        calls.add(line.toString());
    }

    @Implementation
    protected static void create(Activity activity, Context context, AssetManager assetManager,
                                 String customConfig, boolean isDebug) {
        record("create", customConfig, isDebug);
    }

    @Implementation
    protected static void initWindow(Surface surface) {
        record("initWindow", surface != null && surface.isValid() ? "surface" : "none");
    }

    @Implementation
    protected static void termWindow() {
        record("termWindow");
    }

    @Implementation
    protected static void updateWindowSize() {
        record("updateWindowSize");
    }

    @Implementation
    protected static void destroy() {
        record("destroy");
    }

    @Implementation
    protected static void onPause() {
        paused = true;
        record("onPause");
    }

    @Implementation
    protected static void onResume() {
        paused = false;
        record("onResume");
    }

    @Implementation
    protected static boolean isPause() {
        return paused;
    }

    @Implementation
    protected static boolean touchEvent(int action, float x, float y) {
        record("touchEvent", action, x, y);
        return true;
    }

    @Implementation
    protected static boolean mouseRightStart() {
        return true;
    }

    @Implementation
    protected static boolean wheelEvent(int direction, float x, float y) {
        record("wheelEvent", direction, x, y);
        return true;
    }

    @Implementation
    protected static boolean keyEvent(int action, int keyCode) {
        record("keyEvent", action, keyCode);
        return true;
    }

    @Implementation
    protected static boolean resourcesRestored() {
        return restored;
    }

    @Implementation
    protected static void setDataPath(String dataPath) {
        record("setDataPath", dataPath);
    }

    @Implementation
    protected static void setLaunchParameters(String parameters, int version, long size) {
        record("setLaunchParameters", parameters, version, size);
    }
}
