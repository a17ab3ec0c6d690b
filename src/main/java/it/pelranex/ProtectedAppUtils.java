/*
 * Offers the first manufacturer power-manager screen from Costanti.POWERMANAGER_INTENTS that
 * resolves on the device, in a dialog, until the skip_protected_app flag is set. The context must
 * be an Activity with an AppCompat theme for the dialog to show.
 */
package it.pelranex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class ProtectedAppUtils {

    public static void StartPowerSaverIntent(Context context) {

        Preferences mPrefer = new Preferences(context);
        ToastHandler mToastHandler = new ToastHandler(context);
        // The flag is set by tapping "Go to settings", by no intent resolving, or by an Error;
        // Cancel leaves it false, so the prompt returns on the next call.
        boolean skip = mPrefer.getbool(Preferences.skip_protected_app);

        if (skip) {
            return;
        }
        try {
            boolean found = false;
            for (Intent intent : Costanti.POWERMANAGER_INTENTS) {
                // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, which are
                // the ones startActivity can launch.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(Build.MANUFACTURER + " Protected Apps");
                    // %n appends the platform line separator to the message.
                    dialog.setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name)));
                    dialog.setPositiveButton("Go to settings", (dialogInterface, option) -> {
                        mPrefer.setbool(Preferences.skip_protected_app,true);
                        context.startActivity(intent);
                    });
                    dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, option) -> {
                        mToastHandler.showToast("OPERAZIONE ANNULLATA",50);
                    });
                    dialog.show();
                    found = true;
                    // Only the first resolving intent is offered.
                    break;
                }
            }
            if (!found)
                mPrefer.setbool(Preferences.skip_protected_app,true);

        } catch (Error e) {
            mPrefer.setbool(Preferences.skip_protected_app,true);
        }
    }

    /**
     * True when at least one activity resolves for the intent under MATCH_DEFAULT_ONLY.
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
