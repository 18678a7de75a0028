/*
 * Declares the MIDP video control. initDisplayMode chooses how the picture is shown, and location,
 * size, full screen and visibility then place it. getSnapshot returns a frame encoded as
 * imageType.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * MIDP VideoControl: where and how a Player shows its picture.
 */
public interface VideoControl extends Control
{
	public Object initDisplayMode(int mode, Object arg);

	public void setDisplayLocation(int x, int y);

	public int getDisplayX();

	public int getDisplayY();

	public void setVisible(boolean visible);

	public void setDisplaySize(int width, int height) throws MediaException;

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	public int getSourceWidth();

	public int getSourceHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public byte[] getSnapshot(String imageType) throws MediaException;
}
