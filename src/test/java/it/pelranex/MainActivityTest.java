/*
 * Checks MainActivity's start-up and its reaction to service states. The assertions read its
 * static imgCorrente, an image code ("ROS", "VER", "NBT"), and its static start button, which is
 * hidden while the service runs or Bluetooth is off. A launch with everything available starts
 * BluetoothLeService. Missing BLE finishes the activity, Bluetooth off skips the service, GPS off
 * sends the user to location settings once, and a first run asks for account credentials.
 */
package it.pelranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void ui(String state) {
        // Broadcasts a State_GUI value on the "ui" action and idles, so MainActivity's receiver
        // has run before the checks.
        app.sendBroadcast(new Intent("ui").putExtra(Preferences.State_GUI, state));
        idle();
    }

    @Test
    public void launchShowsRedCarStartsServiceAndNavigates() {
        MainActivity activity = launch();
        assertEquals("ROS", MainActivity.imgCorrente);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pulsator).getVisibility());
        assertEquals(View.GONE, MainActivity.start.getVisibility());
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // Parallel arrays: the item at i must start the screen at i. getNextStartedActivity
        // removes each intent as it is read, so every check sees only its own launch.
        int[] items = {R.id.action_veicoli, R.id.action_maps, R.id.action_setup};
        Class<?>[] screens = {SelectCar.class, CustomVehicleMaps.class, UserSettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutBleToastsAndFinishes() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The activity is only created, not resumed, so the toast and the finish must both come
        // from onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertToast("BLE non supportato");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffShowsItsImageAndStartAsksToEnable() {
        shadowOf(adapter).setEnabled(false);
        launch();
        assertEquals("NBT", MainActivity.imgCorrente);
        // With Bluetooth off no service is started at launch; the start button then asks for
        // Bluetooth to be enabled.
        assertEquals(null, shadowOf(app).getNextStartedService());
        MainActivity.start.performClick();
        assertToast("Abilitare Bluetooth");
    }

    @Test
    public void gpsOffToastsAndOpensLocationSettings() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertToast("GPS è disabilitato. E' possibile abilitarlo dalla sezione impostazione");
        assertToast("Per un corretto uso dell'applicazione è consigliabile abiltare il Servizio GPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Pausing and resuming with GPS still off must not open the location settings again; the
        // earlier intent was already consumed, so null means no new one.
        controller.pause().resume();   // back from the settings with GPS still off
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceStatesSwitchImagesAndStartButton() {
        MainActivity activity = launch();
        // Clears the launch's own service start, so the check after clicking start sees only that
        // click.
        shadowOf(app).clearStartedServices();
        // Each row pairs a State_GUI value with the expected image code. Start is hidden for
        // "verde" and "btoff" and shown otherwise; for example, "bton" returns to the red image
        // with start visible.
        String[][] states = {{"verde", "VER"}, {"rosso", "ROS"}, {"btoff", "NBT"}, {"bton", "ROS"}, {"nodiscovery", "ROS"}};
        for (String[] state : states) {
            ui(state[0]);
            assertEquals(state[0], state[1], MainActivity.imgCorrente);
            assertEquals(state[0], state[0].equals("verde") || state[0].equals("btoff") ? View.GONE : View.VISIBLE,
                    MainActivity.start.getVisibility());
        }
        // After "nodiscovery" the button is visible; clicking it hides it, shows the pulsator and
        // starts the service again.
        MainActivity.start.performClick();
        assertEquals(View.GONE, MainActivity.start.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pulsator).getVisibility());
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void firstRunSignsInWithGoodAccount() {
        account("mario@rossi.it", "segreta");
        launch();
        // A first launch sets the device count to "-1", the empty list, before the sign-in dialog
        // is answered.
        assertEquals("-1", prefs.get(Preferences.Number_Device));
        answer("mario@rossi.it", "segreta");
        assertToast("Login corretto");
        // A good sign-in clears First_login.
        assertFalse(prefs.getbool(Preferences.First_login));
    }

    @Test
    public void signInRefusedCancelledOrEmpty() {
        account("mario@rossi.it", "segreta");
        MainActivity refused = launch();
        answer("mario@rossi.it", "sbagliata");
        assertToast("Autenticazione fallita");
        // A refused sign-in and a cancel both finish the activity.
        assertTrue(refused.isFinishing());

        MainActivity cancelled = launch();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertToast("OPERAZIONE ANNULLATA");
        assertTrue(cancelled.isFinishing());

        MainActivity empty = launch();
        answer("", "segreta");
        assertToast("USERNAME NON VALIDO");
        // An empty username only closes the dialog with a toast: the activity stays and
        // First_login is still set.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(empty.isFinishing());
        assertTrue(prefs.getbool(Preferences.First_login));
    }
}
