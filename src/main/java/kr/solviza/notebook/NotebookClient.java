package kr.solviza.notebook;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NotebookClient extends WebViewClient {

    public NotebookClient(NotebookActivity owner) { activity = owner; }

    /** Serves the bundled title font at a fixed URL. */
    @Override
    public android.webkit.WebResourceResponse shouldInterceptRequest(
            android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            // Only this exact URL is answered from assets; an IOException when opening title.woff
            // returns null, so the WebView loads the request itself.
            if ("https://appassets.androidplatform.net/fonts/notebook-title.woff".equals(url)) {
                return new android.webkit.WebResourceResponse("font/woff", null,
                        activity.getAssets().open("title.woff"));
            }
            return super.shouldInterceptRequest(view, request);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if ("fieldbook".equals(url.getScheme()) && "local".equals(url.getHost())) {
            String command = url.getPath();
            if ("/exit".equals(command)) {
                activity.finish();
                return true;
            }
            if ("/pick".equals(command)) {
                activity.pickContact(url);
                return true;
            }
            if ("/sms-access".equals(command)) {
                // "sms" requests SEND_SMS under code 17, whose result NotebookActivity passes to
                // the page; "ok" does nothing; "alarm" falls through to the exact-alarm settings
                // screen.
                String guidance = SmsAlarm.ability(activity);
                if ("sms".equals(guidance)) {
                    activity.requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, 17);
                    return true;
                }
                if (!"alarm".equals(guidance)) return true;
                // command is reused to hold the settings action, so both settings paths share the
                // intent and the toast below.
                command = android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM;
            } else if (!"/sms-settings".equals(command)) {
                return true;
            } else {
                command = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            }
            android.content.Intent settings = new android.content.Intent(command,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivity(settings);
            } catch (android.content.ActivityNotFoundException ignored) {
                android.widget.Toast.makeText(activity,
                        "알람 및 리마인더 설정을 열 수 없어요.",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    private NotebookActivity activity;
}
