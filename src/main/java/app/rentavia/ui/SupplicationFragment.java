/*
 * Shows one supplication as a page of a detail pager: the text, optional transliteration,
 * translation, reference and note. It also has controls to share, mark as favorite, count down
 * daily recitations and play audio. Fixed content and styling come from the arguments bundle in
 * onCreateView. The changing parts (favorite flag, remaining count, note) come from the
 * SupplicationEntry that the DataSource returns for this page's position, and refreshViews applies
 * them. Clicks change that entry in memory, then save it through the Room DAO off the main thread
 * via SaveTask or AsyncTask.execute. Audio state is read from and sent to the host, which is cast
 * to SupplicationDetailActivity.
 */
package app.rentavia.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.audio.player.AudioPlayer;
import app.database.entity.SupplicationEntry;
import app.util.AppHelper;
import app.util.AppUtils;

import inc.com.youbo.invocationsquotidiennes.main.activity.SupplicationDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;

public class SupplicationFragment extends ElevatedFragment implements View.OnClickListener {
    /**
     * When true, the type label replaces the favorite toggle, so the favorite state can't be
     * changed from this page.
     */
    private boolean showType;
    /**
     * Daily supplications show the countdown button and the read marker; other supplications hide
     * both.
     */
    private boolean isDaily;
    private Button counterButton;
    private TextView readView;
    private TextView objectText;
    private TextView typeText;
    private ImageView favoriteIcon;
    private ImageView shareIcon;
    private ImageView playerButton;
    private ProgressBar progressBar;
    private ImageView noteIcon;
    private TextView noteText;
    private View noteContainer;
    /**
     * 0 means not a favorite; the toggle in onClick flips it between 0 and 1.
     */
    private int favoriteState;
    private int favoriteId;
    private int textColor;
    private int suppId;
    private int primaryColor;
    /**
     * Recitations still to do; 0 means done, which shows the read marker and fades the text.
     */
    private int counter;
    private String text;
    private String chosenText;
    private String transliteratedText;
    private String typeLabel;
    private String reference;
    private String shareTitle;
    private int position;
    /**
     * -1 marks a color not read yet; the two getters fill these on first use, since they need host
     * as the context.
     */
    private int bookmarkColor = -1;
    private int favoriteColor = -1;

    private int getFavoriteColor() {
        if (favoriteColor == -1) {
            favoriteColor = ContextCompat.getColor(host, R.color.favorite_color);
        }

        return favoriteColor;
    }
    private Drawable playDrawable;
    private Drawable pauseDrawable;

    /**
     * A basic data source interface that needs to be implemented in order
     * to figure out how to get the data needed for this fragment.
     *
     */
    public interface DataSource{
        SupplicationEntry getSupplication(int position);
    }

    private DataSource dataSource;

    /**
     * Returns null when no data source has been set; every caller checks for that before touching
     * the entry.
     */
    private SupplicationEntry getCurrentItem(){
        if (dataSource != null){
            return dataSource.getSupplication(position);
        } else {
            return null;
        }
    }

    private int getBookmarkColor(){
        if (bookmarkColor == -1){
            bookmarkColor = ContextCompat.getColor(host, R.color.bookmark_color);
        }
        return bookmarkColor;
    }

