/*
 * Runs CustomVehicleMaps against Firestore documents written by the test and a map renderer whose
 * calls Mockito records, so drawn markers are counted as addMarker invocations. showMap fixes the
 * visible region to almost the whole globe, opens the activity, hands it a GoogleMap over that
 * renderer and waits for clustering to finish drawing. One test shows that only the signed-in
 * account's vehicles become markers. The other shows that a wrong stored password ends in the two
 * failure toasts and no markers.
 */
package it.pelranex;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CustomVehicleMapsTest extends AppTest {

    /**
     * Deep stubs let the chained getProjection().getVisibleRegion() call be stubbed in one when(),
     * and they return non-null values for other chained calls.
     */
    private final IGoogleMapDelegate renderer = mock(IGoogleMapDelegate.class, RETURNS_DEEP_STUBS);

    /**
     * Writes a document in the shape CustomVehicleMaps reads: uid for the query filter, the plate,
     * latitude and longitude as doubles, speed and state.
     */
    private void vehicle(String id, String uid, String plate, double latitude, double longitude) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put(Preferences.Targa, plate);
        data.put(Preferences.Latitude, latitude);
        data.put(Preferences.Longitude, longitude);
        data.put(Preferences.Speed, 0);
        data.put("stato", "PARCHEGGIATO");
        FirebaseFirestore.getInstance().collection("sistemi").document(id).set(data);
    }

    private int markers() {
        // Counts every addMarker call, so a marker drawn again by a later render counts again.
        return (int) mockingDetails(renderer).getInvocations().stream()
                .filter(call -> call.getMethod().getName().equals("addMarker")).count();
    }

    /** Opens the map screen, hands it the renderer and waits for the clustering to draw what it found. */
    private void showMap(int expected) throws Exception {
        // Latitudes -80 to 80 and longitudes -179 to 179 enclose every test point, e.g. 45.46,
        // 9.19, so no vehicle is left off-screen.
        LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
        when(renderer.getProjection().getVisibleRegion()).thenReturn(new VisibleRegion(
                world.southwest, world.southwest, world.northeast, world.northeast, world));
        CustomVehicleMaps activity = Robolectric.buildActivity(CustomVehicleMaps.class).setup().get();
        activity.onMapReady(new GoogleMap(renderer));
        // Clustering draws asynchronously, so the loop idles and sleeps 50 ms up to 100 times,
        // about 5 s; with expected 0 it exits at once.
        for (int waited = 0; waited < 100 && markers() < expected; waited++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void showsTheAccountsVehiclesAsMarkers() throws Exception {
        String uid = account("mario@rossi.it", "segreta");
        prefs.set(Preferences.Map_Username, "mario@rossi.it");
        prefs.set(Preferences.Map_Password, "segreta");
        vehicle("a", uid, "AB123CD", 45.46, 9.19);
        vehicle("b", uid, "EF456GH", 41.90, 12.49);
        // This vehicle belongs to another account, so the uid filter must leave it off the map.
        vehicle("c", account("altro@rossi.it", "altra"), "ZZ999ZZ", 40.85, 14.27);

        showMap(2);
        ArgumentCaptor<MarkerOptions> options = ArgumentCaptor.forClass(MarkerOptions.class);
        verify(renderer, atLeast(2)).addMarker(options.capture());
        // Keyed by title, so repeated addMarker calls for one plate collapse; exactly two titles
        // must remain, each with its position.
        Map<String, LatLng> shown = new TreeMap<>();
        for (MarkerOptions marker : options.getAllValues()) {
            shown.put(marker.getTitle(), marker.getPosition());
        }
        assertEquals(2, shown.size());
        assertEquals(new LatLng(45.46, 9.19), shown.get("AB123CD"));
        assertEquals(new LatLng(41.90, 12.49), shown.get("EF456GH"));
    }

    @Test
    public void wrongStoredPasswordToasts() throws Exception {
        account("mario@rossi.it", "segreta");
        prefs.set(Preferences.Map_Username, "mario@rossi.it");
        prefs.set(Preferences.Map_Password, "sbagliata");
        showMap(0);
        assertToast("Autenticazione fallita");
        assertToast("Bisogna inserire i dati account sul menu impostazione");
        // With sign-in refused the query never starts, so no marker is drawn.
        verify(renderer, org.mockito.Mockito.never()).addMarker(any());
    }
}
