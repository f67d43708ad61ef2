/*
 * Runs a two-minute countdown with start/stop and reset buttons, swapping a stopwatch image for a
 * looping brushing animation while it runs and showing a congratulatory dialog when it ends.
 * onViewCreated loads a background image with Picasso, optionally blurred, wires the buttons and
 * calls resetTimer to set the initial state. A java.util.Timer ticks once a second on its own
 * thread, and each tick hops onto the UI thread through decrementTimer. The timer fields, the view
 * fields and the running flag are shared between the button handlers and the ticks, so the views
 * must be looked up before resetTimer or any tick runs.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BrushingTimerFragment extends Fragment {
    TextView timerLabel;
    ImageView stopwatchImage;
    ImageView animatedBrushingImage;

    /**
     * Non-null only between startTimer and stopTimer; a Timer cannot be restarted once cancelled,
     * so each start creates a new one.
     */
    Timer timer;

    /**
     * Seconds still shown on the label; read and decremented only inside the UI-thread runnable in
     * decrementTimer.
     */
    int timeRemainingSeconds;
    /**
     * Drives the start/stop toggle; it is cleared by the stop branch and by resetTimer.
     */
    boolean timerRunning;

    FrameLayout frameLayout;

    /**
     * Read once from appContent in onViewCreated and reused each time the completion dialog is
     * shown.
     */
    String sCongratulatoryMessage;

    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside BrushingTimerFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside BrushingTimerFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BrushingTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        Log.i("INFO", "Inside BrushingTimerFragment onCreateView...");

        view = inflater.inflate(
                R.layout.fragment_brushing_timer, container, false);

        return view;
    }

    /**
     * Every step sits in one try block, so a missing JSON key stops setup at that point: later
     * buttons stay unwired and resetTimer is never called.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BrushingTimerFragment onViewCreated...");

        try {
            JSONObject appContentStylesSubject = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = appContentStylesSubject.getString("viewBackgroundImageUrl");

            // The image view is never added to the layout; it serves only as a Picasso target
            // whose drawable is later copied onto the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_brushing_timer_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString(
                            "viewBackgroundImageBlur");

                    // The blur is applied when the style key is missing or empty, or is exactly
                    // "Y"; any other value shows the image as loaded.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            // Assumes Picasso left a BitmapDrawable on the target, which the cast
                            // requires.
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();

                            // Blurring a quarter-size copy costs less and spreads the blur further
                            // once it is scaled back up: 1080x1920 becomes 270x480 and returns as
                            // 1080x1920, though odd sizes lose a pixel or so to truncation.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                            blurredBackgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // If scaling or blurring runs out of memory, the unblurred image is
                            // used instead, so the screen still gets a background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_brushing_timer_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView)view.findViewById(R.id.img_brushing_timer_back_button);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Missing INCLUDE_BACK_BUTTON reads as false and hides the button.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            timerLabel = (TextView) view.findViewById(R.id.text_brushing_timer_minutes_seconds);
            stopwatchImage = (ImageView) view.findViewById(R.id.img_brushing_timer_stopwatch);
            animatedBrushingImage = (ImageView) view.findViewById(R.id.img_brushing_timer_animated_brusher);
            animatedBrushingImage.setBackgroundResource(R.drawable.animated_tooth_brushing);

            // The looping frame animation is started once here; stopTimer and startTimer only
            // toggle its visibility.
            AnimationDrawable toothBrushingAnimation = (AnimationDrawable)animatedBrushingImage.getBackground();
            toothBrushingAnimation.start();

            // Requires a "brushingtimer" object with a congratulatoryMessage string, or the catch
            // below skips the rest of the setup.
            sCongratulatoryMessage = AppManager.getInstance().appContent.getJSONObject("brushingtimer").getString(
                    "congratulatoryMessage");

            final Button startStopButton = (Button) view.findViewById(R.id.button_brushing_timer_start_stop);
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Note: The following line invokes a sound effect for the button...
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    Log.i("INFO", "Pressed START/STOP!");

                    // Toggles by the running flag, so a second tap stops the timer before a new
                    // one could be created. The button turns green with "Start" when idle and red
                    // with "Stop" while running.
                    if (timerRunning) {
                        timerRunning = false;

                        stopTimer();

                        startStopButton.setText("Start");

                        // Ensure compatibility with older Android devices...
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            startStopButton.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green));
                        } else {
                            startStopButton.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green, null));
                        }
                    } else {
                        timerRunning = true;

                        startTimer();

                        startStopButton.setText("Stop");

                        Drawable startStopButtonBackground;

                        // Ensure compatibility with older Android devices...
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            startStopButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_red);
                        } else {
                            startStopButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_red, null);
                        }

                        startStopButton.setBackground(startStopButtonBackground);
                    }
                }
            });

            Button resetButton = (Button)view.findViewById(R.id.button_brushing_timer_reset);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed RESET!");

                    // Note: The following line invokes a sound effect for the button...
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    resetTimer();
                }
            });

            // Sets the 02:00 label, the green Start button and the stopwatch image. It has to
            // follow the view lookups above, because resetTimer and stopTimer use those fields.
            resetTimer();
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Cancelling here stops further scheduled ticks from reaching getActivity once the fragment
     * has no host.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BrushingTimerFragment onDetach...");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDetach();

        context = null;
    }

    /**
     * Returns to the idle two-minute state whether or not the timer was running. It uses getView,
     * so it only works while the fragment's view exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void resetTimer() {
        Button startStopButton;

        Log.i("INFO", "Reset Timer");

        stopTimer();

        // 2 minutes
        timeRemainingSeconds = 120;

        timerRunning = false;

        updateTimerLabel();

        startStopButton = (Button)getView().findViewById(R.id.button_brushing_timer_start_stop);

        startStopButton.setText("Start");

        // Ensure compatibility with older Android devices...
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startStopButton.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green));
        } else {
            startStopButton.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green, null));
        }
    }

    /**
     * Callers set timerRunning before calling this; it does not check for an existing timer.
     */
    public void startTimer() {
        Log.i("INFO", "Start Timer");

        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                decrementTimer();
            }
        };

        // The first tick comes one second after starting, then one every second, each on the
        // Timer's background thread.
        timer.schedule(timerTask, 1000, 1000);

        animatedBrushingImage.setVisibility(View.VISIBLE);
        stopwatchImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the animation and shows the stopwatch even when no timer exists, which resetTimer
     * relies on for its initial call.
     */
    public void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            timer.cancel();

            timer = null;
        }

        animatedBrushingImage.setVisibility(View.INVISIBLE);
        stopwatchImage.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the remaining time as MM:SS: 120 gives "02:00", 75 gives "01:15" and 9 gives
     * "00:09".
     */
    public void updateTimerLabel() {
        String sMinutes, sRemainingSeconds;

        int iMinutes = (int)Math.floor(timeRemainingSeconds / 60.0);
        int remainingSeconds = timeRemainingSeconds % 60;

        // The minutes get a fixed leading zero, which gives two digits as long as minutes stay
        // below ten, as they do with a 120-second start.
        sMinutes = "0" + iMinutes;

        if (remainingSeconds < 10) {
            sRemainingSeconds = "0" + remainingSeconds;
        } else {
            sRemainingSeconds = remainingSeconds + "";
        }

        timerLabel.setText(sMinutes + ":" + sRemainingSeconds);

        Log.i("INFO", "Update Timer Label [" + sMinutes + ":" + sRemainingSeconds + "]");
    }

    /**
     * Called on the Timer thread; the work is posted to the UI thread because it changes views and
     * opens a dialog.
     */
    public void decrementTimer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert;
                View convertView;

                // The count stops at one instead of zero. At 2 the tick shows "00:01", and the
                // next tick, seeing 1, resets to "02:00" and shows the dialog, so "00:00" is never
                // displayed.
                if (timeRemainingSeconds > 1) {
                    timeRemainingSeconds--;

                    updateTimerLabel();
                } else {
                    resetTimer();

                    // The completion dialog uses a custom layout whose OK button dismisses it and
                    // whose text shows the message read in onViewCreated.
                    alert = new AlertDialog.Builder(context).create();

                    convertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_brushing_timer_completed, null);
                    alert.setView(convertView);

                    Button okButton = (Button) convertView.findViewById(R.id.button_brushing_timer_completed_ok);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed OK");

                            // Note: The following line invokes a sound effect for the button...
                            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                            alert.dismiss();
                        }
                    });

                    TextView congratulatoryMessage = (TextView)convertView.findViewById(R.id.text_brushing_timer_congratulatory_message);
                    congratulatoryMessage.setText(sCongratulatoryMessage);

                    alert.show();
                }
            }
        });
    }
}
