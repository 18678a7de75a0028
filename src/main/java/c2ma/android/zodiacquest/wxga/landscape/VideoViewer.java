/*
 * Gives this package its own VideoViewer type, inheriting all behaviour unchanged.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class VideoViewer extends c2ma.android.VideoViewer {

}
