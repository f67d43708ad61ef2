/*
 * Falls by ySpeed times speedMultiplier on every update, but stays hidden until draw has been
 * called triggerFrameCountThreshold times, so its appearance can be delayed while it keeps moving.
 */
package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NewFallingPuzzlePiece extends Sprite {


    /**
     * Declarations
     */
    int animationFrameCount, speedMultiplier;
    boolean isTriggered;
    int triggerFrameCount, triggerFrameCountThreshold;


    /**
     * Constructor
     */

    public NewFallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {

        super(gameView, x, y, bitmap);

        /** Construct puzzlePiece -- Initialize variables */
        animationFrameCount = 0;
        isTriggered = false;
        triggerFrameCount = 0;
        triggerFrameCountThreshold = 0;

    }


    /**
     * Methods
     */

    /** Update runs every tick */
    @Override
    protected void update() {

        animationFrameCount = animationFrameCount + 1;
        // speedMultiplier starts at Java's default of zero, so the piece holds still until a
        // caller sets it.
        y = y + (ySpeed * speedMultiplier);

    }

    /** Draw runs every tick */
    @Override
    protected void draw(Canvas canvas) {

        if (isTriggered == false) {
            triggerFrameCount = triggerFrameCount + 1;
            // With threshold 3, the first two draws count up and show nothing, and every draw from
            // the third on shows the bitmap.
            if (triggerFrameCount >= triggerFrameCountThreshold) {
                isTriggered = true;
            }
        }

        if (isTriggered) {

            // The newly added falling puzzle piece
            canvas.drawBitmap(bitmap, x, y, null);

        }

    }

}
