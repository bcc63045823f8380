/*
 * Hosts the notebook page in a WebView and links it to native contacts, SMS reservations and
 * Android permissions. onCreate sets up the WebView, registers the NotebookContacts and
 * NotebookSms bridges, loads notebook.html from assets and asks once for contact access. A contact
 * pick comes in through NotebookClient as pickContact, and its token waits in pickedToken until
 * onActivityResult hands the chosen URI to ContactQuery or reports a cancellation.
 */
package kr.solviza.notebook;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Window;
import android.webkit.WebSettings;

public class NotebookActivity extends Activity {

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // Code 6 matches pickContact's startActivityForResult; a null token means no pick is
        // pending, so the result is dropped, and clearing it below makes a repeated result a
        // no-op.
        if (request != 6 || pickedToken == null) return;
        String token = pickedToken; pickedToken = null;
        // Only a successful pick carrying a contact URI is looked up; anything else reports cancellation.
        if (result == RESULT_OK && data != null && data.getData() != null) {
            new ContactQuery(notebook, "", token, data.getData()).start();
        } else {
            String script = "window.fieldbookContacts(" + new org.json.JSONArray()
                    .put(token).put("cancelled").put(new org.json.JSONArray()).toString() + ")";
            notebook.post(new ContactReply(notebook, script));
        }
    }

    /** Closes one UI layer per native Back, leaving the app from the home view. */
    @Override
    public void onBackPressed() {
        notebook.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d)d.close();"
                + "else if(window.accountBack?.())return;"
                + "else if(!document.querySelector('#workbook').hidden && "
                + "document.querySelector('#week-pane').hidden)"
                + "document.querySelector('[data-tab=\"week\"]').click();"
                + "else location.href='fieldbook://local/exit';})()", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(android.graphics.Color.parseColor("#fbfaf8"));
        window.setNavigationBarColor(android.graphics.Color.parseColor("#fbfaf8"));
        window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        notebook = new android.webkit.WebView(this);
        WebSettings settings = notebook.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        notebook.setWebViewClient(new NotebookClient(this));
        notebook.setWebChromeClient(new android.webkit.WebChromeClient());
        notebook.addJavascriptInterface(new PhoneLookup(notebook), "NotebookContacts");
        notebook.addJavascriptInterface(new SmsReservations(this), "NotebookSms");
        Replies.attach(this, notebook);
        setContentView(notebook);
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token; an empty asset would make next() throw NoSuchElementException.
            java.util.Scanner scan = new java.util.Scanner(getAssets().open("notebook.html"), "UTF-8")
                    .useDelimiter("\\A");
            String html = scan.next();
            scan.close();
            // A page request for fonts/notebook-title.woff under this base resolves to the exact
            // URL NotebookClient serves from assets.
            notebook.loadDataWithBaseURL("https://appassets.androidplatform.net/", html,
                    "text/html", "UTF-8", null);
        } catch (java.io.IOException e) {
            // rethrow never returns; the throw keyword only satisfies the compiler while the
            // checked IOException escapes onCreate.
            throw rethrow(e);
        }
        requestContactsOnFirstOpen();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        if (17 == request) {
            // 17 is the code NotebookClient uses for the SEND_SMS request; ?.() makes the call a
            // no-op when the page defines no handler.
            notebook.evaluateJavascript("window.smsAccessChanged?.()", null);
        } else if (7 == request && notebook != null) {
            // The grant is read again rather than taken from grants, so the page gets the current
            // state even when the result arrays are empty.
            notebook.evaluateJavascript(checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    ? "window.fieldbookPermission?.(false)" : "window.fieldbookPermission?.(true)", null);
        }
    }

    public void pickContact(Uri url) {
        // The token comes from the t query parameter and may be null, in which case
        // onActivityResult ignores the picker's result.
        String token = pickedToken = url.getQueryParameter("t");
        // The system picker returns one chosen phone record.
        try {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 6);
        } catch (RuntimeException e) {
            // A RuntimeException such as ActivityNotFoundException when no picker exists becomes
            // an "error" reply with the same token.
            String failed = "window.fieldbookContacts(" + new org.json.JSONArray()
                    .put(token).put("error").put(new org.json.JSONArray()).toString() + ")";
            notebook.post(new ContactReply(notebook, failed));
        }
    }

    public void requestContactsOnFirstOpen() {
        SharedPreferences prefs = getSharedPreferences("notebook_permissions", MODE_PRIVATE);
        if (prefs.getBoolean("contacts_prompted_at_start", false)) return;
        // The flag is saved before the permission check, so the request at start happens at most
        // once, whether it is denied, granted or already held.
        prefs.edit().putBoolean("contacts_prompted_at_start", true).apply();
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 7);
        }
    }

    /** Rethrows a checked exception unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private android.webkit.WebView notebook;
    /** Token of the page's contact request awaiting the system picker result. */
    private String pickedToken;
}
