/*
 * Turns a list of AppItem objects into list rows. getView reuses the recycled row when the list
 * offers one, or else inflates the layout given to the constructor, and then fills the row's icon,
 * title and description from the item at that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratedex.app.japhrases.R;

import java.util.ArrayList;

import model.AppItem;

/**
 * Binds each AppItem to a row of the given layout (app_item): icon, title and description.
 */
public class AppAdapter extends ArrayAdapter<AppItem> {
    private final int layoutRes;

    public AppAdapter(Context context, int layoutRes, ArrayList<AppItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the list.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        AppItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.appIcon)).setImageResource(item.getIconRes());
        ((TextView) row.findViewById(R.id.appTitle)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.appDescription)).setText(item.getDescription());
        return row;
    }
}
