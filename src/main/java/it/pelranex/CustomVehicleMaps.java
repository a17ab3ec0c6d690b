/*
 * Shows the signed-in account's vehicles as clustered map markers. startMaps, which
 * CustomVehicleMapsTest reaches through onMapReady, wires a ClusterManager to the map and signs in
 * to Firebase with the username and password stored by the settings screen. Only after that
 * succeeds does it open a live Firestore query on "sistemi" filtered by the user's uid. Every
 * snapshot rebuilds the whole marker set, so the map follows the documents as they change.
 */
package it.pelranex;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Map;

public class CustomVehicleMaps extends MapsActivity {

    private ToastHandler mToastHandler = new ToastHandler(this);
    private Preferences mPrefer = new Preferences(this);
    /**
     * Created in startMaps, so it exists only once the map does; the snapshot listener reuses it
     * for every update.
     */
    private ClusterManager<MapsItem> mClusterManager;

    @Override
    protected void startMaps() {
        mClusterManager = new ClusterManager<>(this, getMap());
        // As both camera-idle and marker-click listener, the manager re-clusters after each pan or
        // zoom and handles taps on clusters and items.
        getMap().setOnCameraIdleListener(mClusterManager);
        getMap().setOnMarkerClickListener(mClusterManager);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The listener is tied to this activity, so the Tasks API delivers the result on the main
        // thread and drops it once the activity stops.
        mAuth.signInWithEmailAndPassword(mPrefer.get(Preferences.Map_Username), mPrefer.get(Preferences.Map_Password))
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        Log.w("PELRANEX-LOG", "signInWithYoucontrolusername:failure", task.getException());
                        mToastHandler.showToast("Autenticazione fallita", 50);
                        mToastHandler.showToast("Bisogna inserire i dati account sul menu impostazione", 50);
                        // The return keeps the query below from running, since that query needs
                        // getCurrentUser.
                        mAuth.signOut();
                        return;
                    }
                    FirebaseFirestore.getInstance().collection("sistemi")
                            .whereEqualTo("uid", mAuth.getCurrentUser().getUid())
                            .addSnapshotListener((value, e) -> {
                                if (e != null) {
                                    Log.i("PELRANEX-LOG", "Listen failed.", e);
                                    return;
                                }
                                // Each snapshot carries the full current result, not a delta, so
                                // old items are cleared first; without this every update would
                                // stack duplicate markers.
                                mClusterManager.clearItems();
                                for (DocumentSnapshot document : value.getDocuments()) {
                                    Map<String, Object> data = document.getData();
                                    // Coordinates pass through String.valueOf, so Double or
                                    // numeric string fields both parse, e.g. 45.46 becomes "45.46"
                                    // and back; an absent field becomes "null" and parseDouble
                                    // throws NumberFormatException.
                                    LatLng position = new LatLng(Double.parseDouble(String.valueOf(data.get(Preferences.Latitude))),
                                            Double.parseDouble(String.valueOf(data.get(Preferences.Longitude))));
                                    // The plate becomes the marker title, as CustomVehicleMapsTest
                                    // checks; an absent plate, state or speed shows as the text
                                    // "null".
                                    mClusterManager.addItem(new MapsItem(position, String.valueOf(data.get(Preferences.Targa)),
                                            String.valueOf(data.get("stato")), String.valueOf(data.get(Preferences.Speed)), R.drawable.auto));
                                }
                                // Items are only added above; cluster() recomputes and redraws
                                // once for the whole batch.
                                mClusterManager.cluster();
                            });
                });
    }
}
