/*
 * Launches the app as its launcher intent would, then prints the page's base URL, its title text
 * and its bridge names. Both stubs have to be installed first.
 */
package kr.solviza.notebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host, Robolectric: launches NotebookActivity from the manifest's launcher
 * intent, with the stand-ins from stubs/ registered, and prints what the page came up with. Run it
 * with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NotebookStart {

    @Test
    public void start() {
        kr.solviza.notebook.stubs.ContactsProvider.install();
        kr.solviza.notebook.stubs.SmsService.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the merged manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        NotebookActivity activity = Robolectric.buildActivity(NotebookActivity.class, launch).setup().get();
        WebView page = NotebookActivityTest.page(activity);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        System.out.println("base URL: " + shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // +7 skips the seven characters of "<title>"; a page with no title tag would make
        // substring throw.
        System.out.println("title: " + html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        java.util.Map<String, Object> bridges =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(page), "javascriptInterfaces");
        System.out.println("bridges: " + new java.util.TreeSet<>(bridges.keySet()));
    }
}
