/*
 * Reads the "/boxal.inf" settings once into static flags, then uses those flags to run key
 * translation, MMAPI sound playback or tone beeps, an orientation warning screen and a frame
 * watchdog. readBoxalInf parses each line into a map keyed by the integer before its first comma,
 * and processInfVariables copies the fields into the bInf/iInf statics before the map is dropped.
 * readBoxalInf must therefore run before any other call reads those statics. initSound must run
 * before play, stop or the volume and state queries; until then they return early or do nothing.
 * All state is static and shared through the class, with a lazily created instance that holds no
 * fields.
 */
package c2ma.android.zodiacquest.hvga;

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
     * Sentinel returned by getParamInt for a missing or empty field and stored for forced key
     * codes that fail to parse; translateKeyCode returns the same -999 literal for ignored keys.
     */
    static final int VALUE_NOT_SET = -999;
    /**
     * Each INF_ value is the integer written before the first comma of a settings line, so each
     * one selects one line of the file.
     */
    static final int INF_CALL_SERIALLY = 1;
    static final int INF_FIXED_SLEEP = 2;
    static final int INF_NO_SYSTEM_GC = 3;
    static final int INF_USE_WATCHDOG = 11;
    static final int INF_IGNORE_HIDE_NOTIFY = 12;
    static final int INF_INTERRUPT_VIA_START_APP = 13;
    static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
    static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
    static final int INF_ALT_BUYMORE_LOGIC = 103;
    static final int INF_FORCE_SIZE = 21;
    static final int INF_FORCE_NO_FLIPPING_CODE = 22;
    static final int INF_FORCE_USE_ALTERNATE_SIZE_DETECT = 23;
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
    static final int INF_ALERTS = 65;
    static final int INF_VIBRATION = 102;
    static final int INF_DOUBLE_TAP = 101;
    static final int INF_HAS_NAV_KEYS = 201;
    static final int INF_HAS_NUM_KEYS = 202;
    static final int INF_HAS_CNK = 203;
    static final int INF_HAS_OK_KEY = 227;
    static final int INF_ORIENTATION = 131;
    /**
     * Not keys but values compared with field 1 of the INF_ORIENTATION line.
     */
    static final int INF_ORIENTATION_PORTRAIT = 1;
    static final int INF_ORIENTATION_LANDSCAPE = 2;
    static final int INF_ORIENTATION_ANY = 3;
    static final int INF_DOUBLE_BUFFER = 208;
    static final int INF_P_AND_Q = 245;
    static final int INF_ONE_MUSIC = 253;
    static final int INF_FILE_CACHE_ALWAYS_ON = 115;
    static final int INF_USE_MIDP_IMAGE = 111;
    static final int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
    static final int INF_NO_MIDP_IMAGES = 114;
    static final int INF_NO_RT_DEPACK = 113;
    static final int INF_CACHE_STRINGS = 262;
    static final int INF_FILL_FULLSCREEN = 225;
    static final int INF_PROJECT_DEFINES = 200;
    static final int INF_RESCOMBINE_BUFFER = 266;
    static final int INF_SIMPLE_FRAMES = 240;
    static final int INF_IGNORE_KEYCODES = 228;
    static final char SEP = ',';
    /**
     * Indices 0 to 18 into both returnKeyCodes and the rows of keyCodes, so their order must match
     * makeReturnKeycodes and the field order of the INF_FORCE_KEYS line.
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
     * Codes that translateKeyCode hands back for the two soft keys; makeReturnKeycodes puts them
     * at KEY_LSK and KEY_RSK.
     */
    public static final int KEY_SOFTLEFT = 1000;
    public static final int KEY_SOFTRIGHT = 1001;
    public static Boxal _self = null;
    /**
     * The bInf fields come from field 0 of their line, which is the key text itself, so each is
     * true exactly when its line is present. The iInf fields come from later fields and hold
     * VALUE_NOT_SET when a field is missing or empty.
     */
    public static boolean bInfCallSerially;
    public static boolean bInfFixedSleep;
    public static int iInfFixedSleepLength;
    public static boolean bInfNoSystemGC;
    public static boolean bInfUseWatchdog;
    public static int iInfWatchdogTimeout;
    public static boolean bInfIgnoreHideNotify;
    public static boolean bInfInterruptViaStartApp;
    public static boolean bInfAlertsOn;
    public static boolean bInfRotationEnabled;
    public static boolean bInfPortrait;
    public static boolean bInfLandscape;
    public static boolean bInfAnyOrientation;
    public static boolean bInfForceSize;
    public static int iInfForcedWidth;
    public static int iInfForcedHeight;
    public static boolean bInfPandQ;
    public static boolean bInfForceKeys;
    /**
     * One row per KEY_ index, filled only under INF_FORCE_KEYS; a row holds every raw code that
     * maps to that key and stays null when the line leaves the key out.
     */
    public static int[][] keyCodes = new int[19][];
    /**
     * Raw key codes that translateKeyCode swallows; this stays null unless an INF_IGNORE_KEYCODES
     * line exists.
     */
    public static int[] ignoreKeyCodes = null;
    /**
     * Built on first use by makeReturnKeycodes, because it needs a Canvas to resolve the
     * game-action codes.
     */
    public static int[] returnKeyCodes = null;
    public static boolean bInfNoTouch;
    public static boolean bInfMMAPI;
    public static boolean bInfMusicOn;
    public static int iInfMusicType;
    public static boolean bInfSFXOn;
    public static int iInfSFXType;
    public static boolean bInfUseAlternateSizeDetect;
    public static int iInfSizeDetectMethod;
    public static boolean bInfCNK;
    public static boolean bInfNavKeys;
    public static boolean bInfNumKeys;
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
    public static int iInfAlertOne;
    public static int iInfAlertTwo;
    public static boolean bInfVibrationOff;
    public static boolean bInfOkKey;
    public static boolean bInfDoubleBuffer;
    public static boolean bInfOneMusic;
    public static boolean bInfCacheStrings;
    public static boolean bInfFillFullscreen;
    public static String sInfProjectDefines;
    public static boolean bInfResCombineBuffer;
    public static boolean bInfSimpleFrames;

    /**
     * Maps each Integer key to its whole raw line, key field included; processing reads it, and
     * readBoxalInf sets it back to null afterwards, so later getParam calls yield null, false or
     * VALUE_NOT_SET.
     */
    static Hashtable infs;
    /**
     * Together with value, this caches the line found for the last key asked for, so reading
     * several fields of one line costs only one map lookup.
     */
    static int lastInfKey = -1;
    /**
     * Holds one player per sound index, or, when bInfSoundReload is set, just two shared banks: 0
     * for effects and 1 for music (see getSoundBank).
     */
    private static Player[] playerArray;
    /**
     * In reload mode, the sound index each bank currently holds, or -1 when the bank is empty or
     * stopped.
     */
    private static int[] lastIndex = { -1, -1 };
    private static String[] fileNames;
    private static String[] mime;
    private static boolean[] sfx;
    /**
     * Current level on the MMAPI 0 to 100 scale, moved in steps of 10 by addVolume and applied
     * when a sound starts.
     */
    private static int volume = 100;
    /**
     * Sound index of the last successful start, which addVolume uses; stop resets it to -1
     * whichever bank it is given.
     */
    private static int lastPlayed = -1;
    /**
     * Pairs of extension and MIME type: entry x*2 is the extension and entry x*2+1 its type.
     * iInfSFXType 1, 2 or 3 selects pair 0, 1 or 2.
     */
    private static final String[] ext = { "mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "mp3", "audio/mpeg" };
    /**
     * Zero means no tick has been recorded yet, so the first watchDogTick call only records the
     * time.
     */
    private static long watchDogLastTick = 0L;
    public static long watchDogTime = 0L;
    public static boolean ignoreWatchDogFrame = false;
    static String value;
    /**
     * Kept between calls to checkRotation: when the screen matches neither configured orientation,
     * as with the any-orientation setting, the previous result is kept.
     */
    private static boolean reorientate = false;

    /**
     * Clamps the tone to the INF_BEEPS_ON limits before playing it; for example, pitch 40 with
     * limits 50 to 80 is raised to 50. A missing limit stays -999 and is used as the bound just
     * the same.
     */
    private static void GenericAudioDoTone(int pitch, int duration, int level)
    {
        // The upper bound is applied first, so if the minimum exceeds the maximum the minimum
        // wins.
        if(pitch>iInfMaxPitch)
                pitch=iInfMaxPitch;
        if(pitch<iInfMinPitch)
                pitch=iInfMinPitch;

        if(duration<iInfMinDuration)
                duration=iInfMinDuration;

        if(level>iInfBeepVolume)
                level=iInfBeepVolume;

        try
        {
          // Any failure from the platform tone generator is swallowed, so a beep that cannot play
          // is simply skipped.
          Manager.playTone(pitch, duration,level);
        }
        catch(Exception e)
        {
        }

    }

    /**
     * Steps the volume by 10 and clamps it to 0 through the maximum; for example, 95 plus 10 gives
     * 105, which clamps to 100. The new level is pushed to the player of the last started sound.
     */
    public static void addVolume(boolean up) {
        if (up) {
            volume += 10;
        } else {
            volume -= 10;
        }
        // Without an INF_SET_VOLUME limit the ceiling is the full MMAPI scale of 100.
        int maxVolume = iInfMaxVolume == VALUE_NOT_SET ? 100 : iInfMaxVolume;
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0) {
            volume = 0;
        }
        // Nothing has played since the last stop, so the level is only stored and applied by the
        // next play.
        if (lastPlayed != -1) {
            try {
                int bank = lastPlayed;
                if (bInfSoundReload) {
                    // In reload mode the players are indexed by bank, not by sound index, so the
                    // stored index has to be mapped first.
                    bank = getSoundBank(bank);
                }
                VolumeControl vc = (VolumeControl) playerArray[bank].getControl("javax.microedition.media.control.VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Exception e) {
            /* if this fails nothing to do */
            }
        }
    }

    /**
     * Paints a full-screen notice and returns true while the handset is held in the wrong
     * orientation, so the caller can skip its own drawing. When rotation checking is off it
     * returns false and draws nothing.
     */
    public static boolean checkRotation(Canvas c, Graphics g) {
        String[] message = { "PLEASE REORIENTATE HANDSET SCREEN", "R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT", "BITTE RICHTE DISPLAY NEU AUS", "RIPOSIZIONA SCHERMO", "REORIENTA LA PANTALLA DEL M\u00d3VIL", "POR FAVOR REORIENTAR O ECR\u0102" };
        final int LINE_HEIGHT = 20;
        final int START_X = 7;
        final int SMALL_FONT_SIZE = 8;
        int y;
        Font f;
        boolean p = false;

        if (bInfRotationEnabled) {
            // A square screen counts as landscape, because portrait needs a width strictly below
            // the height.
            if (c.getWidth() < c.getHeight()) {
                p = true;
            }
            // Portrait is wanted and the screen is landscape, or the reverse, so the notice is
            // needed.
            if ((p == false && bInfPortrait) || (p == true && bInfLandscape)) {
                reorientate = true;
            } else if ((p == true && bInfPortrait) || (p == false && bInfLandscape)) {
                reorientate = false;
            }

            if (reorientate == true) {
                f = g.getFont();
                g.setFont(Font.getFont(0, 0, SMALL_FONT_SIZE));
                g.setColor(0x000000);
                // The screen is cleared to black first so that none of the game's frame shows
                // around the white text.
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
                g.setColor(0xFFFFFF);
                // Centres the block of lines vertically; for example, a height of 480 with 6 lines
                // of 20 gives (480 - 120) >> 1 = 180.
                y = ((c.getHeight() - ((message.length * LINE_HEIGHT)))) >> 1;
                for (int i = 0; i < message.length; i++) {
                    // The value 20 is also passed as the anchor, which MIDP reads as TOP | LEFT
                    // (16 | 4).
                    g.drawString(message[i], START_X, y, LINE_HEIGHT);
                    y += LINE_HEIGHT;
                }
                // Restores the caller's font so that the notice leaves the Graphics state
                // unchanged.
                g.setFont(f);

            }
            return (reorientate);
        }
        return false;
    }

    public static InputStream getInputStream(String fileName) {
        return c2ma.android.J2MEProxy.getStream(fileName);
    }

    public static Boxal getInstance() {
        if (_self == null) {
            _self = new Boxal();
        }
        return (_self);
    }

    /**
     * key is a KEY_ index; the table is built on first call from this Canvas.
     */
    public static int getKeyCode(Canvas c, int key) {
        if (returnKeyCodes == null) {
            makeReturnKeycodes(c);
        }
        // Forced keys or not, this is the code that translateKeyCode returns for that key.
        return (returnKeyCodes[key]);
    }

    /**
     * Field 0 is the key text itself, so getParamBool(key, 0) is true whenever the line exists.
     * Later fields are true when they are present and not blank after trimming.
     */
    static boolean getParamBool(int key, int number) {
        boolean result = false;
        String thisValue;

        if (infs == null) {
            result = false;
        } else {
            thisValue = getParamString(key, number);
            if (thisValue != null) {
                if (!thisValue.equals("")) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The count includes the key field, so the line "228, 5, 6" counts 3. With no settings loaded
     * the first lookup is null, and the result is 0.
     */
    static int getParamCount(int key) {
        int paramCount = 0;
        String thisValue;

        do {
            thisValue = getParamString(key, paramCount);
            if (thisValue != null) {
                paramCount++;
            }
        } while (thisValue != null);

        return paramCount;
    }

    /**
     * A missing or blank field gives VALUE_NOT_SET. Non-numeric text throws NumberFormatException;
     * during loading, readBoxalInf catches it and returns false.
     */
    static int getParamInt(int key, int number) {
        int result = VALUE_NOT_SET;
        String thisValue;

        if (infs == null) {
            result = VALUE_NOT_SET;
        } else {
            thisValue = getParamString(key, number);
            if (thisValue != null) {
                if (thisValue.equals("")) {
                    result = VALUE_NOT_SET;
                } else {
                    // Integer.valueOf does not trim, but getParamString already has, so "11, 2000"
                    // yields 2000 for field 1.
                    result = Integer.valueOf(thisValue).intValue();
                }
            }
        }

        return result;
    }

    static String getParamString(int key, int number) {
        if (infs == null) {
            return(null);
        }

        // The line is looked up again only when the key changes; a miss resets the cache so that
        // the next call searches again.
        if(lastInfKey != key) {
            value = (String)infs.get(new Integer(key));

            if(value == null) {
                lastInfKey = -1;
                return(null);
            }

            lastInfKey=key;
        }
        return(getParamString(value, number, ','));
    }

    /**
     * Returns the trimmed text between separator number-1 and separator number, or null when there
     * are too few separators. For "21, 240, 320" and number 2, the loop finds commas at 2 and 7,
     * no comma follows, so substring(8) trims to "320"; number 0 yields "21".
     */
    static String getParamString(String s, int number, char sep) {
        int startPos = -1;
        int endPos;

        // count through the /sep items ignoring those until we reach the wanted item
        for (int i = 0; i < number; i++) {
            // Searching starts one past the previous separator, so the same separator is not found
            // twice.
            startPos++;
            startPos = s.indexOf(sep, startPos);
            // return null if we reach the end of the string before we reached the item
            if (startPos == -1) {
                return (null);
            }
        }
        endPos = s.indexOf(sep, startPos + 1);
        // if endPos == -1 then we are on the last item so use the end of the string
        if (endPos == -1) {
            return (s.substring(startPos + 1).trim());
        } else {
            return (s.substring(startPos + 1, endPos).trim());
        }
    }

    /**
     * Scans from the highest slot down and reports the first started player. In reload mode this
     * is the sound index the bank holds; otherwise it is the slot number. It returns -1 in beep
     * mode or before initSound.
     */
    public static int getPlaying() {
        if (bInfBeepsOn) {
            return -1;
        }
        if (playerArray == null) {
            return -1;
        }

        for (int i = playerArray.length - 1; i >= 0; i--) {
            if (playerArray[i] != null) {
                if (playerArray[i].getState() == Player.STARTED) {
                    if (bInfSoundReload) {
                        return lastIndex[i];
                    } else {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * A sound counts as an effect, and uses bank 0, when it is marked sfx or when there is no sfx
     * table at all; otherwise it is music in bank 1.
     */
    public static int getSoundBank(int k) {
        if (sfx == null || sfx[k]) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Makes the next watchDogTick ignore an overlong gap, for frames known to be slow; the tick
     * then clears the flag.
     */
    public static void ignoreWatchDog(){
        ignoreWatchDogFrame = true;
    }

    /**
     * Normalises the sound list, works out a MIME type for each file and, unless in reload mode,
     * creates every player at once. The caller's arrays are kept by reference, so names is edited
     * in place.
     */
    public static void initSound(String[] names, boolean[] sfx) {
        // With a configured ceiling, sound starts at that ceiling rather than at 100.
        if (iInfMaxVolume != VALUE_NOT_SET) {
            volume = iInfMaxVolume;
        }

        try {
            fileNames = names;
            Boxal.sfx = sfx;
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null) {
                    // An empty name is treated as no sound, which also stops charAt(0) below from
                    // failing.
                    if (fileNames[i].length() < 1) {
                        fileNames[i] = null;
                    }
                }
                if (fileNames[i] != null) {
                    if (fileNames[i].charAt(0) != '/') {
                        fileNames[i] = '/' + fileNames[i];
                    }
                }

                // Disabled categories are nulled here, so load and play skip them later.
                if (Boxal.sfx != null) {
                    if (Boxal.sfx[i] == false && bInfMusicOn == false) {
                        fileNames[i] = null;
                    }
                    if (Boxal.sfx[i] == true && bInfSFXOn == false) {
                        fileNames[i] = null;
                    }
                }
            }
            if (bInfBeepsOn == false) {
                mime = new String[fileNames.length];
                int thisType;

                // iInfSFXType 1 to 3 becomes pair index 0 to 2; an unset type gives -1000 and
                // leaves effects unchanged.
                thisType = iInfSFXType - 1;
                // Overwrite file extension etc.
                for (int i = 0; i < mime.length; i++) {
                    if (fileNames[i] != null) {
                        String file = fileNames[i].toLowerCase();
                        // file is the lowercased name from before any rename, so only the original
                        // extension matches even after fileNames[i] is rewritten.
                        for (int x = 0; x < ext.length / 2; x++) {
                            // The extension is matched at the end of the lowercased name.
                            int dot = file.endsWith(ext[x * 2]) ? file.length() - ext[x * 2].length() : -1;
                            // dot is the start of the extension, not of the period. For "/hit.wav"
                            // it is 5, and with iInfSFXType 3 the name becomes "/hit.amr" with
                            // type "audio/amr".
                            if (dot > -1) {
                                if (sfx != null) {
                                    if (sfx[i] && (thisType >= 0) && (thisType < 3) && bInfSFXOn) {
                                        fileNames[i] = fileNames[i].substring(0, dot) + ext[(thisType * 2)];
                                        mime[i] = ext[(thisType * 2) + 1];
                                    } else {
                                        mime[i] = ext[(x * 2) + 1];
                                    }
                                } else {
                                    mime[i] = ext[(x * 2) + 1];
                                }
                            }
                        }
                    }
                }

                // Reload mode creates only the two bank slots; play loads each sound into its bank
                // when it is needed.
                if (bInfSoundReload) {
                    playerArray = new Player[2];
                } else {
                    playerArray = new Player[fileNames.length];
                    for (int i = 0; i < playerArray.length; i++) {
                        load(i);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("sound error" + e.toString());
        }
    }

    public static boolean isAnyPlaying() {
        Player p;

        if (bInfBeepsOn) {
            return false;
        }
        if (playerArray != null) {
            for (int i = 0; i < playerArray.length; i++) {
                p = playerArray[i];
                if(p != null && p.getState() == Player.STARTED) {
                    return(true);
                }
            }
        } else {
            return(false);
        }

        return(false);
    }

    /**
     * In reload mode a sound is playing only if its bank currently holds that sound index and that
     * bank's player is started.
     */
    public static boolean isPlaying(int bank) {
        if (bInfBeepsOn) {
            return false;
        }
        if (playerArray == null) {
            return false;
        }
        if (bInfSoundReload) {

            if (lastIndex[getSoundBank(bank)] != bank) {
                return false;
            } else {
                bank = getSoundBank(bank);
            }
        }
        Player p = playerArray[bank];
        if (p == null) {
            return false;
        }
        return (p.getState() == Player.STARTED);
    }

    /**
     * bank is a sound index. The player slot is the same index, or its bank in reload mode, and
     * any previous player in that slot is closed before it is replaced.
     */
    private static void load(int bank) {
        if (!bInfBeepsOn) {
            int LS = bank;
            if (bInfSoundReload) {
                LS = getSoundBank(bank);
            }
            if (fileNames[bank] != null) {
                try {
                    if (playerArray[LS] != null) {
                        playerArray[LS].close();
                    }
                    playerArray[LS] = AndroidTools.createPlayer(fileNames[bank],mime[bank]);
                } catch (Throwable me) {
                    // Load failures are only logged, so a sound that fails to load stays silent
                    // without stopping the caller.
                    System.out.println("unable to load " + fileNames[bank] + "mime " + mime[bank]);
                }
            }
        }
    }

    public static void makeReturnKeycodes(Canvas c) {
        // The order follows KEY_LSK through KEY_POUND. Soft keys use the fixed 1000 and 1001,
        // direction and fire use the device codes for the Canvas game actions, and digits, star
        // and pound use the MIDP key constants.
        returnKeyCodes = new int[] { 1000, 1001, c.getKeyCode(Canvas.FIRE), c.getKeyCode(Canvas.UP), c.getKeyCode(Canvas.DOWN), c.getKeyCode(Canvas.LEFT), c.getKeyCode(Canvas.RIGHT),
                Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
                Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND };
    }

    /**
     * k is a sound index and loops goes straight to setLoopCount, where MMAPI takes -1 as endless.
     * In beep mode the index chooses only between two tones, odd or even.
     */
    public static void play(int k, int loops) {
        if (k >= 0) {
            try {
                if (bInfBeepsOn == true) {
                    if (k % 2 == 1) {
                        GenericAudioDoTone(40, 200, 80);
                    } else {
                        GenericAudioDoTone(50, 120, 70);
                    }
                } else {
                    if (playerArray == null) {
                        return;
                    }
                    // Plays when there is no sfx table, or when the sound's category is switched
                    // on: music needs bInfMusicOn and effects need bInfSFXOn.
                    if (sfx == null || ((sfx[k] || bInfMusicOn) && (!sfx[k] || bInfSFXOn))) {
                        if (bInfSoundStopBefore) {
                            stop(k);
                        }
                        int LS = k;
                        if (bInfSoundReload) {
                            LS = getSoundBank(k);

                            // The bank holds a different sound, or every play must reload, so the
                            // file is loaded into the bank again.
                            if (lastIndex[LS] != k || bInfSoundReloadAll) {
                                load(k);
                            }
                            lastIndex[LS] = k;
                        }

                        if (playerArray[LS] != null) {
                            // Optional realize and prefetch steps, switched on per device by the
                            // settings, so that the player is ready before it starts.
                            if (bInfSoundRealize) {
                                playerArray[LS].realize();
                            }
                            if (bInfSoundPrefetch) {
                                playerArray[LS].prefetch();
                            }

                            if (bInfSetVolume) {
                                try {
                                    VolumeControl vc = (VolumeControl) playerArray[LS].getControl("javax.microedition.media.control.VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(volume);
                                    }
                                } catch (Exception eV) {
                                }
                            }

                            playerArray[LS].setLoopCount(loops);
                            playerArray[LS].start();
                            // This stores the sound index, which addVolume maps to its bank to find
                            // the player.
                            lastPlayed = k;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while playing is logged and swallowed, so one broken sound does not
                // stop the caller.
                System.out.println("play error: " + e.toString());
            }
        }
    }

    /**
     * Copies every setting out of the parsed map. This must run while infs is still filled, which
     * readBoxalInf arranges.
     */
    public static void processInfVariables() {
        System.out.println("processInfVariables");
        bInfCallSerially = getParamBool(Boxal.INF_CALL_SERIALLY, 0);
        bInfFixedSleep = getParamBool(Boxal.INF_FIXED_SLEEP, 0);
        iInfFixedSleepLength = getParamInt(Boxal.INF_FIXED_SLEEP, 1);
        bInfNoSystemGC = getParamBool(Boxal.INF_NO_SYSTEM_GC, 0);
        bInfUseWatchdog = getParamBool(Boxal.INF_USE_WATCHDOG, 0);
        iInfWatchdogTimeout = getParamInt(Boxal.INF_USE_WATCHDOG, 1);
        bInfIgnoreHideNotify = getParamBool(Boxal.INF_IGNORE_HIDE_NOTIFY, 0);
        bInfInterruptViaStartApp = getParamBool(Boxal.INF_INTERRUPT_VIA_START_APP, 0);

        bInfForceSize = getParamBool(Boxal.INF_FORCE_SIZE, 0);
        iInfForcedWidth = getParamInt(Boxal.INF_FORCE_SIZE, 1);
        iInfForcedHeight = getParamInt(Boxal.INF_FORCE_SIZE, 2);
        bInfUseAlternateSizeDetect = getParamBool(Boxal.INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 0);
        iInfSizeDetectMethod = getParamInt(Boxal.INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 1);
        bInfPandQ = getParamBool(Boxal.INF_P_AND_Q, 0);
        bInfForceKeys = getParamBool(Boxal.INF_FORCE_KEYS, 0);
        if (bInfForceKeys == true) {
            int numberOfArrayItems;

            for (int x = 0; x < keyCodes.length; x++) {
                // The local value hides the static cache field, so the cached INF_FORCE_KEYS line
                // survives while this field is split. Fields 1 to 19 map to KEY_ rows 0 to 18:
                // "41, -6, -7, -5:53" gives LSK {-6}, RSK {-7} and FIRE {-5, 53}.
                String value = getParamString(Boxal.INF_FORCE_KEYS, x + 1);
                if (value != null) {
                    numberOfArrayItems = 0;
                    while (getParamString(value, numberOfArrayItems, ':') != null) {
                        numberOfArrayItems++;
                    }
                    if (numberOfArrayItems > 0) {
                        keyCodes[x] = new int[numberOfArrayItems];
                        for (int y = 0; y < keyCodes[x].length; y++) {
                            String dxInfValue = getParamString(value, y, ':');
                            try {
                                keyCodes[x][y] = (Integer.parseInt(dxInfValue));
                            } catch (NumberFormatException nfe) {
                                // Text that does not parse becomes VALUE_NOT_SET, so it no longer
                                // matches a real key code.
                                keyCodes[x][y] = VALUE_NOT_SET;
                            }
                        }
                    }
                }
            }
        }

        if(getParamBool(INF_IGNORE_KEYCODES,0)==true) {
                int num=getParamCount(INF_IGNORE_KEYCODES);

                ignoreKeyCodes=new int[num];

                for(int x=0;x<num;x++) {
                        ignoreKeyCodes[x]=getParamInt(INF_IGNORE_KEYCODES,x+1);
                }
        }


        bInfNoTouch = getParamBool(Boxal.INF_NO_TOUCH, 0);
        bInfMMAPI = getParamBool(Boxal.INF_MMAPI, 0);
        bInfMusicOn = getParamBool(Boxal.INF_MUSIC_ON, 0);
        iInfMusicType = getParamInt(Boxal.INF_MUSIC_ON, 1);
        bInfSFXOn = getParamBool(Boxal.INF_SFX_ON, 0);
        iInfSFXType = getParamInt(Boxal.INF_SFX_ON, 1);

        bInfBeepsOn = getParamBool(Boxal.INF_BEEPS_ON, 0);
        iInfMinPitch = getParamInt(Boxal.INF_BEEPS_ON, 1);
        iInfMaxPitch = getParamInt(Boxal.INF_BEEPS_ON, 2);
        iInfMinDuration = getParamInt(Boxal.INF_BEEPS_ON, 3);
        iInfBeepVolume = getParamInt(Boxal.INF_BEEPS_ON, 4);

        bInfSoundThread = getParamBool(Boxal.INF_SOUND_THREAD, 0);
        bInfSetVolume = getParamBool(Boxal.INF_SET_VOLUME, 0);
        iInfMaxVolume = getParamInt(Boxal.INF_SET_VOLUME, 1);
        bInfSoundListener = getParamBool(Boxal.INF_SOUND_LISTENER, 0);
        bInfSoundPrefetch = getParamBool(Boxal.INF_SOUND_PREFETCH, 0);
        bInfSoundRealize = getParamBool(Boxal.INF_SOUND_REALIZE, 0);
        bInfSoundDeallocate = getParamBool(Boxal.INF_SOUND_DEALLOCATE, 0);
        bInfSoundReload = getParamBool(Boxal.INF_SOUND_RELOAD, 0);
        bInfSoundReloadAll = getParamBool(Boxal.INF_SOUND_RELOAD_ALL, 0);
        bInfSoundStopBefore = getParamBool(Boxal.INF_SOUND_STOP_BEFORE, 0);
        bInfSoundLoopfix = getParamBool(Boxal.INF_SOUND_LOOP_FIX, 0);

        bInfVibrationOff = getParamBool(Boxal.INF_VIBRATION, 0);

        bInfNavKeys = getParamBool(Boxal.INF_HAS_NAV_KEYS, 0);
        bInfNumKeys = getParamBool(Boxal.INF_HAS_NUM_KEYS, 0);
        bInfCNK = getParamBool(Boxal.INF_HAS_CNK, 0);
        bInfOkKey = getParamBool(Boxal.INF_HAS_OK_KEY, 0);

        bInfRotationEnabled = getParamBool(Boxal.INF_ORIENTATION, 0);
        // All three orientation flags test the same field 1, so at most one of them is true.
        bInfPortrait = getParamInt(Boxal.INF_ORIENTATION, 1) == Boxal.INF_ORIENTATION_PORTRAIT;
        bInfLandscape = getParamInt(Boxal.INF_ORIENTATION, 1) == Boxal.INF_ORIENTATION_LANDSCAPE;
        bInfAnyOrientation = getParamInt(Boxal.INF_ORIENTATION, 1) == Boxal.INF_ORIENTATION_ANY;
        bInfDoubleBuffer = getParamBool(Boxal.INF_DOUBLE_BUFFER, 0);
        bInfFillFullscreen = getParamBool(Boxal.INF_FILL_FULLSCREEN, 0);
        bInfOneMusic = getParamBool(Boxal.INF_ONE_MUSIC, 0);
        bInfCacheStrings = getParamBool(Boxal.INF_CACHE_STRINGS, 0);
        bInfResCombineBuffer = getParamBool(Boxal.INF_RESCOMBINE_BUFFER, 0);
        bInfSimpleFrames = getParamBool(Boxal.INF_SIMPLE_FRAMES, 0);
    }

    /**
     * Returns true only when the file was read and every setting was processed; a missing stream,
     * a non-numeric key or a bad number returns false.
     */
    public static boolean readBoxalInf() {
        try {
            InputStream is = c2ma.android.J2MEProxy.getStream("/boxal.inf");
            StringBuffer sb;
            String thisKey;
            String thisValue;
            int checkExist;

            if (is == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                int b;
                char c;

                sb = new StringBuffer();
                infs = new Hashtable();

                // A line ends at '\n' or at the end of the file.
                while ((b = is.read()) != -1 || sb.length() > 0) {
                    // Bytes are cast straight to char, so each byte is read as one character. At
                    // end of file a synthetic newline flushes a final line that has no terminator.
                    c = b == -1 ? '\n' : (char) b;
                    if (c == '\n') {
                        thisValue = sb.toString();
                        if ((checkExist = thisValue.indexOf(',')) == -1) {
                            checkExist = thisValue.length();
                        }
                        // The key is the text before the first comma, trimmed so that a trailing
                        // '\r' on a bare key line does not break parsing.
                        thisKey = thisValue.substring(0, checkExist).trim();
                        if (thisKey.length() > 0) {
                            // Blank lines are skipped, and a repeated key replaces the earlier
                            // line.
                            infs.put((new Integer(Integer.parseInt(thisKey))), thisValue);
                        }
                        sb.delete(0, sb.length());
                    } else {
                        sb.append(c);
                    }
                }
                is.close();
                processInfVariables();
                infs = null;
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
                try {
                    is.close();
                } catch (Exception ce) {
                }
                return false;
            }
        } catch (java.lang.Exception todayPexc) {
            System.out.println(todayPexc.toString());
            return false;
        }
    }

    /**
     * Swaps q and a, upper and lower case, in every forced key list, so that 'q' codes answer to
     * 'a' and back again when switched off. This only happens when INF_P_AND_Q is set.
     */
    public static void setFrenchSoftkeys(boolean on) {
        if (bInfPandQ == false || keyCodes == null) {
            return;
        }

        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] != null) {
                for (int x = 0; x < keyCodes[i].length; x++) {
                    if (on) {
                        if (keyCodes[i][x] == 'q') {
                            keyCodes[i][x] = 'a';
                        }
                        if (keyCodes[i][x] == 'Q') {
                            keyCodes[i][x] = 'A';
                        }
                    } else {
                        if (keyCodes[i][x] == 'a') {
                            keyCodes[i][x] = 'q';
                        }
                        if (keyCodes[i][x] == 'A') {
                            keyCodes[i][x] = 'Q';
                        }
                    }
                }
            }
        }
    }

    /**
     * bank is a sound index, mapped to its bank in reload mode. Volume drops to 0 before stopping,
     * and in reload-all mode the player is closed, so the next play reloads it.
     */
    public static void stop(int bank) {
        lastPlayed = -1;
        if (bInfBeepsOn) {
            return;
        }
        if (playerArray == null) {
            return;
        }

        if (bInfSoundReload) {
            bank = getSoundBank(bank);
            // The bank is marked empty, so isPlaying and play stop treating it as holding the old
            // sound.
            lastIndex[bank] = -1;
        }

        if (playerArray[bank] != null) {
            if (bInfSetVolume) {
                try {
                    VolumeControl vc = (VolumeControl) playerArray[bank].getControl("javax.microedition.media.control.VolumeControl");
                    if (vc != null) {
                        vc.setLevel(0);
                    }
                } catch (Exception eV) {
                }
            }
            try {
                playerArray[bank].stop();
                if (bInfSoundDeallocate) {
                    playerArray[bank].deallocate();
                }
                if (bInfSoundReload && bInfSoundReloadAll) {
                    playerArray[bank].close();
                    playerArray[bank] = null;
                    lastIndex[bank] = -1;
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Loops over sound indices; in reload mode many of them map to the same two banks, so those
     * banks are stopped more than once.
     */
    public static void stopAll() {
        if (playerArray == null) {
            return;
        }

        for (int i = 0; i < fileNames.length; i++) {
            stop(i);
        }
    }

    /**
     * Returns -999 for ignored codes. Under forced keys it returns the returnKeyCodes entry of the
     * first KEY_ row, in index order, that lists the code, or the raw code when no row does.
     * Otherwise it maps only -6 and -7 to the soft-key codes.
     */
    public static int translateKeyCode(Canvas c, int keyCode) {
        if(ignoreKeyCodes!=null) {
                for(int x=0;x<ignoreKeyCodes.length;x++) {
                        if(keyCode==ignoreKeyCodes[x]) {
                                return(-999);
                        }
                }
        }

        if (bInfForceKeys) {
            if (returnKeyCodes == null) {
                makeReturnKeycodes(c);
            }

            for (int x = 0; x < returnKeyCodes.length; x++) {
                for (int y = 0; keyCodes[x] != null && y < keyCodes[x].length; y++) {
                    // Rows that the INF_FORCE_KEYS line leaves out are null and skipped. Codes of
                    // plus or minus 21 and 22 also match their negation: a configured 21 answers
                    // to a keyCode of -21 as well.
                    if (keyCodes[x][y] == keyCode || (Math.abs(keyCodes[x][y]) == 21 || Math.abs(keyCodes[x][y]) == 22) && keyCodes[x][y] == -keyCode) {
                        return (returnKeyCodes[x]);
                    }
                }
            }
        } else {
            // Without forced keys, -6 and -7 become the soft-key codes 1000 and 1001, which match
            // getKeyCode(KEY_LSK) and getKeyCode(KEY_RSK).
            if (keyCode == -6) {
                keyCode = 1000;
            }
            if (keyCode == -7) {
                keyCode = 1001;
            }
        }
        return (keyCode);
    }

    /**
     * Returns true once when more than iInfWatchdogTimeout milliseconds have passed since the
     * previous tick. For example, with a timeout of 3000, a tick 3500 ms after the last one
     * returns true and restarts the timer.
     */
    public static boolean watchDogTick(){
        if(bInfUseWatchdog){
            if(watchDogLastTick !=0){
                watchDogTime = System.currentTimeMillis() - watchDogLastTick;
                // An ignored frame falls through to the reset below, so its long gap is dropped
                // and the flag is cleared.
                if((watchDogTime > iInfWatchdogTimeout) && !ignoreWatchDogFrame){
                    watchDogLastTick = System.currentTimeMillis();
                    return(true);
                }
            }
            watchDogLastTick = System.currentTimeMillis();
            ignoreWatchDogFrame = false;
        }
        return(false);
    }

}
