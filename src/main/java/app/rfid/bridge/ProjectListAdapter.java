/*
 * Fills a list with rows that each show a project name and an icon, taking both from two parallel
 * arrays by position.
 */
package app.rfid.bridge;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.JOINRF.PSTK.R;

public class ProjectListAdapter extends ArrayAdapter {
    private final Context context;
    private final String[] iconUris;
    private final String[] names;

    /**
     * iconUris must be at least as long as names, because getView indexes both arrays with the
     * same position.
     */
    public ProjectListAdapter(Context context, String[] iconUris, String[] names) {
        super(context, R.layout.projectlistitem, names);
        this.context = context;
        this.iconUris = iconUris;
        this.names = names;
    }

    @Override
    public String getItem(int position) {
        return names[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        View rowView = inflater.inflate(R.layout.projectlistitem, parent, false);
        TextView proName = (TextView) rowView.findViewById(R.id.projectNameTextView);
        ImageView proIcon = (ImageView) rowView.findViewById(R.id.projectIconImageView);
        proName.setText(names[position]);
        // An empty string selects the default icon, and any other value is parsed as a URI; a null
        // entry throws a NullPointerException here.
        if (iconUris[position].equals("")) {
            proIcon.setImageResource(R.drawable.kapp_default_icon);
        } else {
            proIcon.setImageURI(Uri.parse(iconUris[position]));
        }
        return rowView;
    }
}
