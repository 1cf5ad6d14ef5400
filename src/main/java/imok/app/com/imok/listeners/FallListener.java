/*
 * Single callback for a fall, passing an int event id.
 */
package imok.app.com.imok.listeners;

public interface FallListener {
    void onFall(int ev_id);
}
