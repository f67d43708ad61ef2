/*
 * Stand-in for the support library's android.support.v8.renderscript (the renderscript-v8 library is
 * not served here). The blur is done in plain Java on the bitmap's pixel bytes.
 * U8_4 is the only element: four 8-bit channels a pixel (an ARGB_8888 bitmap).
 */
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
