/*
 * Shows an account landing page inside TabsActivity. Its title and description come from a string
 * map passed in the fragment arguments, along with the toolbar title and back-button flag. The
 * same map is passed on unchanged when the user picks Join Now or Sign In, so the next fragment
 * can read its values from it. The back button returns to the More fragment, and the host context
 * is kept from attach to detach.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;

public class AccountOverviewFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;

    public AccountOverviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Older platforms call only this overload. Both overloads store into the same context field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
        onAttachToContext(context);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountOverviewFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_overview, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");


        // Uses the onboarding background color constant also used by WelcomeActivity, not a color
        // from the content JSON.
        FrameLayout viewContainer = (FrameLayout) view.findViewById(R.id.fragment_account_overview_container);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);


        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_account_overview_title);
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // The arguments must carry a serialized HashMap under this key, and the cast is unchecked.
        // The map is final so the click listeners below can capture it.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView pageTitle = (TextView) view.findViewById(R.id.text_account_overview_title);
        pageTitle.setText(parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE"));

        TextView pageDescription = (TextView) view.findViewById(R.id.text_account_overview_description);
        pageDescription.setText(parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION"));


        ImageView backButton = (ImageView) view.findViewById(R.id.img_account_overview_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // Bundle.getBoolean returns false for an absent key, so the button stays hidden unless the
        // caller sets the flag.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);


        Button joinNowButton = (Button) view.findViewById(R.id.button_account_overview_join_now);
        // Join Now takes its toolbar title from the map, while Sign In below uses a fixed title.
        // Both forward parametersMap to the next fragment.
        joinNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed JOIN NOW!");
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity)getActivity()).displayFragment("AccountSignUp", parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE"), true, parametersMap);
            }
        });


        Button signInButton = (Button) view.findViewById(R.id.button_account_overview_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN IN!");
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity)getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
            }
        });

    }



    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        context = null;
    }

}
