/*
 * Exposes the Android Camera as a J2ME player with a video control. The base class's state changes
 * open the camera and cache its parameters on realize, start and stop the preview, and release the
 * camera on deallocate or close. Sizes are read from the parameters cached at realize, so they
 * need a realized player, and display placement calls have no effect.
 */
package c2ma.android.media;

import android.hardware.Camera;

import c2ma.android.J2MEProxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraProxy extends MediaPlayer implements VideoControl
{
	private Camera cam;
	private Camera.Parameters parameters;

	@Override
	protected void _close()
	{
		if (cam != null)
			cam.release();
		cam = null;
	}

	@Override
	protected void _deallocate()
	{
		cam.release();
	}

	@Override
	protected void _prefetch()
	{
	}

	@Override
	protected void _realise()
	{
		cam = Camera.open();
		parameters = cam.getParameters();
	}

	@Override
	protected void _start()
	{
		cam.startPreview();
	}

	@Override
	protected void _stop()
	{
		cam.stopPreview();
	}

	@Override
	public Control getControl(String controlType)
	{
		// Only the exact name "VideoControl" returns this object; a fully qualified name falls
		// through to the base class, which returns null.
		return controlType.equals("VideoControl") ? this : super.getControl(controlType);
	}

	@Override
	public int getDisplayHeight()
	{
		return parameters.getPreviewSize().height;
	}

	@Override
	public int getDisplayWidth()
	{
		return parameters.getPreviewSize().width;
	}

	@Override
	public int getDisplayX()
	{
		return 0;
	}

	@Override
	public int getDisplayY()
	{
		return 0;
	}

	/**
	 * Blocks the caller until the JPEG callback fires; imageType is ignored. Android stops the
	 * preview after a picture, so the callback restarts it while the player is still started.
	 */
	@Override
	public byte[] getSnapshot(String imageType) throws MediaException
	{
		class CallBack implements Camera.PictureCallback
		{
			private volatile byte[] data;

			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				if (CameraProxy.this.getState() == Player.STARTED)
					camera.startPreview();
				this.data = data;
			}
		}
		;
		CallBack cb = new CallBack();
		cam.takePicture(null, null, cb);
		// wait until the picture callback has delivered the data
		while (cb.data == null)
			Thread.yield();
		return cb.data;
	}

	@Override
	public int getSourceHeight()
	{
		return parameters.getPictureSize().height;
	}

	@Override
	public int getSourceWidth()
	{
		return parameters.getPictureSize().width;
	}

	@Override
	public Object initDisplayMode(int mode, Object arg)
	{
		// Only a Canvas argument attaches the preview to the shared canvas surface; failures are
		// ignored and the result is always null.
		if (arg instanceof Canvas)
			try
			{
				cam.setPreviewDisplay(J2MEProxy.canvasView.holder);
			}
			catch (Exception e)
			{
			}
		return null;
	}

	@Override
	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException
	{
	}

	@Override
	public void setDisplayLocation(int x, int y)
	{
	}

	@Override
	public void setDisplaySize(int width, int height) throws MediaException
	{
	}

	@Override
	public void setVisible(boolean visible)
	{
	}
}
