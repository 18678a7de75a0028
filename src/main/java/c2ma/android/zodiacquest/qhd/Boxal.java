/*
 * Loads a device profile from "/boxal.inf", a text file of comma-separated lines each keyed by a
 * number, and turns it into static flags and values through processInfVariables. Those flags then
 * steer the rest of the class: MMAPI sound playback (one Player per sound, or two reloaded banks,
 * or plain tones), key-code translation and remapping, a per-frame watchdog, and a reorientation
 * prompt drawn on the canvas. All state is static and shared. readBoxalInf has to run before
 * initSound, play or translateKeyCode, because those read the flags it sets.
 */
package c2ma.android.zodiacquest.qhd;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import c2ma.android.J2MEProxy;

/**
 * Holds no instance fields; getInstance only hands out one shared object.
 */
public class Boxal {
	/**
	 * translateKeyCode returns these for the soft keys, and makeReturnKeycodes puts them in slots
	 * 0 and 1.
	 */
	public final static int KEY_SOFTLEFT = 1000;
	 public final static int KEY_SOFTRIGHT = 1001;

	 /**
	  * Slot indexes 0 to 18 into keyCodes and returnKeyCodes, in the same order makeReturnKeycodes
	  * builds.
	  */
	 public final static int KEY_LSK = 0;
	 public final static int KEY_RSK = 1;
	 public final static int KEY_FIRE = 2;
	 public final static int KEY_UP = 3;
	 public final static int KEY_DOWN = 4;
	 public final static int KEY_LEFT = 5;
	 public final static int KEY_RIGHT = 6;
	 public final static int KEY_1 = 7;
	 public final static int KEY_2 = 8;
	 public final static int KEY_3 = 9;
	 public final static int KEY_4 = 10;
	 public final static int KEY_5 = 11;
	 public final static int KEY_6 = 12;
	 public final static int KEY_7 = 13;
	 public final static int KEY_8 = 14;
	 public final static int KEY_9 = 15;
	 public final static int KEY_0 = 16;
	 public final static int KEY_STAR = 17;
	 public final static int KEY_POUND = 18;
	 
	 /**
	  * One row per slot, listing the raw key codes from the force-keys line that map to that slot;
	  * a null row is skipped when translating.
	  */
	 public static int[][] keyCodes = new int[19][];
	 /**
	  * Raw codes that translateKeyCode turns into VALUE_NOT_SET; stays null when the ignore line
	  * is absent.
	  */
	 public static int[] ignoreKeyCodes = null;
	 /**
	  * Code returned for each slot, built lazily from a canvas on the first key call.
	  */
	 public static int[] returnKeyCodes = null;
	 
	 
	 /**
	  * Each constant is the number at the start of a boxal.inf line. Some share a value (1 and 2
	  * are each used twice), so those names read the same line.
	  */
	 final static int INF_CALL_SERIALLY = 1;
     final static int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
     final static int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
     final static int INF_FIXED_SLEEP = 2;
     final static int INF_MMAPI = 60;
     final static int INF_MUSIC_ON = 61;
     final static int INF_SFX_ON = 63;
     final static int INF_BEEPS_ON = 68;
     final static int INF_SOUND_THREAD = 73;  
     final static int INF_SOUND_LISTENER = 76;
     final static int INF_SOUND_PREFETCH = 77;
     final static int INF_SOUND_LOOP_FIX = 83;
     final static int INF_FORCE_SIZE = 21;
     final static int INF_ONE_MUSIC = 253;
     final static int INF_SIMPLE_FRAMES = 240;
     
     final static int INF_INTERRUPT_VIA_START_APP = 13;  
     final static int INF_NO_SYSTEM_GC = 3;
     final static int INF_SOUND_STOP_BEFORE = 82;
     final static int INF_SOUND_DEALLOCATE = 79;
     final static int INF_SET_VOLUME = 74;
     final static int INF_USE_WATCHDOG = 11;
     final static int INF_NO_MIDP_IMAGES = 114;
     final static int INF_NO_RT_DEPACK = 113;
     final static int INF_ORIENTATION = 131;
     final static int INF_ORIENTATION_PORTRAIT = 1;
     final static int INF_ORIENTATION_LANDSCAPE = 2;
     final static int INF_ORIENTATION_ANY = 3;
     final static int INF_ALT_BUYMORE_LOGIC = 103;  
     final static int INF_FORCE_KEYS = 41; 
     final static int INF_FILE_CACHE_ALWAYS_ON = 115; 
    
