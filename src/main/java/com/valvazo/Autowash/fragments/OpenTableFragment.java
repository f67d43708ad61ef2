/*
 * Shows the OpenTable single-restaurant reservation page in a WebView, under the same optionally
 * blurred background and toolbar as the other content fragments. onViewCreated starts the
 * background load, sets the title and back button from the arguments, and shows a loading overlay.
 * It then wires the web back and forward buttons and loads a URL built from the configured
 * restaurant id. refreshView is the shared step that recolours and enables the two web buttons
 * from the WebView's history; it runs after each button press and each finished page load.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

//-----------------------------------------------------------------------------
public class OpenTableFragment extends Fragment
//-----------------------------------------------------------------------------
{
	//-------------------------------------------------------------------------
	// Member Data
	//-------------------------------------------------------------------------
	
	Context context;
	/**
	 * Receives the background only when the asynchronous Picasso callback succeeds.
	 */
	FrameLayout frameLayout;
	/**
	 * Kept as a field because refreshView and the button listeners all use it after onViewCreated
	 * returns.
	 */
	WebView webView;
	
	/**
	 * Set in onViewCreated before any code path can call refreshView, which dereferences both
	 * buttons.
	 */
	Button backButtonWebView;
	Button forwardButtonWebView;
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Attach)
	//-------------------------------------------------------------------------
	
	@Override
	public void onAttach(Context context)
	{
	    super.onAttach(context);
	    Log.i("INFO", "Inside OpenTableFragment onAttach(Context)...");
	    
	    onAttachToContext(context);
	}
	@Override
	public void onAttach(Activity context)
	{
	    super.onAttach(context);
	    Log.i("INFO", "Inside OpenTableFragment onAttach(Activity)...");
	    
	    onAttachToContext(context);
	}
	private void onAttachToContext(Context context)
	{
		// Cleared again in onDetach, so it is only valid while the fragment is attached.
		this.context = context;
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Create)
	//-------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside OpenTableFragment onCreate...");
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On Create View)
	//-------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside OpenTableFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_open_table, container, false);
	}
	
	//-------------------------------------------------------------------------
	// Overridden Methods (On View Created)
	//-------------------------------------------------------------------------
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside OpenTableFragment onViewCreated...");
		
		try
		{
			// A missing "styles" entry or URL throws JSONException, which skips the rest of the
			// method, so the web page is never loaded.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles")
				.getString("viewBackgroundImageUrl");
			// Used only as an off-screen Picasso target, never added to the layout.
			final ImageView backgroundImage = new ImageView(view.getContext());
			
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_opentable_container);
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
					    
					    // Blurs when the flag is missing or empty or exactly "Y"; any other value
					    // leaves the image sharp.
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
								// Shrinks the image to a quarter size, blurs it, then scales it by
								// 4; for example, 1080x1920 goes to 270x480 and back. Truncation
								// can cost up to 3 pixels per side.
								bitmap = Bitmap.createScaledBitmap(
									bitmap, (int)(bitmap.getWidth()*0.25), (int)(bitmap.getHeight()*0.25), false);
								bitmap = AppManager.getInstance().blurImage(bitmap);
	  						    // After Blurring, scale (enlarge) the image back to the original size
	  						    bitmap = Bitmap.createScaledBitmap(
							        bitmap, (int)(bitmap.getWidth()*4.0), (int)(bitmap.getHeight()*4.0), false);
	  						    
	  						    backgroundImage.setImageBitmap(bitmap);
	  						    frameLayout.setBackground(backgroundImage.getDrawable());
					    	}
					    	catch (OutOfMemoryError exception)
					    	{
							    Log.e("ERROR", "OutOfMemoryError Occurred... " +
							    	"Message [" + exception.getMessage() + "]");
							    
							    // Falls back to the unblurred drawable Picasso loaded.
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
		        	    Log.i("INFO", "Failed to Load Background Image with Picasso...");
		            }
		        });
			
			TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_opentable_title);
			toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
			
			int visibilityBackButton;
			ImageView backButton = (ImageView) view.findViewById(R.id.img_opentable_back_button);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed BACK"); view.playSoundEffect(0);
					
					((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// A missing key reads as false, so the toolbar back button is hidden.
			if (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true)
			{
				visibilityBackButton = RelativeLayout.VISIBLE;
			}
			else
			{
				visibilityBackButton = RelativeLayout.GONE;
			}
			backButton.setVisibility(visibilityBackButton);
			
			webView = (WebView) view.findViewById(R.id.webview_opentable);
			final RelativeLayout loadingOverlay =
				(RelativeLayout) view.findViewById(R.id.loading_overlay_opentable);
			// The overlay stays up until onPageFinished hides it. If the restaurant id lookup
			// below throws, the page never loads and the overlay stays visible.
			loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
			
			backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_opentable);
			backButtonWebView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed BACK!"); view.playSoundEffect(0);
					
					// goBack is asynchronous, so this refreshView may still see the old history
					// state. onPageFinished calls refreshView again once the page finishes
					// loading.
					webView.goBack();
					refreshView();
				}
			});
			
			forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_opentable);
			forwardButtonWebView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed FORWARD!"); view.playSoundEffect(0);
					
					webView.goForward();
					refreshView();
				}
			});
			
			// A missing "opentable" object or "restaurantId" throws JSONException. For an id of
			// 1234, the URL is ...single.aspx?rid=1234&restref=1234.
			String opentableRestaurantId = AppManager.getInstance().appContent
				.getJSONObject("opentable").getString("restaurantId");
			final String opentableWebAddress =
				"http://www.opentable.com/single.aspx?rid=" +
				opentableRestaurantId + "&restref=" + opentableRestaurantId;
			
			WebSettings webSetting = webView.getSettings();
			webSetting.setJavaScriptEnabled(true);
			webSetting.setDisplayZoomControls(false);
			
			// Because a WebViewClient is set, links open inside this WebView rather than in an
			// external browser. That keeps the history that the back and forward buttons rely on.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					Log.i("INFO", "Web Page Finished Loading");
					// Called for every finished page, including ones reached by back and forward,
					// so the button states follow each navigation.
					loadingOverlay.setVisibility(RelativeLayout.GONE); 
					refreshView();
				}
			});
			webView.loadUrl(opentableWebAddress);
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
	    Log.i("INFO", "Inside OpenTableFragment onDetach...");
	    super.onDetach();
	    context = null;
	}
	
	//-------------------------------------------------------------------------
	// Private Methods
	//-------------------------------------------------------------------------
	
	private void refreshView()
	{
		Log.i("INFO", "Refresh View...");
		// Each button is blue (0, 122, 255) when that direction has history, and grey (150, 150,
		// 150) when it does not.
		Integer backButtonColor = (webView.canGoBack() ?
			Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
		Integer forwardButtonColor = (webView.canGoForward() ?
			Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
		backButtonWebView.setTextColor(backButtonColor);
		forwardButtonWebView.setTextColor(forwardButtonColor);
		// The enabled state matches the colour chosen above, so a grey button cannot be pressed.
		backButtonWebView.setEnabled(webView.canGoBack());
		forwardButtonWebView.setEnabled(webView.canGoForward());
	}
}
