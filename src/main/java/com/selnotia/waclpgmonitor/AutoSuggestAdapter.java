/*
 * Keeps a list of suggestion strings, set by the caller through setData, and serves it to a
 * drop-down. Its filter passes that list through unchanged for any typed text. publishResults
 * redraws the drop-down when the list has entries and invalidates it when the list is empty.
 */
package com.selnotia.waclpgmonitor;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down adapter of the site search: shows the server's suggestions as they are, since the
 * server has already matched them to the typed text.
 */
public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * This list is the adapter's only data. super is given no objects, so getCount, getItem and
     * getObject all read this list instead of the ArrayAdapter's own storage.
     */
    private final List<String> mlistData = new ArrayList<>();

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Replaces the contents in place without notifying the view; the redraw comes later from
     * publishResults.
     */
    public void setData(List<String> list) {
        mlistData.clear();
        mlistData.addAll(list);
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Override
    public String getItem(int position) {
        return mlistData.get(position);
    }

    public String getObject(int position) {
        return mlistData.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Hands over the live list, not a copy, so the count and values are those of the
                // last setData call.
                filterResults.values = mlistData;
                filterResults.count = mlistData.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        };
    }
}
