/*
 * Lets the signed-in user change their password. It shows the stored email address, checks the
 * three password fields on the device, then sends a JSON POST through the shared Volley queue held
 * by AppManager and reports the outcome in dialogs. Views are looked up in onViewCreated and kept
 * in fields, because the click handler and both response listeners use them later. The context
 * field is set on attach and cleared on detach, and every dialog path checks it first. The change
 * button is disabled while a request is in flight, and whichever listener fires re-enables it.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    /**
     * Host context used to build AlertDialogs. It is null before attach and after onDetach, so a
     * response that arrives after the fragment has left skips its dialog instead of using a stale
     * host.
     */
    Context context;
    FrameLayout frameLayout;
    EditText currentPasswordInput;
    EditText newPasswordInput;
    EditText confirmNewPasswordInput;
    Button changePasswordButton;

    public ChangePasswordFragment(    ) {
    	// Required empty public constructor
    }


    /**
     * Newer platforms call this overload and older ones call the Activity overload. Both route to
     * onAttachToContext, so the field is set either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ChangePasswordFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * If the framework's Context overload also forwards here, onAttachToContext runs twice with
     * the same host. The second assignment just overwrites the first, which is harmless.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ChangePasswordFragment onAttach(Activity)...");
        onAttachToContext(context);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ChangePasswordFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ChangePasswordFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ChangePasswordFragment onViewCreated...");

        // 1. Display title.
        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_change_password_title);
        // The arguments bundle must exist; otherwise this line throws. If the MENU_ITEM_TITLE key
        // is absent, getString returns null and the title is left empty.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // 2. Display back button if we need to.
        ImageView backButton = (ImageView) view.findViewById(R.id.img_change_password_back_button);
        // The back action always returns to the Settings fragment through the host's
        // displayFragment. The cast assumes the host is a TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("Settings", "Settings", true, null);
            }
        });

        // A missing INCLUDE_BACK_BUTTON key reads as false, so the button is hidden by default.
        // GONE also removes it from the layout.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

        // 3. Display user's email address.
        TextView titleLabel = (TextView) view.findViewById(R.id.title_change_password);
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The empty-string default means the title shows nothing when no email address has been
        // saved yet.
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        titleLabel.setText(sEmailAddress);

        // 4. Clear the password inputs and set the listener for the 'Change Your Password' button.
        currentPasswordInput = (EditText) view.findViewById(R.id.input_current_password);
        newPasswordInput = (EditText) view.findViewById(R.id.input_new_password);
        confirmNewPasswordInput = (EditText) view.findViewById(R.id.input_confirm_new_password);

        currentPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmNewPasswordInput.setText("");

        changePasswordButton = (Button) view.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Trimming means leading and trailing spaces neither count toward the length
                // checks nor get sent. For example, " abc " becomes "abc" with length 3.
                String currentPassword = currentPasswordInput.getText().toString().trim();
                String newPassword = newPasswordInput.getText().toString().trim();
                String confirmNewPassword = confirmNewPasswordInput.getText().toString().trim();

                Log.i("INFO", "Pressed CHANGE PASSWORD...");

                // The checks run in order and only the first failure is reported. For example,
                // current "abc" (length 3) gives the first alert even if the new password is also
                // too short.
                if (currentPassword.length() < 4) {
                    displayChangePasswordErrorAlert("Oops!", "Please enter your current password in order to change it.");
                }
                else if (newPassword.length() < 4) {
                    displayChangePasswordErrorAlert("Oops!", "Please enter a new password that is at least 4 characters long.");
                }
                else if ((confirmNewPassword.length() < 4) || !newPassword.equals(confirmNewPassword)) {
                    displayChangePasswordErrorAlert("Oops!", "Please double check your confirm password entry and make sure it matches the new password.");
                }
                else {

                    // Disabling the button prevents a second submission while the request is
                    // pending. Both listeners in changePassword restore it.
                    changePasswordButton.setEnabled(false);
                    changePasswordButton.setText("Processing...");

                    // Contact web service to change password. On success, alert message should be displayed.
                	changePassword(currentPassword, newPassword);
                }
            }
        });
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ChangePasswordFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * The message is logged in every case, but no dialog is built when the fragment is detached,
     * because the builder needs a non-null context.
     */
    private void displayChangePasswordErrorAlert(String errorTitle, String errorMessage) {

        Log.i("INFO", "Display Change Password Error Alert [" + errorMessage + "]");
        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
    
    
    /**
     * Invoke the web service in order to change Autowash user's password.
     * 
     * @param sCurrentPassword
     * @param sNewPassword
     */
    private void changePassword(String sCurrentPassword, String sNewPassword) {
        
        Log.i("INFO", "Change Password...");
  
        // The email is read from preferences again here rather than passed in, so the request
        // always uses the value currently stored.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke web service (using HTTP POST) in order to change password.
        String webServiceUrl = "https://www.service.example/ws/mobile/changepassword.php";
        
        // These four entries become the JSON request body when the map is wrapped in a JSONObject
        // at the end of this method.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("appid", "YOUR_APP_ID"); // Autowash Unique App ID
        paramsMap.put("email", sEmailAddress);
        paramsMap.put("currentpassword", sCurrentPassword);
        paramsMap.put("newpassword", sNewPassword);
        
        // Create listeners.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            
            @Override
            public void onResponse(JSONObject jsonResponse) {
                
                    // Volley delivers this callback on the main thread by default, which is why
                    // the views can be touched directly here.
                    Log.i("INFO", "Web Service Response (Change Password) = [" + jsonResponse.toString() + "]");
                    
                    // Re-enable 'Change Your Password' button.
                    changePasswordButton.setEnabled(true);
                    // The button is restored before parsing, so it comes back in every outcome,
                    // including a malformed response.
                    changePasswordButton.setText("Change Your Password");
                    
                    // Parse the data from the JSON response.
                    try {
                        
                        // getBoolean throws JSONException when "error" is missing or cannot be
                        // read as a boolean. That falls through to the generic alert in the catch
                        // block.
                        boolean error = jsonResponse.getBoolean("error");
                        if (error) {
                            
                            // The server's message is shown as sent. If the key is missing, the
                            // JSONException path shows the generic text instead.
                            String errorMessage = jsonResponse.getString("errorMessage");
                            displayChangePasswordErrorAlert("Error", errorMessage);
                        }
                        else {
                            
                            // Success! Now reset all fields on this page and display success dialog.
                        	currentPasswordInput.setText("");
                        	newPasswordInput.setText("");
                        	confirmNewPasswordInput.setText("");
                            
                            // When detached, the method returns without showing anything; the
                            // fields are already cleared.
                            if (context == null) return;
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Success!");
                            alertDialog.setMessage("Your password has been successfully changed. Please use your new password whenever logging back into this app.");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }
                        
                    } catch (JSONException exception) {
                        // Any parse failure is reported to the user with the same generic message
                        // that network errors use.
                        Log.i("INFO", "Error Parsing JSON (Change Password)... Message [" + exception.getMessage() + "]");
                        displayChangePasswordErrorAlert("Error", "An unexpected error occurred while changing your password. Please try again or contact support if the error persists.");
                    }                    
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            
                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    // This listener covers failures where Volley produces no JSON response, such
                    // as connection errors, timeouts and error HTTP statuses. error.getMessage()
                    // may be null in the log.
                    Log.i("INFO", "Error in Web Service Response (Change Password)... Error Message [" + error.getMessage() + "]");

                    // Re-enable 'Change Your Password' button.
                    changePasswordButton.setEnabled(true);
                    changePasswordButton.setText("Change Your Password");
                    
                    displayChangePasswordErrorAlert("Error", "An unexpected error occurred while changing your password. Please try again or contact support if the error persists.");                    
                } 
            };

        // With a non-null body, this JsonObjectRequest constructor sends a POST. The listeners
        // receive the parsed JSON object or the VolleyError.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(paramsMap), responseListener, errorListener);
        // Caching is turned off so the response is not stored in Volley's cache.
        httpRequest.setShouldCache(false);
        
        // Queue up the HTTP request in order to invoke web service.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        
        // This log runs right after the request is queued, not after it completes. The result
        // arrives later through the listeners.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
}
