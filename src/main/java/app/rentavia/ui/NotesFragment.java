/*
 * Lists notes and their reminders from an AlarmViewModel LiveData through a NoteAdapter, and lets
 * the user create, edit, switch on or off, and delete them. onAttach builds the alarm receiver,
 * the adapter with its action callbacks, and then starts observing, so the adapter exists before
 * onCreateView attaches it. Three floating buttons and the edit action open NoteDetailActivity
 * with request code 5, and onActivityResult copies the returned extras into the matching note. The
 * floating menu's expanded state drives a dimmed background through fade animations and is saved
 * across recreation. An info box can be dismissed, and that choice is stored in default
 * preferences.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.entity.Note;
import app.quran.adapters.NoteAdapter;
import app.settings.PrayerTime;
import app.viewmodel.AlarmViewModel;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NoteDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.view.FloatingActionButton;
import inc.com.youbo.invocationsquotidiennes.main.view.FloatingActionsMenu;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.List;

public class NotesFragment extends ElevatedFragment {
    private RecyclerView notesList;
    private RecyclerView.LayoutManager layoutManager = null;

    private View infoBox;

    private FloatingActionsMenu actionsMenu;

    private NoteAdapter notesAdapter;
    /**
     * Null until it is restored from the bundle in onCreate or read from the menu in onCreateView;
     * the boxed type lets the code tell "unset" from false.
     */
    private Boolean expandState = null;
    /**
     * Set by the long-press callback before the context menu opens, and read in
     * onContextItemSelected to find which row was pressed.
     */
    private int contextMenuPosition = -1;
    private Context context;
    private AlarmViewModel viewModel;
    private AlarmReceiver alarmReceiver;

    /**
     * notesAdapter must already exist because each LiveData change calls setItems on it. The
     * observer is tied to the fragment's lifecycle.
     */
    private void observeNotes() {
        viewModel = ViewModelProviders.of(this).get(AlarmViewModel.class);
        viewModel.getAlarms().observe(this, new Observer<List<Note>>() {
            @Override
            public void onChanged(List<Note> notes) {
                notesAdapter.setItems(notes);
            }
        });
    }

    @SuppressWarnings("SameParameterValue")
    private void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Built-in notes get a different menu resource from user notes.
     */
    public void inflateNotesMenu(boolean fromBundle, ContextMenu menu) {
        if (fromBundle) {
            host.getMenuInflater().inflate(R.menu.notes_builtin_menu, menu);
        } else {
            host.getMenuInflater().inflate(R.menu.notes_menu, menu);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshHost();

        layoutManager = new LinearLayoutManager(host);
        notesList.setLayoutManager(layoutManager);
    }

    /**
     * Request code 5 is the only one used by the startActivityForResult calls in this class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // receive notes
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras fall back to defaults: -1 for ids, dates and hours, 0 for the
                    // custom field, and 7 for the note type.
                    int reminderHour = data.getIntExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR", -1);
                    String reminderHourValue = data.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_HOUR_VALUE");
                    int customField = data.getIntExtra("RESULT_DETAIL_QURAN_TYPE", 0);

                    // For a built-in note only the reminder hour, hour text and custom field are
                    // changed; the other fields are left as they were.
                    if (data.getBooleanExtra("RESULT_DETAIL_NOTES_BUILTIN", false) && data.hasExtra("RESULT_DETAIL_NOTES_ID")) {
                        int noteId = data.getIntExtra("RESULT_DETAIL_NOTES_ID", -1);
                        Note foundNote = notesAdapter.findById(noteId);
                        if (foundNote != null) {
                            foundNote.reminderHour = reminderHour;
                            foundNote.reminderHourValue = reminderHourValue;
                            foundNote.customField = customField;

                            viewModel.toggleAlarm(foundNote, alarmReceiver, context, false);
                        }
                    } else {
                        String title = data.getStringExtra("RESULT_DETAIL_NOTES_TITLE");
                        String content = data.getStringExtra("RESULT_DETAIL_NOTES_CONTENT");
                        int reminderDate = data.getIntExtra("RESULT_DETAIL_NOTES_REMINDER_DATE", -1);
                        String reminderDateValue = data.getStringExtra("RESULT_DETAIL_NOTES_REMINDER_DATE_VALUE");
                        int supplicationId = data.getIntExtra("RESULT_DETAIL_NOTES_SUPPLICATION", -1);
                        int suratId = data.getIntExtra("RESULT_DETAIL_NOTES_QURAN", -1);
                        int noteType = data.getIntExtra("RESULT_DETAIL_NOTES_TYPE", 7);

                        // An ID extra means an existing note was edited; the note is found in the
                        // adapter and, if found, updated in place.
                        if (data.hasExtra("RESULT_DETAIL_NOTES_ID")) {
                            int noteId = data.getIntExtra("RESULT_DETAIL_NOTES_ID", -1);
                            Note foundNote = notesAdapter.findById(noteId);
                            if (foundNote != null) {
                                foundNote.title = title;
                                foundNote.content = content;
                                foundNote.reminderDate = reminderDate;
                                foundNote.reminderHour = reminderHour;
                                foundNote.reminderHourValue = reminderHourValue;
                                foundNote.reminderDateValue = reminderDateValue;
                                foundNote.supplicationId = supplicationId;
                                foundNote.suratId = suratId;
                                foundNote.noteType = noteType;
                                foundNote.customField = customField;

                                viewModel.toggleAlarm(foundNote, alarmReceiver, context, false);
                            }
                        } else {
                            // With no ID extra, a fresh Note is filled from the same extras.
                            Note note = new Note();
                            note.title = title;
                            note.content = content;
                            note.reminderDate = reminderDate;
                            note.reminderHour = reminderHour;
                            note.reminderHourValue = reminderHourValue;
                            note.reminderDateValue = reminderDateValue;
                            note.supplicationId = supplicationId;
                            note.suratId = suratId;
                            note.noteType = noteType;
                            note.customField = customField;

                            viewModel.deleteAlarm(note);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context attachedContext) {
        super.onAttach(attachedContext);

        // Stored so the adapter callbacks and onActivityResult have a Context for toasts and
        // view-model calls.
        this.context = attachedContext;
        this.alarmReceiver = new AlarmReceiver();
        // The adapter is created here, before onCreateView runs, so onCreateView can attach it to
        // the list.
        this.notesAdapter = new NoteAdapter(attachedContext, new NoteAdapter.NoteActionListener() {
            @Override
            public void onCheckedChanged2(Note note, boolean checked, String nextOccurrence) {
                // The activated flag is stored as 1 or 0, not as a boolean.
                note.activated = checked ? 1 : 0;
                viewModel.toggleAlarm(note, alarmReceiver, context, true);
                if (checked) {
                    Toast.makeText(context, String.format(getString(R.string.notes_next_reminder), nextOccurrence),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.notes_cancel_reminder), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCreateMenu(ContextMenu menu, boolean fromBundle) {
                inflateNotesMenu(fromBundle, menu);
            }

            @Override
            public void onEdit(Note note) {
                Intent detailIntent = new Intent(context, NoteDetailActivity.class);

                int reminderHour = note.reminderHour;

                String reminderHourValue = note.reminderHourValue;

                // A built-in note with no stored hour text gets the time text from PrayerTime,
                // using reminderHour as the id.
                if (note.builtIn == 1 && reminderHourValue == null) {
                    reminderHourValue = PrayerTime.fromId(reminderHour).getTime();
                }

                int supplicationId = note.supplicationId;
                int suratId = note.suratId;
                detailIntent.putExtra("DETAIL_NOTES_ID", note.noteId);
                detailIntent.putExtra("DETAIL_NOTES_TITLE", note.title);
                detailIntent.putExtra("DETAIL_NOTES_CONTENT", note.content);
                detailIntent.putExtra("DETAIL_NOTES_REMINDER_DATE", note.reminderDate);
                detailIntent.putExtra("DETAIL_NOTES_REMINDER_HOUR", reminderHour);
                detailIntent.putExtra("DETAIL_NOTES_REMINDER_HOUR_VALUE", reminderHourValue);
                detailIntent.putExtra("DETAIL_NOTES_REMINDER_DATE_VALUE", note.reminderDateValue);
                detailIntent.putExtra("DETAIL_NOTES_SUPPLICATION", supplicationId);
                detailIntent.putExtra("DETAIL_NOTES_QURAN", suratId);
                detailIntent.putExtra("DETAIL_NOTES_QURAN_CUSTOM_FIELD", note.customField);

                // The note type is derived from the linked ids. Neither id set gives 7, a
                // supplication id gives 5, and otherwise 6. Example: supplicationId 3 and suratId
                // -1 give 5.
                if (supplicationId == -1 && suratId == -1) {
                    detailIntent.putExtra("NOTES_TYPE", 7);
                } else {
                    detailIntent.putExtra("NOTES_TYPE", supplicationId != -1 ?
                            5 : 6);
                }
                detailIntent.putExtra("DETAIL_NOTES_BUILTIN", note.builtIn == 1);
                startActivityForResult(detailIntent, 5);
            }

            @Override
            public void onDelete(Note note) {
                viewModel.removeAlarm(note, alarmReceiver, context);
                Toast.makeText(context, getString(R.string.notes_delete_note), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLongPress(int position, View view) {
                // getActivity returns null when the fragment is detached; in that case the
                // position is not recorded and no menu opens.
                if (getActivity() != null) {
                    contextMenuPosition = position;
                    getActivity().openContextMenu(view);
                }
            }
        });

        observeNotes();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Both actions act on the position saved by the last long press.
        switch (item.getItemId()) {
            case R.id.notes_menu_delete:
                notesAdapter.deleteAt(contextMenuPosition);
                break;
            case R.id.notes_menu_modify:
                notesAdapter.editAt(contextMenuPosition);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the value that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXPAND_STATE")) {
            expandState = savedInstanceState.getBoolean("EXPAND_STATE");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notes_fragment, container, false);

        refreshHost();

        notesList = rootView.findViewById(R.id.list_notes_cards);
        notesList.setAdapter(notesAdapter);

        actionsMenu = rootView.findViewById(R.id.fab_menu);
        FloatingActionButton duaaButton = rootView.findViewById(R.id.fab_duaa);
        FloatingActionButton quranButton = rootView.findViewById(R.id.fab_quran);
        FloatingActionButton regularButton = rootView.findViewById(R.id.fab_regular);

        duaaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapseImmediately();

                Intent detailIntent = new Intent(host, NoteDetailActivity.class);
                detailIntent.putExtra("NOTES_ACTIVITY_TITLE", getResources().getString(R.string.notes_add_note));
                detailIntent.putExtra("NOTES_TYPE", 5);
                startActivityForResult(detailIntent, 5);
            }
        });
        quranButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapseImmediately();

                Intent detailIntent = new Intent(host, NoteDetailActivity.class);
                detailIntent.putExtra("NOTES_ACTIVITY_TITLE", getResources().getString(R.string.notes_add_note));
                detailIntent.putExtra("NOTES_TYPE", 6);
                startActivityForResult(detailIntent, 5);
            }
        });
        regularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapseImmediately();

                Intent detailIntent = new Intent(host, NoteDetailActivity.class);
                detailIntent.putExtra("NOTES_ACTIVITY_TITLE", getResources().getString(R.string.notes_add_note));
                detailIntent.putExtra("NOTES_TYPE", 7);
                startActivityForResult(detailIntent, 5);
            }
        });

        // On first creation there is no saved state, so the menu's current state is used.
        if (expandState == null) {
            expandState = actionsMenu.isExpanded();
        }

        final View background = rootView.findViewById(R.id.fab_background);

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionsMenu.isExpanded()) {
                    actionsMenu.collapse();
                }
            }
        });

        // A restored expanded menu shows the background at once at 0.8 alpha, with no animation,
        // to match the menu.
        if (expandState) {
            background.setVisibility(View.VISIBLE);

            setViewAlpha(background, 0.8f);
        } else {
            background.setVisibility(View.GONE);
        }

        // The fade-in goes from 0 to 0.8 alpha in 100 ms. fillAfter keeps the final alpha, and the
        // view is made visible when the animation starts.
        final Animation fadeInAnimation = new AlphaAnimation(0, 0.8f);
        fadeInAnimation.setDuration(100);
        fadeInAnimation.setFillAfter(true);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                background.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        final Animation fadeOutAnimation = new AlphaAnimation(0.8f, 0);
        fadeOutAnimation.setDuration(100);
        fadeOutAnimation.setFillAfter(true);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            // clearAnimation drops the held alpha from fillAfter before the view is hidden, so the
            // next fade-in starts clean.
            @Override
            public void onAnimationEnd(Animation animation) {
                background.clearAnimation();
                background.setVisibility(View.GONE);
            }
        });

        actionsMenu.setOnFloatingActionsMenuUpdateListener(
                new FloatingActionsMenu.OnMenuToggleListener() {
                    @Override
                    public void onMenuExpanded() {
                        background.startAnimation(fadeInAnimation);
                    }

                    @Override
                    public void onMenuCollapsed() {
                        background.startAnimation(fadeOutAnimation);
                    }
                });

        // The adapter was set earlier in this method.
        notesList.setHasFixedSize(true);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);

        infoBox = rootView.findViewById(R.id.info_box);

        Button closeInfoButton = rootView.findViewById(R.id.button_ok_info);
        closeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoBox.setVisibility(View.GONE);
                // Storing false keeps the box hidden on later onResume calls; the key defaults to
                // true, so the box shows until it is dismissed.
                prefs.edit().putBoolean("notes_info_box_show", false).apply();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        // The host is cast to MainActivity, so any other host activity would throw
        // ClassCastException here.
        if (host != null) {

            host.setTitle(getResources().getString(R.string.drawer_item_notes));
            ((MainActivity)host).enableDrawerIndicator();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
            // Checked on each resume, so a dismissal made in this session is applied again when
            // the fragment comes back.
            boolean infoBoxVisible = prefs.getBoolean("notes_info_box_show", true);

            if (infoBoxVisible) {
                infoBox.setVisibility(View.VISIBLE);
            } else {
                infoBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guards allow saving before the view or layout manager exists.
        if (actionsMenu != null) {
            outState.putBoolean("EXPAND_STATE", actionsMenu.isExpanded());
        }
        if (layoutManager != null) {
            outState.putParcelable("LAYOUT_STATE", layoutManager.onSaveInstanceState());
        }
    }
}