    private void refreshViews(){
        // counterButton is set in onCreateView, so null means the views don't exist yet; this lets
        // bind and refresh be called before the view is created.
        if (counterButton == null){
            return;
        }

        SupplicationEntry current = getCurrentItem();

        if (current != null) {
            // Copies the entry's state into the fields the click handlers use, so they act on what
            // the entry holds.
            favoriteState = current.favorite;
            if (isDaily){
                counter = current.number;
                counterButton.setVisibility(View.VISIBLE);
                counterButton.setText(numberFormat.format(counter));
                counterButton.setOnClickListener(this);
                // Passing true shows the read marker without animation when the count is already
                // 0.
                setReadVisible(true);
            } else {
                counterButton.setVisibility(View.GONE);
                readView.setVisibility(View.GONE);
            }

            // notes
            if (current.note == null){
                // With no note, the outlined icon takes the primary color and the note area is
                // hidden; with a note, the filled icon takes the bookmark color and the text is
                // shown.
                noteIcon.setColorFilter(primaryColor);
                noteIcon.setImageResource(R.drawable.ic_create_empty_black_24dp);
                noteContainer.setVisibility(View.GONE);
            } else {
                noteIcon.setColorFilter(getBookmarkColor());
                noteIcon.setImageResource(R.drawable.ic_create_black_24dp);
                noteContainer.setVisibility(View.VISIBLE);
                noteText.setText(current.note);
            }


            noteIcon.setOnClickListener(this);

            // Same choice as in onCreateView; in this mode the favorite icon gets no click
            // listener.
            if (showType){
                favoriteIcon.setVisibility(View.GONE);
                typeText.setVisibility(View.VISIBLE);
                typeText.setText(typeLabel);
            } else {
                if (favoriteState == 0) {
                    favoriteIcon.setColorFilter(primaryColor);
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                } else {
                    favoriteIcon.setColorFilter(getFavoriteColor());
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                }
                favoriteIcon.setOnClickListener(this);
            }
        }
    }

    /**
     * Stores the position as given; the arguments bundle must still be set before the view is
     * created, because onCreateView reads every display field from it.
     */
    public static SupplicationFragment newInstance(int sura, DataSource dataSource) {
        SupplicationFragment fragment = new SupplicationFragment();
        fragment.dataSource = dataSource;
        fragment.position = sura;
        return fragment;
    }

    /**
     * Only counter 0 shows the marker. It appears at once when visible is true or below API 21;
     * otherwise a circular reveal plays, as after the last countdown tap.
     */
    private void setReadVisible(boolean visible) {
        if (counter == 0){
            if (visible || Build.VERSION.SDK_INT < 21) {
                readView.setVisibility(View.VISIBLE);
            } else {
                // The reveal grows from the view's center to half its longer side: a 200 by 80
                // view gives center (100, 40) and a final radius of 100.
                int cx = readView.getMeasuredWidth() / 2;
                int cy = readView.getMeasuredHeight() / 2;
                int initialRadius = 0;
                int finalRadius = Math.max(readView.getWidth(), readView.getHeight()) / 2;

                Animator anim =
                        ViewAnimationUtils.createCircularReveal(readView, cx, cy, initialRadius, finalRadius);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                readView.setVisibility(View.VISIBLE);
                anim.start();
            }

            // Alpha 100 out of 255 leaves finished text at about 39 percent opacity.
            objectText.setTextColor(ColorUtils.setAlphaComponent(textColor, 100));
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the layout doesn't shift
            // when it appears.
            readView.setVisibility(View.INVISIBLE);
            objectText.setTextColor(textColor);
        }
    }

    /**
     * Runs on a SaveTask worker thread and writes the current favorite flag under the two ids read
     * from the arguments.
     */
    private void saveFavorite() {
        AppDatabase appDatabase = AppDatabase.getInstance(host);
        appDatabase.supplicationDao2().updateFavorite(suppId, favoriteId, favoriteState);
    }

    private void saveCounter() {
        AppDatabase appDatabase = AppDatabase.getInstance(host);
        appDatabase.supplicationDao2().recordCount(counter, suppId, favoriteId);
    }

