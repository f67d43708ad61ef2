package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    static TabsActivity openFromMore(String row) {
        registerSounds();
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com")
                .put("KEY_USER_FIRST_NAME", "Jordan").put("KEY_LOCATION_ID", "101");
        TabsActivity tabs = (TabsActivity) startApp(true);
        click(findText(tabs, "More"));
        LoyaltyTest.tapRow((ListView) tabs.findViewById(R.id.listview_more), row);
        return tabs;
    }

    // ---- the puzzle board, as the player sees it (the game keeps it in package-private fields) ----

    static Object get(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int number(Object object, String name) {
        return ((Number) get(object, name)).intValue();
    }

    /** The piece types by [column][row]: 1-6 pieces, 0 holes. */
    static int[][] types(GameView game) {
        Object[][] pieces = (Object[][]) get(game, "puzzlePieces");
        int[][] types = new int[pieces.length][pieces[0].length];
        for (int a = 0; a < pieces.length; a++) {
            for (int b = 0; b < pieces[a].length; b++) types[a][b] = number(pieces[a][b], "puzzlePieceType");
        }
        return types;
    }

    static boolean runThrough(int[][] t, int a, int b) {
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
                for (int[] d : new int[][] {{1, 0}, {0, 1}}) {
                    int a2 = a + d[0], b2 = b + d[1];
                    if (a2 >= t.length || b2 >= t[a].length) continue;
                    int p = t[a][b], q = t[a2][b2];
                    if (p < 1 || p > 6 || q < 1 || q > 6 || p == q) continue;
                    t[a][b] = q;
                    t[a2][b2] = p;
                    boolean run = runThrough(t, a, b) || runThrough(t, a2, b2);
                    t[a][b] = p;
                    t[a2][b2] = q;
                    if (run == makesRun) return new int[] {a, b, d[0], d[1]};
                }
            }
        }
        return null;
    }

    /** The screen shows frames: the view draws itself as the display asks. */
    static void frames(GameView game, int count) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) game.draw(canvas);
    }

    /** Frames until the board takes input again and nothing moves. */
    static void settle(GameView game) {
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
        float toX = x + swap[2] * 0.15f * game.getWidth(), toY = y + swap[3] * 0.1f * game.getHeight();
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        settle(game);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone screen: the game needs cells of 50 px or more
    public void puzzleGamePlaysTwentyMovesToTheRankedSummary() throws Exception {
        TabsActivity tabs = openFromMore("Bubble Match");
        Fragment fragment = currentFragment(tabs);
        GameView game = (GameView) ((ViewGroup) tabs.findViewById(R.id.fragment_puzzle_game)).getChildAt(0);
        assertTrue(shadowOf((android.media.MediaPlayer) get(fragment, "mediaPlayer")).isReallyPlaying());
        frames(game, 2);
        click(findText(tabs, "Play"));
        settle(game);

        // A swap that makes no run is undone and costs no move
        int[][] before = types(game);
        swipe(game, findSwap(types(game), false));
        assertArrayEquals(before, types(game));
        assertEquals(20, number(game, "moveCount"));
        assertEquals(0, number(game, "score"));
        SoundPool sounds = (SoundPool) get(fragment, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_invalid));

        // One that makes a run of three scores
        swipe(game, findSwap(types(game), true));
        assertEquals(19, number(game, "moveCount"));
        assertTrue(number(game, "score") >= 180);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_swap_match_bubbles));

        for (int i = 0; i < 40 && findText(tabs, "Play Again") == null; i++) swipe(game, findSwap(types(game), true));
        idle();
        int score = number(game, "score");
        assertEquals(0, number(game, "moveCount"));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_level_won));
        // The stand-in kept the score and ranked it against the seeded 5400, 2700 and 1800
        JSONArray scores = Store.get().list("gamescores");
        assertEquals(score, scores.getJSONObject(3).getInt("score"));
        int rank = 1 + (score < 5400 ? 1 : 0) + (score < 2700 ? 1 : 0) + (score < 1800 ? 1 : 0);
        assertEquals(String.valueOf(score), text(tabs, R.id.text_puzzle_game_summary_score_value));
        assertEquals(String.valueOf(rank), text(tabs, R.id.text_puzzle_game_summary_global_rank_value));
        assertEquals(String.valueOf(1800 + score), text(tabs, R.id.text_puzzle_game_summary_cumulative_score_value));
        assertEquals("Current daily high score is " + score, text(tabs, R.id.text_puzzle_game_summary_daily_high_score));
    }

    static String text(TabsActivity tabs, int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    @Test
    public void puzzleImagesMissingShowGameNotLoaded() throws Exception {
        TabsActivity tabs = openFromMore("Deals");
        // The content now names a title image the server doesn't have; the user leaves and comes back
        Store.get().table("appcontent").getJSONObject("styles").put("puzzleGameTitleImageUrl", "https://www.carwash-service.example/art/puzzle-title-v2.png");
        started.get(started.size() - 1).pause().stop().restart().start().resume();
        idle();
        click(findText(tabs, "More"));
        LoyaltyTest.tapRow((ListView) tabs.findViewById(R.id.listview_more), "Bubble Match");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Not Loaded", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(currentFragment(tabs) instanceof HomeFragment);
    }
}
