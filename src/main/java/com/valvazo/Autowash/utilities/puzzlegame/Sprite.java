package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Sprite {

    /** Declarations */
    GameView gameView;
    Bitmap bitmap;
    /**
     * Speeds start at 0, so a sprite stays still until they are set. Width and height are read
     * once here and are not refreshed if bitmap is replaced.
     */
    float x, y, xSpeed, ySpeed, width, height;  // bitmap -pixel- coordinates

    /** Constructor -- fields that are used often are inserted as arguments */
    public Sprite(GameView gameView, float x, float y, Bitmap bitmap) {

        this.gameView = gameView;
        this.x = x;
        this.y = y;
        // bitmap must be non-null.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;

    }

    /** Method to obtain (x,y) coordinate from user's touch */
    protected boolean onTouch(float fingerX, float fingerY) {

        // returns true if it is touched
        if (fingerX >= x && fingerX <= x + width && fingerY >= y && fingerY <= y + height) {
            return true;
        }
        return false;

    }

    /** Method that runs every tick of game loop */
    protected void update() {
    }

    /** Method to draw */
    protected void draw(Canvas canvas) {
    }

}
