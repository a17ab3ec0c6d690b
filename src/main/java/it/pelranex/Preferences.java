/*
 * Wraps a DPreference string store. Every call opens a DPreference with the key as its store name
 * as well, so each key lives in its own store. Booleans are saved as the strings "true" and
 * "false".
 */
package it.pelranex;

import android.content.Context;
import android.content.SharedPreferences;

import me.dozen.dpreference.DPreference;

public class Preferences {

    public static final String PIN ="PIN";
    public static final String Init_App ="INIT_APPLICATION";
    public static final String skip_protected_app = "SKIP_PROTECTED_APP";
    /**
     * Its value "updateui" is also the Intent extra name that MainActivity's receiver reads.
     */
    public static final String State_GUI ="updateui";
    public static final String Mac ="MAC";
    public static final String Association ="ASSOCIATION";
    public static final String Alias ="ALIAS";
    public static final String Index_device ="SELECTED_DEVICE";
    public static final String Default_Config ="DEFAULT_CONFIGURATION";
    public static final String Longitude ="LONGITUDINE";
    public static final String Latitude ="LATITUDINE";
    public static final String Number_Device ="NUMBER_DEVICE";
    public static final String First_login ="FIRST_LOGIN";
    public static final String Targa ="TARGA";
    public static final String Speed ="VELOCITA";
    public static final String Description ="DESCRIPTION";
    public static final String Scan_Flag ="TYPE_SCAN";
    public static final String Enable_Notification_sound = "NOTIFICATION_SOUND";
    public static final String Enable_Notification = "NOTIFICATION";
    public static final String Map_Username = "USERNAME";
    public static final String Map_Password = "PASSWORD";

    private Context mContext;
    private SharedPreferences sharedPreferences;
    private DPreference dPreference;

    public Preferences(Context context){
        mContext = context;
    }

    public void set(String key, String value){
        dPreference = new DPreference(mContext, key);
            dPreference.setPrefString(key, value);
    }

    /**
     * A missing key returns the four-character string "null", not a null reference.
     */
    public String get(String key){
        dPreference = new DPreference(mContext, key);
        return dPreference.getPrefString(key,"null");
    }
    /**
     * Reads the plain SharedPreferences file named after the key. The fallback is the string
     * resource with the same name as the key. With no such resource, getIdentifier returns 0 and
     * getString throws Resources.NotFoundException.
     */
    public String get_default(String key){
        sharedPreferences = mContext.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
        int id = mContext.getResources().getIdentifier(key,"string",mContext.getPackageName());
        return sharedPreferences.getString(key, mContext.getResources().getString(id));
    }

    /**
     * Stored as value.toString(), i.e. "true" or "false".
     */
    public void setbool(String key, Boolean value){
        dPreference = new DPreference(mContext, key);
        dPreference.setPrefString(key, value.toString());
    }

    /**
     * A missing key reads as "false", and any stored text other than "true" (case ignored) parses
     * to false.
     */
    public boolean getbool(String key){
        dPreference = new DPreference(mContext, key);
        return Boolean.parseBoolean(dPreference.getPrefString(key,"false"));
    }

}
