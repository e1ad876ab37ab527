/*
 * Shows one category of daily rentavia on top of the list handling in RentaviaFragment2, with the
 * category, title and start position taken from the fragment arguments. registerAdapterListener
 * reads those arguments and builds the adapter, createAdapter refreshes its selection, and
 * initAdapter observes the stored day entries and hands each list to showRentavia. Every pause
 * records today's date for the category, the reset action deletes that record, and the list's
 * scroll state is saved under "SCROLL_POSITION" and reapplied in onResume.
 */
package app.rentavia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quran.adapters.AbstractSelectionAdapter;
import app.quran.adapters.DailyRentaviaAdapter;
import app.ayah.model.AyaLists;
import app.settings.SupplicationCategory;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.database.entity.SupplicationEntry;

/**
 * Shows one category of daily rentavia, chosen through the fragment arguments. Counters and
 * the last-read date are kept per category through the view model.
 */
public class DailyRentaviaFragment extends RentaviaFragment2 {

    /**
     * String resource id used for the activity title and passed to the adapter.
     */
    private int titleId;
    /**
     * Set in registerAdapterListener from getSurat() of the item at currentIndex.
     */
    private int itemCount;

    /**
     * With no arguments nothing changes; a missing int key gives 0 and a missing "RENTAVIA_TYPE"
     * leaves supplicationProvider null.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            titleId = args.getInt("RENTAVIA_TITLE_ID");
            supplicationProvider = (SupplicationCategory)
                    args.getSerializable("RENTAVIA_TYPE");
            pendingRestorePosition = args.getInt("RENTAVIA_POS");
        }
    }

    @Override
    int getSupplicationType() {
        // Returns itemCount, the item id taken in registerAdapterListener, not a type constant.
        return itemCount;
    }

    @Override
    protected int getSupplicationTitle() {
        return titleId;
    }

    @Override
    protected void registerAdapterListener(Context context, AbstractSelectionAdapter.SelectionListener listener) {
        readArguments();
        // supplicationProvider must be non-null here. This throws when the arguments did not
        // supply "RENTAVIA_TYPE".
        itemCount = supplicationProvider.getItem(currentIndex).getSurat();
        // Builds the content for the entry at currentIndex of the category.
        AyaLists supplicationData = buildSupplicationDataAt(context, supplicationProvider, currentIndex);
        // The adapter always receives 0 as its type here.
        final int supplicationType = 0;
        adapter = new DailyRentaviaAdapter(context, listener, titleId,
                isLargeScreen,
                supplicationType, supplicationData, itemCount);
    }

    @Override
    protected void initAdapter() {
        // Keyed by the category's first item id, the same key onPause writes and the reset action
        // deletes.
        final LiveData<List<SupplicationEntry>> suppEntries =
                viewModel.getDaysForYear(supplicationProvider.getItemId(0));
        suppEntries.observe(this, new Observer<List<SupplicationEntry>>() {
            @Override
            public void onChanged(List<SupplicationEntry> supplicationEntries) {
                showRentavia(supplicationEntries);
            }
        });
    }

    @Override
    protected void createAdapter() {
        // Reads the arguments lazily when createAdapter runs before registerAdapterListener has;
        // the adapter must already exist for setSelection.
        if (supplicationProvider == null) readArguments();
        AyaLists supplicationData = buildSupplicationDataAt(host, supplicationProvider, currentIndex);
        adapter.setSelection(supplicationData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager llm = new LinearLayoutManager(host);
        layoutManager = llm;
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // restore the state of the list if available
        if (savedInstanceState != null) {
            // Kept in a field and applied in onResume, once the layout manager has been attached.
            layoutState = savedInstanceState.getParcelable("SCROLL_POSITION");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains this instance across configuration changes, so fields such as adapter and
        // layoutState survive.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.daily_supp_menu, menu);
        // Keeps a handle to the play item and sets menuHidden before the base class adds its own
        // entries.
        playMenuItem = menu.findItem(R.id.action_play);
        menuHidden = true;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the resource for this fragment
        View retValue = inflater.inflate(R.layout.fragment_rentavia, container, false);
        recyclerView = retValue.findViewById(R.id.list_cards);
        bindViews(retValue);
        recyclerView.setHasFixedSize(true);
        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The cast requires the hosting activity to be a MainActivity.
        final MainActivity activity = (MainActivity) getActivity();
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                activity.onBackPressed();
                return true;
            }
            case R.id.action_reinit: {
                // Reset the daily rentavia if required
                if (supplicationProvider != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.reinit_counters_message)
                            .setPositiveButton(getResources().getString(R.string.dialog_preference_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Removes the category's day record; the observer from
                                            // initAdapter then receives the new list.
                                            viewModel.deleteDay(supplicationProvider.getItemId(0));
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.dialog_preference_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    activity.showPrimaryDialog(builder.create());
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Locale.US keeps the yyyy-MM-dd digits Latin whatever the device locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String now = df.format(new Date());
        // Written on every pause, so the stored date is that of the last time the screen was left.
        viewModel.insertDay(supplicationProvider.getItemId(0), now);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore the layout state if it was saved in the first place
        if (layoutState != null) {
            layoutManager.onRestoreInstanceState(layoutState);
        }
        setHasOptionsMenu(true);
        ((MainActivity)host).disableDrawerIndicator();
        host.setTitle(titleId);
        // Called on every resume, after the title and scroll state are restored.
        viewModel.resetOutdatedCounts();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the layout state of the list
        if (layoutManager != null) {
            // Refreshes the field; without a layout manager the earlier value, possibly null, is
            // saved instead.
            layoutState = layoutManager.onSaveInstanceState();
        }
        outState.putParcelable("SCROLL_POSITION", layoutState);
    }
}