     static final int INF_IGNORE_KEYCODES = 228;
     final static int INF_DOUBLE_BUFFER = 208;
     final static int INF_FILL_FULLSCREEN = 225;
     final static int INF_SOUND_RELOAD_ALL = 81;
     final static int INF_SOUND_REALIZE = 78;
     final static int INF_SOUND_RELOAD = 80;
     final static int INF_PROJECT_DEFINES = 200;
   	 static final int INF_IGNORE_HIDE_NOTIFY = 12;
   	 static final int INF_CACHE_STRINGS = 262;
     final static int INF_DOUBLE_TAP = 101;
     final static int INF_FORCE_NO_FLIPPING_CODE = 22;
     final static int INF_FORCE_USE_ALTERNATE_SIZE_DETECT = 23;
     final static int INF_NO_QWERTY = 43;
     final static int INF_NO_TOUCH = 42;
     final static int INF_USE_MIDP_IMAGE = 111;
     final static int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
     final static int INF_VIBRATION = 102;
     final static int INF_HAS_NAV_KEYS = 201;
     final static int INF_HAS_NUM_KEYS = 202;
     final static int INF_HAS_CNK = 203;
     final static int INF_HAS_OK_KEY = 227;
     final static int INF_P_AND_Q = 245;
     final static int INF_RESCOMBINE_BUFFER = 266;
     
     /**
      * Set lazily by getInstance.
      */
     public static Boxal _self;
     
     /**
      * Filled by processInfVariables. A b-flag is true when its line exists, and an i-value is a
      * later field of that line, or VALUE_NOT_SET when the field is missing or empty.
      */
     public static boolean bInfCNK;	 
     public static boolean bInfCallSerially;
     public static boolean bInfFixedSleep;
     public static int iInfFixedSleepLength;
     public static boolean bInfNoSystemGC;
     public static boolean bInfUseWatchdog;
     public static int iInfWatchdogTimeout;
     public static boolean bInfIgnoreHideNotify;
     public static boolean bInfInterruptViaStartApp;
     public static boolean bInfForceSize;
     public static int iInfForcedWidth;
     public static int iInfForcedHeight;
     public static boolean bInfUseAlternateSizeDetect;
     public static int iInfSizeDetectMethod;
     final static int INF_ALERTS = 65;
     public static boolean bInfAlertsOn;
     public static int iInfAlertOne;
     public static int iInfAlertTwo;
     
     
     public static boolean bInfMMAPI;
     public static boolean bInfMusicOn;
     public static int iInfMusicType;
     public static boolean bInfSFXOn;
     public static int iInfSFXType;
     public static boolean bInfBeepsOn;  
     public static int iInfMinPitch;
     public static int iInfMaxPitch;
     public static int iInfMinDuration;
     public static int iInfBeepVolume; 
     public static boolean bInfSoundThread;  
     public static boolean bInfSoundListener;
     public static boolean bInfSoundPrefetch;
     public static boolean bInfSoundLoopfix;
     public static boolean bInfSetVolume;
     public static int iInfMaxVolume;
     public static boolean bInfSoundStopBefore;
     public static boolean bInfSoundDeallocate;
     public static boolean bInfSoundReload;
     public static boolean bInfSoundReloadAll;
     public static boolean bInfSoundRealize;
     public static boolean bInfForceKeys;
     public static boolean bInfNoTouch;
     public static boolean bInfVibrationOff;
     public static boolean bInfNavKeys;
     public static boolean bInfNumKeys;
     public static boolean bInfOkKey;
     public static boolean bInfRotationEnabled;
     public static boolean bInfLandscape;
     public static boolean bInfPortrait;
     public static boolean bInfAnyOrientation;
     public static boolean bInfDoubleBuffer;
     public static boolean bInfFillFullscreen;
     public static boolean bInfPandQ;
     public static boolean bInfOneMusic;
     public static boolean bInfCacheStrings;
     public static boolean bInfResCombineBuffer;
     public static boolean bInfSimpleFrames;
     
     public static String sInfProjectDefines;
     
     /**
      * SEP splits inf fields. VALUE_NOT_SET marks a missing number, an ignored key and an
      * unparseable forced key code.
      */
     static final char SEP = ',';
     static final int VALUE_NOT_SET = -999;
          

   /**
    * Parallel arrays indexed by sound id, set by initSound; a null file name means that sound is
    * disabled.
    */
   private static String[] mime;
   private static String[] fileNames;
   private static boolean[] sfx;
   /**
    * Pairs of extension and mime type: the extension sits at j*2 and its mime at j*2+1. A 1-based
    * sfx type t from the inf selects pair t-1, and only the first three pairs can be selected.
    */
   private static final String[] ext = {
			"mid", "audio/midi",
			"wav", "audio/x-wav",
			"amr", "audio/amr",      
			"mp3", "audio/mpeg"      
	};

   /**
    * In reload mode, the sound id currently loaded into bank 0 and bank 1, or -1 when that bank
    * must be loaded on the next play.
    */
   private static int[] lastIndex = new int[2];
   private static int volume = 100;
   /**
    * Id of the last sound started, reset to -1 by any stop; addVolume uses it to update the live
    * player.
    */
   private static int lastPlayed = -1;
   
