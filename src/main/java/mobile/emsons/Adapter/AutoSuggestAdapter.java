/*
 * Supplies string suggestions to a list or dropdown view from a private list that callers replace
 * wholesale through setData. Its count and items come from that list, and its filter hands back
 * the whole list for any non-null text, then tells the view to redraw or invalidate.
 */
package mobile.emsons.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {
    private List<String> mlistData = new ArrayList<>();

    public AutoSuggestAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    /**
     * Replacing in place keeps the same list object that the filter passes back as its results.
     */
    public void setData(List<String> list) {
        mlistData.clear();
        mlistData.addAll(list);
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return mlistData.get(position);
    }

    public String getObject(int position) {
        return mlistData.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {

        Filter myfilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filteredResults = new FilterResults();
                if (constraint != null) {

                    filteredResults.values = mlistData;
                    filteredResults.count = mlistData.size();
                }
                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero items, from a null constraint or an empty list, invalidate the view instead
                // of refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return myfilter;
    }

}
