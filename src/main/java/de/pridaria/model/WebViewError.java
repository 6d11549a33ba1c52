/*
 * Pairs a WebView with a failing URL string. The constructor sets both, and the setters can
 * replace either one afterwards.
 */
package de.pridaria.model;

import android.webkit.WebView;

public class WebViewError{

    private WebView view;
    private String failingUrl;

    public WebView getView() {
        return view;
    }

    public void setView(WebView view) {
        this.view = view;
    }

    public String getFailingUrl() {
        return failingUrl;
    }

    public void setFailingUrl(String failingUrl) {
        this.failingUrl = failingUrl;
    }

    public WebViewError(WebView view, String failingUrl){
        this.view = view;
        this.failingUrl = failingUrl;
    }
}
