/*
 * Shows a web FAQ page in a WebView, with a button that opens the walkthrough pages. onCreateView
 * checks connectivity once. With a connection, it restores the WebView from the state saved in
 * onPause or, the first time, loads the FAQ address built for the device language. Without one, it
 * shows a toast and the no-connection text. Because the instance is retained, savedWebState
 * outlives view recreation, so rotating keeps the page and its history instead of reloading;
 * onResume sets the host title.
 */
package app.rentavia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppHelper;
import app.util.ProgressWebViewClient;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Locale;

public class FaqFragment extends ElevatedFragment {

    private Button walkthroughButton;
    private WebView webView;
    private ProgressBar loadProgress;
    /**
     * Filled in onPause only while connected; null means the page was never saved, which makes
     * onCreateView load the address fresh.
     */
    private Bundle savedWebState;
    private TextView noConnectionText;
    private boolean isConnected = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps savedWebState across configuration changes; without it the
        // bundle would be lost and the page reloaded on each rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.faq_layout, container, false);
        // Runs before the connectivity check, which uses host as its context.
        refreshHost();

        boolean isNetworkConnected = AppHelper.isNetworkConnected(host);

        walkthroughButton = root.findViewById(R.id.walkthrough_btn);
        webView = root.findViewById(R.id.help_webview);
        loadProgress = root.findViewById(R.id.progress_bar);
        noConnectionText = root.findViewById(R.id.no_connection_textview);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        // The client gets the connectivity flag computed here, which is not checked again later.
        webView.setWebViewClient(new ProgressWebViewClient(loadProgress, isNetworkConnected));
        walkthroughButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpFragment fragment = new HelpFragment();
                // Replacing content_frame and adding to the back stack lets Back return to the
                // FAQ.
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack("HELP");

                if (AppHelper.isApiAbove15()) {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }

                transaction.commit();
            }
        });

        if (!isNetworkConnected){
            Toast.makeText(host, getResources().getString(R.string.error_message_no_connection), Toast.LENGTH_SHORT)
                    .show();
            isConnected = false;
        } else {
            if (savedWebState == null) {
                // The resource is a format string filled with the language code, e.g. "fr" on a
                // French device locale.
                String url = String.format(getString(R.string.server_host_faq), Locale.getDefault().getLanguage());
                webView.loadUrl(url);
            } else {
                webView.restoreState(savedWebState);
            }
            isConnected = true;
        }

        noConnectionText.setVisibility(isConnected ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped when offline, so a state saved earlier is kept rather than overwritten by an
        // empty WebView.
        if (isConnected) {
            // Save the state of the WebView
            savedWebState = new Bundle();
            webView.saveState(savedWebState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null) {
            host.setTitle(getResources().getString(R.string.drawer_item_help));
        }
    }
}
