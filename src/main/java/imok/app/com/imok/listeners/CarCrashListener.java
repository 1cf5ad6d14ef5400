/*
 * Single callback for a crash, passing an int event id.
 */
package imok.app.com.imok.listeners;

public interface CarCrashListener {
    void onCrash(int ev_id);
}
