/*
 * Hosts the puzzle game screen. Users who are not logged in are sent to the account overview
 * screen. If the game images are not yet in the app's bitmap cache, an alert is shown and OK
 * returns to the home screen. Otherwise a GameView is built inside the frame layout, together with
 * sound effects, a splash overlay and a summary overlay, and a Handler redraws it every 25 ms once
 * a delayed start fires. Background music is created in onStart and released in onStop, while
 * onDestroyView clears the Handler and releases the SoundPool.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.AppStoreReviewManager;
import com.valvazo.Autowash.utilities.puzzlegame.GameView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Implements View.OnClickListener, but its onClick only logs the clicked view id; the real buttons
 * use their own anonymous listeners set in onViewCreated.
 */
public class PuzzleGameMainFragment extends Fragment implements View.OnClickListener {
	
	Context context;
	GameView gameView;
	FrameLayout frameLayout;
	MediaPlayer mediaPlayer;
	SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load in onViewCreated; playSound maps its small integer
	 * codes onto these ids.
	 */
	int sound_swap, sound_swap_invalid, sound_swap_match, sound_level_won;
	public int moves = 20;
	public int uniquePuzzlePieceCount = 6;
	
	/**
	 * Inflated in onCreateView without attaching, then added to the frame layout only in the game
	 * branch of onViewCreated.
	 */
	private View splashScreenView;
	private View gameSummaryView;

	/**
     *  Frame Handler And Major Loop
     */
    Handler frameHandler = new Handler();
    /**
     * Self-reposting redraw loop: each run clears pending copies of itself, invalidates the
     * GameView and queues itself again, so it keeps going until onDestroyView clears the handler.
     */
    private Runnable frameUpdate = new Runnable()
	{
		@Override
        synchronized public void run() {
			// Remove Any Messages To Ensure only 1 Exists
			frameHandler.removeCallbacks(frameUpdate);
			
			/**
			 * 		Update GameView()
			 * 			Draws to Screen Directly
			 */
			gameView.invalidate();
			
			frameHandler.postDelayed(frameUpdate, 25);	// Updates Every 25 ms or 0.025 sec
		}
	};
	
