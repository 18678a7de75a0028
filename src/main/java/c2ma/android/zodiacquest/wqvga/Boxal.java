/*
 * Loads numbered settings from /boxal.inf into static flags, then uses them to drive key
 * translation, a frame watchdog, a screen orientation check and MMAPI sound playback. readBoxalInf
 * fills a temporary Hashtable of raw lines, and processInfVariables reads fields out of it through
 * the getParam helpers before the table is dropped. initSound relies on the music, sfx, beep,
 * volume and reload flags, so it has to run after readBoxalInf. Sounds either get one Player per
 * index or share two reloadable banks (sfx and music). In beep mode Manager.playTone replaces
 * both.
 */
package c2ma.android.zodiacquest.wqvga;

import c2ma.android.AndroidTools;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Boxal {
	
	/** keys of the entries in boxal.inf */
	static final int INF_ALERTS=65;
	static final int INF_ALT_BUYMORE_AT_END_OF_RUN=1;
	static final int INF_ALT_BUYMORE_IN_DESTROY_APP=2;
	static final int INF_ALT_BUYMORE_LOGIC=103;
	static final int INF_BEEPS_ON=68;
	static final int INF_CACHE_STRINGS=262;
	static final int INF_CALL_SERIALLY=1;
	static final int INF_DOUBLE_BUFFER=208;
	static final int INF_DOUBLE_TAP=101;
	static final int INF_FILE_CACHE_ALWAYS_ON=115;
	static final int INF_FILL_FULLSCREEN=225;
	static final int INF_FIXED_SLEEP=2;
	static final int INF_FORCE_KEYS=41;
	static final int INF_FORCE_NO_FLIPPING_CODE=22;
	static final int INF_FORCE_SIZE=21;
	static final int INF_FORCE_USE_ALTERNATE_SIZE_DETECT=23;
	static final int INF_HAS_CNK=203;
	static final int INF_HAS_NAV_KEYS=201;
	static final int INF_HAS_NUM_KEYS=202;
	static final int INF_HAS_OK_KEY=227;
	static final int INF_IGNORE_HIDE_NOTIFY=12;
	static final int INF_IGNORE_KEYCODES=228;
	static final int INF_INTERRUPT_VIA_START_APP=13;
	static final int INF_MIDP_IMAGE_FRAME_BUFFER=112;
	static final int INF_MMAPI=60;
	static final int INF_MUSIC_ON=61;
	static final int INF_NO_MIDP_IMAGES=114;
	static final int INF_NO_QWERTY=43;
	static final int INF_NO_RT_DEPACK=113;
	static final int INF_NO_SYSTEM_GC=3;
	static final int INF_NO_TOUCH=42;
	static final int INF_ONE_MUSIC=253;
	static final int INF_ORIENTATION=131;
	/**
	 * The INF_ORIENTATION_* values are not line keys; they are the values field 1 of the
	 * INF_ORIENTATION line may hold, and processInfVariables compares against the same numbers 1
	 * to 3.
	 */
	static final int INF_ORIENTATION_ANY=3;
	static final int INF_ORIENTATION_LANDSCAPE=2;
	static final int INF_ORIENTATION_PORTRAIT=1;
	static final int INF_PROJECT_DEFINES=200;
	static final int INF_P_AND_Q=245;
	static final int INF_RESCOMBINE_BUFFER=266;
	static final int INF_SET_VOLUME=74;
	static final int INF_SFX_ON=63;
	static final int INF_SIMPLE_FRAMES=240;
	static final int INF_SOUND_DEALLOCATE=79;
	static final int INF_SOUND_LISTENER=76;
	static final int INF_SOUND_LOOP_FIX=83;
	static final int INF_SOUND_PREFETCH=77;
	static final int INF_SOUND_REALIZE=78;
	static final int INF_SOUND_RELOAD=80;
	static final int INF_SOUND_RELOAD_ALL=81;
	static final int INF_SOUND_STOP_BEFORE=82;
	static final int INF_SOUND_THREAD=73;
	static final int INF_USE_MIDP_IMAGE=111;
	static final int INF_USE_WATCHDOG=11;
	static final int INF_VIBRATION=102;
	
	/** separator of the values in a boxal.inf line */
	static final char SEP=',';
	
	public static Boxal _self=null;
	
    /**
     * Returned by getParamInt for a missing, blank or absent field. It also marks unparsable
     * forced key codes, and translateKeyCode returns it for ignored keys.
     */
    static final int VALUE_NOT_SET=-999;
	public static boolean bInfCallSerially=false;
	public static boolean bInfFixedSleep=false;
		public static int iInfFixedSleepLength=0;
	public static boolean bInfRotationEnabled=false;
		public static boolean bInfPortrait=false;
		public static boolean bInfLandscape=false;
		public static boolean bInfAnyOrientation=false;
	public static boolean bInfNoSystemGC=false;
	public static boolean bInfUseWatchdog=false;
        /**
                * maximum time in milliseconds between two watchdog ticks
                        */
          public static int iInfWatchdogTimeout;
	
	public static boolean bInfIgnoreHideNotify=false;
	public static boolean bInfInterruptViaStartApp=false;
	public static boolean bInfForceKeys=false;
		public static boolean bInfNoTouch=false;
	public static boolean bInfMMAPI=false;
	public static boolean bInfMusicOn=false;
		public static int iInfMusicType=0;
          public static boolean bInfSFXOn=false;
                public static int iInfSFXType=0;
          public static boolean bInfNavKeys=false;
        public static boolean bInfNumKeys=false;
        public static boolean bInfCNK=false;
        public static boolean bInfOkKey=false;
                public static int iInfForcedWidth=0;
                public static int iInfForcedHeight=0;
        public static boolean bInfUseAlternateSizeDetect=false;
                public static int iInfSizeDetectMethod=0;
        public static boolean bInfDoubleBuffer=false;
        public static boolean bInfFillFullscreen=false;
        public static boolean bInfPandQ=false;
        	/**
    	 * if set, will play beeps via Manager.playTone(note, duration, volume) instead of sound files
    	 */
    	public static boolean bInfBeepsOn=false;
    		/**
    		 * minimum note value for playTone
    		 */
    		public static int iInfMinPitch=0;
    		/**
    		 * maximum note value for playTone
    		 */
    		public static int iInfMaxPitch=0;
    		/**
    		 * minimum 'note duration' value for playTone, any lower durations will be set @ this value
    		 */
    		public static int iInfMinDuration=0;
    		/**
    		 * maximum volume for beeps
    		 */
    		public static int iInfBeepVolume=0;
    	public static boolean bInfSoundThread=false;
    	/**
    	 * enable setVolume ?
    	 */
    	public static boolean bInfSetVolume=false;
    		public static int iInfMaxVolume=0;
    	public static boolean bInfSoundListener=false;
    	/**
    	 * enable realize ?
    	 */
    	public static boolean bInfSoundRealize=false;
    	/**
    	 * enable prefetch ?
    	 */
    	public static boolean bInfSoundPrefetch=false;
    	/**
    	 * enable deallocate ?
    	 */
    	public static boolean bInfSoundDeallocate=false;
    	/**
    	 * load sounds on demand into two banks (sfx and music) ?
    	 */
    	public static boolean bInfSoundReload=false;
    	/**
    	 * reload even if the same sound is already in its bank, and close players on stop ?
    	 */
    	public static boolean bInfSoundReloadAll=false;
    	/**
    	 * stop before every sound ?
    	 */
    	public static boolean bInfSoundStopBefore=false;
    	public static boolean bInfSoundLoopfix=false;
    	public static boolean bInfResCombineBuffer=false;
    	public static boolean bInfVibrationOff=false;
    	public static boolean bInfSimpleFrames=false;
    	public static boolean bInfOneMusic=false;
    	public static boolean bInfCacheStrings=false;
        public static String sInfProjectDefines;
		public static boolean bInfForceSize=false;
		
	  	/**
	  	 * Key of the line currently cached in value, or -1 when nothing is cached. It lets
	  	 * repeated lookups on one key skip the Hashtable.
	  	 */
	  	static int lastInfKey=-1;
	  
	  /**
	   * One entry per KEY_ slot index 0 to 18, holding the raw codes from the forced keys line. A
	   * slot stays null when that line has no field for it.
	   */
	  public static int[][] keyCodes=new int[19][];
	  public static int[] ignoreKeyCodes=null;
	  /**
	   * Codes reported for each KEY_ slot. makeReturnKeycodes builds it on first use because it
	   * needs a Canvas.
	   */
	  public static int[] returnKeyCodes=null;
	  /**
	   * Codes above the range of normal keys that stand for the soft keys after translation.
	   * KEY_LSK to KEY_POUND are slot indexes into keyCodes and returnKeyCodes, not key codes.
	   */
	  public final static int KEY_SOFTLEFT=1000;
	    public final static int KEY_SOFTRIGHT=1001;
	    public final static int KEY_LSK=0;
	    public final static int KEY_RSK=1;
	    public final static int KEY_FIRE=2;
	    public final static int KEY_UP=3;
	    public final static int KEY_DOWN=4;
	    public final static int KEY_LEFT=5;
	    public final static int KEY_RIGHT=6;
	    public final static int KEY_0=16;
	    public final static int KEY_1=7;
	    public final static int KEY_2=8;
	    public final static int KEY_3=9;
	    public final static int KEY_4=10;
	    public final static int KEY_5=11;
	    public final static int KEY_6=12;
	    public final static int KEY_7=13;
	    public final static int KEY_8=14;
	    public final static int KEY_9=15;
	    public final static int KEY_STAR=17;
	    public final static int KEY_POUND=18;
	  
	  /**
	   * Sound resource paths indexed by sound number. initSound sets an entry to null when it is
	   * blank or its category is switched off.
	   */
	  private static String[] fileNames;
	  /**
	   * Parallel to fileNames: true marks a sound effect and false marks music. It may be null,
	   * and then no category filtering or sfx format switching happens.
	   */
	  private static boolean[] sfx;
	  /**
	   * mime types of the sound files
	   */
	  private static String[] mime;
	  
	  /**
	   * Raw lines keyed by Integer. The table is non-null only while readBoxalInf runs
	   * processInfVariables, so every later getParam call returns its default.
	   */
	  static Hashtable infs;
	  static String value;
	  
	  /**
	   * Counts fields from index 0 until one is missing, so the key itself is included. For
	   * "228,5,7" the result is 3.
	   */
	  static int getParamCount(int inf) {
		  int i=0;
		  while(true) {
			  if(getParamString(inf, i++)==null)
				  return i-1;
		  }
	  }
	  
		/**
		 * A field that is present but not numeric makes Integer.valueOf throw. readBoxalInf
		 * catches that and returns false.
		 */
		static int getParamInt(int inf, int p) {
			if(infs==null)
				return VALUE_NOT_SET;
			String s=getParamString(inf, p);
			if(s==null)
				return VALUE_NOT_SET;
			if(s.equals(""))
				return VALUE_NOT_SET;
			
			return Integer.valueOf(s).intValue();
		}
		
		/**
		 * Field 0 is the line's own key number, because the stored string is the whole line. For
		 * "11,1,3000" field 0 is "11", field 1 is "1" and field 2 is "3000".
		 */
		static String getParamString(int inf, int p) {
			if(infs == null)
				return null;
			// Consecutive lookups of one key reuse value. A missing key clears the cache so the
			// next lookup goes to the table again.
			if(lastInfKey != inf) {
				value=(String)infs.get(new Integer(inf));
				if(value==null) {
					lastInfKey=-1;
					return null;
				}
				lastInfKey=inf;
			}
			
			return getParamString(value, p, SEP);
		}
		
		/**
		 * Skips p separators and then returns the trimmed text up to the next one or to the end.
		 * For "41,-6,-7" and p=1, i stops at 2 and h at 5, giving "-6". With p=0, i stays -1, so
		 * the text before the first separator is returned. It returns null only when fewer than p
		 * separators exist, so an empty field gives "".
		 */
		static String getParamString(String cs, int p, char sep) {
			int i=-1;
			for(int j=0;j < p;j++) {
				i++;
				i=cs.indexOf(sep, i);
				if(i==-1)
					return null;
			}
			// Searching from i+1 moves past the separator found last. With i at -1 the search
			// starts at 0.
			int h=cs.indexOf(sep, i+1);
			if(h==-1)
				return cs.substring(i+1).trim();
			return cs.substring(i+1,h).trim();
		}
		
		/**
		 * Field 0 is the key, so getParamBool(k, 0) is true whenever line k exists, whatever
		 * follows it. Other fields are true when present and non-empty.
		 */
		static boolean getParamBool(int inf, int p) {
			if(infs==null)
				return false;
			String s=getParamString(inf, p);
			if(s==null)
				return false;
			return !s.equals("");
		}
		
	/**
	 * Lazily creates the shared instance. All the state and behaviour here are static, so the
	 * instance carries nothing of its own.
	 */
	public static Boxal getInstance() {
		if(_self==null)
			_self = new Boxal();
		return _self;
	}
	
	/**
	 * Resource lookup goes through J2MEProxy, the same path readBoxalInf uses for /boxal.inf.
	 */
	public static InputStream getInputStream(String fn) {
		return c2ma.android.J2MEProxy.getStream(fn);
	}
	
	/**
	 * draws a reorientation message over the whole canvas if the screen orientation does not match the configured one
	 */
	public static boolean checkRotation(Canvas c, Graphics g) {
	          if(bInfRotationEnabled==false)
	                    return false;
	          // The flag is true when the canvas is taller than it is wide.
	          boolean landscape=(c.getWidth() < c.getHeight());
	          // A portrait setting with a canvas at least as wide as tall, or a landscape setting
	          // with a taller canvas, turns the message on. The opposite pairings turn it off. In
	          // any other case reorientate keeps its value from the previous call.
	          if( (landscape==false && bInfPortrait) || (landscape && bInfLandscape))
	                    reorientate=true;
	          else if ((landscape && bInfPortrait) || (landscape==false && bInfLandscape))
	                    reorientate=false;
	          if(reorientate) {
	                    Font f=g.getFont();
	                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	                    g.setColor(0);
	                    g.fillRect(0,0,c.getWidth(),c.getHeight());
	                    // -1 sets every colour bit, which draws white text on the black fill.
	                    g.setColor(-1);
	                    String[] put=new String[] {
	                              "PLEASE REORIENTATE HANDSET SCREEN",
	                              "RÉORIENTEZ L'ÉCRAN S'IL VOUS PLAÎT",
	                              "BITTE RICHTE DISPLAY NEU AUS",
	                              "RIPOSIZIONA SCHERMO",
	                              "REORIENTA LA PANTALLA DEL MÓVIL",
	                              "POR FAVOR REORIENTAR O ECRĂ"
	                              };
	                    // Centres six lines of 20 pixels each vertically. For a 400 pixel high
	                    // canvas the first line starts at (400-120)/2 = 140.
	                    int j=(c.getHeight()-20*put.length)>>1;
	                    for(int i=0;i < put.length;i++) {
	                              g.drawString(put[i], 7, j, Graphics.LEFT|Graphics.TOP);
	                              j+=20;
	                    }
	                    // Restores the caller's font so the rest of the frame is not drawn in the
	                    // small system font.
	                    g.setFont(f);
	          }
	          return reorientate;
	}
	/**
	 * Maps a KEY_ slot index to the code the game sees. For example KEY_FIRE gives the canvas code
	 * for the FIRE game action.
	 */
	public static int getKeyCode(Canvas c, int i) {
		if(returnKeyCodes==null)
			makeReturnKeycodes(c);
		// Forced keys or not, the code that translateKeyCode gives for the slot is reported.
		return returnKeyCodes[i];
	}
	public static int translateKeyCode(Canvas c, int i) {
      	int j;
		// The ignore list is checked first, so an ignored code is dropped even when it also
		// appears among the forced keys.
		if(ignoreKeyCodes != null) {
			for(j=0;j<ignoreKeyCodes.length;j++)
				if(i==ignoreKeyCodes[j])
					return VALUE_NOT_SET;
		}
    	if(bInfForceKeys) {
			if(returnKeyCodes==null)
				makeReturnKeycodes(c);
			// Slots are scanned in order and the first match wins. A configured code of 21 or 22
			// of either sign also matches the opposite sign, so a configured -21 matches a raw 21.
			for(j=0;j<returnKeyCodes.length;j++)
				for(int k=0;keyCodes[j] != null && k<keyCodes[j].length;k++)
					if(keyCodes[j][k]==i || ((Math.abs(keyCodes[j][k])==21 || Math.abs(keyCodes[j][k])==22 ) && keyCodes[j][k]==-i))
						return returnKeyCodes[j];
        } else {
        	// Without forced keys only the raw codes -6 and -7 become the soft key codes. Every
        	// other code passes through unchanged, including codes the forced table does not
        	// match.
        	switch(i) {
        	case -6:
  		    	return KEY_SOFTLEFT;
        	case -7:
  		    	return KEY_SOFTRIGHT;
        	}
        }
    	return i;
	}
	
	/**
	 * The order must follow the KEY_ slot indexes. 8, 1, 6, 2 and 5 are the MIDP game actions
	 * FIRE, UP, DOWN, LEFT and RIGHT for slots 2 to 6.
	 */
	public static void makeReturnKeycodes(Canvas c) {
		returnKeyCodes = new int[] {
					 KEY_SOFTLEFT,KEY_SOFTRIGHT,
			         c.getKeyCode(8),c.getKeyCode(1),c.getKeyCode(6), c.getKeyCode(2),c.getKeyCode(5),
					 Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM3,
			         Canvas.KEY_NUM4,Canvas.KEY_NUM5,Canvas.KEY_NUM6,
			         Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM9,
			         Canvas.KEY_NUM0,Canvas.KEY_STAR,Canvas.KEY_POUND
		         };
	}
	/**
	 * Suppresses the timeout for the current interval only. The next tick that does not fire
	 * clears the flag again.
	 */
	public static void ignoreWatchDog() {
	          ignoreWatchDogFrame=true;
	}
	/**
	 * Returns true when more than iInfWatchdogTimeout ms passed since the previous tick. With a
	 * 3000 ms timeout, ticks at 1000 and 5000 give 4000 and fire.
	 */
	public static boolean watchDogTick() {
	          if(bInfUseWatchdog) {
	                    // The first tick only records a time, because there is no earlier tick to
	                    // measure against.
	                    if(watchDogLastTick !=0) {
	                               watchDogTime=System.currentTimeMillis()-watchDogLastTick;	                              
	                              if(watchDogTime > iInfWatchdogTimeout && ignoreWatchDogFrame==false) {
	                                        watchDogLastTick=System.currentTimeMillis();
	                                        return true;
	                              }
	                    }
	                    watchDogLastTick=System.currentTimeMillis();
	                    // Clearing the flag here means ignoreWatchDog covers exactly one gap
	                    // between ticks.
	                    ignoreWatchDogFrame=false;
	          }
	          return false;
	}
    /**
     * In reload mode, the sound index currently loaded in bank 0 (sfx) and bank 1 (music). -1
     * means empty or stale, which forces a load on the next play.
     */
    private static int lastIndex[]=new int[] {-1,-1};
	/**
	 * Current level from 0 up to the cap, changed in steps of 10 by addVolume.
	 */
	private static int volume = 100;
	/**
	 * Sound index of the last successful start, or -1 after any stop. addVolume uses it to find
	 * the player to adjust.
	 */
	private static int lastPlayed=-1;
	/**
	 * One slot per sound, or two bank slots in reload mode. It stays null in beep mode or when
	 * initSound fails before creating it.
	 */
	private static Player[] playerArray;
	/**
	 * Pairs of extension and MIME type. Index j*2 is the extension and j*2+1 its type.
	 */
	private static final String[] ext=
			{"mid", "audio/midi",
			 "wav", "audio/x-wav",
			 "amr", "audio/amr",
			 "mp3", "audio/mpeg"};
	/**
	 * time of the last watchdog tick
	 */
	private static long watchDogLastTick=0;
	/**
	 * the difference of time between the last tick and the one before
	 */
	public static long watchDogTime=0;
	public static boolean ignoreWatchDogFrame=false;
	/**
	 * Static so the last decision survives between frames when neither orientation branch in
	 * checkRotation applies.
	 */
	private static boolean reorientate=false;
	
	/**
	 * In reload mode bank 0 holds sound effects and bank 1 holds music. Without sfx every sound
	 * uses bank 0.
	 */
	public static int getSoundBank(int sfxIndex) {
		return (sfx == null || sfx[sfxIndex]) ? 0 : 1;
	}
	
	/**
	 * Failures are printed and leave the slot as it was. A null file name loads nothing.
	 */
	private static void load(int p) {
		if(bInfBeepsOn)
			return;
		int q=p;
		if(bInfSoundReload)
			q=getSoundBank(p);
		if(fileNames[p] != null) {
			try {
			    Player pl = AndroidTools.createPlayer(fileNames[p], mime[p]);
			    // In reload mode the bank's previous player is closed before it is replaced, so
			    // each bank holds at most one open player.
			    if(bInfSoundReload && playerArray[q] != null && playerArray[q] != pl)
			    	playerArray[q].close();
			    playerArray[q] = pl;
			} catch(Throwable t) {
				System.out.println("unable to load "+fileNames[p]+"mime "+ mime[p]);
			}
		}
		
	}
	
	/**
	 * Resetting lastPlayed before anything else means addVolume stops adjusting even when there is
	 * no player to stop.
	 */
	public static void stop(int index) {
		 
    	lastPlayed=-1;
    	if(bInfBeepsOn)
    		return;
    	
		if(playerArray!=null) {
	    	int q=index;
	    	if(bInfSoundReload) {
	    		q=getSoundBank(index);
	    		// Marking the bank empty makes the next play of this sound load it again.
	    		lastIndex[q]=-1;
	    	}
	    	if(playerArray[q] != null) {
	            // The volume is dropped to 0 before stop, which mutes the sound even if stop
	            // itself fails.
	            if(bInfSetVolume) {
	                try {
	                    VolumeControl c = (VolumeControl) playerArray[q].getControl(
	                            "javax.microedition.media.control.VolumeControl");
	                    if (c != null) {
	                        c.setLevel(0);
	                    }
	                } catch (Exception e) {
	                }
	            }
	    		try {
	    			playerArray[q].stop();
	    			if(bInfSoundDeallocate)
	    				playerArray[q].deallocate();

	    			// Only with both reload flags is the player closed and released. Otherwise it
	    			// is kept for reuse.
	    			if(bInfSoundReload && bInfSoundReloadAll) {
	    				playerArray[q].close();
	    				playerArray[q]=null;
	    				lastIndex[q]=-1;
	    			}
	    		} catch(Exception e) {
	    			
	    		}
	    	}
		}
	}
	
	public static void stopAll() {
		if(playerArray==null)
			return;
		// Stops by sound index. In reload mode this stops each bank once for every sound that maps
		// to it.
		for(int i=0;i<fileNames.length;i++) {
			stop(i);
		}
	}
	 
	public static int getPlaying() {
    	if(bInfBeepsOn)
    		return -1;
    	if(playerArray==null)
    		return -1;

		// Scans from the highest slot down, so in reload mode a playing music bank is reported
		// before sfx. The result is a sound index, taken from lastIndex in reload mode.
		for(int i=playerArray.length-1;i>=0;i--)
    		if(playerArray[i] != null) {
	    		if(playerArray[i].getState()==Player.STARTED) {
	    			int j=i;
	    	    	if(bInfSoundReload)
	    	    		j=lastIndex[i];
	    			return j;
	    		}
    	}
    	return -1;
	}

	public static boolean isPlaying(int index) {
		if(bInfBeepsOn)
    		return false;
		if(playerArray==null)
	    		return false;
    	// A bank that currently holds another sound counts as not playing this index, even if that
    	// bank is running.
    	if(bInfSoundReload) {
    		if(lastIndex[getSoundBank(index)] != index)
    			return false;
    		index=getSoundBank(index);
    	}
		if(playerArray[index]==null)
			return false;
		return playerArray[index].getState()==Player.STARTED;
	}

	/**
	 * Reports any started player regardless of which sound it holds.
	 */
	public static boolean isAnyPlaying() {
		if(bInfBeepsOn)
			return false;
		if(playerArray==null)
			return false;
		for(int i=0;i<playerArray.length;i++)
    		if(playerArray[i] != null) {
	    		if(playerArray[i].getState()==Player.STARTED) {
	    			return true;
	    		}
    	}
    	return false;
	}

    /**
     * Changes the level by 10 and clamps it to the range 0 to the cap. At 95, stepping up gives
     * 105, which is clamped to 100.
     */
    public static void addVolume(boolean up) {
    	int v;
    	if(up)
    		volume+=10;
    	else
    		volume-=10;
    	
    	int max = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
    	if(volume > max)
    		volume = max;
    	
    	if(volume < 0)
    		volume = 0;
    	
		// The stored level changes even when nothing has played yet. It is applied only to the
		// player of the last started sound.
		if(lastPlayed == -1)
			return;
        try {
        	v=lastPlayed;
        	if(bInfSoundReload) {
        		v=getSoundBank(v);
        	}
            VolumeControl c = (VolumeControl) playerArray[v].getControl(
                    "javax.microedition.media.control.VolumeControl");
            if (c != null)
                c.setLevel(volume);
        } catch (Exception e) {
        }
    }
    /**
     * Upper bounds are applied before lower ones, so if the minimum pitch exceeds the maximum the
     * minimum wins. A note of 80 with bounds 30 to 60 becomes 60.
     */
    private static void GenericAudioDoTone(int note, int duration, int volume) {
		if(note > iInfMaxPitch)
			note=iInfMaxPitch;
		if(note < iInfMinPitch)
			note=iInfMinPitch;
		if(duration < iInfMinDuration)
			duration=iInfMinDuration;
		if(volume > iInfBeepVolume)
			volume=iInfBeepVolume;
		
		try {
			Manager.playTone(note, duration, volume);
		} catch(Exception e) {
			
		}	
    }
	/**
	 * loop is passed straight to Player.setLoopCount, where -1 loops forever. Any Throwable,
	 * including a rejected loop value, is printed and ignored.
	 */
	public static void play(int index, int loop) {
		try {
			if(index<0)
				return;
			if(bInfBeepsOn) {
				// Beep mode uses one of two fixed tones, picked by whether the index is odd or
				// even, and never touches players.
				if(index % 2==1)
					GenericAudioDoTone(40, 200, 80);
				else
					GenericAudioDoTone(50, 120, 70);
				return;
			}
			if(playerArray==null)
				return;
			// The same category switches are checked in initSound, so a disabled sound has a null
			// file name and no player.
			if(sfx != null) {
				if(!sfx[index] && !bInfMusicOn)
					return;
				if(sfx[index] && !bInfSFXOn)
					return;
			}
			int q=index;
			// This runs before the bank lookup, so in reload mode it also resets lastIndex and
			// forces a reload.
			if(bInfSoundStopBefore)
				stop(index);
			if(bInfSoundReload) {
				q=getSoundBank(index);
				// A load happens only when the bank holds another sound or when reloadAll is set.
				// lastIndex is updated even if the load failed.
				if(lastIndex[q]!=index || bInfSoundReloadAll) {
					load(index);
				}
				lastIndex[q]=index;
			}
			
			// A missing player is skipped silently, and lastPlayed then keeps its previous value.
			if(playerArray[q] == null) {
			} else {
				if(bInfSoundRealize)
					playerArray[q].realize();
				if(bInfSoundPrefetch)
					playerArray[q].prefetch();
				
	            if(bInfSetVolume) {
	                try {
	                    VolumeControl c = (VolumeControl) playerArray[q].getControl(
	                            "javax.microedition.media.control.VolumeControl");
	                    if (c != null) {
	                        c.setLevel(volume);
	                    }
	                } catch (Exception e) {
	                }
	            }
				// Volume and loop count are set on every play, before start, because reused
				// players keep state from their last run.
				playerArray[q].setLoopCount(loop);
				playerArray[q].start();
				// lastPlayed holds the sound index. addVolume maps it to its player slot.
				lastPlayed = index;
			}
		} catch(Throwable t) {
			System.out.println("play error: "+t.toString());
		}
	}
    /**
     * typeSound must have at least as many entries as fn when it is not null. The array fn is
     * changed in place.
     */
    public static void initSound(String[] fn, boolean[] typeSound) {
    	if(iInfMaxVolume != VALUE_NOT_SET)
    		volume=iInfMaxVolume;
    	try {
    	fileNames=fn;
    	sfx=typeSound;
    	for(int i=0;i<fileNames.length;i++) {
    		// Blank names become null, and a leading '/' is added so the name can be used as a
    		// resource path.
    		if(fileNames[i] != null && fileNames[i].length()<1)
    			fileNames[i]=null;

    		if(fileNames[i] != null && fileNames[i].charAt(0) != '/')
        		fileNames[i]="/"+fileNames[i];
    		// Sounds whose category is switched off lose their name here. Neither load nor play
    		// will touch them after that.
    		if(sfx != null) {
	    		if(sfx[i]==false && bInfMusicOn==false)
	    			fileNames[i]=null;
	    		if(sfx[i]==true && bInfSFXOn==false)
	    			fileNames[i]=null;
    		}
    	}
    	
    	// Beep mode returns before any player exists, so playerArray stays null and the
    	// player-based methods do nothing.
    	if(bInfBeepsOn)
    		return;
    	
    	mime=new String[fileNames.length];
    	
    	// sfx files are switched to the extension selected by iInfSFXType
    	int o=iInfSFXType-1;
    	// An sfx file is renamed only when iInfSFXType is 1 to 3, selecting mid, wav or amr. With
    	// type 3, "/hit.wav" becomes "/hit.amr" with "audio/amr". A name matching no extension
    	// keeps a null MIME type.
    	for(int i=0;i<mime.length;i++) {
    		if(fileNames[i] != null) {
    			String f=fileNames[i].toLowerCase();
    			for(int j=0;j<ext.length/2;j++) {
    				// The extension text is matched at the end of the name, where the name is cut.
    				int k=f.endsWith(ext[j*2]) ? f.length()-ext[j*2].length() : -1;
    				if(k > -1) {
    					if(sfx != null && sfx[i] && o >= 0 && o < 3 && bInfSFXOn) {
    						fileNames[i]=fileNames[i].substring(0,k)+ext[o*2];
    						mime[i]=ext[o*2+1];
    					} else
    						mime[i]=ext[j*2+1];
    				}
    			}
    		}
    	}
    	// Reload mode creates only the two bank slots and loads lazily in play. Otherwise every
    	// sound is loaded now, one player each.
    	if(bInfSoundReload) {
    		playerArray=new Player[2];
    	}
    	else {
    		playerArray=new Player[fileNames.length];
			for(int i=0;i<playerArray.length;i++)
				load(i);
    	}
      } catch(Exception e) {
    	  System.out.println("sound error"+e.toString());
      }
    }  
      
    /**
     * Boolean flags use field 0, which only tests whether the line exists. Numeric settings come
     * from field 1 onwards.
     */
    public static void processInfVariables() {
System.out.println("processInfVariables");
        bInfCallSerially=getParamBool(1, 0);  
    	bInfFixedSleep=getParamBool(2, 0);
    	iInfFixedSleepLength=getParamInt(2, 1);
    	
    	bInfNoSystemGC=getParamBool(3, 0);
    	
    	bInfUseWatchdog=getParamBool(11, 0);
    	iInfWatchdogTimeout=getParamInt(11, 1);
    	
		bInfIgnoreHideNotify=getParamBool(12, 0);
		bInfInterruptViaStartApp=getParamBool(13, 0);
		bInfForceSize=getParamBool(21, 0);
		iInfForcedWidth=getParamInt(21, 1);
		iInfForcedHeight=getParamInt(21, 2);
		bInfUseAlternateSizeDetect=getParamBool(23, 0);
		iInfSizeDetectMethod=getParamInt(23, 1);
		bInfPandQ=getParamBool(245, 0);
		
		// The forced keys line has one field per KEY_ slot after the key. Each field holds codes
		// separated by ':'. "41,-6,-7,-5:53" gives slot 0 {-6}, slot 1 {-7} and slot 2 {-5, 53}.
		bInfForceKeys = getParamBool(41, 0);
		if(bInfForceKeys) {
			int at;
			for(at=0;at<keyCodes.length;at++) {
				String s = getParamString(41, at+1);
				if(s == null)
					continue;
				int i=0;
				// Counts the ':' parts. An empty field still counts as one part, and it later
				// becomes VALUE_NOT_SET because parsing "" fails.
				while(getParamString(s, i, ':')!=null)
					i++;
				if(i > 0) {
					keyCodes[at] = new int[i];
					for(i=0;i<keyCodes[at].length;i++) {
						String k = getParamString(s, i, ':');
						try {
							keyCodes[at][i] = Integer.parseInt(k);
						} catch(NumberFormatException e) {
							keyCodes[at][i]=VALUE_NOT_SET;
						}
					}
				}
			}
		}

		// Each ignore slot i reads field i+1, because field 0 is the key. The count from
		// getParamCount includes that key.
		if(getParamBool(228, 0)) {
			int l=getParamCount(228);
			ignoreKeyCodes=new int[l];
			for(int i=0;i<l;i++) {
				ignoreKeyCodes[i]=getParamInt(228, i+1);
			}
		}
		bInfNoTouch=getParamBool(42, 0);
		bInfMMAPI=getParamBool(60, 0);
		bInfMusicOn=getParamBool(61, 0);
		iInfMusicType=getParamInt(61, 1);		
		bInfSFXOn=getParamBool(63, 0);
		iInfSFXType=getParamInt(63, 1);
		
		bInfBeepsOn=getParamBool(68, 0);
		iInfMinPitch=getParamInt(68, 1);
		iInfMaxPitch=getParamInt(68, 2);
		iInfMinDuration=getParamInt(68, 3);
		iInfBeepVolume=getParamInt(68, 4);
		bInfSoundThread=getParamBool(73, 0);
		bInfSetVolume=getParamBool(74, 0);
		iInfMaxVolume=getParamInt(74, 1);
		bInfSoundListener=getParamBool(76, 0);
		bInfSoundPrefetch=getParamBool(77, 0);
		bInfSoundRealize=getParamBool(78, 0);
		bInfSoundDeallocate=getParamBool(79, 0);
		bInfSoundReload=getParamBool(80, 0);
		bInfSoundReloadAll=getParamBool(81, 0);
		bInfSoundStopBefore=getParamBool(82, 0);
		bInfSoundLoopfix=getParamBool(83, 0);
		bInfVibrationOff=getParamBool(102, 0);
		bInfNavKeys=getParamBool(201, 0);
		bInfNumKeys=getParamBool(202, 0);
		bInfCNK=getParamBool(203, 0);
		bInfOkKey=getParamBool(227, 0);
		
		bInfRotationEnabled=getParamBool(131, 0);
		bInfPortrait=getParamInt(131, 1) == 1;
		bInfLandscape=getParamInt(131, 1) == 2;
		bInfAnyOrientation=getParamInt(131, 1) == 3;
		bInfDoubleBuffer=getParamBool(208, 0);
		bInfFillFullscreen=getParamBool(225, 0);
		bInfOneMusic=getParamBool(253, 0);
		
		bInfCacheStrings=getParamBool(262, 0);
		bInfResCombineBuffer=getParamBool(266, 0);
		bInfSimpleFrames=getParamBool(240, 0);
		
    }

    /**
     * reads /boxal.inf line by line, keyed by the number before the first separator, then sets the inf variables
     */
    public static boolean readBoxalInf() {
    	// Bytes are cast straight to char, so multi-byte characters are not decoded. A line ends
    	// at '\n' or at the end of the file. A later line with the same key replaces an earlier one.
    	try {
    		// A missing file returns false and leaves every flag at its default.
    		InputStream is=c2ma.android.J2MEProxy.getStream("/boxal.inf");
    		if(is==null) {
    			System.out.println("no stream");
    			return false;
    		}
    		try {
    			StringBuffer sb=new StringBuffer();
    			infs=new Hashtable();
    			int r;
    			// The loop keeps going after end of stream while text is buffered, so a last line
    			// without '\n' is still stored. The next read of -1 with an empty buffer then ends
    			// it.
    			while((r=is.read()) != -1 || sb.length() > 0) {
    				// End of stream is treated as a newline so the buffered last line goes through
    				// the same branch. A trailing '\r' is removed by trim.
    				char ch=r == -1 ? '\n' : (char)r;
    				if(ch=='\n') {
    					String s=sb.toString().trim();
    					int k=s.indexOf(SEP);
    					// With no separator the whole line is the key. Blank lines are skipped.
    					if(k==-1)
    						k=s.length();
    					if(s.length() > 0)
    						infs.put(new Integer(Integer.parseInt(s.substring(0, k))), s);
    					sb.delete(0, sb.length());
    				} else
    					sb.append(ch);
    			}
    			is.close();
    			// The stream is closed before processing. A non-numeric value that makes
    			// getParamInt throw sends control to the catch below.
    			processInfVariables();
    			// Dropping the table makes every later getParam call return its default.
    			infs=null;
    			return true;
    		} catch(Exception e) {
    			// A non-numeric key or value gets here. The stream is closed and false is
    			// returned.
    			try {
    				is.close();
    			} catch(Exception ce) {
    			}
    			System.out.println(e.toString());
    			return false;
    		}
    	} catch(Exception e) {
    		System.out.println(e.toString());
    		return false;
    	}
    }

    /**
     * swaps the Q and A keys in the forced key codes
     */
    public static void setFrenchSoftkeys(boolean b) {
		if(bInfPandQ && keyCodes != null) {
			for(int l=0;l<keyCodes.length;l++) {
				if(keyCodes[l] != null) {
					for(int m=0;m<keyCodes[l].length;m++) {
						// true turns Q and q into A and a, and false turns them back. Any code
						// that was A in the first place also becomes Q on false.
						if(b) {
							if(keyCodes[l][m]=='Q')
								keyCodes[l][m]='A';
							if(keyCodes[l][m]=='q')
								keyCodes[l][m]='a';
						} else {
							if(keyCodes[l][m]=='A')
								keyCodes[l][m]='Q';
							if(keyCodes[l][m]=='a')
								keyCodes[l][m]='q';
						}
					}
				}
			}
		}
	}
      
      /**
       * processInfVariables does not assign these, even though an INF_ALERTS key is declared.
       */
      public static int iInfAlertOne;
      public static int iInfAlertTwo;
      public static boolean bInfAlertsOn;

}
