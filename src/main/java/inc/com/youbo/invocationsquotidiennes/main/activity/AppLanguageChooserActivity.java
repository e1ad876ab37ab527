/*
 * Lists the interface languages from two parallel resource arrays: names for the main line and
 * keys for the stored code. Entry 0 is the system-default option. Each row also shows the language
 * name in the current app locale, and a tick marks the saved language. Picking a different
 * language commits it, reloads the locale and restarts MainActivity on a cleared stack. Picking
 * the saved language just closes the screen.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LocaleManager;
import app.util.ViewHolderUtils;

import app.lang.LocaleNames;
import app.lang.LocaleResolver;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppLanguageChooserActivity extends MainActivity2 {

    private String savedLanguage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_language_chooser_layout);

        setTitle(R.string.interface_language_title);

        // Falls back to "system" when nothing is saved; the tick goes on the item whose key equals
        // this string.
        savedLanguage = preferences.getString(getString(R.string.key_language_interface), "system");

        RecyclerView recyclerView=findViewById(R.id.recycler_view);
        List<LanguageItem> languageItems=new ArrayList();
        
        String[] names=getResources().getStringArray(R.array.languages_interface);
        String[] keys=getResources().getStringArray(R.array.languages_interface_keys);

        // language names are shown in the current app locale
        Locale displayLocale=LocaleManager.getLocale(this);
        // The default option is labelled with the device's system language, named in the app's
        // locale.
        String systemDefaultName = Resources.getSystem().getConfiguration().locale.getDisplayLanguage(displayLocale);
        systemDefaultName = LocaleNames.capitalize(systemDefaultName);

        // keys must have at least as many entries as names, since both are read with the same
        // index.
        for (int i=0;i<names.length;i++) {
            String foreignName=null;
            if (i==0) {
                // system default option
                foreignName = systemDefaultName;
            } else {
                // Every item after the first turns its key into a Locale, so the secondary name
                // reflects that key, not the names array.
                Locale locale=LocaleResolver.toLocale(keys[i]);
                foreignName=locale.getDisplayLanguage(displayLocale);
                foreignName=LocaleNames.capitalize(foreignName);
            }
            // The constructor takes the localized name first, then the key, then the native name.
            languageItems.add(new LanguageItem(foreignName, keys[i], names[i]));
        }
        
        LanguageAdapter adapter=new LanguageAdapter(languageItems);
        LinearLayoutManager llm=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

    }


    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

        private List<LanguageItem> items;


        LanguageAdapter(List<LanguageItem> items) {
            this.items = items;
        }


        private void onItemSelected(int position) {

            LanguageItem item=items.get(position);
            // TextUtils.equals also treats two nulls as equal and does not throw on a null code.
            if (!TextUtils.equals(item.languageCode, savedLanguage)) {
                // commit() writes synchronously, so the locale reload and the restarted activity
                // see the new code.
                preferences.edit().putString(getString(R.string.key_language_interface), item.languageCode).commit();
                LocaleManager.reload(AppLanguageChooserActivity.this);
                Intent intent = new Intent(AppLanguageChooserActivity.this, MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity, so the screens
                // come back up in the new locale.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("THEME_CHANGE", true);
                // The chooser finishes before the restart, so it is not left on the stack.
                finish();
                startActivity(intent);
            } else {
                finish();
            }
        }


        @Override
        public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            LanguageItem item=items.get(position);
            holder.primaryText.setText(item.nativeName);
            // A null localized name hides the second line with GONE, so the row takes no space for
            // it.
            if (item.localizedName==null) {
                holder.secondaryText.setText("");
                holder.secondaryText.setVisibility(View.GONE);
            } else {
                holder.secondaryText.setText(item.localizedName);
                holder.secondaryText.setVisibility(View.VISIBLE);
            }
            // INVISIBLE keeps the tick's space on unticked rows, so the text lines up on every
            // row.
            int visibility=TextUtils.equals(savedLanguage, item.languageCode)
                    ?View.VISIBLE
                    :View.INVISIBLE;
            holder.tickMark.setVisibility(visibility);
        }


        @NonNull
        @Override
        public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater=LayoutInflater.from(parent.getContext());
            View v=inflater.inflate(R.layout.app_language_item_layout, parent, false);
            return new LanguageViewHolder(v);
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        class LanguageViewHolder extends RecyclerView.ViewHolder {

            private TextView primaryText;
            private TextView secondaryText;
            private ImageView tickMark;


            LanguageViewHolder(@NonNull View itemView) {
                super(itemView);
                primaryText=itemView.findViewById(R.id.primary_text);
                secondaryText=itemView.findViewById(R.id.secondary_text);
                tickMark=itemView.findViewById(R.id.tick_mark);
                LanguageViewHolder holder=this;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time through ViewHolderUtils, not
                        // fixed when the row was bound.
                        int position=ViewHolderUtils.getSafePosition(holder);
                        onItemSelected(position);
                    }
                });
            }

        }
    }


    class LanguageItem {

        String languageCode;
        String localizedName;
        String nativeName;


        LanguageItem(String localizedName, String languageCode, String nativeName) {
            this.languageCode=languageCode;
            this.localizedName=localizedName;
            this.nativeName=nativeName;
        }

    }

}
