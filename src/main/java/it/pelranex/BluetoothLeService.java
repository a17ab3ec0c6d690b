/*
 * Runs a background service that keeps looking for a Bluetooth LE peripheral with a fixed
 * advertised name. When the scanned address matches one stored in Preferences, or association mode
 * is on, it connects over GATT and writes this phone's ANDROID_ID to one known characteristic; a
 * successful write counts as authenticated and updates the foreground notification. Each snapshot
 * event on a Firestore document drives one cycle of ScansioneStartSTop, which starts or stops a
 * timed scan according to SCANSIONE. GATT callbacks, the scan callback and the Bluetooth state
 * receiver set SCANSIONE. The flags SCANSIONE, mConnectionState, Device_found_flag, First_Scan,
 * Start_Scan and Wake are shared by the main thread, the Timer thread and the Bluetooth binder
 * callbacks. onCreate must run before onStartCommand, because it builds the adapter, receiver,
 * wake lock and timer that SyncScanTrigger and the scan methods rely on.
 */
package it.pelranex;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeService extends Service {

    /**
     * Compared with gattCharacteristic.getUuid().toString(), which java.util.UUID always renders
     * as lowercase hex, so this constant has to stay lowercase to match.
     */
    private static final String UUID_KEY_CHARACTERITIC = "08590f7e-db05-467e-8757-72f6faeb13d4";
    /**
     * Compared the same way as the characteristic UUID: exact string equality against the
     * lowercase UUID.toString() of each discovered service.
     */
    private static final String UUID_KEY_SERVICE = "11223344-5566-7788-9900-aabbccddeeff";

    /**
     * The scan callbacks set the connection state to STATE_CONNECTING as soon as they queue a
     * connect, before the GATT link exists. Every later scan result is then ignored until a
     * disconnect or a failed write sets it back to STATE_DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Scan window for the legacy API 18 path: after 10000 ms the TimerTask stops the scan, and the
     * wake lock is acquired with the same timeout.
     */
    private static final long SCAN_PERIOD_18 = 10000;
    /**
     * Scan window for the API 21+ path. It is used both as the TimerTask delay that ends the
     * window and as the wake lock timeout, so the lock lapses on its own even if the task never
     * runs.
     */
    private static final long SCAN_PERIOD_21 = 20000;
    private static final int NOTIFICATION_PAUSE = 10000;

    /**
     * Used only in a log line after each API 21 window: 60 - 20000/1000 gives the 40 seconds
     * reported as the pause.
     */
    private static final long TIMER_PERIOD = 60;
    /**
     * Delay in milliseconds used twice: the blocking sleep in scanLeDevice21 when no LE scanner is
     * available, and the deferred reset of SCANSIONE after Bluetooth starts turning off.
     */
    private static final long PAUSE_PERIOD =5000;
    private static final int SHOW_PERIOD =50;
    /**
     * Limit for Counter_Scan while association mode is on. The check runs before the increment, so
     * association is abandoned on the fifth ScansioneStartSTop cycle: counts 0, 1, 2, 3 pass, and
     * the fifth cycle sees 4 > 3.
     */
    private static final int TIMEOUT_SCAN = 3;
    /**
     * Partial wake lock created in onCreate and acquired with a timeout at the start of each scan
     * window. The Wake flag is true when this code does not currently hold it.
     */
    private PowerManager.WakeLock wakelock;
    private final String WakelockTag="WLOCK TAG";

    /**
     * Decides what the next ScansioneStartSTop does. True starts a scan window. False stops
     * scanning and, when connected, rediscovers services. Set true by most failure and disconnect
     * paths, and false only by a successful characteristic write, Bluetooth turning off, or the
     * listener finding the device linked.
     */
    public boolean SCANSIONE=true;
    public int Counter_Scan=0;
    /**
     * Armed each time the scan branch runs, so the stop branch calls the scanner's stop once after
     * a period of scanning and then clears it. Repeated stop cycles skip the stop call.
     */
    public boolean Stop_Scan_Flag=true;
    /**
     * Set when a named device passes the scan callback checks. It triggers the "found" toast in
     * ScansioneStartSTop and suppresses the "nothing found" message when the first window closes.
     * It is cleared on disconnect, on write failure and when Bluetooth turns off.
     */
    public boolean Device_found_flag = false;
    /**
     * Set by onScanFailed. The next ScansioneStartSTop does nothing except clear it, so exactly
     * one cycle is skipped after a scan failure.
     */
    private boolean Scan_fail=false;

    private MediaPlayer player=null;
    /**
     * Start_Scan is false while a scan window is open, which stops a second scan starting before
     * the window's TimerTask sets it back to true. First_Scan stays true until the first window
     * ends or a stop runs; until then snapshot events do not start cycles.
     */
    private volatile boolean Start_Scan=true,First_Scan=true;
    private Timer timer;
    /**
     * State_Notification lets the "verde" broadcast and the alarm sound happen once per
     * connection; it is re-armed on disconnect and when Bluetooth turns on. connection records
     * whether the last write succeeded, and the listener uses it to pick the notification variant.
     */
    private volatile boolean Wake = true, State_Notification=true, connection=false;
    private FirebaseFirestore db;
    /**
     * Single document shared by the snapshot listener installed in SyncScanTrigger and the delete
     * in onDestroy.
     */
    private DocumentReference syncref;
    private ListenerRegistration syncListener;

    /**
     * Last device accepted by a scan callback. connectGatt is called on it from a posted runnable,
     * and the snapshot listener queries its link state; onScanFailed nulls it.
     */
    private BluetoothDevice bleDevice;
    private String Device_Resec_mac;

    private ToastHandler mToastHandler = new ToastHandler(this);
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The API 18 callback is a new lambda on every scanLeDevice18 call, and stopLeScan needs the
     * same instance that started the scan. This field keeps the started one for the disable
     * branch.
     */
    private BluetoothAdapter.LeScanCallback mStartedLeScanCallback;
    /**
     * Device table kept in Preferences: NUMBER_DEVICE holds the highest used index as text ("-1"
     * when empty), with MACn and DESCRIPTIONn for each index n from 0 to that value inclusive.
     * SELECTED_DEVICE, TYPE_SCAN, ASSOCIATION, NOTIFICATION and NOTIFICATION_SOUND steer the scan
     * logic.
     */
    private Preferences mPrefer =new Preferences(this);
    private final IBinder myBinder = new LocalBinder();
    /**Receiver when bluetooth device state changes */
    private BroadcastReceiver mReceiver;

    /**
     * Stores the status code under "updateui" so a UI that starts later can read the last state,
     * then broadcasts an implicit "ui" intent. Codes sent here are bton, btoff, nodiscovery, verde
     * and rosso. A null message is still stored and broadcast, only without the extra.
     */
    public void sendResult(String message) {
        mPrefer.set("updateui", message);
        Intent intent = new Intent("ui");
        if(message != null){
            intent.putExtra("updateui", message);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The document reference is built once here and reused for the listener in SyncScanTrigger
        // and the delete in onDestroy.
        db = FirebaseFirestore.getInstance();
        syncref = db.collection("clock").document("TK85eeogFaadgHgPOPfr");

            // On Android 8+ the service calls startForeground through SetNotification right away,
            // showing the disconnected variant before any Bluetooth work starts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                SetNotification(0); //create first notification at startup
            }
        connection=false;
        // Adapter taken once here; the receiver and onScanFailed fetch it again later when the
        // Bluetooth stack changes state.
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        IntentFilter filterBluetooth = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver = new MyReceiver(); //declare a receiver for Bluetooth state change on device
        // The receiver stays registered for the service's lifetime and is unregistered first in
        // onDestroy.
        registerReceiver(mReceiver,filterBluetooth);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here; scanLeDevice21 and scanLeDevice18 acquire it with a timeout equal to
        // their scan window.
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,WakelockTag);
        Log.i("PELRANEX-LOG", "onCreate");
        if(mPrefer.getbool("NOTIFICATION")){
            mToastHandler.showToast("RICERCA DISPOSITIVO AVVIATA", SHOW_PERIOD);
        }

        // Resetting First_Scan and creating the timer here prepares SyncScanTrigger, which
        // replaces the timer and, while First_Scan is true, starts the initial scan directly
        // instead of waiting for a snapshot event.
        First_Scan=true;
        timer = new Timer();

    }

    /**
     * Tracks the adapter's power state, resets connection bookkeeping when the radio goes off and
     * allows scanning again when it comes back. It does not start a scan itself; the next snapshot
     * event does.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

           String action = intent.getAction();
            Log.i("PELRANEX-LOG", "ACTION: " + action);
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.i("PELRANEX-LOG", "VALORE STATO BLUETOOTH: " + Integer.toString(state));
                // getIntExtra falls back to BluetoothAdapter.ERROR when the extra is missing, so
                // that case is only logged.
                if (state != BluetoothAdapter.ERROR) {
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            sendResult("bton");
                            // A fresh adapter is fetched so later scan calls use the adapter
                            // instance that belongs to the re-enabled stack.
                            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            SCANSIONE=true;
                            // Re-arms the one-time "verde" broadcast and sound for the next
                            // successful authentication.
                            State_Notification=true;
                            Log.i("PELRANEX-LOG", "STATO BLUETOOTH BLE ON");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            sendResult("btoff");
                            // With the radio off no GATT link can survive, so the notification,
                            // connection flag and mConnectionState are reset here without waiting
                            // for a GATT callback.
                            SetNotification(0);
                            connection=false;
                            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            mConnectionState = STATE_DISCONNECTED;
                            SCANSIONE=false;
                            // Leaves association mode so a half-finished registration does not
                            // carry over to the next time Bluetooth is on.
                            if(mPrefer.getbool("ASSOCIATION")){
                                mPrefer.setbool("ASSOCIATION",false);
                            }
                            Device_found_flag=false;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // STATE_OFF normally follows shortly and sets SCANSIONE false. This
                            // delayed post turns it back on about five seconds later, so scanning
                            // resumes once the adapter is enabled again; ScansioneStartSTop skips
                            // the start while the adapter is disabled.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> SCANSIONE=true, PAUSE_PERIOD);
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.i("PELRANEX-LOG", "STATO BLUETOOTH BLE ERROR");
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return myBinder;
    }

    /**
     * Gives components bound in the same process a direct reference to this service instance.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onDestroy(){
        // Teardown order: stop Bluetooth state updates, delete the shared Firestore document and
        // stop listening to it, so no more cycles are triggered, then cancel the timer and close
        // the GATT client.
        super.onDestroy();

       unregisterReceiver(mReceiver);

        Log.i("PELRANEX-LOG", "onDestroy");
        syncref.delete();
        syncListener.remove();
        if(timer != null ){
            // After cancel the Timer cannot schedule again, so it is nulled.
            timer.purge();
            timer.cancel();
            timer=null;
        }

        if (mBluetoothGatt != null) {
            Log.i("PELRANEX-LOG", "Disconnect BLE Device");
            // close() releases the GATT client interface; the link is not disconnected first.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

    }

    /**
     * Runs on every start request, including restarts after START_STICKY or the alarm set in
     * onTaskRemoved. It shows the disconnected notification, clears the connection flag and
     * reinstalls the Firestore listener.
     */
    public int onStartCommand(Intent intent,int flags,int startId){
       // return sticky to keep the service alive
       SetNotification(0);
               connection = false;
               Log.i("PELRANEX-LOG", "Start Service");
         SyncScanTrigger();
       return START_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
       Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
       restartServiceIntent.setPackage(getPackageName());
       Log.i("PELRANEX-LOG", "Service Restart");

       PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
       AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
       // setExactAndAllowWhileIdle (API 23+) can fire during Doze, setExact (API 19+) avoids
       // batching, and plain set is the only choice below that.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 23
       {
           Objects.requireNonNull(alarmService).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
       } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
       {
           Objects.requireNonNull(alarmService).setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
       }else
       {
           Objects.requireNonNull(alarmService).set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+1000,restartServicePendingIntent);
       }
       super.onTaskRemoved(rootIntent);
   }

    /**
     * Resets the scan timer, starts the very first scan immediately, and registers the Firestore
     * snapshot listener that drives every later scan cycle.
     */
    private void SyncScanTrigger()
    {
        // A cancelled Timer throws if a task is scheduled on it, so a fresh one is created each
        // time. The scan methods schedule on whatever timer holds, which is only ever built in
        // onCreate and here.
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }

        if(First_Scan)
        {
            ScansioneStartSTop();
        }

        // onStartCommand can run many times; removing the old registration prevents several
        // listeners each running ScansioneStartSTop on the same event.
        if(syncListener != null){
            syncListener.remove();
        }
        // Each snapshot event, including the first one delivered when the listener attaches, is
        // one tick of the scan cycle. Firestore delivers these callbacks on the main thread by
        // default.
        syncListener = syncref.addSnapshotListener((snapshot, e) -> {
            if (e != null) {
                Log.e("PELRANEX-LOG", "Listen failed.", e);
                return;
            }

            if (snapshot != null && snapshot.exists()) {
                Log.i("PELRANEX-LOG", "Current value sync: " + snapshot.getData().get("valore"));
                // While the first scan window is still open, events only log, so the initial scan
                // is not stopped or restarted early.
                if(!First_Scan)
                {
                    if(connection){
                        SetNotification(1);
                    }else{
                        SetNotification(0);
                    }

                    // The real link state decides the next step. A linked device turns SCANSIONE
                    // off, so the cycle rediscovers services and rewrites the ID; an unlinked one
                    // turns scanning on. With no bleDevice, SCANSIONE keeps whatever the callbacks
                    // last set.
                    if(bleDevice!=null){
                        Log.i("PELRANEX-LOG", "Status Device "+bleDevice.getAddress()+" Connection: "+isConnected(bleDevice));
                        if(isConnected(bleDevice)){
                            SCANSIONE=false;
                        }else{
                            SCANSIONE=true;
                        }
                    }

                    ScansioneStartSTop();

                }
            } else {
                Log.e("PELRANEX-LOG", "Current value sync: null");
            }
        });

    }

    private boolean setBluetooth(boolean enable)
    {

        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetooth.isEnabled();

        if (enable &&  !isEnabled)
        {
            return bluetooth.enable();
        }
        else if(!enable && isEnabled)
        {
            return bluetooth.disable();
        }

        // No need to change bluetooth state
        return true;
    }

    /**
     * Calls BluetoothGatt.refresh by reflection because it is not in the public API. It asks the
     * stack to drop cached services for the device. Any reflective failure is logged and reported
     * as false, and callers ignore the result.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            Method refresh = gatt.getClass().getMethod("refresh");
            boolean refreshed = (Boolean) refresh.invoke(gatt);
            Log.i("PELRANEX-LOG", "mBluetoothGatt refresh device cache status: "+refreshed);
            return refreshed;
        }
        catch (Exception e)
        {
            Log.e("PELRANEX-LOG","An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * One step of the scan state machine, run from SyncScanTrigger and every snapshot event. It
     * either opens a scan window or stops scanning and re-authenticates an existing link. It then
     * reports a found device and enforces the association timeout.
     */
    public void ScansioneStartSTop(){

        // After onScanFailed this whole cycle is skipped once and only the flag is cleared, so the
        // following cycle retries with SCANSIONE already true.
        if(!Scan_fail)
        {
            if(SCANSIONE)
            {
                Log.d("PELRANEX-LOG","ROUTINE SCANSIONE - SCANSIONE ATTIVA...");
                // A scan is only started when the adapter is on and no connection is pending or
                // active, so a connect in progress is never disturbed by a new window.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mConnectionState == STATE_DISCONNECTED){
                                // API 21+ uses BluetoothLeScanner with a name filter; older
                                // devices use the deprecated startLeScan callback. Exceptions from
                                // either path are logged and swallowed, so a failed start just
                                // waits for the next event.
                                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    try{
                                        scanLeDevice21(true);
                                    }catch(Exception e){
                                        Log.d("PELRANEX-LOG", "startScanning ignoring: "+e);
                                    }
                                }else{
                                    try{
                                        scanLeDevice18(true);
                                    }catch(Exception e){
                                        Log.d("PELRANEX-LOG", "startScanning ignoring: "+e);
                                    }
                                }
                }
                        // Arms the one-time stop performed the next time SCANSIONE is false.
                        Stop_Scan_Flag=true;
            }
            else
            {
                Log.d("PELRANEX-LOG","ROUTINE SCANSIONE - SCANSIONE DISATTIVA...");
                if (Stop_Scan_Flag){
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            try{
                                scanLeDevice21(false);

                            }catch(Exception e){
                               Log.d("PELRANEX-LOG", "stopScanning ignoring: "+e);
                            }

                        }else{
                            try{
                                scanLeDevice18(false);

                            }catch(Exception e){
                                Log.d("PELRANEX-LOG", "stopScanning ignoring: "+e);
                            }
                        }

                    }
                }

                        // When already connected, service discovery is repeated. That leads to
                        // onServicesDiscovered writing the ID again and onCharacteristicWrite
                        // refreshing the green notification's timestamp, so each cycle
                        // re-authenticates.
                        if(mConnectionState == STATE_CONNECTED)
                        {
                            mBluetoothGatt.discoverServices();
                        }
                        else
                        {
                            //No device connected
                            SetNotification(0);
                            sendResult("nodiscovery");
                            mToastHandler.showToast("Nessun Dispositivo Trovato ", SHOW_PERIOD);
                            connection=false;
                        }
                        Stop_Scan_Flag=false;
            }

            // Looks up the description of the address seen last by matching it against MAC0..MACn,
            // and shows it as a toast if the user enabled notifications. NUMBER_DEVICE must hold
            // an integer, since parseInt throws otherwise.
            if(Device_found_flag)
            {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                {
                    String name;
                    int NumberDevice = Integer.parseInt(mPrefer.get("NUMBER_DEVICE"));
                    if(NumberDevice >-1)
                    {
                        for(int index=0; index<=NumberDevice; index++)
                        {
                            String mac_key="MAC"+index;
                            String mac_address = mPrefer.get(mac_key);
                            if(mac_address.equals(Device_Resec_mac)){
                                name= mPrefer.get("DESCRIPTION"+Integer.toString(index));
                                if(mPrefer.getbool("NOTIFICATION")){// visualizzazione all utente solo se lo desidera
                                    mToastHandler.showToast("Trovato "+ name, SHOW_PERIOD);
                                }
                            }
                        }
                    }
                    // The flag is only consumed while the adapter is on, so with Bluetooth off it
                    // stays set until a disconnect or the STATE_OFF handler clears it.
                    Device_found_flag=false;
                }
            }

            // Counts cycles spent in association mode and gives up after TIMEOUT_SCAN. Outside
            // association the counter is reset to 0, so every new association attempt gets the
            // full allowance.
            if(mPrefer.getbool("ASSOCIATION")){
                if(Counter_Scan> TIMEOUT_SCAN){
                    mPrefer.setbool("ASSOCIATION",false);
                    if(mPrefer.getbool("NOTIFICATION")) {
                        mToastHandler.showToast("NUOVA ASSOCIAZIONE BLUETOOTH FALLITA", SHOW_PERIOD);
                    }
                    Log.i("PELRANEX-LOG","SCAN ASSOCIATION FAIED NEW DEVICE ASSOCIATION FAILED");
                }
                Counter_Scan++;
            }else{
                Counter_Scan=0;
            }

        }else{
            Scan_fail=false;
        }
    }

    /**
     * Receives API 21+ scan results. The first accepted result leads to a GATT connection, either
     * to a stored device or, in association mode, to a newly registered one. Scan failures reset
     * state so the listener can retry.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("PELRANEX-LOG", "BLE// onScanResult");
            // Results that arrive after a connect was queued or while scanning is meant to be off
            // are dropped, which keeps two connectGatt calls from racing for the same field.
            if(SCANSIONE && mConnectionState == STATE_DISCONNECTED) {
                if (result.getDevice().getName() != null) {

                    Log.i("PELRANEX-LOG", "callbackType: " + String.valueOf(callbackType));
                    Log.i("PELRANEX-LOG", "result" + result.toString());
                    Log.i("PELRANEX-LOG", "Device Name: " + result.getDevice().getName());
                    Log.i("PELRANEX-LOG", "Signal: " + result.getRssi());
                    // auto scan connect whenever new Bluetooth LE device is scanned
                    bleDevice = result.getDevice();
                    Device_Resec_mac = bleDevice.getAddress();

                    // Normal mode: TYPE_SCAN "true" connects to any stored address, while anything
                    // else, including a missing value, accepts only the address stored under the
                    // SELECTED_DEVICE index.
                    if(!mPrefer.getbool("ASSOCIATION"))
                    {
                        String device_selected;
                        String device_mac_key;
                        String device_mac_selected;
                        int    device_number;
                        boolean scan_mode;
                        device_selected=mPrefer.get("SELECTED_DEVICE");
                        device_mac_key="MAC"+device_selected;
                        device_mac_selected=mPrefer.get(device_mac_key);
                        device_number=Integer.parseInt(mPrefer.get("NUMBER_DEVICE"));
                        scan_mode = Boolean.parseBoolean(mPrefer.get("TYPE_SCAN"));
                        Log.i("PELRANEX-LOG","NUMBER DEVICES SAVED: "+device_number);
                        Log.i("PELRANEX-LOG","DEVICE SELECTED: "+device_selected);
                        Log.i("PELRANEX-LOG","MAC DEVICE SELECTED: "+device_mac_selected);
                        Log.i("PELRANEX-LOG","MAC DEVICE SCANNED: "+Device_Resec_mac);

                        if(device_number > -1){

                            if(scan_mode){
                                Log.i("PELRANEX-LOG","Scan mode indipendent");
                                // Inclusive loop, because NUMBER_DEVICE is the last used index.
                                // For example, "1" checks MAC0 and MAC1.
                                for(int index=0; index<=device_number; index++)
                                {
                                    String mac_key="MAC"+index;
                                    String mac_address = mPrefer.get(mac_key);

                                    if(Device_Resec_mac.equals(mac_address)){
                                        // connectGatt runs on the main looper. mConnectionState is
                                        // still set to CONNECTING right away on this thread, so
                                        // results delivered before the runnable runs are ignored.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(() -> {
                                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                 mBluetoothAdapter.cancelDiscovery();
                                                 // On Android 6+ TRANSPORT_LE forces an LE link even
                                                 // for dual-mode devices. autoConnect false asks for
                                                 // a direct connection attempt. The cache refresh
                                                 // right after the call makes the later discovery
                                                 // re-read services instead of using stale ones.
                                                 mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                                 refreshDeviceCache(mBluetoothGatt);
                                             } else {
                                                 mBluetoothAdapter.cancelDiscovery();
                                                 mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                             }
                                            // Asks for the high-priority connection interval so
                                            // discovery and the characteristic write complete
                                            // quickly.
                                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                        });

                                        mConnectionState = STATE_CONNECTING;
                                        // Stops at the first stored address that matches, so at
                                        // most one connect is queued.
                                        break;

                                    }
                                }

                            }else{
                                Log.i("PELRANEX-LOG","Scan mode Direct");
                                if(Device_Resec_mac.equals(device_mac_selected)){
                                    Handler handler = new Handler(Looper.getMainLooper());

                                    handler.post(() -> {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            mBluetoothAdapter.cancelDiscovery();
                                            mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                            refreshDeviceCache(mBluetoothGatt);
                                        } else {
                                            mBluetoothAdapter.cancelDiscovery();
                                            mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                        }
                                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                                    });


                                    mConnectionState = STATE_CONNECTING;
                                }
                            }
                        }
                        else{
                            Log.i("PELRANEX-LOG","NO DEVICE ASSOCIATED");
                        }
                    }
                    else
                    {
                        // Association mode registers the scanned address if it is not stored yet
                        // and then connects to it either way.
                        Log.i("PELRANEX-LOG","STATE: RESEC DEVICE ASSOCIATION");
                        int NumberDevice = Integer.parseInt(mPrefer.get("NUMBER_DEVICE"));
                        boolean new_device=true;
                        String device_name;

                        if (NumberDevice > -1)
                        {
                            // Scans every stored entry for the address. A duplicate leaves the
                            // table and the ASSOCIATION flag unchanged, so the association timeout
                            // clears it later.
                            for (int i = 0; i <= NumberDevice; i++)
                            {
                                String mac_address = mPrefer.get("MAC" + i);
                                if (mac_address.equals(Device_Resec_mac)) {
                                    //Aggiungi nella tabella un doppione (non aggiunge nulla)
                                    new_device=false;
                                }
                            }
                        }

                        if(new_device)
                        {
                            // The new entry goes at the next index and becomes the selected
                            // device. For example, with NUMBER_DEVICE "1" it writes MAC2 and
                            // DESCRIPTION2 and sets both NUMBER_DEVICE and SELECTED_DEVICE to "2".
                            // The name comes from the "DESCRIPTION" key without an index.
                            int index = NumberDevice + 1;
                            device_name= mPrefer.get("DESCRIPTION");
                            mPrefer.set("SELECTED_DEVICE", Integer.toString(index));
                            mPrefer.set("MAC" + index, Device_Resec_mac);
                            mPrefer.set("DESCRIPTION" + index, device_name);
                            mPrefer.set("NUMBER_DEVICE", Integer.toString(index));
                            mPrefer.setbool("ASSOCIATION", false);

                        }

                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(() -> {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBluetoothAdapter.cancelDiscovery();
                                mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                refreshDeviceCache(mBluetoothGatt);
                            } else {
                                mBluetoothAdapter.cancelDiscovery();
                                mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                            }
                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        });


                        mConnectionState = STATE_CONNECTING;

                    }

                    // Set for every accepted named result, whether or not an address matched, so
                    // it means "a device answering the filter was seen", not "a connection was
                    // started".
                    Device_found_flag = true;

                } else {
                    Log.i("PELRANEX-LOG", "Device Name error No device Name");
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i("PELRANEX-LOG", "BLE// onBatchScanResults");
            for (int i = 0; i < results.size(); i++) {
                Log.i("PELRANEX-LOG", "ScanResult - Results: " +results.get(i).toString());
            }
        }

        @Override
        public void onScanFailed(int error) {

            Log.i("PELRANEX-LOG", "BLE// onScanFailed");
            Log.e("PELRANEX-LOG", "Scan Failed Error Code: " + error);
            switch (error) {

                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.w("PELRANEX-LOG", "Reason: 'Fails to start scan as BLE scan with the same settings is already started by the app.' Resuming reconnection from after scan. BLE device: "
                            + bleDevice + ", BLE GATT: " + mBluetoothGatt);
                    break;

                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.w("PELRANEX-LOG", "Reason: 'Fails to start scan as app cannot be registered.'");
                    break;

                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.w("PELRANEX-LOG", "Reason: 'Fails to start scan due to an internal error.'");
                    break;

                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.w("PELRANEX-LOG", "Reason: 'Fails to start power optimized scan as this feature is not supported.'");
                    break;

                default:
                    break;
            }

            Log.i("PELRANEX-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");

            // Reload the adapter and flag the scan for a restart
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            SCANSIONE=true;
            Scan_fail=true;
            bleDevice=null;
            First_Scan=false;
            Log.i("PELRANEX-LOG", "Reinit BLE Scan..." );

        }
    };

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Two independent switches: the status code decides whether scanning should resume, and
        // the new state updates connection bookkeeping. Any status other than GATT_SUCCESS sets
        // SCANSIONE true.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("PELRANEX-LOG", "BLE// BluetoothGattCallback");
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d("PELRANEX-LOG","Status: GATT_SUCCESS");
                    break;

                case BluetoothGatt.GATT_FAILURE:
                    Log.d("PELRANEX-LOG","Status: GATT_FAILURE");
                    SCANSIONE=true;
                    break;

                case 8:
                    Log.d("PELRANEX-LOG","Status: 8. Normal if caused by peers moving apart.");
                    SCANSIONE=true;
                    break;

                case 22:
                    Log.d("PELRANEX-LOG","Status: 22. Don't know what this is but have seen it before.");
                    SCANSIONE=true;
                    break;

                case 34:
                    Log.d("PELRANEX-LOG","Status: 34. Don't know what this is but have seen it before.");
                    SCANSIONE=true;
                    break;

                case 133:
                    // Error 133, which is essentially a guess at the peer not being available.
                    Log.e("PELRANEX-LOG", "Status 133. This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    gatt.close();
                    gatt.connect();
                    SCANSIONE=true;
                    break;

                default:
                    Log.d("PELRANEX-LOG","Unrecognised status: "+status);
                    SCANSIONE=true;
                    break;
            }

            switch (newState) {
                // The link is up but not yet authenticated. Discovery leads to
                // onServicesDiscovered, which writes the ID, and only a successful write marks the
                // connection green.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("PELRANEX-LOG", "gattCallback STATE_CONNECTED");
                    mConnectionState = STATE_CONNECTED;
                    Log.i("PELRANEX-LOG", "Connected to GATT server.");
                    Log.i("PELRANEX-LOG", "Attempting to start service discovery");
                    // Uses the field set by the posted connectGatt runnable, since that runnable
                    // has finished by the time a callback for this client arrives.
                    mBluetoothGatt.discoverServices();
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("PELRANEX-LOG", "gattCallback STATE_CONNECTING");
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // The client is closed on every disconnect, so each reconnection needs a new
                    // connectGatt from a later scan; bleDevice and the field keep pointing to the
                    // closed client.
                    gatt.close();
                    mConnectionState = STATE_DISCONNECTED;
                    // The red state is broadcast and also written to "updateui" again; sendResult
                    // already stores it under that key.
                    sendResult("rosso");
                    mPrefer.set("updateui","rosso");
                    SCANSIONE=true;
                    SetNotification(0);
                    connection=false;

                    // Re-arms the one-time green broadcast and sound so the next successful
                    // authentication announces itself again.
                    if(!State_Notification) {
                        State_Notification=true;
                        Log.w("PELRANEX-LOG", "Sound Notification Renabled");
                    }
                    Device_found_flag=false;
                    Log.i("PELRANEX-LOG", "Disconnected from GATT server.");
                    Log.e("PELRANEX-LOG", "gattCallback STATE_DISCONNECTED");

                    // Disconnect toasts are only shown while association mode is still on.
                    if(mPrefer.getbool("ASSOCIATION")){
                        mToastHandler.showToast("DISPOSITIVO DISCONNESSO", SHOW_PERIOD);
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("PELRANEX-LOG", "New state: STATE_DISCONNECTING");
                    SCANSIONE=true;
                    break;

                default:
                    Log.d("PELRANEX-LOG", "Unrecognised new state: " + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) { // Check if the GATT discovery was successful
                for (BluetoothGattService gattService : gatt.getServices()) { // Iterate through services.
                    Log.w("PELRANEX-LOG", "getSupportedGattService: mBluetoothGatt == " + gattService.getUuid().toString());
                    if (gattService.getUuid().toString().equals(UUID_KEY_SERVICE)) { // Check service
                        Log.i("PELRANEX-LOG", "RESEC VISTA GATT SERVICE FOUND");
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) { // Iterate through characteristics.
                            Log.w("PELRANEX-LOG", "getSupportedGattCharacteristic: mBluetoothGatt == " + gattCharacteristic.getUuid().toString());
                            if(gattCharacteristic.getUuid().toString().equals(UUID_KEY_CHARACTERITIC)){ // Check Characteristic
                                Log.i("PELRANEX-LOG", "RESEC VISTA CHARACTERISCTIC FOUND");
                                Log.i("PELRANEX-LOG", "Characteristic Set Value..."); // <-- has GUID for android device
                                // setValue(String) stores the ID's bytes, and the write type is
                                // whatever the characteristic reports by default.
                                gattCharacteristic.setValue(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                Log.i("PELRANEX-LOG", "Characteristic Write Process..."); // <-- has GUID for android device
                                gatt.writeCharacteristic(gattCharacteristic);

                            }
                        }
                    }
                }

            } else {
                // A failed discovery only sets SCANSIONE. Because mConnectionState is still
                // STATE_CONNECTED, the next cycle will not start a scan.
                SCANSIONE=true;
                Log.w("PELRANEX-LOG", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // With SCANSIONE false, the next ScansioneStartSTop stops the scanner once and
                // then rediscovers services on every cycle while connected.
                SCANSIONE=false; //Inizio fermata scansione

                    Log.w("PELRANEX-LOG", "Characteristic Writed : " +characteristic.getStringValue(0)); // <-- has GUID for android device
                    Log.w("PELRANEX-LOG", "GUID MOBILE DEVICE : "+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    SetNotification(1);
                    connection=true;

                    // Only the first success after a disconnect broadcasts "verde" and plays the
                    // alarm sound; repeated re-authentications on the same link stay silent.
                    if (State_Notification)
                    {
                        sendResult("verde");
                        if(mPrefer.getbool("NOTIFICATION_SOUND"))
                        {
                            // A new MediaPlayer is created for each announcement and released in
                            // its completion listener.
                            player = MediaPlayer.create(BluetoothLeService.this,R.raw.antifurto);
                            player.start();
                            player.setOnCompletionListener(mp -> {
                                if (mp != null) {
                                    mp.release();
                                }
                            });
                        }
                        State_Notification=false;
                    }
            } else
            {
             Log.i("PELRANEX-LOG","Characteristic Write Failed on GATT");
             // After a failed write the link is dropped. disconnect() leads to the
             // STATE_DISCONNECTED callback, which closes the client and resets the same flags
             // again.
             mConnectionState = STATE_DISCONNECTED;
             sendResult("rosso");
             SetNotification(0);
             connection=false;
             SCANSIONE=true;
             Device_found_flag=false;
             if(gatt != null){
                 gatt.disconnect();
             }
            }
        }
    };

    /**
     * Opens or closes an API 21+ scan window. Opening schedules a TimerTask that ends the window
     * after SCAN_PERIOD_21, then starts a name-filtered low-latency scan if no window is already
     * open. Closing stops the scanner and ends First_Scan.
     */
    private void scanLeDevice21(final boolean enable) {

        final BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null right after the adapter turns on. The adapter is
        // fetched again and the calling thread blocks for PAUSE_PERIOD, but mLEScanner is not read
        // again, so this call's start or stop is skipped and a later cycle retries.
        if ( (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) && (mLEScanner == null) ) {

            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            Log.i("PELRANEX-LOG", "STOP SCAN CALLBACK: "+Long.toString(PAUSE_PERIOD/1000)+" secondi");
            SystemClock.sleep(PAUSE_PERIOD);
        }

        if (enable) {
                // Scheduled on every enable call, even when Start_Scan blocks a new start. It runs
                // on the Timer thread, releases the wake lock, stops and flushes the scanner, and
                // reports "nothing found" only for a first window with no device. It then allows
                // the next start.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                        {
                            if(!Wake) {
                                try
                                {
                                    if(wakelock.isHeld())
                                        wakelock.release();
                                }catch(Throwable th){
                                    Log.e("PELRANEX-LOG", "WLOCK TAG error: "+th);
                                }
                                Log.w("PELRANEX-LOG", "WLOCK TAG: WakeLock Release");
                                Wake=true;
                            }

                            if(mLEScanner != null)
                            {
                                // Stopping before flushing drops any buffered results so they are
                                // not delivered in a later window.
                                mLEScanner.stopScan(mScanCallback);        // stop the scanning on re-engagement of Bluetooth scan
                                mLEScanner.flushPendingScanResults(mScanCallback); // clean the local cache of Bluetooth device info
                            }
                            if(!Device_found_flag && First_Scan) {
                                SetNotification(0);
                                sendResult("nodiscovery");
                                mToastHandler.showToast("Nessun Dispositivo Trovato ", SHOW_PERIOD);
                                connection=false;
                            }
                            First_Scan=false;
                            Log.i("PELRANEX-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                            Log.i("PAUSA SCANSIONE", Long.toString((TIMER_PERIOD - SCAN_PERIOD_21/1000))+" secondi" );

                        }
                        Start_Scan=true;

                    }}, SCAN_PERIOD_21);

            // Start_Scan is false while a window is open, so overlapping cycles do not start a
            // second scan with the same callback.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan) {

                if(Wake) {
                    // The timeout makes the lock expire after the window even if the TimerTask
                    // does not release it.
                    wakelock.acquire(SCAN_PERIOD_21);
                    Log.w("WLOCK TAG", "WakeLock Acquire");
                    Wake=false;
                }
                List<ScanFilter> filters = new ArrayList<>();
                // The scanner filters on the advertised device name, so onScanResult only receives
                // the target devices and does no name comparison of its own.
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("RESEC_BT").build();
                filters.add(scanFilter);
                ScanSettings.Builder mSettings;
                // CALLBACK_TYPE_ALL_MATCHES is set explicitly only on Android 6+; LOW_LATENCY is
                // used on every level.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    mSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                else
                {
                    mSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                }
                ScanSettings settings = mSettings.build();
                if (mLEScanner != null)
                {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
                Log.i("PELRANEX-LOG", "BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan=false;

            }
            Log.i("PELRANEX-LOG", "DURATA SCANSIONE: "+Long.toString(SCAN_PERIOD_21/1000)+" secondi");

        } else {
            // Stop branch: it only stops the scanner, with no flush or wake lock handling, and
            // ends First_Scan so snapshot events drive later cycles.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("PELRANEX-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                if (mLEScanner != null) { mLEScanner.stopScan(mScanCallback); }
            }
            First_Scan=false;
        }
    }

    //Start Scan
    private void scanLeDevice18(final boolean enable) {


        // Legacy callback rebuilt on each call. Because there is no scan filter on this API, it
        // compares the advertised name itself. It connects with autoConnect true and no transport
        // argument, unlike the API 21 path.
        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                (device, rssi, scanRecord) -> {

                    Log.i("PELRANEX-LOG","BLE// onLeScanResult");
                    Log.i("PELRANEX-LOG",device.getName()+" Signal: "+rssi);

                if(SCANSIONE && mConnectionState ==STATE_DISCONNECTED)
                {
                    if (device.getName() != null) {

                        Log.i("PELRANEX-LOG", device.toString());
                        Log.i("PELRANEX-LOG", device.getName());
                        Log.i("PELRANEX-LOG", "Signal: " + rssi);

                        // auto scan connect whenever new Bluetooth LE device is scanned
                        if (device.getName().equals("RESEC_BT"))
                        {
                            bleDevice = device;
                            Device_Resec_mac=bleDevice.getAddress();

                            if(!mPrefer.getbool("ASSOCIATION"))
                            {
                                String device_selected;
                                String device_mac_key;
                                String device_mac_selected;
                                int device_number;
                                boolean scan_mode;
                                device_selected=mPrefer.get("SELECTED_DEVICE");
                                device_mac_key="MAC"+device_selected;
                                device_mac_selected=mPrefer.get(device_mac_key);
                                device_number=Integer.parseInt(mPrefer.get("NUMBER_DEVICE"));
                                scan_mode = Boolean.parseBoolean(mPrefer.get("TYPE_SCAN"));

                                Log.i("PELRANEX-LOG","NUMBER DEVICES SAVED: "+device_number);
                                Log.i("PELRANEX-LOG","DEVICE SELECTED: "+device_selected);
                                Log.i("PELRANEX-LOG","MAC DEVICE SELECTED: "+device_mac_selected);
                                Log.i("PELRANEX-LOG","MAC DEVICE SCANNED: "+Device_Resec_mac);

                                if(device_number > -1){

                                    if(scan_mode){
                                        Log.i("PELRANEX-LOG","Scan mode indipendent");
                                        for(int index=0; index<=device_number; index++)
                                        {
                                            String mac_key="MAC"+index;
                                            String mac_address = mPrefer.get(mac_key);
                                            if(Device_Resec_mac.equals(mac_address)){

                                                // Discovery is cancelled on the scan thread before
                                                // the connect is posted, and mConnectionState is set
                                                // straight after so later results are dropped.
                                                mBluetoothAdapter.cancelDiscovery();

                                                Handler handler = new Handler(Looper.getMainLooper());

                                                handler.post(() -> {
                                                    mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                                                });
                                                mConnectionState = STATE_CONNECTING;
                                                break;

                                            }
                                        }

                                    }else{
                                        Log.i("PELRANEX-LOG","Scan mode Direct");
                                        if(Device_Resec_mac.equals(device_mac_selected)){
                                            mBluetoothAdapter.cancelDiscovery();

                                            Handler handler = new Handler(Looper.getMainLooper());

                                            handler.post(() -> {
                                                mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                                            });

                                            mConnectionState = STATE_CONNECTING;

                                        }
                                    }
                                }
                                else{
                                    Log.i("PELRANEX-LOG","NO DEVICE ASSOCIATED");
                                }
                            }
                            else
                            {
                                Log.i("PELRANEX-LOG","STATE: RESEC DEVICE ASSOCIATION");

                                int NumberDevice = Integer.parseInt(mPrefer.get("NUMBER_DEVICE"));
                                boolean new_device = true;
                                String device_name;

                                if (NumberDevice > -1) {
                                    for (int i = 0; i <= NumberDevice; i++) {
                                        String mac_address = mPrefer.get("MAC" + i);
                                        if (mac_address.equals(Device_Resec_mac)) {
                                            //Aggiungi nella tabella un doppione (non aggiunge nulla)
                                            new_device = false;
                                        }
                                    }
                                }

                                // Same registration as the API 21 path: append at NUMBER_DEVICE +
                                // 1, select it and leave association mode. A duplicate address
                                // keeps association on until the timeout.
                                if (new_device) {
                                    int index = NumberDevice + 1;
                                    device_name = mPrefer.get("DESCRIPTION");
                                    mPrefer.set("SELECTED_DEVICE", Integer.toString(index));
                                    mPrefer.set("MAC" + index, Device_Resec_mac);
                                    mPrefer.set("DESCRIPTION" + index, device_name);
                                    mPrefer.set("NUMBER_DEVICE", Integer.toString(index));
                                    mPrefer.setbool("ASSOCIATION", false);
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                                });

                                mConnectionState = STATE_CONNECTING;
                            }

                            Device_found_flag = true;
                            Log.i("PELRANEX-LOG", "BlueTrack Found");

                        }
                        else
                        {
                            Log.i("PELRANEX-LOG", "No BlueTrack Found");
                        }
                    } else {
                        Log.i("PELRANEX-LOG", "No device Name");
                    }
                }
        };


        if (enable)
        {
            // Stops scanning after a pre-defined scan period.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                    {
                        // Stops with the lambda built in this call, which is the instance
                        // startLeScan received if this call started a scan.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        Log.i("PELRANEX-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");

                        Log.i("PELRANEX-LOG", "PAUSA SCANSIONE: "+Long.toString(SHOW_PERIOD)+" secondi" );

                        if(!Wake) {
                            try
                            {
                                wakelock.release();
                            }catch(Throwable th){
                                Log.e("PELRANEX-LOG", "WLOCK TAG error: "+th);
                            }
                            Log.w("PELRANEX-LOG", "WLOCK TAG: WakeLock Release");
                            Wake=true;
                        }

                        if(!Device_found_flag && First_Scan) {
                            SetNotification(0);
                            sendResult("nodiscovery");
                            mToastHandler.showToast("Nessun Dispositivo Trovato ", SHOW_PERIOD);
                            connection=false;
                        }
                        First_Scan=false;
                    }
                    Start_Scan=true;
                }
                }, SCAN_PERIOD_18);

            // Starts only if no window is open, and records the started callback so the disable
            // branch can stop the same instance.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan) {

                if(Wake)
                {
                    wakelock.acquire(SCAN_PERIOD_18);
                    Log.w("WLOCK TAG", "WakeLock Acquire");
                    Wake=false;
                }
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mStartedLeScanCallback = mLeScanCallback;
                Log.i("PELRANEX-LOG", "BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan=false;

            }
            Log.i("PELRANEX-LOG", "DURATA SCANSIONE: "+Long.toString(SCAN_PERIOD_18/1000)+" secondi");

        }
        else
        {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("PELRANEX-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothAdapter.stopLeScan(mStartedLeScanCallback);
            }
            First_Scan=false;
        }
    }

    /**
     * Reads the connection state through the non-public BluetoothDevice.isConnected by reflection.
     * Any reflective failure is rethrown as IllegalStateException, which propagates out of the
     * snapshot listener.
     */
    private boolean isConnected(final BluetoothDevice device) {
        try {
             return (Boolean) device.getClass().getMethod("isConnected").invoke(device);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
    }

    /**
     * Builds the custom ongoing notification: state 1 shows the green authenticated layout, and
     * any other value shows the red disconnected one; both carry the current date and time. The
     * same id 1410 is always used, so each call replaces the previous notification.
     */
    private void SetNotification(final int state) {

        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.notification_connesso);
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        if(state ==1) {
            collapsedView.setImageViewResource(R.id.logo_image, R.mipmap.ic_launcher);
            collapsedView.setImageViewResource(R.id.status_image, R.drawable.circle_green);
            collapsedView.setTextViewText(R.id.title_text,"Resec Vista");
            collapsedView.setTextViewText(R.id.status_text,"Autenticazione - "+currentDateTimeString);

        } else {
            collapsedView.setImageViewResource(R.id.logo_image, R.mipmap.ic_launcher);
            collapsedView.setImageViewResource(R.id.status_image, R.drawable.circle_red);
            collapsedView.setTextViewText(R.id.title_text,"Resec Vista");
            collapsedView.setTextViewText(R.id.status_text,"Disconnessione - "+currentDateTimeString);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1410 with FLAG_ONE_SHOT: the tap intent can be sent once, opening
        // MainActivity with CLEAR_TOP.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1410, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.app_name);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(collapsedView)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //Notifica per Android >= 8 - Version Codes API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = "no sound";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name), importance);
            mChannel.setDescription(channelDescription);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On Android 8+ every update goes through startForeground, which keeps the service in the
        // foreground. Older versions just post the notification, and the service is not made
        // foreground there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1410, builder.build());
        } else {
            notificationManager.notify(1410, builder.build());
        }

    }
}
