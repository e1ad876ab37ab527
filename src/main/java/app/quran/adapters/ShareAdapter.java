/*
 * Draws each ShareItem as a row showing its label and icon, inflating layoutRes when no recycled
 * view is offered and otherwise rebinding the recycled one.
 */
package app.quran.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ShareItem;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

public class ShareAdapter extends ArrayAdapter<ShareItem> {
    private List<ShareItem> items;
    private Context context;
    private int layoutRes;

    public ShareAdapter(Context context, int layoutRes, int resource, List<ShareItem> items) {
        // resource is passed on as the id of a text view inside layoutRes; getView looks up
        // share_text itself instead.
        super(context, layoutRes, resource, items);
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused and only its text and icon are replaced; layoutRes must contain
        // share_text and share_icon.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        }
        TextView textView = view.findViewById(R.id.share_text);
        textView.setText(items.get(position).getLabel());
        ImageView imageView = view.findViewById(R.id.share_icon);
        imageView.setImageResource(items.get(position).getIconRes());
        return view;
    }
}
