/*
 * Lets the user choose values for one option of a menu item and hands the updated choice back to
 * the item details screen. onViewCreated reads the parameter map from the arguments, deserializes
 * the values already chosen into selectedMenuItemOptionValues, and fills menuItemOptionValues from
 * the matching entry of the app content's "menuOptions". Each adapter row's add and remove
 * controls edit the chosen list, then call refreshView, which rebuilds the list, recounts this
 * option's picks and enables save after any tap. Save writes the serialized choice back into the
 * same map before TabsActivity shows the details screen again; cancel passes the map back without
 * writing to it.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.MenuItemOptionValue;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemOptionsFragment extends Fragment {

	/**
	 * Set on attach and cleared in onDetach; refreshView hands it to the adapter, which uses it to
	 * get the layout inflater.
	 */
	Context context;

	FrameLayout frameLayout;
	ListView listView;
	TextView optionsSummary;
	Button saveButton;

	/**
	 * Every value listed for the chosen option, in content order; the adapter renders this list.
	 */
	ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<MenuItemOptionValue>();
	MenuItemOptionValuesArrayAdapter menuItemOptionValuesArrayAdapter;
	/**
	 * Starts false and is set true by any add or remove tap; refreshView reads it to enable and
	 * style the save button.
	 */
	boolean saveButtonEnabled = false;

	// Fragment Specific Parameters...
	String sSelectedMenuCategoryId = null;
	String sSelectedMenuItemId = null;
	String sSelectedMenuItemOptionId = null;
	/**
	 * Copied from the matching option's multiSelect. "Y" gives Add/Remove labels and any other
	 * value gives Select/Selected, while only "N" makes an add replace earlier picks.
	 */
	String sOptionMultiSelect = null;
	/**
	 * Holds picks for every option carried in the bundle, not just this one, which is why
	 * refreshView and the single-select add filter by category, item and option id.
	 */
	ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<MenuItemOptionValue>();

	/**
	 * Both attach overloads store the context, so it is set whichever one the platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Activity)...");
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside MenuItemOptionsFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside MenuItemOptionsFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_menu_item_options, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside MenuItemOptionsFragment onViewCreated...");

		// Retrieve the background image url and apply to the fragment view...
		final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString(
				"viewBackgroundImageUrl");
		// Never added to the layout; it only serves as Picasso's target, and its drawable becomes
		// the frame's background.
		final ImageView backgroundImage = new ImageView(view.getContext());
		frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_item_options_container);
		Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
			@Override
			public void onSuccess() {
				Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
				String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString(
						"viewBackgroundImageBlur");
				// optString gives an empty string for a missing key, so the image is blurred when
				// the style is absent or "Y", and used as is for any other value.
				if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
					try {
						ImageView blurredBackgroundImage = backgroundImage;
						Bitmap bmp = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
						// Scaling to a quarter, blurring, then scaling by four means the blur
						// works on a sixteenth of the pixels. Example: 1080x1920 becomes 270x480,
						// then 1080x1920 again; a width of 1081 truncates to 270 and returns as
						// 1080.
						bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*0.25), (int)(bmp.getHeight()*0.25), false);
						bmp = AppManager.getInstance().blurImage(bmp);
						bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()*4, bmp.getHeight()*4, false);
						blurredBackgroundImage.setImageBitmap(bmp);
						MenuItemOptionsFragment.this.frameLayout.setBackground(blurredBackgroundImage.getDrawable());
					} catch (OutOfMemoryError ome) {
						Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ome.getMessage() + "]");
						MenuItemOptionsFragment.this.frameLayout.setBackground(backgroundImage.getDrawable());
					}
				} else {
					MenuItemOptionsFragment.this.frameLayout.setBackground(backgroundImage.getDrawable());
				}
			}

			@Override
			public void onError() {
				// On failure the frame keeps whatever background the layout gave it.
				Log.i("INFO", "Failed to Load Background Image with Picasso...");
			}
		});

		// Retrieve any parameters from the view arguments...
		@SuppressWarnings("unchecked")
		final HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable(
				"BUNDLE_PARAMETERS_MAP");
		sSelectedMenuCategoryId = bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID");
		sSelectedMenuItemId = bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_ID");
		sSelectedMenuItemOptionId = bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_OPTION_ID");
		selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues(
				bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES"));

		// Loop through and retrieve the menu item options...
		menuItemOptionValues.clear();
		JSONArray jsonMenuOptions = AppManager.getInstance().appContent.optJSONArray("menuOptions");
		for (int menuOptionsIndex = 0; menuOptionsIndex < jsonMenuOptions.length(); menuOptionsIndex++) {
			JSONObject jsonMenuOption = jsonMenuOptions.optJSONObject(menuOptionsIndex);
			// Each entry whose optionId matches adds its values, and the last such entry decides
			// sOptionMultiSelect.
			if (jsonMenuOption.optString("optionId").equals(sSelectedMenuItemOptionId)) {
				sOptionMultiSelect = jsonMenuOption.optString("multiSelect");
				JSONArray jsonMenuOptionValues = jsonMenuOption.optJSONArray("values");
				for (int menuOptionValueIndex = 0; menuOptionValueIndex < jsonMenuOptionValues.length(); menuOptionValueIndex++) {
					JSONObject jsonMenuOptionValue = jsonMenuOptionValues.optJSONObject(menuOptionValueIndex);
					// Each value carries the selected category, item and option ids, so it can be
					// matched against entries in the chosen list.
					menuItemOptionValues.add(new MenuItemOptionValue(sSelectedMenuCategoryId, sSelectedMenuItemId,
							sSelectedMenuItemOptionId, jsonMenuOptionValue.optString("valueId"), jsonMenuOptionValue
									.optString("title"), jsonMenuOptionValue.optString("price")));
				}
			}
		}

		// Display the menu item options title...
		TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_menu_item_options_title);
		// The title comes from a plain argument, not from the parameter map.
		toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

		// Display the cancel button and assign its listener...
		TextView cancelButton = (TextView) view.findViewById(R.id.text_menu_item_options_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The map still holds the serialized values it arrived with, so the details screen
				// sees the choice as it was before this screen.
				Log.i("INFO", "Pressed CANCEL");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true,
						bundleParametersMap);
			}
		});

		// Set up the list view for displaying the menu item options...
		listView = (ListView) view.findViewById(R.id.listview_menu_item_option_values);

		// Retrieve the text view for displaying the number of options added...
		optionsSummary = (TextView) view.findViewById(R.id.text_menu_item_options_summary);

		// Set up the save button and assign its listener...
		saveButton = (Button) view.findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The whole chosen list is serialized, including picks for other options, so they
				// survive the round trip.
				String sSerializedOptionValues = AppManager.getInstance().serializeMenuItemOptionValues(
						selectedMenuItemOptionValues);
				bundleParametersMap.put("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES",
						sSerializedOptionValues);
				Log.i("INFO", "Pressed SAVE... Serialized Option Values [" + sSerializedOptionValues + "]");
				((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true,
						bundleParametersMap);
			}
		});

		// Must follow the lookups above, since refreshView uses listView, optionsSummary and
		// saveButton.
		refreshView();
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside MenuItemOptionsFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside MenuItemOptionsFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside MenuItemOptionsFragment onDetach...");
		super.onDetach();
		context = null;
	}

	@TargetApi(21)
	private void refreshView() {
		Log.i("INFO", "Refresh View...");

		// setAdapter resets scrolling, so the first visible row and its pixel offset are saved
		// first and restored below. Example: a top child at -30 with top padding 10 gives an
		// offset of -40.
		int indexFirstVisibleListItem = listView.getFirstVisiblePosition();
		View viewListViewTopItem = listView.getChildAt(0);
		int topOffset = (viewListViewTopItem == null) ? 0 : viewListViewTopItem.getTop() - listView.getPaddingTop();
		menuItemOptionValuesArrayAdapter = new MenuItemOptionValuesArrayAdapter(context,
				R.layout.list_row_menu_item_option, menuItemOptionValues);
		listView.setAdapter(menuItemOptionValuesArrayAdapter);
		menuItemOptionValuesArrayAdapter.notifyDataSetChanged();
		listView.setSelectionFromTop(indexFirstVisibleListItem, topOffset);

		// Retrieve how many options have been added...
		int optionsAdded = 0;
		for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
			if (menuItemOptionValue.getCategoryId().equals(sSelectedMenuCategoryId)
					&& menuItemOptionValue.getItemId().equals(sSelectedMenuItemId)
					&& menuItemOptionValue.getOptionId().equals(sSelectedMenuItemOptionId)) {
				optionsAdded++;
			}
		}
		String sOptionsAddedSummary = optionsAdded + " option(s) added";
		optionsSummary.setText(sOptionsAddedSummary);

		// Enable/disable the save button depending on whether any change was made...
		Drawable saveButtonBackground;
		// Below API 21 the theme-less getDrawable is used; from 21 the two-argument form, which
		// @TargetApi(21) covers.
		if (android.os.Build.VERSION.SDK_INT < 21) {
			saveButtonBackground = AppManager.getInstance().getResources()
					.getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			saveButtonBackground = AppManager.getInstance().getResources()
					.getDrawable(R.drawable.button_process_payment_disabled, null);
		}
		// The disabled drawable loaded above is replaced only when save is enabled.
		if (saveButtonEnabled) {
			if (android.os.Build.VERSION.SDK_INT < 21) {
				saveButtonBackground = AppManager.getInstance().getResources()
						.getDrawable(R.drawable.button_process_payment_enabled);
			} else {
				saveButtonBackground = AppManager.getInstance().getResources()
						.getDrawable(R.drawable.button_process_payment_enabled, null);
			}
		}
		saveButton.setEnabled(saveButtonEnabled);
		saveButton.setBackground(saveButtonBackground);
	}

	/**
	 * Removes the first entry equal to the argument; the break is needed because removing inside a
	 * for-each and then advancing would throw ConcurrentModificationException.
	 */
	private void removeMenuItemOptionValue(MenuItemOptionValue removeMenuItemOptionValue) {
		for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
			if (removeMenuItemOptionValue.equals(menuItemOptionValue)) {
				selectedMenuItemOptionValues.remove(menuItemOptionValue);
				break;
			}
		}
	}

	/**
	 * Membership is decided by MenuItemOptionValue.equals, scanning the whole chosen list.
	 */
	private boolean isOptionValueAdded(MenuItemOptionValue requestedMenuItemOptionValue) {
		boolean isValueAdded = false;

		for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
			if (requestedMenuItemOptionValue.equals(menuItemOptionValue)) {
				isValueAdded = true;
				break;
			}
		}

		return isValueAdded;
	}

	/**
	 * An inner class, so its row listeners can change the fragment's chosen list and flag and call
	 * refreshView.
	 */
	public class MenuItemOptionValuesArrayAdapter extends ArrayAdapter<MenuItemOptionValue> {

		private final Context context;
		private final int resourceId;
		private final List<MenuItemOptionValue> values;

		public MenuItemOptionValuesArrayAdapter(Context context, int resourceId, List<MenuItemOptionValue> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a new row and binds listeners for the
			// current position.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);

			// Obtain the option value object in the current position...
			final MenuItemOptionValue menuItemOptionValue = values.get(position);

			// Whether this value is chosen drives the bold title and which of the two buttons
			// shows.
			boolean optionValueAdded = isOptionValueAdded(menuItemOptionValue);
			String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

			// Set the title for the menu item option...
			TextView menuItemOptionValueTitle = (TextView) rowView.findViewById(R.id.text_menu_item_option_title);
			menuItemOptionValueTitle.setText(menuItemOptionValue.getTitle());
			menuItemOptionValueTitle.setTypeface(Typeface.SANS_SERIF, (optionValueAdded) ? Typeface.BOLD : Typeface.NORMAL);

			// Set the option price...
			TextView menuItemOptionPrice = (TextView) rowView.findViewById(R.id.text_menu_item_option_price);
			// The price string is appended to the symbol as given, so "$" and "2.50" show "$2.50".
			menuItemOptionPrice.setText(sCurrencySymbol + menuItemOptionValue.getPrice());

			// Display the add button based on whether or not the option value is currently added...
			int visibilityAddButton = (optionValueAdded) ? View.GONE : View.VISIBLE;
			TextView menuItemOptionAddButton = (TextView) rowView.findViewById(R.id.text_menu_item_option_add);
			String sAddButtonText = (sOptionMultiSelect.equals("Y")) ? "Add" : "Select";
			menuItemOptionAddButton.setText(sAddButtonText);
			menuItemOptionAddButton.setVisibility(visibilityAddButton);

			menuItemOptionAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed ADD for Option Value [" + menuItemOptionValue.getTitle() + "]");
					// Any tap enables save, even if it leaves the chosen list as it was.
					saveButtonEnabled = true;
					// In single-select mode this option's earlier value is removed before adding,
					// so the tapped value is its only entry; other options' picks stay.
					if (sOptionMultiSelect.equals("N")) {
						// The iterator's remove allows deleting while traversing, and only entries
						// of this option are dropped.
						for (Iterator<MenuItemOptionValue> iterator = selectedMenuItemOptionValues.iterator(); iterator.hasNext(); ) {
							MenuItemOptionValue selectedValue = iterator.next();
							if (selectedValue.getCategoryId().equals(sSelectedMenuCategoryId)
									&& selectedValue.getItemId().equals(sSelectedMenuItemId)
									&& selectedValue.getOptionId().equals(sSelectedMenuItemOptionId)) iterator.remove();
						}
					}
					selectedMenuItemOptionValues.add(menuItemOptionValue);
					refreshView();
				}
			});

			// Visible only for values already chosen.
			int visibilityRemoveButton = (optionValueAdded) ? View.VISIBLE : View.GONE;
			TextView menuItemOptionRemoveButton = (TextView) rowView.findViewById(R.id.text_menu_item_option_remove);
			String sRemoveButtonText = (sOptionMultiSelect.equals("Y")) ? "Remove" : "Selected";
			menuItemOptionRemoveButton.setText(sRemoveButtonText);
			menuItemOptionRemoveButton.setVisibility(visibilityRemoveButton);
			menuItemOptionRemoveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed REMOVE for Option Value [" + menuItemOptionValue.getTitle() + "]");
					saveButtonEnabled = true;
					// In any mode but "Y" the Selected label removes nothing, so a choice changes
					// only by picking another value; the tap still enables save and refreshes.
					if (sOptionMultiSelect.equals("Y")) {
						removeMenuItemOptionValue(menuItemOptionValue);
					}
					refreshView();
				}
			});

			return rowView;
		}

	}
}
