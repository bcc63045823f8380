/*
 * Keeps one process-wide SQLite handle holding a sends table and a replies table, texts one
 * reservation target through SmsManager, and lists a reservation's sends for the page. send first
 * normalizes the number with phone. It then inserts a sends row under a fresh UUID, and only after
 * that hands SmsManager one sent-report PendingIntent per part, each carrying that UUID and its
 * part index so PartSent can find the row. A reply's sender is matched by the same normalized
 * form, which is why phone must turn a target and its reply's sender into equal strings. list
 * joins the two tables for one reservation key.
 */
package kr.solviza.notebook;

/**
 * Texts a due reservation's targets and keeps the sends and the replies to them, which PartSent and
 * TextReceived update and the page reads through the NotebookReplies bridge.
 */
public class Replies {

    /**
     * The context is kept only so that list can reach the shared database.
     */
    private Replies(android.content.Context context) { this.context = context; }

    /** Registers the replies bridge; called before the page loads, like the other two bridges. */
    public static void attach(android.app.Activity activity, android.webkit.WebView page) {
        page.addJavascriptInterface(new Replies(activity), "NotebookReplies");
    }

    /** The app's one database, opened once per process for the alarm, the receivers and the page. */
    public static synchronized android.database.sqlite.SQLiteDatabase database(android.content.Context context) {
        // Opens lazily on first use; being static synchronized, two first callers on different
        // threads still open the file once.
        if (opened == null) {
            // Uses the application context, so the cached handle does not hold on to whichever
            // activity or receiver happened to ask first.
            android.database.sqlite.SQLiteDatabase db = context.getApplicationContext()
                    .openOrCreateDatabase("replies.db", android.content.Context.MODE_PRIVATE, null);
            // ack starts as "," so that PartSent's instr(ack, ','||part||',') finds each part once.
            db.execSQL("CREATE TABLE IF NOT EXISTS sends(id TEXT UNIQUE, key TEXT, phone TEXT, sent INTEGER, "
                    + "parts INTEGER, ack TEXT DEFAULT ',', ok INTEGER DEFAULT 0, failed INTEGER DEFAULT 0, "
                    + "reply INTEGER DEFAULT 0)");
            // One row per phone: TextReceived's INSERT OR REPLACE keeps only the latest reply.
            db.execSQL("CREATE TABLE IF NOT EXISTS replies(phone TEXT UNIQUE, body TEXT, at INTEGER)");
            // Once set, every later call returns this handle, even after it has been closed;
            // SmsJobsTest therefore sets the field back to null after closing it.
            opened = db;
        }
        return opened;
    }

    /**
     * One form for a number, so that a target and the sender of its reply compare equal: digits only,
     * with the Korean country code +82 turned into the leading 0. Null when no digit is left.
     */
    public static String phone(String raw) {
        // Worked example: "+82 10-3333-4444" becomes digits "821033334444", then the +82 branch
        // gives "0" + "1033334444" = "01033334444", which equals the form of "010-3333-4444".
        String digits = raw.replaceAll("\\D", "");
        // Only surrounding spaces are ignored when checking the prefix; a number written as
        // "0082..." is left as its plain digits.
        if (raw.trim().startsWith("+82")) digits = "0" + digits.substring(2);
        return digits.isEmpty() ? null : digits;
    }

    /** Texts body to the target's number and records the send; false when it could not be sent. */
    public static boolean send(android.content.Context context, String key, String json,
                               org.json.JSONObject target, String body) {
        // Any failure gives false: a target without "to", a failed insert, or an exception from
        // SmsManager.
        try {
            // The raw "to" text is what gets dialed; the normalized phone is used only for storage
            // and reply matching, as SmsJobsTest checks with "+82 10-3333-4444".
            String to = target.getString("to");
            String phone = phone(to);
            if (phone == null) return false;
            android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
            // The part count is stored with the row; a 200-character plain text splits into two
            // parts, so ok reaches 2 once both parts report success.
            java.util.ArrayList<String> parts = sms.divideMessage(body);
            // The random id is the only link between a part's report and this row.
            String id = java.util.UUID.randomUUID().toString();
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("id", id); row.put("key", key); row.put("phone", phone);
            row.put("sent", System.currentTimeMillis()); row.put("parts", parts.size());
            // The row exists before any part's report can reach PartSent.
            database(context).insertOrThrow("sends", null, row);
            java.util.ArrayList<android.app.PendingIntent> reports = new java.util.ArrayList<>();
            // One report per part, so each part's result is counted on its own.
            for (int part = 0; part < parts.size(); part++) {
                android.content.Intent report = new android.content.Intent();
                report.setClassName(context, "kr.solviza.notebook.PartSent");
                // Extras don't make PendingIntents distinct; without this data URI every part
                // would be handed the first part's extras.
                report.setData(android.net.Uri.fromParts("notebook-part", id + "/" + part, null));
                report.putExtra("id", id).putExtra("part", String.valueOf(part));
                // Every PendingIntent uses request code 0, so only the data URI keeps them apart;
                // it is immutable because nothing needs to fill it in.
                reports.add(android.app.PendingIntent.getBroadcast(context, 0, report,
                        android.app.PendingIntent.FLAG_IMMUTABLE));
            }
            // The delivery-report list is null, so only sent results are ever reported, never
            // delivery to the handset.
            sms.sendMultipartTextMessage(to, null, parts, reports, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The reservation's sends in sent order: [phone, ok, parts, failed, reply, replyText]. */
    @android.webkit.JavascriptInterface
    public String list(String key) {
        org.json.JSONArray rows = new org.json.JSONArray();
        // The LEFT JOIN keeps sends that have no reply. The CASE shows the body only where reply
        // is 1, so an older send to the same number reads null even though a replies row for that
        // phone exists. Ordering by rowid as well keeps sends made in the same millisecond in
        // insertion order.
        android.database.Cursor cursor = database(context).rawQuery("SELECT s.phone, s.ok, s.parts, s.failed, "
                + "s.reply, CASE WHEN s.reply=1 THEN r.body END FROM sends s LEFT JOIN replies r "
                + "ON r.phone=s.phone WHERE s.key=? ORDER BY s.sent, s.rowid", new String[]{key});
        try {
            while (cursor.moveToNext()) {
                // One array per send, for example ["01033334444",0,1,0,1,"ok!"]; an unknown key
                // gives "[]".
                rows.put(new org.json.JSONArray().put(cursor.getString(0)).put(cursor.getInt(1))
                        .put(cursor.getInt(2)).put(cursor.getInt(3)).put(cursor.getInt(4))
                        .put(cursor.isNull(5) ? org.json.JSONObject.NULL : cursor.getString(5)));
            }
        } finally {
            // Closing in finally releases the cursor even if building the JSON throws.
            cursor.close();
        }
        return rows.toString();
    }

    private android.content.Context context;
    /**
     * Null until the first database call; shared by every caller in the process.
     */
    private static android.database.sqlite.SQLiteDatabase opened;
}
