/*
 * Stand-in for the support library's android.support.v8.renderscript (the renderscript-v8 library is
 * not served here). The blur is done in plain Java on the bitmap's pixel bytes.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    // Nothing native is held here, so there is nothing to release.
    public void destroy() {
    }
}
