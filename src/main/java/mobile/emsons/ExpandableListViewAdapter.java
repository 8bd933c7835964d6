/*
 * Backs a two-level expandable menu with a list of heading strings and a map from each heading's
 * text to its sub-entry strings, both given by the caller and read on every call. Group lookups
 * index the heading list. Child lookups first fetch the heading text, then index the list stored
 * under it. Both row kinds inflate the same navigation row layout and show one of its two text
 * views while hiding the other, so a recycled row can switch between heading and sub-entry use.
 */
package mobile.emsons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    ExpandableListView expandableListView;
    /**
     * Order here fixes group positions, and each entry must also be a key in the sub-heading map,
     * or child lookups for it fail.
     */
    private List<String> ListHeading;
    private HashMap<String, List<String>> ListSubHeading;

    private Context context;

    public ExpandableListViewAdapter(Context context, List<String> ListHeading, HashMap<String, List<String>> ListSubHeading, ExpandableListView expandableListView) {
        this.context = context;
        this.ListHeading = ListHeading;
        this.ListSubHeading = ListSubHeading;
        this.expandableListView = expandableListView;
    }


    @Override
    public int getGroupCount() {
        return this.ListHeading.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Position 12 reports no children; any other position counts the list stored under its
        // heading, so a heading mapped to {"-"} counts one child, which getChildView then hides.
        if (groupPosition != 12) {
            return this.ListSubHeading.get(this.ListHeading.get(groupPosition)).size();
        }else {
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.ListHeading.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.ListSubHeading.get(this.ListHeading.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids repeat across groups, since each group's first child is 0, and hasStableIds below
        // reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headingName = (String) getGroup(groupPosition);


        // Only a fresh row is inflated; a recycled row is reused as is, so both text views'
        // visibility is set on every call below.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.row_navigation_view,
                    null);
        }

        TextView MenuName = (TextView) convertView
                .findViewById(R.id.MenuNames);

        TextView SubMenuNames = (TextView) convertView
                .findViewById(R.id.subMenuNames);

        MenuName.setVisibility(View.VISIBLE);
        SubMenuNames.setVisibility(View.GONE);
        MenuName.setText(headingName);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final String ChildName = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.row_navigation_view,
                    null);
        }


        TextView MenuName = (TextView) convertView
                .findViewById(R.id.MenuNames);

        TextView SubMenuNames = (TextView) convertView
                .findViewById(R.id.subMenuNames);

        // Hides the heading text that a recycled heading row may still show.
        MenuName.setVisibility(View.GONE);

            // "-" marks a heading without sub entries
            if (ChildName.equals("-")) {
                SubMenuNames.setVisibility(View.GONE);
            } else {

                SubMenuNames.setText(ChildName);
                SubMenuNames.setVisibility(View.VISIBLE);
            }



        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
