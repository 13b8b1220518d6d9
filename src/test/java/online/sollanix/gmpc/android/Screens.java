/*
 * Test helpers that start MainActivity under Robolectric, walk its view tree and drive it by
 * label. launch and business run the activity through setup, then drain the main looper. find
 * scans the list from views for the first view of a type whose text or content description
 * matches, and shown, click and web build on it. business stores the consent flag in the
 * preferences that prefs opens before it launches, so the new activity can read it.
 */
package online.sollanix.gmpc.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as Android's launcher does and reads what its screen shows. */
final class Screens {
    private Screens() {}

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted to the main looper during startup stays queued until idled, so views read
        // right after setup could show an earlier state.
        idle();
        return controller;
    }

    /** A start after the consent page has been accepted. */
    static ActivityController<MainActivity> business() {
        // commit writes synchronously, so the flag is stored before launch creates the activity
        // that reads it.
        prefs().edit().putBoolean("privacy-v1", true).commit();
        return launch();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> views(View view) {
        // Preorder: the view comes first, then each child's whole subtree in child order, so a
        // group with children A and B gives group, A, A's descendants, B, and so on.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        }
        return all;
    }

    /** The first view of the type whose text or content description is label (any, if null). */
    static <T extends View> T find(Activity activity, Class<T> type, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!type.isInstance(view)) continue;
            // Matching is exact string equality, so case and whitespace count; the content
            // description is checked before a TextView's text.
            if (label == null || label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equals(((TextView) view).getText().toString()))
                return type.cast(view);
        }
        return null;
    }

    static boolean shown(Activity activity, String text) {
        View view = find(activity, TextView.class, text);
        // isShown also needs every ancestor visible and attached, so text inside a hidden
        // container counts as not shown.
        return view != null && view.isShown();
    }

    static void click(Activity activity, String label) {
        // Any view type matches, and when no label matches, find returns null and this call
        // throws.
        find(activity, View.class, label).performClick();
        // Running the queued work here lets the next read see the click's effect.
        idle();
    }

    static WebView web(Activity activity) {
        return find(activity, WebView.class, null);
    }

    /** A request as WebView hands it to the client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Only the URL, frame and gesture vary per call; every request is a GET that is never a
        // redirect and has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
