/*
 * Loads device settings from a text file of comma-separated lines, each keyed by the integer
 * before its first comma, and drives sound playback, key translation, the orientation prompt and a
 * frame watchdog from them. readBoxalInf parses the file into the infs table, then
 * processInfVariables copies each line's fields into the static flags and the table is discarded.
 * The sound, key and watchdog methods read those flags, so readBoxalInf runs first for the
 * settings to take effect. initSound builds parallel file, MIME and player arrays that play, stop
 * and the query methods index. With sound reload on, those methods map each sound index to one of
 * two banks.
 */
package c2ma.android.zodiacquest.wvga;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/****************************************************************************

	Boxal - Reads the device settings from boxal.inf and handles
	sound playback, key translation, orientation and the watchdog

 ****************************************************************************/

public class Boxal {

	public static int iInfAlertOne;
	public static int iInfAlertTwo;
	/**
	 * Fifth field of the beeps line; GenericAudioDoTone caps each tone's volume at this value.
	 */
	public static int iInfBeepVolume;

	/**
	 * Each boolean below is set by processInfVariables and is true when its field exists and is
	 * non-empty. Field 0 is the line's own key, so a field-0 flag is true whenever the line is
	 * present.
	 */
	public static boolean bInfCallSerially;
	public static boolean bInfFixedSleep;
	/**
	 * Second field of the fixed-sleep line, or VALUE_NOT_SET when the field is absent or empty.
	 */
	public static int iInfFixedSleepLength;
	public static boolean bInfNoSystemGC;
	public static boolean bInfIgnoreHideNotify;
	public static boolean bInfInterruptViaStartApp;
	public static boolean bInfForceSize;
	public static int iInfForcedWidth;
	public static int iInfForcedHeight;
	public static boolean bInfUseAlternateSizeDetect;
	public static int iInfSizeDetectMethod;
	public static boolean bInfForceKeys;
	public static boolean bInfPandQ;
	public static boolean bInfNavKeys;
	public static boolean bInfNumKeys;
	public static boolean bInfCNK;
	public static boolean bInfOkKey;
	public static boolean bInfNoTouch;
	public static boolean bInfVibrationOff;
	public static boolean bInfMMAPI;
	public static boolean bInfMusicOn;
	public static int iInfMusicType;
	public static boolean bInfSFXOn;
	public static int iInfSFXType;
	public static boolean bInfBeepsOn;

	/**
	 * Second to fourth fields of the beeps line; they clamp the pitch and duration that
	 * GenericAudioDoTone passes to Manager.playTone.
	 */
	public static int iInfMinPitch;
	public static int iInfMaxPitch;
	public static int iInfMinDuration;
	public static boolean bInfSoundThread;
	public static boolean bInfSoundLoopfix;
	public static boolean bInfOneMusic;
	public static boolean bInfCacheStrings;
	public static boolean bInfResCombineBuffer;
	public static boolean bInfSimpleFrames;

	public static String sInfProjectDefines;

	// Watchdog values
	public static boolean bInfUseWatchdog;
	/**
	 * Compared in watchDogTick with the milliseconds elapsed between ticks.
	 */
	public static int iInfWatchdogTimeout;

	// Alternate orientation
	public static boolean bInfRotationEnabled;
	/**
	 * These three come from the orientation line's second field: 1 for portrait, 2 for landscape,
	 * 3 for any.
	 */
	public static boolean bInfPortrait;
	public static boolean bInfLandscape;
	public static boolean bInfAnyOrientation;

	// Can double buffer
	public static boolean bInfDoubleBuffer;

	// Fill fullscreen
	public static boolean bInfFillFullscreen;

	// Sound flags
	public static boolean bInfSetVolume;
	/**
	 * Second field of the set-volume line. When it is VALUE_NOT_SET, addVolume caps at 100 and
	 * initSound keeps the current volume.
	 */
	public static int iInfMaxVolume;
	public static boolean bInfSoundListener;
	public static boolean bInfSoundPrefetch;
	public static boolean bInfSoundRealize;
	public static boolean bInfSoundDeallocate;
	/**
	 * When set, only two players exist: bank 0 for effects and bank 1 for music. A sound is loaded
	 * into its bank when play is called.
	 */
	public static boolean bInfSoundReload;
	public static boolean bInfSoundReloadAll;
	public static boolean bInfSoundStopBefore;

	public static boolean bInfAlertsOn;

	/**
	 * fileNames, mime and sfx are parallel arrays indexed by sound number; sfx true marks an
	 * effect and false marks music. A null sfx puts every sound in bank 0 and skips the music and
	 * effects filters.
	 */
	private static String fileNames[];
	private static String mime[];
	private static boolean sfx[];
	public static Boxal _self;
	/**
	 * One player per sound, or two bank players when sound reload is on.
	 */
	private static Player playerArray[];
	/**
	 * Returned by getParamInt when a field is absent or empty, and used as the code for ignored or
	 * unparsable keys.
	 */
	static final int VALUE_NOT_SET = -999;

