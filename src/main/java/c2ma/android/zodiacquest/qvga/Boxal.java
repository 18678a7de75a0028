/*
 * Reads the device settings file "/boxal.inf" and exposes its values as static flags that steer
 * key translation, the orientation prompt, the frame watchdog and sound playback. Each file line
 * starts with an integer key and holds comma-separated fields; readBoxalInf fills a temporary
 * table and calls processInfVariables to copy fields into the bInf and iInf statics, then drops
 * the table. Because every later method reads those statics, readBoxalInf must run first, and
 * initSound must run before play, stop or the playing queries. The sound methods share
 * playerArray, lastIndex and lastPlayed; the key methods share keyCodes and returnKeyCodes.
 */
package c2ma.android.zodiacquest.qvga;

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

	/**
	 * Slot indices 0 to 18 into keyCodes and returnKeyCodes; their order must match the array
	 * built in makeReturnKeycodes.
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
	 * Codes that stand in for the soft keys: slots 0 and 1 of returnKeyCodes, and what
	 * translateKeyCode gives for -6 and -7 when keys are not forced.
	 */
	public static final int KEY_SOFTLEFT = 1000;
	public static final int KEY_SOFTRIGHT = 1001;

	
	/////////////////////////////////////////////////////////
	//
	// BOXAL INF constants
	//
	/////////////////////////////////////////////////////////
	
	static final int INF_ALERTS = 65;
	/**
	 * These values are not all distinct: the orientation values are compared against field 1 of
	 * the INF_ORIENTATION line in processInfVariables, not used as line keys.
	 */
	static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
	static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
	static final int INF_ALT_BUYMORE_LOGIC = 103;
	static final int INF_BEEPS_ON = 68;
	static final int INF_CACHE_STRINGS = 262;
	static final int INF_CALL_SERIALLY = 1;
	static final int INF_DOUBLE_BUFFER = 208;
	static final int INF_DOUBLE_TAP = 101;
	static final int INF_FILE_CACHE_ALWAYS_ON = 115;
	static final int INF_FILL_FULLSCREEN = 225;
	static final int INF_FIXED_SLEEP = 2;
	static final int INF_FORCE_KEYS = 41;
	static final int INF_FORCE_NO_FLIPPING_CODE = 22;
	static final int INF_FORCE_SIZE = 21;
	static final int INF_FORCE_USE_ALTERNATE_SIZE_DETECT = 23;
	static final int INF_HAS_CNK = 203;
	static final int INF_HAS_NAV_KEYS = 201;
	static final int INF_HAS_NUM_KEYS = 202;
	static final int INF_HAS_OK_KEY = 227;
	static final int INF_IGNORE_HIDE_NOTIFY = 12;
	static final int INF_IGNORE_KEYCODES = 228;
	static final int INF_INTERRUPT_VIA_START_APP = 13;
	static final int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
	static final int INF_MMAPI = 60;
	static final int INF_MUSIC_ON = 61;
	static final int INF_NO_MIDP_IMAGES = 114;
	static final int INF_NO_QWERTY = 43;
	static final int INF_NO_RT_DEPACK = 113;
	static final int INF_NO_SYSTEM_GC = 3;
	static final int INF_NO_TOUCH = 42;
	static final int INF_ONE_MUSIC = 253;
	static final int INF_ORIENTATION = 131;
	static final int INF_ORIENTATION_ANY = 3;
	static final int INF_ORIENTATION_LANDSCAPE = 2;
	static final int INF_ORIENTATION_PORTRAIT = 1;
	static final int INF_PROJECT_DEFINES = 200;
	static final int INF_P_AND_Q = 245;
	static final int INF_RESCOMBINE_BUFFER = 266;
	static final int INF_SET_VOLUME = 74;
	static final int INF_SFX_ON = 63;
	static final int INF_SIMPLE_FRAMES = 240;
	static final int INF_SOUND_DEALLOCATE = 79;
	static final int INF_SOUND_LISTENER = 76;
	static final int INF_SOUND_PREFETCH = 77;
	static final int INF_SOUND_REALIZE = 78;
	static final int INF_SOUND_RELOAD = 80;
	static final int INF_SOUND_RELOAD_ALL = 81;
	static final int INF_SOUND_STOP_BEFORE = 82;
	static final int INF_SOUND_LOOP_FIX = 83;
	static final int INF_SOUND_THREAD = 73;
	static final int INF_USE_MIDP_IMAGE = 111;
	static final int INF_USE_WATCHDOG = 11;
	static final int INF_VIBRATION = 102;
	

	/////////////////////////////////////////////////////////
	//
	// CANVAS
	//
	/////////////////////////////////////////////////////////

	public static int[][] keyCodes = new int[19][];
	/**
	 * Filled from the INF_IGNORE_KEYCODES line; while null, translateKeyCode ignores no code.
	 */
	public static int[] ignoreKeyCodes = null;
	/**
	 * Built lazily by makeReturnKeycodes, because game-action codes need a Canvas to resolve.
	 */
	public static int[] returnKeyCodes = null;

	/**
	 * Created on first use by getInstance.
	 */
	public static Boxal _self;
	/**
	 * Used only in sound-reload mode: for bank 0 (sfx) and bank 1 (music), the file index whose
	 * player sits in that bank, with -1 meaning the bank must be loaded before its next play.
	 */
	private static int[] lastIndex = new int[]{-1, -1};


	/////////////////////////////////////////////////////////
	//
	// SOUND
	//
	/////////////////////////////////////////////////////////

	private static int volume = 100;

	/**
	 * One Player per file index, or two bank slots when bInfSoundReload is set; stays null until
	 * initSound, and in beep mode.
	 */
	private static Player[] playerArray;
	/**
	 * Pairs of extension and MIME type; iInfSFXType - 1 selects a pair index (0 to 2) for
	 * converting sound-effect names.
	 */
	private static final String[] ext = {
		"mid", "audio/midi",
		"wav", "audio/x-wav",
		"amr", "audio/amr",
		"mp3", "audio/mpeg"};
		/**
		 * Parallel to fileNames; null where a name matched no listed extension.
		 */
		private static String[] mime;
		/**
		 * Normalised in initSound: a leading slash is added, and null marks an empty or disabled
		 * entry.
		 */
		private static String[] fileNames;
		/**
		 * True marks a sound effect, false marks music; null means no category split.
		 */
		private static boolean[] sfx;
		/**
		 * File index last started by play; stop resets it to -1, and addVolume adjusts only this
		 * player.
		 */
		private static int lastPlayed = -1;

		
	/////////////////////////////////////////////////////////
	//
	// WATCHDOG
	//
	/////////////////////////////////////////////////////////
	private static long watchDogLastTick = 0;
	/**
	 * Milliseconds between the last two watchDogTick calls.
	 */
	public static long watchDogTime = 0;
	
	/////////////////////////////////////////////////////////
	//
	// BOXAL INF VARIABLES
	//
	/////////////////////////////////////////////////////////
	

	public static boolean bInfCallSerially;
	/**
	 * processInfVariables sets each bInf flag from field 0 of its line, which is true whenever the
	 * line exists, and each iInf value from a later field, VALUE_NOT_SET when that field is
	 * missing or empty.
	 */
	public static boolean bInfFixedSleep;
	public static boolean bInfNoSystemGC;
	public static boolean bInfLandscape;
	public static boolean bInfPortrait;
	public static boolean bInfAnyOrientation;
	/**
	 * When false, checkRotation returns false and draws nothing.
	 */
	public static boolean bInfRotationEnabled;
	public static boolean bInfUseWatchdog;
	/**
	 * Compared in milliseconds against watchDogTime.
	 */
	public static int iInfWatchdogTimeout;
	public static boolean bInfIgnoreHideNotify;
	public static boolean bInfInterruptViaStartApp;
	public static boolean bInfForceSize;
	public static int iInfForcedWidth;
	public static int iInfForcedHeight;
	public static boolean bInfUseAlternateSizeDetect;
	public static int iInfSizeDetectMethod;
	public static boolean bInfPandQ;
	public static boolean bInfForceKeys;
	public static boolean bInfNoTouch;
	public static boolean bInfMMAPI;
	public static boolean bInfMusicOn;
	public static int iInfMusicType;
	public static boolean bInfSFXOn;
	public static int iInfSFXType;
	public static boolean bInfBeepsOn;
	/**
	 * Bounds that GenericAudioDoTone applies to every beep.
	 */
	public static int iInfMinPitch;
	public static int iInfMaxPitch;
	public static int iInfMinDuration;
	public static int iInfBeepVolume;
	public static boolean bInfSoundThread;
	public static boolean bInfSetVolume;
	/**
	 * Caps addVolume and becomes the starting volume in initSound; VALUE_NOT_SET means a cap of
	 * 100.
	 */
	public static int iInfMaxVolume;
	public static boolean bInfSoundListener;
	public static boolean bInfSoundPrefetch;
	public static boolean bInfSoundRealize;
	public static boolean bInfSoundDeallocate;
	/**
	 * Switches sound to two banks that reload players on demand instead of preloading one player
	 * per file.
	 */
	public static boolean bInfSoundReload;
	public static boolean bInfSoundReloadAll;
	public static boolean bInfSoundStopBefore;
	public static boolean bInfSoundLoopfix;
	public static boolean bInfVibrationOff;
	public static boolean bInfNavKeys;
	public static boolean bInfNumKeys;
	public static boolean bInfCNK;
	public static boolean bInfOkKey;
	public static boolean bInfDoubleBuffer;
	public static boolean bInfFillFullscreen;
	public static boolean bInfOneMusic;
	public static boolean bInfCacheStrings;
	public static boolean bInfResCombineBuffer;
	public static boolean bInfSimpleFrames;
	
	public static int iInfFixedSleepLength;
	public static boolean bInfAlertsOn;
	public static int iInfAlertOne;
	public static int iInfAlertTwo;
	
	public static String sInfProjectDefines;

	////////////////////////////////////////////
	//
	// INF PARSING
	//
	////////////////////////////////////////////


	static int lastInfKey = -1;
	/**
	 * Raw line of lastInfKey, cached so repeated field lookups on one key skip the table.
	 */
	static String value;

	/**
	 * Sentinel for a missing integer field, and translateKeyCode's result for an ignored key code.
	 */
	static final int VALUE_NOT_SET = -999;
	static final char SEP = ',';
	
	/**
	 * Maps the Integer key to the whole trimmed line, key field included; non-null only during
	 * readBoxalInf, so the getParam methods fall back to false, VALUE_NOT_SET or null afterwards.
	 */
	static Hashtable infs;

	/**
	 * A field counts as true when present and non-empty. Field 0 is the key text, so
	 * getParamBool(k, 0) is true exactly when a line with key k was read: "68,40,90" gives true.
	 */
	static boolean getParamBool(int inf, int param) {
		if(infs == null)
			return false;
		
		String val = getParamString(inf, param);

		if(val != null)
			return !val.equals("");
		else
			return false;
	}

	/**
	 * Probes fields from 0 until one is missing, so the key field is counted too: for "228,5,6"
	 * the probes at 0, 1 and 2 succeed, 3 fails, and the result is 3.
	 */
	static int getParamCount(int inf) {
		int i=0;
		while(getParamString(inf, i++) != null);
		return i-1;
	}

	/**
	 * A non-numeric field makes Integer.valueOf throw; during readBoxalInf that exception ends the
	 * read with false.
	 */
	static int getParamInt(int inf, int param) {
		if(infs == null)
			return VALUE_NOT_SET;
		
		String val = getParamString(inf, param);
		if(val == null)
			return VALUE_NOT_SET;

		if(val.equals(""))
			return VALUE_NOT_SET;
		else
			return Integer.valueOf(val).intValue();
	}

	/**
	 * One-entry cache: a lookup miss resets lastInfKey to -1, so the next call queries the table
	 * again.
	 */
	static String getParamString(int inf, int param) {
		if(infs == null)
			return null;
		
		if(lastInfKey != inf) {
			value = (String)infs.get(new Integer(inf));
			if(value == null) {
				lastInfKey = -1;
				return null;
			}
			lastInfKey = inf;
		}

		return getParamString(value, param, SEP);
	}

	/**
	 * Field 0 is the text before the first separator and field n the text after the nth, trimmed;
	 * it returns null when s has fewer than param separators. For "41, -6:-21 ,x" and param 1,
	 * index1 is 2 and the result is "-6:-21"; for "5," it is "".
	 */
	static String getParamString(String s, int param, char sep) {

		int index1 = -1;
		int index2;

		for(int i=0; i<param; i++) {
			index1 = index1 + 1;
			index1 = s.indexOf(sep, index1);
			if(index1 == -1)
				return null;
		}

		// got start of String we want

		index2 = s.indexOf(sep, index1+1);
		if(index2 == -1) {
			return s.substring(index1+1).trim();
		}
		else {
			return s.substring(index1+1, index2).trim();
		}
	}
	
	/////////////////////////////////////////////////////////
	//
	// UTILITIES
	//
	/////////////////////////////////////////////////////////

	private static void GenericAudioDoTone(int pitch, int duration, int level)
	{
		// The lower bound is applied last, so it wins if the configured minimum exceeds the
		// maximum.
		if(pitch > iInfMaxPitch)
			pitch = iInfMaxPitch;
		
		if(pitch < iInfMinPitch)
			pitch = iInfMinPitch;

		// Durations are only raised to the minimum, never shortened.
		int duration2 = duration;
		if(duration < iInfMinDuration)
			duration2 = iInfMinDuration;	
		
		// Loudness is only capped, never raised.
		int vol = level;
		if(vol > iInfBeepVolume)
			vol = iInfBeepVolume;
		
		// Any failure of the tone call is swallowed, so a beep that cannot play is simply silent.
		try {
			Manager.playTone(pitch, duration2, vol);
		} catch (Exception e) {
		}
	}

	/**
	 * Steps the volume by 10 and clamps it to 0 through the cap: at 95 with cap 100, an increase
	 * gives 105, then 100.
	 */
	public static void addVolume(boolean add) {

		if (add)
			Boxal.volume += 10;
		else
			Boxal.volume -= 10;
		int maxVolume = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
		if (Boxal.volume > maxVolume) {
			Boxal.volume = maxVolume;
		}
		if (Boxal.volume < 0) {
			Boxal.volume = 0;
		}

		// With nothing started since the last stop, only the stored level changes; play applies it
		// later when bInfSetVolume is set.
		if(lastPlayed == -1)
			return;

		try {
			// In reload mode the file index must be mapped to its bank, because playerArray then
			// has two slots.
			int bank = lastPlayed;
			if(bInfSoundReload)
				bank = getSoundBank(lastPlayed);
			// A player may offer no volume control; that null and any exception leave the level
			// unchanged.
			VolumeControl vc = (VolumeControl)playerArray[bank].
			getControl("javax.microedition.media.control.VolumeControl");
			if (vc != null) {
				vc.setLevel(Boxal.volume);
			}
		}
		catch (Exception e) {
			// do nothing
		}

	}

	/////////////////////////////////////////////////////////
	//
	// SINGLETON
	//
	/////////////////////////////////////////////////////////

	public static Boxal getInstance() {
		if (_self == null) {
			_self = new Boxal();
		}
		return _self;
	}


	/////////////////////////////////////////////////////////
	//
	// ORIENTATION
	//
	/////////////////////////////////////////////////////////

	private static boolean reorientate = false;

	/**
	 * Returns true, after painting the whole canvas black with the prompt lines, while the canvas
	 * shape disagrees with the configured orientation; it returns false when rotation is disabled.
	 */
	public static boolean checkRotation(Canvas canvas, Graphics g) {

		if(bInfRotationEnabled) {

			// Width less than height counts as portrait, so a square canvas counts as landscape.
			int canvasPortrait = canvas.getWidth() < canvas.getHeight() ? 1 : 0;

			// If neither portrait nor landscape is configured, for example "any", neither branch
			// runs and reorientate keeps its previous value, initially false.
			if(canvasPortrait == 0 && bInfPortrait || canvasPortrait != 0 && bInfLandscape)
				reorientate = true;
			else if(canvasPortrait != 0 && bInfPortrait || canvasPortrait == 0 && bInfLandscape)
				reorientate = false;

			String[] msg = {
					"PLEASE REORIENTATE HANDSET SCREEN",
					"R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT",
					"BITTE RICHTE DISPLAY NEU AUS",
					"RIPOSIZIONA SCHERMO",
					"REORIENTA LA PANTALLA DEL M\u00d3VIL",
					"POR FAVOR REORIENTAR O ECR\u0102",
			};

			if(reorientate) {
				Font oldF = g.getFont();
				g.setFont(Font.getFont(0,0,8));
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				g.setColor(0xffffffff);
				// Centres the fixed 20-pixel line pitch vertically: six lines use 120 pixels, so
				// on a 320-pixel-high canvas the first line is at (320 - 120) >> 1 = 100.
				int y = (canvas.getHeight() - (msg.length*20)) >> 1;
				for(int i=0;i<msg.length;i++) {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so each line starts 7 pixels from
					// the left edge.
					g.drawString(msg[i], 7, y, 20);
					y += 20;
				}
				// Restores the caller's font so later drawing is unaffected.
				g.setFont(oldF);
			}
			return reorientate;
		}
		else
			return false;
	}

	/////////////////////////////////////////////////////////
	//
	// INPUTSTREAM
	//
	/////////////////////////////////////////////////////////

	public static InputStream getInputStream(String path) {
		// Uses the same stream source as readBoxalInf.
		return c2ma.android.J2MEProxy.getStream(path);
	}

	/////////////////////////////////////////////////////////
	//
	// KEYCODE TRANSLATION
	//
	/////////////////////////////////////////////////////////


	public static int getKeyCode(Canvas c, int key) {
		// key must be one of the KEY_ slot indices 0 to 18.
		if(returnKeyCodes == null)
			makeReturnKeycodes(c);
		// Forced keys or not, the code that translateKeyCode gives for the slot is reported.
		return returnKeyCodes[key];
	}

	/**
	 * Soft keys get the fixed constants, the five game actions get the device's codes from
	 * Canvas.getKeyCode, and the rest get the standard MIDP key codes.
	 */
	public static void makeReturnKeycodes(Canvas c) {
		returnKeyCodes = new int[] {
				KEY_SOFTLEFT, KEY_SOFTRIGHT, c.getKeyCode(Canvas.FIRE),
				c.getKeyCode(Canvas.UP), c.getKeyCode(Canvas.DOWN),
				c.getKeyCode(Canvas.LEFT), c.getKeyCode(Canvas.RIGHT),
				Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
				Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
				Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND
		};
	}

	/**
	 * Ignored codes give VALUE_NOT_SET. With forced keys, the incoming code is matched against
	 * every configured code of the 19 slots, and slots with no codes are skipped. A
	 * configured code of magnitude 21 or 22 also matches the opposite sign, so -21 matches both 21
	 * and -21. Unmatched codes pass through unchanged.
	 */
	public static int translateKeyCode(Canvas c, int keyCode) {

		// quick ignore
		if(ignoreKeyCodes != null) {
			// Checked before any mapping, so an ignored code never reaches forced translation.
			for(int i=0; i<ignoreKeyCodes.length; i++) {
				if(keyCode == ignoreKeyCodes[i])
					return VALUE_NOT_SET;
			}
		}

		if(bInfForceKeys) {

			if(returnKeyCodes == null)
				makeReturnKeycodes(c);

			// Slots are scanned in order and the first match wins, so a code configured for both
			// slot 2 and slot 5 always yields slot 2's return code.
			for(int i=0;i<returnKeyCodes.length;i++) {
				for(int j=0;keyCodes[i] != null && j<keyCodes[i].length;j++) {
					if(keyCodes[i][j] == keyCode)
						return returnKeyCodes[i];
					else if(Math.abs(keyCodes[i][j]) == 21 || Math.abs(keyCodes[i][j]) == 22)
						if(keyCodes[i][j] == -keyCode)
							return returnKeyCodes[i];
				}

			}
		}
		else {
			// Without forced keys only the two soft-key codes are rewritten.
			if(keyCode == -6)
				return KEY_SOFTLEFT;
			else if (keyCode == -7)
				return KEY_SOFTRIGHT;
		}
		return keyCode;
	}


	/////////////////////////////////////////////////////////
	//
	// SOUND ENDS
	//
	/////////////////////////////////////////////////////////

	public static int getPlaying() {
		// Scans from the highest index down, so in reload mode bank 1 (music) is reported before
		// bank 0, as the file index held in lastIndex; otherwise it returns the player index. It
		// returns -1 in beep mode, before initSound, or when nothing is started.
		int i;
		if(bInfBeepsOn)
			return -1;

		if (playerArray != null) {
			for (i = playerArray.length - 1; i >= 0; i--) {
				if (playerArray[i] != null) {
					if (playerArray[i].getState() == Player.STARTED) {
						return bInfSoundReload ? lastIndex[i] : i;
					}
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	/**
	 * Bank 0 holds sfx and bank 1 holds music. Without sfx every file uses bank 0.
	 */
	public static int getSoundBank(int file) {
		return (sfx == null || sfx[file]) ? 0 : 1;
	}

	/**
	 * In reload mode a file counts as playing only if its bank still holds it: for music file 3,
	 * lastIndex[1] must be 3 and playerArray[1] must be started.
	 */
	public static boolean isPlaying(int index) {
		if(bInfBeepsOn)
			return false;

		if(playerArray == null)
			return false;

		if(bInfSoundReload) {
			if(lastIndex[getSoundBank(index)] != index)
				return false;

			index = getSoundBank(index);
		}

		Player p = playerArray[index];
		if (p == null) {
			return false;
		} else {
			return p.getState() == Player.STARTED;
		}
	}

	/**
	 * True if any allocated player is in the STARTED state; always false in beep mode.
	 */
	public static boolean isAnyPlaying() {
		if(bInfBeepsOn)
			return false;

		if(playerArray == null)
			return false;

		for (int i = 0; i < playerArray.length; i++) {
			Player p = playerArray[i];
			if (p == null) {
				// do nothing
			} else {
				if (p.getState() == Player.STARTED) {
					return true;
				}
			}
		}
		return false;
	}


	/////////////////////////////////////////////////////////
	//
	// SOUND INIT
	//
	/////////////////////////////////////////////////////////

	public static void initSound(String files[], boolean mysfx[]) {
		try {
			// Starts at the cap, so the first play is at full allowed volume.
			if (iInfMaxVolume != VALUE_NOT_SET)
				volume = iInfMaxVolume;
			
			fileNames = files;
			sfx = mysfx;
			
			int i;
			// Example: "" becomes null and "music.mid" becomes "/music.mid"; then names of a
			// disabled category become null, so load and play skip them.
			for (i = 0; i < fileNames.length; i++) {
				if(fileNames[i] != null)
					if(fileNames[i].length() < 1)
						fileNames[i] = null;
				if(fileNames[i] != null)
					if (fileNames[i].charAt(0) != '/') {
						fileNames[i] = "/" + fileNames[i];
					}
				if(sfx != null) {
					if(!sfx[i] && !bInfMusicOn)
						fileNames[i] = null;
					if(sfx[i] && !bInfSFXOn)
						fileNames[i] = null;
				}
			}

			// In beep mode no players are built, playerArray stays null, and play falls back to
			// tones.
			if (!bInfBeepsOn) {	
				// find extension to replace with
				int index;
				mime = new String[fileNames.length];
				// Type 1 targets mid, 2 wav, 3 amr; any other value, VALUE_NOT_SET included, keeps
				// each file's own extension.
				int current = iInfSFXType - 1;

				for(i = 0; i < mime.length; i++) {
					if(fileNames[i] == null)
						continue;
					String lower = fileNames[i].toLowerCase();
					// Only the extension text is swapped, so "/hit.wav" with sound-effect type 3
					// becomes "/hit.amr" with "audio/amr"; music files keep their name and get the
					// MIME type of their own extension.
					for(int j = 0; j < ext.length / 2; j++) {
						// Matches the extension text at the end of the lowercased path.
						index = lower.endsWith(ext[j*2]) ? lower.length() - ext[j*2].length() : -1;
						if (index > -1) {
							if (sfx != null && sfx[i] && current >= 0 && current < 3 && bInfSFXOn) {
								fileNames[i] = fileNames[i].substring(0, index) + ext[current*2];
								mime[i] = ext[current*2+1];
							} else {
								mime[i] = ext[j*2+1];
							}
						}
					}
				}

				// Reload mode preloads nothing; each bank is loaded on its first play.
				if (bInfSoundReload) {
					// assume two banks only bgm and sfx
					playerArray = new Player[2];
				} else {
					// Otherwise every non-null name is loaded up front, one player per index.
					playerArray = new Player[fileNames.length];
					for (i = 0; i < playerArray.length; i++) {
						// pre-load sounds
						load(i);
					}
				}
			}
		} catch(Exception e) {
			// An exception here is printed, and the fields already assigned keep their values.
			System.out.println("sound error" + e.toString());
		}
	}

	/**
	 * Closes whatever player occupies the target slot before creating the new one, so in reload
	 * mode loading a file releases the previous file of that bank. A failure is printed and not
	 * rethrown.
	 */
	private static void load(int index) {
		if(!bInfBeepsOn) {
			int bank = index;
			if(bInfSoundReload)
				bank = getSoundBank(index);
			if (fileNames[index] != null) {
				try {
					if (playerArray[bank] != null)
						playerArray[bank].close();
					playerArray[bank] =
						AndroidTools.createPlayer(fileNames[index], mime[index]);
				} catch (java.lang.Throwable t) {
					System.out.println("unable to load " + fileNames[index] + 
							"mime " + mime[index]);
				}
			}
		}
	}

	/**
	 * Ignores negative indices. In beep mode the parity of the index picks one of two fixed tones;
	 * otherwise it checks the category, optionally stops first, loads in reload mode, then sets
	 * loops and starts the player.
	 */
	public static void play(int file, int loops) {
		
		try {
			if(file < 0)
				return;

			if(bInfBeepsOn){

				if((file%2)==1) {
					GenericAudioDoTone(40,200,80);
				}
				else {
					GenericAudioDoTone(50,120,70);
				}

				return;
			}

			if(playerArray == null)
				return;

			// Refuses music while music is off and sound effects while effects are off.
			if (sfx != null) {
				if(!(sfx[file] || bInfMusicOn))
					return;
				if(sfx[file] && !bInfSFXOn)
					return;
			}

			if (bInfSoundStopBefore) {
				// stop takes the file index and maps it to a bank itself in reload mode.
				stop(file);
			}

			int bank = file;
			// Example: music file 4 after file 2 finds lastIndex[1] = 2, so load(4) replaces bank
			// 1's player; replaying file 4 reloads only when bInfSoundReloadAll is set.
			if(bInfSoundReload) {
				bank = getSoundBank(file);
				if (lastIndex[bank] != file) {
					// needs loading
					load(file);
				} else if (bInfSoundReloadAll) {
					// reload on every play
					load(file);
				}
				// Recorded before the player is checked, so a failed load still marks the bank as
				// holding this file.
				lastIndex[bank] = file;
			}

			if (playerArray[bank] != null) {
				if (bInfSoundRealize) {
					playerArray[bank].realize();
				}
				if (bInfSoundPrefetch) {
					playerArray[bank].prefetch();
				}
				if (bInfSetVolume) {
					try {
						VolumeControl vc = (VolumeControl)playerArray[bank].
						getControl("javax.microedition.media.control.VolumeControl");
						if (vc != null) {
							vc.setLevel(volume);
						}
					}
					catch (Exception e) {
						// do nothing
					}
				}

				// Any exception or error from here to start is caught below and printed, so play
				// never throws.
				playerArray[bank].setLoopCount(loops);
				playerArray[bank].start();
				// Stores the file index, which addVolume maps to its bank.
				lastPlayed = file;
			}

		} 
		catch (Throwable e) { // catch exceptions and errors
			System.out.println("play error: " + e.toString());
		}
	}

	/**
	 * Clears lastPlayed whichever index is stopped. In reload mode i becomes a bank index and the
	 * bank is marked unloaded, so the next play of any file in it reloads.
	 */
	public static void stop(int i) {
		lastPlayed = -1;

		if(bInfBeepsOn)
			return;
		
		if(playerArray == null)
			return;

		if (bInfSoundReload) {
			// reset lastIndex
			i = getSoundBank(i);
			lastIndex[i] = -1;
		}
		Player p = playerArray[i];
		if (p != null) {
			// Drops the volume to 0 before stopping when volume setting is enabled.
			if (bInfSetVolume) {
				try {
					VolumeControl vc;
					vc = (VolumeControl)playerArray[i].
					getControl("javax.microedition.media.control.VolumeControl");
					if (vc != null) {
						vc.setLevel(0);
					}
				}
				catch (Exception e) {
					// do nothing
				}
			}

			try {
				p.stop();
				if (bInfSoundDeallocate) {
					p.deallocate();
				}
				// With reload-all the player is closed and the slot emptied, so play rebuilds it
				// through load.
				if (bInfSoundReload && bInfSoundReloadAll) {
					p.close();
					playerArray[i] = null;
					lastIndex[i] = -1;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Iterates file indices; in reload mode each maps to one of the two banks, so each bank may be
	 * stopped several times.
	 */
	public static void stopAll() {
		if (playerArray != null) {
			for (int i = 0; i < fileNames.length; i++) {
				stop(i);
			}
		}
	}

	/**
	 * Must run while infs is filled, as readBoxalInf arranges; with infs null every flag becomes
	 * false and every integer VALUE_NOT_SET.
	 */
	public static void processInfVariables() {
		
		System.out.println("processInfVariables");
		
		bInfCallSerially = getParamBool(INF_CALL_SERIALLY, 0);
		bInfFixedSleep  = getParamBool(INF_FIXED_SLEEP, 0);
		iInfFixedSleepLength  = getParamInt(INF_FIXED_SLEEP, 1);
		bInfNoSystemGC  = getParamBool(INF_NO_SYSTEM_GC, 0);
		bInfUseWatchdog  = getParamBool(INF_USE_WATCHDOG, 0);
		iInfWatchdogTimeout = getParamInt(INF_USE_WATCHDOG, 1);
		bInfIgnoreHideNotify = getParamBool(INF_IGNORE_HIDE_NOTIFY, 0);
		bInfInterruptViaStartApp  = getParamBool(INF_INTERRUPT_VIA_START_APP, 0);
		bInfForceSize   = getParamBool(INF_FORCE_SIZE, 0); 
		iInfForcedWidth  = getParamInt(INF_FORCE_SIZE, 1);     
		iInfForcedHeight  = getParamInt(INF_FORCE_SIZE, 2); 
		bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 0);
		iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 1);
		bInfPandQ= getParamBool(INF_P_AND_Q, 0);


		// Field j + 1 lists slot j's codes separated by ':': "41,-6,-7,-5:53" gives slot 0 [-6],
		// slot 1 [-7] and slot 2 [-5, 53]. Unparsable entries become VALUE_NOT_SET, and missing
		// fields leave the slot unchanged.
		bInfForceKeys= getParamBool(INF_FORCE_KEYS, 0);
		if(bInfForceKeys)  {
			for(int j = 0; j < keyCodes.length; j++) {
				String s = getParamString(INF_FORCE_KEYS, j + 1);
				if(s == null)
					continue;

				int c = 0;
				// Counts ':'-separated pieces; a field without a colon, even an empty one, counts
				// as one piece.
				while(getParamString(s, c, ':') != null)
					c++;	
				if(c > 0) {
					keyCodes[j] = new int[c];
					for(int k=0; k<keyCodes[j].length; k++) {
						String t = getParamString(s, k, ':');
						try {
							keyCodes[j][k] = Integer.parseInt(t);
						}
						catch(NumberFormatException e) {
							keyCodes[j][k] = VALUE_NOT_SET;
						}
					}
				}
			}
		}

		if(getParamBool(INF_IGNORE_KEYCODES, 0)) {
			// The count includes the key field, and the loop reads fields 1 to ignCount.
			int ignCount = getParamCount(INF_IGNORE_KEYCODES);
			ignoreKeyCodes = new int[ignCount];
			for(int i=0; i<ignCount; i++) {
				ignoreKeyCodes[i] = getParamInt(INF_IGNORE_KEYCODES, i+1);
			}
		}

		bInfNoTouch  = getParamBool(INF_NO_TOUCH, 0);
		bInfMMAPI  = getParamBool(INF_MMAPI, 0);
		bInfMusicOn  = getParamBool(INF_MUSIC_ON, 0);
		iInfMusicType  = getParamInt(INF_MUSIC_ON, 1);
		bInfSFXOn  = getParamBool(INF_SFX_ON, 0);  
		iInfSFXType  = getParamInt(INF_SFX_ON, 1);



		bInfBeepsOn  = getParamBool(INF_BEEPS_ON, 0);
		iInfMinPitch  = getParamInt(INF_BEEPS_ON, 1);
		iInfMaxPitch  = getParamInt(INF_BEEPS_ON, 2);
		iInfMinDuration  = getParamInt(INF_BEEPS_ON, 3);
		iInfBeepVolume  = getParamInt(INF_BEEPS_ON, 4); 


		bInfSoundThread  = getParamBool(INF_SOUND_THREAD, 0); 
		bInfSetVolume  = getParamBool(INF_SET_VOLUME, 0); 	
		iInfMaxVolume  = getParamInt(INF_SET_VOLUME, 1); 
		bInfSoundListener  = getParamBool(INF_SOUND_LISTENER, 0); 	
		bInfSoundPrefetch  = getParamBool(INF_SOUND_PREFETCH, 0); 	
		bInfSoundRealize  = getParamBool(INF_SOUND_REALIZE, 0); 
		bInfSoundDeallocate  = getParamBool(INF_SOUND_DEALLOCATE, 0); 
		bInfSoundReload  = getParamBool(INF_SOUND_RELOAD, 0); 
		bInfSoundReloadAll  = getParamBool(INF_SOUND_RELOAD_ALL, 0); 
		bInfSoundStopBefore  = getParamBool(INF_SOUND_STOP_BEFORE, 0); 
		bInfSoundLoopfix  = getParamBool(INF_SOUND_LOOP_FIX, 0); 

		bInfVibrationOff  = getParamBool(INF_VIBRATION, 0);
		bInfNavKeys  = getParamBool(INF_HAS_NAV_KEYS, 0); 
		bInfNumKeys  = getParamBool(INF_HAS_NUM_KEYS, 0);
		bInfCNK  = getParamBool(INF_HAS_CNK, 0);    
		bInfOkKey  = getParamBool(INF_HAS_OK_KEY, 0);

		bInfRotationEnabled  = getParamBool(INF_ORIENTATION, 0); 	
		// Field 1 is compared with the three orientation values, so at most one of these three
		// flags is true.
		bInfPortrait  = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_PORTRAIT;
		bInfLandscape  = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_LANDSCAPE;
		bInfAnyOrientation  = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_ANY;
		bInfDoubleBuffer  = getParamBool(INF_DOUBLE_BUFFER, 0);  
		bInfFillFullscreen  = getParamBool(INF_FILL_FULLSCREEN, 0); 
		bInfOneMusic  = getParamBool(INF_ONE_MUSIC, 0); 
		bInfCacheStrings  = getParamBool(INF_CACHE_STRINGS, 0); 
		bInfResCombineBuffer  = getParamBool(INF_RESCOMBINE_BUFFER, 0);
		bInfSimpleFrames  = getParamBool(INF_SIMPLE_FRAMES, 0);

	}
	
	/**
	 * Reads bytes as chars and splits on LF or the end of the file. Blank lines are skipped. A
	 * later line with the same key replaces the earlier one. Any key text that is not an
	 * int ends the read with false before the flags are processed.
	 */
	public static boolean readBoxalInf() {
		// The whole read, table building and flag processing included, runs inside this method;
		// infs is null again when it returns.
		InputStream is;
		StringBuffer b = new StringBuffer();
		char c;
		
		try {
			is = c2ma.android.J2MEProxy.getStream("/boxal.inf");
		}
		catch(Exception e) {
			System.out.println(e.toString());
			return false;
		}
		
		if(is == null) {
			System.out.println("no stream");
			return false;
		}

		try {
			b = new StringBuffer();
			infs = new Hashtable();

			// At end of file with text still buffered, a line feed is substituted so a last line
			// without a newline is parsed; the next read returns -1 with an empty buffer and ends
			// the loop.
			while (true) {
				int r = is.read();
				if (r == -1 && b.length() == 0)
					break; // end of file reached
				c = r == -1 ? (char)0x0A : (char) r;

				if (c == (char)0x0A) {
					// end of line reached, time to parse
					String s = b.toString().trim();

					// The key is the text before the first comma, or the whole line when there is
					// no comma; trim has already removed a trailing carriage return.
					int index = s.indexOf(',');
					if(index == -1)
						index = s.length();
					if(s.length() > 0) {
						int key = Integer.parseInt(s.substring(0,index));

						// 1. put line in Hashtable
						infs.put(new Integer(key), s);
					}
					b.delete(0, b.length());
				} else {
					b.append(c);
				}			
			}
			is.close();
			// Runs before the table is dropped, because every getParam lookup reads infs.
			processInfVariables();
			
			infs = null;
		} catch (Exception e) {
			System.out.println(e.toString());
			try {
				is.close();
			} catch (Exception ce) {
			}
			// Reached also when processInfVariables throws on a bad number, with the flags
			// assigned so far kept.
			return false;
		}
		
		return true;
	}

	
	/**
	 * Does nothing unless the P_AND_Q flag is set. Rewrites configured key codes in place between
	 * two pairs of values: true maps 81 to 65 and 113 to 97, false maps them back. Calling it
	 * twice with the same argument changes nothing more.
	 */
	public static void setFrenchSoftkeys(boolean french) {
		
		if(!bInfPandQ)
			return;
		
		if(keyCodes == null)
			return;
		
		for(int i=0; i<keyCodes.length; i++) {
			if(keyCodes[i] == null)
				continue;
			
			for(int j=0; j<keyCodes[i].length; j++) {
				if(french) {
					if(keyCodes[i][j] == 81)
						keyCodes[i][j] = 65;
					if(keyCodes[i][j] == 113)
						keyCodes[i][j] = 97;
				}
				else {
					if(keyCodes[i][j] == 65)
						keyCodes[i][j] = 81;
					if(keyCodes[i][j] == 97)
						keyCodes[i][j] = 113;
				}
			}
		}
		
	}
	
	////////////////////////////////////////////
	//
	// WATCHDOG
	//
	////////////////////////////////////////////
	
	public static boolean ignoreWatchDogFrame = false;
	/**
	 * Exempts the current frame: the next watchDogTick cannot fire, and that tick clears the flag.
	 */
	public static void ignoreWatchDog() {
		ignoreWatchDogFrame = true;
	}
	
	/**
	 * The first call only records the time. Later calls return true, and restart the measurement,
	 * when the gap exceeds the timeout: timeout 3000, last tick 10000, now 14000 gives 4000 and
	 * true. An exempted frame returns false.
	 */
	public static boolean watchDogTick() {
		if(!bInfUseWatchdog)
			return false;
		
		if(watchDogLastTick != 0) {
			
			watchDogTime = System.currentTimeMillis() - watchDogLastTick;
			
			if(watchDogTime > iInfWatchdogTimeout) {
				if(!ignoreWatchDogFrame) {
					watchDogLastTick = System.currentTimeMillis();
					return true;
				}
							
			}
		}
		watchDogLastTick = System.currentTimeMillis();	
		ignoreWatchDogFrame = false;
		
		return false;
	}
	
}