   static {
   	// Both banks start empty, so the first play of any id loads it.
   	lastIndex[0] = -1;
   	lastIndex[1] = -1;
   };
   
   public static Boxal getInstance() {
   	if (_self == null) {
   		_self = new Boxal();
   	}
   	return _self;
   }
   
   /**
    * The maximum is applied before the minimum, so if the configured minimum exceeds the maximum
    * the minimum wins. Example: with pitch limits 100 to 2000, a request for 40 plays at 100.
    * Errors from playTone are swallowed.
    */
   private static void GenericAudioDoTone(int frequency,int duration,int volume) {
     // Clamp the tone to the limits configured in boxal.inf
     if (frequency > iInfMaxPitch) frequency = iInfMaxPitch;
     if (frequency < iInfMinPitch) frequency = iInfMinPitch;
     if (duration < iInfMinDuration) duration = iInfMinDuration;
     if (volume > iInfBeepVolume) volume = iInfBeepVolume;

     try {
       Manager.playTone(frequency,duration,volume);
     } catch (Exception e) {
     }

   }
   
   /**
    * Steps the volume by 10 and clamps it to between 0 and the inf maximum, or 100 if none is set.
    * Example: 95 raised gives 105, which is clamped to 100. The new level is pushed to the live
    * player at once, whether or not the set-volume flag is on.
    */
   public static void addVolume(boolean increase) {
   	if (increase)
   		volume += 10;
   	else
   		volume -= 10;
   	
   	int max = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
   	if (volume > max) volume = max;
   	if (volume < 0) volume = 0;
   		
   	// With nothing started since the last stop, only the stored level changes, and play applies it
   	// later if bInfSetVolume is on.
   	if (lastPlayed != -1) {
   		int i = lastPlayed;
   		
   		try {
   			// In reload mode the sound id must be turned into its bank before it can index
   			// playerArray.
   			if (bInfSoundReload) i = getSoundBank(i); 
             VolumeControl vol=(VolumeControl)
         	  playerArray[i].getControl("javax.microedition.media.control.VolumeControl");
         	if (vol != null) vol.setLevel(volume);
           } catch (Exception e) {}
   	}
   		
   }
   
   /**
    * A value of 0 means no tick has been recorded yet, so the first call never trips the watchdog.
    */
   private static long watchDogLastTick = 0;
   public static long watchDogTime = 0;
   public static boolean ignoreWatchDogFrame = false;
   
   /**
	 * Skips the watchdog check for the current frame.
	 */
   public static void ignoreWatchDog() {
   	ignoreWatchDogFrame = true;
   }
   
   /**
    * Meant to be called once per frame. It returns true when the gap since the previous tick
    * exceeds the timeout and the frame was not marked ignored. Example: with a timeout of 3000 ms,
    * ticks at 0 and 3500 give a gap of 3500, so it returns true. An ignored frame resets the timer
    * and clears the flag, so only that one frame is excused. With the watchdog off it always
    * returns false.
    */
   public static boolean watchDogTick() { 
   	if (bInfUseWatchdog) {  	
   		if (watchDogLastTick != 0) {
   			watchDogTime = System.currentTimeMillis() - watchDogLastTick;
   			if (watchDogTime > iInfWatchdogTimeout) {
   				if (!ignoreWatchDogFrame) {
   					watchDogLastTick = System.currentTimeMillis();
   					return true;
   				}
   			}
   		}
 		
   		watchDogLastTick = System.currentTimeMillis();
 		ignoreWatchDogFrame = false; 
   	}
 	return false;
   }
   
