/*
 * Backs a ListView with strings and narrows them by a case-insensitive substring search. allRows
 * is the full set, kept by reference. rows is the visible subset that getCount, getItem and
 * getView read, and filter rebuilds rows from allRows and tells the list to redraw.
 */
package myassets.abb.com.matrixcodescanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the rows that match the last filter text. The list it was given is left as it is.
 */
public class ListViewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> allRows;
    /**
     * Starts as a copy of every row, so the list shows everything before the first filter call.
     */
    private final ArrayList<String> rows = new ArrayList<>();

    public ListViewAdapter(Context context, ArrayList<String> allRows) {
        this.inflater = LayoutInflater.from(context);
        this.allRows = allRows;
        this.rows.addAll(allRows);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the filtered order, not the full list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view when one is given; the root of the list_view_1 layout must be a
        // TextView for this cast to work.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_view_1, parent, false));
        view.setText(rows.get(position));
        return view;
    }

    /**
     * Keeps the rows that contain the text, ignoring case; an empty text keeps all rows.
     */
    public void filter(String text) {
        // Both sides are lowercased with the same locale, so "DRIVE" becomes "drive" and matches
        // "Low Voltage Drives".
        String query = text.toLowerCase(Locale.getDefault());
        rows.clear();
        for (String row : allRows) {
            if (row.toLowerCase(Locale.getDefault()).contains(query)) {
                rows.add(row);
            }
        }
        // Without this the ListView keeps its old count and rows.
        notifyDataSetChanged();
    }
}
