/*
 * Stand-in for the DPreference library, which no registry serves: a working replacement that keeps
 * each value in the SharedPreferences file of the given name.
 */
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class DPreference {

    private final SharedPreferences mPreferences;

    public DPreference(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrefString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void setPrefString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
