package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * MIDP Display: the one per process, holding the Canvas that J2MEProxy draws.
 */
public class Display
{
	private static final Display display = new Display();
	private volatile Canvas current;

	public static Display getDisplay(MIDlet midlet)
	{
		return display;
	}

	public void setCurrent(Canvas canvas)
	{
		current = canvas;
	}

	public Canvas getCurrent()
	{
		return current;
	}
}
