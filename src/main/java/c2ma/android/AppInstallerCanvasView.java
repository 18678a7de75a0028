/*
 * A SurfaceView that, on each repaint, draws the white text "Loading..." at (10, 10); the repaint
 * flag keeps a second repaint from starting until onDraw has cleared it.
 */
package c2ma.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * View that draws a loading message.
 */
public class AppInstallerCanvasView extends SurfaceView implements SurfaceHolder.Callback 
{
	public SurfaceHolder holder;
	private javax.microedition.lcdui.Graphics graph;
	private android.graphics.Bitmap buffer;
	private boolean repaint;
	private boolean backBuffer, filter;
	
	public AppInstallerCanvasView(Context context, boolean backBuffer, boolean filter)
	{
		super(context);
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.backBuffer = backBuffer;
		this.filter = filter;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) 
	{
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	
	public void draw(Canvas canvas) 
	{
		onDraw(canvas);
	}

	/**
	 * True when no repaint is in progress, that is, once onDraw has cleared the flag.
	 */
	public boolean hasRepainted() {
		return !repaint;
	}

	protected void onDraw(Canvas canvas) 
	{
		if (canvas == null) 
			repaint = false; // the surface is gone
		else 
		{
			try 
			{
	            final Paint labelPaint = new Paint( 0 );
	            labelPaint.setColor( Color.WHITE );
	            canvas.drawText( "Loading...", 10, 10, labelPaint );				
			} 
			finally 
			{
				repaint = false; // now we can repaint again
			}
		}
	}

	/**
	 * Locks the surface canvas and draws under the holder's monitor, then always tries to unlock
	 * and post; exceptions from unlocking are ignored.
	 */
	public void repaint() 
	{
		// prevent concurrent painting
		if (repaint)
			return; 
		
		repaint = true;
		
		Canvas canvas = null;
		try {
			canvas = null;
			synchronized (this.holder)
			{
				canvas = holder.lockCanvas();
				draw(canvas);
			}
		} finally {
			try {
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Width and height are not used; only the cached bitmap and graphics are dropped.
	 */
	public void resize(int w, int h) 
	{
		buffer = null;
		graph = null;
	}
	
	public void stop() 
	{
	}
}
