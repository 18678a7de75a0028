/*
 * Starts a downloader activity with request code 1, and when it returns either launches the
 * J2MEProxy activity or just finishes; it finishes itself in every case. onCreate reads settings
 * and UI texts from string resources through getString and passes them on as intent extras.
 * makeIntent resolves both targets relative to the Java package of the running class, which
 * onCreate also stores in packageName.
 */
package c2ma.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

public class AppInstaller
extends Activity
{
	public String packageName;
	
	/**
	 * Looks up a string resource by name with each '-' changed to '_', so "STR-X" becomes "STR_X";
	 * returns null when getIdentifier finds no such resource in this application's package, which
	 * it signals with id 0.
	 */
	public String getString( String aKey )
	{
	    String s = aKey;
	    s = s.replace( '-', '_' );
	    
	    Resources res = getResources();
	    int id = res.getIdentifier( s, "string", getPackageName() );
	    return ( id == 0 ? null : res.getString( id ) ); 
	}
	
	/**
	 * Replaces every occurrence of aPattern with aPutText; each search restarts at index 0, so
	 * text produced by a replacement can match again: pattern "ab", text "a", source "abb" gives
	 * "ab" and then "a".
	 */
	static String convertString( String aPattern, String aPutText, String aSrc )
	{
	    String dst = aSrc;
	    for ( int found = dst.indexOf( aPattern ); found >= 0; 
	    		    found = dst.indexOf( aPattern ) )
	    {
	        dst = dst.substring( 0, found ) + aPutText + 
		          dst.substring( found + aPattern.length() ); 
	    }
	    
	    return dst;
	}
	
	/**
	 * If Class.forName finds the class in the running class's package, the intent names that class
	 * directly; otherwise the component is set from the package name and the bare aName.
	 */
	protected Intent makeIntent( String aName )
	{
        Class cls = null;
		try
		{
	    	cls = Class.forName( this.getClass().getPackage().getName() + "." + aName );
		}
		catch ( Exception e )
		{
			System.out.println( "no class" );
		}
		Intent intent = ( cls != null ? new Intent( this, cls ) : new Intent() );
		if ( cls == null )
		{
		    intent.setClassName( this.getClass().getPackage().getName(), aName );
		}
	    return intent;
	}
	
	public void onCreate( Bundle aBundle )
	{
		super.onCreate( aBundle );
		// Taken from the runtime class, so a subclass in another package changes both the resource
		// prefix and where makeIntent looks.
		packageName = this.getClass().getPackage().getName();
		String prefix = packageName + ".";

		Intent intent = makeIntent( "Downloader" );
    	intent.putExtra( "files", getString( prefix+"app.files" ) );
    	intent.putExtra( "dataSize", getString( prefix+"app.dataSize" ) );
    	// A missing or non-numeric resource makes parseInt throw; the exception is swallowed and
    	// the extra is left out.
    	try
    	{
        	intent.putExtra( "fullDataSize", Integer.parseInt( getString( 
        			prefix+"app.fullDataSize" ) ) );
    	}
    	catch ( Exception e )
    	{
    	}
    	
		try
		{
	    	// Boolean.parseBoolean gives false for null or any text other than "true" (any case),
	    	// so showAds is false when the resource is absent.
	    	intent.putExtra( "showAds", Boolean.parseBoolean( getString( 
	    			"property.showAds" ) ) );
		}
		catch ( Exception e )
		{
		}
		
		intent.putExtra( "serverPath", getString( prefix+"app.serverPath" ) );
		intent.putExtra( "serverUrl", getString( prefix+"app.serverUrl" ) );

    	intent.putExtra( "STR_WELCOME", getString( "STR_WELCOME" ) );
    	intent.putExtra( "STR_YES", getString( "STR_YES" ) );
    	intent.putExtra( "STR_NO", getString( "STR_NO" ) );
    	intent.putExtra( "STR_ERROR_READ_ONLY", getString( "STR_ERROR_READ_ONLY" ) );
    	intent.putExtra( "STR_RETRY", getString( "STR_RETRY" ) );
    	intent.putExtra( "STR_EXIT", getString( "STR_EXIT" ) );
    	intent.putExtra( "STR_NO_CARD", getString( "STR_NO_CARD" ) );
    	intent.putExtra( "STR_NO_INTERNET_CONNECTION", getString( "STR_NO_INTERNET_CONNECTION" ) );
    	intent.putExtra( "STR_EXIT_APP", getString( "STR_EXIT_APP" ) );
    	intent.putExtra( "STR_DOWNLOAD_MESSAGE", getString( "STR_DOWNLOAD_MESSAGE" ) );
    	intent.putExtra( "STR_DOWNLOAD_TITLE", getString( "STR_DOWNLOAD_TITLE" ) );
    	intent.putExtra( "STR_WELCOME_NO_WIFI", getString( "STR_WELCOME_NO_WIFI" ) );
    	intent.putExtra( "STR_ENABLING_WIFI", getString( "STR_ENABLING_WIFI" ) );
    	intent.putExtra( "STR_WIFI_SETTINGS", getString( "STR_WIFI_SETTINGS" ) );
    	intent.putExtra( "STR_3G", getString( "STR_3G" ) );
    	intent.putExtra( "STR_WIFI", getString( "STR_WIFI" ) );
    	intent.putExtra( "STR_BACK", getString( "STR_BACK" ) );

    	intent.putExtra( "indexFile", "/index.dat" );

    	startActivityForResult( intent, 1 );
	}

    protected void onActivityResult( int aRequestCode, int aResultCode, 
    		Intent aData )
    {
    	if ( aData != null )
    	{
        	System.out.println( "onActivityResult requestCode:"+aRequestCode+
        			",resultCode="+aResultCode+",acton="+aData.getAction() );
    	}
    	else
    	{
        	System.out.println( "onActivityResult requestCode:"+aRequestCode+
        			",resultCode="+aResultCode );
    	}
    	    	
    	if ( aRequestCode == 1 )
    	{
            if ( aResultCode == Activity.RESULT_CANCELED )
            {
                System.out.println( "Canceled" );
            	this.finish();    
            }
            else
            {
            	String s = "Downloaded";
            	// A result that is not cancelled continues to J2MEProxy only when the returned
            	// action is contained in "Downloaded", for example the action "Downloaded" itself;
            	// any other action just finishes.
            	if ( s.indexOf( aData.getAction() ) < 0 )
            	{
            		System.out.println( "EXIT" );
            		this.finish();
            	}
            	else
            	{
                	startActivity( makeIntent( "J2MEProxy" ) );
                	this.finish();
            	}
            }
    	}
    }
    
	@Override    
	protected void onStart()
	{
		super.onStart();    
	}

	@Override    
	protected void onStop()
	{
		System.out.println( "app on stop" );
		super.onStop();
	}

	@Override    
	protected void onDestroy()
	{
		System.out.println( "app on destroy" );
		super.onDestroy();
	}

	@Override    
	public boolean onKeyDown( int aKeyCode, KeyEvent aEvent )
	{
		// Returning true without calling super marks every key as handled here.
		return true;
	}
}
