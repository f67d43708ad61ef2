/*
 * Builds a car wash membership step that asks whether the vehicle has restricted accessories and
 * passes the answer on to the program selection screen. onViewCreated reads image URLs and colours
 * from the shared AppManager appContent JSON, loads a background, a logo and an optional
 * restrictions image with Picasso, and styles the question and buttons. A help link opens a dialog
 * with a ruler image. Yes and No write "Y" or "N" into the parameters map taken from the fragment
 * arguments and ask TabsActivity to show "CarWashMemberClubSelectProgram". The context field is
 * set on attach and cleared on detach, and several steps in onViewCreated and the help dialog read
 * it.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashMemberClubRestrictionsFragment extends Fragment
{
	/**
	 * Set by onAttachToContext and set to null in onDetach, so the help dialog, the logo load and
	 * the animation loading only work while the fragment is attached.
	 */
	Context context;
	/**
	 * Assigned in onViewCreated before the background load starts, so the Picasso callback can set
	 * its background when the image arrives.
	 */
	FrameLayout frameLayout;
	

	@Override
    public void onAttach(Context context)
	{
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Context)...");
        
        onAttachToContext(context);
    }

	/**
	 * Both onAttach overloads forward to onAttachToContext, so the context field is stored
	 * whichever overload the platform calls.
	 */
	@Override
	@Deprecated
    public void onAttach(Activity context)
	{
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Activity)...");
		
		onAttachToContext(context);
    }

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreateView...");
		
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_car_wash_member_club_restrictions, container, false);
        
        return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onViewCreated...");

		try
		{
			// getJSONObject and getString throw JSONException when the key is missing, which skips
			// every later step in this block, including the button listeners.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout; it only serves as the Picasso target so
			// its drawable can be read and reused as the container background.
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_restrictions_container);

			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
			{
				@Override
		        public void onSuccess()
				{
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					
					String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					
					// The blur runs when the value is empty or exactly "Y"; any other value, such
					// as "N", uses the loaded image unchanged.
					if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
					{
						try
						{
							Bitmap fullSizeBackgroundImageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
							
							// The bitmap is shrunk to a quarter, blurred, then scaled back up by
							// four, so the blur works on fewer pixels; for example 1081x1920
							// becomes 270x480 and returns as 1080x1920 because the int casts
							// truncate.
							Bitmap reducedSizeBackgroundImageBitmap = Bitmap.createScaledBitmap(fullSizeBackgroundImageBitmap, (int)(fullSizeBackgroundImageBitmap.getWidth()*.25), (int)(fullSizeBackgroundImageBitmap.getHeight()*.25), false);
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(reducedSizeBackgroundImageBitmap);
							blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth()*4.0), (int)(blurredBitmap.getHeight()*4.0), false);
							
							backgroundImage.setImageBitmap(blurredBitmap);
							// The container background takes the drawable now holding the blurred
							// bitmap.
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						catch (OutOfMemoryError error)
						{
							// If memory runs out before setImageBitmap, the ImageView still holds
							// the original loaded image, which becomes the background.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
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
					// On failure no background is set and the container keeps its layout default.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
			});

			String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
			ImageView imageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
	        // Loads through the stored context field, not the view's context as the other loads
	        // do.
	        Picasso.with(context).load(sAppLogoImageUrl).into(imageView);
		
			String sCarWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
			
			// The restrictions image is loaded only when the URL contains "http"; otherwise the
			// layout's own image stays.
			if (!sCarWashRestrictionsImageUrl.isEmpty() && sCarWashRestrictionsImageUrl.indexOf("http") >= 0)
			{
				Log.i("INFO", "Got Car Wash Restrictions Image URL [" + sCarWashRestrictionsImageUrl + "]");
				
				ImageView carWashRestrictionsImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_restrictions);
				carWashRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// NO_CACHE skips Picasso's memory-cache lookup, so the image is fetched again on
				// each visit.
				Picasso.with(view.getContext()).load(sCarWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImage);
			}
			
			TextView clickForHelp = (TextView)view.findViewById(R.id.text_car_wash_member_club_restrictions_help);
			clickForHelp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed CLICK FOR HELP...");
					
					ImageView rulerImageView = new ImageView(AppManager.getInstance());
					rulerImageView.setImageResource(R.drawable.ruler_6_inches);
					
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("Vehicle Accessories Warning");
					alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
					// The ruler image is shown as the dialog's custom view beneath the message
					// text.
					alertDialog.setView(rulerImageView);
					// The single neutral button only dismisses the dialog.
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					
					alertDialog.show();
				}
			});

			Button yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_restrictions_yes);
			yesButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed YES...");
					
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// The fragment must have been given arguments with a HashMap under
					// "BUNDLE_PARAMETERS_MAP"; the same map is updated in place and handed to the
					// next fragment.
					HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");
					
					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
				}
			});

			Button noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_restrictions_no);
			noButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed NO...");
					
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					// Same as the Yes handler except the stored value is "N".
					parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");

					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
				}
			});
			
			TextView restrictionsQuestion = (TextView)view.findViewById(R.id.text_car_wash_member_club_restrictions_question);
			
			// optString returns an empty string for a missing key, and each colour is applied only
			// when its value contains "rgb", leaving layout defaults otherwise.
			String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			
			// Set the Text Color for the Question and Background for the Buttons
			if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0)
			{
				int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

				restrictionsQuestion.setTextColor(textColor);
			}
			if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0)
			{
				int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

				// Add Background and Rounded Corners to the Button
				GradientDrawable buttonDrawable = new GradientDrawable();
				// The 8 dp radius is converted to pixels for the screen density; one drawable
				// instance is shared as the background of both buttons.
				buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				buttonDrawable.setShape(GradientDrawable.RECTANGLE);
				buttonDrawable.setColor(buttonColor);
				yesButton.setBackground(buttonDrawable);
				noButton.setBackground(buttonDrawable);
			}

			
			// Set up the Animations
			Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		    // Each animation object is loaded once and started on several views, so views sharing
		    // one animation move together.
		    Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		    Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

		    // Looks up the same view as the restrictions image loaded above, whether or not a URL
		    // was found.
		    ImageView restrictionsImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_restrictions);
		    
		    // Start the Animations
		    imageView.startAnimation(slideInTopFadeInAnimation);
		    restrictionsQuestion.startAnimation(slideInLeftFadeInAnimation);
		    restrictionsImage.startAnimation(slideInLeftFadeInAnimation);
		    clickForHelp.startAnimation(slideInLeftFadeInAnimation);
		    yesButton.startAnimation(slideInBottomFadeInAnimation);
		    noButton.startAnimation(slideInBottomFadeInAnimation);
		}
		catch (JSONException exception)
		{
			// The exception is only logged; the screen keeps whatever was set up before the
			// failing lookup.
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
    public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onDetach...");
		
		// Clearing context after super.onDetach drops the reference to the host once the fragment
		// is no longer attached.
		super.onDetach();
		
		// Set the Context Object to null
        context = null;
    }
}
