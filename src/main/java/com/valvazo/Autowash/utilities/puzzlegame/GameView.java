/*
 * Runs a nine-by-nine match-three puzzle board inside a custom Android View, and every onDraw call
 * is one animation frame that advances the counters for swapping, clearing, dropping and refilling
 * pieces. Touch events select a piece, and a drag names the neighbour to swap with.
 * swapPuzzlePieces animates that exchange and then either keeps it and calls detectAllMatches, or
 * hands it to undoSwapPuzzlePieces to animate it back. detectAllMatches scores runs of three or
 * more and marks their cells with type 11; fillHoles then moves those cells up their columns and
 * renewEmptyPuzzlePieces gives them new random types that drop in. Ten one-shot timers re-run
 * detection for cascades, and a detection that finds nothing reopens input, checks for remaining
 * moves, and ends the game when the move count is zero or below, posting the score to a
 * leaderboard web service through Volley. initializeGame, which onDraw calls on the first measured
 * frame, must run before startGame builds the board.
 */
package com.valvazo.Autowash.utilities.puzzlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.fragments.PuzzleGameMainFragment;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all game state in package-private fields and passes itself to the constructors of the
 * piece, tile and animation objects. Board arrays are indexed [first][second]: the first index
 * picks the screen column (x grows with it) and the second the screen row (y grows with it),
 * whatever the loop variable is called in each method.
 */
public class GameView extends View {
    Typeface textFont;
    Paint textPaint;

    /**
     * Side of one square cell in pixels: the measured view width divided by 9.5 and truncated.
     * Every board coordinate, bitmap size and speed derives from it; for example, a width of 1080
     * gives 113.
     */
    int puzzlePieceWidth;
    /**
     * Both are set to 9 by initializeGame. The arrays are allocated 9 by 9 in the constructor,
     * tileMap is 9 by 9 and several methods hard-code 9, so these must stay 9.
     */
    int totalRows;
    int totalColumns;
    /**
     * Current pieces, indexed [first][second]. swapPuzzlePieces exchanges whole objects between
     * two cells, while fillHoles, renewEmptyPuzzlePieces and reshufflePuzzleBoard change only the
     * type and bitmaps of the objects in place, so their x and y stay on their cells.
     */
    PuzzlePiece[][] puzzlePieces;
    /**
     * Background tile per cell, built once per game in createPuzzlePiecesTiles. fillHoles reads
     * their isVisible value to decide whether a cleared cell may move into the cell above.
     */
    PuzzleGameTile[][] puzzleGameTiles;
    /**
     * Copies of the board used only for the drop animation. detectAllMatches copies positions and
     * bitmaps into them and marks which must move, and drawPuzzlePieces draws them instead of
     * puzzlePieces for nine frames.
     */
    FallingPuzzlePiece[][] fallingPuzzlePieces;
    /**
     * Raw finger position at ACTION_DOWN; ACTION_MOVE measures the drag distance from it.
     */
    float fingerTouchStartX;
    float fingerTouchStartY;
    /**
     * Screen positions of the two cells, captured when the touch starts and when the swap is
     * accepted. swapPuzzlePieces and undoSwapPuzzlePieces write them back so pieces end exactly on
     * their cells, whatever rounding the per-frame steps left.
     */
    float startTouchCellX;
    float startTouchCellY;
    float finishTouchCellX;
    float finishTouchCellY;
    /**
     * Per-frame step, computed as puzzlePieceWidth / 9 in integer arithmetic. For example, 113 / 9
     * = 12, so nine frames cover 108 of 113 pixels, and the final snap to the stored cell
     * positions closes the gap.
     */
    float xSpeed;
    float ySpeed;
    /**
     * Cell indices of the drag. The Row fields hold the first array index and the Column fields
     * the second, as the arrays are accessed. -1 marks no cell; detectAllMatches and the end of an
     * undo set it, and ACTION_MOVE ignores a negative start.
     */
    int startTouchCellRowIndex;
    int startTouchCellColumnIndex;
    int finishTouchCellRowIndex;
    int finishTouchCellColumnIndex;
    /**
     * Frames elapsed in the swap and undo-swap animations. Each animation runs nine update frames
     * and finishes on the tenth call.
     */
    int swapAnimationFrameCount;
    int undoSwapAnimationFrameCount;
    /**
     * While either flag is true, the matching method moves the pieces one step per frame.
     * swapAnimationInProgress also stops ACTION_UP from clearing the selection in the middle of a
     * swap.
     */
    boolean swapAnimationInProgress;
    boolean undoSwapAnimationInProgress;
    /**
     * Counts the 15-frame wait before fillHoles rearranges the board.
     */
    int fillHolesFrameCount;
    /**
     * Delays the refill, although its threshold of 1 lets the refill run on the first frame after
     * it is requested.
     */
    int renewEmptyPuzzlePiecesFrameCount;
    /**
     * Counts the nine frames of the drop animation in drawPuzzlePieces.
     */
    int animateFallingPuzzlePiecesFrameCount;
    /**
     * Armed by every detectAllMatches call; drawPuzzlePieces counts 15 frames on it and then
     * switches animateFallingPuzzlePieces on.
     */
    int fallingPuzzlePiecesTriggerFlagCount = 0;
    boolean fallingPuzzlePiecesTriggerFlag = false;
    boolean animateFallingPuzzlePieces = false;
    boolean fillHoles = false;
    /**
     * Starts true, so the first frame after startGame runs renewEmptyPuzzlePieces once, which
     * finds no type 11 cells on a new board. While it is true, renewEmptyPiecesOrDetectMatches
     * skips all timer counting for that frame.
     */
    boolean renewEmptyPuzzlePieces = true;
    boolean isGameOver;
    /**
     * Set by identifyIfMovesPossible when no adjacent swap can form a chain. onDraw then shows a
     * message for 50 frames with input blocked, and then reshuffles.
     */
    boolean noMoreMovesPossible = false;
    int noMoreMovesPossibleFrameCount = 0;

    /**
     * Arms a 15-frame delay in onDraw, after which isDisplayBlocked is cleared. It is set when a
     * detection finds no chain and when an undo swap ends, so input returns only once the board
     * has come to rest.
     */
    boolean isDisplayBlockedTrigger = false;
    int isDisplayBlockedTriggerFrameCount = 0;

    /**
     * Set to 1 by checkGameCompletion when moves run out, and to 0 by startGame.
     */
    int gameOverStatus;
    /**
     * Remaining moves: copied from the fragment by startGame and reduced by one for each kept
     * swap.
     */
    int moveCount;
    /**
     * Multiplies each chain's score. A detection that finds nothing resets it to 1, and each
     * detection that finds a chain raises it by 1. So the first detection after a move uses 1, the
     * cascade after it 2, and so on.
     */
    int comboMultiplier;
    int score;
    /**
     * Upper bound of the random type picks (1 to this value); startGame copies it from the
     * fragment. puzzlePiecesCodeValues holds only keys 1 to 6, so values above 6 would give null
     * bitmaps.
     */
    int uniquePuzzlePieceCount;
    /**
     * Receives sound requests, the splash and summary screens and the leaderboard statistics. It
     * must be non-null before the first initialized frame, because onDraw calls it then.
     */
    public PuzzleGameMainFragment puzzleGameFragment;
    int moveDirection = 0; // 0 = No Move Yet, 1 = Swap along first index, 2 = Swap along second index

    /**
     * Set by initializeGame. Until then onDraw only tries to initialize, and touch events are
     * ignored.
     */
    public boolean isInitialized = false;
    /**
     * Input gate: while it is true, ACTION_DOWN and ACTION_MOVE do nothing. It starts true and is
     * cleared by startGame and by the 15-frame trigger in onDraw; swaps, undos, reshuffles and the
     * no-moves message set it.
     */
    boolean isDisplayBlocked = true;
    boolean isGameStarted = false;
    boolean splashScreenDisplayed = false;
    /**
     * True while a piece is held. ACTION_MOVE starts a swap only while it is true, and a second
     * ACTION_DOWN clears the selection instead of making a new one.
     */
    boolean onePuzzlePieceIsSelected;

    /**
     * Six piece images, replaced by scaled copies in scaleBitmaps; image n is used for piece type
     * n.
     */
    Bitmap bitmapPuzzlePiece1;
    Bitmap bitmapPuzzlePiece2;
    Bitmap bitmapPuzzlePiece3;
    Bitmap bitmapPuzzlePiece4;
    Bitmap bitmapPuzzlePiece5;
    Bitmap bitmapPuzzlePiece6;
    Bitmap bitmapTile;
    Bitmap bitmapGameTitle;
    Bitmap bitmapBackground;

    /**
     * Tile variants. The empty tile stands in for gap cells and cleared cells, and the others are
     * edge pieces placed at fixed cells by createPuzzlePiecesTiles.
     */
    Bitmap bitmapEmptyTile;
    Bitmap bitmapTileLeftTop;
    Bitmap bitmapTileRightTop;
    Bitmap bitmapTileLeftBottom;
    Bitmap bitmapTileRightBottom;
    Bitmap bitmapTileMiddleBottom;
    Bitmap bitmapTileMiddleTop;
    Bitmap bitmapTileMiddleLeft;
    Bitmap bitmapTileMiddleRight;

    /**
     * Score labels in flight. drawAnimatedChainScores updates each one every frame and drops it
     * after 24 of its own frames.
     */
    List<AnimatedChainScore> animatedChainScores;
    /**
     * Drop-in pieces created by renewEmptyPuzzlePieces and reshufflePuzzleBoard. Each is removed
     * after nine of its frames, which also lets every board piece display again.
     */
    List<NewFallingPuzzlePiece> newFallingPuzzlePieces;

    /**
     * Parallel lists of the first and second index of every cell claimed by a chain in the current
     * detection; entry i of both lists together names one cell.
     */
    List<Integer> chainColumnIndices;
    List<Integer> chainRowIndices;

    /**
     * Up to four chains per direction per detection. Slot k holds the chain's length and the label
     * position of its last cell. detectAllMatches allocates fresh zeroed arrays on every call.
     */
    int[] horizontalChainLengths;
    int[] horizontalAnimatedChainScoreX;
    int[] horizontalAnimatedChainScoreY;
    int[] verticalChainLengths;
    int[] verticalAnimatedChainScoreX;
    int[] verticalAnimatedChainScoreY;
    /**
     * Mark which of the four slots already hold a finished chain, so the next run found fills the
     * next free slot. They are reset between the two direction passes.
     */
    boolean chain1Done;
    boolean chain2Done;
    boolean chain3Done;
    boolean chain4Done;
    /**
     * Set when any run is found in the current detection; detectAllMatches then plays sound 3 and
     * raises comboMultiplier.
     */
    boolean matchSound;

    /**
     * Maps piece types 1 to 6 to the scaled piece bitmaps. scaleBitmaps fills it, and it is read
     * wherever a new type is picked.
     */
    Map<Integer, Bitmap> puzzlePiecesCodeValues;
    /**
     * Sixteen frames per type: slots 0 to 14 hold the piece at decreasing fractions of the cell
     * size, and slot 15 holds the empty tile at full size.
     */
    Bitmap bitmapPuzzlePiece1Shrink[];
    Bitmap bitmapPuzzlePiece2Shrink[];
    Bitmap bitmapPuzzlePiece3Shrink[];
    Bitmap bitmapPuzzlePiece4Shrink[];
    Bitmap bitmapPuzzlePiece5Shrink[];
    Bitmap bitmapPuzzlePiece6Shrink[];
    /**
     * Maps types 1 to 6 to their sixteen-frame arrays; pieces keep the array as bitmapShrink.
     */
    Map<Integer, Bitmap[]> puzzlePiecesShrinkCodeValues;

    /**
     * 1 marks a playable cell and 0 a gap. It is read as tileMap[second][first], so each line
     * written in the constructor is one screen row, top row first. Gap cells get type 0 and the
     * empty tile.
     */
    int[][] tileMap;

    /**
     * Ten one-shot cascade timers. WasInvoked marks a slot used since the last kept swap or the
     * last no-moves check. fillHoles arms the first unused slot, so at most ten cascade detections
     * follow one move.
     */
    boolean timer1WasInvoked;
    boolean timer2WasInvoked;
    boolean timer3WasInvoked;
    boolean timer4WasInvoked;
    boolean timer5WasInvoked;
    boolean timer6WasInvoked;
    boolean timer7WasInvoked;
    boolean timer8WasInvoked;
    boolean timer9WasInvoked;
    boolean timer10WasInvoked;

    /**
     * True while a slot is counting. renewEmptyPiecesOrDetectMatches clears it after 15 frames and
     * runs detectAllMatches.
     */
    boolean timer1Flag;
    boolean timer2Flag;
    boolean timer3Flag;
    boolean timer4Flag;
    boolean timer5Flag;
    boolean timer6Flag;
    boolean timer7Flag;
    boolean timer8Flag;
    boolean timer9Flag;
    boolean timer10Flag;

