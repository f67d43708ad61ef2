package com.valvazo.Autowash.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The home screens', events' and feeds' calls: event registration and the RSS, Facebook and
 * Twitter feeds, from the stand-in's feed data (store-feeds.json).
 *
 * Content parts: a location's own content ("locationcontent" table: locationId → the content keys
 * it varies, e.g. styles.homeFragmentId) is merged in when the content is fetched for that
 * location, and each event the user has registered for shows as registered.
 */
public final class FeedEndpoints {

    private FeedEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
        StartEndpoints.addContentPart(new StartEndpoints.ContentPart() {
            public void addTo(JSONObject content, Request req) throws Exception {
                JSONArray events = content.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    event.put("registered", registration(req.param("email"), event.optString("id")) != null ? "Y" : "N");
                }
            }
        });
        routes.put("/ws/mobile/registerevent.php", new Endpoint() {
            public Object handle(Request req) {
                String email = req.param("email").trim().toLowerCase();
                if (email.isEmpty()) return WebServiceStandIn.error("Please sign in to register for this event.");
                if (Store.get().account(email) == null) return WebServiceStandIn.error("We couldn't find an account for " + email + ".");
                if (event(req.param("eventid")) == null) return WebServiceStandIn.error("This event is no longer available.");
                if (registration(email, req.param("eventid")) != null) return WebServiceStandIn.error("You're already registered for this event.");
                JSONObject registration = new JSONObject();
                Store.put(registration, "email", email);
                Store.put(registration, "eventid", req.param("eventid"));
                Store.put(registration, "locationid", req.param("locationid"));
                Store.put(registration, "timeUTC", String.valueOf(System.currentTimeMillis()));
                Store.get().list("eventregistrations").put(registration);
                return WebServiceStandIn.ok();
            }
        });
        routes.put("/ws/mobile/getrssfeed.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                return new JSONObject().put("rssFeed", rssFeed(req.param("locationid")));
            }
        });
        routes.put("/ws/mobile/getfacebookfeed.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject page = Store.get().table("facebookpages").optJSONObject(req.param("pageid"));
                // The Graph API's answer for a page it doesn't know.
                if (page == null) return new JSONObject().put("error", new JSONObject().put("message", "Unknown page " + req.param("pageid") + "."));
                return new JSONObject().put("feed", new JSONObject().put("data", facebookPosts(req.param("pageid"), page)));
            }
        });
        routes.put("/ws/mobile/gettwitterfeed.php", new Endpoint() {
            public Object handle(Request req) throws Exception {
                JSONObject account = Store.get().table("twitteraccounts").optJSONObject(req.param("screenname").toLowerCase());
                if (account == null) return WebServiceStandIn.error("Unknown screen name " + req.param("screenname") + ".");
                return tweets(req.param("screenname").toLowerCase(), account);
            }
        });
    }

    /** The event of that id in the app content, or null. */
    private static JSONObject event(String eventId) {
        JSONArray events = Store.get().table("appcontent").optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            if (events.optJSONObject(i).optString("id").equals(eventId)) return events.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject registration(String email, String eventId) {
        JSONArray registrations = Store.get().list("eventregistrations");
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject registration = registrations.optJSONObject(i);
            if (registration.optString("email").equalsIgnoreCase(email.trim()) && registration.optString("eventid").equals(eventId)) return registration;
        }
        return null;
    }

    /** The app's items and the location's own, newest first, dated "d MMMM yyyy", as plain text. */
    private static JSONArray rssFeed(String locationId) throws Exception {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("d MMMM yyyy", Locale.US);
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Map<JSONObject, Date> dates = new HashMap<JSONObject, Date>();
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray all = Store.get().list("rssitems");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (!item.optString("locationId").isEmpty() && !item.optString("locationId").equals(locationId)) continue;
            dates.put(item, rfc822.parse(item.optString("pubDate")));
            items.add(item);
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return dates.get(b).compareTo(dates.get(a));
            }
        });
        JSONArray feed = new JSONArray();
        for (JSONObject item : items) {
            feed.put(new JSONObject()
                    .put("title", item.optString("title"))
                    .put("date", shown.format(dates.get(item)))
                    .put("link", item.optString("link"))
                    .put("description", item.optString("description").replaceAll("<[^>]*>", "").trim()));
        }
        return feed;
    }

    /** The page's posts, newest first, in the Graph API's form. */
    private static JSONArray facebookPosts(String pageId, JSONObject page) throws Exception {
        SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        graphTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject from = new JSONObject().put("name", page.optString("name"))
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", page.optString("pictureUrl"))));
        JSONArray data = new JSONArray();
        for (JSONObject post : newestFirst(page.optJSONArray("posts"))) {
            String id = post.optString("id");
            data.put(new JSONObject()
                    .put("from", from)
                    .put("link", "https://www.facebook.com/" + pageId + "/posts/" + id.substring(id.indexOf('_') + 1))
                    .put("created_time", graphTime.format(new Date(post.optLong("createdTimeUTC"))))
                    .put("message", post.optString("message"))
                    .put("full_picture", post.optString("imageUrl").isEmpty() ? JSONObject.NULL : post.optString("imageUrl"))
                    .put("likes", new JSONObject().put("summary", new JSONObject().put("total_count", post.optInt("likes"))))
                    .put("comments", new JSONObject().put("summary", new JSONObject().put("total_count", post.optInt("comments")))));
        }
        return data;
    }

    /** The account's tweets, newest first, in the Twitter API's form. */
    private static JSONArray tweets(String screenName, JSONObject account) throws Exception {
        SimpleDateFormat twitterTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        twitterTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The user object carries only name, screen_name and profile_image_url_https, whereas a
        // user object from the Twitter API also carries further fields such as id and
        // followers_count.
        JSONObject user = new JSONObject().put("name", account.optString("name")).put("screen_name", screenName)
                .put("profile_image_url_https", account.optString("profileImageUrl"));
        JSONArray tweets = new JSONArray();
        for (JSONObject tweet : newestFirst(account.optJSONArray("tweets"))) {
            tweets.put(new JSONObject().put("user", user).put("text", tweet.optString("text"))
                    .put("created_at", twitterTime.format(new Date(tweet.optLong("createdTimeUTC")))));
        }
        return tweets;
    }

    private static List<JSONObject> newestFirst(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("createdTimeUTC"), a.optLong("createdTimeUTC"));
            }
        });
        return list;
    }
}
