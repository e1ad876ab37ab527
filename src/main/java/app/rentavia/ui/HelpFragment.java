/*
 * Shows a swipeable walkthrough of four help pages, each with a title, a description and an image,
 * and a dot indicator tied to the pager. onCreateView takes the shared ImageLoader, hands it to an
 * inner PagerAdapter and links the indicator to the pager. The adapter reads all strings and
 * drawable ids once when it is built. For each page it creates, it shows the cached bitmap if
 * there is one, otherwise it starts a load through the ImageLoader. onResume sets the host title.
 */
package app.rentavia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ImageLoader;

import inc.com.youbo.invocationsquotidiennes.main.view.CirclePageIndicator;
import inc.com.youbo.invocationsquotidiennes.pro.R;

public class HelpFragment extends ElevatedFragment {
    private ImageLoader imageLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.help_fragment, container, false);

        // The retained instance keeps the loader across view recreation, so it is fetched only
        // once.
        if (imageLoader==null){
            imageLoader = ImageLoader.getInstance();
        }

        ViewPager pager = root.findViewById(R.id.help_pager);

        pager.setAdapter(new HelpPagerAdapter(imageLoader));

        CirclePageIndicator pageIndicator = root.findViewById(R.id.help_pager_indicator);
        pageIndicator.setSnap(true);

        pageIndicator.setViewPager(pager);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null) {
            host.setTitle(getResources().getString(R.string.walkthrough));
        }
    }

    /**
     * The three arrays are parallel: index i of titles, descriptions and imageIds describes page
     * i, so a new page must be added to all three at the same index.
     */
    class HelpPagerAdapter extends PagerAdapter {
        private String[] titles, descriptions;
        private int imageIds[];
        private ImageLoader imageLoader;

        /**
         * Reads through the enclosing fragment's getResources, so the adapter must be built while
         * the fragment is attached.
         */
        HelpPagerAdapter(ImageLoader imageLoader) {
            Resources resources = getResources();
            this.imageLoader = imageLoader;
            titles = new String[]{
                    resources.getString(R.string.help_read_listen_title),
                    resources.getString(R.string.help_read_daily_title),
                    resources.getString(R.string.help_more_details_title),
                    resources.getString(R.string.help_notes_title)
            };
            descriptions = new String[]{
                    resources.getString(R.string.help_read_listen_description),
                    resources.getString(R.string.help_read_daily_description),
                    resources.getString(R.string.help_more_details_description),
                    resources.getString(R.string.help_notes_description)
            };
            imageIds = new int[]{
                R.drawable.help_read_listen,
                R.drawable.help_read_daily,
                R.drawable.help_more_details,
                R.drawable.help_notes
            };
            
        }

        /**
         * A load starts only when cancelPotentialWork returns true; when it returns false, no new
         * load is started for this view.
         */
        private void loadImage(int imageId, ImageView image) {
            boolean potentialWork = ImageLoader.cancelPotentialWork(imageId, image);

            if (potentialWork) {
                imageLoader.loadBitmap(getResources(), imageId, image);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Four pages; descriptions stands in for all three arrays, which have equal length.
            return descriptions.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)
                    container.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.detail_help_layout, container, false);

            TextView headerView = itemView.findViewById(R.id.help_fragment_title);
            TextView descriptionView = itemView.findViewById(R.id.help_fragment_description);
            ImageView imageView = itemView.findViewById(R.id.help_fragment_image);

            // The cache is looked up by the drawable id written as decimal text, not by the int
            // itself.
            String imageId =  String.valueOf(imageIds[position] );
            headerView.setText(titles[position]);
            descriptionView.setText(descriptions[position]);

            BitmapDrawable image = imageLoader.getCachedBitmap(imageId);

            // A cached bitmap is set directly, so swiping back to a page doesn't decode its image
            // again.
            if (image != null) {
                imageView.setImageBitmap(image.getBitmap());
            } else {
                loadImage(imageIds[position], imageView);
            }

            // The page view is both added to the container and returned as the page's key object;
            // that is why isViewFromObject compares by identity and destroyItem can cast the key
            // back to a View.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
