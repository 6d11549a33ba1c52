/*
 * Stand-in for Google Play services' maps (no served package has this API): a fragment whose view
 * tells its map the size it is laid out at; it draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity().getResources().getDisplayMetrics().density);
        return new FrameLayout(getActivity()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                map.setSize(w, h);
            }
        };
    }

    /**
     * Null until the fragment's view exists.
     */
    public GoogleMap getMap() {
        return map;
    }
}
