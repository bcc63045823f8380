/*
 * Records the result of each sent SMS part in the sends table, using the broadcast's id and part
 * extras.
 */
package kr.solviza.notebook;

/** Records each sent part's result against its send row. */
public class PartSent extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        try {
            String id = intent.getStringExtra("id"); String part = intent.getStringExtra("part");
            android.database.sqlite.SQLiteDatabase db = Replies.database(context);
            if (getResultCode() == android.app.Activity.RESULT_OK) {
                // A part already listed in ack between commas leaves the row unchanged, so a
                // repeated report does not raise ok again.
                db.execSQL("UPDATE sends SET ack=ack||?||',', ok=ok+1 "
                        + "WHERE id=? AND instr(ack,','||?||',')=0", new String[]{part, id, part});
            } else {
                db.execSQL("UPDATE sends SET failed=1 WHERE id=?", new String[]{id});
            }
        } catch (Exception ignored) {}
    }
}
