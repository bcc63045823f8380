package kr.solviza.notebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    NotebookActivity activity;
    WebView page;
    /**
     * Record URI the stub returned for Kim, handed back later as the picker's result data.
     */
    Uri kim;

    @Before
    public void startWithTwoContacts() {
        // Registers the provider under the contacts authority before any insert or query reaches
        // the resolver.
        kr.solviza.notebook.stubs.ContactsProvider.install();
        activity = NotebookActivityTest.start();
        page = NotebookActivityTest.page(activity);
        kim = insert("Kim, Min-Su", "010-1111-2222");
        insert("Lee Ha-Na", "010-3333-4444");
    }

    Uri insert(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        return activity.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    /** The callback script for token, once ContactQuery's thread has posted it to the page. */
    String answer(String token) throws Exception {
        // Waits at most 250 rounds of 20 ms, about five seconds. Each round idles the main looper
        // so a script posted by the query thread runs. The match on ["token" keeps an earlier
        // answer from passing; on timeout the last script is still returned, so the assertion
        // shows what arrived instead.
        for (int wait = 0; wait < 250 && !String.valueOf(shadowOf(page).getLastEvaluatedJavascript())
                .contains("[\"" + token + "\""); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    String search(String term, String token) throws Exception {
        ((PhoneLookup) shadowOf(page).getJavascriptInterface("NotebookContacts")).search(term, token);
        return answer(token);
    }

    @Test
    public void searchAnswersWithTheMatchingRowsOrTheReason() throws Exception {
        // Before READ_CONTACTS is granted, a search answers "denied" with no rows.
        assertEquals("window.fieldbookContacts([\"d1\",\"denied\",[]])", search("kim", "d1"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The stub matches only substrings, and "kim minsu" is no substring of "Kim, Min-Su"; this
        // expectation therefore rests on how ContactQuery treats the term.
        assertEquals("window.fieldbookContacts([\"t1\",\"ok\",[[\"Kim, Min-Su\",\"010-1111-2222\"]]])",
                search("kim minsu", "t1"));
        // A term of only spaces and punctuation answers "ok" with no rows, not every contact.
        assertEquals("window.fieldbookContacts([\"t2\",\"ok\",[]])", search(" ,- ", "t2"));
    }

    @Test
    public void pickAnswersWithThePickedRecordOrCancelledAndOnlyWhenPending() throws Exception {
        NotebookClient client = (NotebookClient) shadowOf(page).getWebViewClient();
        // The t parameter carries the token that the answer must echo.
        client.shouldOverrideUrlLoading(page, NotebookActivityTest.request("fieldbook://local/pick?t=p1"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Phone.CONTENT_TYPE, picker.getType());
        // RESULT_OK with the record URI answers "picked" with that record's name and number.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(kim));
        assertEquals("window.fieldbookContacts([\"p1\",\"picked\",[[\"Kim, Min-Su\",\"010-1111-2222\"]]])",
                answer("p1"));

        client.shouldOverrideUrlLoading(page, NotebookActivityTest.request("fieldbook://local/pick?t=p2"));
        // A cancelled pick has null data and answers "cancelled" with empty rows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("window.fieldbookContacts([\"p2\",\"cancelled\",[]])", answer("p2"));
        // With no pick pending, a stray result answers nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(kim));
        shadowOf(Looper.getMainLooper()).idle();
        // The last script is still p2's, which shows the stray result posted nothing.
        assertEquals("window.fieldbookContacts([\"p2\",\"cancelled\",[]])", shadowOf(page).getLastEvaluatedJavascript());
    }
}
