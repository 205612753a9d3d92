/*
 * Runs VolgoBook and its helper activities under Robolectric and checks what can be observed:
 * folder creation, the trial marker, search, menu actions, the page's JavaScript bridge, link
 * routing, exit, and the WebView surviving configuration changes. VolgoBook keeps its WebView and
 * its last search text in static fields, so reset clears both before every test. Some tests
 * install a RecordingWebView in that field to capture search calls. Intents the activity starts
 * are not run; next reads them back from the shadow so the test can inspect or launch them by
 * hand.
 */
package ru.quaretia.quaretia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolgoBookTest {
    /**
     * Asset pages the activity loads: the book normally, the expired page once the trial is over.
     */
    static final String BOOK = "file:///android_asset/Book.htm";
    static final String EXPIRED = "file:///android_asset/Expired.htm";

    /** ShadowWebView не записывает поиск: этот WebView запоминает вызовы. */
    static class RecordingWebView extends WebView {
        /**
         * Each search string and each step direction in call order, so a test can compare the
         * whole sequence.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Built on the application context, so it can be created and placed in VolgoBook before
         * any activity exists.
         */
        RecordingWebView() { super(new MutableContextWrapper(RuntimeEnvironment.getApplication())); }
        /**
         * Reports 0 matches; no test reads the count.
         */
        @Override public int findAll(String find) { calls.add(find); return 0; }
        @Override public void findNext(boolean forward) { calls.add("next " + forward); }
    }

    /**
     * Without this, the activity would pick up a WebView or search text left by the previous test,
     * as forwardAndBackwardStepThroughMatches shows it adopts a preset view.
     */
    @Before
    public void reset() {
        VolgoBook.ReadBrowser = null;
        VolgoBook.findText = null;
    }

    /**
     * The per-app folder the activity must create under external storage; its modification time
     * feeds the trial check.
     */
    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), "Quaretia/ru.quaretia.quaretia");
    }

    static VolgoBook start() {
        return Robolectric.setupActivity(VolgoBook.class);
    }

    /**
     * Takes the next queued start request, or null when the activity started nothing.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Как вызывает страница: WebView отдаёт ей только методы с @JavascriptInterface. */
    static void callFromPage(String method, String arg) throws Exception {
        // The bridge is registered under the name Android, which page scripts use.
        Object android = shadowOf(VolgoBook.ReadBrowser).getJavascriptInterface("Android");
        java.lang.reflect.Method m = android.getClass().getMethod(method, String.class);
        // A real WebView hides methods without this annotation from the page, so the test fails on
        // them too.
        assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
        m.invoke(android, arg);
    }

    @Test
    public void startMakesFoldersAndShowsBook() {
        VolgoBook activity = start();
        WebView web = VolgoBook.ReadBrowser;
        assertTrue(appDir().isDirectory());
        assertSame(activity.findViewById(R.id.webViewPlaceholder), web.getParent());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getBuiltInZoomControls());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertEquals(BOOK, web.getUrl());
        // No marker folder on a fresh start, so the trial is still running.
        assertFalse(new File(appDir(), "1").exists());
    }

    @Test
    public void trialExpiresAfterTenDaysAndStaysExpired() {
        appDir().mkdirs();
        // Eleven days back: 11 × 24 × 3600 × 1000 = 950,400,000 ms, beyond the ten-day limit.
        appDir().setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        start();
        // Expiry leaves a folder named 1 inside the app folder.
        assertTrue(new File(appDir(), "1").isDirectory());
        assertEquals(EXPIRED, VolgoBook.ReadBrowser.getUrl());

        // Clearing the static field makes the activity build and load a new WebView.
        VolgoBook.ReadBrowser = null; // каталог уже свежий, но маркер есть
        start();
        assertEquals(EXPIRED, VolgoBook.ReadBrowser.getUrl());
    }

    @Test
    public void findSearchesTrimmedTextOrCancels() {
        VolgoBook activity = start();
        // The menu item only starts Find; the intent is taken here and launched by hand.
        shadowOf(activity).clickMenuItem(R.id.action_find);
        Intent intent = next(activity);
        assertEquals(Find.class.getName(), intent.getComponent().getClassName());
        // Swapped in after VolgoBook is set up, so Find searches this recorder instead of the real
        // view.
        RecordingWebView web = new RecordingWebView();
        VolgoBook.ReadBrowser = web;

        // Child 1 of the input's parent is used as the search button and child 2 as cancel, so
        // this depends on the layout's child order.
        Find find = Robolectric.buildActivity(Find.class, intent).setup().get();
        ((EditText) find.findViewById(R.id.findText)).setText("  Волга ");
        ((ViewGroup) find.input.getParent()).getChildAt(1).performClick();
        // The input "  Волга " is trimmed to "Волга" before it is stored and searched.
        assertEquals("Волга", VolgoBook.findText);
        assertEquals(List.of("Волга"), web.calls);
        assertTrue(find.isFinishing());

        // A fresh Find that is cancelled must finish without searching, which leaves one recorded
        // call.
        find = Robolectric.setupActivity(Find.class);
        ((ViewGroup) find.input.getParent()).getChildAt(2).performClick();
        assertTrue(find.isFinishing());
        assertEquals(1, web.calls.size());
    }

    @Test
    public void forwardAndBackwardStepThroughMatches() {
        // Set before start so the activity adopts this view instead of creating its own.
        RecordingWebView web = new RecordingWebView();
        VolgoBook.ReadBrowser = web;
        VolgoBook activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        shadowOf(activity).clickMenuItem(R.id.action_backward);
        // Forward maps to findNext(true) and backward to findNext(false), in click order.
        assertEquals(List.of("next true", "next false"), web.calls);
    }

    @Test
    public void aboutMenuOpensAbout() {
        VolgoBook activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = next(activity);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Only checks that the about screen starts without throwing.
        Robolectric.buildActivity(AboutActivity.class, intent).setup();
    }

    @Test
    public void pageOpensAddressInOutsideApp() throws Exception {
        VolgoBook activity = start();
        callFromPage("OpenGooglePlay", "market://details?id=ru.quaretia.quaretia");
        Intent intent = next(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=ru.quaretia.quaretia", intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // нет приложения
        // No app handles this scheme, so starting it fails; the call must still return normally to
        // the page.
        callFromPage("OpenGooglePlay", "unknown://x");
    }

    @Test
    public void pageShowsAbout() throws Exception {
        VolgoBook activity = start();
        // An empty argument is used because the method is looked up with a String parameter.
        callFromPage("showAbout", "");
        assertEquals(AboutActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void linksStayInAssetsOrGoOutside() {
        VolgoBook activity = start();
        WebView web = VolgoBook.ReadBrowser;
        // The client VolgoBook installs decides which links load in place and which go out as
        // intents.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Asset links load in the same WebView and start no intent.
        assertTrue(client.shouldOverrideUrlLoading(web, EXPIRED));
        assertEquals(EXPIRED, web.getUrl());
        assertNull(next(activity));

        // The second address starts in the asset folder but climbs out with .., so it must be sent
        // outside rather than loaded.
        for (String outside : new String[] {"https://example.org/", "file:///android_asset/../x.htm"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, outside));
            Intent intent = next(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
        // Outside links leave the loaded page unchanged.
        assertEquals(EXPIRED, web.getUrl());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // нет приложения
        // The link is still reported as handled when no app can open it, and no exception escapes.
        assertTrue(client.shouldOverrideUrlLoading(web, "unknown://x"));
    }

    @Test
    public void backShowsToastAndExitEndsProcess() {
        VolgoBook activity = start();
        // Back only shows a toast and does not close the activity.
        activity.onBackPressed();
        assertEquals("Выход - в меню.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        // Exit also ends the process, which the shadow records instead of killing the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rotationKeepsWebViewAndItsState() {
        ActivityController<VolgoBook> controller = Robolectric.buildActivity(VolgoBook.class).setup();
        WebView web = VolgoBook.ReadBrowser;
        // Copies the current configuration so that only the orientation differs.
        Configuration landscape = new Configuration(web.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Whether or not the activity is rebuilt, the same WebView must stay in the static field
        // and be reattached to the placeholder.
        controller.configurationChange(landscape);
        assertSame(web, VolgoBook.ReadBrowser);
        assertSame(controller.get().findViewById(R.id.webViewPlaceholder), web.getParent());

        shadowOf(web).pushEntryToHistory(BOOK); // историю ведёт настоящий WebView
        Bundle saved = new Bundle();
        // Saving, then loading another page, then restoring must return the WebView to the saved
        // book entry.
        controller.saveInstanceState(saved);
        web.loadUrl(EXPIRED);
        controller.restoreInstanceState(saved);
        assertEquals(BOOK, web.getUrl());
    }

    @Test
    public void recreateReattachesSameWebView() {
        ActivityController<VolgoBook> controller = Robolectric.buildActivity(VolgoBook.class).setup();
        WebView web = VolgoBook.ReadBrowser;
        // A new activity instance still reuses the static WebView, which keeps its page.
        controller.recreate();
        assertSame(web, VolgoBook.ReadBrowser);
        assertSame(controller.get().findViewById(R.id.webViewPlaceholder), web.getParent());
        assertEquals(BOOK, web.getUrl());
    }
}
