/*
 * Shows access points as search results, one row per item, and passes a tapped item to an
 * ItemClickListener. setItems replaces the list and redraws it; the constructor starts with an
 * empty list, and a null list counts as zero rows. Each row shows an icon for the access point's
 * type and its title. Below that comes the address, then a bullet and the distance in kilometres,
 * with only the distance coloured black. A final line joins the city and country, and it is hidden
 * when both are empty.
 */
package com.pridevo.unifi.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevo.unifi.R;
import com.pridevo.unifi.domain.AccessPoint;
import com.pridevo.unifi.listener.ItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {

    /**
     * Held weakly so the adapter does not keep the listener alive.
     */
    private WeakReference<ItemClickListener<AccessPoint>> listenerRef;
    private List<AccessPoint> items;

    public SearchResultsAdapter(ItemClickListener<AccessPoint> listener) {
        this.listenerRef = new WeakReference<ItemClickListener<AccessPoint>>(listener);
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void setItems(List<AccessPoint> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        AccessPoint accessPoint = this.items.get(position);

        holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), accessPoint.getTypeDrawable()));
        holder.titleView.setText(accessPoint.getTitle());

        // Divides by 1000 to turn the distance into kilometres, so 2300 becomes "2.3 km". The
        // default locale decides the decimal separator.
        String distanceSt = String.format(Locale.getDefault(), "%.1f km", accessPoint.getDistance() / 1000.0);
        // The address length plus 3 skips the space, bullet and space separator. Example: an
        // address of 7 characters puts the distance at index 10.
        int boldStart = accessPoint.getAddress().length() + 3;

        /****************** Create a SpannableString from a formatted string *************/
        SpannableString text = new SpannableString(accessPoint.getAddress() + " \u2022 " + distanceSt);
        // The span runs from boldStart to the end of the text, so it covers exactly the distance
        // string.
        text.setSpan(new ForegroundColorSpan(Color.BLACK), boldStart, boldStart + distanceSt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.addressView.setText(text);

        holder.cityView.setText(accessPoint.getCity());

        // Builds "city, country" and adds the comma only when both parts are present; a country
        // alone, such as "France", gives "France".
        StringBuilder locationSt = new StringBuilder();
        if (!TextUtils.isEmpty(accessPoint.getCity())) {
            locationSt.append(accessPoint.getCity());
        }
        if (!TextUtils.isEmpty(accessPoint.getCountryName())) {
            if (locationSt.length() > 0) {
                locationSt.append(", ");
            }
            locationSt.append(accessPoint.getCountryName());
        }

        if (!TextUtils.isEmpty(locationSt.toString())) {
            holder.cityView.setText(locationSt.toString());
            holder.cityView.setVisibility(View.VISIBLE);
        } else {
            // Setting GONE here matters because holders are recycled, and a row that once showed a
            // city would otherwise stay visible.
            holder.cityView.setVisibility(View.GONE);
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View simpleView = inflater.inflate(R.layout.item_search_simple, parent, false);
        return new ResultViewHolder(simpleView);
    }

    /**
     * An inner class so onClick can read the adapter's items and listenerRef.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView addressView;
        public TextView cityView;
        ImageView iconView;

        //simple views
        ResultViewHolder(View itemView) {
            super(itemView);

            this.iconView = (ImageView)itemView.findViewById(R.id.placeIcon);
            this.titleView = (TextView)itemView.findViewById(R.id.titleTextView);
            this.addressView = (TextView)itemView.findViewById(R.id.addressTextView);
            this.cityView = (TextView)itemView.findViewById(R.id.cityTextView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer tied to the current data, so the tap is
            // dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AccessPoint accessPoint = items.get(position);

            listenerRef.get().onItemClicked(accessPoint);
        }
    }
}
