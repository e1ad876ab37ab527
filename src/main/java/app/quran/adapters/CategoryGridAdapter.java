/*
 * Shows supplication categories as a grid of cards, each with an icon and a title, and lets a text
 * query narrow the list. The items array is what the grid displays. filteredItems keeps the array
 * passed at construction, and every query is matched against it, so clearing the query brings back
 * the full set. Icons come from the shared ImageLoader cache when present and are otherwise loaded
 * through it in the background. A card tap reads the position stored in the card's tag and routes
 * through SupplicationNavigator or opens the drawer.
 */
package app.quran.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import app.ayah.model.AyaRange;
import app.settings.SupplicationCategory;
import app.util.AppHelper;
import app.util.ImageLoader;
import app.util.SupplicationNavigator;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryGridAdapter extends BaseAdapter
        implements View.OnClickListener, Filterable {
    /**
     * Array currently displayed, which getCount, getItem, getView and onClick index into;
     * publishResults replaces it after each filter pass.
     */
    private Object[] items;
    private Context context;
    /**
     * Set once at construction and never reassigned, so every filter pass starts from the complete
     * category set rather than the previous result.
     */
    private Object[] filteredItems;
    private Resources res;
    private ImageLoader imageCache;


    /**
     * Starts a load only when cancelPotentialWork reports the view is free for this resource, so a
     * recycled view does not end up with two loads competing for it.
     */
    private void loadIcon(int resId, ImageView imageView) {
        if (ImageLoader.cancelPotentialWork(resId, imageView)) {
            imageCache.loadBitmap(res, resId, imageView);
        }
    }

    public CategoryGridAdapter(Context context, SupplicationCategory[] items,
                               ImageLoader imageCache) {
        super();
        this.context = context;
        this.items = items;
        // Both fields start out pointing at the same array; only items changes afterwards.
        this.filteredItems = items;
        this.res = context.getResources();
        this.imageCache = imageCache;
    }

    @Override
    public SupplicationCategory getItem(int position) {
        // Position refers to the currently displayed, possibly filtered, array and not to the
        // original one.
        return (SupplicationCategory) items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // A blank query returns the full source array, hidden categories included.
                if (AppHelper.isBlank(charSequence)) {
                    results.values = filteredItems;
                    results.count = filteredItems.length;
                } else {
                    // The query and each title both pass through normalizeText, so they are
                    // compared in the same normalized form; for example the query " dua " is
                    // trimmed and normalized, then matches any normalized title containing it.
                    String relevant =
                            AppHelper.normalizeText(charSequence.toString().trim());
                    List<SupplicationCategory> filtered = new ArrayList<>();

                    for (Object o : filteredItems) {
                        SupplicationCategory cat = (SupplicationCategory) o;

                        // Hidden categories never appear in a non-blank result.
                        if (cat.isHidden()) {
                            continue;
                        } else {
                            String catTitle =
                                    AppHelper
                                            .normalizeText(res.getString(cat.getTitleRes()));
                            // The contains check keeps a category listed only once, even if the
                            // source array holds it twice.
                            if (!filtered.contains(o) && catTitle.contains(relevant)) {
                                filtered.add(cat);
                            }
                        }
                    }
                    Object[] filteredValues = filtered.toArray();
                    results.values = filteredValues;
                    results.count = filteredValues.length;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty result becomes a fresh empty array instead of the value held in the
                // results object.
                if (filterResults.count == 0) {
                    items = new SupplicationCategory[0];
                } else {
                    Object[] filteredValues = (Object[]) filterResults.values;
                    items = filteredValues;
                }
                // Makes the grid redraw from the new items array.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 1 hides the daily-text label and covers hidden categories and categories whose
        // first entry is not an AyaRange; type 0 shows the label. A category that is not hidden
        // must hold at least one item, because index 0 is read.
        SupplicationCategory cat = (SupplicationCategory) items[pos];
        if (cat.isHidden()) {
            return 1;
        } else {
            if (cat.getItems()[0] instanceof AyaRange) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, so a recycled view is only reused for a
        // row of the same type.
        return 2;
    }

    @Override
    public View getView(int pos, View v, ViewGroup vg) {
        int type = getItemViewType(pos);
        if (v == null) {
            // Recycled views are reused as they are, so every field below is reset on each call to
            // stop data from the earlier row showing.
            v = LayoutInflater.from(context).inflate(R.layout.grid_item, vg, false);
        }

        TextView cardViewDailyText = v.findViewById(R.id.grid_card_view_daily_text);
        if (type == 1) {
            cardViewDailyText.setVisibility(View.GONE);
        } else {
            cardViewDailyText.setVisibility(View.VISIBLE);
        }
        CardView cv = v.findViewById(R.id.grid_card_view);
        // The tag carries the position to onClick, which is why each bind must rewrite it.
        cv.setTag(pos);

        TextView tv = v.findViewById(R.id.grid_card_view_text);
        int currentItem = ((SupplicationCategory) items[pos]).getIconRes();
        ImageView iv = v.findViewById(R.id.grid_card_view_image);

        // The cache key is the icon resource id as a string. A hit sets the bitmap at once, and a
        // miss defers to loadIcon.
        BitmapDrawable cachedImage = imageCache.getCachedBitmap(String.valueOf(currentItem));
        if (cachedImage != null) {
            iv.setImageBitmap(cachedImage.getBitmap());
        } else {
            loadIcon(currentItem, iv);
        }
        tv.setText(SupplicationCategory.getTitle((SupplicationCategory) items[pos], res));
        cv.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View clickedView) {
        // The context must be a MainActivity, or this cast fails.
        FragmentManager fm = ((MainActivity) context).getSupportFragmentManager();
        int id = clickedView.getId();
        if (id == R.id.grid_card_view) {
            int pos = (Integer) clickedView.getTag();
            SupplicationCategory cat = (SupplicationCategory) items[pos];
            // Hidden custom categories open the category screen, and other hidden ones open the
            // drawer. Visible categories with more than one item open their main screen, and a
            // category with one item opens that entry directly at index 0.
            if (cat.isHidden()) {
                if (cat.isCustom()) {
                    SupplicationNavigator.showCatRentavia(fm);
                } else {
                    MainActivity ma = (MainActivity) context;
                    ma.openDrawer();
                }
            } else {
                if (cat.getItems().length > 1) {
                    SupplicationNavigator.showRentaviaMain(cat, fm);
                } else {
                    SupplicationNavigator.showRentaviaAt(cat, fm,
                            "CatRentaviaFragment", 0);
                }
            }
        }
    }

}
