/*
 * Shows radios in a RecyclerView with drag-to-reorder, name filtering, one highlighted selection
 * and click callbacks. mRadios is the list on screen and mOriginalValues is the snapshot that
 * filtering searches; filter results replace mRadios. The selection is held as a position, so each
 * step that changes order or content (onMoveItem, publishResults, setSelection) recomputes it from
 * the selected radio. Row clicks and favorite toggles are passed to the listener given at
 * construction.
 */
package fm.webradio.mobile.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RadioRecylerAdapter extends RecyclerView.Adapter<RadioRecylerAdapter.RadioViewHolder> implements  DraggableItemAdapter<RadioRecylerAdapter.RadioViewHolder>, Filterable {

    private final RadioFilter mFilter;
    /**
     * RecyclerView.NO_POSITION, which is -1, means no row is selected; onBindViewHolder highlights
     * only the row whose position equals this.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final LayoutInflater mInflater;
    private final DisplayImageOptions mDisplayImageOptions;
    private List<Radio> mRadios;
    private List<Radio> mOriginalValues; // Original Values
    private final Context mContext;
    /**
     * Must be non-null, since both the row click handler and the favorite click handler call it
     * without a check.
     */
    private RadioArrayAdapterListener mRadioArrayAdapterListener;

    static class RadioViewHolder extends AbstractDraggableItemViewHolder {

        protected TextView name;
        protected ImageView logo;
        protected ImageButton errorButton;
        protected ImageButton favoriteButton;
        protected View rootView;

        public RadioViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.logo = (ImageView) itemView.findViewById(R.id.logo);
            this.errorButton = (ImageButton) itemView.findViewById(R.id.error);
            this.favoriteButton = (ImageButton) itemView.findViewById(R.id.favorite);
        }

    }

    public RadioRecylerAdapter(Context context, List<Radio> radios, RadioArrayAdapterListener radioArrayAdapterListener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mRadios = radios;
        // Copy taken now; clear drops it, so the next filtering searches the refilled list.
        this.mOriginalValues = new ArrayList<Radio>();
        this.mOriginalValues.addAll(mRadios);
        this.mRadioArrayAdapterListener = radioArrayAdapterListener;

        // Logos show the headphone image while loading, for an empty URI and on failure, and are
        // cached in memory and on disk in the 16-bit RGB_565 format.
        this.mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_headphone)
                .showImageForEmptyUri(R.drawable.img_headphone)
                .showImageOnFail(R.drawable.img_headphone)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mFilter = new RadioFilter();
        // With stable ids, the radio ids from getItemId should differ between entries of the shown
        // list.
        setHasStableIds(true);
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.a_radio_list_item, parent, false);
        return new RadioViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RadioViewHolder holder, int position) {
        final Radio radio = mRadios.get(position);

        holder.name.setText(radio.getName());
        // state 2 marks an unavailable radio
        if (2 == radio.getState()) {
            holder.errorButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.errorButton.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(radio.getLogo(), holder.logo, mDisplayImageOptions);

        // Listeners are set on every bind because holders are recycled and each closure captures
        // the radio at this position.
        holder.errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, mContext.getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
            }
        });

        holder.favoriteButton.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
        holder.favoriteButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio.isFavorite())
                    RadioHelper.instance.removeFromFavorite(mContext, radio);
                else
                    RadioHelper.instance.addToFavorite(mContext, radio);

                ((ImageView)v).setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_off);
                // Runs after the icon has been redrawn from the radio's updated favorite state.
                mRadioArrayAdapterListener.onRadioFavoriteClick(radio);
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                mRadioArrayAdapterListener.onRadioClick(radio);
            }
        });

        // Rows are reused, so the selected state must be set both ways, not only when it is true.
        holder.rootView.setSelected(selectedPosition == position);
    }

    @Override
    public long getItemId(int position) {
        return mRadios.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mRadios.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // The selected radio is captured before the move so its new index can be found afterwards.
        // Example: with A,B,C,D and C selected at 2, moving 0 to 3 gives B,C,D,A, so rows 2 and 1
        // are redrawn and selectedPosition becomes 1.
        Radio selectedItem = null;
        if (selectedPosition != RecyclerView.NO_POSITION)
            selectedItem = mRadios.get(selectedPosition);

        Radio movedItem = mRadios.remove(fromPosition);
        mRadios.add(toPosition, movedItem);
        notifyItemMoved(fromPosition, toPosition);

        if (selectedItem != null) {
            // indexOf finds the first entry equal to the selected radio.
            int newSelectedItemPostion = mRadios.indexOf(selectedItem);
            notifyItemChanged(selectedPosition);
            selectedPosition = newSelectedItemPostion;
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Any row can be dragged from any touch point, and onCheckCanDrop below accepts any drop
     * position.
     */
    @Override
    public boolean onCheckCanStartDrag(RadioViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RadioViewHolder holder, int position) {
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    class RadioFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Runs on the Filter's worker thread; its results reach mRadios only in
            // publishResults, which runs on the UI thread.
            FilterResults results = new FilterResults();
            final List<Radio> FilteredArrList = new ArrayList<Radio>();

            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<Radio>(mRadios);
            }

            if (constraint == null || constraint.length() == 0) {
                results.count = mOriginalValues.size();
                // An empty query returns the snapshot list itself, so afterwards mRadios and
                // mOriginalValues are the same object and add changes both.
                results.values = mOriginalValues;
            } else {
                // The query and the names are lowercased with the default locale and matched as
                // substrings, so the query "Jazz" becomes "jazz" and matches a radio named "Night
                // Jazz Hour".
                Locale locale = Locale.getDefault();
                constraint = constraint.toString().toLowerCase(locale);
                for (int i = 0; i < mOriginalValues.size(); i++) {
                    Radio model = mOriginalValues.get(i);
                    // getName must not return null, or the toLowerCase call throws.
                    String data = model.getName();
                    if (data.toLowerCase(locale).contains(constraint.toString())) {
                        FilteredArrList.add(model);
                    }
                }

                results.count = FilteredArrList.size();
                results.values = FilteredArrList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the shown list with the filter result, so later clear and add calls edit
            // that result list. The selection follows its radio, and is dropped if it is not shown.
            Radio selectedItem = selectedPosition >= 0 && selectedPosition < mRadios.size() ? mRadios.get(selectedPosition) : null;
            mRadios = (ArrayList<Radio>) filterResults.values;
            // indexOf gives -1, equal to NO_POSITION, when the selected radio is not in the result
            // or nothing was selected.
            selectedPosition = mRadios.indexOf(selectedItem);
            notifyDataSetChanged();
        }
    }

    public List<Radio> getData() {
        // Returns the live list, so edits made by callers change what the adapter shows.
        return mRadios;
    }

    /**
     * Neither clear nor add notifies the RecyclerView, so callers must call a notify method after
     * editing.
     */
    public void clear() {
        mRadios.clear();
        mOriginalValues = null;
    }

    public void add(Radio radio) {
        // Appends only to the shown list. A snapshot that clear has not dropped does not see the
        // radio, unless mRadios is that same snapshot after an empty-query filter.
        mRadios.add(radio);
    }

    public void setSelection(final Radio radio) {
        // A radio not in the shown list gives -1, which leaves no row selected; the old and new
        // rows are redrawn to move the highlight.
        final int newPosition = mRadios.indexOf(radio);
        notifyItemChanged(selectedPosition);
        selectedPosition = newPosition;
        notifyItemChanged(selectedPosition);
    }

    public interface RadioArrayAdapterListener {
        void onRadioClick(Radio radio);

        void onRadioFavoriteClick(Radio radio);
    }

}
