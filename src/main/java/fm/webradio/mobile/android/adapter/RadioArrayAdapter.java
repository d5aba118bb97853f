/*
 * Binds radios into list rows that show the name, the logo, an unavailable marker and an optional
 * favorite toggle. Rows are inflated once and reused through a ViewHolder stored in the row's tag.
 * getView then rebinds the text, visibility, logo and favorite listener for the radio at each
 * position. Favorite changes go through RadioHelper, and the icon is redrawn from the state the
 * radio reports.
 */
package fm.webradio.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.utils.BitmapsCache;

import java.util.List;

public class RadioArrayAdapter extends ArrayAdapter<Radio> {
	
    /**
     * Inflated as the row layout, not only passed to the superclass as the text view id.
     */
    private int textViewResourceId;
    /**
     * Stays false with the four-argument constructor, so the favorite button is shown.
     */
    private boolean hideFavoriteButton;

    public RadioArrayAdapter(Context context, int resource, int textViewResourceId, List<Radio> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }
    
    public RadioArrayAdapter(Context context, int resource, int textViewResourceId, List<Radio> objects, boolean hideFavoriteButton) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        this.hideFavoriteButton = hideFavoriteButton;
    }
    
    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        public TextView name;
        public ImageView logo;
        public ImageButton errorButton;
        public ImageButton favoriteButton;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	final Radio radio = this.getItem(position);
    	
    	ViewHolder holder = null;
    	
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.textViewResourceId, null);
            
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
            // Set only when the row is created, because the toast does not depend on which radio
            // the row shows.
            holder.errorButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Toast.makeText(getContext(), getContext().getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
        		}
        	});
            holder.favoriteButton = (ImageButton) convertView.findViewById(R.id.favorite);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        
        holder.name.setText(radio.getName());
        // state 2 marks an unavailable radio
        if (2 == radio.getState())
        	holder.errorButton.setVisibility(View.VISIBLE);
        else
        	holder.errorButton.setVisibility(View.GONE);
        
        BitmapsCache.displayImageInView(radio.getLogo(), holder.logo);
        
        // The favorite listener is replaced on each bind because it captures the current radio; a
        // reused row would otherwise toggle the radio it showed before.
        if (this.hideFavoriteButton) {
        	holder.favoriteButton.setVisibility(View.GONE);
        } else {
        	holder.favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
        	holder.favoriteButton.setOnClickListener(new ImageButton.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The icon is chosen from isFavorite read after the helper call, so it shows
        			// the state the radio reports once the change is applied.
        			if (radio.isFavorite())
        				RadioHelper.instance.removeFromFavorite(getContext(), radio);
        			else
        				RadioHelper.instance.addToFavorite(getContext(), radio);
        			
        			((ImageView)v).setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
        		}
        	});
        }
        
        return convertView;
    }

}
