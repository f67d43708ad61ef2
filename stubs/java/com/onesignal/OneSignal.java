/*
 * Stand-in for the OneSignal SDK (OneSignal is a push service that can't run here, so no push
 * ever arrives). init() keeps the notification handler. idsAvailable answers on the main looper
 * with a player id and a registration id, each a random UUID made once per install and kept in
 * the SharedPreferences file "onesignal_standin" (keys "player_id", "registration_id"). sendTags
 * merges the tags into the same file, each under "tag_<name>" with its value as text.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class OneSignal {
    private static final String PREFERENCES_NAME = "onesignal_standin";
    private static Context appContext;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static boolean initialised = false;

    public static Builder startInit(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new Builder();
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String playerId = idOnce("player_id");
        final String registrationId = idOnce("registration_id");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, registrationId);
            }
        });
    }

    public static void sendTags(JSONObject tags) {
        SharedPreferences.Editor editor = preferences().edit();
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString("tag_" + key, tags.opt(key).toString());
        }
        editor.apply();
    }

    private static synchronized String idOnce(String key) {
        SharedPreferences preferences = preferences();
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).commit();
        }
        return id;
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static class Builder {
        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        public void init() {
            initialised = true;
        }
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }
}
