package ixririx.denpacho;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads nothing; the tests play the pages, each one finished when they say so. */
@Implements(WebView.class)
public class ShadowPortalWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        return 100;
    }
}
