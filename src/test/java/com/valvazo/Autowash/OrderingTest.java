/*
 * Drives ordering inside TabsActivity on Robolectric: browsing the menu, choosing item options,
 * adding to the basket and changing quantities, signing up from the basket, changing the pickup
 * location, choosing a pickup time and reaching the Stripe checkout. signIn writes preferences
 * before openOrderMenu starts the app and opens Order Ahead from the More list. From there, pick
 * and addLatte tap through an item's option screens, and row climbs from a label to its list row
 * so that row's own buttons can be clicked. Results are read from the visible text, the
 * preferences and the AppManager singleton's basket and content. atLocalHour rewrites that
 * content's time zone so pickup times fall at a chosen local hour.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.AccountOverviewFragment;
import com.valvazo.Autowash.fragments.CheckoutStripeFragment;
import com.valvazo.Autowash.fragments.ConfirmLocationFragment;
import com.valvazo.Autowash.fragments.MenuFragment;
import com.valvazo.Autowash.fragments.MenuItemDetailsFragment;
import com.valvazo.Autowash.fragments.MenuItemOptionsFragment;
import com.valvazo.Autowash.fragments.MenuItemsFragment;
import com.valvazo.Autowash.fragments.PickupTimeFragment;
import com.valvazo.Autowash.fragments.ShoppingCartFragment;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /** Jordan, signed in as AccountSignInFragment leaves it, with Riverside (101) chosen. */
    static void signIn() {
        // Each test that needs a signed-in user calls this before openOrderMenu, so the
        // preferences are in place when the app starts.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_STRIPE_CUSTOMER_ID_CREATED", true)
                .put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com").put("KEY_USER_FIRST_NAME", "Jordan")
                .put("KEY_LOCATION_ID", "101");
    }

    /** Starts the app and taps More, then the "Order Ahead" row. */
    static TabsActivity openOrderMenu() {
        // The cast fails if the launch lands anywhere but the tabs.
        TabsActivity tabs = (TabsActivity) startApp(true);
        click(findText(tabs, "More"));
        // Order Ahead may sit below the visible part of the More list, so it is scrolled into view
        // before the click.
        click(scrollTo(tabs, R.id.listview_more, "Order Ahead"));
        return tabs;
    }

    /** Scrolls the list down until a row shows that text (a finger's swipe). */
    static View scrollTo(TabsActivity tabs, int listId, String text) {
        ListView list = tabs.findViewById(listId);
        // The loop stops at the first position where the text shows, or after trying each position
        // once. If no row has the text, null is returned.
        for (int i = 0; findText(tabs, text) == null && i < list.getCount(); i++) {
            // Selecting position i brings that row on screen, and idle lets the list lay out its
            // new rows before the next search.
            list.setSelection(i);
            idle();
        }
        return findText(tabs, text);
    }

    /** From the menu: Coffee & Drinks, then Caffe Latte. */
    static void openLatte(TabsActivity tabs) {
        // Assumes the menu's category list is showing, as it is right after openOrderMenu.
        click(findText(tabs, "Coffee & Drinks"));
        click(findText(tabs, "Caffe Latte"));
    }

    /** On an option screen, taps the Select/Add button of the value with that title, then Save. */
    static void pick(TabsActivity tabs, String option, String... values) {
        // Tapping the option's title on the item screen opens its value list.
        click(findText(tabs, option));
        assertTrue(currentFragment(tabs) instanceof MenuItemOptionsFragment);
        // Each value's add button is found in that value's row, reached from the title text
        // through row.
        for (String value : values) click(row(findText(tabs, value)).findViewById(R.id.text_menu_item_option_add));
        // Save returns to the item details, where the next option can be picked.
        click(tabs.findViewById(R.id.button_save));
    }

    /** The list row that holds the view. */
    static View row(View view) {
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        return view;
    }

    static String text(TabsActivity tabs, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    /** A latte with Medium, an extra shot and a comment, put in the basket from the menu. */
    static void addLatte(TabsActivity tabs) {
        // These choices fix the basket prices the basket tests add up: the latte plus Medium plus
        // Extra Shot.
        openLatte(tabs);
        pick(tabs, "Size", "Medium");
        pick(tabs, "Extras", "Extra Shot");
        click(tabs.findViewById(R.id.button_add_to_cart));
    }

    @Test
    public void browsesTheMenuAndAnItemWhoseRequiredOptionStopsAddToCart() {
        signIn();
        TabsActivity tabs = openOrderMenu();
        assertTrue(currentFragment(tabs) instanceof MenuFragment);
        assertNotNull(findText(tabs, "Car Care To Go"));
        // The menu header names the location chosen in signIn.
        assertEquals("Bright Bay - Riverside", text(tabs, R.id.text_pickup_location));
        // Riverside has a Stripe key, so the basket button shows
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.container_menu_shopping_cart).getVisibility());

        click(findText(tabs, "Coffee & Drinks"));
        assertTrue(currentFragment(tabs) instanceof MenuItemsFragment);
        assertNotNull(findText(tabs, "Bottled Water"));

        click(findText(tabs, "Caffe Latte"));
        assertTrue(currentFragment(tabs) instanceof MenuItemDetailsFragment);
        assertEquals("$3.75", text(tabs, R.id.text_menu_item_price));
        assertNotNull(findText(tabs, "Espresso with steamed milk, made while your car goes through the tunnel."));
        assertNotNull(findText(tabs, "Extras"));
        // With no extra chosen, the item shows this placeholder in place of a list.
        assertNotNull(findText(tabs, "No extras"));

        // The size is required
        click(tabs.findViewById(R.id.button_add_to_cart));
        assertEquals("You first need to select a \"Size\" before you can add this item to your basket :)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused add leaves the basket empty.
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
    }

    @Test
    public void aMenuItemWithoutAnImageIsListedWithoutOne() throws Exception {
        signIn();
        TabsActivity tabs = openOrderMenu();
        // Drip Coffee, the second item of Coffee & Drinks, without an image
        AppManager.getInstance().appContent.getJSONArray("menu").getJSONObject(0).getJSONArray("menuItems").getJSONObject(1).put("imageUrl", "");
        click(findText(tabs, "Coffee & Drinks"));
        assertTrue(currentFragment(tabs) instanceof MenuItemsFragment);
        // An item with an empty image URL hides its icon, while items with an image still show
        // theirs.
        assertEquals(View.GONE, row(findText(tabs, "Drip Coffee")).findViewById(R.id.img_menu_item_icon).getVisibility());
        assertEquals(View.VISIBLE, row(findText(tabs, "Caffe Latte")).findViewById(R.id.img_menu_item_icon).getVisibility());
    }

    @Test
    public void optionsAreSavedToTheItemAndAddToCartPutsItInTheBasket() {
        signIn();
        TabsActivity tabs = openOrderMenu();
        openLatte(tabs);
        // Extras first, then the single-choice size: the extras stay chosen
        pick(tabs, "Extras", "Extra Shot", "Vanilla Syrup");
        assertTrue(currentFragment(tabs) instanceof MenuItemDetailsFragment);
        // Size allows one value, so picking Large after Small replaces it, as the checks below
        // show.
        pick(tabs, "Size", "Small");
        pick(tabs, "Size", "Large");
        assertNotNull(findText(tabs, "\u2022 Extra Shot\n\u2022 Vanilla Syrup"));
        assertNotNull(findText(tabs, "\u2022 Large"));
        assertNull(findText(tabs, "\u2022 Small"));

        click(tabs.findViewById(R.id.text_menu_item_comments_edit_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_menu_item_comments)).setText("Extra hot please");
        click(dialog.findViewById(R.id.button_menu_item_comments_done));
        click(tabs.findViewById(R.id.button_add_to_cart));

        // The basket badge counts the one item added.
        assertEquals("1", text(tabs, R.id.text_shopping_cart_item_count));
        ShoppingCartItem item = AppManager.getInstance().shoppingCartItems.get(0);
        assertEquals("Caffe Latte", item.getTitle());
        assertEquals("Extra hot please", item.getComments());
        // The values are stored in the order picked: the two extras, then the size at index 2.
        assertEquals(3, item.getOptionValues().size());
        assertEquals("Large", item.getOptionValues().get(2).getTitle());
        // Option prices are kept as text, with two decimals.
        assertEquals("1.00", item.getOptionValues().get(2).getPrice());
    }

    @Test
    public void basketAddsAndRemovesLinesAndUsesTheBalance() {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        // The basket icon on the item screen opens the basket.
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        assertTrue(currentFragment(tabs) instanceof ShoppingCartFragment);
        assertEquals("My Basket (1)", text(tabs, R.id.top_toolbar_shopping_cart_title));
        assertNotNull(findText(tabs, "\u2022 Medium - $0.50\n\u2022 Extra Shot - $0.75"));
        // 3.75 + 0.50 + 0.75, all of it paid from Jordan's 25.00 balance
        assertEquals("$5.00 (Use $5.00 Balance)", text(tabs, R.id.text_shopping_cart_total_amount));

        // The plus button on the latte's row raises its quantity.
        click(row(findText(tabs, "Caffe Latte")).findViewById(R.id.button_increment_quantity));
        assertEquals("My Basket (2)", text(tabs, R.id.top_toolbar_shopping_cart_title));
        // Two lattes at 5.00 each make 10.00, still covered by the balance.
        assertEquals("$10.00 (Use $10.00 Balance)", text(tabs, R.id.text_shopping_cart_total_amount));

        click(row(findText(tabs, "Caffe Latte")).findViewById(R.id.button_decrement_quantity));
        // Two decrements from a quantity of 2 remove the line entirely.
        click(row(findText(tabs, "Caffe Latte")).findViewById(R.id.button_decrement_quantity));
        assertEquals("My Basket (0)", text(tabs, R.id.top_toolbar_shopping_cart_title));
        assertNotNull(findText(tabs, "Your basket is empty."));
        // Continue is disabled while the basket is empty.
        assertFalse(tabs.findViewById(R.id.button_continue).isEnabled());
    }

    @Test
    public void removingALineTakesThatLineAndNotOneWithMoreOptions() {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        // The same latte again, without the extra shot
        click(findText(tabs, "Extras"));
        // The remove button on the Extra Shot row takes that extra off the item.
        click(row(findText(tabs, "Extra Shot")).findViewById(R.id.text_menu_item_option_remove));
        click(tabs.findViewById(R.id.button_save));
        click(tabs.findViewById(R.id.button_add_to_cart));
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        // The two lattes have different options, so they are two lines.
        assertEquals("My Basket (2)", text(tabs, R.id.top_toolbar_shopping_cart_title));

        // Matching this exact text selects the line with Medium only, so its decrement must leave
        // the line that also has Extra Shot.
        click(row(findText(tabs, "\u2022 Medium - $0.50")).findViewById(R.id.button_decrement_quantity));
        assertEquals("My Basket (1)", text(tabs, R.id.top_toolbar_shopping_cart_title));
        assertNotNull(screenText(tabs), findText(tabs, "\u2022 Medium - $0.50\n\u2022 Extra Shot - $0.75"));
        assertEquals("$5.00 (Use $5.00 Balance)", text(tabs, R.id.text_shopping_cart_total_amount));
    }

    @Test
    public void aSignedOutUserSignsUpForTheBasketAndItsBackArrowReturnsToTheItem() {
        // Without signIn the user is signed out, so the basket icon opens the account overview
        // instead of the basket.
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        assertTrue(currentFragment(tabs) instanceof AccountOverviewFragment);
        assertNotNull(findText(tabs, "Secure Checkout"));
        click(findText(tabs, "Join Now"));
        // The sign-up helper from AccountTest fills the form with that email.
        AccountTest.signUpAlex(tabs, "alex.morgan@example.com");
        // Waits until sign-up lands on the basket; the screen text is the failure message.
        assertTrue(screenText(tabs), AccountTest.waitFor(() -> currentFragment(tabs) instanceof ShoppingCartFragment));
        click(tabs.findViewById(R.id.img_shopping_cart_back_button));
        assertTrue(currentFragment(tabs) instanceof MenuItemDetailsFragment);
        assertEquals("$3.75", text(tabs, R.id.text_menu_item_price));
        // The item keeps its options, and its back arrow returns to the category by its title
        assertNotNull(screenText(tabs), findText(tabs, "• Medium"));
        click(tabs.findViewById(R.id.img_menu_item_details_back_button));
        assertTrue(currentFragment(tabs) instanceof MenuItemsFragment);
        assertNotNull(screenText(tabs), findText(tabs, "Coffee & Drinks"));
    }

    @Test
    public void changingThePickupLocationEmptiesTheBasketAndReloadsTheMenu() {
        signIn();
        // Granting the permission up front means the location screen can read a fix without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location on with both providers: the "High accuracy" mode
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        click(tabs.findViewById(R.id.button_pickup_location));
        assertTrue(currentFragment(tabs) instanceof ConfirmLocationFragment);

        // A fix beside Round Rock: nearest first, in miles; the current one is checked
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.4890);
        here.setLongitude(-97.6800);
        // Giving the fix the current time lets it count as a fresh reading.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        idle();
        ListView list = tabs.findViewById(R.id.listview_locations_confirm);
        // The top child is the nearest location, since rows are ordered by distance.
        View first = list.getChildAt(0);
        assertEquals("Bright Bay - Round Rock", ((TextView) first.findViewById(R.id.text_location_name)).getText().toString());
        assertEquals("0.1 Miles", ((TextView) first.findViewById(R.id.text_location_distance)).getText().toString());
        // The current location, Riverside, is scrolled to and shows the check mark.
        assertEquals(View.VISIBLE, row(scrollTo(tabs, R.id.listview_locations_confirm, "Bright Bay - Riverside")).findViewById(R.id.image_location_selected_checkmark).getVisibility());

        // Scrolls back to the top so the Round Rock row is on screen for the click.
        list.setSelection(0);
        idle();
        click(findText(tabs, "Bright Bay - Round Rock"));
        click(tabs.findViewById(R.id.button_save));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure?", shadowOf(dialog).getTitle().toString());
        // Confirming the change empties the basket and switches the location.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        // 103 is Round Rock's id, which replaces Riverside's 101.
        assertEquals("103", prefs().get("KEY_LOCATION_ID"));
        assertTrue(currentFragment(tabs) instanceof MenuFragment);
        assertEquals("Bright Bay - Round Rock", text(tabs, R.id.text_pickup_location));
        // Round Rock's own menu has no snacks
        assertNotNull(findText(tabs, "Car Care To Go"));
        assertNull(findText(tabs, "Snacks"));
    }

    /**
     * Puts the location's clock at that local hour today: the content's time zone becomes the
     * UTC offset that makes it so (the hours themselves stay the seeded ones).
     */
    static TimeZone atLocalHour(int hour) throws Exception {
        // The result is the offset that makes the local hour equal hour; floorMod keeps it between
        // -11 and +12. For example, hour 12 at 15 UTC gives floorMod(8, 24) - 11 = -3, and hour 21
        // at 3 UTC gives 29 mod 24 = 5, minus 11 = -6. Only the hour is set, so the minutes are
        // those of the current UTC time.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 11, 24) - 11;
        // %+03d writes a sign and two digits, so -3 gives GMT-03:00 and 8 gives GMT+08:00.
        String zoneId = String.format(Locale.US, "GMT%+03d:00", offset);
        // The content's contact time zone is the one the pickup times are computed in.
        AppManager.getInstance().appContent.getJSONObject("contact").put("timeZoneId", zoneId);
        return TimeZone.getTimeZone(zoneId);
    }

    @Test
    public void pickupTimeIsWithinTodaysHoursAndContinueOpensTheCheckout() throws Exception {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        // The zone is set before the pickup screen opens, so its window is computed around local
        // noon.
        TimeZone zone = atLocalHour(12);
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        click(tabs.findViewById(R.id.button_continue));
        assertTrue(currentFragment(tabs) instanceof PickupTimeFragment);

        // Riverside closes at 8 PM (6 PM on Sundays); the last pickup is 10 minutes before
        boolean sunday = Calendar.getInstance(zone).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertEquals(sunday ? "5:50 PM" : "7:50 PM", text(tabs, R.id.text_pickup_time_local_end));
        assertEquals("Bright Bay - Riverside", text(tabs, R.id.text_pickup_location));
        // Continue stays disabled until a time is chosen on the bar.
        assertFalse(tabs.findViewById(R.id.button_continue).isEnabled());

        ((SeekBar) tabs.findViewById(R.id.seekbar_pickup_time)).setProgress(50);
        idle();
        assertTrue(tabs.findViewById(R.id.button_continue).isEnabled());
        String chosen = text(tabs, R.id.text_pickup_time_local);
        click(tabs.findViewById(R.id.button_continue));

        Fragment checkout = currentFragment(tabs);
        assertTrue(checkout instanceof CheckoutStripeFragment);
        HashMap<?, ?> params = (HashMap<?, ?>) checkout.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The pickup time is passed to the checkout in the arguments as UTC milliseconds in string
        // form.
        long pickup = Long.parseLong((String) params.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC"));
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        time.setTimeZone(zone);
        // Formatting those milliseconds in the location's zone must reproduce the time shown on
        // the pickup screen.
        assertEquals(chosen, time.format(new Date(pickup)));
        // The chosen time is more than 10 minutes from now.
        assertTrue(pickup > System.currentTimeMillis() + 10 * 60000);
    }

    @Test
    public void afterLastPickupTheTimeCannotBeChosen() throws Exception {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        // At 9 PM local, even the latest last pickup (7:50 PM) is past, on Sundays or not.
        atLocalHour(21);
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        click(tabs.findViewById(R.id.button_continue));
        assertNotNull(findText(tabs, "Pickup is over for today. Please order during our opening hours."));
        assertEquals(View.GONE, tabs.findViewById(R.id.seekbar_pickup_time).getVisibility());
    }

    @Test
    public void pickupTimeIsOfferedOnADeviceInAnotherLanguage() throws Exception {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        atLocalHour(12);
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        // The device locale is saved so that the finally block can restore it for later tests.
        Locale device = Locale.getDefault();
        try {
            // Persian: other weekday names and other digits than the content's English hours
            Locale.setDefault(new Locale("fa", "IR"));
            click(tabs.findViewById(R.id.button_continue));
            assertTrue(currentFragment(tabs) instanceof PickupTimeFragment);
            // Both views show, so the hours were read despite the different weekday names and
            // digits.
            assertEquals(View.VISIBLE, tabs.findViewById(R.id.seekbar_pickup_time).getVisibility());
            assertEquals(View.VISIBLE, tabs.findViewById(R.id.text_pickup_time_local_end).getVisibility());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void theWayBackFromPickupTimeKeepsTheBasketsWayBack() throws Exception {
        signIn();
        TabsActivity tabs = openOrderMenu();
        addLatte(tabs);
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        click(tabs.findViewById(R.id.button_continue));
        // The pickup location button on the time screen opens the location choice.
        click(tabs.findViewById(R.id.button_pickup_location));
        assertTrue(currentFragment(tabs) instanceof ConfirmLocationFragment);
        // Saving with the location unchanged returns to the pickup time screen.
        click(tabs.findViewById(R.id.button_save));
        assertTrue(currentFragment(tabs) instanceof PickupTimeFragment);
        click(tabs.findViewById(R.id.img_pickup_time_back_button));
        // From there, back returns to the basket and then to the item, the same way back as before
        // the detour.
        assertTrue(currentFragment(tabs) instanceof ShoppingCartFragment);
        click(tabs.findViewById(R.id.img_shopping_cart_back_button));
        assertTrue(currentFragment(tabs) instanceof MenuItemDetailsFragment);
    }
}
