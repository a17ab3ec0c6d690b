/*
 * Checks two parts of the settings screen. Turning automatic mode on there must be stored and must
 * make the vehicle list close at once with a toast. The account dialog must refuse an empty
 * username but store a valid username and password. The helpers prefs, answer and assertToast come
 * from AppTest.
 */
package it.pelranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserSettingsActivityTest extends AppTest {

    private UserSettingsActivity open() {
        return Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
    }

    @Test
    public void automaticModeSetHereClosesTheVehicleList() {
        UserSettingsActivity settings = open();
        Switch automatic = settings.findViewById(R.id.scan_auto);
        // Automatic mode starts off, so the click below turns it on.
        assertFalse(automatic.isChecked());
        automatic.performClick();

        prefs.setbool(Preferences.skip_protected_app, true);
        assertTrue(Robolectric.buildActivity(SelectCar.class).setup().get().isFinishing());
        assertToast("Per vedere la lista togliere la modalit\u00e0 automatica");
        // A fresh settings screen shows the switch on, so the click was stored and not just held
        // by the old view.
        assertTrue(((Switch) open().findViewById(R.id.scan_auto)).isChecked());
    }

    @Test
    public void accountIsSavedForTheMapAndEmptyUsernameRefused() {
        UserSettingsActivity settings = open();
        settings.findViewById(R.id.account).performClick();
        answer("", "segreta");
        assertToast("USERNAME NON VALIDO");
        // After the refused username the stored value still reads as the text "null".
        assertEquals("null", prefs.get(Preferences.Map_Username));

        settings.findViewById(R.id.account).performClick();
        // The second try, with a non-empty username, is accepted and both fields are stored.
        answer("mario@rossi.it", "segreta");
        assertEquals("mario@rossi.it", prefs.get(Preferences.Map_Username));
        assertEquals("segreta", prefs.get(Preferences.Map_Password));
    }
}
