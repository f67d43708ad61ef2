package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PuzzlePiece extends Sprite {

    /**
     * Declarations
     */
    boolean isSelected, isAllowedToAnimateShrinkage, isAllowedToDisplay, wasChanged;
    int puzzlePieceType, animationFrameCount, transformDirection, originalPuzzlePieceType;
    char moveDirection;
    Bitmap[] bitmapShrink;
    Paint paint;
    /**
     * Side of the square the shrink frames are centered in; it starts at 0 and must be set before
     * a shrink animation draws.
     */
    int realWidth;


    /**
     * Constructor
     */

    public PuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap, Bitmap[] bitmapShrink, int puzzlePieceType) {
        super(gameView, x, y, bitmap);

        /** Construct PuzzlePiece */

        this.bitmapShrink = bitmapShrink;  // set up all the pictures used for shrinkage animation
        this.puzzlePieceType = puzzlePieceType; // set puzzle piece type -- this defines current piece
        // 'x' matches none of a, d, w, s, so update leaves the piece where it is.
        this.moveDirection = 'x';  // placeholder direction, no movement until it is set

        // using default values, modified as needed when game loops go through PuzzlePiece
        isSelected = false;
        isAllowedToAnimateShrinkage = false;
        isAllowedToDisplay = true;
        wasChanged = false;
        animationFrameCount = 0;
        originalPuzzlePieceType = 0;
        transformDirection = 0;

        paint = new Paint();
        paint.setAntiAlias(false); // without anti-aliasing, puzzle pieces don't mesh very well

    }


    /**
     * Methods
     */

    /** Method that run on every update of game loop to move PuzzlePiece, depending on moveDirection */
    @Override
    protected void update() {

        // assessing moveDirection provides movement on 4 axis

        // REMEMBER Y-AXIS IS UPSIDE-DOWN

        // horizontal axis
        if (moveDirection == 'a') {
            // a moves left, d right, w up (y decreases), s down, each by one speed step per tick.
            x = x - xSpeed;
        }
        if (moveDirection == 'd') {
            x = x + xSpeed;
        }

        // vertical axis
        if (moveDirection == 'w') {
            y = y - ySpeed;
        }
        if (moveDirection == 's') {
            y = y + ySpeed;
        }

    }

    /** Method that runs on every update of game loop -- draws PuzzlePiece */
    @Override
    protected void draw(Canvas canvas) {

        // A selected piece always draws its full bitmap. Otherwise type 11 draws only shrink
        // frames, nothing until shrinkage is allowed, and other types draw only while
        // isAllowedToDisplay.
        if (isSelected) {

            // PuzzlePiece is being swapped
            // no regard for shrinkage, the animation has nothing to do with it.
            canvas.drawBitmap(bitmap, x, y, paint);

        } else {

            // PuzzlePiece is being idle choose shrinkage animation or simply draw it
            if (puzzlePieceType == 11) {

                // piece is in a shrinkage process
                if (isAllowedToAnimateShrinkage) {

                    // draw shrinkage frame depending on animation frame counter
                    if (animationFrameCount < 15) {
                        // The counter rises before the first shrink draw and stops at 15, so
                        // frames 1 to 15 show, frame 0 never does, and bitmapShrink needs at least
                        // 16 entries. Frame 15 then stays on screen while the piece is type 11.
                        animationFrameCount = animationFrameCount + 1;
                    }

                    // keep the shrinking bitmap centered on the piece's original square

                    float newX = x;
                    float newY = y;

                    // center of bitmap that shrink
                    float shrunkenPieceOffsetX = (realWidth - bitmapShrink[animationFrameCount].getWidth()) / 2;
                    // Both offsets use realWidth, so the cell is taken as square; int division
                    // drops halves, e.g. (64 - 41) / 2 = 11, leaving the frame half a pixel toward
                    // the top-left.
                    float shrunkenPieceOffsetY = (realWidth - bitmapShrink[animationFrameCount].getHeight()) / 2;

                    // new location for bitmap that shrink
                    newX = newX + shrunkenPieceOffsetX;
                    newY = newY + shrunkenPieceOffsetY;

                    canvas.drawBitmap(bitmapShrink[animationFrameCount], newX, newY, paint);

                }

            } else {

                // PuzzlePiece is idle, there is no shrinkage taking place, simply draw PuzzlePiece
                if (isAllowedToDisplay) {
                    canvas.drawBitmap(bitmap, x, y, paint);
                }
            }

        }

    }

}
