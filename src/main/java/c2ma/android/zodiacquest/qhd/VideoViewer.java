package c2ma.android.zodiacquest.qhd;

/**
 * Video viewer.
 */
public class VideoViewer extends c2ma.android.VideoViewer
{
	
}
