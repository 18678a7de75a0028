/*
 * Exposes the platform VideoViewer in this package without adding behavior.
 */
package c2ma.android.zodiacquest.installer;

public class VideoViewer extends c2ma.android.VideoViewer
{
    public VideoViewer()
    {
    }
}
