// Stand-in for the intranet mod's AppStyle, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import org.jetbrains.annotations.Nullable;

/**
 * How the phone draws an app's window.
 *
 * @param squareCorners square rather than rounded corners
 * @param lock the address bar is locked (no typing)
 * @param title the window title in place of the address, or null for the address
 * @param background window background (ARGB)
 * @param surface panel colour (ARGB)
 * @param accent accent colour (ARGB)
 */
public record AppStyle(boolean squareCorners, boolean lock, @Nullable PageText title,
                       int background, int surface, int accent) {

    /** The plain, rounded, light style. */
    public static final AppStyle DEFAULT = new AppStyle(false, false, null, 0xFFF4F4F4, 0xFFFFFFFF, 0xFF2F6FDE);

    /** The darknet look: square, locked, dark. */
    public static final AppStyle DARKNET = new AppStyle(true, true, null, 0xFF0E0C11, 0xFF1A171F, 0xFF8BD450);

    /** This style with another title. */
    public AppStyle withTitle(@Nullable PageText title) {
        return new AppStyle(squareCorners, lock, title, background, surface, accent);
    }
}
