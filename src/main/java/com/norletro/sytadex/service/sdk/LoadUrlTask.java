/*
 * Runnable that loads its URL into the JS interface's web view when run, so the load can be handed
 * to whichever thread executes it.
 */
package com.norletro.sytadex.service.sdk;

/**
 * Loads a URL into the WebView
 */
class LoadUrlTask implements Runnable {

    private final SytadexJSInterface jsInterface;
    private final String url;

    LoadUrlTask(SytadexJSInterface jsInterface, String url) {
        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        this.jsInterface.webView.loadUrl(this.url);
    }
}
