/*
 * Subclasses the shared video viewer without adding or overriding any members.
 */
package c2ma.android.zodiacquest.wvga;

public class VideoViewer extends c2ma.android.VideoViewer
{
	
}
