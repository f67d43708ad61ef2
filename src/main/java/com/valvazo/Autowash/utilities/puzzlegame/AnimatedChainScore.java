package com.valvazo.Autowash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AnimatedChainScore extends Sprite {

    /**
     * Declarations
     */
    int scoreValue, animationFrameCount;
    Paint textPaint;

    /**
     * Constructor
     */

    public AnimatedChainScore(GameView gameView, float x, float y, Bitmap bitmap, int scoreValue) {

        super(gameView, x, y, bitmap);

        /** Construct AnimatedChainScore */
        this.scoreValue = scoreValue;

        animationFrameCount = 0;

        // initialize Paint object to draw text score
        textPaint = new Paint();
        textPaint.setTypeface(gameView.textFont);
        // Text size scales with display density, e.g. 22 at density 2.0 gives 44 px text.
        textPaint.setTextSize(22 * gameView.getDisplayDensity());
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(15, 3, 6, Color.BLACK);

    }


    /**
     * Methods
     */

    /** Update runs every tick -- kept really simple */
    @Override
    protected void update() {

        // Each tick lifts the score by 0.5 × density px, e.g. 1 px at density 2.0; y shrinks
        // because screen y grows downward.
        animationFrameCount++;

        // moving up-wards
        y = (float) (y - (0.5 * gameView.getDisplayDensity()));

    }

    /** Draw runs every tick -- draws text */
    @Override
    protected void draw(Canvas canvas) {

        // Here y is the text baseline, so the digits sit above y.
        canvas.drawText(String.valueOf(scoreValue), x, y, textPaint);

    }


}
