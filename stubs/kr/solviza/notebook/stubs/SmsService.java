/*
 * Stand-in for the phone's SMS service ("isms"), which Robolectric does not register: without it
 * SmsManager.divideMessage throws "Sms is not supported". It answers only what divideMessage asks
 * for; Robolectric's SmsManager shadow records the sends themselves.
 */
package kr.solviza.notebook.stubs;

/**
 * Answers only getPreferredSmsSubscription, always 1; the phone's service returns its default SMS
 * subscription.
 */
public class SmsService implements android.os.IInterface {

    /** Registers this service; Robolectric hands its ISms calls on to the methods here by name. */
    public static void install() {
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms",
                com.android.internal.telephony.ISms.class, new SmsService());
    }

    /** The one subscription that divideMessage sends through. */
    public int getPreferredSmsSubscription() { return 1; }

    /** TelephonyManager links this binder to its death before it hands the service out. */
    @Override
    public android.os.IBinder asBinder() { return binder; }

    private final android.os.Binder binder = new android.os.Binder();
}
