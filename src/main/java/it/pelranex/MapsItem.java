/*
 * Immutable map marker for the clustering library; position, title (name) and snippet are served
 * through ClusterItem, and picture and state are kept as public fields.
 */
package it.pelranex;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapsItem implements ClusterItem {
    private final LatLng mPosition;
    public final String name;
    public final String snippet;
    public final int picture;
    public final String state;

    /**
     * The order is position, name, state, snippet, picture; state and snippet are both Strings, so
     * swapping them still compiles.
     */
    public MapsItem(LatLng position, String name, String state, String snippet,int picture) {

        this.name = name;
        this.picture = picture;
        this.mPosition = position;
        this.state = state;
        this.snippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }
}
