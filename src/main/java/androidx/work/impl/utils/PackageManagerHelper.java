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
            // Values 1 and 2 are PackageManager's enabled and disabled states.
            int newState = enabled ? 1 : 2; 
            // Flag 1 is DONT_KILL_APP, so the app keeps running after the change.
            pm.setComponentEnabledSetting(componentName, newState, 1);
            Log.d("PackageManagerHelper", String.format("%s %s", componentClass.getName(), enabled ? "enabled" : "disabled"));
        } catch (Exception exception) {
            String className = componentClass.getName();
            String stateString = enabled ? "enabled" : "disabled";
            Log.d("PackageManagerHelper", String.format("%s could not be %s", className, stateString), exception);
        }
    }
}
