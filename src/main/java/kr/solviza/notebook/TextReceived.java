package kr.solviza.notebook;

/**
 * Stores an incoming text as a reply when its sender was sent a message that did not fail, and
 * flags the latest such send as replied.
 */
public class TextReceived extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        try {
            if (!android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
            android.telephony.SmsMessage[] messages = android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // Sender and time come from the first message; a long text comes in parts, whose bodies join in order.
            if (messages == null || messages.length == 0 || messages[0] == null) return;
            String rawPhone = messages[0].getOriginatingAddress();
            if (rawPhone == null) return;
            String phone = Replies.phone(rawPhone);
            if (phone == null) return;
            long at = messages[0].getTimestampMillis();
            String body = messages[0].getMessageBody();
            for (int i = 1; i < messages.length; i++) body += messages[i].getMessageBody();
            android.database.sqlite.SQLiteDatabase db = Replies.database(context);
            // The timestamp is bound as text and cast back to an integer in SQL.
            String delivered = String.valueOf(at);
            // A reply is stored only if a non-failed send to this phone has sent at most 999 ms
            // after the text's time. For example, a text at 10000 matches a send at 10999.
            db.execSQL("INSERT OR REPLACE INTO replies(phone,body,at) SELECT ?,?,? WHERE EXISTS("
                    + "SELECT 1 FROM sends WHERE phone=? AND failed=0 AND sent<=CAST(? AS INTEGER)+999)",
                    new String[]{phone, body, delivered, phone, delivered});
            // Only the latest matching send is flagged; ties on sent go to the higher rowid.
            db.execSQL("UPDATE sends SET reply=1 WHERE id=(SELECT id FROM sends WHERE phone=? AND failed=0 "
                    + "AND sent<=CAST(? AS INTEGER)+999 ORDER BY sent DESC,rowid DESC LIMIT 1)",
                    new String[]{phone, delivered});
        } catch (Exception ignored) {}
    }
}
