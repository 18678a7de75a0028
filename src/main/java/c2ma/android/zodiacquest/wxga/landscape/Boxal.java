/*
 * Reads a per-device settings file of comma-separated lines, each keyed by a leading number, into
 * static flags, then uses those flags to translate key codes, run a frame watchdog, prompt for a
 * screen orientation and drive sound through MMAPI players or plain tones. readBoxalInf fills a
 * temporary table, processInfVariables copies it into the fields, and the table is then dropped,
 * so the flags must be read before the rest is used. initSound must run before play, stop and the
 * query methods, which share playerArray, lastIndex, lastPlayed and volume. In reload mode only
 * two players exist, one bank for effects and one for music.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Boxal
{
	/**
	 * Key values that translateKeyCode returns for the two soft keys, chosen outside the range of
	 * the single-character codes it also returns.
	 */
	public static final int KEY_SOFTLEFT = 1000;
	public static final int KEY_SOFTRIGHT = 1001;
	
	/**
	 * Row indexes into keyCodes and returnKeyCodes, in the same order as the list built by
	 * makeReturnKeycodes.
	 */
	public static final int KEY_LSK = 0;
	public static final int KEY_RSK = 1;
	public static final int KEY_FIRE = 2;
	public static final int KEY_UP = 3;
	public static final int KEY_DOWN = 4;
	public static final int KEY_LEFT = 5;
	public static final int KEY_RIGHT = 6;
	public static final int KEY_1 = 7;
	public static final int KEY_2 = 8;
	public static final int KEY_3 = 9;
	public static final int KEY_4 = 10;
	public static final int KEY_5 = 11;
	public static final int KEY_6 = 12;
	public static final int KEY_7 = 13;
	public static final int KEY_8 = 14;
	public static final int KEY_9 = 15;
	public static final int KEY_0 = 16;
	public static final int KEY_STAR = 17;
	public static final int KEY_POUND = 18;
	
	/**
	 * Leading numbers of lines in the settings file; processInfVariables looks each one up, and
	 * field 1 onward of that line holds its values.
	 */
	static final int INF_CALL_SERIALLY = 1;
	static final int INF_FIXED_SLEEP = 2;
	static final int INF_NO_SYSTEM_GC = 3;
	static final int INF_USE_WATCHDOG = 11;
	static final int INF_IGNORE_HIDE_NOTIFY = 12;
	static final int INF_INTERRUPT_VIA_START_APP = 13;
	static final int INF_FORCE_SIZE = 21;
	static final int INF_FORCE_NO_FLIPPING_CODE = 22;
	static final int INF_FORCE_USE_ALTERNATE_SIZE_DETECT = 23;
	
	static final int INF_P_AND_Q = 245;
	
	static final int INF_FORCE_KEYS = 41;
	static final int INF_NO_TOUCH = 42;
	static final int INF_NO_QWERTY = 43;
	
	static final int INF_MMAPI = 60;
	static final int INF_MUSIC_ON = 61;
	static final int INF_SFX_ON = 63;
	static final int INF_ALERTS = 65;
	static final int INF_BEEPS_ON = 68;
	
	static final int INF_SOUND_THREAD = 73;
	static final int INF_SET_VOLUME = 74;
	static final int INF_SOUND_LISTENER = 76;
	static final int INF_SOUND_PREFETCH = 77;
	static final int INF_SOUND_REALIZE = 78;
	static final int INF_SOUND_DEALLOCATE = 79;
	static final int INF_SOUND_RELOAD = 80;
	static final int INF_SOUND_RELOAD_ALL = 81;
	static final int INF_SOUND_STOP_BEFORE = 82;
	static final int INF_SOUND_LOOP_FIX = 83;
	
	static final int INF_DOUBLE_TAP = 101;
	static final int INF_VIBRATION = 102;
	
	static final int INF_ALT_BUYMORE_LOGIC = 103;
	static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
	static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
	
	static final int INF_PROJECT_DEFINES = 200;
	static final int INF_HAS_NAV_KEYS = 201;
	static final int INF_HAS_NUM_KEYS = 202;
	static final int INF_HAS_CNK = 203;
	
	static final int INF_DOUBLE_BUFFER = 0xd0;
	static final int INF_FILL_FULLSCREEN = 0xe1;
	
	static final int INF_HAS_OK_KEY = 227;
	static final int INF_IGNORE_KEYCODES = 228;
	
	static final int INF_NO_MIDP_IMAGES = 0x72;
	static final int INF_MIDP_IMAGE_FRAME_BUFFER = 0x70;

	static final int INF_NO_RT_DEPACK = 0x71;
	
	static final int INF_USE_MIDP_IMAGE = 0x6f;
	
	static final int INF_FILE_CACHE_ALWAYS_ON = 115;
	
	static final int INF_CACHE_STRINGS = 0x106;

	static final int INF_SIMPLE_FRAMES = 0xf0;
	
	static final int INF_ONE_MUSIC = 253;
	
	static final int INF_RESCOMBINE_BUFFER = 0x10a;
	
	static final int INF_ORIENTATION = 0x83;
	static final int INF_ORIENTATION_PORTRAIT = 1;
	static final int INF_ORIENTATION_LANDSCAPE = 2;
	static final int INF_ORIENTATION_ANY = 3;
	
	public static boolean bInfDoubleBuffer;
	public static boolean bInfFillFullscreen;
	public static boolean bInfCallSerially;
	public static boolean bInfFixedSleep;
	public static boolean bInfNoSystemGC;
	public static boolean bInfUseWatchdog;
	public static boolean bInfIgnoreHideNotify;
	public static boolean bInfInterruptViaStartApp;
	public static boolean bInfForceSize;
	public static int iInfForcedWidth;
	public static int iInfForcedHeight;
	public static boolean bInfUseAlternateSizeDetect;
	public static int iInfSizeDetectMethod;
	public static boolean bInfPandQ;

	public static int iInfFixedSleepLength;
	public static int iInfWatchdogTimeout;
	/**
	 * Sound index that each of the two banks last loaded in reload mode, or -1 when the bank must
	 * be reloaded before it plays.
	 */
	private static int[] lastIndex = {-1, -1};
	public static boolean bInfNoTouch;
	public static boolean bInfMusicOn;
	public static boolean bInfSFXOn;
	public static int iInfSFXType;
	public static int iInfMusicType;
	
	public static boolean bInfBeepsOn;
	public static int iInfMinPitch;
	public static int iInfMaxPitch;
	public static int iInfMinDuration;
	public static int iInfBeepVolume;
	
	public static String sInfProjectDefines;
	public static boolean bInfNavKeys;
	public static boolean bInfNumKeys;
	public static boolean bInfCNK;
	
	public static boolean bInfForceKeys;
	/**
	 * One row per KEY_LSK..KEY_POUND index, each a list of device key codes forced by the settings
	 * file; rows left null are skipped by translateKeyCode.
	 */
	public static int[][] keyCodes = new int[19][];
	public static int[] ignoreKeyCodes = null;
	public static int[] returnKeyCodes = null;
	/**
	 * Current playback level, kept between 0 and the configured maximum (100 when none is set) by
	 * addVolume.
	 */
	private static int volume = 100;
	
	public static boolean bInfSoundThread;
	public static boolean bInfSetVolume;
	public static int iInfMaxVolume;
	public static boolean bInfSoundListener;
	public static boolean bInfSoundPrefetch;
	public static boolean bInfSoundRealize;
	public static boolean bInfSoundDeallocate;
	public static boolean bInfSoundReload;
	public static boolean bInfSoundReloadAll;
	public static boolean bInfSoundStopBefore;
	public static boolean bInfSoundLoopfix;
	public static boolean bInfOkKey;
	public static boolean bInfVibrationOff;
	
	public static int iInfAlertOne;
	public static int iInfAlertTwo;
	
	public static boolean bInfAlertsOn;
	public static boolean bInfMMAPI;
	public static boolean bInfCacheStrings;
	public static boolean bInfResCombineBuffer;
	public static boolean bInfSimpleFrames;
	
	public static boolean bInfOneMusic;
	
	public static boolean bInfPortrait;
	public static boolean bInfLandscape;
	public static boolean bInfAnyOrientation;
	
	public static boolean bInfRotationEnabled;
	
	
	private static String[] fileNames;
	private static String[] mime;
	private static Player[] playerArray;
	/**
	 * Pairs of extension and MIME type; entry 2n is an extension and 2n+1 its type.
	 */
	private static final String[]ext={"mid","audio/midi","wav","audio/x-wav","amr","audio/amr", "mp3","audio/mpeg"};

	/**
	 * Builds the codes translateKeyCode returns, in the KEY_LSK..KEY_POUND order, so a match in
	 * keyCodes row x yields entry x. The canvas is needed for the device codes of the game
	 * actions.
	 */
	public static void makeReturnKeycodes(Canvas canvas)
	{
		returnKeyCodes = new int[] {KEY_SOFTLEFT, KEY_SOFTRIGHT, 
				canvas.getKeyCode(Canvas.FIRE), canvas.getKeyCode(Canvas.UP),
				canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.LEFT),
				canvas.getKeyCode(Canvas.RIGHT),
				'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#'};
	}

	/**
	 * Steps the volume by 10 and clamps it to 0..max, e.g. 95 up with no maximum set gives 105 and
	 * then 100. The new level goes straight to the player of the last sound started; in reload
	 * mode that sound index is first mapped to its bank.
	 */
	public static void addVolume(boolean up)
	{
		if(up)
		{
			volume+=10;
		}
		else volume-=10;
		
		// VALUE_NOT_SET means the settings file gave no maximum.
		int max = iInfMaxVolume==VALUE_NOT_SET ? 100 : iInfMaxVolume;
		if(volume>max) volume = max;
		if(volume<0) volume = 0;
		
		if(lastPlayed!=-1)
		{
			try
			{
				int index = lastPlayed;
				if(bInfSoundReload)
				{
					index = getSoundBank(index);
				}
				
				VolumeControl VC=(VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
				if(VC!=null){
					VC.setLevel(volume);
				}
			}
			catch(Exception e) {}
		}
	}
	
	static final char SEP = ',';
    static final int VALUE_NOT_SET = -999;
    
    public static Boxal _self;
    /**
     * Creates the shared instance on first call; the class's own state is all static.
     */
    public static Boxal getInstance(){
    	if(_self == null){
    		_self = new Boxal();
    	}
    	return _self;
    }
	
    static Hashtable infs;
    static int lastInfKey = -1;
    static String value;
    
    public static InputStream getInputStream(String fileName){
    	return c2ma.android.J2MEProxy.getStream(fileName);
    }
    
    /**
     * Returns VALUE_NOT_SET when the table is gone, the line or field is absent or the field is
     * empty; a non-numeric field makes Integer.valueOf throw NumberFormatException.
     */
    static int getParamInt(int key, int nth){
        if(infs == null)
                return VALUE_NOT_SET;
        String val = getParamString(key, nth);
        if(val != null){
            if(val.equals(""))
                return VALUE_NOT_SET;
            return Integer.valueOf(val).intValue();
        }
        return VALUE_NOT_SET;
    }
    
    /**
     * Field 0 is the key number itself, so asking for field 0 is true whenever the line exists in
     * the file.
     */
    static boolean getParamBool(int key, int nth){
        if(infs == null)
                return false;
        String val = getParamString(key, nth);
        if(val != null)
            return !val.equals("");
        return false;
    }
    
    /**
     * Caches the line of the last key looked up, so reading several fields of one key in a row
     * costs a single table lookup.
     */
    static String getParamString(int key, int nth){
        if(infs == null)
                return null;
        
        Integer iKey = new Integer(key);
        if(lastInfKey != key){
            value = (String)infs.get(iKey);
            if(value == null){
                lastInfKey = -1;
                return null;
            }
            lastInfKey = key;
        }
        return getParamString(value, nth, SEP);
    }
    
    /**
     * Returns the trimmed field after nth separators, or null if s has fewer than nth separators.
     * For "21, 240, 320" and nth 2 the loop stops at the second comma and the result is "320"; nth
     * 0 starts at index 0.
     */
    static String getParamString(String s, int nth, char sep){
        int i = -1;
        for(int j = 0; j < nth; j++){
            i++;
            i = s.indexOf(sep, i);
            if(i == -1)
                return null;
        }
        int k = s.indexOf(sep, i + 1);
        if(k == -1){
            return s.substring(i + 1).trim();
        }else{
            return s.substring(i + 1, k).trim();
        }
    }
    
    /**
     * Counts fields by asking for 0, 1, 2, … until one is missing, so a line "228,5,9" gives 3,
     * the key included.
     */
    static int getParamCount(int key){
        int i = -1;
        do
        {
            i++;
        } while(getParamString(key, i) != null);
        return i;
    }

	/**
	 * Returns true only when the whole file was read, parsed and applied. A line whose text before
	 * the first comma is not an integer throws inside the inner try, closes the stream and returns
	 * false; a later line with the same key replaces the earlier one.
	 */
	public static boolean readBoxalInf()
	{
		try {

			InputStream stream = c2ma.android.J2MEProxy.getStream("/boxal.inf");

			if(stream == null) {
				System.out.println("no stream");
				return false;
			}
			try 
			{
				StringBuffer sb = new StringBuffer();
				infs = new Hashtable();
				int c = 0;
				char cc = 0;

				while(true)
				{
					c = stream.read();
					// Bytes are read one at a time as chars, and a line ends at its newline or
					// at the end of the file.
					if(c==-1 && sb.length()==0)
					{
						break;
					}
					
					// Treating end of file as a newline lets a last line without a line break
					// still be stored.
					cc = c==-1 ? '\n' : (char)c;
					if(cc!='\n')
					{
						sb.append(cc);
					}
					else
					{
						String s = sb.toString().trim();
						int i1 = s.indexOf(SEP);

						// With no comma the whole trimmed line is the key, e.g. "42\r" gives
						// key 42. A blank line is skipped.
						if(i1 == -1)
						{
							i1 = s.length();
						}
						if(s.length() > 0)
						{
							Integer ii = new Integer( Integer.parseInt( s.substring(0, i1) ) );
							infs.put(ii, s);
						}
						// Clears the buffer for the next line.
						sb.delete(0, sb.length());
					}
				}

				stream.close();
				processInfVariables();
				// Dropping the table makes every later getParam call return its default.
				infs = null;
				return true;
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				try { stream.close(); } catch(Exception e2) {}
				return false;
			}

		} 
		catch(Exception e) 
		{
			System.out.println(e.toString());
		}
		return false;
	}
	
	/**
	 * Only acts with the P and Q setting on; it swaps Q with A and q with a in every forced key
	 * row, French mode turning Q into A and the other mode turning it back.
	 */
	public static void setFrenchSoftkeys(boolean french)
	{
		if(!bInfPandQ) return;
		if(keyCodes!=null)
		{
			for(int x = 0; x<keyCodes.length; x++)
			{
				if(keyCodes[x]!=null)
				{
					for(int y = 0; y<keyCodes[x].length; y++)
					{

						if(french)
						{
							if(keyCodes[x][y]=='Q')
							{
								keyCodes[x][y] = 'A';
							}
							if(keyCodes[x][y]=='q')
							{
								keyCodes[x][y] = 'a';
							}
						}
						else
						{
							if(keyCodes[x][y]=='A')
							{
								keyCodes[x][y] = 'Q';
							}
							if(keyCodes[x][y]=='a')
							{
								keyCodes[x][y] = 'q';
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Set for one frame to keep that frame's long gap from tripping the watchdog; watchDogTick
	 * clears it.
	 */
	public static boolean ignoreWatchDogFrame = false;
	
	public static void ignoreWatchDog()
	{
		ignoreWatchDogFrame = true;
	}
	
	private static long watchDogLastTick = 0;
	public static long watchDogTime = 0;
	/**
	 * Returns true when more than iInfWatchdogTimeout ms passed since the previous tick, e.g.
	 * timeout 3000 and ticks at 1000 and 5000 give 4000 and true. The first tick only records the
	 * time, and a true result restarts the count.
	 */
	public static boolean watchDogTick()
	{
		if(bInfUseWatchdog)
		{
			if(watchDogLastTick!=0)
			{
				watchDogTime = System.currentTimeMillis() - watchDogLastTick;
				if(watchDogTime > iInfWatchdogTimeout && !ignoreWatchDogFrame)
				{
					watchDogLastTick = System.currentTimeMillis();
					return true;
				}
			}
			watchDogLastTick = System.currentTimeMillis();
			ignoreWatchDogFrame = false;
		}
		return false;
	}


	/**
	 * Field 0 tests presence and fields 1 and up give values, so a line "21,240,320" turns on
	 * forced size with width 240 and height 320. Values not in the file come out false or
	 * VALUE_NOT_SET.
	 */
	public static void processInfVariables()
	{
		System.out.println("processInfVariables");

		
		bInfCallSerially = getParamBool(INF_CALL_SERIALLY, 0);
		bInfFixedSleep = getParamBool(INF_FIXED_SLEEP, 0);
		iInfFixedSleepLength = getParamInt(INF_FIXED_SLEEP, 1);
		bInfNoSystemGC = getParamBool(INF_NO_SYSTEM_GC, 0);
		bInfUseWatchdog = getParamBool(INF_USE_WATCHDOG, 0);
		iInfWatchdogTimeout = getParamInt(INF_USE_WATCHDOG, 1);
		bInfIgnoreHideNotify = getParamBool(INF_IGNORE_HIDE_NOTIFY,0);
		bInfInterruptViaStartApp = getParamBool(INF_INTERRUPT_VIA_START_APP,0);
		bInfForceSize = getParamBool(INF_FORCE_SIZE,0);
		iInfForcedWidth = getParamInt(INF_FORCE_SIZE,1);
		iInfForcedHeight = getParamInt(INF_FORCE_SIZE,2);
		bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT,0);
		iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT,1);
		bInfPandQ = getParamBool(INF_P_AND_Q,0);
	
		bInfForceKeys = getParamBool(INF_FORCE_KEYS,0);
		
		// Field x+1 of the forced key line feeds row x, with codes separated by ':', e.g. "-6:21"
		// gives {-6, 21}; a code that is not a number becomes -999.
		if(bInfForceKeys)
		{
			for(int x = 0; x<keyCodes.length; x++)
			{
				String s = getParamString(INF_FORCE_KEYS,x+1);
				if(s!=null)
				{
					int y = 0;
					
					// First pass counts the codes so the row can be sized exactly.
					while(true)
					{
						String s2 = getParamString(s,y,':');
						if(s2==null) break;
						y++;
					}
					if(y>0)
					{
						keyCodes[x] = new int[y];
					
						for(y = 0; y<keyCodes[x].length; y++)
						{
							String s2 = getParamString(s,y,':');
							try
							{
								keyCodes[x][y] = Integer.parseInt(s2);
							}
							catch(NumberFormatException nfe)
							{
								keyCodes[x][y] = -999;
							}
						}
					}
				}
			}
		}

			// Fields from 1 onward are read as ints into ignoreKeyCodes.
			if(getParamBool(INF_IGNORE_KEYCODES, 0))
			{
				int x = getParamCount(INF_IGNORE_KEYCODES);
				ignoreKeyCodes = new int[x];
				
				for(int y = 0; y<ignoreKeyCodes.length; y++)
				{
					ignoreKeyCodes[y] = getParamInt(INF_IGNORE_KEYCODES, y+1);
				}
			}

		bInfNoTouch = getParamBool(INF_NO_TOUCH,0);
		bInfMMAPI = getParamBool(INF_MMAPI,0);
		bInfMusicOn = getParamBool(INF_MUSIC_ON,0);
		iInfMusicType = getParamInt(INF_MUSIC_ON,1);

		bInfSFXOn = getParamBool(INF_SFX_ON,0);
		iInfSFXType = getParamInt(INF_SFX_ON,1);

		bInfBeepsOn = getParamBool(INF_BEEPS_ON,0);
		iInfMinPitch = getParamInt(INF_BEEPS_ON,1);
		iInfMaxPitch = getParamInt(INF_BEEPS_ON,2);
		iInfMinDuration = getParamInt(INF_BEEPS_ON,3);
		iInfBeepVolume = getParamInt(INF_BEEPS_ON,4);
		
		bInfSoundThread = getParamBool(INF_SOUND_THREAD,0);
		bInfSetVolume = getParamBool(INF_SET_VOLUME,0);
		iInfMaxVolume = getParamInt(INF_SET_VOLUME,1);
		bInfSoundListener = getParamBool(INF_SOUND_LISTENER,0);
		bInfSoundPrefetch = getParamBool(INF_SOUND_PREFETCH,0);
		bInfSoundRealize = getParamBool(INF_SOUND_REALIZE,0);
		bInfSoundDeallocate = getParamBool(INF_SOUND_DEALLOCATE,0);
		bInfSoundReload = getParamBool(INF_SOUND_RELOAD,0);
		bInfSoundReloadAll = getParamBool(INF_SOUND_RELOAD_ALL,0);
		bInfSoundStopBefore = getParamBool(INF_SOUND_STOP_BEFORE,0);
		bInfSoundLoopfix = getParamBool(INF_SOUND_LOOP_FIX,0);
		
		bInfVibrationOff = getParamBool(INF_VIBRATION,0);
		
		bInfNavKeys = getParamBool(INF_HAS_NAV_KEYS,0);
		bInfNumKeys = getParamBool(INF_HAS_NUM_KEYS,0);
		bInfCNK = getParamBool(INF_HAS_CNK,0);
		bInfOkKey = getParamBool(INF_HAS_OK_KEY,0);

		
		bInfRotationEnabled = getParamBool(INF_ORIENTATION,0);
		// Field 1 selects 1 portrait, 2 landscape, 3 any; checkRotation uses these flags.
		bInfPortrait = (getParamInt(INF_ORIENTATION,1)==1);
		bInfLandscape = (getParamInt(INF_ORIENTATION,1)==2);
		bInfAnyOrientation = (getParamInt(INF_ORIENTATION,1)==3);
		bInfDoubleBuffer = getParamBool(INF_DOUBLE_BUFFER,0);
		bInfFillFullscreen = getParamBool(INF_FILL_FULLSCREEN,0);
		
		bInfOneMusic = getParamBool(INF_ONE_MUSIC,0);
		bInfCacheStrings = getParamBool(INF_CACHE_STRINGS,0);
		bInfResCombineBuffer = getParamBool(INF_RESCOMBINE_BUFFER,0);
		bInfSimpleFrames = getParamBool(INF_SIMPLE_FRAMES,0);
	}

	/**
	 * Clamps the pitch to the configured range, raises the length to the configured minimum and
	 * caps the volume before playing a tone; failures are ignored.
	 */
	private static void GenericAudioDoTone(int pitch, int lengthMS, int volume)
	{
		if(pitch>iInfMaxPitch) pitch = iInfMaxPitch;
		if(pitch<iInfMinPitch) pitch = iInfMinPitch;
		
		if(lengthMS<iInfMinDuration)
		{
			lengthMS = iInfMinDuration;
		}
		if(volume>iInfBeepVolume)
		{
			volume = iInfBeepVolume;
		}

		try {
		
			Manager.playTone(pitch, lengthMS, volume);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Ignored codes return -999. With forced keys, the first row holding the code returns that
	 * row's value from returnKeyCodes; otherwise -6 and -7 become the soft-key values and any
	 * other code passes through unchanged.
	 */
	public static int translateKeyCode(Canvas canvas, int keyCode )
	{
		
		if(ignoreKeyCodes!=null)
		{
			for(int x = 0; x<ignoreKeyCodes.length; x++)
			{
				if(keyCode==ignoreKeyCodes[x]) return -999;
			}
		}
		
		if(bInfForceKeys)
		{
			if(returnKeyCodes==null)
			{
				makeReturnKeycodes(canvas);
			}
			
			for(int x = 0; x<returnKeyCodes.length; x++)
			{
				
				// Rows that are not configured are null and skipped.
				for(int y = 0; keyCodes[x]!=null && y<keyCodes[x].length; y++)
				{
					if(keyCodes[x][y]==keyCode)
					{
						return returnKeyCodes[x];
					}
					
					// A configured 21 or 22 also matches the negated code, so 21 accepts both 21
					// and -21.
					if(Math.abs(keyCodes[x][y])==21 || Math.abs(keyCodes[x][y])==22)
					{
						if(keyCodes[x][y]==-keyCode)
						{
							return returnKeyCodes[x];
						}
					}
				}
			}
		}
		else
		{
			if(keyCode==-6)
			{
				 keyCode = KEY_SOFTLEFT;
			}
			else if(keyCode== -7)
			{
				 keyCode = KEY_SOFTRIGHT;
			}
		}
		return keyCode;
	}
	
	/**
	 * Clears lastPlayed first, even in beep mode. In reload mode the index is mapped to its bank,
	 * whose lastIndex is reset so the next play reloads it.
	 */
	public static void stop(int index)
	{
		lastPlayed = -1;
		
		if(bInfBeepsOn) return;
		
		if(playerArray==null)
		{
			return;
		}
		
		if(bInfSoundReload)
		{
			index = getSoundBank(index);
		
			if(lastIndex[index]!=-1)
			{
				lastIndex[index] = -1;
			}
		}
		
		if(playerArray[index]!=null)
		{
			// Muting before stop is done only when volume setting is enabled.
			if(bInfSetVolume)
			{
				try
				{
			
			VolumeControl VC=(VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
			if(VC!=null){
				VC.setLevel(0);
			}
				}
				catch(Exception e) {}
			}
				
			try
			{
			playerArray[index].stop();
			if(bInfSoundDeallocate)
			{
				playerArray[index].deallocate();
			}
			// With reload-all the player is closed and dropped, so play must create it again.
			if(bInfSoundReload && bInfSoundReloadAll)
			{
				playerArray[index].close();
				playerArray[index] = null;
				lastIndex[index] = -1;
			}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * In beep mode odd indexes play one tone and even indexes another. Otherwise a sound plays
	 * only if its kind is enabled: an effect needs bInfSFXOn and music needs bInfMusicOn, and with
	 * no sfx list any sound is allowed.
	 */
	public static void play(int index, int loops)
	{

		if(index<0) return;
				
		try
		{
			if(bInfBeepsOn)
			{
				if(index%2==1)
				{
					GenericAudioDoTone(40, 200, 80);
				}
				else
				{
					GenericAudioDoTone(50, 120, 70);
				}
				return;
			}
		
			if(playerArray==null)
			{
				return;
			}
		
			if(sfx==null || ((sfx[index] || bInfMusicOn) && (!sfx[index] || bInfSFXOn)))
			{
				if(bInfSoundStopBefore)
				{
					stop(index);
				}
				
				int n = index;
				// A bank reloads only when it last held a different sound, or always with
				// reload-all; e.g. playing effect 4 twice loads it once.
				if(bInfSoundReload)
				{
					n = getSoundBank(n);
					if(lastIndex[n]!=index || bInfSoundReloadAll)
					{
						load(index);
					}
					lastIndex[n] = index;
				}
			
				if(playerArray[n]!=null)
				{
					if(bInfSoundRealize)
					{
						playerArray[n].realize();
					}
					if(bInfSoundPrefetch)
					{
						playerArray[n].prefetch();
					}
					if(bInfSetVolume)
					{
						try
						{
					
					VolumeControl VC=(VolumeControl) playerArray[n].getControl("javax.microedition.media.control.VolumeControl");
					if(VC!=null){
						VC.setLevel(volume);
					}
						}
						catch(Exception e) {}
					}
						
					// loops is passed to setLoopCount, where MMAPI takes -1 as repeat
					// indefinitely.
					playerArray[n].setLoopCount(loops);
					playerArray[n].start();
			
					// Holds the sound index; addVolume maps it to the bank in reload
					// mode.
					lastPlayed = index;
				}
			}
		}
		catch(Throwable t)
		{
			System.out.println("play error: " + t.toString() );
		}
	}
	
	/**
	 * Sound index of the last started sound, or -1 after stop.
	 */
	private static int lastPlayed=-1;
	
	/** returns -1 if none playing */
	public static int getPlaying()
	{
		if(bInfBeepsOn) return -1;
		
		if(playerArray!=null)
		{
			for(int x = playerArray.length-1; x>=0; x--)
			{
				if(playerArray[x]!=null)
				{
					if(playerArray[x].getState()==Player.STARTED)
					{
						if(bInfSoundReload)
						{
							return lastIndex[x];
						}
						else
						{
							return x;
						}
					}
				}
			}
		}
		return -1;
	}
	
	public static boolean isAnyPlaying()
	{
		if(bInfBeepsOn) return false;
		
		if(playerArray!=null)
		{
			for(int x = 0; x<playerArray.length; x++)
			{
				if(playerArray[x]!=null)
				{
					if(playerArray[x].getState()==Player.STARTED)
					{
						return true;
					}
				}
			}
		}
		else return false;
		
		return false;
	}
	
	
	/**
	 * In reload mode the bank must currently hold this sound, so a different sound playing in the
	 * same bank gives false.
	 */
	public static boolean isPlaying(int index)
	{
		if(bInfBeepsOn) return false;
		if(playerArray==null)
		{
			return false;
		}
			
		if(bInfSoundReload)
		{
			if(lastIndex[getSoundBank(index)]!=index)
			{
				return false;
			}
			index = getSoundBank(index);
		}
			
		if(playerArray[index]!=null)
		{
			return playerArray[index].getState()==Player.STARTED;	
		}
		return false;
	}

	/**
	 * Stops every sound index; in reload mode several indexes map to the same two banks.
	 */
	public static void stopAll()
	{
		if(playerArray!=null)
		{
			for(int x = 0; x<fileNames.length; x++)
			{
				stop(x);
			}
		}
	}
	
	private static boolean[] sfx;
	/*true for sfx, false for music */
	public static void initSound(String[] fileNames, boolean[] sfx)
	{
		// Each sound setup starts at the full configured volume, when one is set.
		if(iInfMaxVolume!=VALUE_NOT_SET) volume = iInfMaxVolume;
		
		try
		{
			Boxal.fileNames = fileNames;
			Boxal.sfx = sfx;
			
			for(int x = 0; x<Boxal.fileNames.length; x++)
			{
				if(Boxal.fileNames[x]!=null)
				{
					if(Boxal.fileNames[x].length()<1)
					{
						Boxal.fileNames[x] = null;
					}
					
				}
				if(Boxal.fileNames[x]!=null)
				{
					if(Boxal.fileNames[x].charAt(0)!='/')
					{
						Boxal.fileNames[x] = "/" + Boxal.fileNames[x];
					}
				}
				
				if(Boxal.sfx!=null)
				{
					if(!Boxal.sfx[x])
					{
						if(!bInfMusicOn)
						{
							Boxal.fileNames[x] = null;
						}
					}
					if(Boxal.sfx[x])
					{
						if(!bInfSFXOn)
						{
							Boxal.fileNames[x] = null;
						}
					}
				}
			}
			
			if(!bInfBeepsOn)
			{
				mime = new String[Boxal.fileNames.length];
			
				// iInfSFXType 1, 2 and 3 pick mid, wav or amr for effects; other values keep the
				// file's own extension.
				int sfxType = iInfSFXType-1;
			
				for(int x = 0; x<mime.length; x++)
				{
					if(Boxal.fileNames[x]!=null)
					{
						String s = Boxal.fileNames[x];
						s = s.toLowerCase();

						for(int y = 0; y<ext.length/2; y++)
						{
							// Matches the extension at the end of the lowercase name.
							int y2 = s.endsWith(ext[y*2]) ? s.length()-ext[y*2].length() : -1;
							if(y2>-1)
							{
								if(Boxal.sfx!=null && Boxal.sfx[x] && sfxType>=0 && sfxType<3 && bInfSFXOn)
								{
									// The extension is replaced on the original-case name, e.g.
									// "/hit.WAV" with type 3 becomes "/hit.amr" with type
									// audio/amr.
									Boxal.fileNames[x] = Boxal.fileNames[x].substring(0,y2) + ext[sfxType*2];
									mime[x] = ext[sfxType*2+1];	
								}
								else
								{
									mime[x] = ext[y*2+1];
								}
							}
						}
					}
				}
			
			
				if(bInfSoundReload)
				{
					playerArray = new Player[2];
				}
				else
				{
					playerArray = new Player[Boxal.fileNames.length];
				
					for(int x = 0; x<playerArray.length; x++)
					{
						load(x);
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("sound error" + e.toString() );
		}
	}
	
	/**
	 * Effects use bank 0 and music bank 1; with no sfx list every sound uses bank 0.
	 */
	public static int getSoundBank(int index)
	{
		// Without sfx every sound uses bank 0.
		return (sfx==null || sfx[index]) ? 0 : 1;
	}
	
	/**
	 * The new player is created before the old one in the slot is closed, so a failed load logs
	 * and leaves the previous player in place.
	 */
	private static void load(int index)
	{
		if(bInfBeepsOn) return;
		int loadIndex = index;
		
		if(bInfSoundReload)
		{
			loadIndex = getSoundBank(index);
		}
		
		if(fileNames[index]!=null)
		{
			try
			{
				InputStream is = getInputStream(fileNames[index]);
				
				Player p = Manager.createPlayer(is, mime[index] );
				if(playerArray[loadIndex]!=null)
				{
					playerArray[loadIndex].close();
				}
				playerArray[loadIndex] = p;
			}
			catch(Throwable t)
			{
				System.out.println("unable to load " + fileNames[index] + "mime " + mime[index]);
			}
		}
	}
	
	private static boolean reorientate=false;
	
	/**
	 * Returns true and fills the screen with a prompt while the canvas shape does not match the
	 * configured orientation; the state persists between calls, and with "any" orientation neither
	 * branch changes it.
	 */
	public static boolean checkRotation(Canvas canvas, Graphics g)
	{
		if(bInfRotationEnabled)
		{
			boolean landscape = canvas.getWidth() < canvas.getHeight();
			
			if ((!landscape && bInfPortrait) || (landscape && bInfLandscape))
			{
			    reorientate = true;
			} 
			else if ((landscape && bInfPortrait) || (!landscape && bInfLandscape))
			{
			    reorientate = false;
			}
			
			String message[] = {
					"PLEASE REORIENTATE HANDSET SCREEN",
					"R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT",
					"BITTE RICHTE DISPLAY NEU AUS",
					"RIPOSIZIONA SCHERMO",
					"REORIENTA LA PANTALLA DEL M\u00d3VIL",
					"POR FAVOR REORIENTAR O ECR\u0102"
			};
			
			if (reorientate)
			{
				Font f = g.getFont();
				
				g.setFont(Font.getFont(0,0,Font.SIZE_SMALL));

			    g.setColor(0x000000);
			    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			    
			    g.setColor(0xFFFFFFFF);
	
			    // Centers six 20-pixel rows, e.g. height 480 gives (480 - 120) >> 1 = 180 for the
			    // first row.
			    int y = (canvas.getHeight()-  (message.length*20) )>>1;
			    for (int x=0; x < message.length; x++)
			    {
				    g.drawString(message[x], 7, y, Graphics.TOP|Graphics.LEFT);
				    y+=20;
			    }
			    // Restores the caller's font so later drawing is unaffected.
			    g.setFont(f);


			}

			return reorientate;
		}
		
		return false;

	}
}
