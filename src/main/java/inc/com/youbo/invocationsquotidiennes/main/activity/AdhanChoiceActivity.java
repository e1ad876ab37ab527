/*
 * Screen that lists each prayer with the notification sound chosen for it. Tapping a row opens a
 * single-choice dialog of sounds and plays a preview of each one picked, using one shared
 * MediaPlayer. OK saves the new index under the prayer's activation key and reschedules the alarms
 * when the prayer moves into or out of silent. It also clears the old notification channels and
 * reloads the list. The sound arrays are parallel by index. selectedIndices mirrors the stored
 * choices and feeds the adapter. dialog2 keeps the open dialog across pause and resume.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.util.AppHelper;
import app.util.NotificationChannels;
import app.util.PrayerConstants;
import app.util.PrayerUtils;

import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdhanChoiceActivity extends MainActivity2 {

    private AdhanListAdapter adapter;
    private AlertDialog dialog2;
    private ListView listView;
    private List<String> prayerNames;
    private String[] soundKeys;
    private String[] soundNames;
    /**
     * One entry per prayer, each an index into soundNames; loadSelections rebuilds it from
     * preferences.
     */
    private List<Integer> selectedIndices;
    /**
     * Parallel to soundNames; each entry is resolved to a playable Uri through
     * AppHelper.getAdhanUriByName.
     */
    private String[] soundUris;
    /**
     * Set to 1 in onCreate; picking this index plays no preview.
     */
    private int customIndex;
    private int defaultNotificationIndex;
    /**
     * Read from resources; this index stands for "no notification" and plays no preview.
     */
    private int silentIndex;
    private MediaPlayer mediaPlayer;

    private void dismissDialog() {
        if (dialog2!=null) {
            dialog2.dismiss();
            // Clearing the reference stops onResume from showing a dialog that was closed on
            // purpose.
            dialog2=null;
        }
    }


    /**
     * Entries with no stored value get the default from PrayerUtils.selectByDay, the same default
     * showSoundChooser uses. That keeps the list row and the dialog's checked item in step.
     */
    private void loadSelections() {
        selectedIndices=new ArrayList<>();
        for (int i=0;i<prayerNames.size();i++) {
            // Assumes activationKeys has at least as many entries as prayerNames; key i belongs to
            // prayer i.
            String key=PrayerConstants.activationKeys[i];
            int index=preferences.getInt(key, PrayerUtils.selectByDay(i, silentIndex, defaultNotificationIndex));
            selectedIndices.add(index);
        }
    }


    private void onCancelClicked(DialogInterface dialog, int which) {
        stopPreview();
        dismissDialog();
    }


    private void onOkClicked(int oldSelection, String channelKey, int prayerId, DialogInterface dialog, int which) {
        stopPreview();
        final ListView alertList=((AlertDialog)dialog).getListView();
        // The choice is read from the dialog's own list at OK time, not tracked from the preview
        // clicks.
        final int selectedIndex=alertList.getCheckedItemPosition();

        // Nothing is saved unless the choice changed. A stored value of -1 also skips the whole
        // update.
        if (oldSelection!=selectedIndex&&oldSelection!=-1) {
            // commit() writes synchronously, so the new value is stored before the alarm task
            // starts.
            preferences.edit()
                    .putInt(channelKey, selectedIndex)
                    .commit();
            // Only a move into or out of silent reschedules. For example, moving from
            // defaultNotificationIndex to silentIndex reschedules, while moving between two
            // audible sounds does not.
            if (selectedIndex==silentIndex||oldSelection==silentIndex) {
                // the notification was switched on or off,
                // so the prayer alarms are scheduled again
                new RefreshPrayerTimesTask(this).execute();
            }
            NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Passes the prayer id and the previous selection to the channel helper.
            NotificationChannels.deletePrayerChannels(preferences, prayerId, notificationManager, oldSelection);
            refreshList();
        }
        dismissDialog();
    }


    private void showSoundChooser(int index) {
        final int dialogId=index;
        String channelKey=PrayerConstants.activationKeys[index];
        // Reads the stored value with the same default as loadSelections, so the dialog opens with
        // the row's current sound checked.
        final int oldSelection=preferences.getInt(channelKey, PrayerUtils.selectByDay(index, silentIndex, defaultNotificationIndex));
        final AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(prayerNames.get(index));

        alertDialogBuilder.setSingleChoiceItems(soundNames, oldSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // reset() returns the player to the idle state, which MediaPlayer requires before
                // setDataSource can be called again for the next preview.
                mediaPlayer.reset();
                try {
                    // The custom and silent entries have no sound to preview, so the player stays
                    // reset.
                    if (index!=customIndex&&index!=silentIndex) {
                        Uri alarmTone=null;
                        if (index==defaultNotificationIndex) {
                            alarmTone=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            // we have an Athan selection
                            alarmTone=AppHelper.getAdhanUriByName(soundUris[index], getResources());
                        }
                        mediaPlayer.setDataSource(AdhanChoiceActivity.this, alarmTone);
                        // prepare() is synchronous and runs on the UI thread.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                }
                catch (final Exception e) {
                    // Any failure in resolving or playing the sound is only logged; the dialog
                    // stays open and the choice is still selectable.
                    Log.e("AdhanPreview","EXCEPTION " +e.getMessage());
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_preference_cancel),
            (dialog, which) -> {onCancelClicked(dialog, which);});

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_preference_ok),
            (dialog, which) -> {onOkClicked(oldSelection, channelKey, dialogId, dialog, which);});

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { stopPreview(); dialog2=null; }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { stopPreview(); }
        });
        dialog2=alertDialogBuilder.show();
    }


    private void refreshList() {
        loadSelections();
        // Reloads from preferences first, so the rows show what was just committed.
        adapter.notifyDataSetChanged();
    }


    private void setupAdapter() {
        // The adapter reads selectedIndices from this activity directly, so refreshList only has
        // to reload that list.
        adapter=new AdhanListAdapter(this, soundNames, prayerNames);
        listView.setAdapter(adapter);
    }


    private void stopPreview() {
        // Only stops playback; the next preview click resets the player.
        if (mediaPlayer!=null&&mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED with an intent aimed at SettingsActivity.
        setResult(Activity.RESULT_CANCELED, new Intent(this, SettingsActivity.class));
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adhan_choice_activity);
        configureActionBarElevation();

        Resources res=getResources();
        soundNames=res.getStringArray(R.array.prayer_notifications);
        soundKeys=res.getStringArray(R.array.prayer_notifications_keys);
        soundUris=res.getStringArray(R.array.prayer_notifications_strings);
        defaultNotificationIndex=res.getInteger(R.integer.default_notification_index);
        silentIndex=res.getInteger(R.integer.no_notification_index);
        customIndex=1;

        selectedIndices=new ArrayList<>();
        // One player is reused for every preview during this activity's life and is released in
        // onDestroy.
        mediaPlayer=new MediaPlayer();
        setTitle(R.string.adhan_choice_title);
        listView=findViewById(android.R.id.list);
        prayerNames=AppHelper.getPrayerNames(res);
        // Must run before setupAdapter, because getView indexes into selectedIndices.
        loadSelections();
        setupAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSoundChooser(position);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPreview();
        if (mediaPlayer!=null) {
            // Nulling the field after release makes the null check in stopPreview skip a released
            // player.
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Dismisses the dialog but keeps the reference, so onResume shows it again.
        if (dialog2!=null) { dialog2.dismiss(); }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (dialog2!=null) { dialog2.show(); }
    }


    class AdhanListAdapter extends ArrayAdapter<String> {

        private Context context;
        private List<String> prayerNames;
        private String[] soundNames;


        AdhanListAdapter(Context context, String[] soundNames, List<String> prayerNames) {
            // soundNames is handed to the superclass, but getCount is overridden, so the list has
            // one row per prayer.
            super(context, android.R.layout.simple_list_item_2, soundNames);
            this.context=context;
            this.soundNames=soundNames;
            this.prayerNames=prayerNames;
        }

        @Override
        public int getCount() { return prayerNames.size(); }


        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView==null) {
                LayoutInflater inflater=LayoutInflater.from(context);
                convertView=inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            TextView primary=convertView.findViewById(android.R.id.text1);
            TextView secondary=convertView.findViewById(android.R.id.text2);
            primary.setText(prayerNames.get(position));
            // For example, if selectedIndices holds silentIndex at a row's position, that row
            // shows soundNames[silentIndex] as its second line.
            secondary.setText(soundNames[selectedIndices.get(position)]);
            return convertView;
        }

    } // class AdhanListAdapter


    /**
     * Static and holding only a WeakReference, so a running task does not keep a finished activity
     * in memory.
     */
    private static class RefreshPrayerTimesTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Activity> activityRef;


        RefreshPrayerTimesTask(Activity activity) {
            activityRef=new WeakReference<>(activity);
        }


        @Override
        protected Void doInBackground(Void... none) {
            AlarmReceiver alarmReceiver=new AlarmReceiver();
            // If the activity has already been collected, nothing is scheduled.
            Activity activity=activityRef!=null ? activityRef.get() : null;
            if (activity!=null) {

                SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(activity);
                String coords=settings.getString(activity.getResources().getString(R.string.key_choose_town), null);
                // The saved town value is parsed into numbers; its first two entries are passed on
                // as latitude and longitude.
                double[] latLong=PrayerUtils.parseDoubleArray(coords);
                alarmReceiver.schedulePrayerAlarms(activity, latLong[0], latLong[1]);
            }
            return null;
        }

    } // class RefreshPrayerTimesTask

}
