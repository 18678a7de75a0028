/*
 * Exposes the shared video viewer in this package without changes.
 */
package c2ma.android.zodiacquest.wqvga;

public class VideoViewer extends c2ma.android.VideoViewer {

}