	/**
	 * Indices into keyCodes and returnKeyCodes.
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

	// For virtualised softkeys
	public final static int KEY_SOFTLEFT = 1000;
	/**
	 * translateKeyCode returns these in place of raw soft-key codes.
	 */
	public final static int KEY_SOFTRIGHT = 1001;

	/**
	 * One list of raw key codes per KEY_ index, filled from the forced-keys line. A null entry
	 * means no forced codes for that key.
	 */
	public static int[][] keyCodes = new int[19][];
	/**
	 * Raw codes that translateKeyCode turns into VALUE_NOT_SET.
	 */
	public static int[] ignoreKeyCodes = null;
	/**
	 * Built from the canvas on first use by getKeyCode or translateKeyCode.
	 */
	public static int[] returnKeyCodes = null;

	/**
	 * Line keys: each one is the integer that starts a line of the settings file.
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
	static final int INF_PROJECT_DEFINES = 200;
	static final int INF_HAS_NAV_KEYS = 201;
	static final int INF_HAS_NUM_KEYS = 202;
	static final int INF_HAS_CNK = 203;
	static final int INF_DOUBLE_BUFFER = 208;
	static final int INF_P_AND_Q = 245;
	static final int INF_FORCE_KEYS = 41;
	static final int INF_HAS_OK_KEY = 227;
	static final int INF_NO_QWERTY = 43;
	static final int INF_NO_TOUCH = 42;

	static final int INF_MMAPI = 60;
	static final int INF_MUSIC_ON = 61;
	static final int INF_SFX_ON = 63;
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
	static final int INF_CACHE_STRINGS = 262;
	static final int INF_RESCOMBINE_BUFFER = 266;

	static final int INF_VIBRATION = 102;

	static final int INF_ALERTS = 65;
	static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
	static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
	static final int INF_ALT_BUYMORE_LOGIC = 103;

	static final int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
	static final int INF_USE_MIDP_IMAGE = 111;
	static final int INF_FILE_CACHE_ALWAYS_ON = 115;
	static final int INF_NO_MIDP_IMAGES = 114;
	static final int INF_NO_RT_DEPACK = 113;

	static final int INF_SIMPLE_FRAMES	= 240;

	static final int INF_ONE_MUSIC = 253;

	static final int INF_FILL_FULLSCREEN = 225;

	static final int INF_DOUBLE_TAP = 101;

	static final int INF_IGNORE_KEYCODES = 228;

	static final int INF_ORIENTATION	= 131;
	/**
	 * Values of the orientation line's second field.
	 */
	static final int INF_ORIENTATION_PORTRAIT	= 1;
	static final int INF_ORIENTATION_LANDSCAPE	= 2;
	static final int INF_ORIENTATION_ANY			= 3;

	/**
	 * Pairs of extension and MIME type. initSound reads the extension at j*2 and its type at
	 * j*2+1, so the order of the pairs sets which type an effects setting selects.
	 */
	private static final String ext[] = {
			"mid", "audio/midi",
			"wav", "audio/x-wav",
			"amr", "audio/amr",
			"mp3", "audio/mpeg"
		};

	static final char SEP = ',';
	/**
	 * Maps each Integer key to its whole line. It is set only while readBoxalInf runs, so the
	 * getParam methods return their defaults afterwards.
	 */
	static Hashtable infs;
	/**
	 * One-entry cache: the key and line last looked up, so several fields of one line cost one
	 * table lookup.
	 */
	static int lastInfKey = -1;
	static String value;

