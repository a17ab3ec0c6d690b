/*
 * Checks SelectCar, the vehicle list. It shows the DESCRIPTIONn entries up to Number_Device, saves
 * a tapped index as Index_device and refuses to list in automatic mode. It adds a vehicle through
 * a sign-in dialog followed by a PIN dialog checked against Firestore "pin" documents. A used PIN
 * is marked UTILIZZATO with the Android id and a use date, and Association with the new
 * Description is left set, as BluetoothLeServiceTest expects when saving the next unit found. The
 * screen also shows a protected-apps prompt once when one of Costanti's vendor screens resolves.
 */
package it.pelranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SelectCarTest extends AppTest {

    private SelectCar open() {
        return Robolectric.buildActivity(SelectCar.class).setup().get();
    }

    private SelectCar openWithoutPrompt() {
        // Marks the protected-apps prompt as done, so it does not open and dialog() returns the
        // dialogs the test itself triggers.
        prefs.setbool(Preferences.skip_protected_app, true);
        return open();
    }

    /**
     * Creates pin/<number> with only a "stato" field; ATTIVO and UTILIZZATO match TipoPIN, while
     * anything else, such as "SCADUTO", does not.
     */
    private DocumentReference pin(String number, String state) {
        DocumentReference pin = FirebaseFirestore.getInstance().collection("pin").document(number);
        Map<String, Object> data = new HashMap<>();
        data.put("stato", state);
        pin.set(data);
        return pin;
    }

    private Map<String, Object> read(DocumentReference document) {
        // Reads the document back; getResult assumes the get task has already completed.
        return document.get().getResult().getData();
    }

    @Test
    public void listsSavedVehiclesAndSavesTheTappedOne() {
        // Number_Device "1" means indexes 0 and 1, so the list has two rows.
        prefs.set(Preferences.Number_Device, "1");
        prefs.set("DESCRIPTION0", "Panda");
        prefs.set("DESCRIPTION1", "Furgone");
        ListView list = openWithoutPrompt().findViewById(R.id.device_list);
        assertEquals(2, list.getCount());
        assertEquals("Furgone", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // A tap saves the row position as the selected index.
        assertEquals("1", prefs.get(Preferences.Index_device));
    }

    @Test
    public void emptyListAndAutomaticMode() {
        prefs.set(Preferences.Number_Device, "-1");
        openWithoutPrompt();
        assertToast("Cliccare sul tasto + per aggiungere il primo veicolo");

        // With Scan_Flag on, the screen refuses to list and finishes with a toast.
        prefs.setbool(Preferences.Scan_Flag, true);
        assertTrue(openWithoutPrompt().isFinishing());
        assertToast("Per vedere la lista togliere la modalit\u00e0 automatica");
    }

    @Test
    public void addsVehicleWithActivePin() {
        String uid = account("mario@rossi.it", "segreta");
        prefs.set(Preferences.Number_Device, "-1");
        prefs.setbool(Preferences.First_login, true);
        DocumentReference pin = pin("12345", "ATTIVO");
        SelectCar activity = openWithoutPrompt();

        // With First_login set, the add button asks for the account first; a good sign-in leads to
        // the PIN dialog.
        activity.findViewById(R.id.fab).performClick();
        answer("mario@rossi.it", "segreta");
        assertToast("Login corretto");
        android.app.Dialog pinDialog = dialog();
        // A new "sistemi" document for this user while the PIN dialog is open must not replace
        // that dialog.
        FirebaseFirestore.getInstance().collection("sistemi").document("s1").set(Collections.singletonMap("uid", uid));
        idle();
        assertEquals(pinDialog, dialog());
        answer("12345", "Panda");

        // Using PIN 12345 for "Panda" marks it UTILIZZATO with this device's Android id and a use
        // time, stores PIN and Description, sets Association and returns to MainActivity.
        Map<String, Object> data = read(pin);
        assertEquals("UTILIZZATO", data.get("stato"));
        assertEquals(ANDROID_ID, data.get("guid"));
        assertNotNull(data.get("dataUtilizzo"));
        assertEquals("12345", prefs.get(Preferences.PIN));
        assertEquals("Panda", prefs.get(Preferences.Description));
        assertTrue(prefs.getbool(Preferences.Association));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinDialogRefusesShortPinEmptyDescriptionAndInvalidPins() {
        pin("22222", "UTILIZZATO");
        pin("33333", "SCADUTO");
        SelectCar activity = openWithoutPrompt();
        // Each row is a PIN, a description and the expected toast. A four-digit PIN, an empty
        // description, a PIN with no document, a used PIN and one whose state TipoPIN does not
        // know are all refused.
        String[][] cases = {{"1234", "Panda", "INSERIRE PIN VALIDO"}, {"12345", "", "INSERIRE DESCRIZIONE VALIDA"},
                {"11111", "Panda", "PIN non valido"}, {"22222", "Panda", "PIN non valido"}, {"33333", "Panda", "PIN non valido"}};
        for (String[] refused : cases) {
            // Opens the PIN dialog directly, skipping the sign-in step, for each case.
            activity.Add_Vehiche();
            answer(refused[0], refused[1]);
            assertToast(refused[2]);
        }
        // No refusal may start an association or close the screen.
        assertFalse(prefs.getbool(Preferences.Association));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInRefusedAndSignedInOpensMap() {
        prefs.setbool(Preferences.First_login, true);
        SelectCar activity = openWithoutPrompt();
        activity.findViewById(R.id.fab).performClick();
        answer("mario@rossi.it", "sbagliata");
        assertToast("Autenticazione fallita");
        assertTrue(prefs.getbool(Preferences.First_login));

        // Once signed in, the add button opens the map screen instead of the sign-in dialog.
        prefs.setbool(Preferences.First_login, false);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(CustomVehicleMaps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectedAppsPromptOpensVendorScreenOnce() {
        // Only the third vendor intent is made resolvable, so the prompt must launch that one.
        Intent vendor = Costanti.POWERMANAGER_INTENTS.get(2);
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = vendor.getComponent().getPackageName();
        screen.activityInfo.name = vendor.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(vendor, screen);

        SelectCar activity = open();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(vendor.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        // Accepting the prompt sets skip_protected_app, so a second open shows no new prompt and
        // the latest dialog is unchanged.
        assertTrue(prefs.getbool(Preferences.skip_protected_app));

        open();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void protectedAppsPromptStopsAskingWithoutVendorScreen() {
        open();
        // With no vendor screen resolvable there is no prompt, and the flag is still set.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs.getbool(Preferences.skip_protected_app));
    }
}
