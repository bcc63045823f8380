package kr.solviza.notebook;

/** Delivers a contact lookup's callback on the page thread. */
public class ContactReply extends Thread {

    public ContactReply(android.webkit.WebView page, String script) { this.page = page; this.script = script; }
    /**
     * This is posted to the page rather than started, so run() executes on the page's UI thread.
     */
    @Override public void run() { page.evaluateJavascript(script, null); }

    private android.webkit.WebView page;
    private String script;
}
