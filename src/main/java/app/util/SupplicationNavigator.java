/*
 * Moves between supplication screens by replacing the fragment in content_frame and adding the
 * change to the back stack. showRentavia and showRentaviaAt both feed showRentaviaFragment. That
 * method opens a single item, or hands over to showRentaviaMain for a pager when no item is chosen
 * and the category has several. Each fragment receives the category and its indices in an
 * arguments bundle. The settings methods start the settings activity, passing the screen to show
 * in extras.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;
import app.rentavia.ui.CustomRentaviaFragment;
import app.rentavia.ui.DailyRentaviaFragment;
import app.rentavia.ui.RentaviaFragment;
import app.rentavia.ui.RentaviaPagerFragment;
import app.settings.SupplicationCategory;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

public class SupplicationNavigator {
    public static void showCatRentavia(FragmentManager manager) {
        Fragment fragment = new CustomRentaviaFragment();

        // commit throws once the activity state is saved. The catch then builds a fresh
        // transaction, since the failed one cannot be committed again, and commits it allowing the
        // change to be lost on restore.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack("CatRentaviaFragment");
            transaction.replace(R.id.content_frame, fragment);
            if (AppHelper.isApiAbove15())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } catch (Exception e) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack("CatRentaviaFragment");
            transaction.replace(R.id.content_frame, fragment);
            if (AppHelper.isApiAbove15())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    public static void openSettings(MainActivity2 activity, String fragment) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // FRAGMENT_KEY names the settings screen for the activity to open.
        intent.putExtra("FRAGMENT_KEY", fragment);
        activity.startActivity(intent);
    }

    public static void openSettingsAtPosition(MainActivity2 activity, String fragment, int position) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // FRAGMENT_POSITION is sent alongside FRAGMENT_KEY.
        intent.putExtra("FRAGMENT_POSITION", position);
        intent.putExtra("FRAGMENT_KEY", fragment);
        activity.startActivity(intent);
    }

    public static void openSettingsForResult(MainActivity2 activity, String fragment, int requestCode) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("FRAGMENT_KEY", fragment);
        // SHOULD_NOT_DOWNLOAD is set to true, and the result comes back to the activity under
        // requestCode.
        intent.putExtra("SHOULD_NOT_DOWNLOAD", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showRentavia(int action, int index, FragmentManager manager, String fragmentTag) {
        // Finds the category holding this item id and the item's place in it. That place is passed
        // as index, which chooses the item, and the caller's index is passed on as pos.
        SupplicationCategory supplication = SupplicationCategory.findByItemId(action);
        int pos = SupplicationCategory.indexOfItem(supplication, action);
        showRentaviaFragment(supplication, manager, fragmentTag, pos, index);
    }

    public static void showRentaviaAt(SupplicationCategory supplication, FragmentManager manager, String tag, int index) {
        // pos is always 0 here.
        showRentaviaFragment(supplication, manager, tag, index, 0);
    }

    public static void showRentaviaFragment(SupplicationCategory supplication, FragmentManager manager, String tag, int index, int pos) {
        int titleResId;
        Fragment fragment;
        AyaLocation[] items = supplication.getItems();

        // An index of -1 means no item was chosen: with several items the pager opens, and with
        // one, item 0 opens. For a category of three items, -1 opens the pager and 2 opens
        // items[2]; an index at or above items.length throws.
        if (items.length > 1 && index == -1) {
            showRentaviaMain(supplication, manager);
        } else {
            if (index == -1) index = 0;
            AyaLocation loc = items[index];
            // The title resource id is read from the location's getHizb value.
            titleResId = loc.getHizb();
            // Ranges get DailyRentaviaFragment; single locations get RentaviaFragment.
            if (loc instanceof AyaRange) {
                fragment = new DailyRentaviaFragment();
            } else {
                fragment = new RentaviaFragment();
            }

            Bundle args = new Bundle();
            args.putSerializable("RENTAVIA_TYPE", supplication);
            args.putInt("RENTAVIA_TITLE_ID", titleResId);
            args.putInt("RENTAVIA_INDEX", index);
            args.putInt("RENTAVIA_POS", pos);
            fragment.setArguments(args);

            try {
                FragmentTransaction transaction = manager.beginTransaction();
                // The caller's tag names the back stack entry, so the entry can be popped by that
                // name.
                transaction.addToBackStack(tag);
                transaction.replace(R.id.content_frame, fragment);
                if (AppHelper.isApiAbove15())
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } catch (Exception e) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.addToBackStack(tag);
                transaction.replace(R.id.content_frame, fragment);
                if (AppHelper.isApiAbove15())
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        }

    }

    /**
     * The back stack name is the same as in showCatRentavia, so popping by that name affects
     * both kinds of entry.
     */
    public static void showRentaviaMain(SupplicationCategory supplication, FragmentManager manager) {
        int titleResId;
        Fragment fragment;
        // Unlike a single item, the pager gets the category's own title under
        // RENTAVIA_MAIN_TITLE_ID and no index.
        titleResId = supplication.getTitleRes();

        fragment = new RentaviaPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("RENTAVIA_TYPE", supplication);
        args.putInt("RENTAVIA_MAIN_TITLE_ID", titleResId);
        fragment.setArguments(args);

        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack("CatRentaviaFragment");
            transaction.replace(R.id.content_frame, fragment);
            if (AppHelper.isApiAbove15())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } catch (Exception e) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack("CatRentaviaFragment");
            transaction.replace(R.id.content_frame, fragment);
            if (AppHelper.isApiAbove15())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }

    }
}
