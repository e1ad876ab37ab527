/*
 * Shows Note records as cards in a RecyclerView and passes user actions on them to a
 * NoteActionListener. setItems swaps the list and redraws it. onBindViewHolder fills each card: it
 * looks up a built-in note's title and content by string resource name, shows a supplication or
 * surah row according to the note type, and builds a reminder line from the repeat schedule and
 * prayer time. A note's builtIn value is also its view type, and onCreateViewHolder turns that
 * value into the flag the context menu callback receives. Toggles, long presses, menus and the
 * deleteAt/editAt helpers hand the Note or its position back to the listener, which makes the
 * change.
 */
package app.quran.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.database.entity.Note;
import app.settings.PrayerTime;
import app.settings.RepeatSchedule;
import app.settings.SupplicationCategory;
import app.util.DateTimeFormatter;
import app.util.LocaleManager;
import app.util.ViewHolderUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> {

    /**
     * Callbacks that carry user actions out of the adapter; the adapter itself never edits or
     * removes notes.
     */
    public interface NoteActionListener {
        void onEdit(Note item);
        void onDelete(Note item);
        /**
         * Receives the new switch state together with the reminder text the card is showing.
         */
        void onCheckedChanged2(Note item, boolean isChecked, String reminder);
        /**
         * hideDeleteAndEdit is true for holders created for the BUILT_IN view type.
         */
        void onCreateMenu(ContextMenu menu, boolean hideDeleteAndEdit);
        void onLongPress(int position, View view);
    }

    /**
     * builtIn value for a note whose title and content are string resource names rather than
     * literal text; it is also the view type of such notes.
     */
    private static final int BUILT_IN = 1;

    private List<Note> items;
    private NoteActionListener listener;
    private Resources resources;
    /**
     * Surah display names indexed from zero, so surah id 1 maps to index 0.
     */
    private String[] surahNames;
    private Context context;

    public NoteAdapter(Context context, NoteActionListener listener) {
        this.resources = context.getResources();
        this.items = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        // Arabic surah names are used only when the system language equals the default-language
        // string; every other language gets transliterations.
        String currentLanguage = LocaleManager.getInstance(context).getSystemLanguage();
        boolean isDefaultLanguage = TextUtils.equals(currentLanguage, resources.getString(R.string.language_default_ar));
        if (!isDefaultLanguage) {
            this.surahNames = resources.getStringArray(R.array.surat_transliterations);
        } else {
            this.surahNames = resources.getStringArray(R.array.surat_arabic_names);
        }
    }

    /**
     * Only asks the listener to delete; items is not changed here, so the caller must pass the new
     * list through setItems. index must be a valid position in items.
     */
    public void deleteAt(int index) {
        if (listener != null) listener.onDelete(items.get(index));
    }

    public void editAt(int index) {
        if (listener != null) listener.onEdit(items.get(index));
    }

    /**
     * Linear scan that returns the first note whose noteId equals id, or null when nothing matches
     * or the list is empty; noteId is unboxed, so a null noteId throws.
     */
    public Note findById(int id) {
        for (int p = 0; p < items.size(); p++)
            if (items.get(p).noteId.intValue() == id)
                return items.get(p);
        return null;
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView contentView;
        private SwitchCompat switchView;
        private TextView supplicationView;
        private TextView quranView;
        private LinearLayout supplicationContainer;
        private LinearLayout quranContainer;
        private TextView reminderView;

        private NoteViewHolder(View itemView) {
            super(itemView);
            DefaultItemAnimator animator = new DefaultItemAnimator();
            animator.animateRemove(NoteViewHolder.this);
            this.titleView = itemView.findViewById(R.id.header_text_notes_card);
            this.switchView = itemView.findViewById(R.id.switch_notes_card);
            this.contentView = itemView.findViewById(R.id.content_notes_card);
            this.reminderView = itemView.findViewById(R.id.reminder_notes_card);
            this.supplicationView = itemView.findViewById(R.id.supplication_notes_card);
            this.quranView = itemView.findViewById(R.id.quran_notes_card);
            this.supplicationContainer = itemView.findViewById(
                    R.id.supplication_notes_card_container);
            this.quranContainer = itemView.findViewById(
                    R.id.quran_notes_card_container);
            this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read when the toggle fires, not when the holder was created,
                    // because holders are recycled across rows.
                    int position = ViewHolderUtils.getSafePosition(NoteViewHolder.this);
                    Note item = items.get(position);
                    // isPressed is true only for a user touch, so the setChecked call made during
                    // binding does not reach the listener.
                    if (buttonView.isPressed() && listener != null)
                        listener.onCheckedChanged2(item,
                                isChecked, NoteViewHolder.this.reminderView.getText().toString());
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull NoteViewHolder noteViewHolder, int position) {
        Note current = items.get(position);
        String header = current.title;
        String content = current.content;
        int activated = current.activated;
        int isBuiltIn = current.builtIn;
        int supplicationItemId = current.supplicationId;
        int suratId = current.suratId;
        int noteType = current.noteType;
        RepeatSchedule repeatSchedule = RepeatSchedule.fromId(current.reminderDate);
        int reminderHour = current.reminderHour;
        String reminderHourValue = current.reminderHourValue;
        String reminderDateValue = current.reminderDateValue;
        PrayerTime prayerTime = PrayerTime.fromId(reminderHour);
        int hour = 0;
        int minute = 0;
        // For built-in notes the stored title and content are looked up by name as string
        // resources of this package; a name with no match gives identifier 0, and getString then
        // throws.
        if (isBuiltIn == BUILT_IN) {
            String packageName = resources.getString(R.string.package_name);
            noteViewHolder.titleView.setText(resources.getString(resources.getIdentifier(
                    header, "string", packageName)));
            noteViewHolder.contentView.setText(resources.getString(resources.getIdentifier(content,
                    "string", packageName)));
        } else {
            noteViewHolder.titleView.setText(header);
            noteViewHolder.contentView.setText(content);
        }
        // type 5 shows the supplication row, type 6 the surah row
        if (noteType == 5) {
            noteViewHolder.supplicationContainer.setVisibility(View.VISIBLE);
            noteViewHolder.quranContainer.setVisibility(View.GONE);
            // findByItemId maps the stored supplication item id to its category, whose title
            // resource is shown.
            final SupplicationCategory supplicationCategory =
                    SupplicationCategory.findByItemId(supplicationItemId);
            noteViewHolder.supplicationView.setText(
                    resources.getString(supplicationCategory.getTitleRes()));
        } else if (noteType == 6) {
            noteViewHolder.supplicationContainer.setVisibility(View.GONE);
            noteViewHolder.quranContainer.setVisibility(View.VISIBLE);
            // suratId is one-based, so surah 2 reads surahNames[1].
            noteViewHolder.quranView.setText(surahNames[suratId - 1]);
        } else {
            noteViewHolder.supplicationContainer.setVisibility(View.GONE);
            noteViewHolder.quranContainer.setVisibility(View.GONE);
        }
        // Without a stored time string, hour and minute stay 0 when the prayer-time label is
        // built.
        if (reminderHourValue != null) {
            hour = DateTimeFormatter.getHour(reminderHourValue);
            minute = DateTimeFormatter.getMinute(reminderHourValue);
        }
        // The reminder line joins the schedule label and the time label as "schedule. time"; the
        // switch handler later sends this same text to the listener.
        noteViewHolder.reminderView.setText(String.format("%1$s. %2$s",
                repeatSchedule.getLabel(reminderDateValue, resources),
                prayerTime.getLabel(context, hour, minute, resources)));
        // Set on every bind so a recycled holder never keeps another note's state; only activated
        // == 1 counts as on.
        noteViewHolder.switchView.setChecked(activated == 1);
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is the note's builtIn value; both branches inflate the built-in card
        // layout, and the boolean they pass becomes hideDeleteAndEdit in the context menu
        // callback.
        if (BUILT_IN == i) {
            return new BuiltInNoteViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.notes_built_in_card_layout, viewGroup, false), true);
        } else {
            return new BuiltInNoteViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.notes_built_in_card_layout, viewGroup, false), false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The raw builtIn value is the view type, so notes marked BUILT_IN get holders created
        // with the built-in flag.
        return items.get(position).builtIn;
    }

    /**
     * Keeps the given list itself and redraws every row.
     */
    public void setItems(List<Note> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Adds context-menu and long-press handling on the card to the bindings of the base holder.
     */
    private class BuiltInNoteViewHolder extends NoteViewHolder {
        private CardView cardView;

        BuiltInNoteViewHolder(@NonNull View itemView, final boolean isBuiltIn) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.cardView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    if (listener != null) listener.onCreateMenu(menu, isBuiltIn);
                }
            });
            this.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onLongPress(ViewHolderUtils.getSafePosition(BuiltInNoteViewHolder.this), v);
                    // Returning true marks the long press as handled, so the view does not go on
                    // to open its context menu from this press.
                    return true;
                }
            });
        }
    }
}
