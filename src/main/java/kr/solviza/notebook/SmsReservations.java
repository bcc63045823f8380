/*
 * Lets page script check SMS readiness and read, set or clear a reservation by key through
 * SmsAlarm.
 */
package kr.solviza.notebook;

/** Page-facing bridge to this app's SMS reservations. */
public class SmsReservations {

    public SmsReservations(android.content.Context context) { this.context = context; }

    @android.webkit.JavascriptInterface
    public String access() {
        return SmsAlarm.ability(context);
    }

    @android.webkit.JavascriptInterface
    public String status(String key) {
        String json = context.getSharedPreferences("sms_reservations_v1", android.content.Context.MODE_PRIVATE)
                .getString(key, null);
        // A missing key gives "none", a pending snapshot gives "armed", and any stored status is
        // returned as it is.
        return json == null ? "none" : json.startsWith("{") ? "armed" : json;
    }

    @android.webkit.JavascriptInterface
    public String update(String key, String json) {
        // An empty string clears the reservation.
        return SmsAlarm.replace(context, key, json.isEmpty() ? null : json);
    }

    private android.content.Context context;
}
