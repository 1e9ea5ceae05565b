/*
 * Builds the about screen: it inflates the layout, shows a bundled HTML asset in a transparent web
 * view and fills a text view with the app's version name.
 */
package nl.dorretix.figurerunning.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.util.AppInfo;

public class AboutFragment extends SherlockFragment {
    private WebView webView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.about, container, false);

        webView = (WebView) view.findViewById(R.id.webview);

        // A fully transparent color lets the layout's own background show through the page.
        webView.setBackgroundColor(0x00000000);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The asset's file name comes from a string resource, so each locale can point at its own
        // page.
        webView.loadUrl("file:///android_asset/" + getString(R.string.about_page));

        ((TextView) view.findViewById(R.id.version)).setText(AppInfo.getVersionName(getActivity()));

        return view;
    }
}
