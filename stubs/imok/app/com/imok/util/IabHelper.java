// Stand-in for the in-app billing helper (a billing service, not served): the app only keeps a
// (never made) instance and disposes of it; it holds no connection and grants nothing.
package imok.app.com.imok.util;

public class IabHelper {

    /** Told when a store inventory query ends; this stand-in never queries. */
    public interface QueryInventoryFinishedListener {
    }

    public void dispose() {
        // No store connection to release.
    }
}
