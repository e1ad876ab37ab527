/*
 * Supplies the rows of a navigation drawer ListView, each a title and an icon tinted from theme
 * attributes. The row layout comes from six view types. Positions 0 and 10 use the first layout,
 * position 9 the ninth layout, and all others the default layout, each with a checked variant when
 * the position is in checkedPositions. Text colour, icon tint and alpha are chosen separately,
 * from the ListView's own checked state at bind time. A number of trailing entries can be dropped
 * at construction.
 */
package app.quran.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Arrays;
import java.util.List;

public class DrawerItemAdapter extends BaseAdapter {
    /**
     * Parallel to icons by position. getView reads icons.get(position), so icons must hold at
     * least as many entries as titles.
     */
    private String[] titles;
    private List<Drawable> icons;
    private Context context;
    private int firstLayout;
    private int ninthLayout;
    private int defaultLayout;
    private int firstCheckedLayout;
    private int ninthCheckedLayout;
    private int checkedLayout;
    /**
     * Read on every getItemViewType call, so a list swapped in through setCheckedPositions takes
     * effect the next time rows are laid out.
     */
    private List<Integer> checkedPositions;
    private boolean boldText;

    /**
     * Six consecutive ids from 0 to 5. The array length is the view type count, and each type must
     * fall between 0 and that count minus one.
     */
    private static final int[] TYPE_FIRST = new int[]{
            0, 1, 2, 3, 4, 5
    };
    private static final int TYPE_FIRST_PLAIN = TYPE_FIRST[0];
    private static final int TYPE_PLAIN = TYPE_FIRST[1];
    private static final int TYPE_NINTH = TYPE_FIRST[2];
    private static final int TYPE_CHECKED = TYPE_FIRST[3];
    private static final int TYPE_FIRST_CHECKED = TYPE_FIRST[4];
    private static final int TYPE_NINTH_CHECKED = TYPE_FIRST[5];

    public DrawerItemAdapter(Context context, int first, int ninth,
                             int defaultId, int checkedId, int firstCheckedId, int ninthCheckedId,
                             String[] titles, List<Drawable> icons, int toExclude,
                             boolean isBold, List<Integer> checked) {
        this.context = context;
        this.firstLayout = first;
        this.ninthLayout = ninth;
        this.defaultLayout = defaultId;
        this.checkedLayout = checkedId;
        this.firstCheckedLayout = firstCheckedId;
        this.ninthCheckedLayout = ninthCheckedId;
        this.checkedPositions = checked;
        this.boldText = isBold;
        // toExclude drops that many entries from the end of both lists; for example, 12 titles
        // with toExclude 2 leaves positions 0 to 9. The icon list then becomes a subList view over
        // the caller's list.
        if (toExclude == 0) {
            this.icons = icons;
            this.titles = titles;
        } else {
            this.icons = icons.subList(0, icons.size() - toExclude);
            this.titles = Arrays
                    .copyOfRange(titles, 0, titles.length - toExclude);
        }
    }

    /**
     * Resolves a theme attribute and returns its raw data word, which for a colour attribute is
     * the ARGB value.
     */
    private int resolveThemeColor(int id) {
        Resources.Theme theme = context.getTheme();
        TypedValue tempAttr = new TypedValue();
        theme.resolveAttribute(id, tempAttr, true);
        return tempAttr.data;
    }

    class DrawerItemHolder {
        TextView title;
        ImageView icon;
    }

    /**
     * Reads drawerImageAlpha from the current theme, falling back to a fully opaque 1.0 when it is
     * unset, and recycles the TypedArray before the value is used.
     */
    private void applyUncheckedAlpha(ImageView icon) {
        int[] attrs = new int[]{
                R.attr.drawerImageAlpha
        };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        float alpha = ta.getFloat(0, 1.0f);
        ta.recycle();
        icon.setAlpha(alpha);
    }

    private void applyCheckedAlpha(ImageView icon) {
        icon.setAlpha(1f);
    }

    public void setCheckedPositions(List<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_FIRST.length;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // For example, position 10 in checkedPositions gives TYPE_FIRST_CHECKED, while position 9
        // not in it gives TYPE_NINTH.
        if (position == 0 || position == 10) {
            viewType = checkedPositions.contains(position) ? TYPE_FIRST_CHECKED : TYPE_FIRST_PLAIN;
        } else if (position == 9) {
            viewType = checkedPositions.contains(position) ? TYPE_NINTH_CHECKED : TYPE_NINTH;
        } else {
            viewType = checkedPositions.contains(position) ? TYPE_CHECKED : TYPE_PLAIN;
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView;
        DrawerItemHolder holder;

        // Inflated without a parent. A recycled convertView already matches this type, because
        // views are recycled per view type.
        if (view == null) {
            if (viewType == TYPE_FIRST_PLAIN) {
                view = LayoutInflater.from(context).inflate(firstLayout, null);
            } else if (viewType == TYPE_NINTH) {
                view = LayoutInflater.from(context).inflate(ninthLayout, null);
            } else if (viewType == TYPE_CHECKED) {
                view = LayoutInflater.from(context).inflate(checkedLayout, null);
            } else if (viewType == TYPE_FIRST_CHECKED) {
                view = LayoutInflater.from(context).inflate(firstCheckedLayout, null);
            } else if (viewType == TYPE_NINTH_CHECKED) {
                view = LayoutInflater.from(context).inflate(ninthCheckedLayout, null);
            } else {
                // TYPE_PLAIN reaches this branch and uses the default layout.
                view = LayoutInflater.from(context).inflate(defaultLayout, null);
            }
        }

        holder = new DrawerItemHolder();
        holder.title = view.findViewById(R.id.title_item_drawer);
        holder.icon = view.findViewById(R.id.image_item_drawer);

        holder.title.setText(titles[position]);
        // Keeps the current typeface family and changes only its style.
        holder.title.setTypeface(holder.title.getTypeface(), boldText ? Typeface.BOLD : Typeface.NORMAL);

        // The parent must be a ListView. Colouring here follows its checked state, not
        // checkedPositions.
        ListView lv = (ListView) parent;
        if (lv.isItemChecked(position)) {
            int color = resolveThemeColor(R.attr.drawerPressedItemTextColor);
            holder.title.setTextColor(color);
            // Checked rows get the pressed text colour and full opacity; other rows get the normal
            // item colour and the alpha from the theme.
            holder.icon.setImageDrawable(icons.get(position));
            holder.icon.setColorFilter(color);
            applyCheckedAlpha(holder.icon);
        } else {
            int color = resolveThemeColor(R.attr.drawerItemTextColor);
            holder.title.setTextColor(color);
            holder.icon.setImageDrawable(icons.get(position));
            holder.icon.setColorFilter(color);
            applyUncheckedAlpha(holder.icon);
        }

        return view;
    }
}