	/**
	 * On newer platforms the framework calls this overload, and the other overload may run as
	 * well; both only store the same reference through onAttachToContext.
	 */
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    
	    Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Context)...");
	    
	    onAttachToContext(context);
	}
	 
	/**
	 * Older platform versions call only this Activity overload, so both are kept to capture the
	 * context everywhere.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		
		Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Activity)...");
		
		onAttachToContext(context);
	}
	 
	private void onAttachToContext(Context context) {
	    this.context = context;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.i("INFO", "Inside PuzzleGameMainFragment onStart...");
		
    	// A fresh player is built on every start, because onStop releases the previous one and
    	// sets the field to null.
    	mediaPlayer = MediaPlayer.create(context, R.raw.mining_by_moonlight);
		
		mediaPlayer.setLooping(true);
		
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales playback to the user's current music volume, e.g. a stream level of 6 out of a
        // maximum of 15 gives 0.4 on both channels.
        float volume = actualVolume / maxVolume;
		
		mediaPlayer.setVolume(volume, volume);
		
		mediaPlayer.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.i("INFO", "Inside PuzzleGameMainFragment onStop...");
		
	    // The player is released here, and the next onStart builds a new one.
	    mediaPlayer.stop();
		mediaPlayer.release();
		
		mediaPlayer = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Log.i("INFO", "Inside PuzzleGameMainFragment onCreate...");
	}

	/**
	 * Inflates all three layouts here, but only the main layout is returned as the fragment's
	 * view; the splash and summary views wait to be added as overlays.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside PuzzleGameMainFragment onCreateView...");

		splashScreenView = inflater.inflate(R.layout.dialog_puzzle_game_splash,
                container, false);
		
		gameSummaryView = inflater.inflate(R.layout.dialog_puzzle_game_summary,
                container, false);
	    
		return inflater.inflate(R.layout.fragment_puzzle_game_main, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		 
	    Log.i("INFO", "Inside PuzzleGameMainFragment onViewCreated...");
	    
	    // The preference defaults to false when the key has never been written, so a user with no
	    // stored login takes the redirect branch below.
	    boolean loggedIn = AppManager.getInstance()
                .getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                .getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

	    // Expects the caller to have set these argument keys; they are copied into the map below
	    // under pre-login keys when the user must sign in.
	    final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
	    String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
	    boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
	    
	    if (!loggedIn) {
	        
	        HashMap<String, String> parametersMap = new HashMap<String, String>();

	        parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
	        
	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE",
                    currentMenuItemTitle);

	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",
                    currentIncludeBackButton ? "Y" : "N");
	        
	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE",
                    "Ready to Play?");

	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",
                    "Create your own game account\nand see where you stack up\non the global leaderboard.");
	        
	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",
                    "Game Account Sign Up");

	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",
                    "Just enter your info below to\ncreate your account and start playing.");
	        
	        parametersMap.put(
                    "com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",
                    "Just enter your login info below\nto start playing.");
	
	        ((TabsActivity) getActivity()).displayFragment(
                    "AccountOverview",
                    "Welcome",
                    currentIncludeBackButton,
                    parametersMap);
	    }
	    else if (!gameGraphicsLoaded()) {

	    	// Prefers the context stored at attach time and falls back to the activity when that
	    	// field is null.
	    	Context context;
	    	
	    	if (this.context != null)
	    		context = this.context;
	    	else
	    		context = getActivity();
	    	
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			
			alertDialog.setTitle("Game Not Loaded");
			alertDialog.setMessage("Please either come back to this screen or exit the app, " +
					"reopen it, and wait a few seconds before returning to this screen to ensure it loads properly.");
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					"OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					((TabsActivity) getActivity()).displayFragment("Home", "", false, null);
				}
			});
			alertDialog.show();
	    }
	    else {
	    
		    // Enable Hardware Acceleration
		    getActivity().getWindow().setFlags(
		    		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
		        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		    
		    // Setup Game Container
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_puzzle_game);
			
			// SoundPool.Builder and AudioAttributes need API 21; older devices use the constructor
			// with the same 10-stream limit on the music stream.
			if (Build.VERSION.SDK_INT >= 21) {
		    	
		    	AudioAttributes audioAttributes = new AudioAttributes.Builder()
		    	    .setUsage(AudioAttributes.USAGE_GAME)
		    	    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		    	    .build();
			    soundPool = new SoundPool.Builder()
			        .setAudioAttributes(audioAttributes)
			        .setMaxStreams(10)
			        .build();
		    }
		    else {
		    	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		    }
		    
			// Loading is asynchronous, and a play call made before a sample finishes loading
			// produces no sound.
			sound_swap = soundPool.load(context, R.raw.sfx_swap, 1);
			sound_swap_invalid = soundPool.load(context, R.raw.sfx_swap_invalid, 1);
			sound_swap_match = soundPool.load(context, R.raw.sfx_swap_match_bubbles, 1);
			sound_level_won = soundPool.load(context, R.raw.sfx_level_won, 1);
			
			// Pass Local Context to GameView()
			gameView = new GameView(context, null, this);
			gameView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// Renders the game view in a hardware layer, together with the window flag set above.
			gameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			// Children are drawn in the order they are added, so the GameView sits underneath the
			// splash and summary overlays added after it.
			frameLayout.addView(gameView);
			
			// The same title image URL is among those checked by gameGraphicsLoaded, so the branch
			// that reaches this point has already found it in the bitmap cache.
			String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
			
			ImageView gameTitleLogo = (ImageView) splashScreenView.findViewById(R.id.img_puzzle_game_logo);
			
			gameTitleLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			Picasso.with(context).
			load(puzzleGameTitleImageUrl).
			into(gameTitleLogo);
			
			Button playGameButton = (Button) splashScreenView.findViewById(R.id.button_puzzle_game_play);
			playGameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Log.i("INFO", "Clicked Play Button...");
					
					splashScreenView.setVisibility(View.GONE);
					
					// Hiding the splash before starting keeps the overlay from covering the game
					// once play begins.
					gameView.startGame();
				}
			});
			
			frameLayout.addView(splashScreenView);
		    
			// The splash is added hidden and appears only when displaySplashScreen is called.
			splashScreenView.setVisibility(View.GONE);
			
			// One review manager is created per view creation and captured by the Play Again
			// listener below.
			final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);
			
			Button playAgainGameButton = (Button) gameSummaryView.findViewById(R.id.button_puzzle_game_play_again);
			playAgainGameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Log.i("INFO", "Clicked Play Again Button...");
					
					gameSummaryView.setVisibility(View.GONE);
					
					// After the reset, the review manager decides whether to show a ratings
					// prompt; displayGameSummaryScreen increments a stored interaction counter
					// each time the summary appears.
					gameView.resetGame();
					
					// Check Whether We Should Display App Store Ratings Prompt
					appStoreReviewManager.checkDisplayAppStoreRatingsPrompt();
				}
			});
			
			frameLayout.addView(gameSummaryView);
			
			gameSummaryView.setVisibility(View.GONE);
			
			// Set startup State
			// The frame loop starts 1000 ms after the views are built, not immediately.
			frameHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initializeHandler();
				}
			}, 1000);
	    }
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Removing every callback stops the frame loop and also cancels the one-second start task
		// if the view is torn down before it fires, so no redraw reaches a destroyed view.
		frameHandler.removeCallbacksAndMessages(null);
		
		// The pool exists only when the game branch ran, hence the null check.
		if (soundPool != null)
			soundPool.release();
	}
	
	@Override
	public void onDetach() {
		
		Log.i("INFO", "Inside PuzzleGameMainFragment onDetach...");
		
		super.onDetach();
		
		// Clearing the reference here is why onViewCreated falls back to getActivity when the
		// field is null.
		context = null;
	}
	
	/**
	 * Starts FrameHandler()
	 */
	synchronized public void initializeHandler()
	{
		frameHandler.removeCallbacks(frameUpdate);
		frameHandler.postDelayed(frameUpdate, 25);	// 40fps
	}

	@Override
	public void onClick(View v) {
		
		Log.i("INFO", "Clicked View ID [" + v.getId() + "]");
	}
	
	/**
	 * Only makes the overlay visible; its Play button hides it again and calls startGame on the
	 * GameView.
	 */
	public void displaySplashScreen() {
		
		Log.i("INFO", "Display Splash Screen");

		splashScreenView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the score on the summary overlay and increments the persisted interaction counter,
	 * e.g. a stored 2 becomes 3; when the key is missing the count starts from 0 and becomes 1.
	 */
	public void displayGameSummaryScreen(int score) {
		
		Log.i("INFO", "Display Game Summary Screen... Score [" + score + "]");

		TextView currentScore = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_score_value);
		currentScore.setText(String.valueOf(score));
		
		gameSummaryView.setVisibility(View.VISIBLE);
		
		// Same preferences file as the login flag read in onViewCreated.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		int appStoreReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		appStoreReviewPromptInteractionCount++;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("com.valvazo.Autowash.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", appStoreReviewPromptInteractionCount);
		// commit writes synchronously on the calling thread, so the new count is stored before
		// this method returns.
		editor.commit();
	}
	
	/**
	 * Fills the summary overlay's rank and cumulative score fields with the strings as given, and
	 * prefixes the daily high score with a sentence.
	 */
	public void updateLeaderboardStatistics(String currentRank, String totalScore, String dailyHighScore) {
		
		Log.i("INFO", "Update Leaderboard Statistics... Rank [" + currentRank + "], Total Score [" + totalScore + "]");
		
		TextView leaderboardRank = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_global_rank_value);
		leaderboardRank.setText(currentRank);
		
		TextView leaderboardTotalScore = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_cumulative_score_value);
		leaderboardTotalScore.setText(totalScore);
		
		TextView leaderboardDailyHighScore = (TextView) gameSummaryView.findViewById(R.id.text_puzzle_game_summary_daily_high_score);
		leaderboardDailyHighScore.setText("Current daily high score is " + dailyHighScore);
	}
    
    /**
     * Codes 1 to 4 play the swap, invalid swap, match and level-won samples; any other code plays
     * nothing but is still logged. Volume follows the music stream ratio as in onStart, with
     * priority 1, no looping and normal rate.
     */
    synchronized public void playSound(int sound) {
    	
    	AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
            
        	if (sound == 1) { soundPool.play(sound_swap, volume, volume, 1, 0, 1f); }
        	if (sound == 2) { soundPool.play(sound_swap_invalid, volume, volume, 1, 0, 1f); }
        	if (sound == 3) { soundPool.play(sound_swap_match, volume, volume, 1, 0, 1f); }
        	if (sound == 4) { soundPool.play(sound_level_won, volume, volume, 1, 0, 1f); }

        	Log.i("INFO", "Playing Sound ID [" + sound +
        			"], Volume [" + volume +
        			"], Actual Volume [" + actualVolume +
        			"], Max Volume [" + maxVolume + "]");
    }
    
    /**
     * Reads eight image URLs from the styles object (background, title and six pieces) and reports
     * whether every one of them is already in the app's bitmap cache.
     */
    private boolean gameGraphicsLoaded() {
    	
    	boolean gameGraphicsLoaded = true;
		
		String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
		String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
		String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
		String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
		String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
		String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
		String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
		String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
		
		// The &= chain still runs every lookup but lets a single miss decide the result, e.g.
		// seven cached images plus a missing piece 4 give false.
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGameBackgroundImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGameTitleImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece1RetinaImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece2RetinaImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece3RetinaImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece4RetinaImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece5RetinaImageUrl);
		gameGraphicsLoaded &= AppManager.getInstance().bitmapCacheContainsImage(puzzleGamePiece6RetinaImageUrl);
		
		Log.i("INFO", "Game Graphics Loaded [" + gameGraphicsLoaded + "]");
		
		return gameGraphicsLoaded;
    }
}
