/*
 * Keeps each reservation in the sms_reservations_v1 preferences under its key and arms one exact
 * alarm per key. replace stores the snapshot and arms the alarm, whose broadcast carries the key
 * in its data URI back to onReceive and fire. A broadcast without data runs restore to re-arm
 * every pending snapshot. fire, replace and restore hold LOCK, and Java monitors are reentrant, so
 * fireLocked and restoreLocked may call replace while holding it.
 */
package kr.solviza.notebook;

/**
 * Schedules SMS reservations stored as JSON snapshots and sends them when their exact alarm fires.
 * A stored value is either a pending snapshot or a status: working, requested, problem or expired.
 */
public class SmsAlarm extends android.content.BroadcastReceiver {

    public static String ability(android.content.Context context) {
        // A missing SEND_SMS grant is reported as "sms" before the exact-alarm check, which
        // applies only from API 31.
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return "sms";
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && !((android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE))
                .canScheduleExactAlarms()) return "alarm";
        return "ok";
    }

    public static void fire(android.content.Context context, String key) {
        // Serializes firing with edits and restores in this process.
        synchronized (LOCK) { fireLocked(context, key); }
    }

    public static void fireLocked(android.content.Context context, String key) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("sms_reservations_v1", android.content.Context.MODE_PRIVATE);
            String json = prefs.getString(key, null);
            // Only a pending JSON snapshot fires; status values and missing keys are ignored.
            if (json != null && json.startsWith("{")) {
                org.json.JSONObject reservation = new org.json.JSONObject(json);
                long at = reservation.getLong("at");
                long now = System.currentTimeMillis();
                if (now < at) {
                    replace(context, key, json);  // fired early; rearm the same snapshot
                    return;
                }
                // Mark as working before any send so the snapshot cannot fire again.
                if (store(context, key, "working")) {
                    String body = reservation.getString("body");
                    org.json.JSONArray targets = reservation.getJSONArray("targets");
                    String result = "requested";
                    for (int index = 0; index < targets.length(); index++) {
                        // A failed target makes the result "problem", but the loop still tries the
                        // remaining targets.
                        if (!Replies.send(context, key, json, targets.getJSONObject(index), body)) result = "problem";
                    }
                    store(context, key, result);
                }
            }
        } catch (Exception e) {
            // A malformed snapshot or a failure after "working" is stored as "problem", so fire
            // does not act on that key again.
            store(context, key, "problem");
        }
    }

    public static android.app.PendingIntent pending(android.content.Context context, String key) {
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(context, "kr.solviza.notebook.SmsAlarm");
        // Every key shares request code 0; the data URI makes the intents differ, so each key has
        // its own PendingIntent and cancel touches only that key. Key "k1" gives
        // notebook-reservation:k1, and getSchemeSpecificPart in onReceive returns "k1".
        intent.setData(android.net.Uri.fromParts("notebook-reservation", key, null));
        return android.app.PendingIntent.getBroadcast(context, 0, intent,
                android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    public static String replace(android.content.Context context, String key, String json) {
        synchronized (LOCK) { return replaceLocked(context, key, json); }
    }

    public static String replaceLocked(android.content.Context context, String key, String json) {
        try {
            android.app.AlarmManager alarms = (android.app.AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
            android.app.PendingIntent action = pending(context, key);
            if (json != null) {
                String guidance = ability(context);
                // "sms" or "alarm" returns before anything is stored or armed, leaving any earlier
                // value as it was.
                if (!"ok".equals(guidance)) return guidance;
                long at = new org.json.JSONObject(json).getLong("at");
                if (System.currentTimeMillis() >= at) return "late";
                // An alarm set with an equal PendingIntent replaces that key's earlier alarm; a
                // failed commit then cancels it, so no alarm fires without a stored snapshot.
                alarms.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, action);
                if (store(context, key, json)) return "ok";
                alarms.cancel(action);
            } else if (store(context, key, null)) {
                alarms.cancel(action);
                return "ok";
            }
            return "error";
        } catch (Exception e) {
            return "error";
        }
    }

    public static void restore(android.content.Context context) {
        synchronized (LOCK) { restoreLocked(context); }
    }

    public static void restoreLocked(android.content.Context context) {
        try {
            for (String key : context.getSharedPreferences("sms_reservations_v1", android.content.Context.MODE_PRIVATE).getAll().keySet()) {
                String json = context.getSharedPreferences("sms_reservations_v1", android.content.Context.MODE_PRIVATE).getString(key, null);
                // Re-arm each pending snapshot; one whose time has passed is marked expired.
                if (json != null && json.startsWith("{") && "late".equals(replace(context, key, json))) {
                    store(context, key, "expired");
                }
            }
        } catch (Exception ignored) {}
    }

    public static boolean sendOne(org.json.JSONObject target, String body) {
        try {
            String phone = target.getString("to");
            android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
            // divideMessage splits a long body into parts; true means the parts were handed to
            // SmsManager, not that they were delivered.
            java.util.ArrayList<String> parts = sms.divideMessage(body);
            sms.sendMultipartTextMessage(phone, null, parts, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean store(android.content.Context context, String key, String json) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(
                "sms_reservations_v1", android.content.Context.MODE_PRIVATE).edit();
        if (json != null) editor.putString(key, json);
        else editor.remove(key);
        // commit writes synchronously and reports success, which replaceLocked and fireLocked
        // check before arming or sending.
        return editor.commit();
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        android.net.Uri data = intent.getData();
        if (data != null) fire(context, data.getSchemeSpecificPart());
        else restore(context);
    }

    private static final String LOCK = "kr.solviza.notebook.sms.lock";
}
