/*
 * Drives the main screen, which shows the vehicle's Bluetooth state as one of four stacked images
 * that are cross-faded by alpha. It restarts BluetoothLeService whenever the activity resumes or
 * the start image is tapped. It then follows "ui" broadcasts whose Preferences.State_GUI extra
 * names the next state. On first launch it seeds a few preferences and shows an account dialog
 * that signs in with Firebase Auth, then runs a one-shot Firestore query on "sistemi" for the
 * user's uid. Only a query that answers without error clears the first-login flag. The receiver
 * lives from onStart to onStop, so state updates arrive only while the screen is visible.
 */
package it.pelranex;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class MainActivity extends AppCompatActivity {

    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Public and static, so they are shared across instances and always hold the views found by
     * the most recently created MainActivity.
     */
    public static ImageView start, auto, autoverde, autorossa, BT_off;
    private PulsatorLayout pulsator;
    private BroadcastReceiver receiver;
    /**
     * Both helpers are built during construction, before onCreate, with this as their context;
     * Preferences only stores the context until one of its methods is called.
     */
    private ToastHandler mToastHandler = new ToastHandler(this);
    private Preferences mPrefer = new Preferences(this);
    /**
     * Code of the image last faded in ("ROS", "VER" or "NBT"), written by the Show* methods; the
     * starting value matches the red image that onCreate shows.
     */
    public static String imgCorrente = "ROS";
    /**
     * Request code for the location settings screen, matched again in onActivityResult.
     */
    private static final int ENABLE_REQUEST_LOCATION = 3;

    private BottomNavigationView bottomNavigationView;

    private ProgressDialog dialog_progress;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private ListenerRegistration loginListener;
    /**
     * Makes the location settings screen open at most once per activity instance, even though
     * onResume runs again on return from that screen.
     */
    private boolean gpsAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize Firebase
        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        dialog_progress = new ProgressDialog(MainActivity.this);

        BT_off = findViewById(R.id.imgBtNonAttivo);
        autoverde = findViewById(R.id.imgAutoVerde);
        autorossa = findViewById(R.id.imgAutoRossa);
        auto = findViewById(R.id.imgAuto);
        start = findViewById(R.id.imgStart);
        pulsator = findViewById(R.id.pulsator);

        // The pulsator gets the full screen width and half the screen height in pixels, e.g. a
        // 1080x2340 display gives 1080x1170.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int actWidth = displayMetrics.widthPixels;
        int actHeight = displayMetrics.heightPixels;

        pulsator.setLayoutParams(new RelativeLayout.LayoutParams(actWidth, actHeight / 2));
        // The start image stays hidden until a "rosso", "bton" or "nodiscovery" broadcast shows
        // it.
        start.setVisibility(View.GONE);

       bottomNavigationView = findViewById(R.id.bottom_navigation);
       // Each item opens its own activity; returning true marks the item as selected, and onResume
       // selects home again on return.
       bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_veicoli:
                    startActivity(new Intent(MainActivity.this, SelectCar.class));
                    break;
                case R.id.action_maps:
                    startActivity(new Intent(MainActivity.this, CustomVehicleMaps.class));
                    break;
                case R.id.action_setup:
                    startActivity(new Intent(MainActivity.this, UserSettingsActivity.class));
                    break;
            }
            return true;
        });

        // Works only while Bluetooth is on. The red image and pulsator are shown, the start image
        // is hidden and "rosso" is stored, and then the service is restarted.
        start.setOnClickListener(view -> {

            if(mBluetoothAdapter.isEnabled()) {
                ShowAutoRossa();
                start.setVisibility(View.GONE);
                pulsator.setVisibility(View.VISIBLE);
                mPrefer.set(Preferences.State_GUI,"rosso");
                // The service is stopped first, so the check below normally finds it gone and
                // starts a fresh instance; if it is still reported as running, nothing new is
                // started.
                stopService(new Intent(MainActivity.this, BluetoothLeService.class));

                if (!ServiceTools.isServiceRunning(MainActivity.this, BluetoothLeService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent serviceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
                        // From API 26 a service must be launched with startForegroundService, and
                        // it then has to call startForeground soon or the system stops it; every
                        // lower level uses startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    } else {startService(new Intent(MainActivity.this, BluetoothLeService.class));}

                }
            }
            else
                mToastHandler.showToast("Abilitare Bluetooth",50);
        });

        // Initializes Bluetooth adapter.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mToastHandler.showToast("BLE non supportato",50);
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The start listener and onResume read this adapter to check whether Bluetooth is on.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Maps the state string to the screen. "rosso", "bton" and "nodiscovery" show the red
        // image with the start image visible. "verde" shows the green image and "btoff" the
        // Bluetooth-off image, both with no start image. The pulsator is hidden in every handled
        // case, and any other value leaves the screen as it is.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,Intent intent) {
                // Senders must put the state under the Preferences.State_GUI key ("updateui"), the
                // same key used for the stored GUI state.
                String updateui = intent.getStringExtra(Preferences.State_GUI);

                if (updateui.equals("rosso")) {
                    ShowAutoRossa();
                    pulsator.setVisibility(View.GONE);
                    start.setVisibility(View.VISIBLE);
                }
                else if (updateui.equals("verde")) {
                    ShowAutoVerde();
                    pulsator.setVisibility(View.GONE);
                    start.setVisibility(View.GONE);
                }
                else if (updateui.equals("btoff")) {
                    ShowBTnonAttivo();
                    pulsator.setVisibility(View.GONE);
                    start.setVisibility(View.GONE);
                }
                else if (updateui.equals("bton")) {
                    ShowAutoRossa();
                    start.setVisibility(View.VISIBLE);
                    pulsator.setVisibility(View.GONE);
                }
                else if (updateui.equals("nodiscovery")){
                    ShowAutoRossa();
                    pulsator.setVisibility(View.GONE);
                    start.setVisibility(View.VISIBLE);

                }
            }
        };

        // Starting state is red with a pulsing red ring, and "rosso" is stored so the saved GUI
        // state matches what is shown.
        ShowAutoRossa();
        pulsator.setColor(getResources().getColor(R.color.red));
        pulsator.start();
        mPrefer.set(Preferences.State_GUI,"rosso");

        // Runs only on the first launch. Number_Device becomes "-1" and First_login true. Later
        // launches keep whatever First_login the last login attempt left.
        if (!mPrefer.getbool(Preferences.Init_App)) {
            mPrefer.set(Preferences.Number_Device, "-1");
            mPrefer.setbool(Preferences.First_login, true);
            mPrefer.setbool(Preferences.Init_App, true);
        }
        CheckLogin();
    }

    /**
     * Does nothing unless First_login is true; otherwise it shows a username and password dialog
     * whose OK button starts the sign-in chain.
     */
    void CheckLogin() {

        if( mPrefer.getbool(Preferences.First_login)) {
            AlertDialog.Builder builder = new  AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icona);
            LayoutInflater myLayout = getLayoutInflater();
            final View dialog_parameters =  myLayout.inflate(R.layout.user_dialog, null);
            builder.setView(dialog_parameters);

            final TextView t1 = dialog_parameters.findViewById(R.id.first_text);
            final EditText e1 = dialog_parameters.findViewById(R.id.first_edit_text);
            final TextView t2 = dialog_parameters.findViewById(R.id.second_text);
            final EditText e2 = dialog_parameters.findViewById(R.id.second_edit_text);

            t1.setText("ACCOUNT USERNAME");
            e1.setHint("USERNAME");
            e1.setInputType(InputType.TYPE_CLASS_TEXT);

            t2.setText("ACCOUNT PASSWORD");
            e2.setHint("PASSWORD");
            // Password input type plus the transformation method, so typed characters are masked.
            e2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e2.setTransformationMethod(PasswordTransformationMethod.getInstance());


            // The progress dialog cannot be cancelled. An empty username or password dismisses it
            // and returns. Because a button closes the AlertDialog, First_login stays true and the
            // dialog only comes back on the next onCreate.
            builder.setPositiveButton("OK",(dialog, which) -> {
                dialog_progress.setMessage("ATTENDERE...");
                dialog_progress.show();
                dialog_progress.setCancelable(false);

                String Map_Username = e1.getText().toString();
                String Map_Password = e2.getText().toString();

                Log.i("PELRANEX-LOG","Administrator User: "+ Map_Username);

                if(Map_Username.length() == 0) {
                    dialog_progress.dismiss();
                    mToastHandler.showToast("USERNAME NON VALIDO", 50);
                    return;
                }
                if(Map_Password.length() == 0) {
                    dialog_progress.dismiss();
                    mToastHandler.showToast("PASSWORD NON VALIDA", 50);
                    return;
                }
                // The values are stored and read back, so sign-in uses exactly what Preferences
                // returns; the username is passed as the e-mail address.
                mPrefer.set(Preferences.Map_Username,Map_Username);
                mPrefer.set(Preferences.Map_Password,Map_Password);

                Map_Username = mPrefer.get(Preferences.Map_Username);
                Map_Password = mPrefer.get(Preferences.Map_Password);

                Log.i("PELRANEX-LOG","UserName YouControl: "+ Map_Username);

                // Passing the activity ties the completion listener to it, so the callback is
                // dropped if the activity stops before sign-in finishes.
                mAuth.signInWithEmailAndPassword(Map_Username,Map_Password)
                        .addOnCompleteListener(this, task -> {
                            if (task.isSuccessful() ) {
                                Log.d("PELRANEX-LOG", "signInWithYoucontrolusername:success");
                                FirebaseUser currentUser = mAuth.getCurrentUser();

                                // Listens on "sistemi" documents whose uid equals the signed-in
                                // user's uid. The listener removes itself on its first callback,
                                // which turns it into a one-shot query; a result with no documents
                                // still counts as a successful login.
                                loginListener = db.collection("sistemi")
                                        .whereEqualTo("uid", currentUser.getUid())
                                        .addSnapshotListener((value, e) -> {
                                            // Callbacks arrive on the main thread after the
                                            // assignment above has completed, so loginListener is
                                            // already set here.
                                            loginListener.remove();

                                            if(dialog_progress != null)
                                                dialog_progress.dismiss();
                                            if (e != null) {
                                                Log.i("PELRANEX-LOG", "Listen failed.", e);
                                                mToastHandler.showToast("Login fallito", 50);
                                                return;
                                            }
                                            else{
                                                // Clearing the flag means the next onCreate skips
                                                // the dialog.
                                                if( mPrefer.getbool(Preferences.First_login)) {
                                                    mPrefer.setbool(Preferences.First_login,false);
                                                }
                                                mToastHandler.showToast("Login corretto", 50);
                                            }

                                        });
                            }
                            else {
                                // A failed sign-in signs out and closes the main screen, so the
                                // user has to relaunch to try again.
                                if(dialog_progress != null)
                                    dialog_progress.dismiss();
                                Log.w("PELRANEX-LOG","signInWithYoucontrolusername:failure", task.getException());
                                mToastHandler.showToast("Autenticazione fallita",50);
                                mToastHandler.showToast("Bisogna inserire i dati account sul menu impostazione",50);
                                mAuth.signOut();
                                finish();
                            }
                        });
            });

            // Cancelling also closes the activity, so the screen can't be used while First_login
            // is still true.
            builder.setNegativeButton("CANCEL", (dialog, which) -> {
                mToastHandler.showToast("OPERAZIONE ANNULLATA",50);
                finish();
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle("IMPOSTAZIONI ACCOUNT");
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialog.setIcon(R.drawable.icona); // sets the top left icon
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.icona);
            dialog.show();

            // This toast appears every time the dialog is shown.
            mToastHandler.showToast("Bisogna inserire i dati account sul menu impostazione",50);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the screen is
        // stopped are lost; onResume rebuilds the state instead.
        IntentFilter intentFilter = new IntentFilter("ui");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Home is selected again on every return, because the other items open separate
        // activities.
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        // With Bluetooth off only the off image is shown. Otherwise the service is restarted as in
        // the start listener, and the pulsator is shown only when a new start is issued.
        if(!mBluetoothAdapter.isEnabled())
        {
            ShowBTnonAttivo();
            pulsator.setVisibility(View.GONE);
            start.setVisibility(View.GONE);
        }
        else {
            ShowAutoRossa();
            stopService(new Intent(this, BluetoothLeService.class));
            if (!ServiceTools.isServiceRunning(this, BluetoothLeService.class)) {
                pulsator.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent serviceIntent = new Intent(this, BluetoothLeService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                } else
                    startService(new Intent(this, BluetoothLeService.class));
            }
        }

        // Checked on API 23 and up. If the GPS provider is off, the location settings screen opens
        // once per instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (!gpsAsked && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsAsked = true;

                mToastHandler.showToast("GPS è disabilitato. E' possibile abilitarlo dalla sezione impostazione",50);
                mToastHandler.showToast("Per un corretto uso dell'applicazione è consigliabile abiltare il Servizio GPS",50);
                Intent gpsL = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsL, ENABLE_REQUEST_LOCATION);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so this log and toast appear whatever the user did in the
        // settings screen.
        if (requestCode == ENABLE_REQUEST_LOCATION) {
            Log.i("PERMISSION", "GPS LOCATION ENABLED");
            mToastHandler.showToast("ABILITARE GPS",50);
        }
    }

    @Override
    public void onDestroy() {

        // The Firebase session ends with the activity. On the next launch the First_login flag,
        // not the auth state, decides whether the dialog is shown. The query listener is removed
        // too if it never fired.
        FirebaseAuth.getInstance().signOut();
        if (loginListener != null)
            loginListener.remove();
        super.onDestroy();

    }

    /**
     * Each Show* method fades one image to full alpha and the other three to zero over 200 ms;
     * views stay VISIBLE throughout. imgCorrente changes at once, before the animation ends, and
     * auto is always faded out.
     */
    private void ShowAutoVerde() {
        autoverde.animate().alpha(1.0f).setDuration(200).start();
        autorossa.animate().alpha(0.0f).setDuration(200).start();
        auto.animate().alpha(0.0f).setDuration(200).start();
        BT_off.animate().alpha(0.0f).setDuration(200).start();
        imgCorrente="VER";
    }

    private void ShowAutoRossa() {
        autoverde.animate().alpha(0.0f).setDuration(200).start();
        autorossa.animate().alpha(1.0f).setDuration(200).start();
        auto.animate().alpha(0.0f).setDuration(200).start();
        BT_off.animate().alpha(0.0f).setDuration(200).start();
        imgCorrente="ROS";
    }

    private void ShowBTnonAttivo(){
        autoverde.animate().alpha(0.0f).setDuration(200).start();
        autorossa.animate().alpha(0.0f).setDuration(200).start();
        auto.animate().alpha(0.0f).setDuration(200).start();
        BT_off.animate().alpha(1.0f).setDuration(200).start();
        imgCorrente="NBT";
    }


}
