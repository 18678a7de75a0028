package javax.microedition.midlet;

import android.content.Intent;
import android.net.Uri;

import c2ma.android.J2MEProxy;

import errorreport.ErrorReporter;

/**
 * MIDP MIDlet: the game's main class, driven by J2MEProxy's activity life cycle.
 */
public abstract class MIDlet
{
	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public String getAppProperty(String key)
	{
		return J2MEProxy.getProperty(key);
	}

	/**
	 * Opens the URL in another app and returns false: this MIDlet need not exit first.
	 */
	public boolean platformRequest(String url)
	{
		J2MEProxy.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return false;
	}

	public void notifyDestroyed()
	{
		J2MEProxy.instance.finish();
	}

	public void _startApp()
	{
		try
		{
			startApp();
		}
		catch (MIDletStateChangeException e)
		{
			ErrorReporter.report(e);
		}
	}

	public void _pauseApp()
	{
		pauseApp();
	}

	public void _destroyApp(boolean unconditional)
	{
		try
		{
			destroyApp(unconditional);
		}
		catch (MIDletStateChangeException e)
		{
			ErrorReporter.report(e);
		}
	}
}
