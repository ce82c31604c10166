package com.galnotor.pasajero.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * El mapa dentro de un TouchableWrapper, para saber cuándo el usuario lo movió.
 */
public class MySupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableWrapper touchView = new TouchableWrapper(getActivity());
        touchView.addView(mapView);
        return touchView;
    }
}
