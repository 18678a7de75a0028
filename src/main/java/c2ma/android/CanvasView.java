/*
 * Paints the display canvas of J2MEProxy.instance onto a SurfaceView, then draws its debug info,
 * ads and UI on top. repaint locks the surface and runs onDraw, which, depending on backBuffer,
 * either paints the MIDP canvas into an RGB_565 bitmap at the app size and scales it to the view,
 * or paints straight onto the surface canvas. The repaint flag blocks a new repaint while one runs
 * and is cleared at the end of each onDraw. The first onLayout creates the midlet; later layouts
 * update the screen size.
 */
package c2ma.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import errorreport.ErrorReporter;

/**
 * View to draw the display canvas onto.
 */
public class CanvasView extends SurfaceView implements SurfaceHolder.Callback 
{
	public SurfaceHolder holder;
	private javax.microedition.lcdui.Graphics graph;
	private android.graphics.Bitmap buffer;
	private boolean repaint;
	/**
	 * Size the direct-draw graphics was built for; -1 forces it to be built on the first direct
	 * draw.
	 */
	private int graphWidth = -1, graphHeight = -1;
	private boolean backBuffer, filter;
	
	public CanvasView(Context context, boolean backBuffer, boolean filter)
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
				final javax.microedition.lcdui.Canvas c = J2MEProxy.instance.getDisplayCanvas();
				if (c != null) 
				{
					// recreate the graph if neccessary
					if (backBuffer) // drawing on backbuffer
					{
						// The bitmap is built once; if the app size changes it keeps the old size
						// until resize clears it.
						if (buffer == null) 
						{
							final int appWidth = J2MEProxy.instance.appWidth();
							final int appHeight = J2MEProxy.instance.appHeight();
							Log.w("onDraw", "creating backbuffer: " + appWidth + ", " + appHeight);
							buffer = android.graphics.Bitmap.createBitmap(
									appWidth,
									appHeight, 
									Bitmap.Config.RGB_565);
						}
						
						synchronized (buffer)
						{
							if (graph == null) 
							{
								graph = new javax.microedition.lcdui.Graphics(buffer);
							}
							
							// paint to buffer
							graph._resetClip();
							c._paint(graph);

							// paint backbuffer to screen
							final android.graphics.Rect srcr = new android.graphics.Rect(0, 0, buffer.getWidth(), buffer.getHeight());
							// Stretches the whole bitmap over the view: a 240x320 buffer on a
							// 480x640 view is drawn twice as large on each axis, smoothed only
							// when filter is set.
							final android.graphics.Rect dstr = new android.graphics.Rect(0, 0, getWidth(), getHeight());
							// may use bilinear filter for paint/blit operations
							final android.graphics.Paint mPaint = new android.graphics.Paint(filter ? android.graphics.Paint.FILTER_BITMAP_FLAG : 0);
							canvas.drawBitmap(buffer, srcr, dstr, mPaint);
						}
					}
					
					else // drawing directly to screen
					{
						// the graph is recreated when the app size changed
						if (graph == null 
								|| graphWidth != J2MEProxy.instance.appWidth()
								|| graphHeight != J2MEProxy.instance.appHeight()) 
						{
							graph = new javax.microedition.lcdui.Graphics(canvas, J2MEProxy.instance.appWidth(), J2MEProxy.instance.appHeight());
							graphWidth = J2MEProxy.instance.appWidth();
							graphHeight = J2MEProxy.instance.appHeight();
						}
						
						// paint to screen
						graph._resetClip();
						c._paint(graph);
					}
				}
				else
				{
					// Until J2MEProxy has a display canvas, only "Loading..." is drawn.
					Paint labelPaint = new Paint( 0 );
		            labelPaint.setColor( Color.WHITE );
		            canvas.drawText( "Loading...", 10, 10, labelPaint );
				}
			} 
			catch(Exception e)
			{
				// Painting errors are reported, not thrown, so the debug info, ads and UI drawn
				// after this block still appear on the frame.
				ErrorReporter.report(e);
			}
			finally 
			{
				repaint = false; // now we can repaint again
			}
		
			// paint the debug information
			J2MEProxy.instance.drawDebugInfo(canvas);
			
			// paint the advertisements
			J2MEProxy.instance.drawAds(canvas);
			// paint UI
			J2MEProxy.instance.drawUI(canvas);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		Log.i("CanvasView", "onLayout changed " + changed 
				+ " left " + left 
				+ " top " + top 
				+ " right " + right 
				+ " bottom " + bottom
				);

		// on the first layout, create the midlet
		if (!J2MEProxy.instance.bOnLayoutDone)
		{
			// The flag lives on J2MEProxy.instance, so only the first layout creates the midlet,
			// even across several CanvasView objects.
			J2MEProxy.instance.bOnLayoutDone = true;
			
			J2MEProxy.instance.createMidlet();
		}
		else
		{
			// when layout changed, update the appWidth/Height
			J2MEProxy.instance.updateScreenSize();
		}
	}

	/**
	 * Drawing errors are reported, and the canvas is unlocked in finally even when locking or
	 * drawing failed; a failing unlock is ignored.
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
		} catch (Exception e) {
			ErrorReporter.report(e);
		} finally {
			try {
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Drops the bitmap and graphics so the next onDraw rebuilds them at the current app size; w
	 * and h are not used.
	 */
	public void resize(int w, int h) 
	{
		buffer = null;
		graph = null;
		javax.microedition.lcdui.Canvas c = J2MEProxy.instance.getDisplayCanvas();
		if (c != null) {}
	}
	
	/**
	 * Forwards stop to the display canvas when there is one.
	 */
	public void stop() 
	{
		javax.microedition.lcdui.Canvas c = J2MEProxy.instance.getDisplayCanvas();
		if (c != null) c.stop();
	}
}
