/*
 * Single callback for a bump, passing no data.
 */
package imok.app.com.imok.listeners;

public interface BumpSensorListener {
    void onBump();
}
