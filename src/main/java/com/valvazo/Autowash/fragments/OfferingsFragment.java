/*
 * Shows a scrollable list of offerings read from the shared app content, over a background image
 * that Picasso loads and optionally blurs. The framework calls onAttach first, storing the
 * context, then onCreateView, then onViewCreated, which does the real work: it starts the
 * background load, sets up the toolbar, back and cart buttons from the fragment arguments,
 * rebuilds the offerings list from the "offerings" JSON array and hands it to
 * OfferingArrayAdapter. The adapter builds each row, hides fields that count as absent, and lets
 * the user append items to the AppManager shopping cart when a Stripe publishable key is
 * configured.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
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

//-----------------------------------------------------------------------------
public class OfferingsFragment extends Fragment
//-----------------------------------------------------------------------------
{
	//-------------------------------------------------------------------------
	// Member Data
	//-------------------------------------------------------------------------
	
	Context context;
	/**
	 * Set in onViewCreated, but it only gets its background later, when the Picasso callback runs.
	 */
	FrameLayout frameLayout;

	/**
	 * The adapter is given this same list, and it is cleared and refilled on each onViewCreated,
	 * so recreating the view does not duplicate rows.
	 */
	ArrayList<OfferingItem> offerings = new ArrayList<OfferingItem>();
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Attach)
	//-------------------------------------------------------------------------
	
	@Override
	public void onAttach(Context context)
	{
	    super.onAttach(context);
	    Log.i("INFO", "Inside OfferingsFragment onAttach(Context)...");
	    
	    // Whichever overload the framework calls, the context ends up stored through
	    // onAttachToContext; storing the same context twice is harmless.
	    onAttachToContext(context);
	}
	@Override
	public void onAttach(Activity context)
	{
	    super.onAttach(context);
	    Log.i("INFO", "Inside OfferingsFragment onAttach(Activity)...");
	    
	    onAttachToContext(context);
	}
	private void onAttachToContext(Context context)
	{
		// The adapter constructor in onViewCreated reads this; onDetach sets it back to null, so
		// it is only valid while the fragment is attached.
		this.context = context;
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Create)
	//-------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside OfferingsFragment onCreate...");
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Create View)
	//-------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside OfferingsFragment onCreateView...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_offerings, container, false);
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On View Created)
	//-------------------------------------------------------------------------
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside OfferingsFragment onViewCreated...");
		
		try
		{
			// getJSONObject and getString throw JSONException when "styles" or the URL is missing,
			// which jumps to the catch at the end and skips everything else here, including the
			// title, the buttons and the list.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles")
				.getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout; it only serves as a Picasso target so
			// that a decoded drawable is available to copy into the frame background.
			final ImageView backgroundImage = new ImageView(view.getContext());
			
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_offerings_container);
			// The load is asynchronous, so onSuccess or onError may run after the rest of
			// onViewCreated has finished.
			Picasso.with(view.getContext()).
				load(backgroundImageUrl).
				into(backgroundImage, new Callback()
				{
					@Override
					public void onSuccess()
					{
						Log.i("INFO", "Loaded Background Image with Picasso... " +
							"URL [" + backgroundImageUrl + "]");
						
					    String sViewBackgroundImageBlur = AppManager.getInstance().appContent
				    		.optJSONObject("styles").optString("viewBackgroundImageBlur");
					    
					    // This reduces to blurring when the flag is missing or empty (optString
					    // gives "") or is exactly "Y"; any other value, such as "N" or "y", uses
					    // the image unblurred.
					    if ((sViewBackgroundImageBlur.isEmpty()) ||
						    ((!sViewBackgroundImageBlur.isEmpty()) &&
						     (sViewBackgroundImageBlur.equals("Y"))))
						{
					    	try
					    	{
								// Create SCALED DOWN version of the Original Image, BEFORE Blurring it...
							    // This reduces the work and time performed by the "blurImage" method.
								Bitmap bitmap =
									((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
								// Example: a 1080x1920 image becomes 270x480, is blurred, then is
								// scaled by 4 back to 1080x1920. Integer truncation can lose up to
								// 3 pixels per side, since 1081 becomes 270 and then 1080. Passing
								// false for filter gives unfiltered scaling.
								bitmap = Bitmap.createScaledBitmap(
									bitmap, (int)(bitmap.getWidth()*0.25), (int)(bitmap.getHeight()*0.25), false);
								bitmap = AppManager.getInstance().blurImage(bitmap);
	  						    // After Blurring, scale (enlarge) the image back to the original size
	  						    bitmap = Bitmap.createScaledBitmap(
							        bitmap, (int)(bitmap.getWidth()*4.0), (int)(bitmap.getHeight()*4.0), false);
	  						    
	  						    // The blurred bitmap replaces the off-screen image's drawable, so
	  						    // the getDrawable call that follows returns the blurred version.
	  						    backgroundImage.setImageBitmap(bitmap);
	  						    frameLayout.setBackground(backgroundImage.getDrawable());
					    	}
					    	catch (OutOfMemoryError exception)
					    	{
							    Log.e("ERROR", "OutOfMemoryError Occurred... " +
							    	"Message [" + exception.getMessage() + "]");
							    
							    // Falls back to the drawable Picasso loaded, because
							    // setImageBitmap is only reached after all three bitmap steps
							    // succeed.
							    frameLayout.setBackground(backgroundImage.getDrawable());
					    	}
						}
					    else
					    {
						    frameLayout.setBackground(backgroundImage.getDrawable());
					    }
					}
		            @Override
		            public void onError()
		            {
		        	    // On failure the frame is simply left without a background.
		        	    Log.i("INFO", "Failed to Load Background Image with Picasso...");
		            }
		        });
			
			TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_offerings_title);
			// The fragment must be created with an arguments bundle; if it is null, a
			// NullPointerException is thrown here, and the JSONException handler does not catch
			// it.
			toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
			
			// Display or Hide the Back Up Arrow button
			int visibilityBackButton;
			ImageView backButton = (ImageView) view.findViewById(R.id.img_offerings_back_button);
			// Back does not pop a back stack; it asks TabsActivity to show the "More" fragment
			// directly.
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed BACK"); view.playSoundEffect(0);
					
					((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// getBoolean returns false when the key is absent, so the button is hidden unless the
			// caller asks for it.
			if (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true)
			{
				visibilityBackButton = ImageView.VISIBLE;
			}
			else
			{
				visibilityBackButton = ImageView.GONE;
			}
			backButton.setVisibility(visibilityBackButton);
		
			// Copied into final locals so that the cart listener can capture them.
			final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON"); 
			// Display or Hide the Shopping Cart button
			int visibilityShoppingCartButton;
			ImageView shoppingCartButton = (ImageView) view.findViewById(R.id.img_offerings_shopping_cart);
			shoppingCartButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed SHOPPING CART"); view.playSoundEffect(0);
					
					// These values let the checkout screen come back to this screen with the same
					// title and back-button state; the boolean is encoded as "Y" or "N" because
					// the map holds only strings.
					HashMap<String, String> parametersMap = new HashMap<String, String>();
					parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE",
						currentMenuItemTitle); 
					parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON",
						(currentIncludeBackButton == true) ? "Y" : "N"); 
					
					((TabsActivity) getActivity()).
						displayFragment("CheckoutStripe", "Checkout", true, parametersMap);
				}
			});
			// The cart is shown only when a Stripe publishable key is set; each row's add-to-cart
			// button uses the same test.
			if (AppManager.getInstance().getStripePublishableKey().isEmpty() == true)
			{
				visibilityShoppingCartButton = ImageView.GONE;
			}
			else
			{
				visibilityShoppingCartButton = ImageView.VISIBLE;
			}
			shoppingCartButton.setVisibility(visibilityShoppingCartButton);
			
		    ListView listView = (ListView) view.findViewById(R.id.listview_offerings);
			
			offerings.clear();
			// getJSONArray throws when "offerings" is missing, so no adapter is set and the list
			// stays empty.
			JSONArray jsonOfferings = AppManager.getInstance().appContent.getJSONArray("offerings");
			for (int offeringIndex = 0; offeringIndex < jsonOfferings.length(); offeringIndex++)
			{
				JSONObject jsonOffering = jsonOfferings.getJSONObject(offeringIndex);
				// optString returns "" for a missing key and the text "null" for a JSON null,
				// which is why the adapter treats "null" as absent.
				offerings.add(new OfferingItem(jsonOffering.optString("title").toString(),
											   jsonOffering.optString("description").toString(),
											   jsonOffering.optString("imageUrl").toString(),
											   jsonOffering.optString("price").toString()));
			}
			
			// Relies on the context stored by onAttach.
			OfferingArrayAdapter offeringArrayAdapter =
				new OfferingArrayAdapter(context, R.layout.list_row_offering_item, offerings);
			listView.setAdapter(offeringArrayAdapter);
		}
		catch (JSONException exception)
		{
		    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
		}
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Detach)
	//-------------------------------------------------------------------------
	
	@Override
	public void onDetach()
	{
	    Log.i("INFO", "Inside OfferingsFragment onDetach...");
	    super.onDetach();
	    context = null;
	}
	
    //-------------------------------------------------------------------------
    // Inner classes
    //-------------------------------------------------------------------------
    
    public class OfferingArrayAdapter extends ArrayAdapter<OfferingItem>
    {
    	/**
    	 * Used to get the LayoutInflater for each row.
    	 */
    	private final Context context;
    	private final int resourceId;
        private final List<OfferingItem> values;
        //----------------------------------------------------------------------
    	public OfferingArrayAdapter(Context context, int resourceId, List<OfferingItem> values)
        {
            super(context, resourceId, values);
    		this.context = context;
    		this.resourceId = resourceId;
            this.values = values;
        }
        //----------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater =
            	(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // A new row is inflated on every call, and convertView is not reused, so the listeners
            // below are attached to a fresh view each time.
            final View rowView = inflater.inflate(resourceId, parent, false);
            
            OfferingItem offeringItem = values.get(position);
            // The title is shown as it is, with no absent check.
            String sOfferingTitle = offeringItem.getTitle();
            // Only Java null or the exact text "null" counts as absent, and for the image URL so
            // does "". Any other string is treated as present.
            String sOfferingImageUrl = ((offeringItem.getImageUrl() != null) && (!offeringItem.getImageUrl().isEmpty()) && (!"null".equals(offeringItem.getImageUrl()))) ? offeringItem.getImageUrl() : null;
            // An empty description counts as present, so a "" description keeps its TextView
            // visible with no text.
            String sOfferingDescription = ((offeringItem.getDescription() != null) && (!"null".equals(offeringItem.getDescription()))) ? offeringItem.getDescription() : null;
            String sOfferingPrice = ((offeringItem.getPrice() != null) && (!"null".equals(offeringItem.getPrice()))) ? offeringItem.getPrice() : null;
            
            final TextView offeringTitle = (TextView) rowView.findViewById(R.id.text_offering_title);
            offeringTitle.setText(sOfferingTitle);
            
            final ImageView offeringImage = (ImageView) rowView.findViewById(R.id.img_offering_icon);
            if (sOfferingImageUrl != null)
            {
            	offeringImage.setVisibility(ImageView.VISIBLE);
            	offeringImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            	
				// Gives 5dp rounded corners rather than an oval crop.
				Transformation transformation = new RoundedTransformationBuilder().
					cornerRadiusDp(5).
					oval(false).
					build();
				
            	// Picasso loads into the view asynchronously, and the image appears once the
            	// download finishes.
            	Picasso.with(getContext()).
					load(sOfferingImageUrl).
					transform(transformation).
					into(offeringImage);
            }
            else
            {
            	offeringImage.setVisibility(ImageView.GONE);
            }
            
            TextView offeringDescription = (TextView) rowView.findViewById(R.id.text_offering_description);
            if (sOfferingDescription != null)
            {
                offeringDescription.setVisibility(TextView.VISIBLE);
                offeringDescription.setText(sOfferingDescription);
            }
            else
            {
                offeringDescription.setVisibility(TextView.GONE);
            }
            
            TextView offeringPrice = (TextView) rowView.findViewById(R.id.text_offering_price);
            if (sOfferingPrice != null)
            {
            	offeringPrice.setVisibility(TextView.VISIBLE);
            	// The price text is used without formatting; for example, "12.50" is shown as
            	// "Price: $12.50".
            	offeringPrice.setText("Price: $" + sOfferingPrice);
            }
            else
            {
            	offeringPrice.setVisibility(TextView.GONE);
            }
            
            int visibilityAddToCartButton;
        	Button addToCartButton = (Button) rowView.findViewById(R.id.button_add_to_cart);
			// Without a key, no click listener is attached and the button is hidden.
			if (AppManager.getInstance().getStripePublishableKey().isEmpty() == false)
			{
				visibilityAddToCartButton = Button.VISIBLE;
            	addToCartButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Log.i("INFO", "Pressed ADD TO CART!"); view.playSoundEffect(0);
						// Uses the raw item fields rather than the filtered ones, so a "null"
						// string is passed on as it is. Each tap adds a new cart entry.
						AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem(offeringItem.getImageUrl(), offeringItem.getTitle(), offeringItem.getDescription(), offeringItem.getPrice(), "", new ArrayList<ShoppingCartItemOptionValue>()));
					}
				});
			}
			else
			{
				visibilityAddToCartButton = Button.GONE;
			}
            addToCartButton.setVisibility(visibilityAddToCartButton);
            
            // The row's width is only known after layout, so this listener waits for the first
            // layout pass. It then makes the image a square a quarter of the row width; a 1080 px
            // row gives a 270x270 image.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
			    @Override
			    public void onGlobalLayout()
			    {
				    if (offeringImage.getVisibility() == ImageView.VISIBLE)
				    {
					    int imageWidth = (int) (rowView.getWidth() * 0.25), imageHeight = imageWidth;
					    
					    Log.i("INFO", "Setting Image Dimensions... " +
							"Width [" + imageWidth + "]" + ", " +
							"Height [" + imageHeight + "]" + "... " +
							"Parent Width [" + rowView.getWidth() + "]" + ", " +
							"Height [" + rowView.getHeight() + "]");
					    
					    offeringImage.getLayoutParams().width = imageWidth;
					    offeringImage.getLayoutParams().height = imageHeight;
					    offeringImage.requestLayout();
				    }
					// Removed outside the visibility check, so the listener runs only once even
					// when the image is hidden. This also stops the requestLayout above from
					// triggering it again.
					rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
			});
            
            return rowView;
        }
     }
    
    //-------------------------------------------------------------------------
    // Inner classes
    //-------------------------------------------------------------------------
    
    public class OfferingItem
    {
    	/**
    	 * These are private and set only in the constructor, so an item's values do not change
    	 * after it is built.
    	 */
    	private String title;
    	private String description;
    	private String imageUrl;
    	private String price;
    	
    	public OfferingItem(String title, String description, String imageUrl, String price)
    	{
    		this.title = title;
    		this.description = description;
    		this.imageUrl = imageUrl;
    		this.price = price;
    	}
    	
    	public String getTitle() { return title; }
    	public String getDescription() { return description; }
    	public String getImageUrl() { return imageUrl; }
    	public String getPrice() { return price; }
    }
    
}
