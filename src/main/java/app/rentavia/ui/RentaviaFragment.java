/*
 * Shows one supplication category page in a RecyclerView, set up from fragment arguments. The
 * arguments give the title resource, the SupplicationCategory, the index within it and a restore
 * position. registerAdapterListener reads them and creates the ReaderSelectionAdapter,
 * createAdapter replaces its selection data, and initAdapter observes the view model's entries for
 * the current item and passes each list to showRentavia. Scroll state and the category are saved
 * in onSaveInstanceState, read back in onActivityCreated, and the scroll position is applied in
 * onResume.
 */
package app.rentavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ayah.model.AyaLists;
import app.database.entity.SupplicationEntry;
import app.quran.adapters.AbstractSelectionAdapter;
import app.quran.adapters.ReaderSelectionAdapter;
import app.settings.SupplicationCategory;
import app.util.RtlHelper;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

/**
 * Fragment that shows a rentavia list.
 */

public class RentaviaFragment extends RentaviaFragment2 {
    /**
     * Set from the item id and passed to the adapter; it is also returned as the
     * supplication type.
     */
    private int pageCount;
    /**
     * String resource id read from RENTAVIA_TITLE_ID, 0 when the key is absent. It is used for the
     * host title and passed to the adapter.
     */
    private int titleId;

    /**
     * Leaves every field untouched when no arguments are set. The index and the position default
     * to 0 when their keys are absent.
     */
    private void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            titleId = bundle.getInt("RENTAVIA_TITLE_ID");
            supplicationProvider = (SupplicationCategory) bundle.getSerializable("RENTAVIA_TYPE");
            currentIndex = bundle.getInt("RENTAVIA_INDEX", 0);
            pendingRestorePosition = bundle.getInt("RENTAVIA_POS", 0);
        }
    }

    private void ensureArguments() {
        if (supplicationProvider == null) {
            loadArguments();
        }
    }

    @Override
    int getSupplicationType() {
        return pageCount;
    }

    @Override
    protected int getSupplicationTitle() {
        return titleId;
    }

    @Override
    protected void registerAdapterListener(Context context,
                                           AbstractSelectionAdapter.SelectionListener listener) {
        // Always rereads the arguments, then takes pageCount from the category item at
        // currentIndex before building the adapter, which receives both the data and that count.
        loadArguments();
        pageCount = supplicationProvider.getItem(currentIndex).getSurat();
        AyaLists data = buildSupplicationDataAt(context, supplicationProvider, currentIndex);
        adapter = new ReaderSelectionAdapter(context, listener,
                titleId, isLargeScreen, currentIndex, data, pageCount);
    }

    @Override
    protected void initAdapter() {
        viewModel.getDaysForYear(supplicationProvider.getItemId(currentIndex)).
                observe(this, new Observer<List<SupplicationEntry>>() {
                    @Override
                    public void onChanged(List<SupplicationEntry> rentavia) {
                        showRentavia(rentavia);
                    }
                });
    }

    @Override
    protected void createAdapter() {
        // Loads the arguments only if no category is set yet, then replaces the data of the
        // existing adapter, so registerAdapterListener must have created the adapter first.
        ensureArguments();
        AyaLists data = buildSupplicationDataAt(host, supplicationProvider, currentIndex);
        adapter.setSelection(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutManager = new LinearLayoutManager(host);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Saved state overrides the category taken from the arguments. The scroll state is kept in
        // layoutState and applied in onResume, after the adapter has been attached here.
        if (savedInstanceState != null) {
            layoutState = savedInstanceState.
                    getParcelable("SCROLL_POSITION");
            supplicationProvider = (SupplicationCategory) savedInstanceState.
                    getSerializable("ENUM");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rentavia, container, false);
        bindViews(v);

        boolean flip = false;
        // Any exception from the RTL check falls back to the FRAGMENT_ARG_ROTATION argument, which
        // is false when absent.
        try {
            flip = RtlHelper.isRtl(getResources());
        } catch (Exception exc) {
            Bundle bundle = getArguments();

            if (bundle != null) {
                flip = bundle.getBoolean("FRAGMENT_ARG_ROTATION");
            }
        }

        // Mirrors the whole view horizontally only for RTL in no-elevation mode; with elevation
        // the view is left as it is.
        if (isNoElevation() && flip) {
            v.setRotationY(180);
        }

        recyclerView = v.findViewById(R.id.list_cards);
        recyclerView.setHasFixedSize(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (layoutState != null) {
            layoutManager.onRestoreInstanceState(layoutState);
        }

        // The cast requires the host to be a MainActivity; otherwise it throws ClassCastException.
        setHasOptionsMenu(true);
        ((MainActivity) host).disableDrawerIndicator();

        if (!isNoElevation()) {
            host.setTitle(getResources().getString(titleId));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without a layout manager, the previously held layoutState is saved instead, so a state
        // restored earlier is not lost.
        if (layoutManager != null) {
            layoutState = layoutManager.onSaveInstanceState();
        }

        outState.putParcelable("SCROLL_POSITION", layoutState);
        outState.putSerializable("ENUM", supplicationProvider);
    }

}
