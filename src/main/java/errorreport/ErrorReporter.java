package errorreport;

import android.util.Log;

/**
 * Reports a caught exception: its stack trace goes to the log under the "ErrorReporter" tag.
 */
public class ErrorReporter
{
	public static void report(Throwable e)
	{
		Log.e("ErrorReporter", Log.getStackTraceString(e));
	}
}