    public void hideProgress(){
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void showPauseIcon(){
        playerButton.setImageDrawable(pauseDrawable);
    }

    public void showPlayIcon(){
        playerButton.setImageDrawable(playDrawable);
    }

    public void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The page shown by the pager: its play button follows the player. Skipped before the views
     * exist.
     */
    public void setActive(){
        if (playerButton != null && host != null) {
            if (((SupplicationDetailActivity) host).isCurrentPageAudioPlaying()) {
                showPauseIcon();
            } else {
                showPlayIcon();
            }
        }
    }

    /**
     * Resets the controls when the page loses focus, so a page swiped away doesn't keep the pause
     * icon or the spinner.
     */
    public void setInactive(){
        if (playerButton != null) {
            showPlayIcon();
            hideProgress();
        }
    }


    /**
     * Returns early before attachment. The text fade uses entry.number, the stored count, matching
     * setReadVisible. Both drawable ids are resolved here, and the icon is set to match the host's
     * playback state.
     */
    public void applyStyle(int primaryColor, int textColor, int playDrawable, int pauseDrawable){
        if (host == null){
            return;
        }

        this.textColor = textColor;
        this.primaryColor = primaryColor;

        SupplicationEntry entry = getCurrentItem();
        if (entry != null) {
            objectText.setTextColor(entry.number == 0 ? ColorUtils.setAlphaComponent(this.textColor, 100) : this.textColor);
        }
        this.playDrawable = ContextCompat.getDrawable(host, playDrawable);
        this.pauseDrawable = ContextCompat.getDrawable(host, pauseDrawable);
        
        if(((SupplicationDetailActivity)host).isCurrentPageAudioPlaying()){
            showPauseIcon();
        } else {
            showPlayIcon();
        }
    }

    public void refresh(){
        refreshViews();
    }

    /**
     * Only the first binding counts: once a data source is set, later calls are ignored and can't
     * move the page to another position.
     */
    public void bind(int position, DataSource dataSource){
        if (this.dataSource == null){
            this.dataSource = dataSource;
            this.position = position;
            refreshViews();
        }
    }

    @Override
    public void onClick(View view) {
        Resources resources = getResources();

        switch (view.getId()) {
            case R.id.share:
                // Disabled so repeated taps don't open several choosers; onResume enables it
                // again.
                shareIcon.setEnabled(false);

                // The shown number is suppId plus one, e.g. suppId 4 gives "label # 5" through
                // numberFormat.
                String title = typeLabel + " # " + numberFormat.format(suppId + 1);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        AppUtils.buildShareText(resources, text, chosenText, transliteratedText, reference));
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(Intent.createChooser(shareIntent, shareTitle));
                break;

            case R.id.supplication_favorite:
                AudioPlayer.getInstance(host)
                        .deleteFromPlayer(host);
                // switch favorite state
                favoriteState = (favoriteState+1) % 2;
                // Toggle: 0 becomes 1, and 1 becomes (1+1) % 2 = 0. The in-memory entry is updated
                // too, so a later refreshViews shows the new state.
                SupplicationEntry favoriteEntry = getCurrentItem();
                if (favoriteEntry != null) {
                    favoriteEntry.favorite = favoriteState;
                }

                if (favoriteState == 0) {
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    Toast.makeText(host, resources.getString(R.string.favorite_remove), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                    Toast.makeText(host, resources.getString(R.string.favorite_add), Toast.LENGTH_SHORT)
                            .show();
                }

                // launch save on worker thread.
                new SaveTask(this, true).execute();
                break;

            case R.id.supplication_detail_counter:
                // Stops at zero, so a tap with counter 0 does nothing. From 1, a tap gives 0,
                // saves it and reveals the read marker.
                if (counter > 0){
                    counter --;
                    SupplicationEntry counterEntry = getCurrentItem();
                    if (counterEntry != null) {
                        counterEntry.number = counter;
                    }
                    counterButton.setText(numberFormat.format(counter));
                    new SaveTask(this, false).execute();
                    setReadVisible(false);
                }
                break;

            case R.id.supplication_detail_player:
                // Stopping also switches the icon here; starting playback leaves the icon
                // unchanged in this method.
                if(((SupplicationDetailActivity)host).isCurrentPageAudioPlaying()){
                    ((SupplicationDetailActivity)host).stopAudioPlayback();
                    showPlayIcon();
                }else {
                    ((SupplicationDetailActivity)host).playAllAudio();
                }
                break;

            case R.id.supplication_note:
                SupplicationEntry current = getCurrentItem();
                if (current != null) {
                    // Uses request code 0; the result returns through onActivityResult, which
                    // doesn't check the request code.
                    Intent intent = AppHelper.createSupplicationNoteIntent(host, current.supplicationId, current.type, current.note);
                    startActivityForResult(intent, 0);
                }
                break;
        }
    }

    /** The note written in NoteDetailActivity becomes this supplication's note. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SupplicationEntry current = getCurrentItem();
        // Only RESULT_OK with a bound entry changes the note. The entry is updated first, so
        // refreshViews can show the note while the DAO update runs on a background thread.
        if (resultCode == Activity.RESULT_OK && current != null) {
            current.note = data.getStringExtra("RESULT_DETAIL_NOTES_CONTENT");
            AppDatabase appDatabase = AppDatabase.getInstance(host);
            AsyncTask.execute(() -> appDatabase.supplicationDao2().updateNote(current.supplicationId, current.type, current.note));
            refreshViews();
        }
    }

    @SuppressLint("NewApi")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshes host first, because the drawables and preferences below use it as their
        // context.
        refreshHost();
        shareTitle = getString(R.string.rentavia_share_text);
        View root = inflater.inflate(R.layout.supplication_detail_object, container, false);

        Bundle bundle = getArguments();
        // Every display field comes from the arguments; the bundle is read without a null check,
        // so the fragment must be created with one.
        int number = bundle.getInt("SUPP_NUMBER");
        favoriteId = bundle.getInt("SUPP_FAV");
        showType = bundle.getBoolean("SUPP_IS_FAV");
        isDaily = bundle.getBoolean("SUPP_IS_DAILY");
        suppId = bundle.getInt("SUPP_ID");
        typeLabel = bundle.getString("SUPP_TYPE_TEXT");

        boolean isRtl = bundle.getBoolean("IS_RTL");
        textColor = bundle.getInt("TEXT_COLOR");
        primaryColor = bundle.getInt("PRIMARY_COLOR");

        shareIcon = root.findViewById(R.id.share);
        noteIcon = root.findViewById(R.id.supplication_note);
        playerButton = root.findViewById(R.id.supplication_detail_player);

        if(isRtl){
            // Mirrors the play icon horizontally for right-to-left layouts.
            playerButton.setScaleX(-1.0F);
        }

        progressBar = root.findViewById(R.id.progress_bar_detail);

        // With no audio, the button stays invisible and gets no listener, so it can't start
        // playback.
        if (TextUtils.isEmpty(bundle.getString("SUPP_AUDIO"))) {
            playerButton.setVisibility(View.INVISIBLE);
        } else {
            playerButton.setVisibility(View.VISIBLE);
            playerButton.setOnClickListener(this);
        }

        reference = bundle.getString("SUPP_REFERENCE");
        LinearLayout translationRef = root.findViewById(R.id.supplication_infos);
        TextView translationRefText = root.findViewById(R.id.supplication_infos_object);
        if (TextUtils.isEmpty(reference)) {
            translationRef.setVisibility(View.GONE);
        } else {
            translationRef.setVisibility(View.VISIBLE);
            translationRefText.setText(reference);
        }

        int sizeTranslation = bundle.getInt("SIZE_TRANSLATION");

        int sizeArabic = bundle.getInt("SIZE_ARABIC");

        int playDrawable = bundle.getInt("PLAY_DRAWABLE_ID");
        this.playDrawable = ContextCompat.getDrawable(host, playDrawable);

        int pauseDrawable = bundle.getInt("PAUSE_DRAWABLE_ID");
        this.pauseDrawable = ContextCompat.getDrawable(host, pauseDrawable);

        favoriteIcon = root.findViewById(R.id.supplication_favorite);
        counterButton = root.findViewById(R.id.supplication_detail_counter);
        counterButton.setVisibility(View.INVISIBLE);
        readView = root.findViewById(R.id.supplication_detail_read);

        TextView header = root.findViewById(R.id.supplication_detail_number);
        objectText = root.findViewById(R.id.supplication_detail_object);
        TextView translation = root.findViewById(R.id.supplication_translation_object);
        typeText = root.findViewById(R.id.supplication_detail_type);
        LinearLayout chosenTranslation = root.findViewById(R.id.translation);
        TextView transliteration = root.findViewById(R.id.supplication_transliteration_object);

        noteContainer = root.findViewById(R.id.supplication_note_container);
        noteText = root.findViewById(R.id.supplication_note_object);
        noteContainer.setVisibility(View.GONE);

        shareIcon.setOnClickListener(this);

        transliteration.setTextSize(sizeTranslation);
        translation.setTextSize(sizeTranslation);

        // Arabic sizes of 22 or less fall back to 28: 20 becomes 28, while 24 stays 24.
        objectText.setTextSize(sizeArabic > 22 ? sizeArabic : 28.0F);
        LinearLayout transliterationLayout = root.findViewById(R.id.transliteration);

        header.setText(numberFormat.format(number));

        transliteratedText = bundle.getString("SUPP_TRANSLITERATED_TEXT");
        boolean transllitrationActive = bundle.getBoolean("TRANSLITERATION_ACTIVE");
        // The transliteration shows only when the setting is on and the text is non-empty.
        if(transllitrationActive && !TextUtils.isEmpty(transliteratedText)){
            transliterationLayout.setVisibility(View.VISIBLE);
            transliteration.setText(transliteratedText);
        } else {
            transliterationLayout.setVisibility(View.GONE);
        }

        chosenText = bundle.getString("SUPP_CHOSEN_TEXT");
        // A null translation hides the whole block; an empty string still shows it.
        if (chosenText !=null) {
            translation.setText(chosenText);
        } else {
            chosenTranslation.setVisibility(View.GONE);
        }

        text = bundle.getString("SUPP_TEXT");
        
        if(showType){
            favoriteIcon.setVisibility(View.GONE);
            typeText.setVisibility(View.VISIBLE);
            typeText.setText(typeLabel);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // The font index is stored as text, with "1" as the default, and parsed here; parseInt
        // throws NumberFormatException on non-numeric text.
        String fontSettings = prefs.getString(getString(R.string.key_supplication_font), "1");
        int fontIndex = Integer.parseInt(fontSettings);

        Typeface typeface = AppHelper.getFontByIndex(host, fontIndex);

        // A null typeface leaves the layout's default font.
        if(typeface!=null){
            objectText.setTypeface(typeface);
        }

        objectText.setText(text);

        return root;

    }

    @Override
    public void onResume() {
        super.onResume();

        refreshHost();
        // Re-enables sharing after returning from the chooser opened in onClick.
        shareIcon.setEnabled(true);

        if(((SupplicationDetailActivity) host)
                .isCurrentPageAudioPlaying()){
            showPauseIcon();
        } else {
            showPlayIcon();

        }
        // The spinner stays only while the host reports paused audio; otherwise it is hidden.
        if(!((SupplicationDetailActivity) host).isCurrentPageAudioPaused()) {
            hideProgress();
        }
        // Reapplies the entry's state, which may have changed while another page or activity was
        // in front.
        refreshViews();
    }

    /**
     * Holds the fragment weakly so a pending save doesn't keep a destroyed fragment alive. If the
     * fragment has been collected, the save is skipped; isFavoriteTask chooses between the
     * favorite write and the counter write.
     */
    private static class SaveTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SupplicationFragment> fragmentRef = null;
        private boolean isFavoriteTask = false;

        SaveTask(SupplicationFragment fragment, boolean isFavorite) {
            setFragment(fragment);
            isFavoriteTask = isFavorite;
        }

        private void setFragment(SupplicationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                if (isFavoriteTask){
                    fragmentRef.get().saveFavorite();
                } else {
                    fragmentRef.get().saveCounter();
                }
            }

            return null;
        }

    }
}
