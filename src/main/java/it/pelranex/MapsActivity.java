/*
 * Base for map screens. It sets the layout from getLayoutId, asks the R.id.map fragment for its
 * map on every resume, and hands the first GoogleMap to the subclass's startMaps, which reads it
 * later through getMap.
 */
package it.pelranex;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Objects;

public abstract class MapsActivity
        extends FragmentActivity
        implements OnMapReadyCallback {

    private GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMap();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // getMapAsync runs on every onResume, so later callbacks are ignored and startMaps runs
        // once per instance.
        if (mMap != null) {
            return;
        }
        mMap = googleMap;
        startMaps();
    }

    /**
     * requireNonNull throws if the layout has no R.id.map fragment, so a layout returned by an
     * overriding getLayoutId must contain one.
     */
    private void setUpMap() {
        ((SupportMapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.map))).getMapAsync(this);
    }

    protected int getLayoutId() {
        return R.layout.map;
    }

    protected GoogleMap getMap() {
        return mMap;
    }

    protected abstract void startMaps();

}
