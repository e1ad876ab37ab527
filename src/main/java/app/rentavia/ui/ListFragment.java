/*
 * Lists the user's favorite supplications in a RecyclerView, with a message when the list is
 * empty. When asked to register its adapter, it builds a PagerDataAdapter titled with the
 * favorites string, fed by buildSupplicationData. It also watches that adapter so the empty view
 * follows the item count. initAdapter observes the view model's entries and hands each new list to
 * the adapter. The scroll position is kept as layout manager state under "SCROLL_POSITION" and
 * applied again in onResume.
 */
package app.rentavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaLists;
import app.database.entity.SupplicationEntry;
import app.quran.adapters.AbstractSelectionAdapter;
import app.quran.adapters.PagerDataAdapter;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

public class ListFragment extends RentaviaFragment2 {
    private int titleRes;
    private TextView emptyView;

    @Override
    int getSupplicationType() {
        return -1;
    }

    /**
     * A null adapter counts as empty, so the message shows until an adapter with items is bound.
     */
    private void updateEmptyView(){
        if (adapter == null || adapter.getItemCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getSupplicationTitle() {
        return titleRes;
    }

    @Override
    protected void registerAdapterListener(final Context context, AbstractSelectionAdapter.SelectionListener listener){
        // Set before the adapter is built, because the adapter receives titleRes and onResume also
        // uses it for the screen title.
        titleRes = R.string.drawer_item_favorites;
        adapter = new PagerDataAdapter(context, listener,
                new PagerDataAdapter.PagerDataSource() {
                    @Override
                    public AyaLists loadPagerData(AyaLocation location) {
                        return ListFragment.this.buildSupplicationData(context, location);
                    }
                }, titleRes, isLargeScreen);

        // Only the callbacks that can change the item count (full change, inserts, removals)
        // recheck the empty state; range changes keep the count, so they are not overridden.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
    }

    @Override
    protected void initAdapter() {
        viewModel.getAllDays().observe(this, new Observer<List<SupplicationEntry>>() {
            @Override
            public void onChanged(@Nullable List<SupplicationEntry> supplicationEntries) {
                // Each emission replaces the adapter's data; the observer is bound to this
                // fragment's lifecycle, so updates stop once it is destroyed.
                adapter.setRentavia(supplicationEntries);
            }
        });
    }

    @Override
    protected void createAdapter() {
        adapter.onSourceChanged(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new layout manager is attached each time the activity is created, so position state is
        // carried in layoutState and applied to it in onResume.
        layoutManager = new LinearLayoutManager(host);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // Read only when restoring; otherwise layoutState keeps whatever the retained instance
            // already holds.
            layoutState = savedInstanceState.getParcelable("SCROLL_POSITION");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_rentavia, container, false);
        recyclerView = result.findViewById(R.id.list_cards);
        emptyView = result.findViewById(R.id.empty_view);

        bindViews(result);
        recyclerView.setAdapter(adapter);
        // Checked right away because the adapter may already hold items, or none, before any
        // change notification arrives.
        updateEmptyView();

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restored on every resume, so the list reopens at the last saved position.
        if (layoutState!=null){
            layoutManager.onRestoreInstanceState(layoutState);
        }

        setHasOptionsMenu(true);
        host.setTitle(getString(titleRes));

        ((MainActivity)host).enableDrawerIndicator();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no layout manager yet, the previous layoutState is written out, so an earlier
        // position isn't replaced by null.
        if (layoutManager!=null){
            layoutState = layoutManager.onSaveInstanceState();
        }
        outState.putParcelable("SCROLL_POSITION", layoutState);
    }
}
