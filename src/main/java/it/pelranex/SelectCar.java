/*
 * Shows the vehicles saved in preferences as a list and records the tapped row as the selected
 * device. The floating button either opens CustomVehicleMaps directly or, while FIRST_LOGIN is
 * set, runs a chain of steps. That chain is a credential dialog, then Firebase sign-in, then a
 * one-shot query on "sistemi", then the PIN dialog in Add_Vehiche, and finally Download_Parameter.
 * Download_Parameter validates the PIN document, marks it as used and moves on to MainActivity.
 * The whole chain shares one ProgressDialog, which each step shows and every branch dismisses. The
 * loginListener field lets the sign-in query be removed either from its own callback or in
 * onDestroy.
 */
package it.pelranex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Date;

public class SelectCar extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView              DeviceList;
    /**
     * Row texts that back the adapter; SetDeviceList clears and refills this list on each call.
     */
    ArrayList<String>     listItems = new ArrayList<>();
    ArrayAdapter<String>  adapter;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    /**
     * Created at construction time with the activity as argument, and shared by every handler
     * below for reading and writing flags, credentials, descriptions and the selected device.
     */
    private Preferences mPrefer = new Preferences(this);
    private ProgressDialog dialog_progress;
    /**
     * Holds the "sistemi" snapshot registration so that the first callback can unregister itself,
     * and onDestroy can unregister it if no callback has arrived yet.
     */
    private ListenerRegistration loginListener;
    private static final long PAUSE_PERIOD = 2000L;

    private ToastHandler mToastHandler = new ToastHandler(this);
    @Override
    @SuppressLint("BatteryLife")
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.selectcar);

        // keeps screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        // With automatic mode on, the list is not meant to be used, so the activity closes;
        // finish() only schedules the close, so the rest of onCreate still runs.
        boolean modalita_auto = mPrefer.getbool("TYPE_SCAN");

        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        dialog_progress = new ProgressDialog(this);


        if (modalita_auto) {
            mToastHandler.showToast("Per vedere la lista togliere la modalit\u00e0 automatica", 50);
            this.finish();
        }

        // SetDeviceList can throw, for example a NumberFormatException when NUMBER_DEVICE is not
        // an integer; the exception becomes a toast instead of a crash.
        try {
            DeviceList = findViewById(R.id.device_list);
            DeviceList.setOnItemLongClickListener(this);
            DeviceList.setOnItemClickListener(this);

            SetDeviceList();
        } catch (Exception e) {
            mToastHandler.showToast( "Errore in OpenFileActivity.onCreate: " + e.getMessage(), 50);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        // FIRST_LOGIN decides the route: when true, the account dialog opens and starts the
        // sign-in chain; when false, the map screen opens at once.
        fab.setOnClickListener(view -> {
            Boolean admin = mPrefer.getbool("FIRST_LOGIN");

            if (admin) {
                AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
                myBuild.setIcon(R.drawable.icona);
                LayoutInflater myInflater = getLayoutInflater();
                View view1 = myInflater.inflate(R.layout.user_dialog,null);
                myBuild.setView(view1);

                TextView TF = view1.findViewById(R.id.first_text);
                EditText EF = view1.findViewById(R.id.first_edit_text);
                TextView TS = view1.findViewById(R.id.second_text);
                EditText ES = view1.findViewById(R.id.second_edit_text);

                TF.setText( "ACCOUNT USERNAME");
                EF.setHint("USERNAME");
                EF.setInputType(InputType.TYPE_CLASS_TEXT);

                TS.setText("ACCOUNT PASSWORD");
                ES.setHint("PASSWORD");
                ES.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ES.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // The progress dialog appears before validation, so each early return below must
                // dismiss it or the non-cancelable spinner would stay on screen.
                myBuild.setPositiveButton("OK", (dialog, which) -> {
                    dialog_progress.setMessage("ATTENDERE...");
                    dialog_progress.show();
                    dialog_progress.setCancelable(false);
                    String User = EF.getText().toString();
                    String Password = ES.getText().toString();

                    Log.i("PELRANEX-LOG", "Administrator User: " + User);

                    if (User.length() == 0) {
                        dialog_progress.dismiss();
                        mToastHandler.showToast("USERNAME NON VALIDO", 50);
                        return;
                    }
                    if (Password.length() == 0) {
                        dialog_progress.dismiss();
                        mToastHandler.showToast("PASSWORD NON VALIDA", 50);
                        return;
                    }

                    // The credentials are stored first and then read back, so the sign-in call
                    // below uses exactly what preferences now hold.
                    mPrefer.set("USERNAME", User);
                    mPrefer.set("PASSWORD", Password);

                    String Youcontrol_username = mPrefer.get("USERNAME");
                    String Youcontrol_password = mPrefer.get("PASSWORD");

                    Log.i("PELRANEX-LOG", "UserName YouControl: " + Youcontrol_username);

                    // The completion listener is tied to this activity, so Firebase drops it when
                    // the activity stops; the progress dialog is then left to the branches inside.
                    mAuth.signInWithEmailAndPassword(Youcontrol_username, Youcontrol_password)
                            .addOnCompleteListener(this, task -> {
                                if (task.isSuccessful()) {
                                    // Sign in success
                                    Log.d("PELRANEX-LOG", "signInWithYoucontrolusername:success");
                                    FirebaseUser user = mAuth.getCurrentUser();
                                    // Queries "sistemi" for documents whose uid matches the
                                    // signed-in user; the first callback removes the listener, so
                                    // this acts as a single read. Only an error changes the
                                    // outcome; the returned documents are not inspected.
                                    loginListener = db.collection("sistemi")
                                            .whereEqualTo("uid", user.getUid())
                                            .addSnapshotListener((value, e) -> {
                                                loginListener.remove();
                                                if (dialog_progress != null)
                                                    dialog_progress.dismiss();
                                                if (e != null) {
                                                    Log.i("PELRANEX-LOG", "Listen failed.", e);
                                                    mToastHandler.showToast("Login fallito", 50);
                                                    return;
                                                }
                                                // Clearing FIRST_LOGIN after a successful login
                                                // means the next button press opens
                                                // CustomVehicleMaps instead of this dialog.
                                                if (mPrefer.getbool("FIRST_LOGIN")) {
                                                    mPrefer.setbool("FIRST_LOGIN",false);
                                                }

                                                mToastHandler.showToast("Login corretto", 50);
                                                Add_Vehiche();
                                            });


                                } else {
                                    if (dialog_progress != null)
                                        dialog_progress.dismiss();
                                    // If sign in fails, display a message to the user.
                                    Log.w("PELRANEX-LOG", "signInWithYoucontrolusername:failure", task.getException());
                                    mToastHandler.showToast("Autenticazione fallita", 50);
                                    mToastHandler.showToast("Bisogna inserire i dati account sul menu impostazione", 50);
                                    // Signing out after a failed attempt leaves no partial session
                                    // for a later attempt.
                                    mAuth.signOut();
                                }
                            });
                });

                myBuild.setNegativeButton("CANCEL", (dialog, which) -> {
                            mToastHandler.showToast("OPERAZIONE ANNULLATA", 50);
                        });

                AlertDialog myDialog = myBuild.create();
                myDialog.setTitle("IMPOSTAZIONI ACCOUNT");
                myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                myDialog.setIcon(R.drawable.icona);
                myDialog.setFeatureDrawableResource (Window.FEATURE_LEFT_ICON ,R.drawable.icona);
                myDialog.show();

                // This toast appears as soon as the dialog opens, before the user has entered
                // anything.
                mToastHandler.showToast("Bisogna inserire i dati account sul menu impostazione", 50);
            }
            else
                startActivity(new Intent(this, CustomVehicleMaps.class));

        });
        // Runs on every onCreate until SKIP_PROTECTED_APP is set to true.
        if (!mPrefer.getbool("SKIP_PROTECTED_APP")) {
            ProtectedAppUtils.StartPowerSaverIntent(this);
        }
    }
    /**
     * NUMBER_DEVICE holds the highest index, which is inclusive. For example, "2" adds
     * DESCRIPTION0, DESCRIPTION1 and DESCRIPTION2, giving three rows. "-1" gives an empty list and
     * a hint to press +.
     */
    void SetDeviceList() {
        listItems.clear();

        String Dev = mPrefer.get("NUMBER_DEVICE");
        int NumDevices = Integer.parseInt(Dev);
        Log.i("Device number", Integer.toString(NumDevices));
        String currentDescription;
        if (NumDevices > -1 ) {
            for(int i=0; i <= NumDevices; i ++) {
                currentDescription = "DESCRIPTION"  + Integer.toString(i);
                currentDescription = mPrefer.get(currentDescription);
                listItems.add(currentDescription);
            }
        }
        else {
            mToastHandler.showToast("Cliccare sul tasto + per aggiungere il primo veicolo", 50);
        }
        // A new adapter is created on each call and attached to the ListView, which replaces
        // whatever the list showed before.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
        adapter.notifyDataSetChanged();
        DeviceList.setAdapter(adapter);
    }

    /**
     * Opens the PIN dialog on the shared user_dialog layout. It is reached only after a successful
     * login, and valid input is passed on to Download_Parameter.
     */
    void Add_Vehiche() {

        AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
        myBuild.setIcon(R.drawable.icona);
        LayoutInflater myInflater = getLayoutInflater();
        View view1 = myInflater.inflate(R.layout.user_dialog,null);
        myBuild.setView(view1);
        TextView TF = view1.findViewById(R.id.first_text);
        EditText EF = view1.findViewById(R.id.first_edit_text);
        TextView TS = view1.findViewById(R.id.second_text);
        EditText ES = view1.findViewById(R.id.second_edit_text);

        TF.setText("CODICE PIN");
        EF.setHint("INSERIRE PIN");
        EF.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps input at 5 characters and the OK check rejects fewer than 5, so
        // only exactly five digits get through; "1234" is refused.
        EF.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
        EF.setTransformationMethod(PasswordTransformationMethod.getInstance());

        TS.setText("DESCRIZIONE");
        ES.setHint("INSERIRE DESCRIZIONE");
        ES.setInputType(InputType.TYPE_CLASS_TEXT);


        myBuild.setPositiveButton("OK", (dialog, which) -> {
            String PIN = EF.getText().toString();
            String Description = ES.getText().toString();

            Log.i("PELRANEX-LOG", "Description: " + Description);
            
            // No progress dialog is shown at this stage, so a rejected input only needs a toast.
            if (PIN.length() < 5) {
                mToastHandler.showToast("INSERIRE PIN VALIDO", 50);
                return;
            }
            if (Description.length() == 0) {
                mToastHandler.showToast("INSERIRE DESCRIZIONE VALIDA", 50);
                return;
            }
            Download_Parameter(PIN, Description);
        });


        myBuild.setNegativeButton("CANCEL", (dialog, which) -> {
            mToastHandler.showToast("OPERAZIONE ANNULLATA", 50);
        });

        AlertDialog myDialog = myBuild.create();
        myDialog.setTitle("IMPOSTAZIONI PIN");
        myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        myDialog.setIcon(R.drawable.icona);
        myDialog.setFeatureDrawableResource (Window.FEATURE_LEFT_ICON ,R.drawable.icona);
        myDialog.show();


    }

    /**
     * Looks up pin/{pin_number}. Only an existing document whose "stato" maps to ATTIVO is stamped
     * with a usage date, the UTILIZZATO state and this device's ANDROID_ID, and that leads on to
     * MainActivity. Every other path dismisses the progress dialog and shows a toast.
     */
    void Download_Parameter(String pin_number, String description) {

        dialog_progress.setMessage("ATTENDERE DOWNLOAD PARAMETRI...");
        dialog_progress.show();
        dialog_progress.setCancelable(false);

        final DocumentReference docRef = db.collection("pin").document(pin_number);
        docRef.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                             // PIN and description are saved as soon as the document exists,
                             // before the state check, so they stay stored even when the PIN turns
                             // out not to be active.
                             mPrefer.set("PIN", pin_number);
                             mPrefer.set("DESCRIPTION", description);

                            Log.d("PELRANEX-LOG", "DocumentSnapshot data: " + task.getResult().getData());
                            Log.d("PELRANEX-LOG", "State PIN: " + task.getResult().getData().get("stato"));

                            TipoPIN type = TipoPIN.getByName(task.getResult().getData().get("stato").toString());
                            if ( type == TipoPIN.ATTIVO){ // Checking PIN state
                                // The three updates are issued separately; only the result of the
                                // guid update drives the UI, and the first two are not awaited.
                                docRef.update("dataUtilizzo", new Date());
                                docRef.update("stato", TipoPIN.UTILIZZATO.toString());
                                // Writes the device's Settings.Secure.ANDROID_ID into the PIN
                                // document, which ties the PIN to this device.
                                docRef.update("guid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                                        .addOnSuccessListener(aVoid -> {
                                            if (dialog_progress != null)
                                                dialog_progress.dismiss();
                                            mToastHandler.showToast("Download eseguito", 50);
                                            // ASSOCIATION is set before this activity finishes and
                                            // MainActivity starts.
                                            mPrefer.setbool("ASSOCIATION", true);
                                            finish();
                                            startActivity(new Intent(this, MainActivity.class));
                                        })
                                        .addOnFailureListener(e -> {
                                            if (dialog_progress != null)
                                                dialog_progress.dismiss();
                                            mToastHandler.showToast("Errore database", 50);
                                        });

                            }
                            else {
                                Log.d("PELRANEX-LOG", "PIN not Valid");
                                if (dialog_progress != null)
                                    dialog_progress.dismiss();
                                mToastHandler.showToast("PIN non valido", 50);
                            }
                        } else {
                            Log.d("PELRANEX-LOG", "No such document");
                            mToastHandler.showToast("PIN non valido", 50);
                            if (dialog_progress != null)
                                dialog_progress.dismiss();
                        }
                    } else {
                        if (dialog_progress != null)
                            dialog_progress.dismiss();
                        Log.d("PELRANEX-LOG", "get failed with ", task.getException());
                        mToastHandler.showToast("Errore database", 50);
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the current one in preferences each time it comes to the
        // foreground.
        mPrefer.set("TYPE_ACTIVITY","VARCO_SELECTION");
        Log.i("Type Activity", "Car Selection");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the activity is destroyed after sign-in but before the snapshot
        // callback has removed itself.
        if (loginListener != null)
            loginListener.remove();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A row position maps to DESCRIPTION{position}, the same index scheme SetDeviceList uses,
        // so row 0 reads DESCRIPTION0.
        String description = "DESCRIPTION"  + Integer.toString(position);
        description = mPrefer.get(description);
        Boolean notify = mPrefer.getbool("NOTIFICATION");
        if (notify) {
            mToastHandler.showToast("Selezionato: " + description, 50);
        }
        // The selection is stored as a decimal string of the row index, for example "1" for the
        // second row.
        mPrefer.set("SELECTED_DEVICE", Integer.toString(position));
        Log.i("PELRANEX-LOG", "user selected: " + mPrefer.get("SELECTED_DEVICE"));
    }
    /**
     * Compares the fully qualified class name with the class name of each running service entry;
     * passing Integer.MAX_VALUE puts no cap on how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }

        }

        return false;

    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                   int position, long id) {
        // Reports every long press as not handled, so no long-press behavior is defined here.
        return false;
    }
}