    /**
     * Frames counted by each armed slot; fillHoles resets the count when it arms the slot.
     */
    int timer1FrameCount;
    int timer2FrameCount;
    int timer3FrameCount;
    int timer4FrameCount;
    int timer5FrameCount;
    int timer6FrameCount;
    int timer7FrameCount;
    int timer8FrameCount;
    int timer9FrameCount;
    int timer10FrameCount;

    /**
     * Layout constructor. It leaves puzzleGameFragment null, so the public field must be set
     * before the view draws an initialized frame.
     */
    public GameView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * Allocates the 9 by 9 arrays and the lists but creates no pieces. Cells are filled in
     * createPuzzlePiecesTiles once initializeGame has measured the view and startGame runs.
     */
    public GameView(Context context, AttributeSet attrs,
                    PuzzleGameMainFragment puzzleGameFragment) {
        super(context, attrs);
        // Array sizes. totalRows and totalColumns are set separately to 9 in initializeGame and
        // must agree with these.
        int[] dimensions = { 9, 9 };
        puzzlePieces = new PuzzlePiece[dimensions[0]][dimensions[1]];
        puzzleGameTiles = new PuzzleGameTile[dimensions[0]][dimensions[1]];
        fallingPuzzlePieces = new FallingPuzzlePiece[dimensions[0]][dimensions[1]];
        animatedChainScores = new ArrayList<AnimatedChainScore>();
        newFallingPuzzlePieces = new ArrayList<NewFallingPuzzlePiece>();
        chainColumnIndices = new ArrayList<Integer>();
        chainRowIndices = new ArrayList<Integer>();
        horizontalChainLengths = new int[4];
        horizontalAnimatedChainScoreX = new int[4];
        horizontalAnimatedChainScoreY = new int[4];
        verticalChainLengths = new int[4];
        verticalAnimatedChainScoreX = new int[4];
        verticalAnimatedChainScoreY = new int[4];
        chain1Done = false;
        chain2Done = false;
        chain3Done = false;
        chain4Done = false;
        matchSound = false;
        puzzlePiecesCodeValues = new HashMap<Integer, Bitmap>();
        bitmapPuzzlePiece1Shrink = new Bitmap[16];
        bitmapPuzzlePiece2Shrink = new Bitmap[16];
        bitmapPuzzlePiece3Shrink = new Bitmap[16];
        bitmapPuzzlePiece4Shrink = new Bitmap[16];
        bitmapPuzzlePiece5Shrink = new Bitmap[16];
        bitmapPuzzlePiece6Shrink = new Bitmap[16];
        puzzlePiecesShrinkCodeValues = new HashMap<Integer, Bitmap[]>();
        // Gap cells lie at the four corners, at the middle three cells of the top and bottom rows,
        // and at the two outer cells on each side of the middle row. createPuzzlePiecesTiles
        // places edge tiles at fixed cells that follow this outline, so changing the map also
        // needs changes there.
        tileMap = new int[][] {

                { 0, 1, 1, 0, 0, 0, 1, 1, 0 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 0, 0, 1, 1, 1, 1, 1, 0, 0 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                { 0, 1, 1, 0, 0, 0, 1, 1, 0 },
        };
        timer1WasInvoked = false;
        timer2WasInvoked = false;
        timer3WasInvoked = false;
        timer4WasInvoked = false;
        timer5WasInvoked = false;
        timer6WasInvoked = false;
        timer7WasInvoked = false;
        timer8WasInvoked = false;
        timer9WasInvoked = false;
        timer10WasInvoked = false;
        timer1Flag = false;
        timer2Flag = false;
        timer3Flag = false;
        timer4Flag = false;
        timer5Flag = false;
        timer6Flag = false;
        timer7Flag = false;
        timer8Flag = false;
        timer9Flag = false;
        timer10Flag = false;
        this.puzzleGameFragment = puzzleGameFragment;
        // Asks Android to render this view through a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Turns a press on a piece into a selection, and a drag past a threshold into a swap with the
     * neighbour in that direction. It is synchronized on the view, as onDraw is, so touch handling
     * and a frame's state updates never interleave. It returns true for every action so the view
     * keeps receiving the rest of the gesture.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Also locks the event object; the lock on this view is what keeps onDraw out.
        synchronized (event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    Log.i("INFO", "Touch Event: ACTION_MOVE");
                    // A drag counts only after initialization, before game over and while input is
                    // open. A started swap blocks input, so one drag triggers at most one swap.
                    if (isInitialized == true) {
                        if (!isGameOver) {
                            if (isDisplayBlocked == false) {
                                // A negative start index means the press hit no selectable piece
                                // or the selection was dropped.
                                if (startTouchCellRowIndex >= 0
                                        && startTouchCellColumnIndex >= 0) {
                                    char move = 'x';
                                    // The horizontal thresholds are tested first, so a diagonal
                                    // drag past both counts as sideways. For example, a 1080 by
                                    // 1920 view needs 108 pixels across, or about 134 pixels up or
                                    // down.
                                    if (event.getX() >= fingerTouchStartX
                                            + (0.10 * getMeasuredWidth())) {
                                        move = 'a';
                                    } else if (event.getX() <= fingerTouchStartX
                                            - (0.10 * getMeasuredWidth())) {
                                        move = 'd';
                                    } else if (event.getY() <= fingerTouchStartY
                                            - (0.07 * getMeasuredHeight())) {
                                        move = 'w';
                                    } else if (event.getY() >= fingerTouchStartY
                                            + (0.07 * getMeasuredHeight())) {
                                        move = 's';
                                    }
                                    // 'a' and 'd' step along the first index (right and left on
                                    // screen); 'w' and 's' step along the second index (up and
                                    // down).
                                    if (move != 'x') {
                                        if (move == 's') {
                                            finishTouchCellRowIndex = startTouchCellRowIndex;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex + 1;
                                        } else if (move == 'w') {
                                            finishTouchCellRowIndex = startTouchCellRowIndex;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex - 1;
                                        } else if (move == 'a') {
                                            finishTouchCellRowIndex = startTouchCellRowIndex + 1;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
                                        } else if (move == 'd') {
                                            finishTouchCellRowIndex = startTouchCellRowIndex - 1;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
                                        }

                                        // Target must lie on the grid; otherwise the else branch
                                        // below drops the selection.
                                        if (finishTouchCellRowIndex >= 0
                                                && finishTouchCellRowIndex < totalRows
                                                && finishTouchCellColumnIndex >= 0
                                                && finishTouchCellColumnIndex < totalColumns) {

                                            // Gap cells (0), cleared cells (11) and type 90 cannot
                                            // be swapped into. The selection is dropped, and break
                                            // leaves the switch.
                                            if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 0
                                                    || puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 11
                                                    || puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 90) {
                                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                                onePuzzlePieceIsSelected = false;
                                                break;
                                            }

                                            // The target's isSelected flag, set below, stops a
                                            // later MOVE event of the same drag from starting a
                                            // second swap.
                                            if (onePuzzlePieceIsSelected == true) {
                                                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected == false) {

                                                    // Sets opposite letters on the two pieces so the
                                                    // update frames carry each toward the other's cell.
                                                    // moveDirection 1 or 2 records the axis, which
                                                    // detectAllMatches uses to pick the scan order.
                                                    // Example: a target one step lower on the first
                                                    // index gives the start piece 'a' and the target
                                                    // 'd'.
                                                    if (startTouchCellRowIndex == finishTouchCellRowIndex + 1
                                                            && startTouchCellColumnIndex == finishTouchCellColumnIndex) {
                                                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
                                                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
                                                        moveDirection = 1;
                                                    }

                                                    if (startTouchCellRowIndex == finishTouchCellRowIndex - 1
                                                            && startTouchCellColumnIndex == finishTouchCellColumnIndex) {
                                                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
                                                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
                                                        moveDirection = 1;
                                                    }

                                                    if (startTouchCellRowIndex == finishTouchCellRowIndex
                                                            && startTouchCellColumnIndex - 1 == finishTouchCellColumnIndex) {
                                                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
                                                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
                                                        moveDirection = 2;
                                                    }

                                                    if (startTouchCellRowIndex == finishTouchCellRowIndex
                                                            && startTouchCellColumnIndex + 1 == finishTouchCellColumnIndex) {
                                                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
                                                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
                                                        moveDirection = 2;
                                                    }
                                                    // The target's position is stored for the snap at
                                                    // the end of the swap. Blocking input and setting
                                                    // swapAnimationInProgress hand control to
                                                    // swapPuzzlePieces on the following frames.
                                                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = true;
                                                    finishTouchCellX = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x;
                                                    finishTouchCellY = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y;
                                                    puzzleGameFragment.playSound(1);
                                                    isDisplayBlocked = true;
                                                    swapAnimationInProgress = true;
                                                }
                                            }
                                        } else {
                                            // The drag points outside the grid: the selection is
                                            // dropped and no swap starts.
                                            puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                            onePuzzlePieceIsSelected = false;
                                        }
                                    }
                                }
                            } // if (isDisplayBlocked == false)

                        } // if (isGameOver == false)

                    } // if (isInitialized == true)
                    break;
                // Selects the piece that reports a hit for the press point, skipping gaps and
                // cleared cells. A press while a piece is already selected clears the selection
                // instead of moving it, so a new selection needs a fresh press.
                case MotionEvent.ACTION_DOWN:
                    Log.i("INFO", "Touch Event: ACTION_DOWN");
                    if (isInitialized == true) {
                        if (!isGameOver) {
                            if (isDisplayBlocked == false) {
                                fingerTouchStartX = event.getX();
                                fingerTouchStartY = event.getY();

                                // Asks each piece whether the press point falls inside it.
                                for (int row = 0; row < totalRows; row++) {
                                    for (int col = 0; col < totalColumns; col++) {
                                        if (puzzlePieces[row][col].onTouch(event
                                                .getX(), event.getY())) {
                                            if (puzzlePieces[row][col].puzzlePieceType == 0
                                                    || puzzlePieces[row][col].puzzlePieceType == 11) {
                                                continue;
                                            }
                                            // A second press while one piece is held cancels the
                                            // selection rather than choosing another piece.
                                            if (onePuzzlePieceIsSelected == true) {
                                                Log.i("INFO",
                                                        "Second Finger Touched Down");
                                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                                startTouchCellRowIndex = -1;
                                                startTouchCellColumnIndex = -1;
                                                onePuzzlePieceIsSelected = false;
                                            } else {
                                                Log.i("INFO",
                                                        "Finger Touched Down on PuzzlePiece ["
                                                                + row
                                                                + ", "
                                                                + col
                                                                + "]");
                                                // The start cell's screen position is kept for
                                                // snapping the piece back once the swap or undo
                                                // ends.
                                                puzzlePieces[row][col].isSelected = true;
                                                startTouchCellRowIndex = row;
                                                startTouchCellColumnIndex = col;
                                                startTouchCellX = puzzlePieces[row][col].x;
                                                startTouchCellY = puzzlePieces[row][col].y;
                                                onePuzzlePieceIsSelected = true;
                                            }
                                            // Leaves only the inner loop; the outer loop goes on
                                            // through the remaining first-index values.
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // After game over, presses are only logged.
                            Log.i("INFO", "Game Over... Screen Touched at X ["
                                    + event.getX() + "], Y [" + event.getY()
                                    + "]");
                        }
                    }
                    break;
                // Lifting the finger without a swap drops the selection and resets the start
                // indices. During a swap the selection is left alone, and swapPuzzlePieces clears
                // it when its animation ends.
                case MotionEvent.ACTION_UP:
                    Log.i("INFO", "Touch Event: ACTION_UP");
                    if (isInitialized == true) {
                        if (!isGameOver) {
                            if (onePuzzlePieceIsSelected == true) {
                                if (swapAnimationInProgress == false) {
                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                    startTouchCellRowIndex = -1;
                                    startTouchCellColumnIndex = -1;
                                    onePuzzlePieceIsSelected = false;
                                }
                            }
                        }
                    } // if (isInitialized == true)
                    break;
            }

            return true;
        }
    }

    /**
     * Draws one frame and advances all game state by one step. Every frame count in this class
     * counts onDraw calls, so the animation pace follows the redraw rate. The first call with a
     * non-zero size initializes the game and draws nothing else.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        // initializeGame needs the measured width and height, which are zero before layout.
        if (!isInitialized) {
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                initializeGame();
            }
        } else {
            // The background was scaled to the full view size, so drawing it at the origin covers
            // the previous frame.
            canvas.drawBitmap(bitmapBackground, 0, 0, null);

            if (isGameStarted == true) {
                if (!isGameOver) {

                    // The pieces are drawn before the swap, undo and fillHoles steps change them,
                    // so those changes show on the next frame. New falling pieces and score labels
                    // are drawn over the board.
                    drawGameLogoTitle(canvas);
                    updateScoreMoves(canvas);
                    drawPuzzlePieces(canvas);
                    swapPuzzlePieces();
                    undoSwapPuzzlePieces();
                    fillHoles();

                    // After a detection finds nothing or an undo ends, input waits 15 frames, then
                    // reopens, and the board is checked for any remaining move.
                    if (isDisplayBlockedTrigger == true) {
                        isDisplayBlockedTriggerFrameCount++;
                        if (isDisplayBlockedTriggerFrameCount >= 15) {
                            isDisplayBlocked = false;
                            isDisplayBlockedTrigger = false;
                            isDisplayBlockedTriggerFrameCount = 0;
                            identifyIfMovesPossible();
                        }
                    }

                    drawNewFallingPuzzlePieces(canvas);

                    drawAnimatedChainScores(canvas);

                    // Renew Empty Puzzle Pieces or Detect Matches
                    renewEmptyPiecesOrDetectMatches();

                    // The message is shown each frame for 50 frames with input blocked;
                    // reshufflePuzzleBoard then gives every playable cell a new type.
                    if (noMoreMovesPossible == true) {
                        // Roughly centres a 275 dp by 22 dp block of text. For example, width 1080
                        // at density 3 gives x = (1080 - 825) / 2 = 127.5.
                        canvas.drawText(
                                "No More Moves Possible...",
                                (float) ((double) (getMeasuredWidth() - 275 * getDisplayDensity()) * 0.5f),
                                (float) ((double) (getMeasuredHeight() - 22 * getDisplayDensity()) * 0.5f),
                                textPaint);
                        isDisplayBlocked = true;
                        noMoreMovesPossibleFrameCount++;
                        if (noMoreMovesPossibleFrameCount >= 50) {
                            noMoreMovesPossible = false;
                            reshufflePuzzleBoard();
                        }
                    }

                } // if (isGameOver == false)
                else {
                    // Game Over
                    if (isDisplayBlockedTrigger == true) {
                        // After game over only the unblock delay keeps counting; the board is
                        // drawn still, with no swap, fill or detection steps.
                        isDisplayBlockedTriggerFrameCount++;
                        if (isDisplayBlockedTriggerFrameCount >= 15) {
                            isDisplayBlocked = false;
                            isDisplayBlockedTrigger = false;
                            isDisplayBlockedTriggerFrameCount = 0;
                        }
                    }

                    drawGameLogoTitle(canvas);
                    updateScoreMoves(canvas);
                    drawPuzzlePieces(canvas);
                }
            }

            // Runs once, on the first initialized frame, even before startGame has run.
            if (splashScreenDisplayed == false) {
                puzzleGameFragment.displaySplashScreen();
                splashScreenDisplayed = true;
            }
        }
    }

    /**
     * Sizes the cells from the measured width, loads and scales every bitmap, and sets up the text
     * paint. Only onDraw calls it, and only once the view has a size, because scaleBitmaps needs
     * both width and height. startGame later overrides some of the counters set here.
     */
    public void initializeGame() {
        Log.i("INFO", "Initialize Game...");
        // Nine cells plus half a cell of margin span the width: 1080 / 9.5 = 113.68, truncated to
        // 113.
        int gridWidth = (int) (getMeasuredWidth() / 9.5d);
        puzzlePieceWidth = gridWidth;
        // Integer division happens before the float conversion: 113 / 9 = 12.0.
        xSpeed = (puzzlePieceWidth / 9);
        ySpeed = (puzzlePieceWidth / 9);
        totalColumns = 9;
        totalRows = 9;
        // Placeholder until startGame copies the fragment's value.
        uniquePuzzlePieceCount = 6;
        moveCount = 0;
        score = 0;
        comboMultiplier = 1;
        // setBitmaps must run first, because scaleBitmaps replaces the loaded bitmaps with scaled
        // copies.
        setBitmaps();
        scaleBitmaps();

        textFont = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/Giddl.ttf");
        textPaint = new Paint();
        textPaint.setTypeface(textFont);
        // 22 dp converted to pixels, for example 66 at density 3.
        textPaint.setTextSize(22 * getDisplayDensity());
        textPaint.setColor(Color.WHITE);
        // A black shadow blurred 15 px and offset 3 px right and 6 px down, so the white text
        // stays legible over the background.
        textPaint.setShadowLayer(15.0f, 3.0f, 6.0f, Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);

        onePuzzlePieceIsSelected = false;
        isInitialized = true;
        System.gc();
    }

    /**
     * Looks up the background, title and six piece images in the shared bitmap cache, by URLs read
     * from the "styles" object of the app content; they must already be in that cache for
     * scaleBitmaps to work. The board tiles come from bundled drawable resources.
     */
    public void setBitmaps() {
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString(
                        "puzzleGamePiece6RetinaImageUrl");
        bitmapBackground = AppManager.getInstance().bitmapCache
                .get(puzzleGameBackgroundImageUrl);
        bitmapGameTitle = AppManager.getInstance().bitmapCache
                .get(puzzleGameTitleImageUrl);
        bitmapPuzzlePiece1 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece1RetinaImageUrl);
        bitmapPuzzlePiece2 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece2RetinaImageUrl);
        bitmapPuzzlePiece3 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece3RetinaImageUrl);
        bitmapPuzzlePiece4 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece4RetinaImageUrl);
        bitmapPuzzlePiece5 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece5RetinaImageUrl);
        bitmapPuzzlePiece6 = AppManager.getInstance().bitmapCache
                .get(puzzleGamePiece6RetinaImageUrl);
        bitmapTile = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile);
        bitmapEmptyTile = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_empty);
        bitmapTileLeftBottom = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_left_bottom);
        bitmapTileLeftTop = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_left_top);
        bitmapTileRightBottom = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_right_bottom);
        bitmapTileRightTop = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_right_top);
        bitmapTileMiddleBottom = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_middle_bottom);
        bitmapTileMiddleLeft = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_middle_left);
        bitmapTileMiddleRight = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_middle_right);
        bitmapTileMiddleTop = BitmapFactory.decodeResource(getResources(),
                R.drawable.backtile_middle_top);
    }

    /**
     * Resizes every image to the cell size, and the background to the view size, without
     * filtering. It then builds the shrink frames from the already scaled pieces and fills both
     * type maps.
     */
    public void scaleBitmaps() {
        bitmapPuzzlePiece1 = Bitmap.createScaledBitmap(bitmapPuzzlePiece1,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece2 = Bitmap.createScaledBitmap(bitmapPuzzlePiece2,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece3 = Bitmap.createScaledBitmap(bitmapPuzzlePiece3,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece4 = Bitmap.createScaledBitmap(bitmapPuzzlePiece4,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece5 = Bitmap.createScaledBitmap(bitmapPuzzlePiece5,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece6 = Bitmap.createScaledBitmap(bitmapPuzzlePiece6,
                puzzlePieceWidth, puzzlePieceWidth, false);
        // Keys 1 to 6 match the values getRandomNumber(1, uniquePuzzlePieceCount) can return when
        // that count is 6.
        puzzlePiecesCodeValues.clear();
        puzzlePiecesCodeValues.put(1, bitmapPuzzlePiece1);
        puzzlePiecesCodeValues.put(2, bitmapPuzzlePiece2);
        puzzlePiecesCodeValues.put(3, bitmapPuzzlePiece3);
        puzzlePiecesCodeValues.put(4, bitmapPuzzlePiece4);
        puzzlePiecesCodeValues.put(5, bitmapPuzzlePiece5);
        puzzlePiecesCodeValues.put(6, bitmapPuzzlePiece6);

        bitmapEmptyTile = Bitmap.createScaledBitmap(bitmapEmptyTile,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTile = Bitmap.createScaledBitmap(bitmapTile, puzzlePieceWidth,
                puzzlePieceWidth, false);
        bitmapTileLeftBottom = Bitmap.createScaledBitmap(bitmapTileLeftBottom,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileLeftTop = Bitmap.createScaledBitmap(bitmapTileLeftTop,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileRightBottom = Bitmap.createScaledBitmap(bitmapTileRightBottom,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileRightTop = Bitmap.createScaledBitmap(bitmapTileRightTop,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileMiddleBottom = Bitmap.createScaledBitmap(
                bitmapTileMiddleBottom, puzzlePieceWidth, puzzlePieceWidth,
                false);
        bitmapTileMiddleLeft = Bitmap.createScaledBitmap(bitmapTileMiddleLeft,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileMiddleRight = Bitmap.createScaledBitmap(bitmapTileMiddleRight,
                puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileMiddleTop = Bitmap.createScaledBitmap(bitmapTileMiddleTop,
                puzzlePieceWidth, puzzlePieceWidth, false);

        // Stretched to the exact view size, ignoring its aspect ratio.
        bitmapBackground = Bitmap.createScaledBitmap(bitmapBackground,
                getMeasuredWidth(), getMeasuredHeight(), false);

        // Frame k for k = 0 to 10 is (0.93 - 0.07k) of the cell, followed by 0.14, 0.07, 0.05 and
        // 0.02. For 113 px cells that gives 105, 97, 89, 81, and so on down to 2 px. Sizes are
        // truncated and createScaledBitmap rejects a zero size, so the 0.02 frame needs a cell
        // width of at least 50 px.
        bitmapPuzzlePiece1Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece1Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece1Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece1Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece1Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece1Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece1Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece1Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece1Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece1Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece1Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece1Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece1Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece1Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece1Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        // The last frame is the empty tile at full cell size, made again for each type.
        bitmapPuzzlePiece1Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece2Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece2Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece2Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece2Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece2Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece2Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece2Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece2Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece2Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece2Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece2Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece2Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece2Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece2Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece2Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece2Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece3Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece3Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece3Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece3Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece3Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece3Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece3Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece3Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece3Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece3Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece3Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece3Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece3Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece3Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece3Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece3Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece4Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece4Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece4Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece4Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece4Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece4Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece4Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece4Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece4Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece4Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece4Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece4Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece4Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece4Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece4Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece4Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece5Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece5Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece5Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece5Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece5Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece5Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece5Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece5Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece5Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece5Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece5Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece5Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece5Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece5Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece5Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece5Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);

        bitmapPuzzlePiece6Shrink[0] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece6Shrink[1] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece6Shrink[2] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece6Shrink[3] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece6Shrink[4] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece6Shrink[5] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece6Shrink[6] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece6Shrink[7] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece6Shrink[8] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece6Shrink[9] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece6Shrink[10] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece6Shrink[11] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece6Shrink[12] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece6Shrink[13] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece6Shrink[14] = Bitmap.createScaledBitmap(
                bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece6Shrink[15] = Bitmap.createScaledBitmap(
                bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        // Keys 1 to 6 line up with puzzlePiecesCodeValues, so one type picks both the still bitmap
        // and its shrink frames.
        puzzlePiecesShrinkCodeValues.clear();
        puzzlePiecesShrinkCodeValues.put(1, bitmapPuzzlePiece1Shrink);
        puzzlePiecesShrinkCodeValues.put(2, bitmapPuzzlePiece2Shrink);
        puzzlePiecesShrinkCodeValues.put(3, bitmapPuzzlePiece3Shrink);
        puzzlePiecesShrinkCodeValues.put(4, bitmapPuzzlePiece4Shrink);
        puzzlePiecesShrinkCodeValues.put(5, bitmapPuzzlePiece5Shrink);
        puzzlePiecesShrinkCodeValues.put(6, bitmapPuzzlePiece6Shrink);
    }

    /**
     * Reads the type count and move allowance from the fragment, builds a fresh board and opens it
     * for input. initializeGame must already have run, so that sizes and bitmaps exist; resetGame
     * calls this after clearing the previous game.
     */
    public synchronized void startGame() {
        Log.i("INFO", "Start Game");
        uniquePuzzlePieceCount = puzzleGameFragment.uniquePuzzlePieceCount;
        moveCount = puzzleGameFragment.moves;
        score = 0;
        // startGame is synchronized like onDraw, so no frame sees a half-built board.
        createPuzzlePiecesTiles();
        isGameOver = false;
        isDisplayBlocked = false;
        gameOverStatus = 0;
        isGameStarted = true;
    }

    /**
     * Creates the piece, falling copy and tile objects for every cell, with random types that
     * never begin as three equal in a line along either index.
     */
    public void createPuzzlePiecesTiles() {
        Log.i("INFO", "Create Puzzle Pieces/Tiles");
        Bitmap bitmapPuzzlePiece = null;
        int puzzlePieceType = 0;
        Bitmap[] bitmapPuzzlePieceShrink = null;
        for (int col = 0; col < totalColumns; col++) {
            for (int row = 0; row < totalRows; row++) {
                // Example with 113 px cells: first index 2 gives x = 226 + 30.51 = 256.51, and
                // second index 0 gives y = (int) 457.65 = 457, the board top, 4.05 cells down the
                // view.
                float pieceX = (float) (col * puzzlePieceWidth + 0.27 * puzzlePieceWidth);
                float pieceY = (int) (row * puzzlePieceWidth + 0.45 * (totalRows * puzzlePieceWidth));
                // Repeats the pick while it would equal both previous cells along the first index,
                // or both along the second. Only cells already built in this pass are read,
                // because the first index is the outer loop. Gap neighbours hold type 0, which a
                // pick of 1 or more never equals.
                do {
                    puzzlePieceType = getRandomNumber(1,
                            uniquePuzzlePieceCount);
                } while ((col >= 2 && puzzlePieces[col - 1][row].puzzlePieceType == puzzlePieceType && puzzlePieces[col - 2][row].puzzlePieceType == puzzlePieceType)
                        || (row >= 2 && puzzlePieces[col][row - 1].puzzlePieceType == puzzlePieceType && puzzlePieces[col][row - 2].puzzlePieceType == puzzlePieceType));
                // Gap cell: type 0 and the empty tile, whatever type was picked.
                if (tileMap[row][col] == 0) {
                    bitmapPuzzlePiece = bitmapEmptyTile;
                    puzzlePieceType = 0;
                } else {
                    bitmapPuzzlePiece = puzzlePiecesCodeValues
                            .get(puzzlePieceType);
                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues
                            .get(puzzlePieceType);
                }
                // Edge tile variants sit at fixed cells that follow the notches in tileMap. For
                // example, (first 0, second 1) lies just below the gap at (0, 0), so it takes the
                // left-top tile.
                Bitmap bitmapTile = this.bitmapTile;
                if ((col == 1 && row == 0) || (col == 6 && row == 0)
                        || (col == 0 && row == 1) || (col == 0 && row == 5)) {
                    bitmapTile = bitmapTileLeftTop;
                }

                if ((col == 2 && row == 0) || (col == 7 && row == 0)
                        || (col == 8 && row == 1) || (col == 8 && row == 5)) {
                    bitmapTile = bitmapTileRightTop;
                }

                if ((col == 0 && row == 3) || (col == 0 && row == 7)
                        || (col == 1 && row == 8) || (col == 6 && row == 8)) {
                    bitmapTile = bitmapTileLeftBottom;
                }

                if ((col == 8 && row == 3) || (col == 8 && row == 7)
                        || (col == 2 && row == 8) || (col == 7 && row == 8)) {
                    bitmapTile = bitmapTileRightBottom;
                }

                // Marks cells with nothing playable below them: the bottom row, and the cells at
                // second index 7 that sit above bottom-row gaps.
                boolean isColumnBottomTile = false;
                if ((col == 0 && row == 7) || (col == 3 && row == 7)
                        || (col == 4 && row == 7) || (col == 5 && row == 7)
                        || (col == 8 && row == 7) || row == 8) {
                    isColumnBottomTile = true;
                }

                // Each falling copy starts on its cell with the same bitmap; detectAllMatches
                // refreshes its position and bitmap before each use.
                fallingPuzzlePieces[col][row] = new FallingPuzzlePiece(this,
                        pieceX, pieceY, bitmapPuzzlePiece);
                fallingPuzzlePieces[col][row].ySpeed = ySpeed;
                puzzlePieces[col][row] = new PuzzlePiece(this, pieceX, pieceY,
                        bitmapPuzzlePiece, bitmapPuzzlePieceShrink,
                        puzzlePieceType);
                puzzlePieces[col][row].realWidth = puzzlePieceWidth;
                puzzlePieces[col][row].xSpeed = xSpeed;
                puzzlePieces[col][row].ySpeed = ySpeed;
                puzzleGameTiles[col][row] = new PuzzleGameTile(this, pieceX,
                        pieceY, bitmapTile, puzzlePieceType, isColumnBottomTile);
            }
        }
        // Hints the runtime to collect the previous board's 243 objects.
        System.gc();
    }

    /**
     * Draws the tiles, then either the live pieces or, during the nine-frame drop animation, the
     * falling copies, which also advance one step per frame.
     */
    public void drawPuzzlePieces(Canvas canvas) {
        for (int col = 0; col < totalColumns; col++) {
            for (int row = 0; row < totalRows; row++) {
                puzzleGameTiles[col][row].draw(canvas);
            }
        }

        // Counts the 15 frames armed by detectAllMatches. fillHoles waits its own 15 frames, so
        // the drop animation starts at about the moment fillHoles rearranges the live board behind
        // it.
        if (fallingPuzzlePiecesTriggerFlag == true) {
            fallingPuzzlePiecesTriggerFlagCount++;
            if (fallingPuzzlePiecesTriggerFlagCount >= 15) {
                fallingPuzzlePiecesTriggerFlag = false;
                animateFallingPuzzlePieces = true;
                animateFallingPuzzlePiecesFrameCount = 0;
            }
        }
        // The live pieces stay hidden for the whole animation, so their rearrangement is seen only
        // after the falling copies have been drawn for nine frames.
        if (animateFallingPuzzlePieces == false) {
            for (int col = 0; col < totalColumns; col++) {
                for (int row = 0; row < totalRows; row++) {
                    puzzlePieces[col][row].draw(canvas);
                }
            }
        } else {
            for (int col = 0; col < totalColumns; col++) {
                for (int row = 0; row < totalRows; row++) {
                    fallingPuzzlePieces[col][row].update();
                    fallingPuzzlePieces[col][row].draw(canvas);
                }
            }

            // Ends after nine frames; detectAllMatches resets the trigger counter before the next
            // run.
            animateFallingPuzzlePiecesFrameCount++;
            if (animateFallingPuzzlePiecesFrameCount >= 9) {
                animateFallingPuzzlePieces = false;
            }
        }
    }

    /**
     * Draws the score on the left and the remaining moves right-aligned, both inset by half the
     * free width beside the board. For example, width 1080 with 113 px cells gives x = 31.5 and
     * baseline y = 406.8, just above the board top at 457.
     */
    private void updateScoreMoves(Canvas canvas) {
        float scoreMovesX = (float) (0.5 * (getMeasuredWidth() - puzzlePieceWidth * 9));
        float scoreMovesY = (float) (0.40 * totalRows * puzzlePieceWidth);

        canvas.drawText("Score: " + score, scoreMovesX, scoreMovesY,
                textPaint);

        // measureText gives the string's width, so the text's right edge lands at the same inset
        // from the view edge, 31.5 px in the example.
        String gameText = "Moves: " + moveCount;
        float textWidth = textPaint.measureText(gameText);
        canvas.drawText(gameText, getMeasuredWidth() - textWidth
                - scoreMovesX, scoreMovesY, textPaint);
    }

    /**
     * Fits the title image into the board width and 0.28 of the board height, keeping its aspect
     * ratio, and centres it across the view. Example: 113 px cells give a 1017 by 284.76 box; an
     * 800 by 400 image would be 508.5 tall at full width, so it becomes 284.76 tall and about
     * 569.5 wide, drawn from x of about 255.2.
     */
    private void drawGameLogoTitle(Canvas canvas) {
        float naturalWidth = bitmapGameTitle.getWidth();
        float naturalHeight = bitmapGameTitle.getHeight();
        float maxWidth = totalColumns * puzzlePieceWidth;
        float maxHeight = 0.28f * totalRows * puzzlePieceWidth;
        float finalWidth = maxWidth;
        float finalHeight = finalWidth * naturalHeight / naturalWidth;
        if (finalHeight > maxHeight) {
            finalHeight = maxHeight;
            finalWidth = finalHeight * naturalWidth / naturalHeight;
        }
        float offsetX = (float) (0.5 * (getMeasuredWidth() - puzzlePieceWidth * 9));
        double drawX1 = 0.5 * (getMeasuredWidth() - finalWidth);
        // The top edge reuses the side inset as a top margin, then centres the image within the
        // box height: 31.5 + 0 in the example.
        double drawY1 = offsetX + 0.5 * (maxHeight - finalHeight);

        double drawX2 = drawX1 + finalWidth;
        double drawY2 = drawY1 + finalHeight;

        canvas.drawBitmap(bitmapGameTitle, null, new Rect((int) drawX1,
                (int) drawY1, (int) drawX2, (int) drawY2), null);
    }

    /**
     * Each label counts its own frames and is dropped once it reaches 24.
     */
    private void drawAnimatedChainScores(Canvas canvas) {
        // Walks backward so that remove(i) does not shift the entries still to be visited.
        for (int i = animatedChainScores.size() - 1; i >= 0; i--) {
            animatedChainScores.get(i).update();
            animatedChainScores.get(i).draw(canvas);
            if (animatedChainScores.get(i).animationFrameCount >= 24) {
                animatedChainScores.remove(i);
            }
        }
    }

    /**
     * Updates and draws the drop-in pieces. When one has run nine frames it is removed and every
     * board piece is allowed to display again, so the live pieces reappear as the drop-ins land.
     */
    private void drawNewFallingPuzzlePieces(Canvas canvas) {
        for (int i = newFallingPuzzlePieces.size() - 1; i >= 0; i--) {
            newFallingPuzzlePieces.get(i).update();
            newFallingPuzzlePieces.get(i).draw(canvas);
            if (newFallingPuzzlePieces.get(i).animationFrameCount >= 9) {
                newFallingPuzzlePieces.remove(i);
                for (int row = 0; row < totalRows; row++) {
                    for (int col = 0; col < totalColumns; col++) {
                        // Re-enables all 81 cells, not only the one this drop-in fills.
                        puzzlePieces[row][col].isAllowedToDisplay = true;
                    }
                }
            }
        }
    }

    /**
     * Discards the board and every pending animation, timer and flag, then starts a new game
     * through startGame, which resets the score and moves.
     */
    public void resetGame() {
        Log.i("INFO", "Reset Game!");
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                puzzleGameTiles[row][col] = null;
                puzzlePieces[row][col] = null;
                fallingPuzzlePieces[row][col] = null;

            }
        }

        // Backward removal, one entry at a time, empties both lists.
        for (int i = newFallingPuzzlePieces.size() - 1; i >= 0; i--) {
            newFallingPuzzlePieces.remove(i);
        }

        for (int i = animatedChainScores.size() - 1; i >= 0; i--) {
            animatedChainScores.remove(i);
        }

        fillHolesFrameCount = 0;
        fillHoles = false;

        timer1FrameCount = 0;
        timer2FrameCount = 0;
        timer3FrameCount = 0;
        timer4FrameCount = 0;
        timer5FrameCount = 0;
        timer6FrameCount = 0;
        timer7FrameCount = 0;
        timer8FrameCount = 0;
        timer9FrameCount = 0;
        timer10FrameCount = 0;
        timer1WasInvoked = false;
        timer2WasInvoked = false;
        timer3WasInvoked = false;
        timer4WasInvoked = false;
        timer5WasInvoked = false;
        timer6WasInvoked = false;
        timer7WasInvoked = false;
        timer8WasInvoked = false;
        timer9WasInvoked = false;
        timer10WasInvoked = false;
        timer1Flag = false;
        timer2Flag = false;
        timer3Flag = false;
        timer4Flag = false;
        timer5Flag = false;
        timer6Flag = false;
        timer7Flag = false;
        timer8Flag = false;
        timer9Flag = false;
        timer10Flag = false;
        // Restored to its initial state, so the first frame of the new game runs
        // renewEmptyPuzzlePieces once.
        renewEmptyPuzzlePiecesFrameCount = 0;
        renewEmptyPuzzlePieces = true;
        isDisplayBlocked = true;
        onePuzzlePieceIsSelected = false;
        animateFallingPuzzlePiecesFrameCount = 0;
        animateFallingPuzzlePieces = false;
        fallingPuzzlePiecesTriggerFlagCount = 0;
        fallingPuzzlePiecesTriggerFlag = false;
        noMoreMovesPossible = false;
        noMoreMovesPossibleFrameCount = 0;
        // startGame recreates every cell, replacing the nulls set above.
        startGame();
        System.gc();
    }

    /**
     * Gives every playable cell a new random type in place and shows the new pieces dropping in
     * from six cells above the board. It then runs detection and fillHoles to clear any chains the
     * new layout contains; input stays blocked until a detection finds nothing.
     */
    public void reshufflePuzzleBoard() {
        Log.i("INFO",
                "Reshuffle Puzzle Board (No More Moves Possible)");
        Bitmap bitmapPuzzlePiece = null;
        Bitmap[] bitmapPuzzlePieceShrink = null;
        int puzzlePieceType = 0;
        for (int col = 0; col < totalColumns; col++) {
            for (int row = 0; row < totalRows; row++) {
                // The same avoidance of three in a row as createPuzzlePiecesTiles, reading
                // neighbours this pass has already reassigned.
                do {
                    puzzlePieceType = getRandomNumber(1,
                            uniquePuzzlePieceCount);
                } while ((col >= 2 && puzzlePieces[col - 1][row].puzzlePieceType == puzzlePieceType && puzzlePieces[col - 2][row].puzzlePieceType == puzzlePieceType)
                        || (row >= 2 && puzzlePieces[col][row - 1].puzzlePieceType == puzzlePieceType && puzzlePieces[col][row - 2].puzzlePieceType == puzzlePieceType));
                if (tileMap[row][col] == 0) {
                    bitmapPuzzlePiece = bitmapEmptyTile;
                    puzzlePieceType = 0;
                } else {
                    bitmapPuzzlePiece = puzzlePiecesCodeValues
                            .get(puzzlePieceType);
                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues
                            .get(puzzlePieceType);
                }


                // Only type and bitmaps change; the PuzzlePiece objects and their positions stay
                // in place.
                puzzlePieces[col][row].bitmap = bitmapPuzzlePiece;
                puzzlePieces[col][row].bitmapShrink = bitmapPuzzlePieceShrink;
                puzzlePieces[col][row].puzzlePieceType = puzzlePieceType;
                // Hidden until a drop-in finishes, so the new types appear only as the falling
                // pieces land.
                puzzlePieces[col][row].isAllowedToDisplay = false;
                float pieceX = (float) (col * puzzlePieceWidth + 0.27 * puzzlePieceWidth);
                // Every drop-in starts six cells above the board top, for example (int)(-678 +
                // 457.65) = -220 with 113 px cells.
                float pieceY = (int) ((-(6 * puzzlePieceWidth)) + 0.45 * (totalRows * puzzlePieceWidth));
                NewFallingPuzzlePiece newMoveCandy = new NewFallingPuzzlePiece(
                        this, pieceX, pieceY, bitmapPuzzlePiece);
                newMoveCandy.ySpeed = ySpeed;
                // Grows with the second index: 6 for the top cell up to 14 for the bottom one.
                newMoveCandy.speedMultiplier = row + 6;
                newFallingPuzzlePieces.add(newMoveCandy);
            }
        }
        // After its 15-frame wait, fillHoles moves any cells that detectAllMatches marks and arms
        // the next cascade timer.
        fillHoles = true;
        // moveDirection keeps its last value, so that value decides which direction is scanned
        // first here.
        detectAllMatches();
        isDisplayBlocked = true;
        System.gc();
    }

    /**
     * Each frame either runs a pending refill once or, when none is pending, counts the armed
     * cascade timers. A timer that reaches 15 frames runs detectAllMatches; a hit makes that
     * detection horizontal-first and schedules fillHoles, which arms the next free timer.
     */
    public void renewEmptyPiecesOrDetectMatches() {
        if (renewEmptyPuzzlePieces == true) {
            renewEmptyPuzzlePiecesFrameCount++;
            // The threshold of 1 is met on the first frame after the flag is set, because the
            // counter was zeroed when it was set.
            if (renewEmptyPuzzlePiecesFrameCount >= 1) {
                renewEmptyPuzzlePieces();
                renewEmptyPuzzlePieces = false;
            }
        } else {
            // Detect All Matches
            if (timer1Flag == true) {
                // Counting pauses on frames where a refill is pending, because this branch is
                // skipped then.
                timer1FrameCount++;
                if (timer1FrameCount >= 15) {
                    timer1Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        // Cascade chains are scanned horizontal-first, whatever the axis of the
                        // move that started them.
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer2Flag == true) {
                timer2FrameCount++;
                if (timer2FrameCount >= 15) {
                    timer2Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer3Flag == true) {
                timer3FrameCount++;
                if (timer3FrameCount >= 15) {
                    timer3Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer4Flag == true) {
                timer4FrameCount++;
                if (timer4FrameCount >= 15) {
                    timer4Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer5Flag == true) {
                timer5FrameCount++;
                if (timer5FrameCount >= 15) {
                    timer5Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer6Flag == true) {
                timer6FrameCount++;
                if (timer6FrameCount >= 15) {
                    timer6Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer7Flag == true) {
                timer7FrameCount++;
                if (timer7FrameCount >= 15) {
                    timer7Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer8Flag == true) {
                timer8FrameCount++;
                if (timer8FrameCount >= 15) {
                    timer8Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer9Flag == true) {
                timer9FrameCount++;
                if (timer9FrameCount >= 15) {
                    timer9Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

            if (timer10Flag == true) {
                timer10FrameCount++;
                if (timer10FrameCount >= 15) {
                    timer10Flag = false;
                    boolean wereMatches = detectAllMatches();
                    if (wereMatches) {
                        moveDirection = 1;
                        fillHoles = true;
                    }
                }
            }

        }

    }

    /**
     * Tries every swap of two adjacent non-gap cells on a copy of the types and stops at the first
     * one that leaves a chain anywhere. If none does, all ten cascade timers are freed and the
     * no-moves message starts, which leads to reshufflePuzzleBoard after 50 frames.
     */
    public void identifyIfMovesPossible() {
        // The types are copied so that trial swaps never touch the live pieces.
        int[] dimensions = { totalRows, totalColumns };
        int[][] tiles = new int[dimensions[0]][dimensions[1]];
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                tiles[row][col] = puzzlePieces[row][col].puzzlePieceType;
            }
        }

        boolean moveIsPossible = false;
        // Each adjacent pair is tried from both of its cells; this doubles the work but cannot
        // change the answer.
        loop: for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                if (row - 1 >= 0) {
                    if (tiles[row - 1][col] != 0 && tiles[row][col] != 0) {
                        int oldValue = tiles[row][col];
                        int newValue = tiles[row - 1][col];
                        tiles[row][col] = newValue;
                        tiles[row - 1][col] = oldValue;
                        // Checks the whole board. When this follows a detection that found
                        // nothing, any chain present comes from the trial swap.
                        boolean chainExists = doChainsExist(tiles);
                        if (chainExists == true) {
                            moveIsPossible = true;
                            break loop;
                        } else {
                            // Undo Move
                            tiles[row][col] = oldValue;
                            tiles[row - 1][col] = newValue;
                        }
                    }
                }

                if (row + 1 < totalRows) {
                    if (tiles[row + 1][col] != 0 && tiles[row][col] != 0) {
                        int oldValue = tiles[row][col];
                        int newValue = tiles[row + 1][col];
                        tiles[row][col] = newValue;
                        tiles[row + 1][col] = oldValue;
                        boolean chainExists = doChainsExist(tiles);
                        if (chainExists == true) {
                            moveIsPossible = true;
                            break loop;
                        } else {
                            // Undo Move
                            tiles[row][col] = oldValue;
                            tiles[row + 1][col] = newValue;
                        }
                    }
                }

                if (col - 1 >= 0) {
                    if (tiles[row][col - 1] != 0 && tiles[row][col] != 0) {
                        int oldValue = tiles[row][col];
                        int newValue = tiles[row][col - 1];
                        tiles[row][col] = newValue;
                        tiles[row][col - 1] = oldValue;
                        boolean chainExists = doChainsExist(tiles);
                        if (chainExists == true) {
                            moveIsPossible = true;
                            break loop;
                        } else {
                            // Undo Move
                            tiles[row][col] = oldValue;
                            tiles[row][col - 1] = newValue;
                        }
                    }
                }

                if (col + 1 < totalColumns) {
                    if (tiles[row][col + 1] != 0 && tiles[row][col] != 0) {
                        int oldValue = tiles[row][col];
                        int newValue = tiles[row][col + 1];
                        tiles[row][col] = newValue;
                        tiles[row][col + 1] = oldValue;
                        boolean chainExists = doChainsExist(tiles);
                        if (chainExists == true) {
                            moveIsPossible = true;
                            break loop;
                        } else {
                            // Undo Move
                            tiles[row][col] = oldValue;
                            tiles[row][col + 1] = newValue;
                        }
                    }
                }
            }
        }

        // The freed timers give the cascades after the reshuffle a full set of ten.
        if (moveIsPossible == false) {
            // No More Moves Possible
            timer1WasInvoked = false;
            timer2WasInvoked = false;
            timer3WasInvoked = false;
            timer4WasInvoked = false;
            timer5WasInvoked = false;
            timer6WasInvoked = false;
            timer7WasInvoked = false;
            timer8WasInvoked = false;
            timer9WasInvoked = false;
            timer10WasInvoked = false;
            noMoreMovesPossible = true;
            noMoreMovesPossibleFrameCount = 0;
            isDisplayBlocked = true;
        }
    }

    /**
     * Reports whether the grid holds a run of three or more equal non-zero values along either
     * index. Each run adds at least three entries, so the size test is true exactly when a run was
     * found. Example: values 2, 2, 2, 5 along the first index add three cells and give true.
     */
    public boolean doChainsExist(int[][] array) {
        boolean chainsExist = false;
        List<Integer> chainColumnIndices2 = new ArrayList<Integer>();
        List<Integer> chainRowIndices2 = new ArrayList<Integer>();

        // Horizontal
        for (int row = 0; row < totalRows; row++) {
            int col = 0;
            // Stops two short of the end, because a run needs the two following cells. After a run
            // the scan resumes at the first cell that differs.
            while (col < totalColumns - 2) {
                if (array[col][row] != 0) {
                    int val = array[col][row];
                    if (array[col + 1][row] == val
                            && array[col + 2][row] == val) {
                        do {
                            chainColumnIndices2.add(col);
                            chainRowIndices2.add(row);
                            col++;
                        } while (col < totalColumns && array[col][row] == val);
                        // continue skips the col++ below, because the run has already stepped
                        // past its cells.
                        continue;
                    }
                }
                col++;
            }
        }

        // Vertical
        for (int col = 0; col < totalColumns; col++) {
            int row = 0;
            while (row < totalRows - 2) {
                if (array[col][row] != 0) {
                    int val = array[col][row];
                    if (array[col][row + 1] == val
                            && array[col][row + 2] == val) {
                        do {
                            chainColumnIndices2.add(col);
                            chainRowIndices2.add(row);
                            row++;
                        } while (row < totalRows && array[col][row] == val);
                        continue;
                    }
                }
                row++;
            }
        }

        if (chainColumnIndices2.size() >= 3) {
            chainsExist = true;
        }

        return chainsExist;
    }

    /**
     * Scans along the first index for each second index, recording runs of three or more equal
     * types whose cells have not been claimed in this detection. Each run goes into the chain
     * lists and, for the first four, into the length and label arrays. A fifth or later run is
     * still cleared but gets no score or label.
     */
    public void detectAllMatchesHorizontal() {
        for (int row = 0; row < totalRows; row++) {
            int col = 0;
            while (col < totalColumns - 2) {
                // Types 0, 90 and 15 to 20 never start a run.
                if (puzzlePieces[col][row].puzzlePieceType == 0
                        || puzzlePieces[col][row].puzzlePieceType == 15
                        || puzzlePieces[col][row].puzzlePieceType == 16
                        || puzzlePieces[col][row].puzzlePieceType == 17
                        || puzzlePieces[col][row].puzzlePieceType == 18
                        || puzzlePieces[col][row].puzzlePieceType == 19
                        || puzzlePieces[col][row].puzzlePieceType == 20
                        || puzzlePieces[col][row].puzzlePieceType == 90) {
                    col++;
                    continue;
                }
                int matchType = puzzlePieces[col][row].puzzlePieceType;

                // wasChanged keeps cells claimed by the other direction's earlier pass out of new
                // runs. A crossing cell therefore belongs only to the pass that ran first, and a
                // run here needs three unclaimed cells in a line.
                if (puzzlePieces[col + 1][row].puzzlePieceType == matchType
                        && puzzlePieces[col + 2][row].puzzlePieceType == matchType
                        && puzzlePieces[col][row].wasChanged == false
                        && puzzlePieces[col + 1][row].wasChanged == false
                        && puzzlePieces[col + 2][row].wasChanged == false) {
                    matchSound = true;

                    // Extends the run while the type matches and the cell is unclaimed; col ends
                    // on the first cell past the run, where the scan resumes.
                    do {
                        chainColumnIndices.add(col);
                        chainRowIndices.add(row);

                        puzzlePieces[col][row].wasChanged = true;
                        // Only the first free slot grows. Its label position is overwritten for
                        // each cell, so it ends on the run's last cell.
                        if (chain1Done == false) {
                            horizontalChainLengths[0]++;
                            // The label's x sits one cell before the run's last cell, and its y on
                            // the run's line. Example with 113 px cells, run ending at first index
                            // 4 and second index 2: x = (int)(56.5 + 339) = 395, y = (int)(457.65
                            // + 226) = 683.
                            horizontalAnimatedChainScoreX[0] = (int) (0.50 * puzzlePieceWidth + ((col - 1) * puzzlePieceWidth));
                            horizontalAnimatedChainScoreY[0] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain2Done == false) {
                            horizontalChainLengths[1]++;
                            horizontalAnimatedChainScoreX[1] = (int) (0.50 * puzzlePieceWidth + ((col - 1) * puzzlePieceWidth));
                            horizontalAnimatedChainScoreY[1] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain3Done == false) {
                            horizontalChainLengths[2]++;
                            horizontalAnimatedChainScoreX[2] = (int) (0.50 * puzzlePieceWidth + ((col - 1) * puzzlePieceWidth));
                            horizontalAnimatedChainScoreY[2] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain4Done == false) {
                            horizontalChainLengths[3]++;
                            horizontalAnimatedChainScoreX[3] = (int) (0.50 * puzzlePieceWidth + ((col - 1) * puzzlePieceWidth));
                            horizontalAnimatedChainScoreY[3] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        }
                        col++;
                    } while (col < totalColumns
                            && puzzlePieces[col][row].puzzlePieceType == matchType
                            && puzzlePieces[col][row].wasChanged == false);
                    // Closes every slot that now has a length, so the next run fills the next free
                    // slot.
                    if (horizontalChainLengths[0] > 0) {
                        chain1Done = true;
                    }
                    if (horizontalChainLengths[1] > 0) {
                        chain2Done = true;
                    }
                    if (horizontalChainLengths[2] > 0) {
                        chain3Done = true;
                    }
                    if (horizontalChainLengths[3] > 0) {
                        chain4Done = true;
                    }
                    // continue skips the col++ below, because col already stands past the run.
                    continue;
                }
                col++;
            }
        }
    }

    /**
     * Mirror of detectAllMatchesHorizontal along the second index for each first index, with the
     * same skipped types, claim rule and four slots.
     */
    public void detectAllMatchesVertical() {
        for (int col = 0; col < totalColumns; col++) {
            int row = 0;
            while (row < totalRows - 2) {
                if (puzzlePieces[col][row].puzzlePieceType == 0
                        || puzzlePieces[col][row].puzzlePieceType == 15
                        || puzzlePieces[col][row].puzzlePieceType == 16
                        || puzzlePieces[col][row].puzzlePieceType == 17
                        || puzzlePieces[col][row].puzzlePieceType == 18
                        || puzzlePieces[col][row].puzzlePieceType == 19
                        || puzzlePieces[col][row].puzzlePieceType == 20
                        || puzzlePieces[col][row].puzzlePieceType == 90) {
                    row++;
                    continue;
                }

                int matchType = puzzlePieces[col][row].puzzlePieceType;
                if (puzzlePieces[col][row + 1].puzzlePieceType == matchType
                        && puzzlePieces[col][row + 2].puzzlePieceType == matchType
                        && puzzlePieces[col][row].wasChanged == false
                        && puzzlePieces[col][row + 1].wasChanged == false
                        && puzzlePieces[col][row + 2].wasChanged == false) {
                    matchSound = true;

                    do {
                        chainColumnIndices.add(col);
                        chainRowIndices.add(row);

                        puzzlePieces[col][row].wasChanged = true;
                        if (chain1Done == false) {
                            verticalChainLengths[0]++;
                            // The label's x sits over the run's own first index, unlike the
                            // horizontal label, which sits one cell earlier.
                            verticalAnimatedChainScoreX[0] = (int) (0.50 * puzzlePieceWidth + (puzzlePieceWidth * col));
                            verticalAnimatedChainScoreY[0] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain2Done == false) {
                            verticalChainLengths[1]++;
                            verticalAnimatedChainScoreX[1] = (int) (0.50 * puzzlePieceWidth + (puzzlePieceWidth * col));
                            verticalAnimatedChainScoreY[1] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain3Done == false) {
                            verticalChainLengths[2]++;
                            verticalAnimatedChainScoreX[2] = (int) (0.50 * puzzlePieceWidth + (puzzlePieceWidth * col));
                            verticalAnimatedChainScoreY[2] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        } else if (chain4Done == false) {
                            verticalChainLengths[3]++;
                            verticalAnimatedChainScoreX[3] = (int) (0.50 * puzzlePieceWidth + (puzzlePieceWidth * col));
                            verticalAnimatedChainScoreY[3] = (int) (0.45 * (totalRows * puzzlePieceWidth) + (puzzlePieceWidth * row));
                        }
                        row++;
                    } while (row < totalRows
                            && puzzlePieces[col][row].puzzlePieceType == matchType
                            && puzzlePieces[col][row].wasChanged == false);
                    if (verticalChainLengths[0] > 0) {
                        chain1Done = true;
                    }
                    if (verticalChainLengths[1] > 0) {
                        chain2Done = true;
                    }
                    if (verticalChainLengths[2] > 0) {
                        chain3Done = true;
                    }
                    if (verticalChainLengths[3] > 0) {
                        chain4Done = true;
                    }
                    continue;
                }
                row++;
            }
        }
    }

    /**
     * Finds all runs, adds their score, turns their cells into cleared cells of type 11, and sets
     * up the falling copies to show how far each remaining piece drops. It returns true if any
     * cell was cleared. If none was, it checks for game over, resets the combo and arms the
     * 15-frame unblock; callers set fillHoles afterwards to move the cleared cells.
     */
    public boolean detectAllMatches() {
        // Fresh state for each call; the slot arrays are replaced rather than cleared.
        chainColumnIndices.clear();
        chainRowIndices.clear();
        horizontalChainLengths = new int[4];
        horizontalAnimatedChainScoreX = new int[4];
        horizontalAnimatedChainScoreY = new int[4];
        verticalChainLengths = new int[4];
        verticalAnimatedChainScoreX = new int[4];
        verticalAnimatedChainScoreY = new int[4];
        chain1Done = false;
        chain2Done = false;
        chain3Done = false;
        chain4Done = false;
        matchSound = false;

        // The direction of the last swap decides which matches are detected first
        if (moveDirection == 1) {
            // Order matters where runs cross, because the first pass claims the shared cell.
            // Example: an L of three along the first index and three along the second, sharing a
            // corner, leaves only two unclaimed cells for the second pass, so only one run is
            // scored and cleared.
            detectAllMatchesHorizontal();

            // Slots are reused per direction, so the flags restart between passes.
            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
            detectAllMatchesVertical();
        } else {
            detectAllMatchesVertical();

            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
            detectAllMatchesHorizontal();
        }

        // Score per chain = length × 60 × comboMultiplier. For example, four cells in the second
        // detection of a cascade (combo 2) give 480.
        if (horizontalChainLengths[0] > 0) {
            int currentChainScore = horizontalChainLengths[0] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, horizontalAnimatedChainScoreX[0],
                    horizontalAnimatedChainScoreY[0], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (horizontalChainLengths[1] > 0) {
            int currentChainScore = horizontalChainLengths[1] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, horizontalAnimatedChainScoreX[1],
                    horizontalAnimatedChainScoreY[1], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (horizontalChainLengths[2] > 0) {
            int currentChainScore = horizontalChainLengths[2] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, horizontalAnimatedChainScoreX[2],
                    horizontalAnimatedChainScoreY[2], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (horizontalChainLengths[3] > 0) {
            int currentChainScore = horizontalChainLengths[3] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, horizontalAnimatedChainScoreX[3],
                    horizontalAnimatedChainScoreY[3], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (verticalChainLengths[0] > 0) {
            int currentChainScore = verticalChainLengths[0] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, verticalAnimatedChainScoreX[0],
                    verticalAnimatedChainScoreY[0], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (verticalChainLengths[1] > 0) {
            int currentChainScore = verticalChainLengths[1] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, verticalAnimatedChainScoreX[1],
                    verticalAnimatedChainScoreY[1], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (verticalChainLengths[2] > 0) {
            int currentChainScore = verticalChainLengths[2] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, verticalAnimatedChainScoreX[2],
                    verticalAnimatedChainScoreY[2], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        if (verticalChainLengths[3] > 0) {
            int currentChainScore = verticalChainLengths[3] * 60
                    * comboMultiplier;
            score += currentChainScore;
            AnimatedChainScore newAnimatedChainScore = new AnimatedChainScore(
                    this, verticalAnimatedChainScoreX[3],
                    verticalAnimatedChainScoreY[3], bitmapEmptyTile,
                    currentChainScore);
            animatedChainScores.add(newAnimatedChainScore);
        }

        // Reset wasChanged Boolean
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                // Claims matter only within one detection.
                puzzlePieces[row][col].wasChanged = false;
            }
        }

        // Identify Chain Locations ---------------------------------------------------
        for (int i = 0; i < chainColumnIndices.size(); i++) {
            // Type 11 marks a cleared cell, which fillHoles and renewEmptyPuzzlePieces look for.
            // The piece's animation counter restarts at 0 with isAllowedToAnimateShrinkage set.
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].puzzlePieceType = 11;
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].animationFrameCount = 0;
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].isAllowedToAnimateShrinkage = true;
        }

        // Identify Pieces to Drop Down ---------------------------------------------------
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                // Snapshot: each falling copy starts on its cell showing its current bitmap, with
                // the empty tile for cleared cells; nothing moves unless it is marked below.
                fallingPuzzlePieces[row][col].x = puzzlePieces[row][col].x;
                fallingPuzzlePieces[row][col].y = puzzlePieces[row][col].y;
                fallingPuzzlePieces[row][col].speedMultiplier = 0;
                fallingPuzzlePieces[row][col].isAllowedToMove = false;

                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                    fallingPuzzlePieces[row][col].bitmap = bitmapEmptyTile;
                } else {
                    fallingPuzzlePieces[row][col].bitmap = puzzlePieces[row][col].bitmap;
                }
            }
        }

        // For each first index, scans the second index from the bottom to find the lowest cleared
        // cell, then walks upward through alternating runs of cleared cells and pieces. Pieces
        // above the k-th run fall by the total length of runs 1 to k, for up to four runs. In nine
        // cells a piece above a fifth run would need ten cells, so four runs reach every piece
        // that can fall.
        for (int row = totalRows - 1; row >= 0; row--) {
            boolean breakOut = false;
            for (int col = totalColumns - 1; col >= 0; col--) {
                // Example along second indices 0 to 8 with types 3, 4, 11, 11, 5, 11, 2, 1, 6: the
                // walk starts at 5 and the first run has length 1, so the 5 at index 4 gets
                // speedMultiplier 1. The second run (indices 3 and 2) has length 2, so the 4 and 3
                // at indices 1 and 0 get 3 and land at 4 and 3.
                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                    // First run of blanks
                    int blanksCount1 = 0;
                    int offset1 = 0;
                    boolean breakOut1 = false;
                    // Counts cleared cells upward from col, stopping at the board top or at the
                    // first cell that is not cleared.
                    while (breakOut1 == false) {
                        if (col - offset1 < 0) {
                            blanksCount1 = offset1;
                            break;
                        }
                        if (puzzlePieces[row][col - offset1].puzzlePieceType != 11) {
                            blanksCount1 = offset1;
                            break;
                        }
                        offset1++;
                    }

                    // Pieces above the first run of blanks
                    boolean breakOut2 = false;
                    int offset2 = 1;
                    // Walks up through the pieces above the first run, each falling blanksCount1
                    // cells; reaching another cleared cell starts the second run.
                    while (breakOut2 == false && col - blanksCount1 - offset2 + 1 >= 0) {
                        if (puzzlePieces[row][col - blanksCount1 + 1 - offset2].puzzlePieceType != 11) {
                            fallingPuzzlePieces[row][col - blanksCount1 - offset2 + 1].isAllowedToMove = true;
                            fallingPuzzlePieces[row][col - blanksCount1 - offset2 + 1].speedMultiplier = blanksCount1;
                            offset2++;
                            continue;
                        }

                        // Second run of blanks
                        int blanksCount2 = 0;
                        // Length of the second run, counted upward from the first cleared cell
                        // above the pieces just marked.
                        int offset3 = 0;
                        boolean breakOut3 = false;
                        while (breakOut3 == false) {
                            if (col - offset3 - blanksCount1 - offset2 + 1 < 0) {
                                blanksCount2 = offset3;
                                break;
                            }
                            if (puzzlePieces[row][col - offset3 - blanksCount1 - offset2 + 1].puzzlePieceType != 11) {
                                blanksCount2 = offset3;
                                break;
                            }
                            offset3++;
                        }

                        // Pieces above the second run of blanks
                        boolean breakOut4 = false;
                        int offset4 = 1;
                        // Pieces above the second run fall blanksCount1 + blanksCount2 cells.
                        while (breakOut4 == false
                                && col - offset3 + 1 - blanksCount1 - offset2 + 1 - offset4 >= 0) {
                            if (puzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                    - offset4].puzzlePieceType != 11) {
                                fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                        - offset4].isAllowedToMove = true;
                                fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                        - offset4].speedMultiplier = blanksCount1 + blanksCount2;
                                offset4++;
                                continue;
                            }

                            // Third run of blanks
                            int blanksCount3 = 0;
                            int offset5 = 0;
                            boolean breakOut5 = false;
                            while (breakOut5 == false) {
                                if (col - offset3 + 1 - blanksCount1 - offset2 + 1 - offset4 - offset5 < 0) {
                                    blanksCount3 = offset5;
                                    break;
                                }
                                if (puzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                        - offset4 - offset5].puzzlePieceType != 11) {
                                    blanksCount3 = offset5;
                                    break;
                                }
                                offset5++;
                            }

                            // Pieces above the third run of blanks
                            int offset6 = 1;
                            boolean breakOut6 = false;
                            // Pieces above the third run fall the sum of the first three counts.
                            while (breakOut6 == false
                                    && col - offset3 + 1 - blanksCount1 - offset2 + 1 - offset4 - offset6
                                    - offset5 + 1 >= 0) {
                                if (puzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                        - offset4 - offset6 - offset5 + 1].puzzlePieceType != 11) {
                                    fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                            - offset4 - offset6 - offset5 + 1].isAllowedToMove = true;
                                    fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                            - offset4 - offset6 - offset5 + 1].speedMultiplier = blanksCount1
                                            + blanksCount2 + blanksCount3;
                                    offset6++;
                                    continue;
                                }

                                // Fourth run of blanks
                                int blanksCount4 = 0;
                                int offset7 = 0;
                                boolean breakOut7 = false;
                                while (breakOut7 == false) {
                                    if (col - offset3 + 1 - blanksCount1 - offset2 + 1 - offset4 - offset5 + 1
                                            - offset6 - offset7 < 0) {
                                        blanksCount4 = offset7;
                                        break;
                                    }
                                    if (puzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                            - offset4 - offset5 + 1 - offset6 - offset7].puzzlePieceType != 11) {
                                        blanksCount4 = offset7;
                                        break;
                                    }
                                    offset7++;
                                }

                                // Pieces above the fourth run of blanks
                                boolean breakOut8 = false;
                                // Pieces above the fourth run fall the sum of all four counts.
                                for (int offset8 = 1; breakOut8 == false
                                        && col - offset3 + 1 - blanksCount1 - offset2 + 1 - offset4 - offset5 + 1
                                        - offset6 - offset7 + 1 - offset8 >= 0
                                        && puzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                        - offset4 - offset5 + 1 - offset6 - offset7 + 1 - offset8].puzzlePieceType != 11; offset8++) {
                                    fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                            - offset4 - offset5 + 1 - offset6 - offset7 + 1
                                            - offset8].isAllowedToMove = true;
                                    fallingPuzzlePieces[row][col - offset3 + 1 - blanksCount1 - offset2 + 1
                                            - offset4 - offset5 + 1 - offset6 - offset7 + 1
                                            - offset8].speedMultiplier = blanksCount1 + blanksCount2
                                            + blanksCount3 + blanksCount4;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }

                    // Only the lowest cleared cell starts a walk, and the walk covers everything
                    // above it, so the rest of this column is skipped.
                    breakOut = true;
                }

                if (breakOut) {
                    break;
                }
            }
        }

        // Write Final Results ----------------------------------------------------------
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < totalColumns; col++) {
                // A moving piece directly above a gap cell (type 0) gets one extra cell of fall,
                // to pass over the gap.
                if (fallingPuzzlePieces[row][col].isAllowedToMove == true) {
                    if (col + 1 < totalColumns
                            && puzzlePieces[row][col + 1].puzzlePieceType == 0) {
                        fallingPuzzlePieces[row][col].speedMultiplier++;
                    }
                }
            }
        }

        // Clears the touch cells so that later frames cannot act on a stale selection.
        startTouchCellRowIndex = -1;
        startTouchCellColumnIndex = -1;
        finishTouchCellRowIndex = -1;
        finishTouchCellColumnIndex = -1;
        fallingPuzzlePiecesTriggerFlagCount = 0;
        // Arms the 15-frame countdown in drawPuzzlePieces even when nothing was cleared; in that
        // case the falling copies have nothing marked to move.
        fallingPuzzlePiecesTriggerFlag = true;
        boolean result = false;
        // Both lists grow together, so either size alone would do.
        if (chainColumnIndices.size() > 0 && chainRowIndices.size() > 0) {
            result = true;
            if (matchSound == true) {
                puzzleGameFragment.playSound(3);
                comboMultiplier++;
            }
        } else {
            result = false;
            // Game over is checked only when a detection finds nothing, so a cascade in progress
            // always finishes first.
            checkGameCompletion();
            comboMultiplier = 1;
            isDisplayBlockedTrigger = true;
            isDisplayBlockedTriggerFrameCount = 0;
        }

        return result;
    }

    /**
     * Moves both pieces for nine frames, then exchanges them in the array and keeps the swap only
     * if the start or finish cell now lies in a line of three. A kept swap uses a move and runs
     * detection. A rejected swap is reversed in the array while the pieces stay where they moved,
     * and undoSwapPuzzlePieces animates them home.
     */
    public void swapPuzzlePieces() {
        if (swapAnimationInProgress == true) {
            swapAnimationFrameCount++;
            // update() runs on all 81 pieces; the two swapping pieces carry the direction letters
            // set in onTouchEvent.
            if (swapAnimationFrameCount <= 9) {
                for (int col = 0; col < totalColumns; col++) {
                    for (int row = 0; row < totalRows; row++) {
                        puzzlePieces[col][row].update();
                    }
                }
            } else {
                // Swap Animation has finished
                swapAnimationFrameCount = 0;
                swapAnimationInProgress = false;
                onePuzzlePieceIsSelected = false;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = false;

                // Swap Pieces --------------------------------
                PuzzlePiece temp1 = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
                // Swapping the objects, not just their types, keeps each piece's own animation
                // state with it.
                PuzzlePiece temp2 = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = temp1;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = temp2;

                // Snaps both pieces to exact cell positions, removing the shortfall left by the
                // integer per-frame step.
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;
                // Checks only the lines through the two touched cells, not the whole board: a new
                // line of three must pass through one of the two cells that changed.
                if (chainExistsStartCell() == false
                        && chainExistsFinishCell() == false) {

                    // Undo Pieces --------------------------------
                    temp1 = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
                    // Restores the array while each piece keeps the coordinates of the cell it
                    // moved onto, so the reversed letters below carry it back during the undo
                    // frames.
                    temp2 = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = temp1;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = temp2;
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = startTouchCellX;
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = startTouchCellY;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = finishTouchCellX;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = finishTouchCellY;

                    // Each letter is flipped to its opposite on both pieces.
                    if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'a') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'd') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'w') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 's') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
                    }

                    if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'a') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'd') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'w') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 's') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
                    }

                    // Sound 2 marks a rejected move. Input stays blocked until the undo ends and
                    // its trigger fires.
                    undoSwapAnimationFrameCount = 0;
                    undoSwapAnimationInProgress = true;
                    puzzleGameFragment.playSound(2);
                } else {
                    // 'x' replaces the direction letters, the same value undoSwapPuzzlePieces
                    // leaves behind.
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';

                    // A kept move frees all ten cascade timers for the chains it starts.
                    timer1WasInvoked = false;
                    timer2WasInvoked = false;
                    timer3WasInvoked = false;
                    timer4WasInvoked = false;
                    timer5WasInvoked = false;
                    timer6WasInvoked = false;
                    timer7WasInvoked = false;
                    timer8WasInvoked = false;
                    timer9WasInvoked = false;
                    timer10WasInvoked = false;
                    // Only kept swaps cost a move.
                    moveCount--;
                    // moveDirection still holds the axis set in onTouchEvent, so a swap along the
                    // first index is scanned horizontal-first.
                    detectAllMatches();

                    fillHoles = true;
                }
            }
        }
    }

    /**
     * Counts the start cell plus the equal neighbours reached in an unbroken line both ways along
     * the second index. If that gives fewer than three, it counts the same way along the first
     * index. Example: a type-4 cell with a 4 one step up, a 2 two steps up and a 4 one step down
     * counts 3 and returns true.
     */
    public boolean chainExistsStartCell() {
        boolean result = true;
        int radius = 1;
        int candyCount = 1;
        boolean isFinished = false;

        // Vertical
        while (isFinished == false) {
            if (startTouchCellColumnIndex - radius >= 0) {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex
                        - radius].puzzlePieceType) {
                    candyCount++;
                } else {
                    break;
                }
            } else {
                break;
            }
            radius++;
        }

        radius = 1;
        isFinished = false;

        while (isFinished == false) {
            if (startTouchCellColumnIndex + radius < totalColumns) {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex
                        + radius].puzzlePieceType) {
                    candyCount++;
                } else {
                    break;
                }
            } else {
                break;
            }
            radius++;
        }

        // Three or more along the second index settles the result. Otherwise the count restarts at
        // 1 for the other axis, so cells from the two axes never add up.
        if (candyCount >= 3) {
            result = true;
        } else {
            candyCount = 1;
            radius = 1;
            isFinished = false;

            // Horizontal
            while (isFinished == false) {
                if (startTouchCellRowIndex - radius >= 0) {
                    if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex
                            - radius][startTouchCellColumnIndex].puzzlePieceType) {
                        candyCount++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                radius++;
            }

            radius = 1;
            isFinished = false;

            while (isFinished == false) {
                if (startTouchCellRowIndex + radius < totalColumns) {
                    if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex
                            + radius][startTouchCellColumnIndex].puzzlePieceType) {
                        candyCount++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                radius++;
            }

            if (candyCount >= 3) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The same test as chainExistsStartCell, applied to the finish cell.
     */
    public boolean chainExistsFinishCell() {
        boolean result = true;
        int radius = 1;
        int candyCount = 1;
        boolean isFinished = false;

        // Vertical
        while (isFinished == false) {
            if (finishTouchCellColumnIndex - radius >= 0) {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex
                        - radius].puzzlePieceType) {
                    candyCount++;
                } else {
                    break;
                }
            } else {
                break;
            }
            radius++;
        }

        radius = 1;
        isFinished = false;

        while (isFinished == false) {
            if (finishTouchCellColumnIndex + radius < totalColumns) {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex
                        + radius].puzzlePieceType) {
                    candyCount++;
                } else {
                    break;
                }
            } else {
                break;
            }
            radius++;
        }

        if (candyCount >= 3) {
            result = true;
        } else {
            candyCount = 1;
            radius = 1;
            isFinished = false;

            // Horizontal
            while (isFinished == false) {
                if (finishTouchCellRowIndex - radius >= 0) {
                    if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex
                            - radius][finishTouchCellColumnIndex].puzzlePieceType) {
                        candyCount++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                radius++;
            }

            radius = 1;
            isFinished = false;

            while (isFinished == false) {
                if (finishTouchCellRowIndex + radius < totalColumns) {
                    if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex
                            + radius][finishTouchCellColumnIndex].puzzlePieceType) {
                        candyCount++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                radius++;
            }

            if (candyCount >= 3) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs the nine frames that carry both pieces back, then snaps them to their own cells and
     * clears their direction letters and the touch indices. Finally it arms the 15-frame delay
     * that reopens input and checks for remaining moves.
     */
    public void undoSwapPuzzlePieces() {
        if (undoSwapAnimationInProgress == true) {
            undoSwapAnimationFrameCount++;
            if (undoSwapAnimationFrameCount <= 9) {
                for (int col = 0; col < totalColumns; col++) {
                    for (int row = 0; row < totalRows; row++) {
                        puzzlePieces[col][row].update();
                    }
                }
            } else {
                undoSwapAnimationFrameCount = 0;
                undoSwapAnimationInProgress = false;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';
                // finishTouchCellX and finishTouchCellY belong to the finish cell, whose array
                // slot holds its original piece again.
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;
                // Input has been blocked since the swap began; the trigger set here is what
                // reopens it.
                isDisplayBlocked = true;
                isDisplayBlockedTrigger = true;
                isDisplayBlockedTriggerFrameCount = 0;
                startTouchCellRowIndex = -1;
                startTouchCellColumnIndex = -1;
                finishTouchCellRowIndex = -1;
                finishTouchCellColumnIndex = -1;
            }
        }
    }

    /**
     * Gives every cleared cell (type 11) a new random type and bitmap, hides it, and queues a
     * drop-in piece that falls from above the board onto that screen column. It runs after
     * fillHoles has moved the cleared cells up their columns.
     */
    public void renewEmptyPuzzlePieces() {
        // The outer loop walks the first index (the screen column, as pieceX shows); the inner
        // loop walks the second index from the bottom up.
        for (int row = totalRows - 1; row >= 0; row--) {
            // clearedCellCount counts the cleared cells found so far in this screen column, from the
            // bottom up. dropSpeedMultiplier is fixed by the lowest of them.
            int clearedCellCount = 0;
            int dropSpeedMultiplier = 0;
            boolean dropSpeedMultiplierSet = false;
            for (int col = totalColumns - 1; col >= 0; col--) {

                // New types may form chains; the cascade timer armed by fillHoles catches those
                // later.
                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                    int randomPiece = getRandomNumber(1,
                            uniquePuzzlePieceCount);
                    Bitmap bitmapPuzzlePiece = puzzlePiecesCodeValues
                            .get(randomPiece);
                    Bitmap[] bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues
                            .get(randomPiece);
                    puzzlePieces[row][col].puzzlePieceType = randomPiece;
                    puzzlePieces[row][col].bitmap = bitmapPuzzlePiece;
                    puzzlePieces[row][col].bitmapShrink = bitmapPuzzlePieceShrink;
                    puzzlePieces[row][col].isAllowedToDisplay = false;
                    int colAdjusted = 0;

                    // colAdjusted is 8 - col, so dropSpeedMultiplier below becomes 9 - (8 - col) = col + 1.
                    if (col == 0) {
                        colAdjusted = 8;
                    }
                    if (col == 1) {
                        colAdjusted = 7;
                    }
                    if (col == 2) {
                        colAdjusted = 6;
                    }
                    if (col == 3) {
                        colAdjusted = 5;
                    }
                    if (col == 4) {
                        colAdjusted = 4;
                    }
                    if (col == 5) {
                        colAdjusted = 3;
                    }
                    if (col == 6) {
                        colAdjusted = 2;
                    }
                    if (col == 7) {
                        colAdjusted = 1;
                    }
                    if (col == 8) {
                        colAdjusted = 0;
                    }

                    // Only the lowest cleared cell sets dropSpeedMultiplier, so every drop-in in this screen
                    // column gets the same speedMultiplier: the number of cells from one above the
                    // board down to that lowest cell. Example: cleared cells at second indices 0
                    // to 2 give dropSpeedMultiplier = 3, and the drop-ins start 1, 2 and 3 cells above the
                    // board top.
                    if (dropSpeedMultiplierSet == false) {
                        dropSpeedMultiplier = totalColumns - colAdjusted;
                        dropSpeedMultiplierSet = true;
                    }

                    clearedCellCount++;

                    // Adjust Falling Puzzle Pieces based on number of blanks
                    float pieceX = (float) (row * puzzlePieceWidth + 0.27 * puzzlePieceWidth);
                    // Drop-ins stack upward from the board top: the first starts one cell above
                    // it, the next two. With 113 px cells that gives (int)(-113 + 457.65) = 344
                    // and (int)(-226 + 457.65) = 231.
                    float pieceY = (int) ((-clearedCellCount * puzzlePieceWidth) + 0.45 * (totalRows * puzzlePieceWidth));
                    NewFallingPuzzlePiece newFallingPuzzlePiece = new NewFallingPuzzlePiece(
                            this, pieceX, pieceY, bitmapPuzzlePiece);
                    // The same integer step as ySpeed, for example 113 / 9 = 12.
                    newFallingPuzzlePiece.ySpeed = (puzzlePieceWidth / 9);
                    newFallingPuzzlePiece.speedMultiplier = dropSpeedMultiplier;
                    newFallingPuzzlePiece.isTriggered = false;
                    newFallingPuzzlePiece.triggerFrameCount = 0;
                    // Start delays: 2 frames for the first drop-in in a column, 4 for the second,
                    // and 3 for the third and later ones.
                    newFallingPuzzlePiece.triggerFrameCountThreshold = clearedCellCount * 2;
                    if (clearedCellCount >= 3) {
                        newFallingPuzzlePiece.triggerFrameCountThreshold = 3;
                    }
                    newFallingPuzzlePieces.add(newFallingPuzzlePiece);
                }
            }
        }
    }

    /**
     * After a 15-frame wait, every cleared cell (type 11) is moved up its screen column by
     * exchanging type and bitmaps with the cell above, so the surviving pieces settle downward.
     * Only type and bitmaps move; the PuzzlePiece objects and their x and y stay where they are.
     * col is the first index (screen column) and row the second.
     */
    public void fillHoles() {
        if (fillHoles == true) {
            // The 15-frame wait counts from the frame on which fillHoles was set, like the trigger
            // in drawPuzzlePieces.
            fillHolesFrameCount++;

            if (fillHolesFrameCount >= 15) {

                int iterationCount = 0;
                // This makes twelve passes over the board. row walks upward together with the
                // cleared cell, so one pass can carry a cleared cell to the top of its column.
                // Further passes settle columns that hold several, and a column has at most 9
                // cells.
                while (iterationCount < 12) {
                    for (int col = totalColumns - 1; col >= 0; col--) {
                        for (int row = totalRows - 1; row >= 0; row--) {
                            if (puzzlePieces[col][row].puzzlePieceType == 11) {
                                if (row - 1 >= 0) {
                                    // When the tile above reports isVisible 0, the cleared cell
                                    // instead trades with the cell two above, skipping one such
                                    // tile. If that one also reports 0, the cleared cell stays
                                    // where it is in this pass.
                                    if (puzzleGameTiles[col][row - 1].isVisible != 0) {
                                        int temp1 = puzzlePieces[col][row].puzzlePieceType;
                                        Bitmap bitmapTemp1 = puzzlePieces[col][row].bitmap;
                                        Bitmap[] bitmapShrinkTemp1 = puzzlePieces[col][row].bitmapShrink;
                                        int temp2 = puzzlePieces[col][row - 1].puzzlePieceType;
                                        Bitmap bitmapTemp2 = puzzlePieces[col][row - 1].bitmap;
                                        Bitmap[] bitmapShrinkTemp2 = puzzlePieces[col][row - 1].bitmapShrink;

                                        puzzlePieces[col][row - 1].bitmap = bitmapTemp1;
                                        puzzlePieces[col][row - 1].bitmapShrink = bitmapShrinkTemp1;
                                        puzzlePieces[col][row - 1].puzzlePieceType = temp1;
                                        puzzlePieces[col][row].bitmap = bitmapTemp2;
                                        puzzlePieces[col][row].bitmapShrink = bitmapShrinkTemp2;
                                        puzzlePieces[col][row].puzzlePieceType = temp2;
                                    } else {
                                        if (row - 2 >= 0) {
                                            if (puzzleGameTiles[col][row - 2].isVisible != 0) {
                                                int temp1 = puzzlePieces[col][row].puzzlePieceType;
                                                Bitmap bitmapTemp1 = puzzlePieces[col][row].bitmap;
                                                Bitmap[] bitmapShrinkTemp1 = puzzlePieces[col][row].bitmapShrink;
                                                int temp2 = puzzlePieces[col][row - 2].puzzlePieceType;
                                                Bitmap bitmapTemp2 = puzzlePieces[col][row - 2].bitmap;
                                                Bitmap[] bitmapShrinkTemp2 = puzzlePieces[col][row - 2].bitmapShrink;

                                                puzzlePieces[col][row - 2].bitmap = bitmapTemp1;
                                                puzzlePieces[col][row - 2].bitmapShrink = bitmapShrinkTemp1;
                                                puzzlePieces[col][row - 2].puzzlePieceType = temp1;
                                                puzzlePieces[col][row].bitmap = bitmapTemp2;
                                                puzzlePieces[col][row].bitmapShrink = bitmapShrinkTemp2;
                                                puzzlePieces[col][row].puzzlePieceType = temp2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    iterationCount++;
                }

                // Hands over to renewEmptyPuzzlePieces on the next renewEmptyPiecesOrDetectMatches
                // call, and then to a cascade timer.
                fillHolesFrameCount = 0;
                fillHoles = false;
                renewEmptyPuzzlePiecesFrameCount = 0;
                renewEmptyPuzzlePieces = true;
                // End Fill Holes -----------------------------------------------------------

                // Start the first timer that has not been used yet
                if (timer1WasInvoked == false) {
                    // Arms the first unused slot. When all ten are used, no timer is armed and no
                    // cascade check follows this fill.
                    timer1WasInvoked = true;
                    timer1Flag = true;
                    timer1FrameCount = 0;
                } else if (timer2WasInvoked == false) {
                    timer2WasInvoked = true;
                    timer2Flag = true;
                    timer2FrameCount = 0;
                } else if (timer3WasInvoked == false) {
                    timer3WasInvoked = true;
                    timer3Flag = true;
                    timer3FrameCount = 0;
                } else if (timer4WasInvoked == false) {
                    timer4WasInvoked = true;
                    timer4Flag = true;
                    timer4FrameCount = 0;
                } else if (timer5WasInvoked == false) {
                    timer5WasInvoked = true;
                    timer5Flag = true;
                    timer5FrameCount = 0;
                } else if (timer6WasInvoked == false) {
                    timer6WasInvoked = true;
                    timer6Flag = true;
                    timer6FrameCount = 0;
                } else if (timer7WasInvoked == false) {
                    timer7WasInvoked = true;
                    timer7Flag = true;
                    timer7FrameCount = 0;
                } else if (timer8WasInvoked == false) {
                    timer8WasInvoked = true;
                    timer8Flag = true;
                    timer8FrameCount = 0;
                } else if (timer9WasInvoked == false) {
                    timer9WasInvoked = true;
                    timer9Flag = true;
                    timer9FrameCount = 0;
                } else if (timer10WasInvoked == false) {
                    timer10WasInvoked = true;
                    timer10Flag = true;
                    timer10FrameCount = 0;
                }
            }
        }
    }

    /**
     * Ends the game once the moves are used up. It is called only from detectAllMatches when that
     * finds nothing; on game over it plays sound 4, requests the leaderboard rank and shows the
     * summary.
     */
    public void checkGameCompletion() {
        boolean gameOver = false;
        // moveCount starts from the fragment's moves value and drops by one per kept swap; zero or
        // below ends the game.
        if (moveCount <= 0) {
            gameOverStatus = 1;
            gameOver = true;
        }

        if (gameOver) {
            isGameOver = true;
            puzzleGameFragment.playSound(4);
            Log.i("INFO", "-------------------------");
            Log.i("INFO", "Current Score : " + score);
            Log.i("INFO", "-------------------------");
            // The request is asynchronous, so the summary is shown first and its statistics arrive
            // through the listeners later.
            getLeaderboardRank();
            puzzleGameFragment.displayGameSummaryScreen(score);
        }

    }

    /**
     * Pixels per dp, for example 3.0 on a 480 dpi screen.
     */
    public float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Uniform integer in [lowerRange, higherRange], with both ends included. Example for (1, 6):
     * Math.random() in [0, 1) times 6 lies in [0, 6); adding 1 and flooring gives 1 to 6.
     */
    public int getRandomNumber(int lowerRange, int higherRange) {
        double rand = Math.random();
        rand *= higherRange - lowerRange + 1;
        int number = (int) Math.floor(rand + lowerRange);
        return number;
    }

    /**
     * Sends the final score, with the stored user e-mail and location id, to the leaderboard web
     * service. It passes rank, total score and daily high score back to the fragment as strings; a
     * parse failure or request error sends "---" for all three instead.
     */
    public void getLeaderboardRank()
    {
        Log.i("INFO", "Get Leaderboard Rank");
        // Both values come from the app's private shared preferences under these keys.
        SharedPreferences sharedPreferences = getContext().getApplicationContext()
                .getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString(
                "com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString(
                "com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String webUrl =
                "https://www.leaderboard-service.example/ws/mobile/getleaderboardrank.php?appid=YOUR_APP_ID&";
        // Uri.encode escapes the text values for the query string; the score is a plain integer.
        webUrl += "email=" + Uri.encode(userEmailAddress);
        webUrl += "&score=" + score;
        webUrl += "&locationid=" + Uri.encode(locationId);

        // Volley delivers responses on the main thread by default, so the fragment can update its
        // views directly.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Leaderboard Rank) = ["
                        + response.toString() + "]");

                try
                {
                    // getInt throws JSONException when a key is missing or not numeric, which
                    // sends control to the catch below.
                    int todaysRank = response.getInt("rank");
                    int totalScore = response.getInt("totalScore");
                    int dailyHighScore = response.getInt("dailyHighScore");
                    puzzleGameFragment.updateLeaderboardStatistics(
                            String.valueOf(todaysRank), String.valueOf(totalScore),
                            String.valueOf(dailyHighScore));
                }
                catch (JSONException je)
                {
                    Log.i("INFO", "Error Parsing JSON (Get Leaderboard Rank)... Message ["
                            + je.getMessage() + "]");
                    puzzleGameFragment.updateLeaderboardStatistics(
                            "---", "---", "---");
                }

            }
        };

        // Network and HTTP failures end here, with the same placeholders as a parse failure.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO",
                        "Error in Web Service Response (Get Leaderboard Rank)... Error Message ["
                                + error.getMessage() + "]");
                puzzleGameFragment.updateLeaderboardStatistics(
                        "---", "---", "---");
            }
        };

        // A null request body makes Volley send this as a GET request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webUrl,
                null, successListener, errorListener);
        // Caching is off, so every game end asks the service for fresh rank data.
        jsonObjectRequest.setShouldCache(false);
        // The request joins the queue shared through AppManager, which runs it in the background.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webUrl + "]");
    }
}
