/*
 * Reads the "/boxal.inf" configuration resource and turns its lines into public static flags and
 * numbers that the game reads, and also provides a Mobile Media API sound layer, key-code
 * translation, a frame watchdog and a screen-rotation prompt. readBoxalInf stores each line in a
 * Hashtable under its leading number, then processInfVariables pulls comma-separated parameters
 * out through the getParam helpers, and then drops the table. initSound must run after that,
 * because it reads the sound flags to decide which files to keep, which MIME type each gets and
 * whether players are made up front (one per sound) or on demand (two banks). play, stop,
 * isPlaying and addVolume all find a sound's player through the same slot rule, either the sound
 * index itself or getSoundBank. translateKeyCode, getKeyCode and makeReturnKeycodes share the
 * keyCodes and returnKeyCodes tables, and returnKeyCodes is built lazily from the first Canvas
 * passed in.
 */
package c2ma.android.zodiacquest.installer;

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
     * Each INF_ value here is the number a line of the inf file starts with, except the
     * INF_ORIENTATION_* and INF_ALT_BUYMORE_* values, which are parameter values compared against
     * a line's fields rather than line keys.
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
    static final int INF_ORIENTATION = 131;
    static final int INF_DOUBLE_BUFFER = 208;
    static final int INF_SIMPLE_FRAMES = 240;
    static final int INF_ORIENTATION_PORTRAIT = 1;
    static final int INF_ORIENTATION_LANDSCAPE = 2;
    static final int INF_ORIENTATION_ANY = 3;

// INF_PROJECTDEFINES
    static final int INF_PROJECT_DEFINES = 200;
    static final int INF_HAS_NAV_KEYS = 201;
    static final int INF_HAS_NUM_KEYS = 202;
    static final int INF_HAS_CNK = 203;
    static final int INF_HAS_OK_KEY = 227;
    static final int INF_FILL_FULLSCREEN = 225;
    static final int INF_RESCOMBINE_BUFFER = 266;
    static final int INF_CACHE_STRINGS = 262;


// INF_KEYCODES
    static final int INF_FORCE_KEYS = 41;
    static final int INF_NO_TOUCH = 42;
    static final int INF_NO_QWERTY = 43;
    static final int INF_IGNORE_KEYCODES = 228;

// INF_AUDIO
    static final int INF_MMAPI = 60;
    static final int INF_MUSIC_ON = 61;
    static final int INF_SFX_ON = 63;
    static final int INF_BEEPS_ON = 68;
    static final int INF_SOUND_LISTENER = 76;
    static final int INF_SOUND_PREFETCH = 77;
    static final int INF_SOUND_REALIZE = 78;
    static final int INF_SOUND_DEALLOCATE = 79;
    static final int INF_SOUND_RELOAD = 80;
    static final int INF_SOUND_RELOAD_ALL = 81;
    static final int INF_SOUND_STOP_BEFORE = 82;
    static final int INF_SOUND_LOOP_FIX = 83;
    static final int INF_SOUND_THREAD = 73;
    static final int INF_SET_VOLUME = 74;

// INF_OPTIONAL
    static final int INF_DOUBLE_TAP = 101;
    static final int INF_VIBRATION = 102;
    static final int INF_ALERTS = 65;
    static final int INF_ALT_BUYMORE_AT_END_OF_RUN = 1;
    static final int INF_ALT_BUYMORE_IN_DESTROY_APP = 2;
    static final int INF_ALT_BUYMORE_LOGIC = 103;

// INF_SYSTEM_HACKS
    static final int INF_ONE_MUSIC = 253;
    static final int INF_USE_MIDP_IMAGE = 111;
    static final int INF_MIDP_IMAGE_FRAME_BUFFER = 112;
    static final int INF_NO_RT_DEPACK = 113;
    static final int INF_NO_MIDP_IMAGES = 114;
    static final int INF_FILE_CACHE_ALWAYS_ON = 115;

    /**
     * Sentinel returned by getParamInt when a line or field is absent or empty, stored for
     * unparseable forced key codes, and returned by translateKeyCode for ignored keys.
     */
    static final int VALUE_NOT_SET = -999;
    public static Boxal _self;
    /**
     * Raw text of the line for lastInfKey, cached so that consecutive getParamString calls on the
     * same key skip the Hashtable lookup.
     */
    static String value;

    /**
     * KEY_SOFTLEFT and KEY_SOFTRIGHT are the synthetic codes handed back for soft keys, while
     * KEY_LSK through KEY_POUND (0 to 18) are indexes into keyCodes and returnKeyCodes, which is
     * why keyCodes has 19 entries.
     */
    public static final int KEY_SOFTLEFT = 1000;
    public static final int KEY_SOFTRIGHT = 1001;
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