   /**
    * Kept between calls. With the "any orientation" setting neither branch below runs, so it keeps
    * its last value, which is false from the start.
    */
   private static boolean reorientate = false;
   public static boolean checkRotation(Canvas display,Graphics g) {
   	if (!bInfRotationEnabled) return false;
 	// A square screen counts as landscape, because width is not less than height.
 	boolean portraitScreen = display.getWidth() < display.getHeight();
 	if ((!portraitScreen && bInfPortrait) ||
 		(portraitScreen && bInfLandscape)) {
 		reorientate = true;
 	} else if ((portraitScreen && bInfPortrait) ||
 			    (!portraitScreen && bInfLandscape)) {
 		reorientate = false;
 	}
 	
 	// One line per language; all of them are drawn stacked.
 	String[] message = { "PLEASE REORIENTATE HANDSET SCREEN",
 	"R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT","BITTE RICHTE DISPLAY NEU AUS",
 	"RIPOSIZIONA SCHERMO","REORIENTA LA PANTALLA DEL M\u00d3VIL","POR FAVOR REORIENTAR O ECR\u0102"};

 	if (reorientate == true) {
 		Font f = g.getFont();
 		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
 		g.setColor(0);
 		g.fillRect(0, 0, display.getWidth(), display.getHeight());
 		g.setColor(0xFFFFFFFF);
 		// Centres the block of lines spaced 20 px apart. Example: a height of 320 with 6 lines
 		// gives (320-120)/2 = 100, so text runs from y=100 to y=200.
 		int yp = (display.getHeight() - message.length * 20)>> 1;
 		for (int p = 0 ; p<message.length; p++) {
 			g.drawString(message[p], 7,yp, Graphics.LEFT | Graphics.TOP);
 			yp+=20;
 		}
 		// Restores the caller's font; the colour is left as white.
 		g.setFont(f);
 	}
 	
 	// True exactly when the prompt was drawn on this call.
 	return reorientate;
   }
   
   
   /**
    * In reload mode there are only two players: bank 0 holds sound effects and bank 1 music. With
    * no sfx array given to initSound, every sound uses bank 0.
    */
   public static int getSoundBank(int i) {
   	return ((sfx == null || sfx[i]) ? 0 : 1);
   }
   
   /**
    * Keeps the given ids array and rewrites its entries in place: empty names become null, names
    * get a leading '/', and names in a switched-off category are dropped. Unless beeps mode is on,
    * it then works out the mime types and creates the players. Call it after readBoxalInf.
    */
   public static void initSound(String[] ids,boolean[] sfx) {
   	// The inf maximum volume becomes the starting volume.
   	if (iInfMaxVolume != VALUE_NOT_SET) volume = iInfMaxVolume;
   	
   	try {
   		fileNames = ids;
   		Boxal.sfx = sfx;
   		
   		
   		for (int i=0;i<fileNames.length;i++) {
   			if (fileNames[i] != null)
   				if (fileNames[i].length() < 1)
   					fileNames[i] = null;  
   		}
   		
   		for (int i=0;i<fileNames.length;i++) {
   			if (fileNames[i] != null) {
   				if (fileNames[i].charAt(0) != '/') {
   					fileNames[i] = "/" + fileNames[i];
   				}
   			}
   		}
   		   			
   		// Without an sfx array every sound is kept regardless of the music and sfx flags. When the
   		// array is given, it must be at least as long as ids.
   		if (Boxal.sfx != null) {  
   			for (int i=0;i<fileNames.length;i++) {
   				if (Boxal.sfx[i] == false && bInfMusicOn == false) {
   					fileNames[i] = null;
   				}
   				if (Boxal.sfx[i] == true && bInfSFXOn == false) {			
   					fileNames[i] = null;
   				}
   			}   	
   		}
   		
   		// Beeps mode returns before any players exist, so playerArray stays null and play falls
   		// back to tones.
   		if (bInfBeepsOn) return;
   		
   		mime = new String[fileNames.length];
   		// The inf sfx type is 1-based. An unset value (-999) or 0 gives -1 after the decrement,
   		// which turns off extension conversion. Example: type 2 gives index 1, so "/hit.mid"
   		// becomes "/hit.wav" with mime "audio/x-wav".
   		int type = 0;
   		if (iInfSFXType > type) type = iInfSFXType;
   	    type--;
   		//build mime types
   		for (int i=0;i<mime.length;i++) {
   			if (fileNames[i] != null) {
   				String fileName = fileNames[i].toLowerCase();   			
   				// The four extensions cannot end the same name, so at most one pair matches. A
   				// name with no known extension gets a null mime.
   				for (int j=0;j<ext.length / 2;j++) {
   					// The extension is matched at the end of the lower-cased name, and the name is
   					// cut there before the new extension is appended; music keeps the mime of its
   					// own extension.
   					int index = fileName.endsWith(ext[j*2]) ? fileName.length() - ext[j*2].length() : -1;
   					if (index > -1) {
   						if (Boxal.sfx != null && Boxal.sfx[i] == true && type >= 0 && type < 3 && bInfSFXOn == true) {
   							fileNames[i] = fileNames[i].substring(0,index) +ext[(type*2)];     						
   							mime[i] = ext[(type*2)+1];
   						} else {
   							mime[i] = ext[(j*2)+1];
   						}
   					} 
   				}
   			}   			   		
   		}   		
   		
   		// Reload mode keeps only two banks, filled on demand in play. Otherwise every id is loaded
   		// now, and a disabled id keeps a null player.
   		if (bInfSoundReload) {
   			playerArray = new Player[2];   
   		} else {
   			playerArray = new Player[fileNames.length];

   			for (int i=0;i<playerArray.length;i++) {
   				load(i);
   			}
   		}   
   	} catch (Exception e) {
   		System.out.println("sound error" + e.toString());
   	}
   }
   
