/*
 * Robolectric tests of the More-tab extras opened at location 101: the Bubble Match puzzle, the
 * Brushing Timer, the Photo Booth camera with its permission prompts, and the alert shown when a
 * game image is missing. field, get and number read the game's inner state by reflection. types,
 * runThrough and findSwap rebuild the board as a grid of piece types and pick a swap that does or
 * doesn't make a run, and swipe and settle feed touches and draw frames until the board is still.
 * The timer test waits out real wall-clock time with waitMillis, and the camera tests invoke the
 * surface and picture callbacks by hand through Robolectric shadows.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.HomeFragment;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.utilities.puzzlegame.GameView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    static TabsActivity openFromMore(String row) {
        // Sounds are registered before the screen is opened, and then LoyaltyTest.openFromMore
        // opens the row at location 101.
        registerSounds();
        return LoyaltyTest.openFromMore("101", row);
    }

    // ---- the puzzle board, as the player sees it (the game keeps it in package-private fields) ----

    static Field field(Object object, String name) throws NoSuchFieldException {
        // Walks up from the runtime class and stops before Object, whose superclass is null. The
        // first declared field with the name is returned, made accessible, so a subclass field
        // hides a same-named one higher up; NoSuchFieldException is thrown when none matches.
        for (Class<?> type = object.getClass(); type.getSuperclass() != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so these helpers can sit inside
            // expressions and assertions without throws clauses.
            throw new IllegalStateException(e);
        }
    }

    static int number(Object object, String name) {
        // Any boxed numeric field works; a null value throws NullPointerException when intValue is
        // called.
        return ((Number) get(object, name)).intValue();
    }

    /** The piece types by [column][row]: 1-6 pieces, 0 holes. */
    static int[][] types(GameView game) {
        Object[][] pieces = (Object[][]) get(game, "puzzlePieces");
        // The result takes its second size from pieces[0], so the grid must be non-empty and
        // rectangular.
        int[][] types = new int[pieces.length][pieces[0].length];
        for (int a = 0; a < pieces.length; a++) {
            for (int b = 0; b < pieces[a].length; b++) types[a][b] = number(pieces[a][b], "puzzlePieceType");
        }
        return types;
    }

    static boolean runThrough(int[][] t, int a, int b) {
        // Both counters start at 1 for the cell itself and grow outward while neighbours match.
        // For example, equal types in first-index cells 3, 4 and 5 with a = 4 give along = 3,
        // which returns true.
        int along = 1, across = 1;
        for (int i = a - 1; i >= 0 && t[i][b] == t[a][b]; i--) along++;
        for (int i = a + 1; i < t.length && t[i][b] == t[a][b]; i++) along++;
        for (int j = b - 1; j >= 0 && t[a][j] == t[a][b]; j--) across++;
        for (int j = b + 1; j < t[a].length && t[a][j] == t[a][b]; j++) across++;
        return along >= 3 || across >= 3;
    }

    /** {column, row, dColumn, dRow} of a swap of two different pieces that does or doesn't make a run. */
    static int[] findSwap(int[][] t, boolean makesRun) {
        for (int a = 0; a < t.length; a++) {
            for (int b = 0; b < t[a].length; b++) {
                // Only the neighbour at first index + 1 and the one at second index + 1 are tried,
                // so each adjacent pair is visited once.
                for (int[] d : new int[][] {{1, 0}, {0, 1}}) {
                    int a2 = a + d[0], b2 = b + d[1];
                    if (a2 >= t.length || b2 >= t[a].length) continue;
                    int p = t[a][b], q = t[a2][b2];
                    // Holes, types outside 1-6 and equal pieces are skipped, since swapping equal
                    // pieces would not change the board.
                    if (p < 1 || p > 6 || q < 1 || q > 6 || p == q) continue;
                    // The swap is made in place, both moved cells are tested for a run, and then
                    // both are restored, so t is as it was when the method returns.
                    t[a][b] = q;
                    t[a2][b2] = p;
                    boolean run = runThrough(t, a, b) || runThrough(t, a2, b2);
                    t[a][b] = p;
                    t[a2][b2] = q;
                    if (run == makesRun) return new int[] {a, b, d[0], d[1]};
                }
            }
        }
        // Returns null when no swap of the wanted kind exists anywhere on the board.
        return null;
    }

    /** The screen shows frames: the view draws itself as the display asks. */
    static void frames(GameView game, int count) {
        // Draws onto an off-screen bitmap the size of the view, so the view must be laid out with
        // a non-zero width and height. Each draw call is one frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) game.draw(canvas);
    }

    /** Frames until the board takes input again and nothing moves. */
    static void settle(GameView game) {
        // Counts frames in a row with no blocking and no swap or undo animation, and any busy
        // frame resets the count to 0. Thirty quiet frames end the loop, and the 5000-frame cap
        // keeps a board that never settles from hanging the test.
        for (int quiet = 0, i = 0; quiet < 30 && i < 5000; i++) {
            frames(game, 1);
            boolean still = !(Boolean) get(game, "isDisplayBlocked") && !(Boolean) get(game, "swapAnimationInProgress")
                    && !(Boolean) get(game, "undoSwapAnimationInProgress");
            quiet = still ? quiet + 1 : 0;
        }
    }

    /** A finger drags the piece one cell right (dColumn 1) or down (dRow 1). */
    static void swipe(GameView game, int[] swap) {
        Object piece = ((Object[][]) get(game, "puzzlePieces"))[swap[0]][swap[1]];
        float x = (Float) get(piece, "x") + (Float) get(piece, "width") / 2;
        float y = (Float) get(piece, "y") + (Float) get(piece, "height") / 2;
        // From the piece's centre, a column step moves 15% of the view width and a row step 10% of
        // its height; on a 1080-px-wide view a right swipe covers 162 px.
        float toX = x + swap[2] * 0.15f * game.getWidth(), toY = y + swap[3] * 0.1f * game.getHeight();
        long now = SystemClock.uptimeMillis();
        // Down, move and up at 0, 50 and 100 ms form one drag; settle then lets the swap, or its
        // undo, play out.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        settle(game);
    }

    @Test
    public void puzzleGamePlaysTwentyMovesToTheRankedSummary() throws Exception {
        // A phone screen: the game needs cells of 50 px or more. (Set here, not with @Config: another
        // sandbox would not share the stand-in's Store with the other tests.)
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        TabsActivity tabs = openFromMore("Bubble Match");
        Fragment fragment = currentFragment(tabs);
        // The game view is the first child of the fragment_puzzle_game container.
        GameView game = (GameView) ((ViewGroup) tabs.findViewById(R.id.fragment_puzzle_game)).getChildAt(0);
        assertTrue(shadowOf((android.media.MediaPlayer) get(fragment, "mediaPlayer")).isReallyPlaying());
        frames(game, 2);
        click(findText(tabs, "Play"));
        settle(game);

        // A swap that makes no run is undone and costs no move
        int[][] before = types(game);
        // findSwap works on a fresh array from types, so before still holds the board as it was.
        swipe(game, findSwap(types(game), false));
        assertArrayEquals(before, types(game));
        // The failed swap leaves the 20 starting moves and the zero score untouched, and plays the
        // invalid-swap sound.
        assertEquals(20, number(game, "moveCount"));
        assertEquals(0, number(game, "score"));
        SoundPool sounds = (SoundPool) get(fragment, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_invalid));

        // One that makes a run of three scores
        swipe(game, findSwap(types(game), true));
        // A run of three takes one move, leaving 19, and scores at least 180.
        assertEquals(19, number(game, "moveCount"));
        assertTrue(number(game, "score") >= 180);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_match_bubbles));

        // Scoring swaps repeat until Play Again appears, with 40 tries as the cap, which is more
        // than the 19 moves left.
        for (int i = 0; i < 40 && findText(tabs, "Play Again") == null; i++) swipe(game, findSwap(types(game), true));
        idle();
        int score = number(game, "score");
        assertEquals(0, number(game, "moveCount"));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_level_won));
        // The stand-in kept the score and ranked it against the seeded 5400, 2700 and 1800
        JSONArray scores = Store.get().list("gamescores");
        // The new score is the fourth entry, after the three seeded ones.
        assertEquals(score, scores.getJSONObject(3).getInt("score"));
        // Rank is 1 plus one for each seeded score above this one: a score of 2000 is below 5400
        // and 2700 but not 1800, so its rank is 3.
        int rank = 1 + (score < 5400 ? 1 : 0) + (score < 2700 ? 1 : 0) + (score < 1800 ? 1 : 0);
        assertEquals(String.valueOf(score), text(tabs, R.id.text_puzzle_game_summary_score_value));
        assertEquals(String.valueOf(rank), text(tabs, R.id.text_puzzle_game_summary_global_rank_value));
        assertEquals(String.valueOf(1800 + score), text(tabs, R.id.text_puzzle_game_summary_cumulative_score_value));
        assertEquals("Current daily high score is " + score, text(tabs, R.id.text_puzzle_game_summary_daily_high_score));
    }

    static String text(TabsActivity tabs, int id) {
        // A ClassCastException or NullPointerException is thrown if the id is not a TextView in
        // the current layout.
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    @Test
    public void puzzleImagesMissingShowGameNotLoaded() throws Exception {
        TabsActivity tabs = openFromMore("Deals");
        // The content now names a title image the server doesn't have; the user leaves and comes back
        Store.get().table("appcontent").getJSONObject("styles").put("puzzleGameTitleImageUrl", "https://www.carwash-service.example/art/puzzle-title-v2.png");
        // After the title image is pointed at a file the server lacks, the last started activity
        // goes through pause, stop, restart, start and resume, like a user leaving and coming
        // back.
        started.get(started.size() - 1).pause().stop().restart().start().resume();
        idle();
        click(findText(tabs, "More"));
        LoyaltyTest.tapRow((ListView) tabs.findViewById(R.id.listview_more), "Bubble Match");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Not Loaded", shadowOf(alert).getTitle().toString());
        // The neutral button of the Game Not Loaded alert leads back to HomeFragment.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(currentFragment(tabs) instanceof HomeFragment);
    }

    /** Runs the app while real time passes (the timer is a java.util.Timer on the wall clock). */
    static void waitMillis(long millis) {
        // Sleeps in 50 ms steps and runs the main looper after each, so updates posted from the
        // timer's thread get processed. It stops only once the wall clock passes the end, so it
        // can overrun by about one step.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    @Test
    public void brushingTimerCountsDownStopsResetsAndCongratulates() throws Exception {
        TabsActivity tabs = openFromMore("Brushing Timer");
        TextView label = (TextView) tabs.findViewById(R.id.text_brushing_timer_minutes_seconds);
        View brusher = tabs.findViewById(R.id.img_brushing_timer_animated_brusher);
        assertEquals("02:00", label.getText().toString());
        click(findText(tabs, "Start"));
        assertEquals(View.VISIBLE, brusher.getVisibility());
        assertTrue(((android.graphics.drawable.AnimationDrawable) brusher.getBackground()).isRunning());
        waitMillis(2500);
        // After 2.5 s of real time two whole seconds have ticked, so the label reads 01:58.
        assertEquals("01:58", label.getText().toString());
        click(findText(tabs, "Stop"));
        assertEquals(View.INVISIBLE, brusher.getVisibility());
        // After Stop, another 1.2 s must leave the label at 01:58.
        waitMillis(1200);
        assertEquals("01:58", label.getText().toString());
        click(findText(tabs, "Reset"));
        assertEquals("02:00", label.getText().toString());

        // Two minutes on the wall clock are too long for a test: start from the last three seconds
        field(currentFragment(tabs), "timeRemainingSeconds").setInt(currentFragment(tabs), 3);
        click(findText(tabs, "Start"));
        waitMillis(3500);
        // At zero the congratulation dialog opens, the label resets to 02:00 and Start is offered
        // again.
        android.app.Dialog dialog = openDialog();
        assertEquals("Two full minutes! Your smile is as bright as a fresh wash.",
                ((TextView) dialog.findViewById(R.id.text_brushing_timer_congratulatory_message)).getText().toString());
        assertEquals("02:00", label.getText().toString());
        assertNotNull(findText(tabs, "Start"));
    }

    static byte[] jpeg(int width, int height, int color) {
        // A bitmap filled with one colour and compressed to JPEG at quality 95 gives bytes shaped
        // like a camera's output, whose decoded size is easy to check.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Test
    public void cameraTapSavesThePhotoWithTheOverlayToTheGallery() throws Exception {
        // Both permissions are granted first, and a back camera with orientation 90 is registered
        // as camera 0, so the booth opens straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        TabsActivity tabs = openFromMore("Photo Booth");
        Fragment fragment = currentFragment(tabs);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.camera_container).getVisibility());
        // The preview surface appears, as the system reports it
        SurfaceView preview = (SurfaceView) tabs.findViewById(R.id.surfaceview_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The surface callbacks are invoked by hand, first created and then changed to the view's
        // size, after which the camera must be previewing with display orientation 90.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        Camera camera = (Camera) get(fragment, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals("Tap Screen to Take Photo", ShadowToast.getTextOfLatestToast());
        // The overlay arrives (Picasso hands over images in batches 200 ms apart) and fades in over 200 ms
        for (int i = 0; i < 2; i++) {
            // The main looper is advanced 300 ms twice, 600 ms in all, before the overlay is
            // tapped.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            idle();
        }

        click(tabs.findViewById(R.id.img_camera_overlay));
        // The camera hands its JPEG (a plain red frame) to the callback the tap gave it
        ((Camera.PictureCallback) get(camera, "mJpegCallback")).onPictureTaken(jpeg(480, 640, Color.RED), camera);
        assertEquals("Photo Saved!", ShadowToast.getTextOfLatestToast());
        // Exactly one path goes to the media scanner. It must be in the public Pictures directory
        // and decode back at 480 x 640, so the saved photo keeps the frame's size.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertTrue(shadowOf((SoundPool) get(fragment, "soundPool")).wasResourcePlayed(R.raw.sfx_camera_shutter));
    }

    @Test
    public void cameraWithoutPermissionOffersTheAppSettings() {
        TabsActivity tabs = openFromMore("Photo Booth");
        assertEquals(View.GONE, tabs.findViewById(R.id.camera_container).getVisibility());
        // The app asks for the camera and storage; the user denies both
        android.content.Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // The permission request appears as an activity started for result, and its extra lists
        // camera then storage in that order.
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // -1 is PackageManager.PERMISSION_DENIED for both entries, so the camera container stays
        // GONE and the tap-to-settings text is offered.
        shadowOf(tabs).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1}));
        idle();
        assertEquals(View.GONE, tabs.findViewById(R.id.camera_container).getVisibility());
        click(findText(tabs, "Camera access is off. Tap to open the app settings."));
        android.content.Intent settings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens the details page for this app's own package.
        assertEquals("package:com.valvazo.Autowash", settings.getDataString());
    }

    @Test
    public void cameraAllowedButStorageDeniedIsNotAskedAgainAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TabsActivity tabs = openFromMore("Photo Booth");
        android.content.Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The user allows the camera and denies the storage
        shadowOf(tabs).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0, -1}));
        idle();
        // Drains every later start for result, and none of them may be another permission request,
        // so the denied storage is not asked for again right away.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult again; (again = shadowOf(tabs).getNextStartedActivityForResult()) != null; ) {
            assertNull("asked again", again.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        }
        assertEquals(View.GONE, tabs.findViewById(R.id.camera_container).getVisibility());
    }
}
