/*
 * Runs the Quran screen, showing either a download prompt or a three-tab pager depending on the
 * PREF_QURAN_DOWNLOADED preference. While the text is not downloaded, a local broadcast receiver
 * waits for the download to succeed and then swaps the views. During Ramadan the screen also
 * offers a completion program: a proposal card to start one, or a program card to continue it.
 * Continuing a program reads completion parts from the database in an AsyncTask's background step,
 * builds an intent for either a page-range or aya-range reader, and starts it when the task posts
 * back.
 */
package app.rentavia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.calendar.IslamicHolidays;
import app.database.entity.QuranCompletion;
import app.util.QuranDownloader;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranCompletionActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeMushafActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.LocalDate;

public class QuranFragment extends ElevatedFragment
{
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View noDbView;
    private View dbView;
    private View completionProposalView, completionProgramView;

    /**
     * Re-reads the downloaded flag and swaps the views, then unregisters itself if onResume
     * registered it.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloadState();
            if (receiverRegistered)
                LocalBroadcastManager.getInstance(host).unregisterReceiver(downloadReceiver);
        }
    };

    /**
     * quranDownloaded mirrors the preference flag; receiverRegistered records whether the last
     * onResume registered downloadReceiver.
     */
    private boolean quranDownloaded = false, receiverRegistered = false;
    private SharedPreferences prefs;
    /**
     * Set only during Ramadan by updateCompletionProposal; while null, the proposal click handlers
     * skip writing the dismissal flag.
     */
    private String proposalKey = null;

    class QuranPagerAdapter extends FragmentPagerAdapter
    {
        private FragmentManager manager;
        QuranPagerAdapter(FragmentManager manager) {
            super(manager);
            this.manager = manager;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Position 0 is QuranFragment2 and 1 is MushafFragment; any other position gives
            // QuranInfoFragment. Fragments are created through the child manager's fragment
            // factory.
            if (position == 0)
                return manager.getFragmentFactory().instantiate(host.getClassLoader(), QuranFragment2.class.getName());
            else if (position == 1)
                return manager.getFragmentFactory().instantiate(host.getClassLoader(), MushafFragment.class.getName());
            else
                return manager.getFragmentFactory().instantiate(host.getClassLoader(), QuranInfoFragment.class.getName());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getString(R.string.quran_type_regular);
            else if (position == 1)
                return getString(R.string.quran_type_mushaf);
            else
                return getString(R.string.quran_type_info);
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the branches of getItem and getPageTitle.
            return 3;
        }
    }

    // lastAyaValues holds the last read aya/page followed by the part position
    private Intent buildRangeIntent(String[] lastAyaValues) {
        Intent quranIntent;
        // Example: a saved value of "12_3" gives last read 12 and part position 3. Non-numeric
        // parts make parseInt throw.
        int rangeLastAya = Integer.parseInt(lastAyaValues[0]);
        int rangePartPos = Integer.parseInt(lastAyaValues[1]);
        AppDatabase appDb = AppDatabase.getInstance(host);
        // The part position is an index into the getAll list, not a completion id. This database
        // query runs from RangeIntentTask's background step.
        QuranCompletion rangePart =  appDb.quranCompletionDao().getAll().get(rangePartPos);
        int ayaStart = rangePart.ayaBegin;
        int ayaEnd = rangePart.ayaEnd;
        // When ayaBegin and ayaEnd are both -1 the part is page based, so suratBegin and suratEnd
        // are passed as the page range.
        if (ayaStart == -1 && ayaEnd == -1) {
            quranIntent = new Intent(host, RangeMushafActivity.class);
            quranIntent.putExtra("RANGE_PAGE_BEGIN", rangePart.suratBegin);
            quranIntent.putExtra("RANGE_PAGE_END", rangePart.suratEnd);
            quranIntent.putExtra("RANGE_PART_POS", rangePartPos);
            quranIntent.putExtra("RANGE_LAST_READ_PAGE", rangeLastAya);
        } else {
            quranIntent = new Intent(host, RangeAyaActivity.class);
            quranIntent.putExtra("RANGE_AYA_BEGIN", ayaStart);
            quranIntent.putExtra("RANGE_SURAT_BEGIN", rangePart.suratBegin);
            quranIntent.putExtra("RANGE_AYA_END", ayaEnd);
            quranIntent.putExtra("RANGE_SURAT_END", rangePart.suratEnd);
            quranIntent.putExtra("RANGE_PART_POS", rangePartPos);
            quranIntent.putExtra("RANGE_LAST_READ_AYA", rangeLastAya);
        }
        return quranIntent;
    }

