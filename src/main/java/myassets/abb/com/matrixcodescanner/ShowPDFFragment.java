/*
 * A fragment whose whole view is a WebView that loads the URL passed in its arguments.
 */
package myassets.abb.com.matrixcodescanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the document at its file_url argument in a WebView.
 */
public class ShowPDFFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_show_pdf, container, false);
        // The arguments must hold a file_url entry before the view is created; Harness.documentUrl
        // reads back the URL loaded here.
        webView.loadUrl(getArguments().getString("file_url"));
        return webView;
    }
}
