/*
 * Lists the Wi-Fi networks that pass isIpassNetwork in a HotspotListAdapter and shows an
 * empty-state view when none qualify. It loads the current networks once when its view is created.
 * After that it gets updates through a networks listener registered in onResume and removed in
 * onPause, so updates arrive only while the fragment is resumed. Taps on a row's toggle come back
 * through onItemClicked, which connects or disconnects through the connection manager and first
 * asks for confirmation when the signal is at the lowest UI level. Connection manager failures are
 * recorded to Crashlytics and not shown to the user.
 */
package com.pridevo.unifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.AppServices;
import app.network.ConnectionException;
import app.autoconnect.ConnectionManager;
import app.autoconnect.NetworkInfo2;
import app.autoconnect.WifiNetwork;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridevo.unifi.R;
import com.pridevo.unifi.adapter.HotspotListAdapter;

import java.util.ArrayList;

public class HotspotListFragment extends Fragment implements HotspotListAdapter.HotspotClickListener {

    private HotspotListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created once in onCreateView and reused, so the instance that was registered is the same one
     * that is removed.
     */
    private ConnectionManager.NetworksListener networksListener;
    private View emptyView;

    private void unregisterListener() {
        if (networksListener != null) {
            // Every exception is caught and recorded, so pausing cannot fail because of the
            // connection manager.
            try {
                AppServices.getConnectionManager().removeNetworksListener(networksListener);
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotspot_list, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.listView);
        this.emptyView = view.findViewById(R.id.noHotspotsTextView);
        // The fragment is the click listener; the adapter holds it only weakly, while the fragment
        // holds the adapter strongly.
        this.adapter = new HotspotListAdapter(this);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(adapter);
        // The throwable argument is ignored, and a null info from the manager clears the list
        // through updateNetworks.
        this.networksListener = (networkInfo2, throwable) -> {
            updateNetworks(networkInfo2);
        };

        try {
            // An initial snapshot, so the list is filled before the first listener callback
            // arrives.
            NetworkInfo2 info = AppServices.getConnectionManager().getNetworks();

            updateNetworks(info);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        return view;
    }

    @Override
    public void onItemClicked(WifiNetwork network, boolean isConnected) {
        try {
            if (!isConnected) {
                // At level 0 the network is connected only if the positive button is pressed; the
                // cancel button does nothing.
                if (network.getUiSignalLevel() == 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.hotspot_connect_low_signal_title);
                    alertDialogBuilder.setMessage(R.string.hotspot_connect_low_signal_message);
                    alertDialogBuilder.setNegativeButton(R.string.hotspot_connect_low_signal_cancel, null);
                    alertDialogBuilder.setPositiveButton(R.string.hotspot_connect_low_signal_connect, (dialog, which) -> {
                        try {
                            AppServices.getConnectionManager().connect(network);
                        } catch (ConnectionException connectionException) {
                            FirebaseCrashlytics.getInstance().recordException(connectionException);
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    AppServices.getConnectionManager().connect(network);
                }
            } else {
                // Reached when the row's network equals the adapter's connected network, so the
                // toggle acts as a disconnect.
                AppServices.getConnectionManager().disconnect(network);
            }

            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } catch (ConnectionException connectionException) {
            FirebaseCrashlytics.getInstance().recordException(connectionException);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume, which keeps updates from
        // reaching a paused fragment.
        unregisterListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerListener();
    }

    private void registerListener() {
        try {
            AppServices.getConnectionManager().registerNetworksListener(networksListener);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void updateNetworks(NetworkInfo2 networkInfo2) {
        ArrayList<WifiNetwork> allNetworks = null;
        WifiNetwork activeNetwork = null;
        // A null info, a null list or an empty list all leave allNetworks null, which clears the
        // adapter below.
        if (networkInfo2 != null && networkInfo2.getNetworkList() != null && !networkInfo2.getNetworkList().isEmpty()) {
            allNetworks = new ArrayList<>(networkInfo2.getNetworkList().size());
            // The active network goes first in the list and is marked as connected only when it is
            // a WifiNetwork that passes the same isIpassNetwork filter as the rest.
            if (networkInfo2.getActiveNetwork() != null && networkInfo2.getActiveNetwork() instanceof WifiNetwork) {
                WifiNetwork connectedNetwork = (WifiNetwork) networkInfo2.getActiveNetwork();
                if (connectedNetwork.isIpassNetwork()) {
                    allNetworks.add(connectedNetwork);
                    activeNetwork = connectedNetwork;
                }
            }

            for (WifiNetwork network : networkInfo2.getNetworkList()) {
                if (network.isIpassNetwork()) {
                    allNetworks.add(network);
                }
            }
        }

        // Also covers a non-empty scan in which no network passes the filter.
        if (allNetworks == null || allNetworks.isEmpty()) {
            adapter.clear();
            setEmpty(true);
        } else {
            // activeNetwork may be null here, in which case the header shows the not-connected
            // status.
            adapter.setNetworkInfo(activeNetwork, allNetworks);
            setEmpty(false);
        }
    }

    private void setEmpty(boolean isEmpty) {
        this.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
