/*
 * Lists the user's own rentavia, each with an optional repeat counter, and sends every change to
 * ItemViewModel instead of editing the list in place. onAttach creates the adapter and subscribes
 * to viewModel.getItems(), so each emitted list replaces the adapter's items and redraws every
 * row. Adding and editing both open CustomSupplicationDetailsActivity under the same request code,
 * and onActivityResult then inserts or updates depending on whether an id came back. Counter taps,
 * deletes from the row popup and the reset-all menu action also go through the view model and come
 * back as a new list.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.database.entity.CustomSupplication;
import app.util.AppHelper;
import app.viewmodel.ItemViewModel;

import inc.com.youbo.invocationsquotidiennes.main.activity.CustomSupplicationDetailsActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists user-made rentavia with optional per-item repeat counters. Counter taps, edits,
 * inserts and deletes all go through the view model, and the list is redrawn from the LiveData it
 * emits.
 */
public class CustomRentaviaFragment extends ElevatedFragment {

    /**
     * Bound in onCreateView; its layout manager is only attached later in onActivityCreated.
     */
    private RecyclerView rentaviaList;
    /**
     * Null until onActivityCreated runs, which is why onSaveInstanceState checks it before saving
     * scroll state.
     */
    private RecyclerView.LayoutManager layoutManager = null;
    /**
     * Created in onAttach, before any view exists, so onCreateView can attach it directly.
     */
    private CustomSupplicationAdapter adapter;

    /**
     * Scoped to this fragment through ViewModelProviders.of(this).
     */
    private ItemViewModel viewModel;

    /**
     * Runs after onCreateView, so rentaviaList is already bound when the layout manager is
     * attached.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshHost();
        LinearLayoutManager llm = new LinearLayoutManager(host);
        layoutManager = llm;
        rentaviaList.setLayoutManager(llm);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result for this fragment's request code is handled; a cancelled details
        // screen changes nothing.
        if (data != null && requestCode == 51240 && resultCode == Activity.RESULT_OK) {
            String text = data.getStringExtra("CUSTOM_SUPP_TEXT");
            String second = data.getStringExtra("CUSTOM_SUPP_SECOND");
            String third = data.getStringExtra("CUSTOM_SUPP_THIRD");
            // A missing counter defaults to 0, which gives refCounter 0 and hides the counter
            // button in onBindViewHolder.
            int counter = data.getIntExtra("CUSTOM_SUPP_COUNTER", 0);
            // The id extra is only put by the popup's modify action, so its presence marks an
            // edit; the add button sends none and falls to the insert branch.
            if (data.hasExtra("CUSTOM_SUPP_ID")) {
                int suppId = data.getIntExtra("CUSTOM_SUPP_ID", -1);
                if (suppId != -1) {
                    // Searches the list currently shown; if the item is no longer there the result
                    // is null and nothing is updated.
                    CustomSupplication supplication = adapter.findSupplicationById(suppId);
                    if (supplication != null) {
                        supplication.text = text;
                        supplication.secondaryText = second;
                        supplication.tertiaryText = third;
                        supplication.refCounter = counter;
                        // Both fields get the same value, so saving an edit restarts the counter:
                        // an item at 10 of 33 saved with 33 comes back as 33 of 33.
                        supplication.counter = counter;
                        supplication.lastUpdateDate = "2000-01-01"; // set to a date in the past
                        viewModel.updateItem(supplication);
                    }
                }
            } else {
                // A fresh entity whose id is not set here; it is handed straight to insertItem.
                CustomSupplication supplication = new CustomSupplication();
                supplication.text = text;
                supplication.secondaryText = second;
                supplication.tertiaryText = third;
                supplication.refCounter = counter;
                supplication.counter = counter;
                supplication.lastUpdateDate = "2000-01-01"; // set to a date in the past
                viewModel.insertItem(supplication);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        adapter = new CustomSupplicationAdapter(context);
        viewModel = ViewModelProviders.of(this).get(ItemViewModel.class);
        // The observer follows the fragment's own lifecycle; every list the view model emits goes
        // to setItems and triggers a full redraw.
        viewModel.getItems().observe(this, new Observer<List<CustomSupplication>>() {
            @Override
            public void onChanged(List<CustomSupplication> suppsList) {
                adapter.setItems(suppsList);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        mi.inflate(R.menu.custom_supp_list_menu, menu);
        super.onCreateOptionsMenu(menu, mi);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_rentavia_fragment, container, false);
        // Refreshed before the add button's listener uses host to build its Intent.
        refreshHost();
        rentaviaList = view.findViewById(R.id.list_custom_rentavia);
        rentaviaList.setAdapter(adapter);
        FloatingActionButton addButton = view.findViewById(R.id.button_add_supp);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(host, CustomSupplicationDetailsActivity.class);
                // No extras are put on this Intent, so the result is handled as a new item.
                startActivityForResult(intent, 51240);
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                ComponentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                return true;
            }
            case R.id.action_reinit: {
                // The dialog only appears when there is something to act on. Confirming it resets
                // every item's counter to its reference value.
                if (adapter.getItemCount() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                    builder.setMessage(R.string.reinit_counters_message)
                            .setPositiveButton(getResources().getString(R.string.dialog_preference_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The list is not touched here; the reset counters
                                            // come back through the LiveData observer.
                                            viewModel.resetCounters();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.dialog_preference_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        // Requested on each resume so this fragment's menu entries are shown.
        setHasOptionsMenu(true);
        if (host != null) {
            host.setTitle(getResources().getString(R.string.custom_rentavia_title));
            ((MainActivity) host).disableDrawerIndicator();
        }
        // Called on every resume, after the title and drawer indicator are set.
        viewModel.clearCompleted();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (layoutManager != null) {
            // Stores the list's scroll state under "LAYOUT_STATE" whenever a layout manager
            // exists.
            outState.putParcelable("LAYOUT_STATE", layoutManager.onSaveInstanceState());
        }
    }

    /**
     * Holds the list last emitted by the view model and binds one row per entry. Text sizes and
     * font are read once in the constructor, so a preference change only shows after a new adapter
     * is built.
     */
    class CustomSupplicationAdapter extends RecyclerView.Adapter<CustomSupplicationAdapter.SupplicationViewHolder> {

