/*
 * Defines the numeric IDs by which the game names its fonts, localized strings and sounds, in
 * three groups that each restart at zero. A value means something only together with the lookup it
 * is handed to. ResourceManager.getBinaryData and the pack form of getStringData both split an ID
 * into a pack number in the high 16 bits and an entry index in the low 16 bits. Font and string
 * IDs all stay below 65536, so they address pack 0, while sound IDs spread over packs 0 to 8.
 * Classes that implement this interface can use the constants without qualification.
 */
package c2ma.android.zodiacquest.hvga;

/**
 * The constants are plain ints with no type of their own, so the compiler accepts an ID from any
 * group in any lookup; choosing the right group for each call is left to the caller.
 */
public interface ResourceID
{
// ########################## IDs of resources ###################
		
	public final static int FONT_FONT0 = 0;
	/**
	 * The five font IDs are contiguous from 0. Read through getBinaryData, an ID such as 1 has a
	 * high half of 0, so it opens pack file 0 under the current prefix, skips one length-prefixed
	 * block and returns the second.
	 */
	public final static int FONT_FONT0_BIN = 1;
	public final static int FONT_FONT1 = 2;
	public final static int FONT_FONT1_BIN = 3;
	public final static int FONT_VICTORIAND41 = 4;
	
// ########################## IDs of strings ###################
		