   private static Player playerArray[];
   
   
   public static boolean isAnyPlaying() {
   	if (bInfBeepsOn) return false;  	
   	
   	if (playerArray == null) return false;
   	
   	for (int i=0;i<playerArray.length;i++) {
			if (playerArray[i] != null) 
				if (playerArray[i].getState() == Player.STARTED) 
					return true;
		}
   	
   	return false;
   }
   
   /**
    * Is the sound given by the index playing (will only give the true answer for one sound when using double loading
    * @param index the index
    * @return true if playing, otherwise false
    */
   public static boolean isPlaying(int index) {
   	if (bInfBeepsOn) return false;  	
   	
   	if (playerArray == null) return false;
   	
   	// Only the id last loaded into its bank can count as playing. Example: after play(5),
   	// isPlaying(3) for another sfx id is false even though bank 0 is started.
   	if (bInfSoundReload) {
   		if (lastIndex[getSoundBank(index)] != index) return false;
   		index = getSoundBank(index);
   	}
  	
   	if (playerArray != null) {
			if (playerArray[index] != null) 
				if (playerArray[index].getState() == Player.STARTED) 
					return true;
		}
		
   	
   	return false;
   }
   
   /**
    * Returns the ID of the sound playing, or -1 if not playing (safe for double loaded)
    * @return the ID of sound playing, or -1 if not playing
    */
   public static int getPlaying() {
   	if (bInfBeepsOn) return -1;
   	
   	if (playerArray == null) return -1;
   	
   	// Scanning from the end lets bank 1 (music) win over bank 0 in reload mode; lastIndex then
   	// turns the bank back into the sound id.
   	for (int i=playerArray.length-1;i>=0;i--) {
			if (playerArray[i] != null) {
				if (playerArray[i].getState() == Player.STARTED) {
					if (bInfSoundReload) i = lastIndex[i];
					return i;
				}  
			}
		}
   	
   	return -1;
   }
   
   /**
    * Creates the player for id i in its own slot, or in its bank in reload mode. The old player
    * there is closed first, and failures are printed and swallowed.
    */
   private static void load(int i) {
   	if (bInfBeepsOn) return;

   	int soundBank = i;
   	if (bInfSoundReload)
   		soundBank = getSoundBank(i);
   	
   	if (fileNames[i] != null) {
   		try {
        	InputStream input = getInputStream(fileNames[i]);
        	if (playerArray[soundBank] != null) playerArray[soundBank].close();
    		playerArray[soundBank] = Manager.createPlayer(input,mime[i]);
    	} catch (Throwable t) {
    		System.out.println("unable to load "+fileNames[i]+"mime "+mime[i]);
    	}    	
   	}
   }
   
   /**
    * In beeps mode odd ids play one tone and even ids another, both clamped by GenericAudioDoTone.
    * Otherwise repeats goes straight to setLoopCount, where MMAPI takes -1 as looping forever.
    */
   public static void play(int i, int repeats) {
   	if (i < 0) return;
   	
   	try { 	
	   	if (bInfBeepsOn) {
	   		if (i%2 == 1) {
	   			GenericAudioDoTone(40,200 ,80);
	   		} else {
	   			GenericAudioDoTone(50,120 ,70);
	   		}
	   			
	   	} else {
	   		if (playerArray == null) return;
	   		if (sfx != null) {
	   			// Needed even though initSound nulled disabled names: in reload mode load skips a
	   			// null name, so the bank would otherwise restart whatever sound it already holds.
	   			if (sfx[i] == false & bInfMusicOn == false) return;
	   			if (sfx[i] == true && bInfSFXOn == false) return;	   			
	   		}
	   	
	   		if (bInfSoundStopBefore) {
	   			// In reload mode stop sets lastIndex of the bank to -1, so the check below reloads
	   			// the sound on every play.
	   			stop(i);
	   		}
	   	
	   		int soundBank = i;
	    	
	   		if (bInfSoundReload) {
	   			soundBank = getSoundBank(i);
	   			// The same id played again reuses its loaded player unless reload-all is set.
	   			if (lastIndex[soundBank] != i || bInfSoundReloadAll) {
	   				load(i);
	   			}
	   			lastIndex[soundBank] = i;
	   		}
	    	
	   		if (playerArray[soundBank] != null) {
	   		
	   			if (bInfSoundRealize) {
	   				playerArray[soundBank].realize();
	   			}
        	
	   			if (bInfSoundPrefetch) {
	   				playerArray[soundBank].prefetch();
	   			}
	   					
	   			if (bInfSetVolume) {
	   				try {
	   					VolumeControl vol=(VolumeControl)
	   					playerArray[soundBank].getControl("javax.microedition.media.control.VolumeControl");
	   					if (vol != null) vol.setLevel(volume);
	   				} catch (Exception e) {
	   				}
	   			}
        	
	   			// Set on every play, because a reused player keeps its loop count from the last
	   			// play.
	   			playerArray[soundBank].setLoopCount(repeats);
	   			playerArray[soundBank].start();
	   			// Only recorded when a player existed, so addVolume never targets a missing slot.
	   			lastPlayed = i;
	   		}
	   	}
   	} catch (Throwable t) {
   		System.out.println("play error: " + t.toString());
   	}
   } 
   
