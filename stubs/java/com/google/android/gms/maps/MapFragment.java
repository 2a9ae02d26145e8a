/* Stand-in for Google Play services' MapFragment: a framework fragment showing one stand-in MapView. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    /** The map, once the view exists. */
    public final GoogleMap getMap() {
        return mapView != null ? mapView.getMap() : null;
    }
}
