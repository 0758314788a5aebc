/*
 * Static one-line helpers each forward to a single member of a media, graphics, window or Material
 * component API, or to a constructor or cast, so callers reach them through plain static calls.
 * Overloads are told apart by parameter types, and m$1 and m$2 exist where the types alone would
 * clash. No helper keeps state, and each returns or throws whatever the wrapped call does.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.Drawable;
import android.media.MediaParser;
import android.media.browse.MediaBrowser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.session.MediaSessionService;
import androidx.media3.ui.DefaultTimeBar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    /**
     * Returns the count that reader.read gives and passes any IOException through unchanged;
     * offset and readLength are not checked here.
     */
    public static int m(MediaParser.InputReader reader
            , byte[] buffer
            , int offset
            , int readLength) throws java.io.IOException {
        return reader.read(buffer, offset, readLength);
    }

    public static long m(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * Writes the field directly, so the options object is changed in place for any later decode
     * that uses it.
     */
    public static void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static void m(MediaSessionService service, int flags) {
        service.stopForeground(flags);
    }

    public static void m(DefaultTimeBar timeBar, List rects) {
        timeBar.setSystemGestureExclusionRects(rects);
    }

    public static void m(AppBarLayout appbar, boolean isCluster) {
        appbar.setKeyboardNavigationCluster(isCluster);
    }

    public static Drawable m(AppBarLayout appbar) {
        return appbar.getForeground();
    }

    public static void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    /**
     * Takes the same parameters as the ambient-shadow overload above, so a distinct name keeps the
     * two setters apart.
     */
    public static void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Unchecked cast: an obj of another type throws ClassCastException here, while null passes
     * through as null.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader)obj;
    }

    public static MediaBrowser.ItemCallback m$2(Object obj) {
        return (MediaBrowser.ItemCallback)obj;
    }
}
