/*
 * Exposes contact search to page script; each call starts a ContactQuery thread and returns at
 * once.
 */
package kr.solviza.notebook;

/** Page-facing contact search; results return through window.fieldbookContacts. */
public class PhoneLookup {

    public PhoneLookup(android.webkit.WebView page) { this.page = page; }

    @android.webkit.JavascriptInterface
    public void search(String term, String token) {
        // A null term or token returns with no callback.
        if (term == null || token == null) return;
        new ContactQuery(page, term, token, null).start();
    }

    private android.webkit.WebView page;
}
