/*
 * Stand-in for the support library's android.support.v8.renderscript (the renderscript-v8 library is
 * not served here). The blur is done in plain Java on the bitmap's pixel bytes.
 * An allocation holds a copy of its bitmap's pixel bytes (four a pixel); copyTo writes them back.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final int width;
    final int height;
    final byte[] bytes;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        bytes = new byte[width * height * 4];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    // copyPixelsFromBuffer, unlike setPixels, also fills an immutable bitmap, as RenderScript does.
    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
    }

    // Nothing native is held here, so there is nothing to release.
    public void destroy() {
    }
}
