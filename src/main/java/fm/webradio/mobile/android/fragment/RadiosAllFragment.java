/*
 * Shows every radio in a vertical list that can be reordered by long-press drag, filtered by the
 * toolbar search and refreshed by pulling down. The list comes from MainApplication's getAllRadios
 * and feeds a RadioRecylerAdapter, which the drag manager wraps before the RecyclerView gets it.
 * Pull-to-refresh is on only while the first completely visible row is the top one and no drag is
 * running; the scroll and drag callbacks both check this. A finished drag writes each radio's list
 * index into its position. Refresh, row clicks and favorite toggles go to the hosting activity
 * through RadiosAllListener.
 */
package fm.webradio.mobile.android.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.adapter.CustomPagerAdapter;
import fm.webradio.mobile.android.adapter.RadioRecylerAdapter;
import fm.webradio.mobile.android.listener.PauseOnScrollListener;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.widget.DividerItemDecoration;

import java.util.List;

/**
 * The fragment serves three roles: refresh target of the swipe layout, page the pager adapter can
 * update, and the click listener handed to RadioRecylerAdapter.
 */
public class RadiosAllFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CustomPagerAdapter.Updateable, RadioRecylerAdapter.RadioArrayAdapterListener {

    private int vizualizerIndex = 0;

    private SwipeRefreshLayout mSwipeLayout;
    private RadioRecylerAdapter mRadiosAdapter;

    /**
     * Hosting activity, cast in onCreateView; an activity that does not implement
     * RadiosAllListener makes that cast throw ClassCastException.
     */
    private RadiosAllListener mRadiosAllListener;

    /**
     * Set in onCreateOptionsMenu and used in onPrepareOptionsMenu, so the menu must be created
     * before it is prepared.
     */
    private MenuItem searchMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);


        mRadiosAllListener = (RadiosAllFragment.RadiosAllListener) getActivity();

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.frg_radios_all, container, false);


        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mainContainer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(R.color.colorPrimaryDark, R.color.dark_gray);
        mSwipeLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary,
                R.color.dark_gray);




        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.all_radios_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        final RecyclerViewDragDropManager recyclerViewDragDropManager;

        recyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // Drags start only after a long press, so an ordinary vertical swipe scrolls the list
        // instead of moving a row.
        recyclerViewDragDropManager.setInitiateOnMove(false);
        recyclerViewDragDropManager.setInitiateOnLongPress(true);
        recyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        recyclerViewDragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Stops the drag gesture from also being read as pull-to-refresh while a row is
                // held.
                mSwipeLayout.setEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

                // firstPos is -1 when no row is fully visible, for example on an empty list; 0
                // means the top row. Either value re-enables refresh, but with row 3 first on
                // screen it stays off.
                mSwipeLayout.setEnabled(firstPos <= 0 && !recyclerViewDragDropManager.isDragging());

                // Runs after every drop, even when the row lands where it started.
                saveRadiosOrder();

            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
            }
        });

        // The adapter starts from the application's full list and reports clicks back to this
        // fragment.
        mRadiosAdapter = new RadioRecylerAdapter(getActivity(), ((MainApplication) getActivity().getApplication()).getAllRadios(), this);

        // The RecyclerView gets the wrapper, so the drag manager can move rows; mRadiosAdapter
        // stays the object used for data, filtering and selection.
        RecyclerView.Adapter wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(mRadiosAdapter);


        recyclerView.setAdapter(wrappedAdapter);

        recyclerViewDragDropManager.attachRecyclerView(recyclerView);

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                // The same rule as after a drop, applied on every scroll, so refresh turns back on
                // only once the list is back at the top.
                mSwipeLayout.setEnabled(firstPos <= 0 && !recyclerViewDragDropManager.isDragging());
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        // onScrollListener is not added by itself; it is passed into PauseOnScrollListener
        // together with the shared ImageLoader.
        recyclerView.addOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, onScrollListener));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        this.searchMenuItem = menu.findItem(R.id.action_search);
        // Assumes the action view of R.id.action_search is a support SearchView; any other view
        // makes this cast fail.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens while the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on each change of the query text, so clearing the field restores the
                // full list.
                mRadiosAdapter.getFilter().filter(newText);
                return false;
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not checked, so the action view collapses both when it gains focus
                // and when it loses it.
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        });

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The favorites fragment hides this same item, so each page sets its visibility whenever
        // the menu is prepared.
        this.searchMenuItem.setVisible(true);
        MenuItemCompat.collapseActionView(this.searchMenuItem);
    }

    public CharSequence getTitle() {
        return getString(R.string.app_menu_all_radios_title);
    }

    public void highlightSelection(Radio radio) {
        // A null radio leaves the current selection as it is.
        if (radio != null) {
            mRadiosAdapter.setSelection(radio);
        }
    }


    /**
     * Stores each radio's index in the adapter's list as its position. For example, moving the
     * fifth row to the top gives it 0 and shifts the former rows 0 to 3 to 1 to 4. Only the Radio
     * objects in memory change here.
     */
    private void saveRadiosOrder()
    {
        List<Radio> radios = mRadiosAdapter.getData();

        int size = radios.size();

        for (int i = 0; i < size; i++) {
            Radio radio = radios.get(i);
            radio.setPosition(i);
        }
    }

    @Override
    public void onRefresh() {
        ((MainApplication) getActivity().getApplication()).setAllRadios(mRadiosAdapter.getData());
        mRadiosAllListener.onRefresh();
    }

    public void onPreRefresh() {
        // Shows the refresh spinner; onPostRefresh hides it again.
        mSwipeLayout.setRefreshing(true);
    }

    public void onPostRefresh() {
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void update() {
        MainApplication mainApplication = ((MainApplication) getActivity().getApplication());
        List<Radio> radios = mainApplication.getAllRadios();
        // Rebuilds the adapter from the application's list instead of swapping the list object.
        mRadiosAdapter.clear();
        for (Radio r : radios) {
            mRadiosAdapter.add(r);
        }

        // An empty filter drops any search still active, so the rebuilt list is shown in full.
        mRadiosAdapter.getFilter().filter("");

        mRadiosAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRadioFavoriteClick(Radio radio) {
        mRadiosAllListener.onFavoriteRadioChangeInAllFragment(radio);
    }

    @Override
    public void onRadioClick(Radio radio) {
        mRadiosAllListener.onRadioItemClickInAllFragment(radio);
    }

    /**
     * The hosting activity has to implement this, because onCreateView casts getActivity() to it.
     */
    public interface RadiosAllListener {
        void onRadioItemClickInAllFragment(Radio radio);

        void onFavoriteRadioChangeInAllFragment(Radio radio);

        void onRefresh();
    }
}
