package kr.solviza.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotebookActivityTest {

    /** The activity as the launcher starts it, and its page. */
    static NotebookActivity start() {
        // setup drives the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(NotebookActivity.class).setup().get();
    }

    static WebView page(NotebookActivity activity) {
        // Relies on the WebView being the first child of the content view.
        return (WebView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    /** A page navigation or resource request for url, as the WebView hands it to NotebookClient. */
    static WebResourceRequest request(String url) {
        // Every method of this proxy returns the Uri, so NotebookClient may only call getUrl on
        // it; a call returning any other type would fail.
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    static byte[] asset(NotebookActivity activity, String name) throws Exception {
        return activity.getAssets().open(name).readAllBytes();
    }

    @Test
    public void openShowsThePageWithItsBridgesAndAsksForContactsOnce() throws Exception {
        NotebookActivity activity = start();
        WebView page = page(activity);
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Masking with both flags checks only that they are set, whatever other visibility flags
        // are on.
        assertEquals(light, activity.getWindow().getDecorView().getSystemUiVisibility() & light);
        assertTrue(shadowOf(page).getJavascriptInterface("NotebookContacts") instanceof PhoneLookup);
        assertTrue(shadowOf(page).getJavascriptInterface("NotebookSms") instanceof SmsReservations);
        assertTrue(shadowOf(page).getJavascriptInterface("NotebookReplies") instanceof Replies);
        // The page is loaded as data under this base URL rather than fetched, so relative links
        // and the font URL resolve to that host.
        assertEquals("https://appassets.androidplatform.net/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(new String(asset(activity, "notebook.html"), "UTF-8"),
                shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // In the grant results, -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        // The optional call ?.( lets a page without this hook ignore the result.
        assertEquals("window.fieldbookPermission?.(false)", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        assertEquals("window.fieldbookPermission?.(true)", shadowOf(page).getLastEvaluatedJavascript());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // A second start while the permission is denied again makes no new request.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void titleFontIsServedFromItsAssetAtItsExactUrlOnly() throws Exception {
        NotebookActivity activity = start();
        NotebookClient client = (NotebookClient) shadowOf(page(activity)).getWebViewClient();
        String font = "https://appassets.androidplatform.net/fonts/notebook-title.woff";
        android.webkit.WebResourceResponse response = client.shouldInterceptRequest(page(activity), request(font));
        assertEquals("font/woff", response.getMimeType());
        assertArrayEquals(asset(activity, "title.woff"), response.getData().readAllBytes());
        // With any query string the URL no longer matches exactly, so null lets the WebView load
        // it itself.
        assertNull(client.shouldInterceptRequest(page(activity), request(font + "?v=2")));
    }

    @Test
    public void smsAccessAsksForWhatIsMissing() {
        NotebookActivity activity = start();
        WebView page = page(activity);
        NotebookClient client = (NotebookClient) shadowOf(page).getWebViewClient();
        SmsReservations sms = (SmsReservations) shadowOf(page).getJavascriptInterface("NotebookSms");
        // access names the first missing piece: "sms" without SEND_SMS, then "alarm" without exact
        // alarms, then "ok".
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("sms", sms.access());
        // true means the client consumed the URL instead of letting the page navigate.
        assertTrue(client.shouldOverrideUrlLoading(page, request("fieldbook://local/sms-access")));
        assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(17, new String[]{Manifest.permission.SEND_SMS}, new int[]{0});
        // After any SMS permission result the page is told to ask access again.
        assertEquals("window.smsAccessChanged?.()", shadowOf(page).getLastEvaluatedJavascript());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        assertEquals("alarm", sms.access());
        client.shouldOverrideUrlLoading(page, request("fieldbook://local/sms-access"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // With SMS granted but exact alarms not allowed, the same URL opens the exact-alarm
        // settings for this package instead of asking for a permission.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        assertEquals(Uri.parse("package:kr.solviza.notebook"), opened.getData());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("ok", sms.access());
        client.shouldOverrideUrlLoading(page, request("fieldbook://local/sms-settings"));
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.parse("package:kr.solviza.notebook"), opened.getData());

        // With no settings screen to open, a toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page, request("fieldbook://local/sms-settings"));
        assertEquals("알람 및 리마인더 설정을 열 수 없어요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesAPageLayerAndExitLeaves() {
        NotebookActivity activity = start();
        WebView page = page(activity);
        NotebookClient client = (NotebookClient) shadowOf(page).getWebViewClient();
        // Back is passed to the page as a script that looks for an open dialog, not handled by
        // finishing.
        activity.onBackPressed();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("dialog[open]"));
        // An outside http(s) link is consumed, and the app keeps running.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://example.org/")));
        assertFalse(activity.isFinishing());
        // Only the exit URL finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(page, request("fieldbook://local/exit")));
        assertTrue(activity.isFinishing());
    }
}
