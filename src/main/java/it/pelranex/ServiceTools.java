/*
 * Provides a static check of whether a service class appears among the running services that
 * ActivityManager reports, logging each entry it scans.
 */
package it.pelranex;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class ServiceTools {

    private static String LOG_TAG = ServiceTools.class.getName();

    /**
     * Matches the fully qualified class name and returns on the first match, so later entries are
     * not logged.
     */
    public static boolean isServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))   {
            Log.d(LOG_TAG,String.format("Service:%s",service.service.getClassName()));
            if (service.service.getClassName().equals(serviceClass.getName()))  {
                return true;
            }
        }
        return false;
    }

}
