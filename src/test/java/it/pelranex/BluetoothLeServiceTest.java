/*
 * Drives BluetoothLeService under Robolectric while the test plays the vehicle unit: it answers
 * the scan, exposes a writable GATT characteristic and reports connection changes. The service's
 * results are read from Preferences, mainly State_GUI ("verde", "rosso", "btoff", "bton",
 * "nodiscovery"). They are also read from the foreground notification text, from the registered
 * scan callbacks and from "Current value sync" log lines written when the Firestore "clock"
 * document changes. Saved vehicles live in Preferences as MACn and DESCRIPTIONn entries, with
 * Number_Device the last index and Index_device the selected one.
 */
package it.pelranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothLeServiceTest extends AppTest {

    /**
     * Address of the simulated unit; a saved vehicle must use this exact MAC to count as this
     * unit.
     */
    private static final String UNIT = "AA:BB:CC:DD:EE:01";
    private static final UUID SERVICE = UUID.fromString("11223344-5566-7788-9900-aabbccddeeff");
    /**
     * The service writes the Android id to this characteristic inside SERVICE, and connect exposes
     * exactly this pair.
     */
    private static final UUID CHARACTERISTIC = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d4");

    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private final BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNIT);

    private void start() {
        // Calls create, then startCommand with flags 0 and start id 1; idle lets work the service
        // posted during start-up run.
        controller = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    @After
    public void stop() {
        // Null when no test started the service, or when the test destroyed it itself, so the
        // service is never destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    private void saveVehicles(String... macs) {
        for (int i = 0; i < macs.length; i++) {
            prefs.set("MAC" + i, macs[i]);
            prefs.set("DESCRIPTION" + i, "Auto " + i);
        }
        // Number_Device holds the last index, not the count: two MACs store "1", and none would
        // store "-1". Index_device "0" selects the first entry.
        prefs.set(Preferences.Number_Device, Integer.toString(macs.length - 1));
        prefs.set(Preferences.Index_device, "0");
    }

    private List<ScanCallback> scans() {
        // Copied so the result is a snapshot of the scans registered now, not a view that changes
        // later.
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    /** The unit advertises the name that the scan filters on; returns the GATT connection the service opened, if any. */
    private BluetoothGatt unitFound() {
        // Uses the first active scan and copies its first filter's device name onto the unit, so
        // the filter matches; with no active scan, get(0) throws.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        shadowOf(unit).setName(scan.scanFilters().get(0).getDeviceName());
        // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; the RSSI is -60 dBm and there is no scan
        // record.
        scan.scanCallback().onScanResult(1, new ScanResult(unit, null, -60, 0));
        idle();
        List<BluetoothGatt> gatts = shadowOf(unit).getBluetoothGatts();
        // The newest GATT is returned because each connection the service opens adds one; null
        // means the service ignored the unit.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    private BluetoothGatt connect() {
        BluetoothGatt gatt = unitFound();
        // The service and characteristic are added before the connection is reported, so the
        // discovery that follows finds where to write.
        BluetoothGattService unitService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        unitService.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(unitService);
        shadowOf(unit).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    /** How many times the clock listener has run since the log was cleared. */
    private long clockEvents() {
        // Callers clear ShadowLog first, so the count covers only changes made afterwards.
        return ShadowLog.getLogsForTag("PELRANEX-LOG").stream().filter(log -> log.msg.startsWith("Current value sync")).count();
    }

    private void clockChanges(int value) {
        // Writes a new "valore" to the fixed clock document; each call is one change event for the
        // service's listener.
        FirebaseFirestore.getInstance().collection("clock").document("TK85eeogFaadgHgPOPfr")
                .set(Collections.singletonMap("valore", value));
        idle();
    }

    private String notificationStatus() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway FrameLayout to read the
        // status_text the user sees.
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void unlocksSavedVehicleWithAndroidIdAndPlaysSound() {
        List<DataSource> sounds = new ArrayList<>();
        // Records every sound the service prepares; MediaInfo(500, 0) gives a 500 ms clip with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // Clicking the switch toggles Enable_Notification_sound through UserSettingsActivity's
        // listener, which is why one sound is expected below.
        Robolectric.buildActivity(UserSettingsActivity.class).setup().get().findViewById(R.id.notification_sound).performClick();
        saveVehicles(UNIT);
        start();
        assertTrue(notificationStatus().startsWith("Disconnessione"));
        assertEquals(1, scans().size());

        BluetoothGatt gatt = connect();
        // The unlock is the Android id's bytes, written once the GATT is connected; the green
        // state, the "Autenticazione" notification and exactly one sound follow.
        assertArrayEquals(ANDROID_ID.getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("verde", prefs.get(Preferences.State_GUI));
        assertTrue(notificationStatus().startsWith("Autenticazione"));
        assertEquals(1, sounds.size());
    }

    @Test
    public void disconnectionAndFailedWriteGoBackToRed() {
        saveVehicles(UNIT);
        start();
        BluetoothGatt first = connect();
        assertEquals("verde", prefs.get(Preferences.State_GUI));
        // A disconnect must close the old GATT and return to red; connect then finds the unit
        // again through a new scan result and a new GATT.
        shadowOf(unit).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("rosso", prefs.get(Preferences.State_GUI));
        assertTrue(shadowOf(first).isClosed());
        assertTrue(notificationStatus().startsWith("Disconnessione"));

        BluetoothGatt gatt = connect();
        assertEquals("verde", prefs.get(Preferences.State_GUI));
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // A failed write on the authentication characteristic also drops the state back to red.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals("rosso", prefs.get(Preferences.State_GUI));
    }

    @Test
    public void associationSavesNewUnitOnce() {
        // "-1" means no saved vehicle; with Association on, the first unit found is saved under
        // index 0 with the pending Description.
        prefs.set(Preferences.Number_Device, "-1");
        prefs.set(Preferences.Description, "Furgone");
        prefs.setbool(Preferences.Association, true);
        start();
        assertNotNull(unitFound());
        assertEquals("0", prefs.get(Preferences.Number_Device));
        assertEquals(UNIT, prefs.get("MAC0"));
        assertEquals("Furgone", prefs.get("DESCRIPTION0"));
        assertEquals("0", prefs.get(Preferences.Index_device));
        assertFalse(prefs.getbool(Preferences.Association));

        shadowOf(unit).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Associating the same MAC again must not add a second entry, so Number_Device stays "0".
        prefs.setbool(Preferences.Association, true);
        unitFound();
        assertEquals("0", prefs.get(Preferences.Number_Device));
    }

    @Test
    public void directModeConnectsOnlyToSelectedVehicle() {
        // Index_device "0" selects the other MAC, so in direct mode the unit at index 1 is not
        // connected even though it advertises.
        saveVehicles("AA:BB:CC:DD:EE:99", UNIT);
        start();
        assertEquals(null, unitFound());
    }

    @Test
    public void automaticModeConnectsToAnySavedVehicle() {
        saveVehicles("AA:BB:CC:DD:EE:99", UNIT);
        prefs.setbool(Preferences.Scan_Flag, true);
        start();
        assertNotNull(unitFound());
        unitFound();   // the unit advertises again while the first connection is under way
        // A second advertisement during the first connection must not open another GATT.
        assertEquals(1, shadowOf(unit).getBluetoothGatts().size());
    }

    @Test
    public void bluetoothOffAndOn() {
        prefs.setbool(Preferences.Association, true);
        start();
        // Bluetooth off reports "btoff" and also cancels a pending association.
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals("btoff", prefs.get(Preferences.State_GUI));
        assertFalse(prefs.getbool(Preferences.Association));
        // The turning-off broadcast is timed on SystemClock uptime: handling it must not advance
        // the clock by a second or more.
        long before = SystemClock.uptimeMillis();
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue("the receiver held the main thread", SystemClock.uptimeMillis() - before < 1000);
        // Turning Bluetooth back on reports "bton".
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals("bton", prefs.get(Preferences.State_GUI));
    }

    @Test
    public void nothingFoundThenClockChangeStartsNextRound() throws Exception {
        saveVehicles(UNIT);
        start();
        // Polls in real seconds, up to 30, for the no-discovery outcome; the test feeds no scan
        // result in this case.
        for (int waited = 0; waited < 30 && !"nodiscovery".equals(prefs.get(Preferences.State_GUI)); waited++) {
            Thread.sleep(1000);
        }
        assertEquals("nodiscovery", prefs.get(Preferences.State_GUI));
        // The trailing space is part of the expected text, since showedToast compares it exactly.
        assertToast("Nessun Dispositivo Trovato ");
        assertTrue(scans().isEmpty());

        // After a second start command with start id 2, one clock change must leave exactly one
        // registered scan and one logged clock event.
        controller.startCommand(0, 2);
        idle();
        ShadowLog.clear();
        clockChanges(1);
        assertEquals(1, scans().size());
        assertEquals(1, clockEvents());
    }

    @Test
    public void removalFromRecentsSchedulesRestartAndStopKeepsTheApp() {
        start();
        // Removing the task from recents must schedule an AlarmManager alarm.
        service.onTaskRemoved(new Intent());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // Destroying the service must not kill the process and must stop the clock listener, so a
        // later change logs nothing; nulling the controller keeps stop() from destroying it again.
        controller.destroy();
        controller = null;
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLog.clear();
        clockChanges(2);
        assertEquals(0, clockEvents());
    }
}
