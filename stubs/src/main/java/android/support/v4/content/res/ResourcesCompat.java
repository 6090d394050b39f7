/*
 * Stand-in for the support library's android.support.v4.content.res.ResourcesCompat, which the
 * served support-v4 19.1.0 lacks: the themed drawable lookup, handed on to the platform's.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
