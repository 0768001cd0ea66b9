/*
 * Turns one of this app's components on or off by its class through PackageManager, using
 * DONT_KILL_APP so the change does not stop the running process. Any exception is caught and
 * logged at debug level with the class name and target state, so callers get no signal that the
 * change failed.
 */
package androidx.work.impl.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageManagerHelper {
    public static void setComponentEnabled(Context context, Class componentClass, boolean enabled) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, componentClass.getName());
            int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            pm.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
            Log.d("PackageManagerHelper", String.format("%s %s", componentClass.getName(), enabled ? "enabled" : "disabled"));
        } catch (Exception exception) {
            String className = componentClass.getName();
            String stateString = enabled ? "enabled" : "disabled";
            Log.d("PackageManagerHelper", String.format("%s could not be %s", className, stateString), exception);
        }
    }
}