	public final static int COA_MTF_LANGUAGE_1 = 0;
	/**
	 * String IDs run from 0 to 203 with no gaps. Looked up with getStringData(int, String[][]),
	 * each lands in pack[0][id], so part 0 of a loaded string pack must hold at least 204 entries
	 * for every ID here to stay in bounds.
	 */
	public final static int COA_MTF_LANGUAGE_2 = 1;
	public final static int COA_MTF_LANGUAGE_3 = 2;
	public final static int COA_MTF_LANGUAGE_4 = 3;
	public final static int COA_MTF_LANGUAGE_5 = 4;
	public final static int COA_MTF_LANGUAGE_6 = 5;
	/**
	 * The game intro IDs are consecutive from 6 to 11, so the ID for intro page n equals
	 * COA_MTF_GAME_INTRO_0 plus n; for example, page 3 gives 6 + 3 = 9.
	 */
	public final static int COA_MTF_GAME_INTRO_0 = 6;
	public final static int COA_MTF_GAME_INTRO_1 = 7;
	public final static int COA_MTF_GAME_INTRO_2 = 8;
	public final static int COA_MTF_GAME_INTRO_3 = 9;
	public final static int COA_MTF_GAME_INTRO_4 = 10;
	public final static int COA_MTF_GAME_INTRO_5 = 11;
	/**
	 * The twelve world intros come in _0/_1 pairs in consecutive slots from 12 to 35. The _0 entry
	 * of the n-th world in this list is therefore 12 + 2*(n-1); for example, WORLD_8 gives 12 + 14
	 * = 26 and WORLD_12 gives 12 + 22 = 34.
	 */
	public final static int COA_MTF_ROME_INTRO_0 = 12;
	public final static int COA_MTF_ROME_INTRO_1 = 13;
	public final static int COA_MTF_GREECE_INTRO_0 = 14;
	public final static int COA_MTF_GREECE_INTRO_1 = 15;
	public final static int COA_MTF_TROY_INTRO_0 = 16;
	public final static int COA_MTF_TROY_INTRO_1 = 17;
	public final static int COA_MTF_PHOENICIA_INTRO_0 = 18;
	public final static int COA_MTF_PHOENICIA_INTRO_1 = 19;
	public final static int COA_MTF_BABYLON_INTRO_0 = 20;
	public final static int COA_MTF_BABYLON_INTRO_1 = 21;
	public final static int COA_MTF_EGYPT_INTRO_0 = 22;
	public final static int COA_MTF_EGYPT_INTRO_1 = 23;
	public final static int COA_MTF_CARTHAGE_INTRO_0 = 24;
	public final static int COA_MTF_CARTHAGE_INTRO_1 = 25;
	public final static int COA_MTF_WORLD_8_INTRO_0 = 26;
	public final static int COA_MTF_WORLD_8_INTRO_1 = 27;
	public final static int COA_MTF_WORLD_9_INTRO_0 = 28;
	public final static int COA_MTF_WORLD_9_INTRO_1 = 29;
	public final static int COA_MTF_WORLD_10_INTRO_0 = 30;
	public final static int COA_MTF_WORLD_10_INTRO_1 = 31;
	public final static int COA_MTF_WORLD_11_INTRO_0 = 32;
	public final static int COA_MTF_WORLD_11_INTRO_1 = 33;
	public final static int COA_MTF_WORLD_12_INTRO_0 = 34;
	public final static int COA_MTF_WORLD_12_INTRO_1 = 35;
	public final static int COA_MTF_HARRYUPTIMEISOUT = 36;
	public final static int COA_MTF_LEVELCOMPLETE = 37;
	public final static int COA_MTF_STATISTICS = 38;
	public final static int COA_MTF_YOULOSELIFE = 39;
	public final static int COA_MTF_EXITCONFIRM = 40;
	public final static int COA_MTF_MENUINGAMECAPTION = 41;
	public final static int COA_MTF_EXITGAMECAPTION = 42;
	public final static int COA_MTF_LIFELOSECAPTION = 43;
	public final static int COA_MTF_GAMEOVERCAPTION = 44;
	public final static int COA_MTF_LOAD = 45;
	public final static int COA_MTF_FINALMAPTEXT = 46;
	public final static int COA_MTF_GAMEOVER = 47;
	public final static int COA_MTF_LIVESLEFT = 48;
	public final static int COA_MTF_ONELIFELEFT = 49;
	public final static int COA_MTF_FINALCREDITS = 50;
	/**
	 * The per-world text blocks are not of equal size. Rome has five entries (51 to 55), while
	 * Greece, Troy, Phoenicia, Babylon, Egypt and Carthage have seven each, ending at 97. An
	 * offset into this range can't be computed with one fixed stride per world.
	 */
	public final static int COA_MTF_ROME_1 = 51;
	public final static int COA_MTF_ROME_2 = 52;
	public final static int COA_MTF_ROME_3 = 53;
	public final static int COA_MTF_ROME_4 = 54;
	public final static int COA_MTF_ROME_5 = 55;
	public final static int COA_MTF_GREECE_1 = 56;
	public final static int COA_MTF_GREECE_2 = 57;
	public final static int COA_MTF_GREECE_3 = 58;
	public final static int COA_MTF_GREECE_4 = 59;
	public final static int COA_MTF_GREECE_5 = 60;
	public final static int COA_MTF_GREECE_6 = 61;
	public final static int COA_MTF_GREECE_7 = 62;
	public final static int COA_MTF_TROY_1 = 63;
	public final static int COA_MTF_TROY_2 = 64;
	public final static int COA_MTF_TROY_3 = 65;
	public final static int COA_MTF_TROY_4 = 66;
	public final static int COA_MTF_TROY_5 = 67;
	public final static int COA_MTF_TROY_6 = 68;
	public final static int COA_MTF_TROY_7 = 69;
	public final static int COA_MTF_PHOENICIA_1 = 70;
	public final static int COA_MTF_PHOENICIA_2 = 71;
	public final static int COA_MTF_PHOENICIA_3 = 72;
	public final static int COA_MTF_PHOENICIA_4 = 73;
	public final static int COA_MTF_PHOENICIA_5 = 74;
	public final static int COA_MTF_PHOENICIA_6 = 75;
	public final static int COA_MTF_PHOENICIA_7 = 76;
	public final static int COA_MTF_BABYLON_1 = 77;
	public final static int COA_MTF_BABYLON_2 = 78;
	public final static int COA_MTF_BABYLON_3 = 79;
	public final static int COA_MTF_BABYLON_4 = 80;
	public final static int COA_MTF_BABYLON_5 = 81;
	public final static int COA_MTF_BABYLON_6 = 82;
	public final static int COA_MTF_BABYLON_7 = 83;
	public final static int COA_MTF_EGYPT_1 = 84;
	public final static int COA_MTF_EGYPT_2 = 85;
	public final static int COA_MTF_EGYPT_3 = 86;
	public final static int COA_MTF_EGYPT_4 = 87;
	public final static int COA_MTF_EGYPT_5 = 88;
	public final static int COA_MTF_EGYPT_6 = 89;
	public final static int COA_MTF_EGYPT_7 = 90;
	public final static int COA_MTF_CARTHAGE_1 = 91;
	public final static int COA_MTF_CARTHAGE_2 = 92;
	public final static int COA_MTF_CARTHAGE_3 = 93;
	public final static int COA_MTF_CARTHAGE_4 = 94;
	public final static int COA_MTF_CARTHAGE_5 = 95;
	public final static int COA_MTF_CARTHAGE_6 = 96;
	public final static int COA_MTF_CARTHAGE_7 = 97;
	public final static int COA_MTF_PAUSED = 98;
	public final static int COA_MTF_MENUCAPTION = 99;
	public final static int COA_MTF_OPTIONSCAPTION = 100;
	public final static int COA_MTF_OPTIONS_TIPS = 101;
	public final static int COA_MTF_NOMOVIES = 102;
	public final static int COA_MTF_ROUND = 103;
	/**
	 * The COUNTRYn IDs are consecutive, with COUNTRYn equal to 103 + n; COUNTRY1 is 104 and
	 * COUNTRY12 is 115.
	 */
	public final static int COA_MTF_COUNTRY1 = 104;
	public final static int COA_MTF_COUNTRY2 = 105;
	public final static int COA_MTF_COUNTRY3 = 106;
	public final static int COA_MTF_COUNTRY4 = 107;
	public final static int COA_MTF_COUNTRY5 = 108;
	public final static int COA_MTF_COUNTRY6 = 109;
	public final static int COA_MTF_COUNTRY7 = 110;
	public final static int COA_MTF_COUNTRY8 = 111;
	public final static int COA_MTF_COUNTRY9 = 112;
	public final static int COA_MTF_COUNTRY10 = 113;
	public final static int COA_MTF_COUNTRY11 = 114;
	public final static int COA_MTF_COUNTRY12 = 115;
	public final static int COA_MTF_YOURTIME = 116;
	public final static int COA_MTF_STATTIMEBONUS = 117;
	public final static int COA_MTF_STATSCORE = 118;
	public final static int COA_MTF_TOTALSCORE = 119;
	public final static int COA_MTF_MAPNEWCYCLE = 120;
	public final static int COA_MTF_STARTNEWGAME = 121;
	public final static int COA_MTF_EXITGAME = 122;
	public final static int COA_MTF_RESTARTNOLOSTLIFE = 123;
	public final static int COA_MTF_RESTARTLOSTLIFE = 124;
	public final static int COA_MTF_ISPY_TIP_1 = 125;
	public final static int COA_MTF_ISPY_TIP_2 = 126;
	public final static int COA_MTF_ADVENTURECONTINUE = 127;
	public final static int COA_MTF_MSG_1 = 128;
	public final static int COA_MTF_MSG_2 = 129;
	public final static int COA_MTF_MSG_3 = 130;
	public final static int COA_MTF_YOUTAKESUN = 131;
	public final static int COA_MTF_SOYOUCOLLECTSUN = 132;
	public final static int COA_MTF_LOCKED_CHIP = 133;
	public final static int COA_MTF_DOUBLE_LOCKED_CHIP = 134;
	public final static int COA_MTF_NOT_FALLING_LOCKED_CHIP = 135;
	public final static int COA_MTF_NOT_FALLING_DOUBLE_LOCKED_CHIP = 136;
	public final static int COA_MTF_STONE = 137;
	public final static int COA_MTF_THISISMUSOR = 138;
	public final static int COA_MTF_SKIP_TEXT = 139;
	public final static int COA_MTF_SOUND_QUERY = 140;
	public final static int COA_MTF_QUERY_RESPONSE_Y = 141;
	public final static int COA_MTF_QUERY_RESPONSE_N = 142;
	public final static int COA_MTF_OPTIONS_LANGUAGE = 143;
	public final static int COA_MTF_OPTIONS_SOUND = 144;
	public final static int COA_MTF_SOUND_MUSIC = 145;
	public final static int COA_MTF_SOUND_FX = 146;
	public final static int COA_MTF_POSITION_ON = 147;
	public final static int COA_MTF_POSITION_OFF = 148;
	public final static int COA_MTF_HINT_AMULET = 149;
	public final static int COA_MTF_HINT_BONUS_PAD = 150;
	public final static int COA_MTF_MENU_HELP = 151;
	public final static int COA_MTF_HELP_RULES = 152;
	public final static int COA_MTF_HELP_CONTROLS = 153;
	public final static int COA_MTF_HELP_RULES_TEXT = 154;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_1 = 155;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_2 = 156;
	public final static int COA_MTF_HELP_CONTROLS_TOUCH = 157;
	public final static int COA_MTF_HELP_CONTROLS_AMULET = 158;
	public final static int COA_MTF_HINT_SELECT_ITEM = 159;
	public final static int COA_MTF_BUTTON_BACK = 160;
	public final static int COA_MTF_BUTTON_OK = 161;
	public final static int COA_MTF_BUTTON_START = 162;
	public final static int COA_MTF_MENU_RESUME = 163;
	public final static int COA_MTF_MENU_RESTART = 164;
	public final static int COA_MTF_MENU_SETTINGS = 165;
	public final static int COA_MTF_MENU_EXIT = 166;
	public final static int COA_MTF_MENU_NEW = 167;
	public final static int COA_MTF_MENU_CONTINUE = 168;
	public final static int COA_MTF_MENU_GAMES = 169;
	public final static int COA_MTF_LANGUAGE_QUERY = 170;
	/**
	 * From here the declaration order no longer follows value order: 172 is declared before 171,
	 * and later 175 comes before 174, 177 before 176, and 201 before 200. Always read the value
	 * itself rather than inferring it from the position of the line.
	 */
	public final static int COA_MTF_RESUME_NEW_QUERY = 172;
	public final static int COA_MTF_MENU_QUIT = 171;
	public final static int COA_MTF_LIFE_HINT_1 = 173;
	public final static int COA_MTF_TIME_HINT_1 = 175;
	public final static int COA_MTF_LIGHTNING_HINT_1 = 174;
	public final static int COA_MTF_BOMB_HINT_1 = 177;
	public final static int COA_MTF_SWAP_HINT_1 = 176;
	public final static int COA_MTF_SWAP_HINT_2 = 178;
	public final static int COA_MTF_BOMB_HINT_2 = 179;
	public final static int COA_MTF_LIGHTNING_HINT_2 = 180;
	public final static int COA_MTF_TIME_HINT_2 = 181;
	public final static int COA_MTF_QUITCONFIRM = 182;
	public final static int COA_MTF_HELP_RULES_TEXT_128X_1 = 183;
	public final static int COA_MTF_HELP_RULES_TEXT_128X_2 = 184;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_1_128X_1 = 185;
	public final static int COA_MTF_ABOUT = 186;
	public final static int COA_MTF_ABOUT_SECTION = 187;
	/**
	 * The WORLD_COMPLETE IDs are consecutive, with WORLD_COMPLETE_n equal to 187 + n; for example,
	 * WORLD_COMPLETE_12 is 199.
	 */
	public final static int COA_MTF_WORLD_COMPLETE_1 = 188;
	public final static int COA_MTF_WORLD_COMPLETE_2 = 189;
	public final static int COA_MTF_WORLD_COMPLETE_3 = 190;
	public final static int COA_MTF_WORLD_COMPLETE_4 = 191;
	public final static int COA_MTF_WORLD_COMPLETE_5 = 192;
	public final static int COA_MTF_WORLD_COMPLETE_6 = 193;
	public final static int COA_MTF_WORLD_COMPLETE_7 = 194;
	public final static int COA_MTF_WORLD_COMPLETE_8 = 195;
	public final static int COA_MTF_WORLD_COMPLETE_9 = 196;
	public final static int COA_MTF_WORLD_COMPLETE_10 = 197;
	public final static int COA_MTF_WORLD_COMPLETE_11 = 198;
	public final static int COA_MTF_WORLD_COMPLETE_12 = 199;
	public final static int COA_MTF_BUY_FULL_VERSION = 201;
	public final static int COA_MTF_BUY_FULL_VERSION_NOW = 200;
	public final static int COA_MTF_BUY_FULL_VERSION_LATER = 202;
	/**
	 * 203 is the highest string ID, which sets the 204-entry minimum noted for pack 0.
	 */
	public final static int COA_MTF_DEMO = 203;
	
// ########################## IDs of sounds ###################
		
