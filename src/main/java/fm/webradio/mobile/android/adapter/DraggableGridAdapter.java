/*
 * Shows favorite radios as a grid of name-and-logo cells and lets the drag-drop manager reorder
 * them. Every read (count, stable id, bound radio) goes through the RadioDataProvider by position,
 * so the provider is the only state the grid and its owner share. setItems refills it, and
 * onMoveItem rewrites its order during a drag, by moving or swapping depending on setItemMoveMode,
 * then tells the view what changed. A tap on a cell gives haptic feedback and passes that cell's
 * radio to the favorites listener.
 */
package fm.webradio.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.fragment.RadiosFavoritesFragment;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.utils.BitmapsCache;

import java.util.List;

/**
 * Grid of favorite radios that can be reordered by drag; the order lives in the data provider.
 */
public class DraggableGridAdapter extends RecyclerView.Adapter<DraggableGridAdapter.RadioViewHolder>
        implements DraggableItemAdapter<DraggableGridAdapter.RadioViewHolder> {

    private final RadiosFavoritesFragment.RadiosFavoritesListener mListener;
    private final RadioDataProvider mProvider;
    /**
     * Picks the branch in onMoveItem; it starts as a plain move until setItemMoveMode changes it.
     */
    private int mItemMoveMode = RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT;

    /**
     * Finds the name and logo views once per inflated cell, so binding only sets their contents;
     * the draggable base class lets the drag manager track the cell's drag state.
     */
    static class RadioViewHolder extends AbstractDraggableItemViewHolder {

        protected TextView name;
        protected ImageView logo;

        public RadioViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.logo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }

    public DraggableGridAdapter(RadiosFavoritesFragment.RadiosFavoritesListener listener, RadioDataProvider dataProvider) {
        mListener = listener;
        mProvider = dataProvider;
        // Stable ids are the radio numbers, which the drag manager needs.
        setHasStableIds(true);
    }

    /**
     * RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT moves the item, ITEM_MOVE_MODE_SWAP
     * swaps it with the target; the drag manager must use the same mode.
     */
    public void setItemMoveMode(int itemMoveMode) {
        mItemMoveMode = itemMoveMode;
    }

    /**
     * Refills the same provider, so the owner reading it sees the new radios.
     */
    public void setItems(List<Radio> radios) {
        // Clearing first makes a second call replace the list rather than append to it.
        mProvider.removeItems();
        for (Radio radio : radios) {
            // Entries are added in list order, so grid position i holds radios.get(i) until a drag
            // changes it.
            mProvider.getData().add(new RadioDataProvider.Data<>(radio.getNumber(), 0, radio, 0));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the provider entry, so it moves with the item when its position
        // changes.
        return mProvider.getItem(position).getId();
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.a_radio_grid_item, parent, false);
        return new RadioViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RadioViewHolder holder, int position) {
        // Final, so the click listener below keeps the radio bound now; the listener is replaced
        // on every bind, so a recycled cell reports its current radio.
        final Radio radio = mProvider.getItem(position).getObject();

        holder.name.setText(radio.getName());
        BitmapsCache.displayImageInView(radio.getLogo(), holder.logo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                mListener.onRadioItemClickInFavoritesFragment(radio);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Moving from 0 to 3 shifts the items at 1 to 3 up by one, which notifyItemMoved describes
        // exactly.
        if (mItemMoveMode == RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT) {
            mProvider.moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } else {
            // A swap changes two positions at once, which a single move notification can't
            // describe, so the whole grid is redrawn.
            mProvider.swapItem(fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCheckCanStartDrag(RadioViewHolder holder, int position, int x, int y) {
        // A drag may start on any cell, from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RadioViewHolder holder, int position) {
        // No range is returned, so the drag is not limited to a part of the grid.
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop position is accepted.
        return true;
    }
}
