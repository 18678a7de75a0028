/*
 * Reads game resources from streams opened through J2MEProxy.getStream, and keeps one byte blob
 * per MIDP record store. Binary resources use a packed int id whose upper 16 bits pick the file
 * and lower 16 bits the entry. getBinaryData walks the length-prefixed entries to reach one, and
 * the image and string readers build on it. String packs are split into numbered parts, which
 * loadFullStringPack counts and loads into a part-by-entry table for getStringData(int,
 * String[][]).
 */
package c2ma.android.zodiacquest.installer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import c2ma.android.J2MEProxy;

public class ResourceManager
{
	/**
	 * Holds the value passed to setResourcePackagePrefix plus an underscore, and only
	 * getBinaryData adds it to file names.
	 */
	static String m_prefixPackageName = ""; 
	
	public static final Image createImage( final byte[] _data ) throws Exception
	{
		return Image.createImage(_data, 0, _data.length);
	}

	/**
	 * Each byte sequence yields at most as many chars as it has bytes (four bytes yield two
	 * chars), so a char array sized to the input cannot overflow. arrInd ends as the real length.
	 */
	public static final String decodeUTF8( final byte[] _data )
    {
    	final int dataLen = _data.length;
    	char[] chars = new char[dataLen];

    	int pos = 0;
    	char ch;
    	int  nBytes;
    	int  arrInd = 0;
    	
    	while( ( pos < dataLen ) )
    	{
    		ch = (char) (0xff & _data[ pos++ ]);
    		
    		if( ch <= 0x7f )
    		{
    			chars[ arrInd++ ]= ch;
    		} 
    		else if (( ((int)ch) >> 3 ) == 0x1e)
    		{ 
            	// A lead byte of the form 11110xxx has three continuation bytes. For F0 9F 98 80
            	// the loop builds 0x1F600.
            	nBytes = 3; 
            	
               	int cp = ch & 0x07;
               	
               	while( nBytes-- > 0 )
               	{
               		cp = cp << 6 | ( 0x3f & _data[ pos++ ] );
               	}
               	
               	// Code points above 0xFFFF become a surrogate pair. For 0x1F600, subtracting
               	// 0x10000 gives 0xF600, which yields 0xD800 + 0x3D = 0xD83D and 0xDC00 + 0x200 =
               	// 0xDE00.
               	if( cp > 0xFFFF )
               	{
               		cp -= 0x10000;
               		chars[ arrInd++ ] = (char)( 0xD800 + ( cp >> 10 ) );
               		chars[ arrInd++ ] = (char)( 0xDC00 + ( cp & 0x3FF ) );
               	}
               	else
               	{
               		chars[ arrInd++ ] = (char)cp;
               	}
    		}
            else if (( ((int)ch) >> 4 ) == 0x0e )
            {
            	// A lead byte of the form 1110xxxx keeps its low four bits. For E2 82 AC, the
            	// value goes 0x2, then 0x82, then 0x20AC.
            	nBytes = 2; 
            	
               	ch = (char)(ch & 0x0f);
               	
               	while( nBytes-- > 0 )
               	{
               		ch = (char) ( ch << 6 | ( 0x3f & (char)( 0xff & _data[ pos++ ])));
               	}
               	
               	chars[ arrInd++ ] = ch;            	
            }
            else if ( (((int)ch) >> 5 ) == 0x06)
            {
            	nBytes = 1; 
            	ch = (char)(ch & 0x1f);
            		
            	if( nBytes-- > 0 )
            	{
            		ch = (char)( ch << 6 | ( 0x3f & (char)( 0xff & _data[ pos++ ])));
            	}
                    	
            	chars[ arrInd++ ] = ch;                	
            }
    		
    	}
    	
    	
    	return new String( chars, 0, arrInd  );
    }

	/**
	 * A file starts with an int that is read and ignored, followed by entries that are each an int
	 * length and that many bytes. Entries before the lower-half index are read and discarded, so
	 * id 196609 opens file 3, skips one entry and returns the second. Returns null if the file
	 * cannot be opened.
	 */
	public static final byte[] getBinaryData( final int _uid ) throws Exception
	{
    	byte[] ret = null;
    	int rid = ( _uid & 0xFFFF );
    	
    	InputStream is = getStream( "/" + m_prefixPackageName +  String.valueOf( _uid >> 16 ));
    	    	
    	DataInputStream dis = is == null ? null : new DataInputStream( is );

    	if( dis != null )
		{
    		dis.readInt();

    		for( ; rid-- > 0 ; )
    		{
    			dis.readFully( new byte[ dis.readInt() ] );
    		}

    		int len = dis.readInt();
    		
    		ret = new byte[ len ];
    		
		dis.readFully( ret );
		}

		if( dis != null )
		{
	    		dis.close();
		}
		
    	return ret;
    }