// public variables to be read by gamecode
    public static int[][] keyCodes = new int[19][];
    public static int[] ignoreKeyCodes = null;
    public static int[] returnKeyCodes = null;
// end public variables

    static Hashtable infs;
    /**
     * -1 means no line is cached in value.
     */
    static int lastInfKey = -1;
    static final char SEP = ',';

// booleans and ints used for setting audio engine
    public static int iInfSFXType;
    public static int iInfMusicType;
    public static int iInfMinPitch, iInfMaxPitch, iInfMinDuration, iInfBeepVolume, iInfAlertOne, iInfAlertTwo;
    public static boolean bInfFillFullscreen, bInfCacheStrings, bInfResCombineBuffer;
    public static int iInfMaxVolume;
    // boolean and int for forcesize
    public static boolean bInfForceSize, bInfUseAlternateSizeDetect, bInfOkKey;
    public static int iInfWatchdogTimeout;
    public static int iInfForcedWidth, iInfForcedHeight, iInfSizeDetectMethod, iInfFixedSleepLength;
    public static boolean bInfSoundLoopfix, bInfSetVolume, bInfSoundListener, bInfSoundRealize, bInfSoundPrefetch, bInfSoundDeallocate, bInfSoundReload;
    public static boolean bInfSoundReloadAll, bInfSoundStopBefore;

    public static boolean bInfCallSerially, bInfNoSystemGC, bInfMusicOn, bInfSFXOn, bInfBeepsOn,
            bInfNoTouch, bInfNumKeys, bInfNavKeys, bInfCNK, bInfVibrationOff,
            bInfAnyOrientation, bInfLandscape, bInfPortrait, bInfMMAPI, bInfUseWatchdog,
            bInfDoubleBuffer, bInfPandQ, bInfAlertsOn, bInfForceKeys, 
            bInfFixedSleep, bInfSoundThread, bInfOneMusic, bInfSimpleFrames,
            bInfIgnoreHideNotify, bInfInterruptViaStartApp, bInfRotationEnabled;
    /**
     * Pairs of extension then MIME type: entry j*2 is the extension and j*2+1 its type, so an
     * INF_SFX_ON type of 1, 2 or 3 selects mid, wav or amr respectively.
     */
    private static final String ext[] = {"mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "mp3", "audio/mpeg", };
    private static String[] mime;
    private static Player[] playerArray;  // 2 if bInfSoundReload is true
    private static int[] lastIndex = new int[]{-1,-1}; // 2 if bInfSoundReload is true
    private static String[] fileNames;
    private static boolean[] sfx;
    /**
     * volume is kept between 0 and the configured maximum; lastPlayed is the sound index last
     * started and becomes -1 after any stop.
     */
    private static int volume = 100, lastPlayed = -1;
    public static boolean ignoreWatchDogFrame = false;
    public static String sInfProjectDefines;
    /**
     * Zero means no tick has been recorded yet, so the first watchDogTick only stores a time.
     */
    private static long watchDogLastTick = 0;
    public static long watchDogTime = 0;

    public Boxal() {
    }

    /**
     * Creates a Player for sound which and puts it in its slot, closing the slot's previous player
     * first so each slot owns one player; a null file name or a failed create leaves the slot
     * unchanged.
     */
    private static void load(int which) {
        if (bInfBeepsOn) {
            return;
        }
        int a = bInfSoundReload ? getSoundBank(which) : which;
        if (fileNames[which] != null) {
            try {
                InputStream inp = getInputStream(fileNames[which]);
                Player p = Manager.createPlayer(inp, mime[which]);
                if (playerArray[a] != null) {
                    playerArray[a].close();
                }
                playerArray[a] = p;
            } catch (Throwable t) {
                System.out.println("unable to load " + fileNames[which] + "mime " + mime[which]);
            }
        }
    }

    /**
     * In beep mode each index plays a fixed tone, odd indexes one pitch and even ones another,
     * both clamped by GenericAudioDoTone; otherwise the sound is skipped when its category (music
     * or effects) is switched off.
     */
    public static void play(int which, int loops) {
        if (which < 0) {
            return;
        }
        try {
            if (bInfBeepsOn) {
                if (which % 2 == 1) {
                    GenericAudioDoTone(40, 200, 80);
                } else {
                    GenericAudioDoTone(50, 120, 70);
                }
            } else {
                if (playerArray == null) {
                    return;
                }
                if (sfx != null) {
                    if (!sfx[which] && !bInfMusicOn) {
                        return;
                    }
                    if (sfx[which] && !bInfSFXOn) {
                        return;
                    }
                }
                if (bInfSoundStopBefore) {
                    stop(which);
                }
                // With reload, a bank is reloaded only when it holds a different sound or
                // reload-all is set; for example, if bank 1 last held music 3, play(5, -1) on
                // music 5 loads file 5 into bank 1 and records 5 in lastIndex[1].
                int a = bInfSoundReload ? getSoundBank(which) : which;
                if (bInfSoundReload) {
                    if (lastIndex[a] != which || bInfSoundReloadAll) {
                        load(which);
                    }
                    lastIndex[a] = which;
                }

                // The player can be null when no file was given or loading failed, in which case
                // nothing starts and lastPlayed keeps its old value.
                if (playerArray[a] != null) {
                    if (bInfSoundRealize) {
                        playerArray[a].realize();
                    }
                    if (bInfSoundPrefetch) {
                        playerArray[a].prefetch();
                    }

                    if (bInfSetVolume) {
                        try {
                            VolumeControl vc = (VolumeControl) playerArray[a].getControl("javax.microedition.media.control.VolumeControl");
                            if (vc != null) {
                                vc.setLevel(volume);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // loops goes straight to the MMAPI loop count; any error from it or from start
                    // is caught by the outer handler and only logged.
                    playerArray[a].setLoopCount(loops);
                    playerArray[a].start();
                    lastPlayed = which;
                }
            }
        } catch (Throwable t) {
            System.out.println("play error: " + t.toString());
        }
    }

    /**
     * lastPlayed is cleared even when a different sound is stopped, so addVolume afterwards
     * adjusts no player.
     */
    public static void stop(int which) {
        lastPlayed = -1;
        if (bInfBeepsOn) {
            return;
        }
        if (playerArray == null) {
            return;
        }
        int a = bInfSoundReload ? getSoundBank(which) : which;
        // Forgetting the bank's sound makes the next play of it load the file again.
        if(bInfSoundReload)
            lastIndex[a] = -1;
        if (playerArray[a] != null) {
            // Volume is set to zero before stopping, and play sets it back to volume when volume
            // setting is on.
            if (bInfSetVolume) {
                try {
                    VolumeControl vc = (VolumeControl) playerArray[a].getControl("javax.microedition.media.control.VolumeControl");
                    if (vc != null) {
                        vc.setLevel(0);
                    }
                } catch (Exception ex) {
                }
            }
            try {
                playerArray[a].stop();
                if (bInfSoundDeallocate) {
                    playerArray[a].deallocate();
                }
                // Reload-all releases the bank's player entirely, so every play under that mode
                // builds a new one.
                if (bInfSoundReload && bInfSoundReloadAll) {
                    playerArray[a].close();
                    playerArray[a] = null;
                    lastIndex[a] = -1;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loops over sound indexes, not slots, so with reload each bank may be stopped several times;
     * stopping an empty slot does nothing.
     */
    public static void stopAll() {
        if (playerArray == null) {
            return;
        }
        int max = fileNames.length;
        for (int i = 0; i < max; i++) {
            stop(i);
        }
    }

    /**
     * With reload, a bank counts as playing sound i only if lastIndex shows i was the last sound
     * loaded into it.
     */
    public static boolean isPlaying(int i) {
        if (bInfBeepsOn) {
            return false;
        }
        if (playerArray == null) {
            return false;
        }
        int a = bInfSoundReload ? getSoundBank(i) : i;
        if (bInfSoundReload) {
            if (lastIndex[a] == i) {
                a = getSoundBank(i);
            } else {
                return false;
            }
        }
        if (playerArray[a] == null) {
            return false;
        }
        if (playerArray[a].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static boolean isAnyPlaying() {
        if (bInfBeepsOn) {
            return false;
        }
        if (playerArray == null) {
            return false;
        }
        int max = playerArray.length;
        for (int i = 0; i < max; i++) {
            if (playerArray[i] == null) {
                continue;
            }
            if (playerArray[i].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans slots from the highest down, so with reload the music bank (1) is reported before the
     * effects bank (0); the result is translated back to a sound index through lastIndex.
     */
    public static int getPlaying() {
        if (bInfBeepsOn) {
            return -1;
        }
        if (playerArray == null) {
            return -1;
        }
        for (int i = playerArray.length - 1; i >= 0; i--) {
            if (playerArray[i] == null) {
                continue;
            }
            if (playerArray[i].getState() == Player.STARTED) {
                return bInfSoundReload ? lastIndex[i] : i;
            }
        }
        return -1;
    }

    /**
     * Volume resets to the configured maximum, if one is set, on each call. The caller's filenames
     * array is edited in place, because fileNames refers to it.
     */
    public static void initSound(String[] filenames, boolean[] isSfx) {
        // iInfMaxVolume is VALUE_NOT_SET when the INF_SET_VOLUME line has no second field, in
        // which case volume keeps its current value.
        if (iInfMaxVolume != VALUE_NOT_SET) {
            volume = iInfMaxVolume;
        }
        try {
            fileNames = filenames;
            sfx = isSfx;
            // isSfx, when given, must be at least as long as filenames; a shorter one throws
            // ArrayIndexOutOfBoundsException, which the outer catch only logs, leaving sound
            // uninitialised.
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null && fileNames[i].length() < 1) {
                    fileNames[i] = null;
                }
                if (fileNames[i] != null && fileNames[i].charAt(0) != '/') {
                    fileNames[i] = "/" + fileNames[i];
                }
                // Files in a disabled category are dropped here, so no player is ever made for
                // them and play later returns early for them as well.
                if (sfx != null) {
                    if (!sfx[i] && !bInfMusicOn) {
                        fileNames[i] = null;
                    }
                    if (sfx[i] && !bInfSFXOn) {
                        fileNames[i] = null;
                    }
                }
            }
            // Beep mode needs the cleaned file list only, not MIME types or players, so
            // playerArray stays null.
            if (bInfBeepsOn) {
                return;
            }

            mime = new String[fileNames.length];
            // Sound effects may be switched to another format: with iInfSFXType 1, "/boom.wav"
            // becomes "/boom.mid" with type "audio/midi"; values outside 1 to 3 keep the file's
            // own type.
            int adjType = iInfSFXType - 1;
            for (int i = 0; i < mime.length; i++) {
                if (fileNames[i] == null) {
                    continue;
                }
                String fn = fileNames[i].toLowerCase();
                for (int j = 0; j < ext.length / 2; j++) {
                    // Matching uses the lower-cased original name, so a renamed file is not
                    // matched again in later passes, and a name with no listed extension leaves
                    // its MIME entry null.
                    int idx = fn.endsWith(ext[j * 2]) ? fn.length() - ext[j * 2].length() : -1;
                    if (idx > -1) {
                        if ((sfx != null) && sfx[i] && adjType >= 0 && adjType < 3 && bInfSFXOn) { // change extension maybe
                            fileNames[i] = fileNames[i].substring(0, idx) + ext[adjType * 2];
                            mime[i] = ext[adjType * 2 + 1];
                        } else {
                            mime[i] = ext[j * 2 + 1];
                        }
                    }
                }
            }

            if (bInfSoundReload) // one player per sound bank, loaded on demand
            {
                playerArray = new Player[2];
            } else {
                playerArray = new Player[fileNames.length];
                // load the sounds in
                for (int i = 0; i < playerArray.length; i++) {
                    load(i);
                }
            }
        } catch (Exception e) {
            System.out.println("sound error" + e.toString());
        }
    }

    /**
     * Clamps pitch into the INF_BEEPS_ON range, raises duration to its minimum and caps volume at
     * the configured beep volume before playing; tone errors are ignored.
     */
    private static void GenericAudioDoTone(int pitch, int duration, int volume) {
        if (pitch > iInfMaxPitch) {
            pitch = iInfMaxPitch;
        }
        if (pitch < iInfMinPitch) {
            pitch = iInfMinPitch;
        }
        if (duration < iInfMinDuration) {
            duration = iInfMinDuration;
        }
        if (volume > iInfBeepVolume) {
            volume = iInfBeepVolume;
        }
        try {
            Manager.playTone(pitch, duration, volume);
        } catch (Exception ex) {
        }
    }

    
    /**
     * Steps volume by 10 and clamps it to 0 up to the configured maximum, or 100 when none is set;
     * for example 95 up with maximum 100 gives 105, clamped to 100.
     */
    public static void addVolume(boolean up) {
        if (up) {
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
        // Only the last started sound gets the new level immediately; others pick it up on their
        // next play when volume setting is on. Any failure here, such as no player in the slot, is
        // ignored.
        if (lastPlayed != -1) {
            try {
                int a = lastPlayed;
                a = bInfSoundReload ? getSoundBank(a) : a;
                VolumeControl vc = (VolumeControl) playerArray[a].getControl("javax.microedition.media.control.VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Exception ex) {
            }

        }
    }


    /**
     * A non-numeric field throws NumberFormatException out of this method; during loading that
     * aborts readBoxalInf, which then returns false.
     */
    static int getParamInt(int key, int param) {
        if (infs == null) {
            return VALUE_NOT_SET;
        }
        String val = getParamString(key, param);
        if (val == null) {
            return VALUE_NOT_SET;
        }
        if (val.equals("")) {
            return VALUE_NOT_SET;
        }
        return Integer.valueOf(val);
    }

    /**
     * Field 0 is the line's own key, so getParamBool(key, 0) is true whenever the line exists,
     * while a later field is true only if present and not blank after trimming.
     */
    static boolean getParamBool(int key, int param) {
        if (infs == null) {
            return false;
        }
        String val = getParamString(key, param);
        if (val == null) {
            return false;
        }
        return !val.equals("");
    }

    /**
     * Counts fields including the key at index 0: for "228,5,7" fields 0 to 2 exist, field 3 is
     * null, the loop ends with i at 4 and 3 is returned.
     */
    static int getParamCount(int key) {
        int i = 0;
        do {
            i++;
        } while (getParamString(key, i - 1) != null);
        return i - 1;
    }

    static String getParamString(int key, int param) {
        if (infs == null) {
            return null;
        }
        // Only the lookup is cached; the field is still found by scanning the cached line each
        // call.
        if (lastInfKey != key) {
            value = (String) infs.get(new Integer(key));
            if (value == null) {
                lastInfKey = -1;
                return null;
            }
            lastInfKey = key;
        }
        return getParamString(value, param, SEP);
    }

    /**
     * Field param is the trimmed text between separator number param and the next one, or the end:
     * for "21, 240, 320" field 2 is "320" and field 0 is "21"; too few separators gives null and
     * two adjacent separators give an empty string.
     */
    static String getParamString(String value, int param, char sep) {
        int idx = -1;
        for (int i = 0; i < param; i++) {
            idx++;
            idx = value.indexOf(sep, idx);
            if (idx == -1) {
                return null;
            }
        }
        int lastIdx = value.indexOf(sep, idx + 1);
        if (lastIdx == -1) {
            return value.substring(idx + 1).trim();
        }
        return value.substring(idx + 1, lastIdx).trim();
    }

    /**
     * Lazily creates the single shared instance; all other members are static and do not use it.
     */
    public static Boxal getInstance() {
        if (_self == null) {
            _self = new Boxal();
        }
        return _self;
    }

    /**
     * Each line is stored whole under the number before its first comma. The end of the file also
     * ends a line.
     */
    public static boolean readBoxalInf() {
        try {
            InputStream strm = c2ma.android.J2MEProxy.getStream("/boxal.inf");
            if (strm == null) {
                System.out.println("no stream");
                return false;
            }
            int c;
            try {
                StringBuffer str = new StringBuffer();
                infs = new Hashtable();
                // The loop runs once more after end of stream while text is buffered, so a last
                // line with no newline is still stored; carriage returns are removed by trim.
                while ((c = strm.read()) != -1 || str.length() > 0) {
                    if (c == '\n' || c == -1) {
                        String s = str.toString().trim();
                        int idx = s.indexOf(SEP);
                        // A line with no comma uses the whole trimmed line as the key. Blank lines
                        // are skipped.
                        if (idx == -1) {
                            idx = s.length();
                        }
                        if (s.length() > 0) {
                            // A later line with the same key replaces an earlier one, and a line
                            // that does not start with a number throws, so loading stops and false
                            // is returned without processInfVariables having run.
                            infs.put(new Integer(Integer.parseInt(s.substring(0, idx))), s);
                        }
                        str.delete(0, str.length());
                    } else {
                        str.append((char) c);
                    }
                }
                strm.close();
                processInfVariables();
                // After this, getParam calls return their defaults, so the values must already be
                // copied into the static fields by processInfVariables.
                infs = null; // release memory
                return true;
            } catch (Exception ex) {
                System.out.println(ex.toString());
                try {
                    strm.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return false;
        }
        return false;
    }

    /**
     * Reads every flag from field 0 (the line is present) and its numbers from later fields; keys
     * with no line leave booleans false and ints at VALUE_NOT_SET.
     */
    public static void processInfVariables() {
        System.out.println("processInfVariables");
        bInfCallSerially = getParamBool(INF_CALL_SERIALLY, 0);
        bInfFixedSleep = getParamBool(INF_FIXED_SLEEP, 0);
        iInfFixedSleepLength = getParamInt(INF_FIXED_SLEEP, 1);
        bInfIgnoreHideNotify = getParamBool(INF_IGNORE_HIDE_NOTIFY, 0);
        bInfInterruptViaStartApp = getParamBool(INF_INTERRUPT_VIA_START_APP, 0);

        bInfNoSystemGC = getParamBool(INF_NO_SYSTEM_GC, 0);
        bInfUseWatchdog = getParamBool(INF_USE_WATCHDOG, 0);
        iInfWatchdogTimeout = getParamInt(INF_USE_WATCHDOG, 1);

        bInfForceSize = getParamBool(INF_FORCE_SIZE, 0);
        iInfForcedWidth = getParamInt(INF_FORCE_SIZE, 1);
        iInfForcedHeight = getParamInt(INF_FORCE_SIZE, 2);
        bInfUseAlternateSizeDetect = getParamBool(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 0);
        iInfSizeDetectMethod = getParamInt(INF_FORCE_USE_ALTERNATE_SIZE_DETECT, 1);
        bInfPandQ = getParamBool(INF_P_AND_Q, 0);

        bInfForceKeys = getParamBool(INF_FORCE_KEYS, 0);

        if (bInfForceKeys) {
            // Field i+1 of the INF_FORCE_KEYS line holds colon-separated raw codes for BOXAL key
            // i: for "41,-6,-7,-5:53" keyCodes[0] is {-6}, keyCodes[1] is {-7} and keyCodes[2] is
            // {-5, 53}.
            for (int i = 0; i < keyCodes.length; i++) {
                String str = getParamString(INF_FORCE_KEYS, i + 1);
                if (str == null) {
                    continue;
                }
                int c;
                // Counts colon-separated entries; an empty field still counts as one entry, which
                // then fails to parse and is stored as VALUE_NOT_SET.
                for (c = 0; getParamString(str, c, ':') != null; c++) {
                }
                if (c > 0) {
                    keyCodes[i] = new int[c];
                    for (int j = 0; j < keyCodes[i].length; j++) {
                        String jah = getParamString(str, j, ':');
                        try {
                            keyCodes[i][j] = Integer.parseInt(jah);
                        } catch (NumberFormatException e) {
                            keyCodes[i][j] = VALUE_NOT_SET;
                        }
                    }
                }
            }
        }
        // Field 0 is the key, so the count from getParamCount includes it while the codes are read
        // from field 1 onward.
        if (getParamBool(INF_IGNORE_KEYCODES, 0)) {
            int c = getParamCount(INF_IGNORE_KEYCODES);
            ignoreKeyCodes = new int[c];
            for (int i = 0; i < c; i++) {
                ignoreKeyCodes[i] = getParamInt(INF_IGNORE_KEYCODES, i + 1);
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
        

        // Field 0 enables the rotation check and field 1 picks the wanted orientation: 1 portrait,
        // 2 landscape, 3 any.
        bInfRotationEnabled = getParamBool(INF_ORIENTATION, 0);
        bInfPortrait = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_PORTRAIT ? true : false;
        bInfLandscape = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_LANDSCAPE ? true : false;
        bInfAnyOrientation = getParamInt(INF_ORIENTATION, 1) == INF_ORIENTATION_ANY ? true : false;

        bInfDoubleBuffer = getParamBool(INF_DOUBLE_BUFFER, 0);
        bInfFillFullscreen = getParamBool(INF_FILL_FULLSCREEN, 0);
        bInfOneMusic = getParamBool(INF_ONE_MUSIC, 0);
        bInfCacheStrings = getParamBool(INF_CACHE_STRINGS, 0);
        bInfResCombineBuffer = getParamBool(INF_RESCOMBINE_BUFFER, 0);
        bInfSimpleFrames = getParamBool(INF_SIMPLE_FRAMES, 0);
    }


    /*
     * maps a raw key code to the return key code of its BOXAL key when
     * forcekeys is on; ignored key codes give VALUE_NOT_SET
     */
    public static int translateKeyCode(Canvas c, int key) {
        // Ignored codes are checked first and win over any forced mapping.
        if (ignoreKeyCodes != null) {
            for (int i = 0; i < ignoreKeyCodes.length; i++) {
                if (key == ignoreKeyCodes[i]) {
                    return VALUE_NOT_SET;
                }
            }
        }
        if (bInfForceKeys) {
            if (returnKeyCodes == null) {
                makeReturnKeycodes(c);
            }
            // BOXAL keys are tried in index order and the first match wins; codes of magnitude 21
            // or 22 also match the same code with the opposite sign.
            for (int i = 0; i < returnKeyCodes.length; i++) {
                if (keyCodes[i] == null) {
                    continue;
                }
                for (int j = 0; j < keyCodes[i].length; j++) {
                    if (keyCodes[i][j] == key || ((Math.abs(keyCodes[i][j]) == 21 || Math.abs(keyCodes[i][j]) == 22) && keyCodes[i][j] == -key)) // allow left/right from DPad, even if not same sign
                    {
                        // Returns the code getKeyCode gives for that BOXAL key, so game code can
                        // compare results of both methods directly.
                        return returnKeyCodes[i];
                    }
                }
            }
        } else {
            // Without forced keys only -6 and -7 are changed, into KEY_SOFTLEFT and KEY_SOFTRIGHT;
            // every other code passes through.
            if (key == -6) {
                key = Boxal.KEY_SOFTLEFT;
            } else if (key == -7) {
                key = Boxal.KEY_SOFTRIGHT;
            }
            return key;
        }
        return key;
    }

    /*
     * gets the keycode, callee supplies BOXAL key constants
     * the returned keycode is the one translateKeyCode gives for the
     * desired key, also when the forcekeys option was used
     */
    public static int getKeyCode(Canvas c, int key) {
        // key must be one of KEY_LSK to KEY_POUND (0 to 18); returnKeyCodes is built from the
        // first Canvas given here or to translateKeyCode and never rebuilt.
        if (returnKeyCodes == null) {
            makeReturnKeycodes(c);
        }
        return returnKeyCodes[key];
    }

    /*
     * makes key code array which defaults to the
     * return values which one would expect when using BOXAL_KEY
     * constants.
     * 0 is KEY_LSK etc.
     */
    public static void makeReturnKeycodes(Canvas c) {
        // Soft keys use the same synthetic codes that translateKeyCode produces for -6 and -7,
        // directions come from the Canvas game-action mapping and digits, star and pound are their
        // character codes.
        returnKeyCodes = new int[]{
                    KEY_SOFTLEFT, //KEY_LSK
                    KEY_SOFTRIGHT, //KEY_RSK
                    c.getKeyCode(Canvas.FIRE), //KEY_FIRE
                    c.getKeyCode(Canvas.UP), //KEY_UP
                    c.getKeyCode(Canvas.DOWN), //KEY_DOWN
                    c.getKeyCode(Canvas.LEFT), //KEY_LEFT
                    c.getKeyCode(Canvas.RIGHT), //KEY_RIGHT
                    '1', //KEY_1
                    '2', //KEY_2
                    '3', //KEY_3
                    '4', //KEY_4
                    '5', //KEY_5
                    '6', //KEY_6
                    '7', //KEY_7
                    '8', //KEY_8
                    '9', //KEY_9
                    '0', //KEY_0
                    '*', //KEY_STAR
                    '#', //KEY_POUND
                };
    }

    /**
     * Only with the INF_P_AND_Q line present, swaps Q for A (or back) in both cases inside the
     * forced key tables, so 'Q' (81) becomes 'A' (65) when on is true.
     */
    public static void setFrenchSoftkeys(boolean on) {
        if (!bInfPandQ) {
            return;
        }
        if (keyCodes == null) {
            return;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == null) {
                continue;
            }
            for (int j = 0; j < keyCodes[i].length; j++) {
                if (on) {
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
        public static InputStream getInputStream(String fn) {
        return c2ma.android.J2MEProxy.getStream(fn);
    }

    /**
     * The flag makes the next watchDogTick skip its timeout report; that tick clears it.
     */
    public static void ignoreWatchDog() {
        ignoreWatchDogFrame = true;
    }

    /**
     * Bank 0 holds sound effects and bank 1 music. Without an isSfx array every sound uses bank 0.
     */
    public static int getSoundBank(int i) {
        // Precondition: with an isSfx array, i must be a valid index into it.
        return (sfx == null || sfx[i]) ? 0 : 1;
    }

    /**
     * Returns true when more than iInfWatchdogTimeout milliseconds passed since the last tick:
     * with timeout 500, ticks at 1000 and 1700 give 700 and report true. A reporting tick resets
     * the time but leaves the ignore flag as is; other ticks reset it and clear the flag.
     */
    public static boolean watchDogTick() {
        if (bInfUseWatchdog) {
            if (watchDogLastTick != 0) {
                watchDogTime = System.currentTimeMillis() - watchDogLastTick;
                if (watchDogTime > iInfWatchdogTimeout && !ignoreWatchDogFrame) {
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
     * Kept between calls, so with orientation "any" or no match it keeps its last value.
     */
    private static boolean reorientate = false;

    public static boolean checkRotation(Canvas c, Graphics g) {
        if (!bInfRotationEnabled) {
            return false;
        }
        // landscape is true when the canvas is taller than wide; with portrait wanted the prompt
        // shows when the canvas is at least as wide as tall, and with landscape wanted when it is
        // taller.
        boolean landscape = c.getWidth() < c.getHeight();
        if ((!landscape && bInfPortrait) || (landscape && bInfLandscape)) {
            reorientate = true;
        } else if ((landscape && bInfPortrait) || (!landscape && bInfLandscape)) {
            reorientate = false;
        }
            String[] vocab = new String[] {
                "PLEASE REORIENTATE HANDSET SCREEN",
                "R\u00c9ORIENTEZ L'\u00c9CRAN S'IL VOUS PLA\u00ceT",
                "BITTE RICHTE DISPLAY NEU AUS",
                "RIPOSIZIONA SCHERMO", // Italian
                "REORIENTA LA PANTALLA DEL M\u00d3VIL",
                "POR FAVOR REORIENTAR O ECR\u0102"
            };
            // Covers the whole canvas in black, draws the messages in white 20 pixels apart,
            // centred as a block: six lines on a 320-pixel screen start at (320 - 120) >> 1 = 100.
            // The caller's font is restored afterwards.
            if (reorientate) {
                Font pleaseRotateFont = g.getFont();
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
                g.setColor(-1);
                int idx = 0;
                int y = ((c.getHeight() - (vocab.length * 20)) >> 1);
                while (idx < vocab.length) {
                    g.drawString(vocab[idx], 7, y, Graphics.TOP | Graphics.LEFT);
                    y += 20;
                    idx++;
                }
                g.setFont(pleaseRotateFont);
            }
            // True means the prompt was drawn over this frame.
            return reorientate;
    }
}
