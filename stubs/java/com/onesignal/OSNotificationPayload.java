/*
 * Stand-in for the OneSignal SDK's OSNotificationPayload (OneSignal is a push service that can't
 * run here).
 */
package com.onesignal;

public class OSNotificationPayload {
    public String rawPayload;
}
