/*
 * Looks up phone contacts off the main thread and hands the page one JavaScript call. run takes
 * one of three paths. A contact URI from the system picker is read whole. A missing READ_CONTACTS
 * grant reports "denied". A search term is matched first through the provider's filter URI and
 * then by a full scan compared after normalization. Both queries append to the same rows array,
 * and the [token, status, rows] result is posted to the WebView's thread through ContactReply.
 */
package kr.solviza.notebook;

import android.provider.ContactsContract;

/** A background contact-lookup job returning one callback with its exact token. */
public class ContactQuery extends Thread {

    public ContactQuery(android.webkit.WebView page, String term, String token, android.net.Uri selection) {
        this.page = page;
        this.term = term;
        this.token = token;
        this.selection = selection;
    }

    /** Appends name and phone pairs from one contacts query; returns false when the query fails. */
    public boolean collect(android.net.Uri uri, String term, boolean exactCandidate, org.json.JSONArray out) {
        // The catch turns any RuntimeException into a false result, so control still reaches the
        // close below, and rows appended before the failure stay in out.
        android.database.Cursor cursor = null;
        boolean ok = true;
        try {
            cursor = page.getContext().getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor == null) return false;
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name == null) continue;
                if (!exactCandidate) {
                    // Same normalization as run: NFKC, then separators, punctuation, format
                    // characters and whitespace removed, then lower case, so "Kim, Min-Ji" becomes
                    // "kimminji" and the term "minji" matches it.
                    name = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKC)
                            .replaceAll("[\\p{Z}\\p{P}\\p{Cf}\\s]+", "")
                            .toLowerCase(java.util.Locale.ROOT);
                    if (!name.contains(term)) continue;
                }
                String phone = cursor.getString(1);
                // The row keeps the provider's name from column 0, not the normalized form used
                // for matching.
                if (phone != null) out.put(new org.json.JSONArray().put(cursor.getString(0)).put(phone));
            }
        } catch (RuntimeException ignored) {
            ok = false;
        }
        if (cursor != null) cursor.close();
        return ok;
    }

    @Override
    public void run() {
        org.json.JSONArray rows = new org.json.JSONArray(); String status;
        try {
            if (selection != null) {
                // A picked URI is read with no term filter; the token lets the page pair this
                // reply with its pick request.
                status = collect(selection, term, true, rows) ? "picked" : "error";
            } else if (page.getContext().checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                status = "denied";
            } else {
                String normalized = java.text.Normalizer.normalize(term, java.text.Normalizer.Form.NFKC)
                        .replaceAll("[\\p{Z}\\p{P}\\p{Cf}\\s]+", "")
                        .toLowerCase(java.util.Locale.ROOT);
                // A term made only of spaces or punctuation normalizes to "" and reports "ok" with
                // no rows instead of matching every contact.
                if (normalized.isEmpty()) {
                    status = "ok";
                } else {
                    // The provider's filter rows are kept as they are; the full scan then adds
                    // every row whose normalized name contains the normalized term.
                    boolean candidates = collect(android.net.Uri.withAppendedPath(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            android.net.Uri.encode(term)), normalized, true, rows);
                    boolean verified = collect(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            normalized, false, rows);
                    status = (verified || candidates) ? "ok" : "error";
                }
            }
        } catch (RuntimeException e) { status = "error"; }
        // For token "a1" and one match the script is
        // window.fieldbookContacts(["a1","ok",[["Kim","0100"]]]).
        org.json.JSONArray envelope = new org.json.JSONArray().put(token).put(status).put(rows);
        String script = "window.fieldbookContacts(" + envelope.toString() + ")";
        page.post(new ContactReply(page, script));
    }

    private android.webkit.WebView page;
    private String term;
    private String token;
    private android.net.Uri selection;
}
