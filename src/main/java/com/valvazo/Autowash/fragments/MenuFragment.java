/*
 * Shows a list of menu categories read from the shared app content JSON held by AppManager, over a
 * background image that is blurred unless the styles say otherwise, with a cart item count and a
 * pickup location label. onViewCreated finds the views, wires the buttons and the list, and then
 * calls refreshView, which rebuilds the category list from the "menu" array. While the fragment is
 * started, a broadcast receiver calls refreshView again each time app content arrives from the
 * menu refresh source. Every navigation goes through TabsActivity.displayFragment, and most calls
 * pass this screen's title and back-button flag so the next screen can return here.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

	/**
	 * Set by either onAttach overload and cleared in onDetach; refreshView hands it to the
	 * adapter, so refreshView must only run between attach and detach.
	 */
	Context context;
	/**
	 * Found in onViewCreated and written by refreshView, so refreshView must not run before these
	 * two labels and listView are assigned.
	 */
	TextView shoppingCartItemCountLabel;
	TextView pickupLocationText;
	FrameLayout frameLayout;
	ListView listView;

	/**
	 * A new receiver is made in each onStart, and onStop unregisters that same instance, so the
	 * two calls must stay paired.
	 */
	BroadcastReceiver broadcastReceiver;

	/**
	 * The same list object is shared with the adapter and read by the item click listener, so a
	 * row's position is its index in the "menu" array.
	 */
	ArrayList<MenuCategory> menuCategories = new ArrayList<>();

	@Override
	public void onAttach(Context theContext) {
		super.onAttach(theContext);

		Log.i("INFO", "Inside MenuFragment onAttach(Context)...");

		onAttachToContext(theContext);
	}

	/**
	 * Both overloads store the same context, so it is harmless if both run during one attach.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity theActivity) {
		super.onAttach(theActivity);

		Log.i("INFO", "Inside MenuFragment onAttach(Activity)...");

		onAttachToContext(theActivity);
	}

	private void onAttachToContext(Context theContext) {

		context = theContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside MenuFragment onCreate...");

		// Do any initialization here that is NOT related to UI components
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside MenuFragment onCreateView...");

		// Inflate the layout for this fragment

		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside MenuFragment onViewCreated...");

		// Initialize the view and UI components here

		try {
			// If the styles object or its background URL is absent, the URL is null and Picasso
			// loads nothing, while the listeners and refreshView are still set up below.
			JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
			// has() is checked first so a missing key gives null instead of a JSONException.
			final String backgroundImageUrl = (styles != null && styles.has("viewBackgroundImageUrl"))? styles.getString("viewBackgroundImageUrl"): null;
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_menu_container);
			// The callback runs after the load finishes, so frameLayout must be assigned on the
			// line above before this call.
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					// A background URL was found above, so styles is present here.
					String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// Blurring is the default: an empty or missing "viewBackgroundImageBlur"
					// blurs, "Y" blurs, and any other value such as "N" shows the plain image.
					if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
						// Make the background image blurred
						try
						{
							ImageView blurredBackgroundImage = backgroundImage;
							Bitmap tempOriginalBackgroundBitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
							double resizeDownRatio = 0.25;
							// Blurring a quarter-size copy means far fewer pixels to process; for
							// example, a 1080x1920 image becomes 270x480, and the int casts
							// truncate, so a 1081-wide image also becomes 270 wide.
							tempOriginalBackgroundBitmap = Bitmap.createScaledBitmap(tempOriginalBackgroundBitmap, (int) (tempOriginalBackgroundBitmap.getWidth() * resizeDownRatio), (int) (tempOriginalBackgroundBitmap.getHeight() * resizeDownRatio), false);
							Bitmap tempBlurredBackgroundBitmap = AppManager.getInstance().blurImage(tempOriginalBackgroundBitmap);
							double resizeUpRatio = 1 / resizeDownRatio;
							// Scales back up by 4, so 270x480 returns to 1080x1920; a width that
							// was truncated on the way down comes back slightly smaller, such as
							// 1081 becoming 1080.
							tempBlurredBackgroundBitmap = Bitmap.createScaledBitmap(tempBlurredBackgroundBitmap, (int) (tempBlurredBackgroundBitmap.getWidth() * resizeUpRatio), (int) (tempBlurredBackgroundBitmap.getHeight() * resizeUpRatio), false);
							// The ImageView is never added to the layout; it is only Picasso's
							// target and a holder for the bitmap that becomes the frame's
							// background.
							blurredBackgroundImage.setImageBitmap(tempBlurredBackgroundBitmap);
							frameLayout.setBackground(blurredBackgroundImage.getDrawable());
						} catch (OutOfMemoryError exception) {
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
							// If this error occurs, it's likely due to a large background image that can't
							// be processed by the blur algorithm due to memory limitations, so, we'll
							// just revert to setting the plain, background image without blurring it...
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					} else {
						// Don't make the background image blurred
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				}

				@Override
				public void onError() {
					// On failure the frame keeps whatever background the layout gives it.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});

			TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_menu_title);
			// The title comes from the arguments of whoever displayed this fragment, and is read
			// again below to pass back on navigation.
			toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

			ImageView backButton = (ImageView)view.findViewById(R.id.img_menu_back_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Back always returns to the More screen and passes no parameters.
					Log.i("INFO", "Pressed BACK");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// The back button is shown only when the caller set INCLUDE_BACK_BUTTON; if the key is
			// absent, getBoolean gives false and the button is hidden.
			int visibilityBackButton = (getArguments().getBoolean("INCLUDE_BACK_BUTTON"))? View.VISIBLE: View.GONE;
			backButton.setVisibility(visibilityBackButton);

			// *** Pass these parameters on in case the user navigates to
			// *** another fragment and subsequently navigates back to the
			// *** original (current) fragment from which they originated...
			final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			RelativeLayout shoppingCartButtonContainer = (RelativeLayout)view.findViewById(R.id.container_menu_shopping_cart);
			shoppingCartItemCountLabel = (TextView)view.findViewById(R.id.text_shopping_cart_item_count);
			ImageView shoppingCartButton = (ImageView)view.findViewById(R.id.img_menu_shopping_cart);
			shoppingCartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Log.i("INFO", "Pressed SHOPPING CART");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					// These keys tell the cart screen how to rebuild this screen on return; the
					// map holds only strings, so the boolean travels as "Y" or "N".
					HashMap<String, String> parametersHashMap = new HashMap<String, String>();
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "Menu");
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", (currentIncludeBackButton)? "Y": "N");

					((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, parametersHashMap);
				}
			});
			// Show the shopping cart button container only if the app is configured for making purchases...
			int visibilityShoppingCartButtonContainer = (AppManager.getInstance().getStripePublishableKey().isEmpty())? View.GONE: View.VISIBLE;
			shoppingCartButtonContainer.setVisibility(visibilityShoppingCartButtonContainer);

			RelativeLayout pickupLocationButtonContainer = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
			pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);
			pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed PICKUP LOCATION");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// Uses a separate CONFIRM_LOCATION key set from the cart's, with the same
					// "Menu", title and "Y"/"N" values.
					HashMap<String, String> parametersHashMap = new HashMap<String, String>();
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "Menu");
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
					parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton)? "Y": "N");
					((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersHashMap);
				}
			});

			listView = (ListView)view.findViewById(R.id.listview_menu);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// The position indexes menuCategories directly because the adapter is built
					// over that same list.
					Log.i("INFO", "Selected Item [" + position + "], Category ID [" + menuCategories.get(position).getCategoryId() + "], Menu Category Title [" + menuCategories.get(position).getTitle() + "], Menu Category Image URL [" + menuCategories.get(position).getImageUrl() + "]");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					String sMenuCategoryTitle = menuCategories.get(position).getTitle();
					String sMenuCategoryId = menuCategories.get(position).getCategoryId();
					HashMap<String,String> parametersMap = new HashMap<String, String>();
					// The category ID tells the MenuItems screen which category to show, and the
					// category title becomes that screen's title.
					parametersMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", sMenuCategoryId);
					// *** And, pass the menu item title in case user navigates back...
					parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
					((TabsActivity) getActivity()).displayFragment("MenuItems", sMenuCategoryTitle, true, parametersMap);
				}
			});

			// Runs last because it writes to the labels and list found above; if a JSONException
			// is thrown earlier in this block, the remaining setup and this refresh are skipped.
			refreshView();
		} catch (JSONException exception) {
			Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.i("INFO", "Inside MenuFragment onStart...");

		// Registering only while started means menu refreshes are applied only while the screen is
		// running.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

		broadcastReceiver = new MenuFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.i("INFO", "Inside MenuFragment onStop...");

		// Must receive the instance registered in onStart; the field holds the latest one.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside MenuFragment onDetach...");

		super.onDetach();

		context = null;
	}

	private void refreshView() {

		Log.i("INFO", "Refresh View...");

		// Five items in the cart show "5"; an empty cart hides the label instead of showing "0".
		int visibilityShoppingCartItemCount = (AppManager.getInstance().shoppingCartItems.size() > 0)? View.VISIBLE: View.GONE;
		shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
		shoppingCartItemCountLabel.setVisibility(visibilityShoppingCartItemCount);

		String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
		// An empty favorite location name shows the placeholder "[...]".
		String sPickupLocationText = (sFavoriteLocationName.equals(""))? "[...]": sFavoriteLocationName;
		pickupLocationText.setText(sPickupLocationText);

		// Clearing first keeps repeated broadcasts from appending duplicate rows.
		menuCategories.clear();
		// Precondition: appContent must hold a "menu" array, since length() is called on the
		// result without a null check.
		JSONArray jsonMenuCategories = AppManager.getInstance().appContent.optJSONArray("menu");
		for (int menuCategoryIndex = 0; menuCategoryIndex < jsonMenuCategories.length(); menuCategoryIndex++) {
			JSONObject jsonMenuCategory = jsonMenuCategories.optJSONObject(menuCategoryIndex);
			// optString gives an empty string for a missing key, so a category without an
			// "imageUrl" gets an empty URL and its row hides the image.
			menuCategories.add(new MenuCategory(jsonMenuCategory.optString("categoryId"), jsonMenuCategory.optString("title"), jsonMenuCategory.optString("imageUrl")));
		}

		// A new adapter is built over the same list on every refresh, replacing the previous one
		// on the list view.
		MenuCategoryArrayAdapter menuCategoryArrayAdapter = new MenuCategoryArrayAdapter(context, R.layout.list_row_menu_category, menuCategories);
		listView.setAdapter(menuCategoryArrayAdapter);
		menuCategoryArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the three strings read from one element of the "menu" array; nothing changes them
	 * after construction.
	 */
	public class MenuCategory {

		private String categoryId;
		private String title;
		private String imageUrl;

		public MenuCategory(String theCategoryId, String theTitle, String theImageUrl) {
			Log.i("INFO", "Creating Menu Category... Category ID [" + theCategoryId + "], Title [" + theTitle + "], Image URL [" + theImageUrl + "]");

			categoryId = theCategoryId;
			title = theTitle;
			imageUrl = theImageUrl;
		}

		public String getCategoryId() {
			return categoryId;
		}

		public String getTitle() {
			return title;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}

	/**
	 * values is the list passed in, which for this fragment is menuCategories itself.
	 */
	public class MenuCategoryArrayAdapter extends ArrayAdapter<MenuCategory> {
		private final Context context;
		private final int resourceId;
		private final List<MenuCategory> values;

		public MenuCategoryArrayAdapter(Context theContext, int theResourceId, List<MenuCategory> theValues) {
			super(theContext, theResourceId, theValues);
			context = theContext;
			resourceId = theResourceId;
			values = theValues;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// its own layout listener below.
			final View rowView = inflater.inflate(resourceId, parent, false);
			MenuCategory menuCategory = values.get(position);
			String sCategoryTitle = menuCategory.getTitle();
			String sCategoryImageUrl = null;
			// The image is hidden when the URL is null, empty or the literal text "null".
			if ((menuCategory.getImageUrl() != null) && (!menuCategory.getImageUrl().isEmpty()) && (!"null".equals(menuCategory.getImageUrl()))) {
				sCategoryImageUrl = menuCategory.getImageUrl();
			}
			final ImageView menuCategoryImage = (ImageView)rowView.findViewById(R.id.img_menu_category_icon);
			if (sCategoryImageUrl != null) {
				menuCategoryImage.setVisibility(View.VISIBLE);
				menuCategoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Rounds the image corners by 5dp while keeping it rectangular rather than oval.
				Transformation rounded = new RoundedTransformationBuilder().cornerRadiusDp(5f).oval(false).build();
				Picasso.with(context).load(sCategoryImageUrl).transform(rounded).into(menuCategoryImage);
			} else {
				menuCategoryImage.setVisibility(View.GONE);
			}
			TextView menuCategoryTitle = (TextView)rowView.findViewById(R.id.text_menu_category_title);
			menuCategoryTitle.setText(sCategoryTitle);

			ImageView menuCategoryChevron = (ImageView)rowView.findViewById(R.id.img_menu_category_chevron);
			// Tints each chevron the same mid grey, RGB 160,160,160.
			int colorRed = 160;
			int colorGreen = 160;
			int colorBlue = 160;
			menuCategoryChevron.setColorFilter(Color.rgb(colorRed, colorGreen, colorBlue));

			// The row width is known only after layout, so the image size is set in the first
			// layout pass; a hidden image is left alone.
			rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (menuCategoryImage.getVisibility() == View.VISIBLE) {
						// The image becomes a square a quarter of the row width on both sides; a
						// 1080-pixel row gives a 270x270 image.
						int imageWidth = (int)(rowView.getWidth() * 0.25);
						int imageHeight = (int)(rowView.getWidth() * 0.25);
						Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
						menuCategoryImage.getLayoutParams().width = imageWidth;
						menuCategoryImage.getLayoutParams().height = imageHeight;
						menuCategoryImage.requestLayout();
					}
					// Removing the listener after its first call sizes each row once instead of on
					// every later layout pass.
					rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			return rowView;
		}
	}

	/**
	 * Holds the fragment it was created for and calls that fragment's refreshView, not the
	 * fragment of the context it is given.
	 */
	public class MenuFragmentReceiver extends BroadcastReceiver {

		private MenuFragment fragment = null;

		public MenuFragmentReceiver(MenuFragment theFragment) {
			fragment = theFragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i("", "MenuFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				// Only content fetched for a menu refresh triggers a rebuild; other sources are
				// ignored, and each broadcast must carry the SOURCE extra, since it is read
				// without a null check.
				if (intent.getExtras().getString("com.valvazo.Autowash.SOURCE").equals("com.valvazo.Autowash.SOURCE_MENU_REFRESH")) {
					fragment.refreshView();
				}
			}
		}
	}
}
