/*
 * Shared base for the Robolectric tests. Before each test it clears the cached FirebaseAuth and
 * FirebaseFirestore singletons, so nothing written by one test is read by the next. It then sets
 * up a phone with BLE, Bluetooth on, GPS on and a fixed Android id. The helpers drain the main
 * looper, reach the newest dialog, answer the two-field user_dialog, create a sign-in account and
 * check toasts.
 */
package it.pelranex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** A phone with BLE, Bluetooth on, GPS on and an Android id; empty cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Tests compare against this exact value: the bytes written to the unit and the "guid" stored
     * on a used PIN.
     */
    static final String ANDROID_ID = "5f3c9a1b2d4e6f70";

    final Application app = RuntimeEnvironment.getApplication();
    final Preferences prefs = new Preferences(app);
    BluetoothAdapter adapter;

    @Before
    public void phone() throws Exception {
        // Sets the static sInstance of each class to null through reflection, so the next
        // getInstance call cannot return an instance left from an earlier test.
        for (Class<?> standIn : new Class<?>[] {FirebaseAuth.class, FirebaseFirestore.class}) {
            Field instance = standIn.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /**
     * Runs every task already posted to the main looper, including ToastHandler posts and
     * callbacks delivered there.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the two fields of the open user_dialog and presses OK. */
    static void answer(String first, String second) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.first_edit_text)).setText(first);
        ((EditText) dialog.findViewById(R.id.second_edit_text)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An account of the sign-in stand-in; returns its uid. */
    static String account(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The uid is read right after the create call, so this relies on account creation
        // completing synchronously; signing out afterwards makes the code under test do its own
        // sign-in.
        auth.createUserWithEmailAndPassword(email, password);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        return uid;
    }

    static void assertToast(String text) {
        // Idles first because ToastHandler posts toasts instead of showing them directly.
        idle();
        assertTrue(text, ShadowToast.showedToast(text));
    }
}
