/*
 * Loads per-device settings from the /boxal.inf resource into public static flags, then uses them
 * to drive sound playback, key-code translation, a frame watchdog and an orientation prompt.
 * readBoxalInf stores each line of the file under its leading number. processInfVariables then
 * copies values out through the getParam helpers, and the table is dropped afterwards. Sound state
 * (file names, MIME types, players, volume, last played index) is shared by initSound, play, stop,
 * load and addVolume; initSound reads the sound flags, so it needs the settings read first. Key
 * handling maps raw device codes onto the 19 KEY_ indices and back to codes the canvas reports.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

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
	 * Indices 0 to 18 into keyCodes, returnKeyCodes and getKeyCode; their order matches the
	 * entries built by makeReturnKeycodes.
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
	 * Codes used for the left and right soft keys; translateKeyCode maps raw -6 and -7 to these
	 * when keys are not forced.
	 */
	public static final int KEY_SOFTLEFT = 1000;
	public static final int KEY_SOFTRIGHT = 1001;
	
	/**
	 * Lines of boxal.inf keyed by their leading number. Each value is the whole trimmed line with
	 * its key, so position 0 is the key itself. Set back to null after a successful read.
	 */
	static Hashtable infs;
	
	/**
	 * Filled by processInfVariables. A boolean read at position 0 is true when its line is
	 * present; an int is -999 (VALUE_NOT_SET) when its line or position is missing or empty.
	 */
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
	public static boolean bInfForceKeys;
	public static boolean bInfNoTouch;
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
	public static boolean bInfVibrationOff;
	public static boolean bInfNavKeys;
	public static boolean bInfNumKeys;
	public static boolean bInfCNK;
	public static boolean bInfOkKey;
	public static boolean bInfRotationEnabled;
	public static boolean bInfPortrait;
	public static boolean bInfLandscape;
	public static boolean bInfAnyOrientation;
	public static boolean bInfDoubleBuffer;
	public static boolean bInfFillFullscreen;
	public static boolean bInfOneMusic;
	public static boolean bInfCacheStrings;
	public static boolean bInfResCombineBuffer;
	public static boolean bInfSimpleFrames;
	public static boolean bInfPandQ;
	
	public static boolean bInfAlertsOn;
	public static int iInfAlertOne;
	public static int iInfAlertTwo;
	
	/**
	 * Part numbers, the leading number of a boxal.inf line. One part is often read at several
	 * positions: part 11 gives the watchdog flag at 0 and its timeout at 1.
	 */
	static final int INF_CALL_SERIALLY = 1;
	static final int INF_FIXED_SLEEP = 2;
	static final int INF_NO_SYSTEM_GC = 3;
	static final int INF_USE_WATCHDOG = 11;
	static final int INF_IGNORE_HIDE_NOTIFY = 12;
	static final int INF_INTERRUPT_VIA_START_APP = 13;
	static final int INF_FORCE_SIZE = 21;
	static final int INF_FORCE_NO_FLIPPING_CODE = 22;
	static final int INF_FORCE_USE_ALTERNATE_SIZE_DETECT  = 23;
	static final int INF_FORCE_KEYS = 41;
	static final int INF_NO_TOUCH = 42;
	static final int INF_NO_QWERTY = 43;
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
	
	static final int INF_DOUBLE_TAP = 101;
	static final int INF_VIBRATION = 102;
	static final int INF_HAS_NAV_KEYS = 201;
	static final int INF_HAS_NUM_KEYS = 202;
	static final int INF_HAS_CNK = 203;
	static final int INF_HAS_OK_KEY = 227;
	static final int INF_IGNORE_KEYCODES = 228;
	static final int INF_ORIENTATION = 131;
	/**
	 * Values compared with position 1 of the orientation part.
	 */
	static final int INF_ORIENTATION_PORTRAIT = 1;
	static final int INF_ORIENTATION_LANDSCAPE = 2;
	static final int INF_ORIENTATION_ANY = 3;
	static final int INF_ALERTS = 65;
	
	static final int INF_DOUBLE_BUFFER = 208;
	
	static final int INF_FILL_FULLSCREEN = 225;

	static final int INF_ONE_MUSIC = 253;
	
	static final int INF_CACHE_STRINGS = 262;
	static final int INF_RESCOMBINE_BUFFER = 266;
	
	static final int INF_P_AND_Q = 245;
	static final int INF_SIMPLE_FRAMES = 240;
	
	static final int INF_NO_RT_DEPACK = 113;
	static final int INF_NO_MIDP_IMAGES = 114;
	static final int INF_FILE_CACHE_ALWAYS_ON = 115;
	
	static final int INF_USE_MIDP_IMAGE = 111;
	static final int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
	
	static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
	static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
	
	static final int INF_PROJECT_DEFINES = 200;
	
	static final int INF_ALT_BUYMORE_LOGIC = 103;

	public static String sInfProjectDefines;
	
	/**
	 * Cache for getParamString: the part last looked up and its line, so consecutive reads of one
	 * part skip the table lookup.
	 */
	static int lastInfKey = -1;
	static String value;
	
	/**
	 * Per key index, the raw codes forced by part 41; a row stays null when no code is given for
	 * it.
	 */
	public static int[][] keyCodes = new int[19][];
	/**
	 * Raw codes that translateKeyCode turns into VALUE_NOT_SET.
	 */
	public static int[] ignoreKeyCodes = null;
	/**
	 * Built lazily by makeReturnKeycodes: the code reported for each key index.
	 */
	public static int[] returnKeyCodes = null;

	/**
	 * Sound tables indexed by sound number and filled by initSound; sfx marks effects (bank 0)
	 * against music (bank 1).
	 */
	private static String[] fileNames;
	private static String[] mime;
	private static boolean[] sfx;
	/**
	 * In reload mode, the sound index currently loaded in each bank, or -1.
	 */
	private static int lastIndex[] = {-1,-1};
	/**
	 * One player per sound, or two (one per bank) when bInfSoundReload is set.
	 */
	private static Player[] playerArray;
	/**
	 * Level passed to VolumeControl, kept between 0 and the maximum by addVolume.
	 */
	private static int volume = 100;
	/**
	 * Sound index of the last start, cleared by stop; addVolume pushes changes only to this sound.
	 */
	private static int lastPlayed = -1;
	
	static final int VALUE_NOT_SET = -999;
	
	/**
	 * Pairs of extension and MIME type. initSound picks a pair by position, so sound types 1 to 3
	 * select mid, wav and amr.
	 */
	private static final String[] ext = {"mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "mp3", "audio/mpeg"};

	static final char SEP = ',';
	public static Boxal _self;
	/**
	 * Lazily creates the shared instance; every other member is static.
	 */
	public static Boxal getInstance(){
		if (_self==null){
			_self = new Boxal();
		}
		return _self;
	}

	public static void ignoreWatchDog(){
		//makes the watchdog ignore the next frame
		ignoreWatchDogFrame = true;
	}
	
	/**
	 * Return the length of time between one watchdog tick and the next
	 * in milliseconds.
	 */
	private static long watchDogLastTick = 0;
	/**
	 * Milliseconds measured between the last two ticks, updated by watchDogTick.
	 */
	public static long watchDogTime = 0;
	public static boolean ignoreWatchDogFrame = false;
	
	/**
	 * Returns true when more than iInfWatchdogTimeout ms passed since the previous tick and the
	 * frame was not marked by ignoreWatchDog. The first call only records the time. An ignored
	 * overdue frame resets the clock and clears the mark, so the next frame is timed afresh.
	 * Example: timeout 3000 with ticks at 1000 and 4500 gives watchDogTime 3500 and true. Always
	 * false when the watchdog flag is off.
	 */
	public static boolean watchDogTick(){
		if (bInfUseWatchdog){
			
			if (watchDogLastTick != 0){
				watchDogTime = System.currentTimeMillis()-watchDogLastTick;
				if (watchDogTime > iInfWatchdogTimeout){
					if (!ignoreWatchDogFrame){
						// Restarts timing so the next overrun is measured from this report.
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
	 * Soft keys keep the fixed 1000/1001 codes, navigation keys use the canvas's own codes for the
	 * game actions, and digits, star and pound use their character codes, all in KEY_ order.
	 */
	public static void makeReturnKeycodes(Canvas c){
		returnKeyCodes = new int[] {
		KEY_SOFTLEFT, 
		KEY_SOFTRIGHT, 
		c.getKeyCode(Canvas.FIRE), 
		c.getKeyCode(Canvas.UP), 
		c.getKeyCode(Canvas.DOWN),
		c.getKeyCode(Canvas.LEFT), 
		c.getKeyCode(Canvas.RIGHT),
		'1','2','3','4','5','6','7','8','9','0','*','#' };
	}
	
	/**
	 * Clamps the request to the limits from part 68. Pitch goes into min..max, and the min check
	 * runs last, so it wins if the limits cross. Duration becomes at least the minimum, and volume
	 * no more than the beep volume. Tone failures are ignored.
	 */
	private static void GenericAudioDoTone(int iNote, int iTime, int iVolume) {
		if (iNote > iInfMaxPitch)
			iNote = iInfMaxPitch;
		if (iNote < iInfMinPitch)
			iNote = iInfMinPitch;

		if (iTime < iInfMinDuration)
			iTime = iInfMinDuration;

		if (iVolume > iInfBeepVolume)
			iVolume = iInfBeepVolume;

		try {
			Manager.playTone(iNote, iTime, iVolume);
		} catch (Exception e) {  }

	}

	/**
	 * Names are turned into absolute resource paths and disabled banks are nulled. MIME types are
	 * then chosen, and unless reload mode is on, every sound is loaded up front. When sfx is
	 * given, it needs an entry per file. In beep mode no players are made, so play falls back to
	 * tones.
	 */
	public static void initSound(String files[], boolean[] sfx) {
		// Without a maximum in part 74, the start volume stays 100.
		if(iInfMaxVolume != VALUE_NOT_SET) volume = iInfMaxVolume;
		try {
			fileNames = files;
			Boxal.sfx = sfx;

			for(int c=0;c<fileNames.length;c++) {
				if(fileNames[c]!=null) {
					if(fileNames[c].length() < 1) fileNames[c] = null; //length check
				}

				if(fileNames[c] != null) {
					// Resources are read by absolute path, so 'hit.wav' becomes '/hit.wav'.
					if(fileNames[c].charAt(0) != '/')
						fileNames[c] = "/".concat(fileNames[c]);
				}

				if(Boxal.sfx != null) {
					// A sound whose bank is disabled gets no name, so it is never loaded.
					if(!Boxal.sfx[c] && !bInfMusicOn) fileNames[c] = null;
					if(Boxal.sfx[c] && !bInfSFXOn) fileNames[c] = null;
				}
			}

			if(!bInfBeepsOn) {
				mime = new String[fileNames.length];
				// Part 63 position 1 is 1-based. When it is missing, -999 gives an out-of-range
				// type and effects keep their own format.
				int sfxType = iInfSFXType-1;
				for(int c=0;c<mime.length;c++){
					if(fileNames[c]!=null){
						String sound = fileNames[c].toLowerCase();

						// The extension matches at the end of the lowercased name.
						for(int i=0;i<ext.length/2;i++) {
							int index = sound.endsWith(ext[i*2]) ? sound.length()-ext[i*2].length() : -1;
							if(index>-1) {
								// Example: '/hit.wav' as an effect with sfx type 1 becomes
								// '/hit.mid' with MIME audio/midi. Music and out-of-range types
								// keep the MIME of their own extension; a name with none of the
								// four extensions keeps a null MIME.
								if(Boxal.sfx!=null && Boxal.sfx[c] && sfxType>=0 && sfxType<3 && bInfSFXOn)
								{
									fileNames[c] = fileNames[c].substring(0,index)+ext[sfxType*2];
									mime[c] = ext[sfxType*2+1];
								}else{
									mime[c] = ext[i*2+1];
								}
							}
						}
					}
				}
				
				// Without reload, slot j holds sound j, loaded now; a failed load leaves the slot
				// null and that sound silent.
				if(!bInfSoundReload) {
					playerArray = new Player[fileNames.length];
					for(int j=0;j<playerArray.length;j++) {
						load(j);
					}
				} else {
					// one player per sound bank (sfx and music), loaded on demand
					playerArray = new Player[2];
				}
			}
		} catch(Exception e) {
			// A failure leaves the tables only as far as they were filled.
			System.out.println("sound error"+e.toString());

		}

	}

	/**
	 * Bank 0 is sound effects and bank 1 is music. Without sfx every sound uses bank 0.
	 */
	public static int getSoundBank(int i) {
		return (sfx==null || sfx[i])?0:1;
	}

	/**
	 * In reload mode a sound counts as playing only if it is the one last loaded into its bank and
	 * that bank's player is started.
	 */
	public static boolean isPlaying(int index) {
		if(bInfBeepsOn) return false;
		if(playerArray == null) return false;
		if(bInfSoundReload) {
			if(lastIndex[getSoundBank(index)] != index) return false;
			index = getSoundBank(index);
		}
		if(playerArray[index] == null) return false;
		else {
			return playerArray[index].getState() == Player.STARTED;
		}
	}

	/** get the index of the sound playing or -1 */
	public static int getPlaying(){
		if(bInfBeepsOn)return -1;
		if(playerArray==null) return -1;
		int count = playerArray.length;
		// Scans from the highest slot down, so in reload mode a started music bank is reported
		// before effects. There the bank number is turned back into its sound index through
		// lastIndex.
		for (int n=count-1; n>=0; n--){
			if (playerArray[n] != null){
				if (playerArray[n].getState() == Player.STARTED){
					return bInfSoundReload?lastIndex[n]:n;
				}
			}
		}
		return -1;
	}

	/**
	 * True if any player slot is started; false in beep mode or before initSound builds the
	 * players.
	 */
	public static boolean isAnyPlaying() {
		if(bInfBeepsOn) return false;
		if(playerArray == null) return false;
		for(int c=0;c<playerArray.length;c++) {
			if(playerArray[c]!=null) {
				if(playerArray[c].getState() == Player.STARTED) return true;
			}
		}

		return false;
	}

	/**
	 * Starts a sound with the given loop count, passed to Player.setLoopCount, where -1 loops
	 * indefinitely. In beep mode only a short tone plays, and odd indices get a lower, longer tone
	 * than even ones. Any error, including a bad index, is caught and printed.
	 */
	public static void play(int index, int loop) {
		try {
			if (index >= 0){
				if(bInfBeepsOn) {
					if(index%2==1) {
						GenericAudioDoTone(40, 200, 80);
					} else {
						GenericAudioDoTone(50, 120, 70);
					}
					return;
				}

				if(playerArray == null) return;

				// Plays when there is no sfx table, when a music sound has music on, or when an
				// effect has sfx on.
				if (sfx == null || ((sfx[index] || bInfMusicOn) && (!sfx[index] || bInfSFXOn))) {
					if(bInfSoundStopBefore) {
						stop(index);
					}

					int played = index;
					// The bank's player is reloaded only when a different sound was last loaded
					// there, or every time with reload-all. index then becomes the bank slot.
					if(bInfSoundReload) {
						int i = getSoundBank(index);
						if(lastIndex[i] != index || bInfSoundReloadAll) {
							load(index);
						}
						lastIndex[i] = index;
						index = i;
					}

					if(playerArray[index] == null) {
						
						return;
					}

					// Optional realize and prefetch before start, per parts 78 and 77.
					if(bInfSoundRealize) playerArray[index].realize();
					if(bInfSoundPrefetch) playerArray[index].prefetch();

					if(bInfSetVolume) { //note the volume values are set on the stop call just in case this call fails for sure
						try {
							VolumeControl vc = (VolumeControl) playerArray[index].getControl("javax.microedition.media.control.VolumeControl");
							if(vc!=null) {
								vc.setLevel(volume);
							}
						} catch(Exception e) {}
					}

					playerArray[index].setLoopCount(loop);
					playerArray[index].start();
					// lastPlayed holds the sound index, which addVolume maps to its bank in reload mode.
					lastPlayed = played;
				}
			}
		} catch(Throwable t) {System.out.println("play error: " + t.toString());}
	}

	/**
	 * Clears lastPlayed first, so addVolume stops adjusting, even in beep mode. In reload mode i
	 * becomes its bank and the bank forgets its sound, so the next play reloads it. With part 74
	 * set, volume drops to 0 before stopping and play restores it. With reload-all the player is
	 * also closed and the slot emptied.
	 */
	public static void stop(int i) {
		lastPlayed = -1;
		
		if(bInfBeepsOn) return;
		if(playerArray == null) return;

		if(bInfSoundReload){
			i = getSoundBank(i);
			lastIndex[i] = -1;
		}
		if(playerArray[i] == null) return;

		if(bInfSetVolume) { //note the volume values are set on the start call just in case this call fails for sure
			try {
				VolumeControl vc = (VolumeControl) playerArray[i].getControl("javax.microedition.media.control.VolumeControl");
				if(vc!=null) {
					vc.setLevel(0);
				}
			} catch(Exception e) {}
		}

		try {
			playerArray[i].stop();

			if(bInfSoundDeallocate) playerArray[i].deallocate();

			if(bInfSoundReload && bInfSoundReloadAll) {
				playerArray[i].close();
				playerArray[i] = null;
				lastIndex[i] = -1;
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Stops every sound index. In reload mode several indices map to the same bank, so a bank may
	 * be stopped more than once.
	 */
	public static void stopAll() {
		if(playerArray == null) return;
		for(int c=0;c<fileNames.length;c++) {
			stop(c);
		}
	}

	/**
	 * Creates a player for the sound and puts it in its slot: its own index, or its bank in reload
	 * mode. The old player is closed only after the new one is created, so a failed load keeps the
	 * previous player in the slot. Null names are skipped.
	 */
	private static void load(int index) {
		if(bInfBeepsOn) return;

		int i = 0;
		if(bInfSoundReload) {
			i = getSoundBank(index);
		} else {
			i = index;
		}

		if(fileNames[index] != null) {
			try {
				InputStream is = getInputStream(fileNames[index]);
				Player p = Manager.createPlayer(is, mime[index]);
				if(playerArray[i] != null) playerArray[i].close();
				playerArray[i] = p;
			} catch(Throwable e) {
				System.out.println("unable to load " + fileNames[index] + "mime " + mime[index]);
			}
		}
	}

	/**
	 * Moves volume by 10 and clamps it to 0..max, where max is 100 without part 74. Example: 95
	 * raised with max 100 gives 100. The level is pushed at once to the last played sound's
	 * player, whatever the set-volume flag. With nothing playing it is only stored.
	 */
	public static void addVolume(boolean add) {
		if(add) {
			volume+=10;
		} else {
			volume-=10;
		}

		int max = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
		if(volume > max) volume = max;
		if(volume < 0) volume = 0;
		
		if(lastPlayed == -1) return;
		int i = lastPlayed;
		try {
			if(bInfSoundReload) {i = getSoundBank(i);}

			VolumeControl vc = (VolumeControl) playerArray[i ].getControl("javax.microedition.media.control.VolumeControl");
			if(vc!=null) {
				vc.setLevel(volume);
			}
		} catch(Exception e) {}
	}

	/**
	 * Reads /boxal.inf one byte at a time, each byte taken as a char, and splits it into lines
	 * before calling processInfVariables. Returns true only if the file was both read and
	 * processed. A non-numeric key or int value throws NumberFormatException, which is printed,
	 * and false is returned.
	 */
	public static boolean readBoxalInf() {
		try {
			InputStream is =getInputStream("/boxal.inf");
		
			if (is==null){
				System.out.println("no stream");
				return false;
			}
			try{
				StringBuffer build = new StringBuffer();
				infs = new Hashtable();
				int iChar;
				while(true) {
					iChar = is.read();
					// At end of file a non-empty last line is flushed as if a newline followed.
					// The next read sees -1 again with an empty buffer and ends the loop.
					if(iChar == -1) {
						if(build.toString().trim().length() == 0) break;
						iChar = '\n';
					}
					// '\n' or the end of the file ends a line. A later
					// line with the same part number replaces an earlier one.
					if((char)iChar == '\n') {
						String s = build.toString().trim();
						build.delete(0, build.length());

						int start = s.indexOf(SEP);
						// With no comma, the whole trimmed line is the key, so "11\r" yields 11.
						// An empty line is skipped.
						if(start == -1) start = s.length();
						
						// The stored line keeps its key: '11,3000' is stored under 11 as
						// '11,3000', so position 1 reads 3000.
						if(s.length() > 0) infs.put(new Integer(Integer.parseInt(s.substring(0, start))),  s);
					} else {
						build.append((char)iChar);
					}
				}
				is.close();
				processInfVariables();
				// The table is only needed while the flags are copied out.
				infs = null;
				return true;
			}catch (Exception e){
				System.out.println(e.toString());
				try { is.close(); } catch (Exception e3) {}
			}
			
		}catch (Exception e2){
			System.out.println(e2.toString());
		}
		
		return false;
	}

	/**
	 * Copies every known part into the public flags. Position 0 is the key, so each boolean there
	 * means the line exists, and ints come from later positions. Example: '21,480,800' sets
	 * bInfForceSize true, width 480 and height 800.
	 */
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
		bInfForceSize = getParamBool(INF_FORCE_SIZE, 0);
		iInfForcedWidth = getParamInt(INF_FORCE_SIZE, 1);
		iInfForcedHeight = getParamInt(INF_FORCE_SIZE, 2);
		bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 0);
		iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 1);
		bInfPandQ = getParamBool(INF_P_AND_Q, 0);
		bInfForceKeys = getParamBool(INF_FORCE_KEYS, 0);
		// Part 41 position c+1 holds the codes for key index c, separated by ':'. Example:
		// '41,-6,-7,-5:53' gives keyCodes[0]={-6}, [1]={-7} and [2]={-5,53}. Rows past the listed
		// positions keep their previous value.
		if(bInfForceKeys) {
			for(int c=0;c<keyCodes.length;c++) {
				String keyDef = getParamString(INF_FORCE_KEYS, c+1);

				if(keyDef != null) {
					// Counts one entry more than the number of colons; an empty entry counts as
					// one and is stored as VALUE_NOT_SET.
					int k=0;
					while(true) {
						String s = getParamString(keyDef, k, ':');
						if(s == null) break;
						k++;
					}

					if(k>0) {
						keyCodes[c] = new int[k];
						for(int i=0;i<keyCodes[c].length;i++) {
							String snum = getParamString(keyDef, i, ':');
							try {
								keyCodes[c][i] = Integer.parseInt(snum);
							} catch(NumberFormatException e) {
								keyCodes[c][i] = VALUE_NOT_SET;
							}
						}
					}
				}
			}
		}
		
		if(getParamBool(INF_IGNORE_KEYCODES, 0)) {
			// getParamCount includes position 0, so '228,-10,-11' gives count 3. That makes
			// ignoreKeyCodes {-10,-11,-999}, since the last read is past the end and yields -999.
			int count = getParamCount(INF_IGNORE_KEYCODES);
			ignoreKeyCodes = new int[count];
			for(int c=0;c<ignoreKeyCodes.length;c++) {
				ignoreKeyCodes[c] = getParamInt(INF_IGNORE_KEYCODES, c+1);
			}
		}
		bInfNoTouch = getParamBool(INF_NO_TOUCH, 0);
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
		bInfVibrationOff = getParamBool(INF_VIBRATION, 0);
		bInfNavKeys = getParamBool(INF_HAS_NAV_KEYS, 0);
		bInfNumKeys = getParamBool(INF_HAS_NUM_KEYS, 0);
		bInfCNK = getParamBool(INF_HAS_CNK, 0);
		bInfOkKey = getParamBool(INF_HAS_OK_KEY, 0);
		// Position 0 only says the line exists. Position 1 picks portrait (1), landscape (2) or
		// any (3), so at most one of the three flags is set.
		bInfRotationEnabled = getParamBool(INF_ORIENTATION, 0);
		bInfPortrait = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_PORTRAIT;
		bInfLandscape = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_LANDSCAPE;
		bInfAnyOrientation = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_ANY;
		bInfDoubleBuffer = getParamBool(INF_DOUBLE_BUFFER, 0);
		bInfFillFullscreen = getParamBool(INF_FILL_FULLSCREEN, 0);
		bInfOneMusic = getParamBool(INF_ONE_MUSIC, 0);
		
		bInfCacheStrings = getParamBool(INF_CACHE_STRINGS, 0);
		bInfResCombineBuffer = getParamBool(INF_RESCOMBINE_BUFFER, 0);
		bInfSimpleFrames = getParamBool(INF_SIMPLE_FRAMES, 0);
	}

	/**
	 * Only acts when part 245 is set. Each call rewrites keyCodes in place: with what true, q/Q
	 * codes become a/A; with false, every a/A code becomes q/Q.
	 */
	public static void setFrenchSoftkeys(boolean what) {
		// swap the Q and A keys for French keyboard layouts
		if(Boxal.bInfPandQ && Boxal.keyCodes!=null){
			for(int c=0;c<Boxal.keyCodes.length;c++) {
				if(Boxal.keyCodes[c] == null) continue;
				for(int d=0;d<Boxal.keyCodes[c].length;d++) {
					if(what) {
						if(Boxal.keyCodes[c][d] == 'q') Boxal.keyCodes[c][d] = 'a';
						if(Boxal.keyCodes[c][d] == 'Q') Boxal.keyCodes[c][d] = 'A';
					} else {
						if(Boxal.keyCodes[c][d] == 'a') Boxal.keyCodes[c][d] = 'q';
						if(Boxal.keyCodes[c][d] == 'A') Boxal.keyCodes[c][d] = 'Q';
					}
				}
			}
		}

	}

	
	/**
	 * 
	 * @param part
	 * @param pos zero based index
	 * @return true if the string within the inf section and index is not null and not an
	 * empty string. Returns false if section/index is not valid
	 */
	static boolean getParamBool(int part, int pos) {
		// Position 0 is the key text, so getParamBool(part, 0) is true exactly when the part's
		// line exists.
		if (infs==null) return false;
		String v = getParamString(part, pos);
		if (v!=null){
			return !(v.equals(""));
		}
		return false;
	}

	
	
	/**
	 * 
	 * @param part
	 * @return how many ',' seperated values for that inf section
	 */
	static int getParamCount(int part) {
		// Counts positions from 0, key included, until one is missing: '228,-10,-11' gives 3, and
		// an absent part gives 0.
		int count = 0;
		while (true) {
			String s = getParamString(part, count);
			count++;
			if (s==null){
				return count-1;
			}
		
		}

	}

	static int getParamInt(int part, int pos) {
		// -999 equals VALUE_NOT_SET. A non-numeric value throws NumberFormatException to the
		// caller.
		if (infs==null) return -999;
		String value = getParamString(part, pos);
		if (value!=null){
			if (value.equals("")){
				return -999;
			}
			return Integer.valueOf(value).intValue();
		}
		return -999;
	}

	/**
	 * Gets the value from the pos position after the part of the inf file. 
	 * Performs a few optimisations so the value of part is cached to speed up 
	 * multiple requests in a row
	 * 
	 * @param part - inf section 
	 * @param pos - index in comma seperated section
	 * 
	 * @return null if the pos is not found
	 */
	static String getParamString(int part, int pos) {
		if (infs==null) return null;
		// A missed lookup resets the cache, so the previous line is not reused for the next part.
		if (lastInfKey != part) {
			value = (String) infs.get(Integer.valueOf(part));
			if (value == null) {
				lastInfKey = -1;
				return null;
			}
			lastInfKey = part;
		} 
		return getParamString(value,pos,SEP);
	}

	/**
	 * Gets the string after pos number of comma seperator
	 * @param src A comma separated list of values
	 * @param pos how many comma's to skip
	 * @return the string after pos number of comma's or null if the comma index is not found
	 */
	static String getParamString(String src, int pos, char seperator) {
		// start ends on the pos-th separator, or -1 for pos 0, and the result is the trimmed text
		// up to the next one. Example: '41,-6,-7' with pos 2 skips the commas at 2 and 5 and
		// returns '-7'. Pos 3 returns null, and pos 0 returns '41'.
		int start = -1;
		for (int n = 0; n < pos; n++) {
			start++;
			start = src.indexOf(seperator, start);
			if (start == -1) {
				return null;
			}
		}
		
		int end = src.indexOf(seperator, start+1);
		if (end == -1) {
			return src.substring(start+1).trim();
		}
		return src.substring(start+1, end).trim();
	}

	/**
	 * When part 131 is present, paints a full-screen black panel with the prompt in white and
	 * returns true while the screen shape is wrong for the required orientation. Width less than
	 * height counts as portrait. With the 'any' setting the previous result is kept. Returns false
	 * when part 131 is absent.
	 */
	public static boolean checkRotation(Canvas c, Graphics g) {

		if (bInfRotationEnabled) {

			boolean right = c.getWidth() < c.getHeight();

			if ((!right && bInfPortrait) || (right && bInfLandscape)) {
				reorientate = true;
			} else if ((right && bInfPortrait) || (!right && bInfLandscape)) {
				reorientate = false;
			}

			String[] lines = {"PLEASE REORIENTATE HANDSET SCREEN", "R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT",
					"BITTE RICHTE DISPLAY NEU AUS", "RIPOSIZIONA SCHERMO", "REORIENTA LA PANTALLA DEL M\u00d3VIL",
					"POR FAVOR REORIENTAR O ECR\u0102"};
			if(reorientate) {
				Font f = g.getFont();
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0);
				g.fillRect(0,0,c.getWidth(),c.getHeight());
				// setColor ignores the high byte, so this is white.
				g.setColor(0xffffffff);

				// Centres the 20-pixel lines: six lines on a 480-high canvas start at (480-120)/2
				// = 180.
				int y = (c.getHeight()-(lines.length*20))>>1;
				
				for(int i=0;i<lines.length;i++) {
					g.drawString(lines[i],7,y,Graphics.LEFT|Graphics.TOP);
					y+=20;
				}
				// Restores the caller's font; the colour is left white.
				g.setFont(f);
			}
			return reorientate;
		}
		return false;
	}
	
	/**
	 * Kept between calls so the 'any' orientation setting repeats the last decision.
	 */
	private static boolean reorientate = false;
	/**
	 * Resources, including boxal.inf and the sounds, are opened through this method.
	 */
	public static InputStream getInputStream(String filename) {
		return c2ma.android.J2MEProxy.getStream(filename);
	}
	
	public static int getKeyCode(Canvas c,int k){
		// Builds the table on first use, which is why a canvas is needed; an index outside 0..18
		// throws ArrayIndexOutOfBoundsException.
		if (returnKeyCodes == null) makeReturnKeycodes(c);
		// k is a key index from 0 to 18. Forced keys or not, the code that translateKeyCode gives
		// for it is returned.
		return returnKeyCodes[k];
	}
	/**
	 * Turns a raw device key code into the code the game compares against getKeyCode. Ignored
	 * codes give VALUE_NOT_SET. With forced keys, a listed code gives its key's canvas code and
	 * any other code passes through. Otherwise only the raw soft keys -6 and -7 are renamed.
	 */
	public static int translateKeyCode(Canvas c, int k) {
		if(ignoreKeyCodes != null) {
			for(int i=0;i<ignoreKeyCodes.length;i++) {
				if(k == ignoreKeyCodes[i]) {
					return VALUE_NOT_SET;
				}
			}
		}

		if(bInfForceKeys) {
			if(returnKeyCodes == null) makeReturnKeycodes(c);

			// When keys are forced, all 19 rows are scanned and rows that are not set are
			// skipped. A match returns the code the canvas itself reports for that key.
			for(int i=0;i<returnKeyCodes.length;i++) {
				for(int j=0;keyCodes[i] != null && j<keyCodes[i].length;j++) {
					// key codes 21 and 22 also match when reported with the opposite sign
					if(keyCodes[i][j] == k || ((Math.abs(keyCodes[i][j]) == 21 || Math.abs(keyCodes[i][j]) == 22) && keyCodes[i][j] == -k)) {
						// Example: with keyCodes[2]={-5,53}, k 53 returns the canvas code for
						// FIRE. Rows are checked in KEY_ order, so the first row listing a code
						// wins.
						return returnKeyCodes[i];
					}
				}
			}
		}
		else 
		{

			// -6 and -7 become KEY_SOFTLEFT and KEY_SOFTRIGHT, the same values getKeyCode gives
			// for indices 0 and 1.
			if (k == -6) k = 1000;
			else if (k == -7) k = 1001;
		}
		return k;
	}
}