	/*****************************************************
     *  Purpose:	To check if reorientation is required
     *  Entry:		Canvas and graphics to draw on
     *  Exit:		True if the handset must be reorientated
	 *****************************************************/
	public static boolean checkRotation(Canvas c, Graphics g)
	{
		int iOrientation, i, y;
		boolean bLandscape;
		Font oldFont;
		String sText[] = {	"PLEASE REORIENTATE HANDSET SCREEN",
							"RÉORIENTEZ L'ÉCRAN S'IL VOUS PLAÎT",
							"BITTE RICHTE DISPLAY NEU AUS",
							"RIPOSIZIONA SCHERMO",
							"REORIENTA LA PANTALLA DEL MÓVIL",
							"POR FAVOR REORIENTAR O ECR\u0102" };
		// Nothing is drawn and false is returned when rotation is disabled.
		if(bInfRotationEnabled == true)
		{
			// Check orientation values
			if(c.getWidth() < c.getHeight()) bLandscape = true;
			else bLandscape = false;

			// If wrong and there should be rotation,  reprompt
			if((bLandscape == false && bInfPortrait) || (bLandscape == true && bInfLandscape)) reorientate = true;
			else
			if((bLandscape == true && bInfPortrait) || (bLandscape == false && bInfLandscape)) reorientate = false;

			// If reorienting, show display message
			if(reorientate)
			{
				// Display message to reorientate handset
				oldFont = g.getFont();
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0);
				g.fillRect(0, 0, c.getWidth(), c.getHeight());

				g.setColor(0xffffffff);
				// Centres six 20-pixel rows; on a 480-pixel-high screen y = (480 - 120) >> 1 =
				// 180.
				y = (c.getHeight() - (sText.length * 20)) >> 1;

				for(i = 0;i < sText.length;i++)
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawString(sText[i], 7, y, 20);
					y += 20;
				}
				// The caller's font is restored so later drawing is unaffected.
				g.setFont(oldFont);
			}
			return reorientate;
		}
		else return false;
	}

	/**
	 * Clamps the tone to the beeps-line limits before playing it. The maximum pitch is applied
	 * before the minimum, so the minimum wins if the two overlap; with min 60 and max 100 a pitch
	 * of 40 becomes 60. Any exception from playTone is swallowed, so a failed tone is silent.
	 */
	private static void GenericAudioDoTone (int pitch,
                               int duration,
                               int volume)
	{

     if (pitch > iInfMaxPitch)
        pitch = iInfMaxPitch;
     if (pitch < iInfMinPitch)
        pitch = iInfMinPitch;

     if (duration < iInfMinDuration)
        duration = iInfMinDuration;

     if (volume > iInfBeepVolume)
        volume = iInfBeepVolume;

     try
     {
       Manager.playTone(pitch, duration, volume);
     }
     catch (Exception e)
     {
     }

	}

	/*****************************************************
     *  Purpose:	To change the volume in steps of 10
     *				and apply it to the last played sound
	 *****************************************************/
	public static void addVolume(boolean increase) {
		if (increase) {
			// Steps by 10 and then clamps to 0..max; at 95 with a max of 100 an increase gives
			// 105, clamped to 100.
			volume += 10;
		} else {
			volume -= 10;
		}
		int maxVolume = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
		if (volume > maxVolume) {
			volume = maxVolume;
		}
		if (volume < 0) {
			volume = 0;
		}
		// lastPlayed is -1 after any stop, so the new level is then only stored for the next play.
		if (lastPlayed != -1) {
			try {
				// With reload, lastPlayed holds a sound number, which is mapped to its bank slot
				// here.
				int index = bInfSoundReload ? getSoundBank(lastPlayed) : lastPlayed;
				VolumeControl vc = (VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
				if (vc != null) {
					vc.setLevel(volume);
				}
			} catch (Exception e) {
			}
		}
	}

	/*****************************************************
     *  Purpose:	To get input stream of specified file
	 *****************************************************/
	public static InputStream getInputStream(String sFileName)
	{
		// readBoxalInf checks this result for null before reading.
		return (c2ma.android.J2MEProxy.getStream(sFileName));
	}

	/*****************************************************
     *  Purpose:	Create Boxal object as singleton
     *  Entry:		Nothing
     *  Exit:		Object pointer
	 *****************************************************/
	public static Boxal getInstance() {
		// Created on first call; later calls return the same object.
		if (_self == null) {
			_self = new Boxal();
		}
		return _self;
	}

	/*****************************************************
     *  Purpose:	Query keys for given canvas
     *  Entry:		Canvas pointer
	 *				Requested key
     *  Exit:		Key number
	 *****************************************************/
	public static int getKeyCode(Canvas c, int iKey)
	{
		// Create return keycodes as necessary
		if(returnKeyCodes == null) makeReturnKeycodes(c);

		// Return translated keycode, forced keys or not
		return returnKeyCodes[iKey];
	}

	/**
	 * Example: for the line "61,1" field 0 is "61", so the result is true. For "61,,2" field 1 is
	 * empty, so the result for field 1 is false.
	 */
	static boolean getParamBool(int inf, int param) {
		boolean result = false;

		if (infs == null) {
			return false;
		}

		String token = getParamString(inf, param);
		if (token != null) {
			if (token.equals("") == false) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Counts fields including field 0, the key. The loop leaves i one past the first missing
	 * field, hence the minus one: "228,-1,-2" yields 3.
	 */
	static int getParamCount(int inf) {
		int i;
		i = 0;
		while (getParamString(inf, i++) != null) {
		}

		return i - 1;
	}

	static int getParamInt(int inf, int param) {
		int result = VALUE_NOT_SET;

		if (infs == null) {
			return VALUE_NOT_SET;
		}

		String token = getParamString(inf, param);
		if (token != null) {
			if (token.equals("")) {
				return VALUE_NOT_SET;
			}
			// A non-numeric field throws NumberFormatException. During readBoxalInf that fails the
			// whole load.
			result = Integer.valueOf(token).intValue();
		}

		return result;
	}

	static String getParamString(int inf, int param) {
		if (infs == null) {
			return null;
		}

		// The table is read only when a different key is asked for; otherwise the cached line is
		// reused.
		if (lastInfKey != inf) {
			value = (String) infs.get(new Integer(inf));
			if (value == null) {

				// A missing key clears the cache so the next lookup reads the table again.
				lastInfKey = -1;
				return null;
			}

			lastInfKey = inf;
		}
		return getParamString(value, param, SEP);
	}

	/**
	 * Skips param separators and returns the trimmed text up to the next one, or null when the
	 * line has too few fields. Example: "61, 1 ,2" with param 1 finds the comma at 2, ends at the
	 * comma at 6, and returns "1". Field 0 starts at position 0 because index begins at -1.
	 */
	static String getParamString(String line, int param, char separator) {
		// Advance to correct place in string
		int index = -1;
		for (int i = 0; i < param; i++) {
			index = line.indexOf(separator, index + 1);
			if (index == -1) {
				return null;
			}
		}
		int endIndex = line.indexOf(separator, index + 1);

		// Found parameter - return string
		if (endIndex == -1) {
			return line.substring(index + 1).trim();
		}
		else {
			return line.substring(index + 1, endIndex).trim();
		}
	}

	public static int getPlaying() {
		if (bInfBeepsOn) {
			return -1;
		} else if (playerArray != null) {
			// Scans from the highest slot down and reports the first started player.
			for (int i = playerArray.length - 1; i >= 0; i--) {
				Player rcvd = playerArray[i];
				if (rcvd != null && rcvd.getState() == Player.STARTED) {
					if (bInfSoundReload) {
						// In reload mode the slot is a bank, so the sound number loaded into it is
						// returned instead.
						return lastIndex[i];
					}
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public static int getSoundBank(final int index) {
		// Effects and a null sfx array use bank 0, and music uses bank 1.
		return (sfx == null || sfx[index]) ? 0 : 1;
	}

	public static void ignoreWatchDog() {
		// Makes the next watchDogTick skip one timeout report.
		ignoreWatchDogFrame = true;
	}

	public static void initSound(String filenames[], boolean isSFX[]) {
		// Playback starts at the configured maximum, or keeps the current level when the volume
		// entry is absent.
		if (iInfMaxVolume != VALUE_NOT_SET) {
			volume = iInfMaxVolume;
		}
		try {
			// The caller's arrays are kept by reference, so the renames and nulls below are
			// written into the caller's filenames array.
			fileNames = filenames;
			sfx = isSFX;
			for (int i = 0; i < fileNames.length; i++) {
				// Empty names become null, and others get a leading '/', so "music.mid" becomes
				// "/music.mid".
				if (fileNames[i] != null && fileNames[i].length() < 1) {
					fileNames[i] = null;
				}

				if (fileNames[i] != null && fileNames[i].charAt(0) != '/') {
					fileNames[i] = '/' + fileNames[i];
				}

				// Music is dropped when music is off, and effects are dropped when effects are
				// off. A null name is never loaded or played.
				if (sfx != null) {
					if (!sfx[i] && !bInfMusicOn) {
						fileNames[i] = null;
					}
					if (sfx[i] && !bInfSFXOn) {
						fileNames[i] = null;
					}
				}
			}

			if (!bInfBeepsOn) {
				mime = new String[fileNames.length];

				int sfxType = iInfSFXType;
				// Setting 1, 2 or 3 selects the extension pairs mid, wav and amr. Any other value,
				// including VALUE_NOT_SET, fails the range check below and leaves the file's own
				// type.
				sfxType -= 1;

				for (int i = 0; i < mime.length; i++) {
					if (fileNames[i] != null) {
						String lc = fileNames[i].toLowerCase();
						// The extension is matched at the end of the lowercased name.
						for (int j = 0; j < ext.length / 2; j++) {
							// k is where the matched extension starts. For "/hit.wav" with setting
							// 3 it is 5, so the file becomes "/hit." + "amr" with type audio/amr.
							int k = lc.endsWith(ext[j * 2]) ? lc.length() - ext[j * 2].length() : -1;
							if (k > -1) {
								if (sfx != null && sfx[i] && sfxType >= 0 && sfxType < 3 && bInfSFXOn) {
									fileNames[i] = fileNames[i].substring(0, k) + ext[sfxType * 2];
									mime[i] = ext[sfxType * 2 + 1];
								} else {
									mime[i] = ext[j * 2 + 1];
								}
							}
						}
					}
				}

				if (bInfSoundReload) {
					// Reload mode creates two empty banks that play fills on demand; otherwise
					// every sound is loaded now.
					playerArray = new Player[2];
				} else {
					playerArray = new Player[fileNames.length];
					for (int i = 0; i < playerArray.length; i++) {
						load(i);
					}
				}
			}
		} catch (Exception t) {
			// Any failure is printed, and the arrays assigned up to that point stay in place.
			System.out.println("sound error" + t.toString());
		}
	}

	public static boolean isAnyPlaying() {
		if (bInfBeepsOn) {
			return false;
		} else if (playerArray != null) {
			for (int i = 0; i < playerArray.length; i++) {
				Player rcvd = playerArray[i];
				if (rcvd != null && rcvd.getState() == Player.STARTED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static boolean isPlaying(int index) {
		if (bInfBeepsOn) {
			return false;
		} else if (playerArray == null) {
			return false;
		} else {
			if (bInfSoundReload) {
				// A bank answers only for the sound it currently holds.
				if (lastIndex[getSoundBank(index)] != index) {
					return false;
				}
				index = getSoundBank(index);
			}
			Player rcvd = playerArray[index];
			if (rcvd == null) {
				return false;
			}
			return rcvd.getState() == Player.STARTED;
		}
	}

	private static void load(int index) {
		if (bInfBeepsOn == false) {
			// With reload, the player goes into the sound's bank rather than its own slot.
			int slot = index;
			if (bInfSoundReload) {
				slot = getSoundBank(index);
			}
			if (fileNames[index] != null) {
				try {
					InputStream is = getInputStream(fileNames[index]);
					playerArray[slot] = Manager.createPlayer(is, mime[index]);
				} catch (Throwable t) {
					System.out.println("unable to load " + fileNames[index] + "mime "+mime[index]);
				}
			}
		}
	}

	public static void makeReturnKeycodes(Canvas c) {
		// Ordered by the KEY_ indices. Soft keys map to the virtual codes, and digits, star and
		// pound use the standard MIDP codes 48-57, 42 and 35.
		returnKeyCodes = new int[] { KEY_SOFTLEFT,	// KEY_LSK			0
				KEY_SOFTRIGHT,	// KEY_RSK			1
				c.getKeyCode(Canvas.FIRE),	// KEY_FIRE         2
				c.getKeyCode(Canvas.UP),	// KEY_UP           3
				c.getKeyCode(Canvas.DOWN),	// KEY_DOWN         4
				c.getKeyCode(Canvas.LEFT),	// KEY_LEFT         5
				c.getKeyCode(Canvas.RIGHT),	// KEY_RIGHT        6
				49,	// 1                7
				50,	// 2                8
				51,	// 3                9
				52,	// 4                10
				53,	// 5                11
				54,	// 6                12
				55,	// 7                13
				56,	// 8                14
				57,	// 9                15
				48,	// 0                16
				42,	// *                17
				35	// #                18
		};
	}

	public static void play(int index, int loops) {
		if (index >= 0) {
			try {
				if (bInfBeepsOn) {
					// Beep mode ignores the files: odd indices play a 40/200/80 tone and even ones
					// a 50/120/70 tone, both then clamped.
					if (index % 2 == 1) {
						GenericAudioDoTone(40, 200, 80);
					}
					else {
						GenericAudioDoTone(50, 120, 70);
					}
				} else if (playerArray != null) {
					// The same music and effects filter as initSound, checked again because the
					// flags may differ from the file list.
					if (sfx == null || ((sfx[index] || bInfMusicOn) && (sfx[index] == false || bInfSFXOn))) {
						// backup keeps the sound number while index becomes the bank slot.
						int backup = index;

						if (bInfSoundStopBefore) {
							// stop clears the bank's lastIndex, so with reload on, stop-before
							// makes every play reload its file.
							stop(index);
						}

						if (bInfSoundReload) {
							index = getSoundBank(index);
							// The bank is closed and refilled when it holds another sound or when
							// reload-all is set.
							if (lastIndex[index] != backup || bInfSoundReloadAll) {
								if (playerArray[index] != null) {
									playerArray[index].close();
									playerArray[index] = null;
								}
								load(backup);
							}
							lastIndex[index] = backup;
						}

						if (playerArray[index] != null) {
							if (bInfSoundRealize) {
								playerArray[index].realize();
							}
							if (bInfSoundPrefetch) {
								playerArray[index].prefetch();
							}
							if (bInfSetVolume) {
								try {
									VolumeControl vc = (VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
									if (vc != null) {
										vc.setLevel(volume);
									}
								} catch (Exception e) {
								}
							}

							// Under MMAPI, -1 loops forever and 1 plays once.
							playerArray[index].setLoopCount(loops);

							playerArray[index].start();
							// Set only after a successful start, so addVolume targets a sound that
							// actually started.
							lastPlayed = backup;
						}
					}
				}
			} catch (Throwable t) {
				System.out.println("play error: " + t.toString());
			}
		}
	}

	public static void processInfVariables() {
		System.out.println("processInfVariables");

     	bInfCallSerially = getParamBool(INF_CALL_SERIALLY, 0);

		bInfFixedSleep = getParamBool(INF_FIXED_SLEEP, 0);
     	iInfFixedSleepLength = getParamInt(INF_FIXED_SLEEP, 1);

		bInfNoSystemGC = getParamBool(INF_NO_SYSTEM_GC, 0);

		bInfUseWatchdog = getParamBool(INF_USE_WATCHDOG, 0);
	    iInfWatchdogTimeout = getParamInt(INF_USE_WATCHDOG, 1);

		bInfIgnoreHideNotify = getParamBool(INF_IGNORE_HIDE_NOTIFY, 0);
		bInfInterruptViaStartApp = getParamBool(INF_INTERRUPT_VIA_START_APP, 0);

     // =============================================== Display
        bInfForceSize = getParamBool(INF_FORCE_SIZE, 0);
        iInfForcedWidth = getParamInt(INF_FORCE_SIZE, 1);
        iInfForcedHeight = getParamInt(INF_FORCE_SIZE, 2);
        bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 0);
     	iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 1);

     // =============================================== Key codes
		bInfPandQ = getParamBool(INF_P_AND_Q, 0);

		// Forced key codes, one ':' separated list per key
    	bInfForceKeys = getParamBool(INF_FORCE_KEYS, 0);
		// Field i+1 of the forced-keys line holds the ':'-separated raw codes for KEY_ index i.
		// For example, "41,-6:21,-7" gives keyCodes[0] = {-6, 21} and keyCodes[1] = {-7}.
		if(bInfForceKeys)
			for(int i = 0;i < keyCodes.length;i++)
			{
				String conversion = getParamString(INF_FORCE_KEYS, i + 1);
				if(conversion != null)
				{
					int count = 0;
					while(getParamString(conversion, count, ':') != null) count++;
					if(count > 0)
					{
						keyCodes[i] = new int[count];
						for(int j = 0;j < keyCodes[i].length;j++)
						{
							String sTmpKey = getParamString(conversion, j, ':');
							try
							{
 								keyCodes[i][j] = Integer.parseInt(sTmpKey);
							}
							catch(NumberFormatException nfe)
							{
								// An empty or non-numeric code is stored as -999; "" still counts
								// as one entry, so it also becomes -999.
								keyCodes[i][j] = -999;
							}
						}
					}
				}
			}

		// Key to ignore
		if(getParamBool(INF_IGNORE_KEYCODES, 0))
		{
			int count = getParamCount(INF_IGNORE_KEYCODES);
			ignoreKeyCodes = new int[count];
			for(int i = 0;i < count;i++) ignoreKeyCodes[i] = getParamInt(INF_IGNORE_KEYCODES, i + 1);
		}

		bInfNoTouch = getParamBool(INF_NO_TOUCH, 0);

     // =============================================== Sound
		bInfMMAPI = getParamBool(INF_MMAPI, 0);
		bInfMusicOn = getParamBool(INF_MUSIC_ON, 0);
		iInfMusicType = getParamInt(INF_MUSIC_ON, 1);
		bInfSFXOn = getParamBool(INF_SFX_ON, 0);
		iInfSFXType = getParamInt(INF_SFX_ON, 1);

		bInfBeepsOn = getParamBool(INF_BEEPS_ON, 0);
		iInfMinPitch = getParamInt(INF_BEEPS_ON, 1);
		iInfMaxPitch = getParamInt(INF_BEEPS_ON, 2);
		iInfMinDuration = getParamInt(INF_BEEPS_ON, 3);
		iInfBeepVolume = getParamInt(INF_BEEPS_ON, 4);
        bInfSoundThread = getParamBool(INF_SOUND_THREAD, 0);
        bInfSetVolume = getParamBool(INF_SET_VOLUME, 0);
     	iInfMaxVolume = getParamInt(INF_SET_VOLUME, 1);
        bInfSoundListener = getParamBool(INF_SOUND_LISTENER, 0);
        bInfSoundPrefetch = getParamBool(INF_SOUND_PREFETCH, 0);
        bInfSoundRealize = getParamBool(INF_SOUND_REALIZE, 0);
        bInfSoundDeallocate = getParamBool(INF_SOUND_DEALLOCATE, 0);
        bInfSoundReload = getParamBool(INF_SOUND_RELOAD, 0);
        bInfSoundReloadAll = getParamBool(INF_SOUND_RELOAD_ALL, 0);
        bInfSoundStopBefore = getParamBool(INF_SOUND_STOP_BEFORE, 0);
        bInfSoundLoopfix = getParamBool(INF_SOUND_LOOP_FIX, 0);

     // =============================================== Vibration
		bInfVibrationOff = getParamBool(INF_VIBRATION, 0);

     // =============================================== Pick up on or off MIDP keys
		bInfNavKeys = getParamBool(INF_HAS_NAV_KEYS, 0);
		bInfNumKeys = getParamBool(INF_HAS_NUM_KEYS, 0);
		bInfCNK = getParamBool(INF_HAS_CNK, 0);
		bInfOkKey = getParamBool(INF_HAS_OK_KEY, 0);

     // =============================================== Orientation of the screen
		bInfRotationEnabled = getParamBool(INF_ORIENTATION, 0);
		// All three are false when the field is absent, since VALUE_NOT_SET matches none of them.
		bInfPortrait = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_PORTRAIT;
		bInfLandscape = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_LANDSCAPE;
		bInfAnyOrientation = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_ANY;

     // =============================================== Can double buffer
		bInfDoubleBuffer = getParamBool(INF_DOUBLE_BUFFER, 0);

     // =============================================== Fill fullscreen
		bInfFillFullscreen = getParamBool(INF_FILL_FULLSCREEN, 0);

		// =============================================== One music
		bInfOneMusic = getParamBool(INF_ONE_MUSIC, 0);

		// =============================================== Cache strings
		bInfCacheStrings = getParamBool(INF_CACHE_STRINGS, 0);

		// =============================================== Resource combination buffer
		bInfResCombineBuffer = getParamBool(INF_RESCOMBINE_BUFFER, 0);

		// =============================================== Simple frames
		bInfSimpleFrames = getParamBool(INF_SIMPLE_FRAMES, 0);
	}

    /*---------------------------------------------------------------------*
     ** Purpose:		To read boxal.inf as a series of lines
     ** Entry:		Nothing
     ** Exit:		Returns true if the values of boxal.inf were loaded
     **---------------------------------------------------------------------*/
	public static boolean readBoxalInf() {
    	// Try to open boxal.inf
		try {
			InputStream ios = c2ma.android.J2MEProxy.getStream("/boxal.inf");
			if (ios == null) {
				System.out.println("no stream");
				return false;
			}
			try {
				StringBuffer stb = new StringBuffer( );
				infs = new Hashtable();

				// Store each line under the number before its first separator
				while(true) {
					// Bytes are read one at a time and each becomes one char, with no charset
					// decoding.
					int next = ios.read();
					if(next == -1 && stb.length() == 0) {
						break;
					}

					// End of file with text still buffered is treated as a newline, so a last line
					// without '\n' is still stored.
					char character = next == -1 ? '\n' : (char)next;
					// A line ends at its '\n' or at the end of the file.
					if (character == '\n') {
						String line = stb.toString();

						int endIndex = line.indexOf(SEP);
						if (endIndex == -1) {
							// With no comma the key is the whole line, less the trailing '\r' of a
							// CRLF line.
							endIndex = line.endsWith("\r") ? line.length() - 1 : line.length();
						}
						// Each line is stored under the number before its first comma, so every
						// line must start with an integer. A blank line is skipped. A non-numeric
						// key throws here, and the whole load fails and returns false.
						if (line.trim().length() > 0) {
							// A later line with the same key replaces the earlier one. A line with
							// a comma keeps any trailing '\r', which getParamString's trim removes
							// from the last field.
							infs.put(new Integer(Integer.parseInt(line.substring(0, endIndex))), line);
						}

						stb.delete(0, stb.length());
					}
					else {
						stb.append(character);
					}
				}
				ios.close();

				// Flags are read while the table is filled, then the table is dropped.
				processInfVariables();
				infs = null;
			} catch (Exception e) {
				System.out.println(e.toString());
				ios.close();
		    	return false;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Only when the P-and-Q setting is on, forced codes for 'Q' and 'q' become 'A' and 'a' for
	 * French, and the reverse otherwise. For example, code 81 becomes 65.
	 */
	public static void setFrenchSoftkeys(boolean isFrench) {
		if (bInfPandQ) {
			if (keyCodes != null) {
				for (int i = 0; i < keyCodes.length; i++) {
					if (keyCodes[i] != null) {
						for (int j = 0; j < keyCodes[i].length; j++) {
							if (isFrench) {
								if (keyCodes[i][j] == 'Q') {
									keyCodes[i][j] = 'A';
								}
								if (keyCodes[i][j] == 'q') {
									keyCodes[i][j] = 'a';
								}
							} else {
								if (keyCodes[i][j] == 'A') {
									keyCodes[i][j] = 'Q';
								}
								if (keyCodes[i][j] == 'a') {
									keyCodes[i][j] = 'q';
								}
							}
						}
					}
				}
			}
		}
	}

	public static void stop(int index) {
		// Cleared whatever index is stopped, so addVolume then only stores the level.
		lastPlayed = -1;
		if (bInfBeepsOn == false && playerArray != null) {
			if (bInfSoundReload) {
				index = getSoundBank(index);
				// The bank is marked empty so the next play of any sound reloads it.
				lastIndex[index] = -1;
			}

			if (playerArray[index] != null) {
				// The level is zeroed before stopping; play sets it again only when the set-volume
				// setting is on.
				if (bInfSetVolume) {
					try {
						VolumeControl vc = (VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
						if (vc != null) {
							vc.setLevel(0);
						}
					} catch (Exception e) {
					}
				}
				try {
					playerArray[index].stop();
					if (bInfSoundDeallocate) {
						playerArray[index].deallocate();
					}
					if (bInfSoundReload) {
						if (bInfSoundReloadAll) {
							playerArray[index].close();
							playerArray[index] = null;
							lastIndex[index] = -1;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public static void stopAll() {
		if (playerArray != null) {
			// Walks the sound numbers, so in reload mode each bank may be stopped more than once.
			for (int i = 0; i < fileNames.length; i++) {
				stop(i);
			}
		}
	}

	public static int translateKeyCode(Canvas c, int keyCode) {
		if(ignoreKeyCodes != null)
		{
			for(int i = 0;i < ignoreKeyCodes.length;i++)
				if(keyCode == ignoreKeyCodes[i])
				{
					// Listed codes are dropped first, before any forced mapping.
					keyCode = -999; // ignored key
					return keyCode;
				}
		}

		if(bInfForceKeys)
		{
			// Create return keycodes as necessary
			if(returnKeyCodes == null) makeReturnKeycodes(c);

			int i, j;
			// Null keyCodes entries are skipped. A listed code of ±21 or ±22 also matches
			// the key code of opposite sign. On a match the key's index is turned into its return
			// code.
			for (i = 0;i < returnKeyCodes.length;i++)
				for(j = 0;keyCodes[i] != null && j < keyCodes[i].length;j++)
					if((keyCodes[i][j] == keyCode) || (((Math.abs(keyCodes[i][j])) == 21 || (Math.abs(keyCodes[i][j])) == 22) && (keyCodes[i][j] == -keyCode)))
					{
						keyCode = returnKeyCodes[i];
						return keyCode;
					}
		}
		else
		{
			// Without forced keys, only the raw soft-key codes -6 and -7 are rewritten.
			if (keyCode == -6) keyCode = KEY_SOFTLEFT;
			else if (keyCode == -7) keyCode = KEY_SOFTRIGHT;
		}
		return keyCode;
	}

	/*****************************************************
	 *	Purpose:	Check whether the time since the last tick
	 *				exceeded the watchdog timeout
	 *****************************************************/
	public static boolean watchDogTick() {
		if (bInfUseWatchdog) {
			// The first tick only records the time. Example: with a 3000 ms timeout, ticks at
			// 10000 and 14000 give a gap of 4000, so true is returned.
			if (watchDogLastTick != 0) {
				watchDogTime = System.currentTimeMillis() - watchDogLastTick;
				if (watchDogTime > iInfWatchdogTimeout) {
					if (ignoreWatchDogFrame == false) {
						watchDogLastTick = System.currentTimeMillis();
						return true;
					}
				}
			}
			// An ignored long gap falls through to here, so ignoreWatchDog covers exactly one
			// tick.
			watchDogLastTick = System.currentTimeMillis();
			ignoreWatchDogFrame = false;
		}

		return false;
	}

	/**
	 * Sound number held by each bank, or -1 when the bank is empty or stopped.
	 */
	private static int lastIndex[] = { -1, -1 };
	/**
	 * Kept within 0..max by addVolume, and applied by play and addVolume.
	 */
	private static int volume = 100;
	private static int lastPlayed = -1;

	/**
	 * Zero means no tick recorded yet.
	 */
	private static long watchDogLastTick = 0;
	public static long watchDogTime = 0;
	public static boolean ignoreWatchDogFrame = false;
	/**
	 * Kept between calls, so an "any" orientation repeats the last decision.
	 */
	private static boolean reorientate = false;
}
