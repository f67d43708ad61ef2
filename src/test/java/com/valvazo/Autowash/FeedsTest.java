/*
 * Robolectric tests for the feed-like screens under More: events with registration, deals, member
 * deals, shop offerings, RSS news, Facebook, Twitter and the Yelp review prompt. Tests start the
 * app, optionally after writing a location or sign-in into preferences, open a screen with
 * tapMoreRow, then check rows of its ListView, the alerts it raises and the intents it starts.
 * Several tests edit the fake server Store after launch to simulate content that changes or
 * disappears. dateOf and registration are small helpers that the event and deal checks share.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.*;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.YelpReviewManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static com.valvazo.Autowash.AppLauncher.*;
import static com.valvazo.Autowash.HomeScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    static String dateOf(String epochMillis, String pattern) {
        // SimpleDateFormat uses the default locale and time zone here, so the expected text is
        // formatted the same way the app formats it on the test machine.
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(epochMillis)));
    }

    static JSONObject registration(String eventId) {
        JSONArray registrations = Store.get().list("eventregistrations");
        // Linear scan that returns the first registration for the event id, or null if the event
        // was never registered.
        for (int i = 0; i < registrations.length(); i++) {
            if (registrations.optJSONObject(i).optString("eventid").equals(eventId)) return registrations.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void signedInUserRegistersForAnEvent() {
        signedIn();
        prefs().put("KEY_LOCATION_ID", "101");
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Events");
        ListView list = tabs.findViewById(R.id.listview_events);
        assertNotNull(findText(row(list, 0), "Charity Car Wash Saturday"));
        // The event's start time is built from the same epoch millis as the server's content, so
        // the test does not depend on the machine's time zone.
        assertNotNull(findText(row(list, 0), "Starts on " + dateOf("1800111600000", "d MMMM yyyy 'at' h:mm a")));
        click(findText(row(list, 0), "Register"));
        assertEquals("Please Confirm", shadowOf(alert()).getTitle());
        // Confirming the dialog sends the registration, and the success dialog follows.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Registration Successful", shadowOf(alert()).getTitle());
        // Email and location are joined into one string so a single assertion checks both fields
        // of the registration.
        assertEquals(JORDAN + "|101", registration("501").optString("email") + "|" + registration("501").optString("locationid"));
        // The content reloads and the event shows as registered
        assertNotNull(findText(row(list, 0), "You've Registered!"));
        // Only the registered event changes; the second event still offers Register.
        assertNotNull(findText(row(list, 1), "Register"));
    }

    @Test
    public void leavingEventsBeforeTheRegistrationAnswerStillReloadsTheContent() {
        signedIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Events");
        click(findText(row(tabs.findViewById(R.id.listview_events), 0), "Register"));
        // The user confirms and taps Home before the server answers
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(findText(tabs, "Home"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeFragment);
        assertNotNull(registration("501"));
        tapMoreRow(tabs, "Events");
        // Reopening Events must show the reloaded content that the earlier answer caused, even
        // though the user had left the screen.
        assertNotNull(findText(row(tabs.findViewById(R.id.listview_events), 0), "You've Registered!"));
    }

    @Test
    public void aSignedOutChoiceIsCompletedAfterSignIn() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Events");
        ListView list = tabs.findViewById(R.id.listview_events);
        click(findText(row(list, 1), "Register"));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        // A signed-out user who confirms is sent to the account screen instead of being
        // registered.
        assertTrue(currentFragment(tabs) instanceof AccountOverviewFragment);
        // The event id waits in preferences until sign-in, and nothing is written to the server
        // yet.
        assertEquals("502", prefs().get("KEY_PENDING_REGISTRATION_EVENT_ID"));
        assertNull(registration("502"));
        // Sign-in stores the user, then shows the screen it was asked from
        signedIn();
        HashMap<String, String> map = new HashMap<>();
        // Displaying Events again after sign-in, with an empty parameter map, is what completes
        // the pending registration.
        tabs.displayFragment("Events", "Events", true, map);
        idle();
        assertEquals("Registration Successful", shadowOf(alert()).getTitle());
        assertNotNull(registration("502"));
        // The pending id is reset to an empty string once it has been used, so the same
        // registration is not sent twice.
        assertEquals("", prefs().get("KEY_PENDING_REGISTRATION_EVENT_ID"));
        assertNotNull(findText(row(tabs.findViewById(R.id.listview_events), 1), "You've Registered!"));
    }

    @Test
    public void anEventGoneFromTheServerShowsItsMessage() throws Exception {
        signedIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Events");
        // The second event is removed from the server after the list was shown, so the row still
        // offers Register for an event that no longer exists.
        Store.get().table("appcontent").getJSONArray("events").remove(1);
        click(findText(row(tabs.findViewById(R.id.listview_events), 1), "Register"));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error | This event is no longer available.", alertText(alert()));
        // The failed attempt leaves no registration behind.
        assertEquals(0, Store.get().list("eventregistrations").length());
    }

    @Test
    public void dealsOfferTheirActions() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Deals");
        ListView list = tabs.findViewById(R.id.listview_deals);
        // The info message is hidden because deals exist for this location.
        assertEquals(View.GONE, tabs.findViewById(R.id.text_deals_info_message).getVisibility());
        assertNotNull(findText(row(list, 0), "Valid from " + dateOf("1796083200000", "d MMMM yyyy") + " to " + dateOf("1801439940000", "d MMMM yyyy")));
        click(findText(row(list, 0), "How to Redeem"));
        assertEquals("Coupon Details | Show this screen to the attendant before you pay.", alertText(alert()));
        click(findText(row(list, 1), "Call Us Now"));
        // Each row's action starts its own intent: a dial URI for the phone number and a web URL
        // for the details.
        assertEquals("tel:(512) 555-0199", nextStarted(tabs).getDataString());
        click(findText(row(list, 2), "View Details"));
        assertEquals("http://www.carwash-service.example/specials/ceramic", nextStarted(tabs).getDataString());

        tapMoreRow(tabs, "Member Deals");
        list = tabs.findViewById(R.id.listview_member_deals);
        // Member deals are a separate list, here holding a single deal.
        assertEquals(1, list.getAdapter().getCount());
        click(findText(row(list, 0), "How to Redeem"));
        assertEquals("Coupon Details | Scan your club sticker and ask the attendant for tire shine.", alertText(alert()));
    }

    @Test
    public void roundRockHasNoDeals() {
        prefs().put("KEY_LOCATION_ID", "103");
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Deals");
        // Location 103 has no deals, so the info message takes the place of the list.
        assertNotNull(findText(tabs, "There are no deals right now. Please check back soon!"));
    }

    @Test
    public void offeringsShowPricesAndGoToTheCart() {
        prefs().put("KEY_LOCATION_ID", "101");
        TabsActivity tabs = (TabsActivity) startApp(true);
        // The cart is cleared after launch, so the item added below is the first and only entry.
        AppManager.getInstance().shoppingCartItems.clear();
        tapMoreRow(tabs, "Shop");
        ListView list = tabs.findViewById(R.id.listview_offerings);
        assertNotNull(findText(row(list, 1), "Price: $12.50"));
        click(findText(row(list, 1), "Add to Cart"));
        ShoppingCartItem item = AppManager.getInstance().shoppingCartItems.get(0);
        // Title, price and quantity are joined so one assertion checks all three: one set at
        // 12.50.
        assertEquals("Microfiber Towel Set 12.50 1", item.getTitle() + " " + item.getPrice() + " " + item.getItemQuantity());
    }

    @Test
    public void withoutAChosenLocationOfferingsCannotBeBought() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Shop");
        ListView list = tabs.findViewById(R.id.listview_offerings);
        assertNotNull(findText(row(list, 0), "Price: $3.99"));
        // With no location chosen, prices are still shown but neither Add to Cart nor the cart
        // icon is offered.
        assertNull(findText(row(list, 0), "Add to Cart"));
        assertEquals(View.GONE, tabs.findViewById(R.id.img_offerings_shopping_cart).getVisibility());
    }

    @Test
    public void rssListsTheFeedNewestFirstAndOpensLinks() {
        prefs().put("KEY_LOCATION_ID", "102");
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "News");
        ListView list = tabs.findViewById(R.id.listview_rss);
        // The feed for location 102 has three entries, listed newest first.
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertNotNull(findText(first, "New Riverside tunnel opens"));
        assertNotNull(findText(first, "10 December 2026"));
        assertNotNull(findText(first, "Our longest tunnel yet, with three dryers."));
        assertNotNull(findText(row(list, 1), "North Lamar adds a second vacuum row"));
        // Tapping an entry's title opens its link in an outside activity.
        click(findText(row(list, 2), "Why we reclaim our water"));
        assertEquals("https://www.carwash-service.example/news/water", nextStarted(tabs).getDataString());
    }

    @Test
    public void facebookShowsThePagesPostsAndLikeOpensIt() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Facebook");
        ListView list = tabs.findViewById(R.id.listview_facebook);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertNotNull(findText(first, "Bright Bay Car Wash"));
        // The expected date is formatted in the default locale, as the app shows it.
        assertNotNull(findText(first, new SimpleDateFormat("d MMMM yyyy").format(new Date(1797093900000L))));
        assertNotNull(findText(first, "48 likes  6 comments"));
        // A post with no image hides the image view instead of leaving an empty space.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.img_facebook_post_image).getVisibility());
        click(findText(tabs, "Like"));
        assertEquals("https://www.facebook.com/Bright-Bay-Car-Wash-108842210", nextStarted(tabs).getDataString());
    }

    @Test
    public void twitterShowsTweetsWithTheirAgeAndFollowOpensTheProfile() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        // The business tweets two hours before the user looks
        JSONObject tweet = new JSONObject().put("createdTimeUTC", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000 - 60000)).put("text", "Open late tonight!");
        Store.get().table("twitteraccounts").getJSONObject("brightbaywash").getJSONArray("tweets").put(tweet);
        tapMoreRow(tabs, "Twitter");
        ListView list = tabs.findViewById(R.id.listview_twitter);
        // The added tweet joins the two already on the account, and it is listed first.
        assertEquals(3, list.getAdapter().getCount());
        assertNotNull(findText(row(list, 0), "2 hours ago"));
        assertNotNull(findText(row(list, 0), "@brightbaywash"));
        // Older tweets show a full date rather than an age.
        assertNotNull(findText(row(list, 2), new SimpleDateFormat("MMMM d, yyyy").format(new Date(1794750000000L))));
        // Tapping a tweet's text opens the link it contains.
        click(row(list, 1).findViewById(R.id.text_twitter_post_message));
        assertEquals("https://www.carwash-service.example/rain", nextStarted(tabs).getDataString());
        click(findText(tabs, "Follow"));
        assertEquals("https://twitter.com/brightbaywash", nextStarted(tabs).getDataString());
    }

    @Test
    public void onADeviceInFrenchTweetsStillShowTheirAge() throws Exception {
        Locale deviceLocale = Locale.getDefault();
        // The default locale is switched to French for the whole JVM, so it must be put back in
        // the finally block or later tests would run in French.
        Locale.setDefault(Locale.FRANCE);
        try {
            TabsActivity tabs = (TabsActivity) startApp(true);
            JSONObject tweet = new JSONObject().put("createdTimeUTC", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000 - 60000)).put("text", "Open late tonight!");
            Store.get().table("twitteraccounts").getJSONObject("brightbaywash").getJSONArray("tweets").put(tweet);
            tapMoreRow(tabs, "Twitter");
            ListView list = tabs.findViewById(R.id.listview_twitter);
            // The age label is still expected in English while the device locale is French.
            assertNotNull(screenText(tabs), findText(row(list, 0), "2 hours ago"));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void anEmptyPageOrAnUnknownAccountShowsTheCodesMessage() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        // An empty post list for the page, and a Twitter username with no account behind it,
        // should each produce its own screen message.
        Store.get().table("facebookpages").getJSONObject("108842210").put("posts", new JSONArray());
        Store.get().table("appcontent").getJSONObject("twitter").put("twitterUsername", "@nobody");
        returnToApp(tabs);
        tapMoreRow(tabs, "Facebook");
        assertNotNull(findText(tabs, "No Facebook\nPosts Available"));
        tapMoreRow(tabs, "Twitter");
        assertNotNull(findText(tabs, "Error Retrieving\nTwitter Feed"));
    }

    @Test
    public void yelpAsksFirstThenLeadsToYelpOrToFeedback() {
        signedIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Review Us");
        click(findText(tabs, "Tap to continue"));
        // The first question uses the signed-in user's first name.
        assertEquals("How has your experience been so far, Jordan?", shadowOf(alert()).getTitle());
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Excellent!", shadowOf(alert()).getTitle());
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        // A positive answer opens the review page and records that the user has responded.
        assertEquals("https://www.carwash-service.example/review", nextStarted(tabs).getDataString());
        assertEquals("true", prefs().get("KEY_YELP_REVIEW_PROMPT_USER_RESPONDED"));

        click(findText(tabs, "Tap to continue"));
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("We'd love to hear more", shadowOf(alert()).getTitle());
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        // The feedback email is sent through a chooser, so the real email intent is read from its
        // EXTRA_INTENT.
        Intent email = nextStarted(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@support.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withoutTheFilterYelpOpensStraightAway() {
        prefs().put("KEY_LOCATION_ID", "103");
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Review Us");
        click(findText(tabs, "Tap to continue"));
        // At location 103 the review page opens with no question first.
        assertNull(openDialog());
        assertEquals("https://www.carwash-service.example/review", nextStarted(tabs).getDataString());
    }

    @Test
    public void theWashCodePromptComesOnEveryFifthCountUntilAnswered() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        YelpFragment yelp = (YelpFragment) tapMoreRow(tabs, "Review Us");
        // A manager is built directly on the Yelp fragment so the prompt check can be called with
        // any stored count.
        YelpReviewManager manager = new YelpReviewManager(yelp, tabs);
        int[] counts = {4, 5, 6, 10};
        // The expected results pair with counts 4, 5, 6 and 10: the prompt appears only when the
        // count is a multiple of five.
        boolean[] prompts = {false, true, false, true};
        for (int i = 0; i < counts.length; i++) {
            prefs().prefs.edit().putInt(KEY + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", counts[i]).commit();
            manager.checkDisplayYelpRatingsPrompt();
            assertEquals("count " + counts[i], prompts[i], openDialog() != null);
            // A shown prompt is dismissed so the next round starts with no dialog open.
            if (openDialog() != null) openDialog().dismiss();
        }
        // Shown at 10, the count moved on to 11
        assertEquals("11", prefs().get("KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT"));
        // Once the user has responded, even a count of 15, a multiple of five, shows no prompt.
        prefs().put("KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
        prefs().prefs.edit().putInt(KEY + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 15).commit();
        manager.checkDisplayYelpRatingsPrompt();
        assertNull(openDialog());
    }
}
