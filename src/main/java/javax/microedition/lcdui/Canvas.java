package javax.microedition.lcdui;

import c2ma.android.J2MEProxy;

/**
 * MIDP Canvas: the game screen that J2MEProxy shows in its CanvasView and sends input to.
 */
public abstract class Canvas
{
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	public int getWidth()
	{
		return J2MEProxy.instance.appWidth();
	}

	public int getHeight()
	{
		return J2MEProxy.instance.appHeight();
	}

	public void repaint()
	{
		if (J2MEProxy.canvasView != null)
			J2MEProxy.canvasView.repaint();
	}

	/**
	 * The Android view always fills the screen.
	 */
	public void setFullScreenMode(boolean mode)
	{
	}

	/**
	 * The key code of a game action: the D-pad codes -1 up, -2 down, -3 left, -4 right, -5 fire.
	 */
	public int getKeyCode(int gameAction)
	{
		switch (gameAction)
		{
			case UP:
				return -1;
			case DOWN:
				return -2;
			case LEFT:
				return -3;
			case RIGHT:
				return -4;
			case FIRE:
				return -5;
		}
		return 0;
	}

	public boolean isShown()
	{
		return Display.getDisplay(null).getCurrent() == this;
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode)
	{
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}

	public void showNotify()
	{
	}

	public void hideNotify()
	{
	}

	public void _paint(Graphics g)
	{
		paint(g);
	}

	public void _keyPressed(int keyCode)
	{
		keyPressed(keyCode);
	}

	/**
	 * Called when the view stops. Nothing of the canvas runs on its own: the game owns its thread.
	 */
	public void stop()
	{
	}
}