   /**
    * Clears lastPlayed whatever id is given. In reload mode the id is turned into its bank, so
    * stopping any id of a bank stops whatever that bank holds.
    */
   public static void stop(int i) {  
   	lastPlayed = -1;
   	if (bInfBeepsOn) return;
   	
   	
   	if (playerArray == null) return;
   	
   	if (bInfSoundReload) {
   		i = getSoundBank(i);
   		lastIndex[i] = -1;
   	}
  	
   	if (playerArray[i] == null) return;
   	
   	// Zeroes the volume before stopping; play sets it back under the same flag.
   	if (bInfSetVolume) {
           try {
         	  VolumeControl vol=(VolumeControl)
         	  playerArray[i].getControl("javax.microedition.media.control.VolumeControl");
         	  if (vol != null) vol.setLevel(0);
           } catch (Exception ex) { 
           }
        }
   	
   	try {
   		playerArray[i].stop();
   
   		if (bInfSoundDeallocate)
   			playerArray[i].deallocate();
    	
   		// Reload-all closes and drops the player, so the next play must build it again.
   		if (bInfSoundReload && bInfSoundReloadAll) {
   			playerArray[i].close();
   			playerArray[i] = null;
   			lastIndex[i] = -1;
   		}
   	} catch (Exception e) {}
   
   }
   
   public static void stopAll() {
   	if (playerArray == null) return;
   	
   	// Loops over sound ids, not players; in reload mode many ids hit the same two banks, and stop
   	// returns early once a bank is null.
   	for (int i=0;i<fileNames.length;i++) {
   		stop(i);
   	}
   	
   }
   
   /**
    * Gives the code translateKeyCode produces for a slot, building the table from the canvas on
    * first use.
    */
   public static int getKeyCode(Canvas canvas,int key) {
   	if (returnKeyCodes == null) makeReturnKeycodes(canvas);
   	
	   	// Forced keys or not, this is the code translateKeyCode gives for the slot.
	   	return returnKeyCodes[key];
   	
   }
   
