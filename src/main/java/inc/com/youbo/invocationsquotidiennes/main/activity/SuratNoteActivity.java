/*
 * Lets the user edit one aya's note and saves it off the main thread before closing. onCreate
 * reads the row id, list position and title parts from the launching intent and fills the editor.
 * The validate button hands the text to SaveNoteTask. Its background step writes the note through
 * the quran DAO, and its post-execute step calls closeWithNote so the caller only gets the result
 * after the write. Cancel and the home button close without writing.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * Edits the note of one aya. The note is stored on the aya row; an empty text removes it. The aya
 * position and the new note are returned with RESULT_OK.
 */
public class SuratNoteActivity extends AppBaseActivity {
    /**
     * Row id passed to updateNote; stays -1 when the intent has no AYA_ID.
     */
    private int ayaId;
    /**
     * Never used for the write, only echoed back so the caller can find the aya in its own list.
     */
    private int ayaPos;
    private EditText noteEdit;

    private static class SaveNoteTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference, so a pending task does not keep a finished activity reachable.
         */
        private WeakReference<SuratNoteActivity> activityRef;
        private String note;

        SaveNoteTask(SuratNoteActivity activity, String note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppDatabase.getInstance(activityRef.get()).quranDao().updateNote(activityRef.get().ayaId, note);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the activity is gone by the time the write ends, nothing is returned or
            // finished.
            if (activityRef.get() != null)
                activityRef.get().closeWithNote(note);
        }
    }

    /**
     * Called only after the database write has completed, so the caller's copy and the stored note
     * agree.
     */
    private void closeWithNote(String note) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("AYA_POS", ayaPos);
        resultIntent.putExtra("AYA_NOTE", note);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surat_note_activity);

        Intent intent = getIntent();
        ayaId = intent.getIntExtra("AYA_ID", -1);
        ayaPos = intent.getIntExtra("AYA_POS", -1);
        // AYA_NUMBER defaults to 1 and is formatted with the default locale's NumberFormat, so the
        // aya number shows in that locale's digits and grouping.
        setTitle(String.format(getString(R.string.surat_aya_placeholder), intent.getStringExtra("SURAT"),
                NumberFormat.getInstance().format(intent.getIntExtra("AYA_NUMBER", 1))));

        noteEdit = findViewById(R.id.notes_detail_content);
        // Only on first creation; after a recreation the EditText restores the text the user was
        // typing instead of the original note.
        if (savedInstanceState == null)
            noteEdit.setText(intent.getStringExtra("AYA_NOTE"));

        findViewById(R.id.notes_detail_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.notes_detail_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank note clears the aya's note.
                String note = AppHelper.isBlank(noteEdit.getText()) ? null : noteEdit.getText().toString();
                // The activity stays open until onPostExecute, so a double tap can start two saves
                // of the same note.
                new SaveNoteTask(SuratNoteActivity.this, note).execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