	public final static int SOUND_ADDLIFE = 0;
	/**
	 * Sound IDs 0 to 4 equal font IDs 0 to 4. Read through getBinaryData, they name the same pack
	 * entry unless setResourcePackagePrefix changes the prefix between the two reads. The first
	 * ten sounds (0 to 9) are entries 0 to 9 of pack 0.
	 */
	public final static int SOUND_BOMB_EXPL = 1;
	public final static int SOUND_BOOM = 2;
	public final static int SOUND_BREAKFIGURE = 3;
	public final static int SOUND_BUTTONCLICK = 4;
	public final static int SOUND_CHIPMOVE = 5;
	public final static int SOUND_CHIPSELECT = 6;
	public final static int SOUND_CHIPTOSUN = 7;
	public final static int SOUND_CHIPWRONGMOVE = 8;
	public final static int SOUND_CRYSTAL_FLASH = 9;
	/**
	 * Unlike the other groups, the sound IDs from here on use the high half. 65536 splits as pack
	 * 1, entry 0, and 131072 splits as pack 2, entry 0.
	 */
	public final static int SOUND_FALLENVISBONUS = 65536;
	public final static int SOUND_GAMEPLAY = 131072;
	public final static int SOUND_GAME_OVER = 196608;
	/**
	 * 196609 splits into pack 3, entry 1; together with its neighbours, pack 3 holds entries 0 to
	 * 2.
	 */
	public final static int SOUND_ICEBREAK = 196609;
	public final static int SOUND_LEVEL_COMPLETE = 196610;
	/**
	 * 262144, 327680 and 393216 are each the first entry of packs 4, 5 and 6 in turn.
	 */
	public final static int SOUND_LEVEL_LOST = 262144;
	public final static int SOUND_MAINMENU = 327680;
	public final static int SOUND_MAP = 393216;
	/**
	 * 458752 to 458756 are entries 0 to 4 of pack 7.
	 */
	public final static int SOUND_MOVE_FLAG_IN_MAP = 458752;
	public final static int SOUND_NEW_COUNTRY = 458753;
	public final static int SOUND_NEW_CRYSTAL = 458754;
	public final static int SOUND_RESHUFFLE = 458755;
	public final static int SOUND_START_LEVEL = 458756;
	/**
	 * 524288 to 524294 are entries 0 to 6 of pack 8. For SOUND_UNLOCK, getBinaryData therefore
	 * skips six blocks before it reads the wanted one.
	 */
	public final static int SOUND_SUNADD = 524288;
	public final static int SOUND_SUNCHIPDESTROY = 524289;
	public final static int SOUND_SUNCOMPLETE = 524290;
	public final static int SOUND_TIMEOUT = 524291;
	public final static int SOUND_TIMEUP = 524292;
	public final static int SOUND_TIME_BONUS = 524293;
	public final static int SOUND_UNLOCK = 524294;
	
}
