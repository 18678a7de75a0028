/*
 * Reuses the shared platform video viewer unchanged under this game's package.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class VideoViewer extends c2ma.android.VideoViewer {}