   /**
    * Soft keys use the class constants, directions use the canvas game-action codes, and the
    * digits, star and pound use their character codes (for example '5' is 53).
    */
   public static void makeReturnKeycodes(Canvas canvas) {
   	returnKeyCodes = new int[] {
	 			KEY_SOFTLEFT,KEY_SOFTRIGHT, 
	 			canvas.getKeyCode(Canvas.FIRE), canvas.getKeyCode(Canvas.UP),canvas.getKeyCode(Canvas.DOWN), 
	 			canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT),
	 			'1','2','3','4','5','6','7','8','9','0','*','#'
	 	}; 
   }
   
   /**
    * The ignore list is checked first. With forced keys, any configured raw code maps to its
    * slot's return code, and an unmatched key comes back unchanged. Without forced keys only -6
    * and -7 are turned into the soft-key constants.
    */
   public static int translateKeyCode(Canvas canvas,int key) {
   	if (ignoreKeyCodes != null) {
   		for (int i=0;i<ignoreKeyCodes.length;i++) {
   			if (key == ignoreKeyCodes[i]) {
   				key = VALUE_NOT_SET;
   				return key;
   			}
   		}
   	}
   	
   	if (bInfForceKeys) { 		
   		
   		if (returnKeyCodes == null) {
	 			makeReturnKeycodes(canvas);
	 		}
 		
 			for (int i=0;i<returnKeyCodes.length;i++) {
 				if (keyCodes[i] == null) continue;
 				for (int j=0;j<keyCodes[i].length;j++) {
 					// For codes whose absolute value is 21 or 22, a raw key of either sign
 					// matches. Example: a configured -21 also matches a raw 21.
 					if (keyCodes[i][j] == key || ((Math.abs(keyCodes[i][j]) == 21 || Math.abs(keyCodes[i][j]) == 22) && keyCodes[i][j] == -key)) {
 						key = returnKeyCodes[i];
 						return key;
 					}
 				}
 			}
 		} else {
 			if (key == -6) {
 				key = Boxal.KEY_SOFTLEFT;
 			} else if (key == -7)  {
 				key = Boxal.KEY_SOFTRIGHT;
 			}		   	
 		}
   	
   	return key;
   }
   
   /**
    * Swaps Q and A in the configured codes for the French layout; for example a configured 'q'
    * becomes 'a'. It has no effect unless the P-and-Q line is present.
    */
   public static void setFrenchSoftkeys(boolean french) {
   	if (bInfPandQ == false) return;
   	if (keyCodes == null) return;
   	
   	for (int i=0;i<keyCodes.length;i++) {   		
   			if (keyCodes[i] == null) continue;
   			for (int j=0;j<keyCodes[i].length;j++) {   				
   				if (french) {
		   			if (keyCodes[i][j] == 'Q') keyCodes[i][j] = 'A'; 
		   			if (keyCodes[i][j] == 'q') keyCodes[i][j] = 'a'; 
   				} else {
		   			if (keyCodes[i][j] == 'A') keyCodes[i][j] = 'Q'; 
		   			if (keyCodes[i][j] == 'a') keyCodes[i][j] = 'q'; 
   				}
   			}    	
   	   	}
   }
   
   /**
    * Maps each key to its whole line. It exists only while readBoxalInf runs and is set to null
    * afterwards, so the getParam methods then return their defaults.
    */
   static Hashtable infs;
   /**
    * Cache of the last line looked up, so that reading several fields of one key needs only one
    * hashtable lookup.
    */
   static String value;
   static int lastInfKey = -1;

   /**
    * An empty field gives VALUE_NOT_SET. A non-numeric field throws NumberFormatException, which
    * makes readBoxalInf fail when it happens during processInfVariables.
    */
   static int getParamInt(int key,int index) {  	  	
  	if (infs == null) return VALUE_NOT_SET;
  	String param = getParamString(key,index);
  	
  	if (param != null)
  		if (param.equals(""))
  			return VALUE_NOT_SET;
  		else
  			return Integer.valueOf(param).intValue();
  	return VALUE_NOT_SET;
  }
   
   static String getParamString(int key,int index) {
  	if (infs == null) return null;
  	
  	if (lastInfKey != key) {  		
  		value = (String)infs.get(new Integer(key));
  		
  		// A missing key resets the cache, so the next lookup does not reuse a stale line.
  		if (value == null) {
  			lastInfKey = -1;
  			return null;
  		}
  		
  		lastInfKey = key;
  	}
  	return getParamString(value,index,SEP);
  }
   
   /**
    * Field n is the text after the n-th separator, trimmed, and null when there are fewer
    * separators. Example: "21, 240 ,320" at index 1 gives "240". The char parameter hides the
    * constant, so ':' lists can be split with the same method.
    */
   static String getParamString(String v,int index,char SEP) {  	
  	int last = -1;
		
		for (int i=0;i<index;i++) {
			last++;
			last = v.indexOf(SEP,last);
			if (last == -1) 
				return null;
		}
		
		int next = v.indexOf(SEP,last+1);				
		
		if (next == -1) {
			return v.substring(last+1).trim();
		}
		
		return v.substring(last+1,next).trim();
  }
   
   /**
    * The count includes field 0, the key itself; for example "228,-10,-11" counts 3.
    */
   static int getParamCount(int key) {
  	int count = 0;
  	while (true) {
  		count++;
  		String value = getParamString(key,count -1);
  		if (value == null) {
  			return (count-1);
  		} 
  	} 
  }
   /**
    * A non-empty field is true. Field 0 is the key, so a call with index 0 means "the line is
    * present".
    */
   static boolean getParamBool(int key,int index) {
  	if (infs == null) return false;
  	
  	String param = getParamString(key,index);
		
  	if (param != null)
  		return !param.equals("");
  	
  	return false;
  }
   
   /**
    * Reads the boxal.inf file in from the rom and sets all of the variables up.
    * @return true if boxal.inf read, otherwise false.
    */
   public static boolean readBoxalInf() {
   	try {
   		InputStream is = getInputStream("/boxal.inf");	
   		if (is == null) {			
   			System.out.println("no stream");
   			return false;
   		}
   		try {
   			StringBuffer line = new StringBuffer();  			
   			infs = new Hashtable();
   			
   			int i=0;
   			while (true) {
   				i = is.read();
   				// At end of file with text still pending, a newline is faked so the last line is
   				// stored even without a final newline.
   				if (i == -1 && line.length() == 0) break;
   					
   				char c = i == -1 ? '\n' : (char)i;
   				
   				if (c == '\n') {							
   					
   					String v = line.toString().trim();
   					int index = v.indexOf(SEP);  					
   					
   					if (index == -1) index = v.length();
   					
   					// Each line is stored whole under the number before its first comma, so field
   					// 0 of every stored line is its own key and real parameters start at field 1.
   					// A line without a comma is all key and a blank line is skipped. A non-numeric
   					// key throws, and the read returns false. The end of the file also ends a line,
   					// and a later line with the same key replaces the earlier one.
   					if (v.length() > 0) infs.put(new Integer(Integer.parseInt(v.substring(0,index))),v);
   					
   					line.delete(0,line.length());   					
   				} else {   					
   					line.append(c);   					
   				}   				   				
   			}   			
   			is.close();   			
   			// Must run while infs is still filled; after it the table is dropped.
   			processInfVariables();
   			infs = null;
   			
   		} catch (Exception e) {
   			System.out.println(e.toString());
   			try { is.close(); } catch (Exception ce) {}
   			return false;
   		}
   	} catch (Exception e) {
   		System.out.println(e.toString());
   		return false;    
   	} 
   	
   	return true;
   }
   
   
   public static InputStream getInputStream(String name) {
   	return J2MEProxy.getStream(name);   	
   }
  
   /**
    * Reads every flag from infs; call it only from readBoxalInf.
    */
   public static void processInfVariables() {
	   System.out.println("processInfVariables");
   	bInfCallSerially = getParamBool(INF_CALL_SERIALLY,0);
   	bInfFixedSleep = getParamBool(INF_FIXED_SLEEP,0);
   	iInfFixedSleepLength = getParamInt(INF_FIXED_SLEEP,1);
   	bInfNoSystemGC = getParamBool(INF_NO_SYSTEM_GC,0);   	
   	bInfUseWatchdog = getParamBool(INF_USE_WATCHDOG,0);
   	iInfWatchdogTimeout = getParamInt(INF_USE_WATCHDOG,1);
   	bInfIgnoreHideNotify = getParamBool(INF_IGNORE_HIDE_NOTIFY,0);     	
   	bInfInterruptViaStartApp = getParamBool(INF_INTERRUPT_VIA_START_APP,0);	   	
   	bInfForceSize = getParamBool(INF_FORCE_SIZE,0);
   	iInfForcedWidth = getParamInt(INF_FORCE_SIZE,1);
   	iInfForcedHeight = getParamInt(INF_FORCE_SIZE,2);
   	bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT,0);
   	iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT,1);
   	bInfPandQ = getParamBool(INF_P_AND_Q,0);
   	
   	//keycode remapping
   	bInfForceKeys = getParamBool(INF_FORCE_KEYS,0);
   	// Field i+1 of the force-keys line belongs to slot i and lists raw codes split by ':'.
   	// Example: "41,-6,-7,-5:53" gives slot 0 {-6}, slot 1 {-7} and slot 2 {-5,53}. An empty field
   	// gives a single VALUE_NOT_SET entry, and a missing field leaves the slot null.
   	if (bInfForceKeys) {
   		for (int i=0;i<keyCodes.length;i++) {
   			String value = getParamString(INF_FORCE_KEYS,i+1);
   			if (value == null) continue;
   			int count = 0;
   			while (getParamString(value,count,':') != null) {
   				count++;
   			}
   			if (count > 0) {
   				keyCodes[i] = new int[count];
   				for (int j=0;j<keyCodes[i].length;j++) {
   					String code = getParamString(value,j,':');   					
   					try {
   						keyCodes[i][j] = Integer.parseInt(code);
   					} catch (NumberFormatException nfe) {
   						keyCodes[i][j] = -999;
   					}
   				}
   			}
   		} 
   	}
   	
   	//and ignore keys
   	if (getParamBool(INF_IGNORE_KEYCODES,0)) {
   		// Entries are read from field 1 onward, because the count includes the key field.
   		int count = getParamCount(INF_IGNORE_KEYCODES);
   		ignoreKeyCodes = new int[count];
   		for (int j=0;j<count;j++) {
   			ignoreKeyCodes[j] = getParamInt(INF_IGNORE_KEYCODES,j+1);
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
   	
   	//mmapi stuff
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
   	// Field 1 selects portrait (1), landscape (2) or any orientation (3); with any other value all
   	// three are false.
   	bInfPortrait = getParamInt(INF_ORIENTATION,1) == 1;
   	bInfLandscape = getParamInt(INF_ORIENTATION,1) == 2;
   	bInfAnyOrientation = getParamInt(INF_ORIENTATION,1) == 3;
   	bInfDoubleBuffer = getParamBool(INF_DOUBLE_BUFFER,0);
   	bInfFillFullscreen = getParamBool(INF_FILL_FULLSCREEN,0);
   	bInfOneMusic = getParamBool(INF_ONE_MUSIC,0);
   	bInfCacheStrings = getParamBool(INF_CACHE_STRINGS,0);
   	bInfResCombineBuffer = getParamBool(INF_RESCOMBINE_BUFFER,0);

   	
   	bInfSimpleFrames = getParamBool(INF_SIMPLE_FRAMES,0);
   }
}
