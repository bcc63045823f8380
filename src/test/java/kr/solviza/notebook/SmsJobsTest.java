/*
 * Drives SMS reservations through the real receivers and the shared database, with SEND_SMS
 * granted, exact alarms allowed and the SMS service from stubs installed. Reservations are stored
 * through the NotebookSms bridge or SmsAlarm.store. An alarm is fired by sending
 * SmsAlarm.pending(key) directly, then idling the main looper. Sent reports are replayed from
 * SmsManager's recorded PendingIntents with a chosen result code, and replies arrive as hand-built
 * SMS_RECEIVED broadcasts. Tests then inspect the bridge's status and list answers and the sends
 * and replies tables.
 */
package kr.solviza.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    Application app;
    android.webkit.WebView page;
    SmsReservations sms;
    ShadowAlarmManager alarms;

    @Before
    public void startWithSmsAccess() {
        // Must come before the activity starts, since divideMessage fails without an isms service.
        kr.solviza.notebook.stubs.SmsService.install();
        NotebookActivity activity = NotebookActivityTest.start();
        app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page = NotebookActivityTest.page(activity);
        sms = (SmsReservations) shadowOf(page).getJavascriptInterface("NotebookSms");
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Each test is a new process to the app, whose database is opened once per process. */
    @After
    public void closeDatabase() {
        Replies.database(app).close();
        // Without clearing the field, the next test's database call would return this closed
        // handle.
        org.robolectric.util.ReflectionHelpers.setStaticField(Replies.class, "opened", null);
    }

    /** The snapshot the page reserves: a time, a text and its targets' numbers. */
    static String reservation(long at, String body, String... numbers) throws Exception {
        JSONArray targets = new JSONArray();
        for (String number : numbers) targets.put(new JSONObject().put("to", number).put("name", "n"));
        // The reservation shape the bridge takes: {"at": millis, "body": text, "targets": [{"to",
        // "name"}]}.
        return new JSONObject().put("at", at).put("body", body).put("targets", targets).toString();
    }

    /** Stores key as a reservation whose time has come, as SmsAlarm keeps it. */
    String due(String key, String body, String... numbers) throws Exception {
        // One second in the past, so firing it counts as due rather than early.
        SmsAlarm.store(app, key, reservation(System.currentTimeMillis() - 1000, body, numbers));
        return key;
    }

    void fire(String key) throws Exception {
        // Sends the same PendingIntent AlarmManager would fire; idling runs the receiver it
        // starts.
        SmsAlarm.pending(app, key).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A part's sent report, as the radio answers its PendingIntent with a result code. */
    void report(android.app.PendingIntent part, int result) {
        // An ordered broadcast carries the initial result code, which the receiver reads as the
        // part's outcome, as the radio reports it.
        app.sendOrderedBroadcast(shadowOf(part).getSavedIntent(), null, null, null, result, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of each row that sql finds in the app's database, each ended by ';'. */
    String rows(String sql, String... args) {
        android.database.Cursor cursor = Replies.database(app).rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) rows.append(cursor.getString(0)).append(';');
        cursor.close();
        return rows.toString();
    }

    /** An incoming SMS-DELIVER in 3GPP form, one PDU per part: international sender, UCS-2 text, sent in 2089. */
    void receive(String from, String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        // from must start with '+', which is dropped here; the international type byte stands in
        // for it.
        String digits = from.substring(1);
        for (int p = 0; p < parts.length; p++) {
            java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
            pdu.write(new byte[]{0, 4, (byte) digits.length(), (byte) 0x91});
            // Address digits go two per byte, low nibble first, and an odd count pads the last
            // high nibble with F; "821033334444" gives bytes 0x28, 0x01, 0x33, 0x33, 0x44, 0x44.
            for (int i = 0; i < digits.length(); i += 2) {
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write(high << 4 | digits.charAt(i) - '0');
            }
            // The text length is written as a single byte, so each part must stay well under 256
            // bytes of UTF-16.
            byte[] text = parts[p].getBytes("UTF-16BE");
            pdu.write(new byte[]{0, 8, (byte) 0x98, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length});
            pdu.write(text);
            pdus[p] = pdu.toByteArray();
        }
        // pdus and format are the extras the platform's SMS_RECEIVED broadcast carries; all parts
        // of one message go in one broadcast.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reserveArmsAnExactAlarmAndCancelRemovesIt() throws Exception {
        long at = System.currentTimeMillis() + 60_000;
        assertEquals("ok", sms.update("k1", reservation(at, "hello", "010-1111-2222")));
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Equal PendingIntents show the alarm fires the same receiver intent that SmsAlarm.pending
        // builds for the key.
        assertEquals(SmsAlarm.pending(app, "k1"), alarms.peekNextScheduledAlarm().operation);
        assertEquals("armed", sms.status("k1"));
        // A time already past is refused as "late", and nothing is armed or stored.
        assertEquals("late", sms.update("k2", reservation(at - 120_000, "hello", "010-1111-2222")));
        assertEquals("none", sms.status("k2"));
        // An empty snapshot cancels the reservation and its alarm.
        assertEquals("ok", sms.update("k1", ""));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("none", sms.status("k1"));
    }

    @Test
    public void dueAlarmTextsEveryTargetAndAnEarlyOneRearms() throws Exception {
        long at = System.currentTimeMillis() + 60_000;
        sms.update("k", reservation(at, "hello", "010-1111-2222", "+82 10-3333-4444"));
        // The armed alarm goes off a minute early.
        alarms.getNextScheduledAlarm();
        fire("k");
        assertEquals("armed", sms.status("k"));
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Storing the same key again with a past time makes the next firing due; status becomes
        // "requested".
        fire(due("k", "hello", "010-1111-2222", "+82 10-3333-4444"));
        assertEquals("requested", sms.status("k"));
        assertEquals("01011112222;01033334444;", rows("SELECT phone FROM sends WHERE key=? ORDER BY rowid", "k"));
        // SmsManager was given the target's raw text, while the sends row holds the normalized
        // number.
        assertEquals("+82 10-3333-4444",
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // A target with no digits is skipped and marks the reservation "problem", but the other
        // target is still texted.
        fire(due("bad", "hello", "no digits", "010-5555-6666"));
        assertEquals("problem", sms.status("bad"));
        assertEquals("01055556666;", rows("SELECT phone FROM sends WHERE key=?", "bad"));
    }

    @Test
    public void bootRearmsPendingReservationsAndExpiresPastOnes() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000;
        sms.update("later", reservation(later, "hello", "010-1111-2222"));
        due("missed", "hello", "010-1111-2222");
        // A reboot clears every alarm.
        while (alarms.getNextScheduledAlarm() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SmsAlarm.pending(app, "later"), alarms.getNextScheduledAlarm().operation);
        // Only the future reservation is armed again; the missed one is marked "expired" and not
        // sent.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("armed", sms.status("later"));
        assertEquals("expired", sms.status("missed"));
    }

    @Test
    public void partReportsRaiseOkOncePerPartAndFlagFailures() throws Exception {
        // 200 plain characters exceed one SMS, so SmsManager splits the text into two parts.
        fire(due("k", "x".repeat(200), "010-1111-2222"));
        java.util.List<android.app.PendingIntent> reports =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
        assertEquals(2, reports.size());
        report(reports.get(0), Activity.RESULT_OK);
        // A second report for the same part must not count again.
        report(reports.get(0), Activity.RESULT_OK);
        report(reports.get(1), Activity.RESULT_OK);
        // ok 2, failed 0, and ack ",0,1," hold each part index once between commas.
        assertEquals("2,0,0,1,;", rows("SELECT ok||','||failed||ack FROM sends WHERE key=?", "k"));
        // A later failure for an already acknowledged part sets failed while ok stays 2.
        report(reports.get(1), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("2,1;", rows("SELECT ok||','||failed FROM sends WHERE key=?", "k"));
    }

    @Test
    public void replyFromANumberSentToIsRecordedAgainstTheLatestSend() throws Exception {
        fire(due("first", "hello", "010-1111-2222"));
        // Two sends to the same number; the reply must be credited to the later one only.
        fire(due("second", "hello", "010-1111-2222"));
        // A long reply arrives in two parts.
        receive("+821011112222", "네 알겠", "어요");
        // A number never texted leaves no replies row.
        receive("+821099998888", "wrong number");
        assertEquals("01011112222 네 알겠어요;", rows("SELECT phone||' '||body FROM replies"));
        assertEquals("first 0;second 1;", rows("SELECT key||' '||reply FROM sends ORDER BY rowid"));
    }

    @Test
    public void repliesBridgeListsEachSendWithItsReply() throws Exception {
        Replies bridge = (Replies) shadowOf(page).getJavascriptInterface("NotebookReplies");
        fire(due("k", "hello", "010-1111-2222", "010-3333-4444"));
        receive("+821033334444", "ok!");
        // Each entry is [phone, ok, parts, failed, reply, text]; the send without a reply reads
        // null.
        assertEquals("[[\"01011112222\",0,1,0,0,null],[\"01033334444\",0,1,0,1,\"ok!\"]]", bridge.list("k"));
        assertEquals("[]", bridge.list("other"));
    }
}
