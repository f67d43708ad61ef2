/*
 * Shows a scrollable country picker for phone number entry and passes the chosen country on to
 * PhoneNumberEntryActivity. The starting selection comes from the "app" section of the AppManager
 * content and can be replaced by intent extras in onCreate. onCreate then fills a fixed in-memory
 * list of Country entries and binds it to a ListView through CountryArrayAdapter, which draws a
 * flag, the name and a checkmark on the row whose code matches selectedCountryCode. Tapping a
 * supported row stores its three values and opens the entry screen, tapping an unsupported row
 * shows a dialog, and the close button opens the entry screen with the current selection. The
 * three selected* fields are the state shared by the adapter, the click handlers and
 * displayPhoneNumberEntry.
 */
package com.valvazo.Autowash.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberCountryCodesActivity extends BaseActivity {

	/**
	 * Filled in onCreate; its order is both the display order and the index that the item click
	 * handler looks up by position.
	 */
	ArrayList<Country> countries = new ArrayList<Country>();
	/**
	 * Starts from the "countryCode" string of the "app" JSON object, falling back to "us" when
	 * that string is empty (optString yields an empty string for a missing key); onCreate may
	 * replace it with an intent extra.
	 */
	String selectedCountryCode = AppManager.getInstance().appContent.optJSONObject("app").optString("countryCode").isEmpty() ? "us" : AppManager.getInstance().appContent.optJSONObject("app").optString("countryCode");
	/**
	 * Same fallback pattern for the dialing prefix: a missing or empty "phoneCountryCode" gives
	 * "+1".
	 */
	String selectedPhoneCountryCode = AppManager.getInstance().appContent.optJSONObject("app").optString("phoneCountryCode").isEmpty() ? "+1" : AppManager.getInstance().appContent.optJSONObject("app").optString("phoneCountryCode");
	/**
	 * Starts at 10 with no config lookup; changed only by a non-zero intent extra or by picking a
	 * supported country.
	 */
	int selectedPhoneNumberLength = 10;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        setContentView(R.layout.activity_phone_number_country_codes);

        Log.i("", "Inside PhoneNumberCountryCodesActivity onCreate...");
    
        // A non-null extra under this key replaces the config value, so a caller can reopen the
        // picker on its own choice; for example an extra of "gb" puts the checkmark on the United
        // Kingdom row.
        selectedCountryCode = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE") != null) ? getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE") : selectedCountryCode;
        // Same override rule for the dialing prefix, under the key that displayPhoneNumberEntry
        // writes, so a round trip through the entry screen keeps the prefix.
        selectedPhoneCountryCode = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE") != null) ? getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE") : selectedPhoneCountryCode;
        // getInt returns 0 for a missing key, so 0 is treated as "no extra" and the current length
        // stays; a real length of 0 can't be passed in this way.
        selectedPhoneNumberLength = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getInt("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH") != 0) ? getIntent().getExtras().getInt("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH") : selectedPhoneNumberLength;
        
        // Empties the list first so the entries below appear exactly once, in the order they are
        // added.
        countries.clear();
        
        // Supported countries
        countries.add(new Country("us", "United States", "+1", true, 10));
        // The first five entries are the only ones flagged as supported, and they are added first
        // so they head the list. The United States and Canada share "+1", so the prefix alone
        // doesn't identify a row; the two-letter code does, and the checkmark is matched on it.
        countries.add(new Country("ca", "Canada", "+1", true, 10));
        // Each entry carries its own expected digit count, 9 here rather than 10; this value is
        // copied to selectedPhoneNumberLength when the row is picked.
        countries.add(new Country("au", "Australia", "+61", true, 9));
        countries.add(new Country("ie", "Ireland", "+353", true, 9));
        countries.add(new Country("gb", "United Kingdom", "+44", true, 10));
        
        // From here on every entry is flagged unsupported. Tapping one of them only shows the
        // error dialog, so the prefix and length given here are never copied into the selection
        // fields. For example, Jersey has the same "+44" as the United Kingdom, but picking it
        // still shows the error.
        countries.add(new Country("af", "Afghanistan", "+93", false, 10));
        countries.add(new Country("ax", "Aland Islands", "+358", false, 10));
        countries.add(new Country("al", "Albania", "+355", false, 10));
        countries.add(new Country("dz", "Algeria", "+213", false, 10));
        countries.add(new Country("as", "American Samoa", "+1684", false, 10));
        countries.add(new Country("ad", "Andorra", "+376", false, 10));
        countries.add(new Country("ao", "Angola", "+244", false, 10));
        countries.add(new Country("ai", "Anguilla", "+1264", false, 10));
        countries.add(new Country("ag", "Antigua and Barbuda", "+1268", false, 10));
        countries.add(new Country("ar", "Argentina", "+54", false, 10));
        countries.add(new Country("am", "Armenia", "+374", false, 10));
        countries.add(new Country("aw", "Aruba", "+297", false, 10));
        countries.add(new Country("at", "Austria", "+43", false, 10));
        countries.add(new Country("az", "Azerbaijan", "+994", false, 10));
        countries.add(new Country("bs", "Bahamas", "+1242", false, 10));
        countries.add(new Country("bh", "Bahrain", "+973", false, 10));
        countries.add(new Country("bd", "Bangladesh", "+880", false, 10));
        countries.add(new Country("bb", "Barbados", "+1246", false, 10));
        countries.add(new Country("by", "Belarus", "+375", false, 10));
        countries.add(new Country("be", "Belgium", "+32", false, 10));
        countries.add(new Country("bz", "Belize", "+501", false, 10));
        countries.add(new Country("bj", "Benin", "+229", false, 10));
        countries.add(new Country("bm", "Bermuda", "+1441", false, 10));
        countries.add(new Country("bt", "Bhutan", "+975", false, 10));
        countries.add(new Country("bo", "Bolivia", "+591", false, 10));
        countries.add(new Country("bq", "Bonaire", "+599", false, 10));
        countries.add(new Country("ba", "Bosnia and Herzegovina", "+387", false, 10));
        countries.add(new Country("bw", "Botswana", "+267", false, 10));
        countries.add(new Country("br", "Brazil", "+55", false, 10));
        countries.add(new Country("io", "British Indian Ocean Territory", "+246", false, 10));
        countries.add(new Country("bn", "Brunei", "+673", false, 10));
        countries.add(new Country("bg", "Bulgaria", "+359", false, 10));
        countries.add(new Country("bf", "Burkina Faso", "+226", false, 10));
        countries.add(new Country("bi", "Burundi", "+257", false, 10));
        countries.add(new Country("kh", "Cambodia", "+855", false, 10));
        countries.add(new Country("cm", "Cameroon", "+237", false, 10));
        countries.add(new Country("cv", "Cape Verde", "+238", false, 10));
        countries.add(new Country("ky", "Cayman Islands", "+1345", false, 10));
        countries.add(new Country("cf", "Central African Republic", "+236", false, 10));
        countries.add(new Country("td", "Chad", "+235", false, 10));
        countries.add(new Country("cl", "Chile", "+56", false, 10));
        countries.add(new Country("cn", "China", "+86", false, 10));
        countries.add(new Country("cx", "Christmas Island", "+61", false, 10));
        countries.add(new Country("cc", "Cocos (Keeling) Islands", "+61", false, 10));
        countries.add(new Country("co", "Colombia", "+57", false, 10));
        countries.add(new Country("km", "Comoros", "+269", false, 10));
        countries.add(new Country("cg", "Congo", "+242", false, 10));
        countries.add(new Country("cd", "Congo, Democratic Republic of", "+243", false, 10));
        countries.add(new Country("ck", "Cook Islands", "+682", false, 10));
        countries.add(new Country("cr", "Costa Rica", "+506", false, 10));
        countries.add(new Country("ci", "Cote d'Ivoire", "+225", false, 10));
        countries.add(new Country("hr", "Croatia", "+385", false, 10));
        countries.add(new Country("cu", "Cuba", "+53", false, 10));
        countries.add(new Country("cw", "Curacao", "+599", false, 10));
        countries.add(new Country("cy", "Cyprus", "+357", false, 10));
        countries.add(new Country("cz", "Czech Republic", "+420", false, 10));
        countries.add(new Country("dk", "Denmark", "+45", false, 10));
        countries.add(new Country("dj", "Djibouti", "+253", false, 10));
        countries.add(new Country("dm", "Dominica", "+1767", false, 10));
        countries.add(new Country("do", "Dominican Republic", "+1", false, 10));
        countries.add(new Country("ec", "Ecuador", "+593", false, 10));
        countries.add(new Country("eg", "Egypt", "+20", false, 10));
        countries.add(new Country("sv", "El Salvador", "+503", false, 10));
        countries.add(new Country("gq", "Equatorial Guinea", "+240", false, 10));
        countries.add(new Country("er", "Eritrea", "+291", false, 10));
        countries.add(new Country("ee", "Estonia", "+372", false, 10));
        countries.add(new Country("et", "Ethiopia", "+251", false, 10));
        countries.add(new Country("fk", "Falkland Islands (Malvinas)", "+500", false, 10));
        countries.add(new Country("fo", "Faroe Islands", "+298", false, 10));
        countries.add(new Country("fj", "Fiji", "+679", false, 10));
        countries.add(new Country("fi", "Finland", "+358", false, 10));
        countries.add(new Country("fr", "France", "+33", false, 10));
        countries.add(new Country("gf", "French Guiana", "+594", false, 10));
        countries.add(new Country("pf", "French Polynesia", "+689", false, 10));
        countries.add(new Country("ga", "Gabon", "+241", false, 10));
        countries.add(new Country("gm", "Gambia", "+220", false, 10));
        countries.add(new Country("ge", "Georgia", "+995", false, 10));
        countries.add(new Country("de", "Germany", "+49", false, 10));
        countries.add(new Country("gh", "Ghana", "+233", false, 10));
        countries.add(new Country("gi", "Gibraltar", "+350", false, 10));
        countries.add(new Country("gr", "Greece", "+30", false, 10));
        countries.add(new Country("gl", "Greenland", "+299", false, 10));
        countries.add(new Country("gd", "Grenada", "+1473", false, 10));
        countries.add(new Country("gp", "Guadeloupe", "+590", false, 10));
        countries.add(new Country("gu", "Guam", "+1671", false, 10));
        countries.add(new Country("gt", "Guatemala", "+502", false, 10));
        countries.add(new Country("gg", "Guernsey", "+44", false, 10));
        countries.add(new Country("gn", "Guinea", "+224", false, 10));
        countries.add(new Country("gw", "Guinea-Bissau", "+245", false, 10));
        countries.add(new Country("gy", "Guyana", "+592", false, 10));
        countries.add(new Country("ht", "Haiti", "+509", false, 10));
        countries.add(new Country("va", "Holy See (Vatican City)", "+379", false, 10));
        countries.add(new Country("hn", "Honduras", "+504", false, 10));
        countries.add(new Country("hk", "Hong Kong", "+852", false, 10));
        countries.add(new Country("hu", "Hungary", "+36", false, 10));
        countries.add(new Country("is", "Iceland", "+354", false, 10));
        countries.add(new Country("in", "India", "+91", false, 10));
        countries.add(new Country("id", "Indonesia", "+62", false, 10));
        countries.add(new Country("ir", "Iran", "+98", false, 10));
        countries.add(new Country("iq", "Iraq", "+964", false, 10));
        countries.add(new Country("im", "Isle of Man", "+44", false, 10));
        countries.add(new Country("il", "Israel", "+972", false, 10));
        countries.add(new Country("it", "Italy", "+39", false, 10));
        countries.add(new Country("jm", "Jamaica", "+1876", false, 10));
        countries.add(new Country("jp", "Japan", "+81", false, 10));
        countries.add(new Country("je", "Jersey", "+44", false, 10));
        countries.add(new Country("jo", "Jordan", "+962", false, 10));
        countries.add(new Country("kz", "Kazakhstan", "+7", false, 10));
        countries.add(new Country("ke", "Kenya", "+254", false, 10));
        countries.add(new Country("ki", "Kiribati", "+686", false, 10));
        countries.add(new Country("kp", "Korea, Democratic People's Republic of", "+850", false, 10));
        countries.add(new Country("kr", "Korea, Republic of South Korea", "+82", false, 10));
        countries.add(new Country("kw", "Kuwait", "+965", false, 10));
        countries.add(new Country("kg", "Kyrgyzstan", "+996", false, 10));
        countries.add(new Country("la", "Laos", "+856", false, 10));
        countries.add(new Country("lv", "Latvia", "+371", false, 10));
        countries.add(new Country("lb", "Lebanon", "+961", false, 10));
        countries.add(new Country("ls", "Lesotho", "+266", false, 10));
        countries.add(new Country("lr", "Liberia", "+231", false, 10));
        countries.add(new Country("ly", "Libya", "+218", false, 10));
        countries.add(new Country("li", "Liechtenstein", "+423", false, 10));
        countries.add(new Country("lt", "Lithuania", "+370", false, 10));
        countries.add(new Country("lu", "Luxembourg", "+352", false, 10));
        countries.add(new Country("mo", "Macao", "+853", false, 10));
        countries.add(new Country("mk", "Macedonia", "+389", false, 10));
        countries.add(new Country("mg", "Madagascar", "+261", false, 10));
        countries.add(new Country("mw", "Malawi", "+265", false, 10));
        countries.add(new Country("my", "Malaysia", "+60", false, 10));
        countries.add(new Country("mv", "Maldives", "+960", false, 10));
        countries.add(new Country("ml", "Mali", "+223", false, 10));
        countries.add(new Country("mt", "Malta", "+356", false, 10));
        countries.add(new Country("mh", "Marshall Islands", "+692", false, 10));
        countries.add(new Country("mq", "Martinique", "+596", false, 10));
        countries.add(new Country("mr", "Mauritania", "+222", false, 10));
        countries.add(new Country("mu", "Mauritius", "+230", false, 10));
        countries.add(new Country("yt", "Mayotte", "+262", false, 10));
        countries.add(new Country("mx", "Mexico", "+52", false, 10));
        countries.add(new Country("fm", "Micronesia", "+691", false, 10));
        countries.add(new Country("md", "Moldova", "+373", false, 10));
        countries.add(new Country("mc", "Monaco", "+377", false, 10));
        countries.add(new Country("mn", "Mongolia", "+976", false, 10));
        countries.add(new Country("me", "Montenegro", "+382", false, 10));
        countries.add(new Country("ms", "Montserrat", "+1664", false, 10));
        countries.add(new Country("ma", "Morocco", "+212", false, 10));
        countries.add(new Country("mz", "Mozambique", "+258", false, 10));
        countries.add(new Country("mm", "Myanmar", "+95", false, 10));
        countries.add(new Country("na", "Namibia", "+264", false, 10));
        countries.add(new Country("nr", "Nauru", "+674", false, 10));
        countries.add(new Country("np", "Nepal", "+977", false, 10));
        countries.add(new Country("nl", "Netherlands", "+31", false, 10));
        countries.add(new Country("nc", "New Caledonia", "+687", false, 10));
        countries.add(new Country("nz", "New Zealand", "+64", false, 10));
        countries.add(new Country("ni", "Nicaragua", "+505", false, 10));
        countries.add(new Country("ne", "Niger", "+227", false, 10));
        countries.add(new Country("ng", "Nigeria", "+234", false, 10));
        countries.add(new Country("nu", "Niue", "+683", false, 10));
        countries.add(new Country("nf", "Norfolk Island", "+672", false, 10));
        countries.add(new Country("mp", "Northern Mariana Islands", "+1670", false, 10));
        countries.add(new Country("no", "Norway", "+47", false, 10));
        countries.add(new Country("om", "Oman", "+968", false, 10));
        countries.add(new Country("pk", "Pakistan", "+92", false, 10));
        countries.add(new Country("pw", "Palau", "+680", false, 10));
        countries.add(new Country("ps", "Palestine", "+970", false, 10));
        countries.add(new Country("pa", "Panama", "+507", false, 10));
        countries.add(new Country("pg", "Papua New Guinea", "+675", false, 10));
        countries.add(new Country("py", "Paraguay", "+595", false, 10));
        countries.add(new Country("pe", "Peru", "+51", false, 10));
        countries.add(new Country("ph", "Philippines", "+63", false, 10));
        countries.add(new Country("pn", "Pitcairn", "+64", false, 10));
        countries.add(new Country("pl", "Poland", "+48", false, 10));
        countries.add(new Country("pt", "Portugal", "+351", false, 10));
        countries.add(new Country("qa", "Qatar", "+974", false, 10));
        countries.add(new Country("re", "Reunion", "+262", false, 10));
        countries.add(new Country("ro", "Romania", "+40", false, 10));
        countries.add(new Country("ru", "Russia", "+7", false, 10));
        countries.add(new Country("rw", "Rwanda", "+250", false, 10));
        countries.add(new Country("bl", "Saint Barthelemy", "+590", false, 10));
        countries.add(new Country("sh", "Saint Helena", "+290", false, 10));
        countries.add(new Country("kn", "Saint Kitts and Nevis", "+1869", false, 10));
        countries.add(new Country("lc", "Saint Lucia", "+1758", false, 10));
        countries.add(new Country("sx", "Saint Martin", "+590", false, 10));
        countries.add(new Country("vc", "Saint Vincent and the Grenadines", "+1784", false, 10));
        countries.add(new Country("ws", "Samoa", "+685", false, 10));
        countries.add(new Country("sm", "San Marino", "+378", false, 10));
        countries.add(new Country("st", "Sao Tome and Principe", "+239", false, 10));
        countries.add(new Country("sa", "Saudi Arabia", "+966", false, 10));
        countries.add(new Country("sn", "Senegal", "+221", false, 10));
        countries.add(new Country("rs", "Serbia", "+381", false, 10));
        countries.add(new Country("sc", "Seychelles", "+248", false, 10));
        countries.add(new Country("sl", "Sierra Leone", "+232", false, 10));
        countries.add(new Country("sg", "Singapore", "+65", false, 10));
        countries.add(new Country("sk", "Slovakia", "+421", false, 10));
        countries.add(new Country("si", "Slovenia", "+386", false, 10));
        countries.add(new Country("sb", "Solomon Islands", "+677", false, 10));
        countries.add(new Country("so", "Somalia", "+252", false, 10));
        countries.add(new Country("za", "South Africa", "+27", false, 10));
        countries.add(new Country("ss", "South Sudan", "+211", false, 10));
        countries.add(new Country("es", "Spain", "+34", false, 10));
        countries.add(new Country("lk", "Sri Lanka", "+94", false, 10));
        countries.add(new Country("sd", "Sudan", "+249", false, 10));
        countries.add(new Country("sr", "Suriname", "+597", false, 10));
        countries.add(new Country("sz", "Swaziland", "+268", false, 10));
        countries.add(new Country("se", "Sweden", "+46", false, 10));
        countries.add(new Country("ch", "Switzerland", "+41", false, 10));
        countries.add(new Country("sy", "Syria", "+963", false, 10));
        countries.add(new Country("tw", "Taiwan", "+886", false, 10));
        countries.add(new Country("tj", "Tajikistan", "+992", false, 10));
        countries.add(new Country("tz", "Tanzania", "+255", false, 10));
        countries.add(new Country("th", "Thailand", "+66", false, 10));
        countries.add(new Country("tl", "Timor-Leste", "+670", false, 10));
        countries.add(new Country("tg", "Togo", "+228", false, 10));
        countries.add(new Country("tk", "Tokelau", "+690", false, 10));
        countries.add(new Country("to", "Tonga", "+676", false, 10));
        countries.add(new Country("tt", "Trinidad and Tobago", "+1868", false, 10));
        countries.add(new Country("tn", "Tunisia", "+216", false, 10));
        countries.add(new Country("tr", "Turkey", "+90", false, 10));
        countries.add(new Country("tm", "Turkmenistan", "+993", false, 10));
        countries.add(new Country("tc", "Turks and Caicos Islands", "+1649", false, 10));
        countries.add(new Country("tv", "Tuvalu", "+688", false, 10));
        countries.add(new Country("ug", "Uganda", "+256", false, 10));
        countries.add(new Country("ua", "Ukraine", "+380", false, 10));
        countries.add(new Country("ae", "United Arab Emirates", "+971", false, 10));
        countries.add(new Country("uy", "Uruguay", "+598", false, 10));
        countries.add(new Country("uz", "Uzbekistan", "+998", false, 10));
        countries.add(new Country("vu", "Vanuatu", "+678", false, 10));
        countries.add(new Country("ve", "Venezuela", "+58", false, 10));
        countries.add(new Country("vn", "Vietnam", "+84", false, 10));
        countries.add(new Country("vg", "Virgin Islands, British", "+1284", false, 10));
        countries.add(new Country("wf", "Wallis and Fortuna", "+681", false, 10));
        countries.add(new Country("ye", "Yemen", "+967", false, 10));
        countries.add(new Country("zm", "Zambia", "+260", false, 10));
        countries.add(new Country("zw", "Zimbabwe", "+263", false, 10));

        // Create action listener for buttons
        final Button closeButton = (Button) findViewById(R.id.button_close);
        // Leaves the selection as it stands (config default, intent extra or an earlier pick) and
        // opens the entry screen with it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Open the Phone Number Entry Screen
            	Log.i("INFO", "Pressed CLOSE");
            	displayPhoneNumberEntry();
            }
        });
        
        
        // The adapter is built on the same countries list, so the position passed to the item
        // click handler indexes straight into it.
        ListView listView = (ListView)findViewById(R.id.listview_countries);     
        CountryArrayAdapter countryArrayAdapter = new CountryArrayAdapter(this, R.layout.list_row_country, countries);      
        listView.setAdapter(countryArrayAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
           // Looks up the tapped entry by position and branches on its supported flag; the Log
           // call reads all three identifying values for that entry.
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	   Log.i("INFO", "Selected Item [" + position + "], Country Code [" + countries.get(position).getCountryCode() + "], Country Name [" + countries.get(position).getCountryName() + "], Country Phone Code [" + countries.get(position).getPhoneCountryCode() + "]");
        	   // Only entries created with true pass this check; in the list built above those are
        	   // the five added first.
        	   if (countries.get(position).isSupported()) {
        		   // Store the selected country information
        		   selectedCountryCode = countries.get(position).getCountryCode();
        		   selectedPhoneCountryCode = countries.get(position).getPhoneCountryCode();
        		   selectedPhoneNumberLength = countries.get(position).getPhoneNumberLength();
        		   // Open the Phone Number Entry with the selected country
    			   displayPhoneNumberEntry();
        	   }
        	   else {
        		   // Invalid Country
        		   displayInvalidCountryError();
        	   }
           }

        });
        
    }
    
    /**
     * Only logs after the base call; none of the lifecycle overrides below change state.
     */
    @Override
    protected void onStart(){
            super.onStart();
            Log.i("INFO", "Inside PhoneNumberCountryCodesActivity onStart...");
    }
    
    @Override
    protected void onResume(){
            super.onResume();
            Log.i("INFO", "Inside PhoneNumberCountryCodesActivity onResume...");
    }
    
    /**
     * Logs before handing off to the base class, the reverse of onStart and onResume.
     */
    @Override
    protected void onStop(){
            Log.i("INFO", "Inside PhoneNumberCountryCodesActivity onStop...");
            super.onStop();
    }

    /**
     * Sends the current selection to PhoneNumberEntryActivity under the same three keys that
     * onCreate reads, so the entry screen can reopen this picker on the same country. It calls
     * startActivity without finish, so this activity stays on the back stack behind the entry
     * screen.
     */
    private void displayPhoneNumberEntry() {
    	// Open the Phone Number Entry with the selected country information
    	Log.i("INFO","Display Phone Number Entry");
    	// An explicit intent targeting the entry screen class in this app.
    	Intent phoneNumberEntryIntent = new Intent(this, PhoneNumberEntryActivity.class);
		phoneNumberEntryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE",selectedCountryCode);
		phoneNumberEntryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE",selectedPhoneCountryCode);
		// Put as an int, so the receiving side has to read it with getInt, as onCreate here does.
		phoneNumberEntryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH",selectedPhoneNumberLength);
		startActivity(phoneNumberEntryIntent);
	}
    
    /**
     * Builds a titled alert with one neutral "OK" button that only dismisses it. The selection
     * fields are left unchanged, so the user stays on the list and can pick again.
     */
    private void displayInvalidCountryError() {
    	// Display unavailable country popup
    	Log.i("INFO","Display Invalid Country Error...");
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Unavailable Country");
        alertDialog.setMessage("Sorry, we don't yet support users with mobile phone numbers in this country at this time. Please try another number.");
        // BUTTON_NEUTRAL gives the dialog a single button; its listener just closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
	}
    
    /**
     * Inner, non-static adapter, so each row can read the activity's selectedCountryCode and call
     * getResources and getPackageName on the enclosing activity.
     */
    public class CountryArrayAdapter extends ArrayAdapter<Country> {
    	  private final Context context;
    	  private final int resourceId;
    	  /**
    	   * Keeps its own reference to the list passed in, which here is the activity's countries
    	   * list, and looks up rows in it by position.
    	   */
    	  private final List<Country> values;

    	  /**
    	   * resourceId is the row layout that getView inflates for every position.
    	   */
    	  public CountryArrayAdapter(Context context, int resourceId, List<Country> values) {
    	    super(context, resourceId, values);
    	    this.context = context;
    	    this.resourceId = resourceId;
    	    this.values = values;
    	  }

    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	    // The inflater comes from the context passed in, here the activity itself.
    	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    // A new row view is inflated on every call and convertView is not reused; attachToRoot
    	    // is false because the ListView adds the returned row itself.
    	    View rowView = inflater.inflate(resourceId, parent, false);
    	    
    	    // Determine which country to use
    	    Country country = values.get(position);
    	    String sCountryCode = country.getCountryCode();
    	    String sCountryName = country.getCountryName();
    	    
    	    // Set the flag icon image
    	    ImageView countryFlagIcon = (ImageView) rowView.findViewById(R.id.img_country_flag_icon);
    	    // The drawable name is built from the two-letter code, so "au" looks up "flag_au";
    	    // each country code needs a matching drawable with that name.
    	    String sFlagImageFile = "flag_" + sCountryCode;
    	    // Resolves the name at runtime in this app's package; getIdentifier returns 0 when no
    	    // drawable has that name.
    	    int imageResourceId = getResources().getIdentifier(sFlagImageFile, "drawable", getPackageName());
    	    countryFlagIcon.setImageResource(imageResourceId);
    	    
    	    // Set the country name
    	    TextView countryName = (TextView) rowView.findViewById(R.id.text_country_name);
    	    countryName.setText(sCountryName);
    	    
    	    // Show the checkmark for the selected country
    	    ImageView countrySelectedCheckmark = (ImageView) rowView.findViewById(R.id.img_country_selected);
    	    // The checkmark is decided each time a row is bound, by a case-sensitive equals
    	    // against selectedCountryCode. With the default "us" only the United States row shows
    	    // it, and every other row uses GONE so it takes no space.
    	    countrySelectedCheckmark.setVisibility(sCountryCode.equals(selectedCountryCode) ? View.VISIBLE : View.GONE);
    	    
    	    return rowView;
    	  }
	}
    
    /**
     * Holds one picker entry, made up of its two-letter code, display name, dialing prefix,
     * supported flag and expected digit count. It has no setters, so entries don't change after
     * the constructor.
     */
    public class Country {

    	private String countryCode;
    	private String countryName;
    	private String phoneCountryCode;
    	private boolean isSupported;
    	private int phoneNumberLength;

    	/**
    	 * Arguments run code, name, prefix, supported flag, length; the calls in onCreate depend
    	 * on that order, for example ("ie", "Ireland", "+353", true, 9).
    	 */
    	public Country(String countryCode, String countryName, String phoneCountryCode, boolean isSupported, int phoneNumberLength) {
    		this.countryCode = countryCode;
    		this.countryName = countryName;
    		this.phoneCountryCode = phoneCountryCode;
    		this.isSupported = isSupported;
    		this.phoneNumberLength = phoneNumberLength;
    	}

    	/**
    	 * Used as the key for the flag drawable name, the checkmark match and the selected country
    	 * code extra.
    	 */
    	public String getCountryCode() {
    		return countryCode;
    	}

    	public String getCountryName() {
    		return countryName;
    	}
    	
    	/**
    	 * Returns the dialing prefix with its leading "+", as stored; it becomes the phone number
    	 * country code extra.
    	 */
    	public String getPhoneCountryCode() {
    		return phoneCountryCode;
    	}
    	
    	/**
    	 * Decides whether a tap opens the entry screen or the error dialog.
    	 */
    	public boolean isSupported() {
    		return isSupported;
    	}
    	
    	/**
    	 * Copied into selectedPhoneNumberLength only when the entry is supported.
    	 */
    	public int getPhoneNumberLength() {
    		return phoneNumberLength;
    	}

    }
    
}
