// Stand-in for OneSignal's OSNotificationOpenResult (a push service, not served): the push a user
// opened.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;

    public OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
