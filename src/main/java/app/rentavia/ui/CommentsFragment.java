/*
 * Shows the feedback screen. The user types a comment and sends it through an email app chosen
 * from the send-comment menu item, and can also share the app, open its store listing or open the
 * help screen. The menu handler checks the field for blank text before sendFeedbackEmail builds
 * the email. onCreateView binds the field that both of them read and applies the theme's primary
 * colour through AppUiUtils.
 */
package app.rentavia.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;

import app.ui.util.AppUiUtils;
import app.util.AppHelper;
import app.util.AppUtils;

import inc.com.youbo.invocationsquotidiennes.main.activity.HelpActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Locale;

public class CommentsFragment extends ElevatedFragment implements AppUiUtils.ViewCallback {

    private NativeAd nativeAd;

    private EditText commentField;

    /**
     * Builds an ACTION_SEND email addressed to the configured address, with the typed text as the
     * body and a subject tagged with the device's Android ID, SDK level and uppercased language
     * code.
     */
    private void sendFeedbackEmail() {
        String destination = getString(R.string.mail_user_email);
        String message = commentField.getText().toString();
        String androidId = AppUtils.getAndroidId(host);
        String langCharCode = Locale.getDefault().getLanguage();
        if (langCharCode != null)
            langCharCode = langCharCode.toUpperCase();
        String subject = "App comments [" + androidId + "/" +Build.VERSION.SDK_INT+ "~84-" + langCharCode + "~P56X52X8]";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{destination});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message + "\n");

        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");

        // Verify that the intent will resolve to an activity; without one the error is shown.
        if (emailIntent.resolveActivity(host.getPackageManager()) != null) {
            // The chooser lets the user pick the mail app each time, titled with the send_email
            // string.
            host.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
        } else {
            host.showToast(getString(R.string.comments_send_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.comments_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Required for the send item from comments_menu to appear.
        setHasOptionsMenu(true);
        refreshHost();

        final View view = inflater.inflate(R.layout.comments_layout, container, false);

        commentField = view.findViewById(R.id.comments_comment_text);
        Button shareButton = view.findViewById(R.id.share_button);
        Button rateButton = view.findViewById(R.id.rate_button);

        shareButton.setOnClickListener((v) -> AppHelper.shareApp(host));
        rateButton.setOnClickListener((v) -> AppHelper.openPlayStoreListing(host));

        // Help
        TextView helpButton = view.findViewById(R.id.comments_help_button);
        helpButton.setOnClickListener((View v) -> {
            Intent helpIntent = new Intent(host, HelpActivity.class);
            startActivity(helpIntent);
        });

        // style
        if (host != null) {
            // The theme's colorPrimary is resolved to a colour value and handed to
            // AppUiUtils.configureView, together with this fragment as its ViewCallback.
            Resources.Theme theme = host.getTheme();
            TypedValue colorPrimary = new TypedValue();
            theme.resolveAttribute(androidx.preference.R.attr.colorPrimary, colorPrimary, true);
            AppUiUtils.configureView(host, view, colorPrimary.data, this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUiUtils.bindNativeAd(nativeAd);
        // Hides the soft keyboard that the comment field may have opened once the screen is gone.
        if (host != null)
            host.hideKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case R.id.send_comment:
                Resources res = getResources();
                // A blank comment only shows a toast; nothing is sent.
                if (AppHelper.isBlank(commentField.getText())) {
                    Toast.makeText(host, res.getString(R.string.comments_send_empty_message), Toast.LENGTH_LONG).show();
                } else {
                    sendFeedbackEmail();
                }
                break;
            default:
                // Other items go to the superclass and its return value is passed on; a handled
                // send returns true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null) {
            // The following cast requires the host to be a MainActivity.
            host.setTitle(getResources().getString(R.string.drawer_item_comments));
            ((MainActivity) host).enableDrawerIndicator();
        }
    }
}
