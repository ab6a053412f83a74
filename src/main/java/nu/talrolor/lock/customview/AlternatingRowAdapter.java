/*
 * An ArrayAdapter of strings whose drop-down rows alternate between two shades of grey. addAll
 * keeps the array it is given, and getDropDownView takes each row's text from that array by
 * position, so addAll has to be called before the list opens.
 */
package nu.talrolor.lock.customview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import nu.talrolor.lock.R;

public class AlternatingRowAdapter extends ArrayAdapter<String> {

    /**
     * Stays null until addAll runs, and getDropDownView indexes it without a check.
     */
    private String[] items = null;

    public AlternatingRowAdapter(final Context context, final int viewResource) {
        super(context, viewResource);
    }

    @Override
    public void addAll(String[] items) {
        this.items = items;
        super.addAll(items);
    }

    @Override
    public View getDropDownView(final int position,
                                final View convertView,
                                final ViewGroup parent) {

        TextView view;
        if (convertView == null) {
            view = (TextView) View.inflate(getContext(),R.layout.spinner_item,null);
        } else {
            view = (TextView) convertView;
        }
        // The text comes from the stored array, not from getItem, so that array and the adapter's
        // contents must line up by position.
        view.setText(items[position]);

        // Use the position to differentiate between the rows.
        if (position % 2 == 0) {
            view.setBackgroundColor(Color.LTGRAY);
        } else {
            // Even rows are LTGRAY and odd rows the lighter rgb(230,230,230), so positions 0, 1, 2
            // give dark, light, dark.
            view.setBackgroundColor(Color.rgb(230,230,230));
        }
        // Single-line mode is turned off in a posted runnable, which runs on the UI thread after
        // this method has returned the row.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setSingleLine(false);
            }
        });
        return view;
    }
}
