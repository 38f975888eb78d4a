/*
 * Feeds a RecyclerView with one header row followed by one row per Wi-Fi network, and reports taps
 * on a row's connect toggle to a listener. Data arrives through setNetworkInfo or is dropped
 * through clear, and both replace everything and redraw the whole list. Position 0 is always the
 * header, bound with the connected network, and each later position maps to the networks entry at
 * position minus 1. The connected network is shared by the header and every row: each row compares
 * its own network with it by equals to choose connect or disconnect styling and to tell the
 * listener which action applies.
 */
package com.pridevo.unifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.autoconnect.WifiNetwork;

import com.pridevo.unifi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class HotspotListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HotspotClickListener {
        void onItemClicked(WifiNetwork network, boolean isConnected);
    }

    /**
     * Held weakly so the adapter does not keep the listener alive; once it has been collected,
     * toggle taps are ignored.
     */
    private WeakReference<HotspotClickListener> listener;
    /**
     * Null means no data at all, so getItemCount returns 0 and not even the header is shown.
     */
    private List<WifiNetwork> networks;
    private WifiNetwork connectedNetwork;

    public HotspotListAdapter (HotspotClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void clear() {
        this.connectedNetwork = null;
        this.networks = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (this.networks == null) return 0;

        // The extra row is the header at position 0, so an empty but non-null list still gives a
        // count of 1 and shows only the header.
        return networks.size() + 1; // header
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == 0) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.bind(this.connectedNetwork);
        } else if (itemViewType == 1) {
            // Example: position 3 reads networks index 2, since index 0 of the list sits below the
            // header.
            WifiNetwork network = this.networks.get(toNetworkPosition(position));
            HotspotViewHolder holder = (HotspotViewHolder) viewHolder;
            holder.bind(network);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View headerView;
        View listView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            headerView = inflater.inflate(R.layout.item_hotspots_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            listView = inflater.inflate(R.layout.item_hotspot, parent, false);
            return new HotspotViewHolder(listView);
        }
    }

    public void setNetworkInfo(WifiNetwork connectedNetwork, List<WifiNetwork> networks) {
        this.connectedNetwork = connectedNetwork;
        this.networks = networks;
        notifyDataSetChanged();
    }

    private boolean isConnected(WifiNetwork network) {
        // The null check comes first, so with no connected network every row offers the connect
        // action.
        return (this.connectedNetwork != null && this.connectedNetwork.equals(network));
    }

    private int toNetworkPosition(int position) {
        return position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a network row; onCreateViewHolder and onBindViewHolder
        // switch on these same values.
        return position == 0 ? 0 : 1;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView statusView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            this.titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            this.statusView = (TextView) itemView.findViewById(R.id.statusTextView);
        }

        void bind(WifiNetwork connectedNetwork) {
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), connectedNetwork != null ? R.color.color_green : R.color.text_login_medium));
            statusView.setText(connectedNetwork != null ? R.string.hotspot_status_connected : R.string.hotspot_status_not_connected);
        }
    }

    /**
     * Declared as an inner class, not static, so the click handler can reach the adapter's
     * networks, listener and isConnected.
     */
    private class HotspotViewHolder extends RecyclerView.ViewHolder {
        /**
         * Indexed by the signal level 0 to 2 computed in bind, so the order runs from weakest to
         * strongest.
         */
        private final int[] signalIcons = new int[] {R.drawable.ic_signal_poor, R.drawable.ic_signal_good, R.drawable.ic_signal_excelent};
        private String[] signalLabels;
        TextView nameView;
        TextView signalView;
        TextView connectToggle;

        HotspotViewHolder(View itemView) {
            super(itemView);

            this.nameView = (TextView)itemView.findViewById(R.id.nameTextView);
            this.signalView = (TextView)itemView.findViewById(R.id.signalTextView);
            this.connectToggle = (TextView)itemView.findViewById(R.id.connectToggleTextView);

            this.signalLabels = itemView.getContext().getResources().getStringArray(R.array.hotspot_signal_strength_values);
            this.connectToggle.setOnClickListener(view -> {
                // The position is read at click time rather than captured at bind time, because
                // holders are reused; NO_POSITION means the row is no longer in the laid-out data.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                if (listener.get() == null) return;

                WifiNetwork network = networks.get(toNetworkPosition(position));
                listener.get().onItemClicked(network, isConnected(network));
            });
        }

        void bind(WifiNetwork network) {
            Context context = itemView.getContext();

            this.nameView.setText(network.getSsid());
            // Maps the network's signal value into three buckets, 0, 1 or 2, which index both
            // signalLabels and signalIcons, so the label array needs at least three entries.
            int signalLevel = WifiManager.calculateSignalLevel(network.getSignalLevel(), 3);
            String signalSt = context.getString(R.string.hotspot_signal_strength, this.signalLabels[signalLevel]);
            this.signalView.setText(signalSt);
            this.signalView.setCompoundDrawablesWithIntrinsicBounds(this.signalIcons[signalLevel], 0, 0, 0);

            boolean connected = isConnected(network);
            this.connectToggle.setText(connected ? R.string.hotspot_action_disconnect : R.string.hotspot_action_connect);
            // Connected rows get dark text on the round red background, and other rows white text
            // on the pink-red gradient.
            this.connectToggle.setTextColor(connected ? ContextCompat.getColor(this.connectToggle.getContext(), R.color.text_dark) : Color.WHITE);
            this.connectToggle.setBackgroundResource(connected ? R.drawable.bg_round_red : R.drawable.gradient_pink_red);
        }
    }

}
