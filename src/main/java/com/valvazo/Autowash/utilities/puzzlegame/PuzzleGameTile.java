package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PuzzleGameTile {

    /** Declarations */
    GameView gameView;
    float x, y, width, height;
    Bitmap bitmap;
    /**
     * Only 0 hides the tile; any other value draws it.
     */
    int isVisible;
    boolean isEndTile;

    /** Constructor */
    public PuzzleGameTile(GameView gameView, float x, float y, Bitmap bitmap, int isVisible, boolean isEndTile) {

        /** Construct PuzzleGameTile */
        this.gameView = gameView;
        this.x = x;
        this.y = y;
        // Size is read once from the bitmap, which must be non-null.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.isVisible = isVisible;
        this.isEndTile = isEndTile;

    }

    /** Method that test if user touch the present PuzzleGameTile */
    public boolean onTouch(float fingerX, float fingerY) {
        // returns true if GameTile is touched
        if (fingerX >= x && fingerX <= x + width && fingerY >= y && fingerY <= y + height) {
            // Both edges count as inside, so a 50 px tile at x=100 accepts 100 through 150; tiles
            // sharing an edge both report that touch.
            return true;
        }
        return false;
    }


    /**
     * Method that runs every tick of game loop
     */
    public void update() {

    }

    /**
     * Method to draw puzzle game tiles
     */
    public void draw(Canvas canvas) {

        // A hidden tile still answers onTouch.
        if (isVisible == 0) {
            // do not draw bitmap
        }
        else {
            // draw the bitmap
            canvas.drawBitmap(bitmap, x, y, null);
        }

    }

}
