package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class FallingPuzzlePiece extends Sprite {

    /**
     * Declarations
     */
    int animationFrameCounter, speedMultiplier;
    boolean isAllowedToMove;

    /**
     * Constructor
     */

    public FallingPuzzlePiece (GameView gameView, float x, float y, Bitmap bitmap) {
        super(gameView, x, y, bitmap);

        /** Construct FallingPuzzlePiece */
        animationFrameCounter = 0;
        speedMultiplier = 1;

        isAllowedToMove = true;

    }


    /**
     * Methods
     */

    /** Update runs every tick, positions FallingPuzzlePiece according to speed */
    @Override
    protected void update() {

        // While this is false neither the counter nor y advance, so the piece holds its place.
        if (isAllowedToMove) {
            animationFrameCounter = animationFrameCounter + 1;
            // Moves ySpeed × speedMultiplier px down per tick, e.g. speed 4 and multiplier 2 give
            // 8 px.
            y = y + (ySpeed * speedMultiplier);
        }

    }

    /** Draw runs every tick */
    @Override
    protected void draw(Canvas canvas) {

        // The newly added falling puzzle piece
        canvas.drawBitmap(bitmap, x, y, null);

    }

}
