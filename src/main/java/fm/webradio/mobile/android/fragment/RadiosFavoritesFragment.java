/*
 * Shows the favorite radios in a grid with a message when there are none, and lets the user
 * reorder them by long-press drag in swap mode. The favorites from MainApplication are wrapped in
 * a RadioDataProvider, read by a DraggableGridAdapter that the drag manager wraps in turn. The
 * number of columns comes from a shared preference, and a change to it resizes the grid that is
 * already showing. The start and end of a drag are reported to the hosting activity, and each drop
 * writes the provider's order into the radios' positions. onDestroyView releases the drag manager,
 * the adapter wrappers and the preference listener that onCreateView set up.
 */
package fm.webradio.mobile.android.fragment;

import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.activity.SettingsActivity;
import fm.webradio.mobile.android.adapter.CustomPagerAdapter;
import fm.webradio.mobile.android.adapter.DraggableGridAdapter;
import fm.webradio.mobile.android.adapter.RadioDataProvider;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public class RadiosFavoritesFragment extends Fragment implements CustomPagerAdapter.Updateable,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default column count, used when the preference has never been set; it is stored as a string,
     * so it goes through String.valueOf and back.
     */
    private static final int COLUMNS_COUNT = 3;
    /**
     * In swap mode a dropped tile trades places with the tile under it and the tiles between them
     * stay put. The manager and the adapter are both given this mode.
     */
    private static final int DND_MODE = RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP;

    /**
     * Hosting activity, cast in onCreateView; it receives the reordering events and is also handed
     * to the grid adapter.
     */
    private RadiosFavoritesListener mRadiosFavoritesListener;

    private TextView mMessageTextView;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RadioDataProvider mDataProvider;
    private DraggableGridAdapter mAdapter;

    private MenuItem searchMenuItem;

    /**
     * Last applied column count, kept so a preference change with the same value does not touch
     * the layout.
     */
    private int mColumnsCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // An activity that does not implement RadiosFavoritesListener makes this cast throw
        // ClassCastException.
        mRadiosFavoritesListener = (RadiosFavoritesFragment.RadiosFavoritesListener) getActivity();

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.frg_radios_favorites, container, false);

        mMessageTextView = (TextView) rootView.findViewById(R.id.message);


        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is registered here and unregistered in onDestroyView.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // The preference holds text, for example "4", which gives four columns; a value that is
        // not a number makes Integer.valueOf throw NumberFormatException.
        mColumnsCount = Integer.valueOf(sharedPref.getString(SettingsActivity.DISPLAY_FAVORITES_COLUMNS_KEY, String.valueOf(COLUMNS_COUNT)));



        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);


        // A later preference change reaches the grid through onSharedPreferenceChanged.
        mLayoutManager = new GridLayoutManager(getContext(), mColumnsCount, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // A tile has to be held for 750 ms before a drag starts.
        mRecyclerViewDragDropManager.setLongPressTimeout(750);

        mRecyclerViewDragDropManager.setItemMoveMode(DND_MODE);

        mRecyclerViewDragDropManager.setOnItemDragEventListener(
                new RecyclerViewDragDropManager.OnItemDragEventListener() {

                    @Override
                    public void onItemDragStarted(int position) {
                        mRecyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        // Lets the activity react while tiles are being moved;
                        // onItemsReorderingStop below ends that state.
                        mRadiosFavoritesListener.onRadioFavoriteReorderingStart();
                    }

                    @Override
                    public void onItemDragPositionChanged(int fromPosition, int toPosition) {

                    }

                    @Override
                    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                        mRecyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        mRadiosFavoritesListener.onItemsReorderingStop();
                        // Runs after every drop, even if the tile ends up where it started.
                        saveRadiosOrder();
                    }

                    @Override
                    public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
                        // do nothing
                    }
                });

        List<Radio> favoriteRadios = ((MainApplication) getActivity().getApplication()).getFavorites();
        // The message is shown instead of an empty grid; update repeats this check after a reload.
        if (favoriteRadios.isEmpty()) {
            mMessageTextView.setVisibility(View.VISIBLE);
        } else {
            mMessageTextView.setVisibility(View.GONE);
        }

        // saveRadiosOrder later reads the order back from this provider, not from the
        // application's list.
        mDataProvider = new RadioDataProvider(favoriteRadios);
        mAdapter = new DraggableGridAdapter(mRadiosFavoritesListener, mDataProvider);
        // The adapter must use the same move mode as the manager, set on
        // mRecyclerViewDragDropManager above.
        mAdapter.setItemMoveMode(DND_MODE);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        mRecyclerView.setAdapter(mWrappedAdapter);

        GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
        mRecyclerView.setItemAnimator(animator);

        // Views without elevation support get a drawn shadow instead
        if (!supportsViewElevation()) {
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }

        // The manager is attached last, once the wrapped adapter, the animator and the decorations
        // are in place.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        return rootView;
    }


    @Override
    public void onPause() {
        // Ends a drag still in progress, so no tile is left held while the fragment is paused.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // Each reference is released and then set to null, so the checks still hold if this runs
        // on a view that was never fully built.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            // Removing the adapter detaches the recycled views before the wrapper is released
            // below.
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;
        // Pairs with the registration in onCreateView, so a preference change after this no longer
        // reaches a grid that is gone.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        this.searchMenuItem = menu.findItem(R.id.action_search);

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search filters only the all-radios list, so it is hidden and collapsed while this page
        // is prepared.
        this.searchMenuItem.setVisible(false);
        MenuItemCompat.collapseActionView(this.searchMenuItem);
    }

    public CharSequence getTitle() {
        return getString(R.string.app_menu_my_radios_title);
    }

    /**
     * Numbers the radios in the provider's current order. If A and C have traded places so the
     * order reads C, B, A, then C gets 0, B gets 1 and A gets 2. Only the Radio objects in memory
     * change.
     */
    private void saveRadiosOrder() {
        List<RadioDataProvider.Data<Radio>> radiosFavorites = mDataProvider.getData();

        int size = radiosFavorites.size();

        for (int i = 0; i < size; i++) {
            RadioDataProvider.Data<Radio> dataRadio = radiosFavorites.get(i);
            dataRadio.getObject().setPosition(i);
        }

    }

    private boolean supportsViewElevation() {
        // Lollipop is API 21, the first level where views can cast their own elevation shadow.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void update() {
        List<Radio> radios = ((MainApplication) getActivity().getApplication()).getFavorites();
        // Replaces the adapter's items with the application's current favorites and redraws the
        // whole grid.
        mAdapter.setItems(radios);
        mAdapter.notifyDataSetChanged();

        if (radios.isEmpty()) {
            mMessageTextView.setVisibility(View.VISIBLE);
        } else {
            mMessageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Other preference keys are ignored; only the column setting affects this fragment.
        if (key.equals(SettingsActivity.DISPLAY_FAVORITES_COLUMNS_KEY)) {
            // The value is parsed the same way as in onCreateView, with the same default.
            int columnsCount = Integer.valueOf(sharedPreferences.getString(SettingsActivity.DISPLAY_FAVORITES_COLUMNS_KEY, String.valueOf(COLUMNS_COUNT)));
            // The grid already showing takes the new column count.
            if (mColumnsCount != columnsCount) {
                mColumnsCount = columnsCount;
                ((GridLayoutManager) mLayoutManager).setSpanCount(columnsCount);
            }
        }
    }

    /**
     * The hosting activity has to implement this, because onCreateView casts getActivity() to it.
     */
    public interface RadiosFavoritesListener {
        void onRadioFavoriteReorderingStart();

        void onItemsReorderingStop();

        void onRadioItemClickInFavoritesFragment(Radio radio);
    }
}
