/*
 * Shows an editor for one note and returns the edited values to the calling screen as result
 * extras. onCreate reads the launching Intent's extras, picks one of three layouts by note type,
 * and fills a date spinner with repeat schedules and a time spinner with default prayer times,
 * each with an extra custom entry. When the screen is first created it also preloads the fields
 * from the extras. The shared click listener cancels, or validates the input, copies it into a
 * result Intent and finishes with RESULT_OK. A background thread counts the stored notes so that
 * creating a new note is refused at 200, and that count survives recreation through the
 * saved-state bundle.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.quran.adapters.TwinTextAdapter;
import app.settings.RepeatSchedule;
import app.settings.SupplicationCategory;
import app.settings.PrayerTime;
import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.LocaleManager;
import app.util.PrayerDay;
import app.util.PrayerTimeItem;
import app.util.SettingItem;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.view.DateSpinner;
import inc.com.youbo.invocationsquotidiennes.main.view.TimeSpinner;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NoteDetailActivity extends MainActivity2 {

    /**
     * True when the launch Intent carried DETAIL_NOTES_ID. It decides whether validate sends an id
     * back for an update, or applies the 200-note limit for a new note.
     */
    private boolean hasNoteId = false;
    /**
     * Stays -1 when the Intent has no id extra.
     */
    private int noteId = -1;
    // 5: supplication note, 6: Quran note, 7: plain note
    private int noteType = 7;
    private EditText titleEdit;
    private EditText contentEdit;
    private DateSpinner dateSpinner;
    private TimeSpinner timeSpinner;
    private Spinner supplicationSpinner;
    /**
     * Maps each selectable category's first item id to its spinner position. It is built only when
     * the note type is 5.
     */
    private Map<Integer, Integer> supplicationIndexMap;
    private Spinner quranSpinner;
    private RadioGroup typeRadioGroup;
    private Resources resources;
    /**
     * Read from the Intent. When true, the title, content, date spinner and surah spinner are
     * disabled, and validate skips the text checks and the text, date, supplication, surah and
     * type extras.
     */
    private boolean builtIn;
    /**
     * Written by the background query in loadTotalNotes and read on the UI thread by validate. It
     * keeps its initial value of 0 until the query finishes.
     */
    private int totalNotes = 0;

    /**
     * Serves both the cancel and validate buttons and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.notes_detail_cancel:
                    // Cancel returns RESULT_CANCELED with an Intent that carries no extras.
                    Intent cancelIntent = new Intent(NoteDetailActivity.this, MainActivity.class);
                    setResult(RESULT_CANCELED, cancelIntent);
                    finish();
                    break;
                case R.id.notes_detail_validate:
                    Intent resultIntent = new Intent(NoteDetailActivity.this, MainActivity.class);
                    // built in notes are considered non-editable.
                    if (!builtIn) {
                        // Returning here only shows a toast and leaves the activity open, so the
                        // user can correct the field.
                        if (AppHelper.isBlank(titleEdit.getText())) {
                            Toast.makeText(NoteDetailActivity.this, resources.getString(R.string.notes_error_message_title_empty),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (AppHelper.isBlank(contentEdit.getText())) {
                            Toast.makeText(NoteDetailActivity.this, resources.getString(R.string.notes_error_message_content_empty),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A value of -1 means none. At most one of these two is set, depending on
                        // the note type.
                        int surat = -1;
                        int supplication = -1;
                        if (noteType == 5) {
                            int i = supplicationSpinner.getSelectedItemPosition();
                            // Turns the spinner position back into a category key. For example,
                            // position 2 yields the key whose mapped value is 2.
                            supplication = getSupplicationKey(i);
                        } else if (noteType == 6) {
                            // Surah numbers start at 1 while spinner positions start at 0, so
                            // position 0 becomes surah 1. onCreate subtracts 1 when it restores
                            // the selection.
                            surat = quranSpinner.getSelectedItemPosition() + 1;
                        }
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_TITLE",
                                titleEdit.getText().toString());
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_CONTENT",
                                contentEdit.getText().toString());
                        // The default schedule entries are built below with -1 for day, month and
                        // year, so those values feed the date key unless the selected item carries
                        // real ones.
                        final PrayerDay selectedPeriod = (PrayerDay) dateSpinner.getSelectedItem();
                        int day = selectedPeriod.getDay();
                        int month = selectedPeriod.getMonth();
                        int year = selectedPeriod.getYear();
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_REMINDER_DATE",
                                selectedPeriod.getPosition());
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_REMINDER_DATE_VALUE",
                                AppHelper.formatDateKey(day, month, year));
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_SUPPLICATION",
                                supplication);

                        resultIntent.putExtra("RESULT_DETAIL_NOTES_QURAN",
                                surat);

                        resultIntent.putExtra("RESULT_DETAIL_NOTES_TYPE",
                                noteType);

                    }
                    // Time extras are written even for built-in notes. The time spinner is never
                    // disabled, so the reminder time stays changeable for them.
                    final PrayerTimeItem selectedTimePeriod = (PrayerTimeItem) timeSpinner.getSelectedItem();
                    int hours = selectedTimePeriod.getHour();
                    int minutes = selectedTimePeriod.getMinute();
                    resultIntent.putExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR",
                            selectedTimePeriod.getIndex());
                    resultIntent.putExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR_VALUE",
                            AppHelper.formatTime(hours, minutes));
                    resultIntent.putExtra("RESULT_DETAIL_NOTES_BUILTIN",
                            builtIn);
                    // Sends 0 when the regular button is checked and 1 in every other case. This
                    // mirrors the 0/1 custom-field value read in onCreate.
                    if (noteType == 6) {
                        int typeQuran = typeRadioGroup.getCheckedRadioButtonId() == R.id.regular
                                ? 0
                                : 1;
                        resultIntent.putExtra("RESULT_DETAIL_QURAN_TYPE",
                                typeQuran
                        );
                    }
                    // An existing note only sends its id back. A new note is refused once the
                    // counted total reaches 200, with the limit formatted into the toast message.
                    if (hasNoteId) {
                        resultIntent.putExtra("RESULT_DETAIL_NOTES_ID", noteId);
                    } else {
                        if (totalNotes >= 200) {
                            Toast.makeText(NoteDetailActivity.this,
                                    String.format(resources.getString(R.string.notes_error_message_limit_notes),
                                            200),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The result must be set before finish() so the caller receives it.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Runs the count query on a new thread, using the AppDatabase singleton, so the main thread
     * does not block on the database.
     */
    private void loadTotalNotes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                totalNotes = AppDatabase.getInstance(NoteDetailActivity.this)
                        .noteDao()
                        .countNotes();
            }
        }).start();
    }

    /**
     * Reverse lookup by linear scan: it returns the first key whose mapped position equals value.
     * If nothing matches, for example when no item is selected and the position is -1, it returns
     * -1.
     */
    private Integer getSupplicationKey(int value) {
        for (Map.Entry<Integer, Integer> entry : supplicationIndexMap.entrySet()) {
            if (entry.getValue().intValue() == value) {
                return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_notes_details_activity);

        // A fresh start always queries the count. After recreation the saved count is reused, but
        // a saved 0 is queried again, because 0 is also the value before the first query finished.
        if (savedInstanceState == null) {
            loadTotalNotes();
        } else {
            totalNotes = savedInstanceState.getInt("TOTAL_NOTES");
            if (totalNotes == 0) {
                loadTotalNotes();
            }
        }
        Intent intent = getIntent();
        // An optional custom title replaces the default set just above.
        if (intent.hasExtra("NOTES_ACTIVITY_TITLE")) {
            String customTitle = intent.getStringExtra("NOTES_ACTIVITY_TITLE");
            setTitle(customTitle);
        }
        // A missing type defaults to 7, and any value other than 5 or 6 gets the plain layout.
        noteType = intent.getIntExtra("NOTES_TYPE",
                7);

        hasNoteId = intent.hasExtra("DETAIL_NOTES_ID");
        noteId = intent.getIntExtra("DETAIL_NOTES_ID", -1);
        builtIn = intent.getBooleanExtra("DETAIL_NOTES_BUILTIN",
                false);

        int contentView;
        if (noteType == 5) {
            contentView = R.layout.note_supplication_detail_layout;
        } else if (noteType == 6) {
            contentView = R.layout.note_quran_detail_layout;
        } else {
            contentView = R.layout.note_detail_layout;
        }
        // The layout must be set before the findViewById calls below. The type-specific spinners
        // are looked up only for their matching note type.
        setContentView(contentView);
        configureActionBarElevation();
        resources = getResources();
        titleEdit = findViewById(R.id.notes_detail_title);
        titleEdit.setEnabled(!builtIn);

        contentEdit = findViewById(R.id.notes_detail_content);
        contentEdit.setEnabled(!builtIn);

        dateSpinner = findViewById(R.id.notes_detail_units_spinner);
        dateSpinner.setEnabled(!builtIn);
        dateSpinner.setClickable(!builtIn);
        // Dimming shows that the date choice is locked for built-in notes.
        if (builtIn) {
            dateSpinner.setAlpha(0.4F);
        }
        // The time spinner stays enabled regardless of builtIn.
        timeSpinner = findViewById(R.id.notes_detail_hour_spinner);

        Button cancel = findViewById(R.id.notes_detail_cancel);
        Button validate = findViewById(R.id.notes_detail_validate);
        cancel.setOnClickListener(clickListener);
        validate.setOnClickListener(clickListener);
        if (noteType == 5) {
            supplicationSpinner = findViewById(R.id.add_supplication_notes_spinner);
            supplicationIndexMap = new LinkedHashMap<>();
            List<String> supplicationItems = new ArrayList<>();
            int i = 0;
            for (SupplicationCategory category : SupplicationCategory.getSelectableCategories()) {
                supplicationItems.add(resources.getString(category.getTitleRes()));
                // Key is category.getItemId(0) and value is the spinner position, so positions follow
                // getSelectableCategories() order.
                supplicationIndexMap.put(category.getItemId(0), i);
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_dropdown_item_1line, supplicationItems);

            supplicationSpinner.setAdapter(adapter);
        } else if (noteType == 6) {
            quranSpinner = findViewById(R.id.quran_surats_spinner);
            quranSpinner.setEnabled(!builtIn);
            quranSpinner.setClickable(!builtIn);
            typeRadioGroup = findViewById(R.id.type_quran_rg);
            // A default of 0 selects the regular button, and any other value selects mushaf.
            int quranCustomFieldType = intent.getIntExtra("DETAIL_NOTES_QURAN_CUSTOM_FIELD", 0);
            typeRadioGroup.check(quranCustomFieldType == 0 ? R.id.regular : R.id.mushaf);
            // When the system language differs from the inherited defaultLanguage, each Arabic
            // name is combined with its transliteration through the parenthesis format string. The
            // two arrays are paired by index.
            boolean defaultLocale = TextUtils.equals(defaultLanguage, LocaleManager.getInstance(this).getSystemLanguage());
            String[] suratnames = resources.getStringArray(R.array.surat_arabic_names);
            if (!defaultLocale) {
                String parenthesisString = getString(R.string.parenthesis_string);
                final String[] trans = resources.getStringArray(R.array.surat_transliterations);
                for (int i = 0; i < suratnames.length; i++) {
                    String newName = suratnames[i];
                    suratnames[i] = String.format(parenthesisString, newName, trans[i]);
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_dropdown_item_1line, suratnames);
            quranSpinner.setAdapter(adapter);
        }
        List<SettingItem> periods = new ArrayList<>();
        for (RepeatSchedule period : RepeatSchedule.getDefaultOptions()) {
            // Each repeat schedule becomes a PrayerDay that carries only a label, an id and an
            // interval, with -1 for day, month and year.
            periods.add(new PrayerDay(resources.getString(period.getLabelRes()),
                    -1,
                    -1,
                    -1,
                    period.getId(),
                    period.getIntervalMillis()
            ));
        }
        // The custom entry is passed separately from the list and uses the CUSTOM schedule's id
        // and interval.
        TwinTextAdapter dateAdapter = new TwinTextAdapter(
                this,
                periods,
                new PrayerDay(
                        resources.getString(R.string.notes_details_custom_choose),
                        -1,
                        -1,
                        -1,
                        RepeatSchedule.CUSTOM.getId(),
                        RepeatSchedule.CUSTOM.getIntervalMillis()
                )

        );

        dateSpinner.setAdapter(dateAdapter);

// prayer times
        List<SettingItem> prayerTimes = new ArrayList<>();
        // Each default prayer time string is parsed into an hour and a minute for its
        // PrayerTimeItem.
        for (PrayerTime prayerNum : PrayerTime.getDefaultValues()) {
            String prayerTime = prayerNum.getTime();
            int hour = DateTimeFormatter.getHour(prayerTime);
            int minutes = DateTimeFormatter.getMinute(prayerTime);
            prayerTimes.add(new PrayerTimeItem(
                    this,
                    resources.getString(prayerNum.getLabelRes()),
                    hour,
                    minutes,
                    prayerNum.getId()
            ));
        }

        // The custom time entry is a simple item whose second argument is null.
        TwinTextAdapter timeAdapter = new TwinTextAdapter(
                this,
                prayerTimes,
                new SettingItem.SimpleSettingItem(resources.getString(R.string.notes_details_custom_choose),
                        null)
        );
        timeSpinner.setAdapter(timeAdapter);
        // Preloading runs only on a fresh start, so after recreation the Intent's original values
        // do not overwrite what the user changed.
        if (savedInstanceState == null) {
            if (hasNoteId) {
                String appPackageName = getString(R.string.package_name);
                // When an existing note is opened, the keyboard starts hidden.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                String title;
                String content;
                final String tmpTitle = intent.getStringExtra("DETAIL_NOTES_TITLE");
                if (builtIn) {
                    // For built-in notes the extras hold string resource names rather than text.
                    // getIdentifier resolves each name within the package given by
                    // R.string.package_name, and getString loads the localized text.
                    title = getString(getResources().getIdentifier(tmpTitle, "string", appPackageName));
                } else {
                    title = tmpTitle;
                }
                final String tmpContent = intent.getStringExtra("DETAIL_NOTES_CONTENT");
                if (builtIn) {
                    content = getString(getResources().getIdentifier(tmpContent, "string", appPackageName));
                } else {
                    content = tmpContent;
                }

                titleEdit.setText(title);
                contentEdit.setText(content);

                if (noteType == 5) {
                    int supplicationCategory = intent.getIntExtra("DETAIL_NOTES_SUPPLICATION", -1);
                    if (supplicationCategory != -1) {
                        // Uses the map in the forward direction, from category key to spinner
                        // position, which is the reverse of getSupplicationKey.
                        supplicationSpinner.setSelection(supplicationIndexMap.get(supplicationCategory));
                    }
                } else if (noteType == 6) {
                    int surat = intent.getIntExtra("DETAIL_NOTES_QURAN", -1);
                    if (surat != -1) {
                        // Converts the 1-based surah number back into a 0-based spinner position.
                        quranSpinner.setSelection(surat - 1);
                    }
                }
            }
            // The reminder date and time are restored for new notes too, whenever the caller
            // supplies them.
            final int reminderDate = intent.getIntExtra("DETAIL_NOTES_REMINDER_DATE", -1);
            String value = intent.getStringExtra("DETAIL_NOTES_REMINDER_DATE_VALUE");
            if (reminderDate != -1) {
                // The DateSpinner receives both the stored position and the stored date key
                // string.
                dateSpinner.selectDate(reminderDate, value);
            }

            final int reminderHour = intent.getIntExtra("DETAIL_NOTES_REMINDER_HOUR", -1);
            final String reminderHourValue = intent.getStringExtra("DETAIL_NOTES_REMINDER_HOUR_VALUE");
            if (reminderHour != -1) {
                // The stored time string is parsed back into an hour and minutes, which are passed
                // with the saved index to the time spinner.
                int hour = DateTimeFormatter.getHour(reminderHourValue);
                int minutes = DateTimeFormatter.getMinute(reminderHourValue);
                timeSpinner.selectTime(reminderHour, hour, minutes);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back. With no result set, the caller gets RESULT_CANCELED.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the count lets recreation skip the database query when the count is nonzero.
        outState.putInt("TOTAL_NOTES", totalNotes);
    }
}
