/*
 * Stand-in for the support library's android.support.v8.renderscript (the renderscript-v8 library is
 * not served here). The blur is done in plain Java on the bitmap's pixel bytes.
 * The blur is a box blur of half the given radius, run across then down, twice (close to
 * RenderScript's Gaussian of that radius), on each of the four channels; edges repeat their last
 * pixel.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width;
        int h = input.height;
        int r = Math.max(1, Math.round(radius / 2));
        int[] a = new int[w * h * 4];
        int[] b = new int[w * h * 4];
        for (int i = 0; i < a.length; i++)
            a[i] = input.bytes[i] & 0xff;
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(a, b, w, h, r, 4, w * 4);
            boxBlur(b, a, h, w, r, w * 4, 4);
        }
        for (int i = 0; i < a.length; i++)
            output.bytes[i] = (byte) a[i];
    }

    /**
     * Blurs along lines of the given length (stepping by step), one line per (other index, channel);
     * lines start other * otherStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int others, int r, int step, int otherStep) {
        int window = 2 * r + 1;
        for (int other = 0; other < others; other++) {
            for (int channel = 0; channel < 4; channel++) {
                int base = other * otherStep + channel;
                int sum = 0;
                for (int k = -r; k <= r; k++)
                    sum += in[base + clamp(k, length) * step];
                for (int i = 0; i < length; i++) {
                    out[base + i * step] = (sum + window / 2) / window;
                    sum += in[base + clamp(i + r + 1, length) * step] - in[base + clamp(i - r, length) * step];
                }
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    // Nothing native is held here, so there is nothing to release.
    public void destroy() {
    }
}