	public static final Image getImageData( final int _uid) throws Exception
    {
    	Image ret = createImage( getBinaryData( _uid ) );
    	
    	return ret;
    }

	public static final Image getImageData( final String _filename) throws Exception
	{
		Image ret = Image.createImage( _filename );

		return ret;
	}
	
	/**
	 * Probes name_0, name_1 and so on, closing each opened stream, until one cannot be opened.
	 * Counting stops at the first missing number, so parts must be numbered without gaps.
	 */
	public static final int getPackPartsCount( final String _filename ) throws Exception
    {
		final String PATH_SEPARATOR = "/";
		final String FILE_SEPARATOR = "_";
		
    	int counter = 0;
    	
    	InputStream is = null;
    	
    	do
    	{
	    	if( is != null )
	    	{
	    		is.close();
	    	}
	    	is = getStream( PATH_SEPARATOR  + _filename + FILE_SEPARATOR  +  String.valueOf( counter ));
	    	
	    	if( is != null )
	    	{
	    		++counter;
	    	}
    	}
    	while( is != null );
    		
		return 	counter;
    }
    
	public static InputStream getStream(String filename) {
		return J2MEProxy.getStream(filename);
	}

	public static final String getStringData( final int _uid, final String _encoding ) throws Exception 
    {
    	String ret = null;
    	
		if( _encoding.equals( "UTF-8" ) )
		{
			ret = decodeUTF8( getBinaryData( _uid ) );
		}
		else
		{
			ret = new String( getBinaryData( _uid ), _encoding );
		}

		return ret;
    }

	/**
	 * The upper 16 bits select the part and the lower 16 bits the string within it.
	 */
	public static final String getStringData( final int _uid, final String[][] _packs ) throws Exception 
    {
    	String ret = _packs[ _uid >> 16 ][ _uid & 0x0000FFFF ];
    	
		return ret;
    }

	public static final String[][] loadFullStringPack( final String _filename, final String _encoding ) throws Exception 
    {
    	int partsCount = getPackPartsCount( _filename );
    	

    	String[][] ret = new String[ partsCount ][];
    	
    	for( int i = 0 ; i < partsCount; ++i)
    	{
    		ret[ i ] = loadStringPack( _filename, i, _encoding );
    	}
    	
		return ret;
    }

	/**
	 * A part holds an int count, then that many entries of an int length plus bytes. Unlike
	 * getBinaryData's files, it has no leading ignored int.
	 */
	public static final String[] loadStringPack( final String _filename, final int _partNumber, final String _encoding ) throws Exception 
    {
		final String sep = "/";
  
    	String[] ret = null;
    	
	    DataInputStream dis = new DataInputStream( getStream( sep  + _filename + "_" +  String.valueOf( _partNumber ) ));
	    
	    if( dis != null )
	    {
	    	int len = dis.readInt();
	    	
	    	ret = new String[ len ];
	    	
	    	for( int j = 0 ; j < len; ++j)
	    	{
	    		int size = dis.readInt();
	    		
	    		byte[] buf = new byte[ size ];
	    		
	    		dis.readFully( buf );
	    		
				if( _encoding.equals( "UTF-8" ) )
				{
					ret[ j ] = decodeUTF8( buf );
				}
				else
				{
					ret[ j ] = new String( buf, _encoding );
				}
	    	}
	    }
	
	    if( dis != null )
	    {
	    	dis.close();
	    }
	    
		return ret;
    }
	
	/**
	 * Opens the store, creating it if absent, and returns record 1, or null if the store is empty.
	 */
	public static byte[] readRMS( final String _recordName ) throws Exception 
	{
		RecordStore recordStore = null;   
		byte[] ret = null;
		
		recordStore = RecordStore.openRecordStore( _recordName, true );

		if( recordStore.getNumRecords() > 0 )
		{
			ret = recordStore.getRecord( 1 );
		}
	
		if (recordStore != null)
		{
			recordStore.closeRecordStore(); 
		}

		return ret;
	}

	public static final void setResourcePackagePrefix( final String _value )
	{
		m_prefixPackageName =  _value + "_";
	}
	
	/**
	 * An empty store gets its first record added, which MIDP numbers 1; otherwise record 1 is
	 * overwritten, which is the record readRMS returns.
	 */
	public static void writeRMS( final String _recordName, final byte[] _data) throws Exception 
	{		
		RecordStore recordStore = RecordStore.openRecordStore( _recordName, true );

		if( recordStore.getNumRecords()==0 )
		{
			recordStore.addRecord( _data, 0, _data.length );
		}
		else
		{
			recordStore.setRecord( 1, _data, 0, _data.length  );
		}

		recordStore.closeRecordStore();
	}
}