        private Typeface typeface = null;
        private List<CustomSupplication> items = new ArrayList<CustomSupplication>();
        private int textSize;
        private int translationTextSize;

        /**
         * The size preferences store indexes into the resource integer arrays, default 0 for the
         * first entry, and a stored index must lie within that array. The font is stored as a
         * numeric string, default "1", and parsed with Integer.parseInt, which throws on a
         * non-numeric value.
         */
        CustomSupplicationAdapter(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int sizeIndex = preferences.getInt(context.getString(R.string.key_supplication_size_int),
                    0);
            textSize = context.getResources().getIntArray(R.array.text_sizes_values_keys)[sizeIndex];
            int translationSizeIndex = preferences.getInt(context.getString(R.string.key_supplication_translation_size_int),
                    0);
            translationTextSize = context.getResources().getIntArray(R.array.text_translation_sizes_values_keys)[translationSizeIndex];
            int fontIndex = Integer.parseInt(preferences.getString(context.getString(R.string.key_supplication_font),
                    "1"));
            typeface = AppHelper.getFontByIndex(context, fontIndex);
        }

        private void showPopupMenu(View view) {
            // The tag is the supplicationId put on the menu button in onBindViewHolder, unboxed
            // here.
            int suppId = (Integer) view.getTag();
            // Looked up by id rather than position, so it resolves against whatever list is
            // current when the menu opens.
            final CustomSupplication supplication = adapter.findSupplicationById(suppId);
            PopupMenu popupMenu = new PopupMenu(host, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_modify: {
                            Intent intent = new Intent(host, CustomSupplicationDetailsActivity.class);
                            intent.putExtra("CUSTOM_SUPP_ID", supplication.supplicationId);
                            intent.putExtra("CUSTOM_SUPP_TEXT", supplication.text);
                            intent.putExtra("CUSTOM_SUPP_SECOND", supplication.secondaryText);
                            intent.putExtra("CUSTOM_SUPP_THIRD", supplication.tertiaryText);
                            // Sends refCounter, not the remaining count, so the details screen
                            // starts from the reference value.
                            intent.putExtra("CUSTOM_SUPP_COUNTER", supplication.refCounter);
                            startActivityForResult(intent, 51240);
                            return true;
                        }
                        case R.id.menu_delete: {
                            // The row disappears when the view model emits the list without this
                            // item.
                            viewModel.deleteItem(supplication);
                            return true;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });
            popupMenu.inflate(R.menu.custom_supp_context_menu);
            popupMenu.show();
        }

