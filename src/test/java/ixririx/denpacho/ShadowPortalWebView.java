package ixririx.denpacho;

import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads nothing; the tests play the pages, each one finished when they say so. */
@Implements(WebView.class)
public class ShadowPortalWebView extends ShadowWebView {
    /** Plays a phone without a WebView package: creating a WebView fails as Android's does. */
    static boolean missing = false;

    @Implementation
    @Override
    public void ensureProviderCreated() {
        if (missing) throw new AndroidRuntimeException("No WebView installed");
        super.ensureProviderCreated();
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
