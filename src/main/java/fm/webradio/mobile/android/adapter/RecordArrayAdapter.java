/*
 * Fills each row of a record list with the record name, its start time in the app's display format
 * and its radio's logo. A row view is inflated only when the list offers none to reuse; its three
 * child views are looked up once and kept as the view's tag.
 */
package fm.webradio.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.utils.BitmapsCache;
import fm.webradio.mobile.android.utils.IConstants;

import java.util.List;

/**
 * List adapter for records (radio logo, name and start time) that reuses row views through a
 * ViewHolder stored as the view tag.
 */
public class RecordArrayAdapter extends ArrayAdapter<Record> {

    /**
     * Layout inflated for each new row; the same id also goes to ArrayAdapter as the text view id.
     */
    private int textViewResourceId;

    public RecordArrayAdapter(Context context, int resource, int textViewResourceId, List<Record> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    private class ViewHolder {
        public TextView name;
        public TextView startTime;
        public ImageView logo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Record record = this.getItem(position);

        ViewHolder holder = null;

        if (convertView == null) {
            // Like RadioArrayAdapter, the layout is the one passed as textViewResourceId.
            convertView = LayoutInflater.from(getContext()).inflate(this.textViewResourceId, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.startTime = (TextView) convertView.findViewById(R.id.time);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);

            convertView.setTag(holder);
        } else {
            // A reused view still carries the holder set when it was inflated, so no lookups are
            // needed.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(record.getName());
        holder.startTime.setText(IConstants.DISPLAY_DATE_FORMATTER.format(record.getStartTime()));
        // Reads the logo through the record's radio, so every shown record needs a radio set.
        BitmapsCache.displayImageInView(record.getRadio().getLogo(), holder.logo);

        return convertView;
    }

}