    /**
     * Holds the fragment weakly, builds the range intent in the background step and starts it from
     * onPostExecute on the main thread.
     */
    private static class RangeIntentTask extends AsyncTask<Void, Void, Intent> {
        private WeakReference<QuranFragment> activityRef = null;
        private String[] lastAyaValues;

        private void setActivity(QuranFragment a) {
            activityRef = new WeakReference<>(a);
        }

        RangeIntentTask(QuranFragment a, String[] lastAyaValues) {
            setActivity(a);
            this.lastAyaValues = lastAyaValues;
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            QuranFragment frag = activityRef.get();
            return frag.buildRangeIntent(lastAyaValues);
        }

        @Override
        protected void onPostExecute(Intent passedIntent) {
            if (passedIntent != null) {
                QuranFragment frag = activityRef.get();
                frag.host.startActivity(passedIntent);
            }
        }
    }

    /**
     * Asks whether to resume only when a last-read value is saved. Yes splits the value on "_" and
     * opens that exact position; no, or no saved value, falls back to the first unread part.
     */
    private void resumeLastRead() {
        String lastAya = prefs.getString(getString(R.string.key_quran_completion_last_aya), null);
        if (lastAya != null) {
            new AlertDialog.Builder(host).setMessage(R.string.quran_completion_last_aya_resume)
                    .setPositiveButton(R.string.dialog_preference_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String[] lastAyaValues = lastAya.split("_");
                            new RangeIntentTask(QuranFragment.this, lastAyaValues).execute();
                        }
                    }).setNegativeButton(R.string.dialog_preference_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startDefaultReading();
                }
            }).show();
        } else
            startDefaultReading();
    }

    /**
     * Same flow as RangeIntentTask but for the first unread part, with no saved position.
     */
    private static class LastReadIntentTask extends AsyncTask<Void, Void, Intent> {
        private WeakReference<QuranFragment> activityRef = null;

        private void setActivity(QuranFragment a) {
            activityRef = new WeakReference<>(a);
        }

        LastReadIntentTask(QuranFragment a) {
            setActivity(a);
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            QuranFragment frag = activityRef.get();
            return frag.buildLastReadIntent();
        }

        @Override
        protected void onPostExecute(Intent passedIntent) {
            if (passedIntent != null) {
                QuranFragment frag = activityRef.get();
                frag.host.startActivity(passedIntent);
            }
        }
    }

    /**
     * Falls back to the first stored part when none is unread. Unlike buildRangeIntent,
     * RANGE_PART_POS here carries completionId and no last-read extra is added.
     */
    private Intent buildLastReadIntent() {
        Intent intent;
        AppDatabase appDb = AppDatabase.getInstance(host);
        QuranCompletion lastReadPart = appDb.quranCompletionDao().getFirstUnread();
        if (lastReadPart == null) {
            lastReadPart = appDb.quranCompletionDao().getAll().get(0);
        }
        int ayaStart = lastReadPart.ayaBegin;
        int ayaEnd = lastReadPart.ayaEnd;
        if (ayaStart == -1 && ayaEnd == -1) {
            intent = new Intent(host, RangeMushafActivity.class);
            intent.putExtra("RANGE_PAGE_BEGIN", lastReadPart.suratBegin);
            intent.putExtra("RANGE_PAGE_END", lastReadPart.suratEnd);
            intent.putExtra("RANGE_PART_POS", lastReadPart.completionId);
        } else {
            intent = new Intent(host, RangeAyaActivity.class);
            intent.putExtra("RANGE_AYA_BEGIN", ayaStart);
            intent.putExtra("RANGE_SURAT_BEGIN", lastReadPart.suratBegin);
            intent.putExtra("RANGE_AYA_END", ayaEnd);
            intent.putExtra("RANGE_SURAT_END", lastReadPart.suratEnd);
            intent.putExtra("RANGE_PART_POS", lastReadPart.completionId);
        }
        return intent;
    }

    private void startDefaultReading() {
        new LastReadIntentTask(QuranFragment.this).execute();
    }

    /**
     * A new adapter is attached each time refreshDownloadState finds the text downloaded, and tabs
     * are rebuilt from its page titles.
     */
    private void setupPager() {
        QuranPagerAdapter pagerAdapter = new QuranPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshHost();
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
    }

    private void updateCompletionProposal() {
        String hijriDateStr = prefs.getString(getResources().getString(R.string.key_hijri_correction), "0");
        int hijriCorrection = Integer.parseInt(hijriDateStr);
        // The saved correction is a number of days added to the current Islamic date before
        // checking year and month.
        LocalDate nowDate = IslamicHolidays.islamicNowPlusDays(hijriCorrection).toLocalDate();

        boolean readingStarted;
        boolean canShowProposal;
        boolean readingExpired = QuranDownloader.checkProgramExpired(host, prefs, nowDate);
        boolean inRanadan = IslamicHolidays.isRamadanMonth(hijriCorrection);
        if (inRanadan) {
            // Example: hijri year Y gives the key PREF_CAN_SHOW_PROPOSALY, so each year starts
            // with the proposal allowed again.
            int hijriYear = nowDate.getYear();
            // The proposal can be dismissed once per hijri year
            proposalKey = String.format(Locale.US, "%s%d", "PREF_CAN_SHOW_PROPOSAL", hijriYear);
            canShowProposal = prefs.getBoolean(proposalKey, true);
            // A program counts as started only when one is saved and checkProgramExpired reports
            // it has not expired.
            readingStarted = QuranDownloader.hasSavedProgram(prefs) && !readingExpired;
        } else {
            readingStarted = false;
            canShowProposal = false;
        }

        // A started program shows the program card and an allowed proposal shows the proposal
        // card. When neither holds during Ramadan, both views keep their current visibility;
        // outside Ramadan both are hidden.
        if (inRanadan) {
            if (readingStarted) {
                completionProposalView.setVisibility(View.GONE);
                completionProgramView.setVisibility(View.VISIBLE);
            } else if (canShowProposal) {
                completionProposalView.setVisibility(View.VISIBLE);
                completionProgramView.setVisibility(View.GONE);
            }
        } else {
            completionProposalView.setVisibility(View.GONE);
            completionProgramView.setVisibility(View.GONE);
        }
    }

    private void refreshDownloadState() {
        // The flag is read fresh from preferences each call, so a download finished elsewhere is
        // picked up here.
        quranDownloaded = prefs.getBoolean("PREF_QURAN_DOWNLOADED", false);
        if (quranDownloaded) {
            dbView.setVisibility(View.VISIBLE);
            noDbView.setVisibility(View.GONE);
            setupPager();
            // Rebuilds the options menu so it reflects the downloaded state.
            host.invalidateOptionsMenu();
        } else {
            dbView.setVisibility(View.GONE);
            noDbView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2222 is the request code used to open QuranCompletionActivity
        if (requestCode == 2222) {
            // Recomputes which completion card to show after the completion activity returns.
            updateCompletionProposal();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.quran_fragment, container, false);
        refreshHost();

        // Must be set before updateCompletionProposal and refreshDownloadState below, which both
        // read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
        tabLayout = v.findViewById(R.id.pager_tab_strip);
        viewPager = v.findViewById(R.id.viewpager);
        noDbView = v.findViewById(R.id.quran_no_db);
        dbView = v.findViewById(R.id.quran_db);
        completionProposalView = v.findViewById(R.id.quran_completion_proposal);
        completionProgramView = v.findViewById(R.id.quran_completion_program);
        View closeProposalButton = v.findViewById(R.id.quran_completion_close_proposal);
        completionProposalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks this year's proposal as used before opening the completion activity with
                // the request code checked in onActivityResult.
                if (proposalKey != null)
                    prefs.edit().putBoolean(proposalKey, false).apply();
                Intent intent = new Intent(host, QuranCompletionActivity.class);
                startActivityForResult(intent, 2222);
            }
        });
        completionProgramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumeLastRead();
            }
        });
        closeProposalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing stores the same per-year flag, so the proposal stays hidden for the rest
                // of that year.
                if (proposalKey != null)
                    prefs.edit().putBoolean(proposalKey, false).apply();
                completionProposalView.setVisibility(View.GONE);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each tab can need a different options menu, so it is rebuilt on every page
                // change.
                host.invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        updateCompletionProposal();

        View downloadButton = v.findViewById(R.id.download_quran);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Completion is not awaited here; success arrives through the broadcast registered
                // in onResume.
                QuranDownloader.startBaseDownload(host);
            }
        });

        refreshDownloadState();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!quranDownloaded || receiverRegistered) {
            LocalBroadcastManager.getInstance(host).unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null) {
            host.setTitle(getResources().getString(R.string.drawer_item_quran));
            ((MainActivity)host).enableDrawerIndicator();

            // Rechecks the flag because the download may have finished while the fragment was
            // paused.
            if (!quranDownloaded)
                refreshDownloadState();
            if (!quranDownloaded) {
                // Listens for the LOCAL_INTENT_DOWNLOAD_SUCCESS local broadcast only while the
                // text is still missing.
                LocalBroadcastManager.getInstance(host).registerReceiver(downloadReceiver, new IntentFilter("LOCAL_INTENT_DOWNLOAD_SUCCESS"));
                receiverRegistered = true;
            } else {
                receiverRegistered = false;
            }
        }
    }
}
