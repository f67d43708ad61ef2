/*
 * Stand-in for the OneSignal SDK's OSNotification (OneSignal is a push service that can't run
 * here): a received push as handed to a NotificationReceivedHandler.
 */
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
