// Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which Robolectric 4.18.1's
// WallpaperManager shadow names but the SDK 35 jar lacks: an empty class, so that the shadow loads.
package android.app.wallpaper;

public final class WallpaperDescription {
}
