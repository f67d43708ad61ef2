/*
 * Robolectric tests for the screens reached from the More tab: document and PDF viewers, lists,
 * web links, the mailing list signup, appointment requests and appointment reminders. Each test
 * starts the app, opens a row with tapMoreRow and checks the result on screen, in the URLs the
 * WebView shadows last loaded, or in the records the fake server Store keeps. Where a screen
 * behaves differently by location, the test changes the stored location id and starts the app
 * again. The reminder test uses pick and daysFromNow to drive the date and time picker dialog.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.DocumentFragment;
import com.valvazo.Autowash.fragments.DocumentsFragment;
import com.valvazo.Autowash.fragments.ListItemFragment;
import com.valvazo.Autowash.fragments.ListsFragment;
import com.valvazo.Autowash.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.valvazo.Autowash.AccountTest.*;
import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * Documents are shown through the Google Docs viewer: the document's own URL is URL-encoded
     * and appended after this prefix.
     */
    private static final String VIEWER = "https://docs.google.com/gview?embedded=true&url=";

    private static String page(TabsActivity tabs, int webViewId) {
        // Reads the last URL that the shadow of the given WebView recorded, so the tests check
        // what was loaded without any network.
        return shadowOf((WebView) tabs.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void documentsAndPdfOpenInTheViewer() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Documents");
        click(findText(tabs, "Fleet Account Agreement"));
        assertTrue(currentFragment(tabs) instanceof DocumentFragment);
        assertEquals(VIEWER + "https%3A%2F%2Fwww.carwash-service.example%2Fdocs%2Ffleet-account-agreement.pdf", page(tabs, R.id.webview_document));
        click(tabs.findViewById(R.id.img_document_back_button));
        assertTrue(currentFragment(tabs) instanceof DocumentsFragment);
        assertNotNull(findText(tabs, "Vehicle Damage Policy"));

        tapMoreRow(tabs, "Wash Menu (PDF)");
        assertEquals(VIEWER + "https%3A%2F%2Fwww.carwash-service.example%2Fdocs%2Fwash-menu.pdf", page(tabs, R.id.webview_pdf));
    }

    @Test
    public void listsShowTheTappedListsItems() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Packages & Tips");
        click(findText(tabs, "Car Care Tips"));
        assertTrue(currentFragment(tabs) instanceof ListItemFragment);
        assertNotNull(screenText(tabs), findText(tabs, "Fold your mirrors"));
        // A package from a different list must not appear, which shows that only the tapped list's
        // items are loaded.
        assertNull(findText(tabs, "Deluxe Shine"));
        click(tabs.findViewById(R.id.img_list_item_back_button));
        assertTrue(currentFragment(tabs) instanceof ListsFragment);
        assertNotNull(findText(tabs, "Wash Packages"));
    }

    @Test
    public void webLinkOpensInsideOrInTheBrowserAsTheLocationSays() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Book a Detail");
        WebView web = (WebView) tabs.findViewById(R.id.webview_weblink);
        assertEquals("https://www.carwash-service.example/detail-booking", shadowOf(web).getLastLoadedUrl());
        // Pretending the page has history makes the back button go back inside the WebView instead
        // of leaving the screen.
        shadowOf(web).setCanGoBack(true); // as after following a link on the page
        click(tabs.findViewById(R.id.back_button_webview_weblink));
        // Exactly one goBack call proves the back tap went to the page's history.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        tapMoreRow(tabs, "Café Reservations");
        assertEquals("http://www.opentable.com/single.aspx?rid=412345&restref=412345", page(tabs, R.id.webview_opentable));
        tapMoreRow(tabs, "Instagram");
        assertEquals("https://www.instagram.com/brightbaycarwash", page(tabs, R.id.webview_instagram));

        // North Lamar (102) opens the link in the browser
        prefs().put("KEY_LOCATION_ID", "102");
        // The app is started again after the location changes, so the browser setting for location
        // 102 is read fresh.
        tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Book a Detail");
        // For this location the embedded WebView is hidden and a tap opens the link in an outside
        // browser instead.
        assertEquals(View.GONE, tabs.findViewById(R.id.webview_weblink).getVisibility());
        click(findText(tabs, "Tap to continue"));
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.carwash-service.example/detail-booking", browser.getDataString());
    }

    @Test
    public void mailingListKeepsOneSubscriberPerEmail() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Mailing List");
        field(tabs, R.id.input_mailing_list_first_name, "Sam");
        field(tabs, R.id.input_mailing_list_last_name, "Ortiz");
        field(tabs, R.id.input_mailing_list_email_address, "sam.ortiz@example");
        click(findText(tabs, "Sign Me Up"));
        // "sam.ortiz@example" is turned down as an incomplete address, and the fields are kept so
        // the user can correct them.
        assertEquals("Oops!: Please be sure to fill in all of the fields correctly in order to sign up.", dialogText());

        field(tabs, R.id.input_mailing_list_email_address, "Sam.Ortiz@example.com");
        click(findText(tabs, "Sign Me Up"));
        assertTrue(waitFor(() -> findText(tabs, "Thank you for signing up!") != null));
        assertEquals("Ortiz", Store.get().table("mailinglist").optJSONObject("sam.ortiz@example.com").optString("lastName"));

        // The same email again (as from another phone): still one subscriber, with the new name
        prefs().put("KEY_EMAIL_LIST_MAILCHIMP_SIGNUP_SUCCESSFUL", false);
        tapMoreRow(tabs, "Mailing List");
        field(tabs, R.id.input_mailing_list_first_name, "Samuel");
        field(tabs, R.id.input_mailing_list_last_name, "Ortiz");
        field(tabs, R.id.input_mailing_list_email_address, "sam.ortiz@example.com");
        click(findText(tabs, "Sign Me Up"));
        assertTrue(waitFor(() -> findText(tabs, "Thank you for signing up!") != null));
        assertEquals(1, Store.get().table("mailinglist").length());
        assertEquals("Samuel", Store.get().table("mailinglist").optJSONObject("sam.ortiz@example.com").optString("firstName"));

        // North Lamar (102) asks no names
        prefs().prefs.edit().clear().commit();
        prefs().put("KEY_LOCATION_ID", "102");
        TabsActivity lamar = (TabsActivity) startApp(true);
        tapMoreRow(lamar, "Mailing List");
        assertEquals(View.GONE, lamar.findViewById(R.id.input_mailing_list_first_name).getVisibility());
        field(lamar, R.id.input_mailing_list_email_address, "lee.wu@example.com");
        click(findText(lamar, "Sign Me Up"));
        assertTrue(waitFor(() -> findText(lamar, "Thank you for signing up!") != null));
        // The subscriber record keeps the location that was current when they signed up.
        assertEquals("102", Store.get().table("mailinglist").optJSONObject("lee.wu@example.com").optString("locationId"));
    }

    @Test
    public void appointmentRequestIsSentAndTheFormCleared() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Request an Appointment");
        field(tabs, R.id.input_appointment_request_name, "Dana Cole");
        field(tabs, R.id.input_appointment_request_phone_number, "5125550177");
        click(findText(tabs, "Send Request"));
        // Name and phone alone are not enough; email is also required.
        assertEquals("Oops!: Please be sure to fill in at least your name, phone number, and email address in order to send your request.", dialogText());

        field(tabs, R.id.input_appointment_request_email_address, "dana.cole@example.com");
        field(tabs, R.id.input_appointment_request_message, "Full detail for an SUV");
        field(tabs, R.id.input_appointment_request_preferred_time, "Saturday morning");
        click(findText(tabs, "Send Request"));
        assertTrue(dialogText().startsWith("Thank You!"));
        // An empty name field after the thank-you shows the form is cleared once a request has
        // been sent.
        assertEquals("", ((TextView) tabs.findViewById(R.id.input_appointment_request_name)).getText().toString());
        JSONObject request = Store.get().list("appointmentrequests").optJSONObject(0);
        assertEquals("Saturday morning", request.optString("preferredtime"));
        assertEquals("dana.cole@example.com", request.optString("emailaddress"));
    }

    /** Taps the button that opens the picker, picks that day at 10:30 and taps Done. */
    private static void pick(TabsActivity tabs, View opener, Calendar day) {
        click(opener);
        // openDialog returns the picker that the tap just opened; it is cast to AlertDialog so its
        // date and time pickers can be found by id.
        AlertDialog picker = (AlertDialog) openDialog();
        ((DatePicker) picker.findViewById(R.id.date_time_picker_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) picker.findViewById(R.id.date_time_picker_time)).setCurrentHour(10);
        ((android.widget.TimePicker) picker.findViewById(R.id.date_time_picker_time)).setCurrentMinute(30);
        // Done is tapped only after both pickers are set, so the app reads the chosen date
        // together with 10:30.
        click(picker.findViewById(R.id.button_date_time_picker_done));
    }

    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        // Adds the given number of days to the current time, so a negative count gives a past
        // date, as used to test that past appointments are rejected.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    @Test
    public void remindersAreAddedEditedAndDeleted() {
        TabsActivity tabs = startSignedIn("");
        tapMoreRow(tabs, "Reminders");
        assertNotNull(screenText(tabs), findText(tabs, "No Appointments\nEntered"));

        pick(tabs, findText(tabs, "Add Appointment"), daysFromNow(-1));
        assertTrue(dialogText().startsWith("Invalid Date: Appointment date must be in the future."));
        pick(tabs, findText(tabs, "Add Appointment"), daysFromNow(3));
        // The array is fetched once and kept; the later waits read this same object, so they only
        // see changes that the store makes to it in place.
        JSONArray kept = Store.get().table("appointments").optJSONArray("jordan.lee@example.com");
        assertTrue(waitFor(() -> ((ListView) tabs.findViewById(R.id.listview_reminder)).getCount() == 1));
        assertNotNull(screenText(tabs), findText(tabs, "10:30 AM"));
        long at = kept.optJSONObject(0).optLong("appointmentDateTimeUTC");
        // The reminder is due a day before the appointment, with one hour of tolerance: for an
        // appointment at T the send time must be within 3,600,000 ms of T − 86,400,000.
        assertEquals(at - 24L * 3600 * 1000, kept.optJSONObject(0).optLong("transmitDateTimeUTC"), 3600 * 1000);

        pick(tabs, findText(tabs, "Edit"), daysFromNow(5));
        // Editing moves the same appointment later, from three days out to five, rather than
        // adding a second one.
        assertTrue(waitFor(() -> kept.optJSONObject(0).optLong("appointmentDateTimeUTC") > at));
        assertEquals(1, kept.length());

        click(findText(tabs, "Delete"));
        ((AlertDialog) openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> kept.length() == 0));
        assertTrue(waitFor(() -> findText(tabs, "No Appointments\nEntered") != null));
    }
}
