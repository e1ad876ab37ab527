/*
 * Gets its category from the "RENTAVIA_TYPE" argument and gives each item of that category a pager
 * tab. Each page receives the category, its item index, its title and the RTL flag as arguments.
 * Only the shown page is resumed. The title and the menu belong to this fragment, and a language
 * reload is passed on to every page.
 */
package app.rentavia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.settings.SupplicationCategory;
import app.util.RtlHelper;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * A category with several items: one tab per item, each page a RentaviaFragment. For RTL the
 * pager is mirrored, and each page mirrors itself back (FRAGMENT_ARG_ROTATION). The pages leave
 * the menu to this fragment: play goes on to the shown page, the translation is chosen here.
 */
public class RentaviaPagerFragment extends ElevatedFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentavia_pager_fragment, container, false);
        // The fragment must be created with arguments holding a SupplicationCategory under
        // "RENTAVIA_TYPE", or this line throws.
        final SupplicationCategory category = (SupplicationCategory) getArguments().getSerializable("RENTAVIA_TYPE");
        final boolean rtl = RtlHelper.isRtl(getResources());
        ViewPager pager = view.findViewById(R.id.rentavia_pager);
        // Pages are child fragments because they live inside this one. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putSerializable("RENTAVIA_TYPE", category);
                // The page's title resource comes from its item's getHizb, which is the same value
                // used for the tab label.
                args.putInt("RENTAVIA_TITLE_ID", category.getItem(position).getHizb());
                args.putInt("RENTAVIA_INDEX", position);
                // Each page is told whether the pager was mirrored.
                args.putBoolean("FRAGMENT_ARG_ROTATION", rtl);
                Fragment fragment = new RentaviaFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(category.getItem(position).getHizb());
            }

            @Override
            public int getCount() {
                return category.getItems().length;
            }
        });
        if (rtl) {
            // Rotating 180 degrees about Y mirrors the pager for RTL, and the tabs are linked to
            // it at the next line.
            pager.setRotationY(180);
        }
        ((TabLayout) view.findViewById(R.id.rentavia_pager_tabs)).setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is requested again on each resume, and onCreateOptionsMenu adds supp_menu.
        setHasOptionsMenu(true);
        // The title comes from the "RENTAVIA_MAIN_TITLE_ID" argument. host was refreshed by
        // super.onResume just before.
        host.setTitle(getArguments().getInt("RENTAVIA_MAIN_TITLE_ID"));
        ((MainActivity) host).disableDrawerIndicator();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.supp_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    void onReload() {
        // Every child fragment must be an ElevatedFragment, or the cast throws.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            ((ElevatedFragment) page).onReload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as back.
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_translation) {
            // The translation choice is made here, from parallel arrays of language names and
            // keys.
            showLanguageDialog(host, getResources().getStringArray(R.array.languages_rentavia),
                    getResources().getStringArray(R.array.languages_rentavia_keys), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