        @NonNull
        @Override
        public SupplicationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SupplicationViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.custom_supplication_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final SupplicationViewHolder holder, int position) {
            final CustomSupplication supplication = items.get(position);
            // Rows are numbered from 1: position 0 shows 1.
            holder.numberText.setText(numberFormat.format(position + 1));
            holder.title.setText(supplication.text);
            String sSecond = supplication.secondaryText;
            // A null secondary text hides the view entirely; VISIBLE is set again in the other
            // branch because recycled rows may still be GONE.
            if (sSecond == null) {
                holder.secondText.setVisibility(View.GONE);
            } else {
                holder.secondText.setVisibility(View.VISIBLE);
                holder.secondText.setText(sSecond);
            }
            String sThird = supplication.tertiaryText;
            if (sThird == null) {
                holder.thirdText.setVisibility(View.GONE);
            } else {
                holder.thirdText.setVisibility(View.VISIBLE);
                holder.thirdText.setText(sThird);
            }

            // refCounter 0 means the item has no counter; INVISIBLE hides the button but keeps its
            // space in the row.
            if (supplication.refCounter == 0) {
                holder.counterButton.setVisibility(View.INVISIBLE);
            } else {
                holder.counterButton.setVisibility(View.VISIBLE);
                holder.counterButton.setText(numberFormat.format(supplication.counter));
                holder.counterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the bound entity, which this listener never modifies: at 3 the
                        // button shows 2 and reorderItems receives 2. At 0 a tap does nothing, and
                        // supplication.counter itself only changes once setItems receives a new
                        // list.
                        int counter = supplication.counter;
                        if (counter > 0) {
                            --counter;
                            holder.counterButton.setText(numberFormat.format(counter));
                            viewModel.reorderItems(supplication.supplicationId, counter);
                        }
                    }
                });
            }
            holder.menuButton.setTag(supplication.supplicationId);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view);
                }
            });
            // Colors come from the host theme on every bind, so this block is skipped while host
            // is null.
            if (host != null) {
                TypedValue typedValue = new TypedValue();

                host.getTheme().resolveAttribute(R.attr.rentavia_text_color, typedValue, true);
                int color = typedValue.data;
                // An alpha of 80 out of 255 gives the faded variant used for finished items.
                int alphaColor = ColorUtils.setAlphaComponent(color, 80);

                host.getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
                int colorThird = typedValue.data;
                int alphaColorThird = ColorUtils.setAlphaComponent(colorThird, 80);

                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                // Full color when there is no counter or some count remains; faded once the count
                // is used up, e.g. refCounter 7 with counter 0 takes alphaColor.
                holder.title.setTextColor(
                        supplication.refCounter == 0 ? color : supplication.counter > 0 ? color : alphaColor);
                holder.secondText.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationTextSize);
                holder.secondText.setTextColor(
                        supplication.refCounter == 0 ? color : supplication.counter > 0 ? color : alphaColor);
                holder.thirdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationTextSize);
                holder.thirdText.setTextColor(
                        supplication.refCounter == 0 ? colorThird : supplication.counter > 0 ? colorThird : alphaColorThird);

                // Only items with a counter style the button; its text fades to alpha 100 at zero.
                if (supplication.refCounter > 0) {
                    int colorText = ContextCompat.getColor(host, R.color.supplicationButtonTextActivatedColor);
                    int colorTextAlpha = ColorUtils.setAlphaComponent(colorText, 100);
                    holder.counterButton.setTextColor(supplication.counter > 0 ? colorText : colorTextAlpha);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void setItems(List<CustomSupplication> items) {
            // Keeps the emitted list itself, and notifyDataSetChanged rebinds every visible row.
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Linear scan returning the first item with that id, or null when none matches.
         */
        CustomSupplication findSupplicationById(int supplicationId) {
            CustomSupplication supplication = null;
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).supplicationId == supplicationId) {
                    supplication = items.get(index);
                    break;
                }
            }
            return supplication;
        }

        /**
         * Looks up the row's views once per holder; the custom typeface is applied to the title
         * only.
         */
        public class SupplicationViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView secondText;
            TextView thirdText;
            Button counterButton;
            TextView numberText;
            ImageView menuButton;

            SupplicationViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.text);
                secondText = itemView.findViewById(R.id.second_text);
                thirdText = itemView.findViewById(R.id.third_text);
                counterButton = itemView.findViewById(R.id.supplication_counter);
                numberText = itemView.findViewById(R.id.supplication_number);
                menuButton = itemView.findViewById(R.id.supplication_menu);
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
            }
        }
    }
}
