/*
 * Integer IDs for fonts, sounds and text entries, decoded by ResourceManager. For binary data each
 * ID packs two numbers: getBinaryData takes the high bits (resID >> 16) as the pack file number
 * and the low 16 bits as the entry's position inside that file. getStringData(int, String[][])
 * splits an ID the same way into an outer and inner array index. Only the values matter at run
 * time, so renaming a constant is harmless but changing its number moves it to another entry or
 * pack.
 */
package c2ma.android.zodiacquest.wvga;

/**
 * Has no methods, so an implementing class gets every constant by its bare name. The font, sound
 * and COA_MTF groups reuse the same low numbers, so an ID alone does not say which set of files it
 * addresses. The prefix set through ResourceManager.setResourcePackagePrefix decides that, since
 * it is part of every pack path.
 */
public interface ResourceID {
	/**
	 * All font IDs are below 65536, so their pack number is 0 and their value is the entry
	 * position. With prefix p set, FONT_FONT1_BIN (3) resolves to file "/p_0", where getBinaryData
	 * skips three length-prefixed entries and returns the fourth.
	 */
	public static final int FONT_FONT0 = 0;
	public static final int FONT_FONT0_BIN = 1;
	public static final int FONT_FONT1 = 2;
	public static final int FONT_FONT1_BIN = 3;

	/**
	 * Fifth entry of pack 0, after two pairs of entries at positions 0 to 3.
	 */
	public static final int FONT_VICTORIAND41 = 4;

	/**
	 * Sound IDs are spread over pack files 0 to 8, and the entry position restarts at 0 in each
	 * new pack. Pack 0 holds the first ten sounds, positions 0 to 9.
	 */
	public static final int SOUND_ADDLIFE = 0;
	public static final int SOUND_BOMB_EXPL = 1;
	public static final int SOUND_BOOM = 2;
	public static final int SOUND_BREAKFIGURE = 3;
	public static final int SOUND_BUTTONCLICK = 4;
	public static final int SOUND_CHIPMOVE = 5;
	public static final int SOUND_CHIPSELECT = 6;
	public static final int SOUND_CHIPTOSUN = 7;
	public static final int SOUND_CHIPWRONGMOVE = 8;
	public static final int SOUND_CRYSTAL_FLASH = 9;
	/**
	 * 65536 is 1 << 16, so this ID is pack 1, position 0: the first entry of the second file.
	 */
	public static final int SOUND_FALLENVISBONUS = 65536;
	/**
	 * 131072 = 2 * 65536: pack 2, position 0.
	 */
	public static final int SOUND_GAMEPLAY = 131072;
	/**
	 * 196608 = 3 * 65536, the first of three entries in pack 3. The next two IDs add 1 and 2 for
	 * positions 1 and 2.
	 */
	public static final int SOUND_GAME_OVER = 196608;
	public static final int SOUND_ICEBREAK = 196609;
	public static final int SOUND_LEVEL_COMPLETE = 196610;
	/**
	 * Packs 4, 5 and 6 each hold one sound at position 0: 262144, 327680 and 393216 are 4, 5 and 6
	 * times 65536.
	 */
	public static final int SOUND_LEVEL_LOST = 262144;
	public static final int SOUND_MAINMENU = 327680;
	public static final int SOUND_MAP = 393216;
	/**
	 * 458752 = 7 * 65536 opens pack 7, which holds five entries. For example SOUND_START_LEVEL,
	 * 458756, is 458752 + 4, so getBinaryData opens "/" + prefix + "7" and skips four entries
	 * before reading.
	 */
	public static final int SOUND_MOVE_FLAG_IN_MAP = 458752;
	public static final int SOUND_NEW_COUNTRY = 458753;
	public static final int SOUND_NEW_CRYSTAL = 458754;
	public static final int SOUND_RESHUFFLE = 458755;
	public static final int SOUND_START_LEVEL = 458756;
	/**
	 * 524288 = 8 * 65536 opens pack 8, with positions 0 to 6 running through SOUND_UNLOCK.
	 */
	public static final int SOUND_SUNADD = 524288;
	public static final int SOUND_SUNCHIPDESTROY = 524289;
	public static final int SOUND_SUNCOMPLETE = 524290;
	public static final int SOUND_TIMEOUT = 524291;
	public static final int SOUND_TIMEUP = 524292;
	public static final int SOUND_TIME_BONUS = 524293;
	/**
	 * Highest ID: 524294 - 524288 = 6, the seventh entry of pack 8. A further sound in this pack
	 * would take 524295.
	 */
	public static final int SOUND_UNLOCK = 524294;

	/**
	 * Every COA_MTF value lies between 0 and 203, so the high bits are always 0. Passed to
	 * getStringData(int, String[][]), each one selects strings[0][value], which means the first
	 * string pack ("/" + prefix + "_0") must hold at least 204 entries in this exact order.
	 */
	public static final int COA_MTF_LANGUAGE_1 = 0;
	public static final int COA_MTF_LANGUAGE_2 = 1;
	public static final int COA_MTF_LANGUAGE_3 = 2;
	public static final int COA_MTF_LANGUAGE_4 = 3;
	public static final int COA_MTF_LANGUAGE_5 = 4;
	public static final int COA_MTF_LANGUAGE_6 = 5;
	/**
	 * Positions 6 to 11 are a run of six consecutive entries. Any code that walks them by adding
	 * an offset to COA_MTF_GAME_INTRO_0 depends on the numbering having no gaps.
	 */
	public static final int COA_MTF_GAME_INTRO_0 = 6;
	public static final int COA_MTF_GAME_INTRO_1 = 7;
	public static final int COA_MTF_GAME_INTRO_2 = 8;
	public static final int COA_MTF_GAME_INTRO_3 = 9;
	public static final int COA_MTF_GAME_INTRO_4 = 10;
	public static final int COA_MTF_GAME_INTRO_5 = 11;
	/**
	 * Each region has two consecutive entries, _0 and _1, from 12 up to 35. The named regions and
	 * the numbered worlds 8 to 12 continue the same run without gaps.
	 */
	public static final int COA_MTF_ROME_INTRO_0 = 12;
	public static final int COA_MTF_ROME_INTRO_1 = 13;
	public static final int COA_MTF_GREECE_INTRO_0 = 14;
	public static final int COA_MTF_GREECE_INTRO_1 = 15;
	public static final int COA_MTF_TROY_INTRO_0 = 16;
	public static final int COA_MTF_TROY_INTRO_1 = 17;
	public static final int COA_MTF_PHOENICIA_INTRO_0 = 18;
	public static final int COA_MTF_PHOENICIA_INTRO_1 = 19;
	public static final int COA_MTF_BABYLON_INTRO_0 = 20;
	public static final int COA_MTF_BABYLON_INTRO_1 = 21;
	public static final int COA_MTF_EGYPT_INTRO_0 = 22;
	public static final int COA_MTF_EGYPT_INTRO_1 = 23;
	public static final int COA_MTF_CARTHAGE_INTRO_0 = 24;
	public static final int COA_MTF_CARTHAGE_INTRO_1 = 25;
	public static final int COA_MTF_WORLD_8_INTRO_0 = 26;
	public static final int COA_MTF_WORLD_8_INTRO_1 = 27;
	public static final int COA_MTF_WORLD_9_INTRO_0 = 28;
	public static final int COA_MTF_WORLD_9_INTRO_1 = 29;
	public static final int COA_MTF_WORLD_10_INTRO_0 = 30;
	public static final int COA_MTF_WORLD_10_INTRO_1 = 31;
	public static final int COA_MTF_WORLD_11_INTRO_0 = 32;
	public static final int COA_MTF_WORLD_11_INTRO_1 = 33;
	public static final int COA_MTF_WORLD_12_INTRO_0 = 34;
	public static final int COA_MTF_WORLD_12_INTRO_1 = 35;
	/**
	 * After the region pairs the numbering continues at 36 with single entries.
	 */
	public static final int COA_MTF_HARRYUPTIMEISOUT = 36;
	public static final int COA_MTF_LEVELCOMPLETE = 37;
	public static final int COA_MTF_STATISTICS = 38;
	public static final int COA_MTF_YOULOSELIFE = 39;
	public static final int COA_MTF_EXITCONFIRM = 40;
	public static final int COA_MTF_MENUINGAMECAPTION = 41;
	public static final int COA_MTF_EXITGAMECAPTION = 42;
	public static final int COA_MTF_LIFELOSECAPTION = 43;
	public static final int COA_MTF_GAMEOVERCAPTION = 44;
	public static final int COA_MTF_LOAD = 45;
	public static final int COA_MTF_FINALMAPTEXT = 46;
	public static final int COA_MTF_GAMEOVER = 47;
	public static final int COA_MTF_LIVESLEFT = 48;
	public static final int COA_MTF_ONELIFELEFT = 49;
	public static final int COA_MTF_FINALCREDITS = 50;
	/**
	 * Per-region entries run in blocks: five for ROME (51 to 55) and seven each for the regions
	 * that follow, ending at 97.
	 */
	public static final int COA_MTF_ROME_1 = 51;
	public static final int COA_MTF_ROME_2 = 52;
	public static final int COA_MTF_ROME_3 = 53;
	public static final int COA_MTF_ROME_4 = 54;
	public static final int COA_MTF_ROME_5 = 55;
	public static final int COA_MTF_GREECE_1 = 56;
	public static final int COA_MTF_GREECE_2 = 57;
	public static final int COA_MTF_GREECE_3 = 58;
	public static final int COA_MTF_GREECE_4 = 59;
	public static final int COA_MTF_GREECE_5 = 60;
	public static final int COA_MTF_GREECE_6 = 61;
	public static final int COA_MTF_GREECE_7 = 62;
	public static final int COA_MTF_TROY_1 = 63;
	public static final int COA_MTF_TROY_2 = 64;
	public static final int COA_MTF_TROY_3 = 65;
	public static final int COA_MTF_TROY_4 = 66;
	public static final int COA_MTF_TROY_5 = 67;
	public static final int COA_MTF_TROY_6 = 68;
	public static final int COA_MTF_TROY_7 = 69;
	public static final int COA_MTF_PHOENICIA_1 = 70;
	public static final int COA_MTF_PHOENICIA_2 = 71;
	public static final int COA_MTF_PHOENICIA_3 = 72;
	public static final int COA_MTF_PHOENICIA_4 = 73;
	public static final int COA_MTF_PHOENICIA_5 = 74;
	public static final int COA_MTF_PHOENICIA_6 = 75;
	public static final int COA_MTF_PHOENICIA_7 = 76;
	public static final int COA_MTF_BABYLON_1 = 77;
	public static final int COA_MTF_BABYLON_2 = 78;
	public static final int COA_MTF_BABYLON_3 = 79;
	public static final int COA_MTF_BABYLON_4 = 80;
	public static final int COA_MTF_BABYLON_5 = 81;
	public static final int COA_MTF_BABYLON_6 = 82;
	public static final int COA_MTF_BABYLON_7 = 83;
	public static final int COA_MTF_EGYPT_1 = 84;
	public static final int COA_MTF_EGYPT_2 = 85;
	public static final int COA_MTF_EGYPT_3 = 86;
	public static final int COA_MTF_EGYPT_4 = 87;
	public static final int COA_MTF_EGYPT_5 = 88;
	public static final int COA_MTF_EGYPT_6 = 89;
	public static final int COA_MTF_EGYPT_7 = 90;
	public static final int COA_MTF_CARTHAGE_1 = 91;
	public static final int COA_MTF_CARTHAGE_2 = 92;
	public static final int COA_MTF_CARTHAGE_3 = 93;
	public static final int COA_MTF_CARTHAGE_4 = 94;
	public static final int COA_MTF_CARTHAGE_5 = 95;
	public static final int COA_MTF_CARTHAGE_6 = 96;
	public static final int COA_MTF_CARTHAGE_7 = 97;
	public static final int COA_MTF_PAUSED = 98;
	public static final int COA_MTF_MENUCAPTION = 99;
	public static final int COA_MTF_OPTIONSCAPTION = 100;
	public static final int COA_MTF_OPTIONS_TIPS = 101;
	public static final int COA_MTF_NOMOVIES = 102;
	public static final int COA_MTF_ROUND = 103;
	/**
	 * COA_MTF_COUNTRY1 to COA_MTF_COUNTRY12 take twelve consecutive values, 104 to 115.
	 */
	public static final int COA_MTF_COUNTRY1 = 104;
	public static final int COA_MTF_COUNTRY2 = 105;
	public static final int COA_MTF_COUNTRY3 = 106;
	public static final int COA_MTF_COUNTRY4 = 107;
	public static final int COA_MTF_COUNTRY5 = 108;
	public static final int COA_MTF_COUNTRY6 = 109;
	public static final int COA_MTF_COUNTRY7 = 110;
	public static final int COA_MTF_COUNTRY8 = 111;
	public static final int COA_MTF_COUNTRY9 = 112;
	public static final int COA_MTF_COUNTRY10 = 113;
	public static final int COA_MTF_COUNTRY11 = 114;
	public static final int COA_MTF_COUNTRY12 = 115;
	public static final int COA_MTF_YOURTIME = 116;
	public static final int COA_MTF_STATTIMEBONUS = 117;
	public static final int COA_MTF_STATSCORE = 118;
	public static final int COA_MTF_TOTALSCORE = 119;
	public static final int COA_MTF_MAPNEWCYCLE = 120;
	public static final int COA_MTF_STARTNEWGAME = 121;
	public static final int COA_MTF_EXITGAME = 122;
	public static final int COA_MTF_RESTARTNOLOSTLIFE = 123;
	public static final int COA_MTF_RESTARTLOSTLIFE = 124;
	public static final int COA_MTF_ISPY_TIP_1 = 125;
	public static final int COA_MTF_ISPY_TIP_2 = 126;
	public static final int COA_MTF_ADVENTURECONTINUE = 127;
	public static final int COA_MTF_MSG_1 = 128;
	public static final int COA_MTF_MSG_2 = 129;
	public static final int COA_MTF_MSG_3 = 130;
	public static final int COA_MTF_YOUTAKESUN = 131;
	public static final int COA_MTF_SOYOUCOLLECTSUN = 132;
	public static final int COA_MTF_LOCKED_CHIP = 133;
	public static final int COA_MTF_DOUBLE_LOCKED_CHIP = 134;
	public static final int COA_MTF_NOT_FALLING_LOCKED_CHIP = 135;
	public static final int COA_MTF_NOT_FALLING_DOUBLE_LOCKED_CHIP = 136;
	public static final int COA_MTF_STONE = 137;
	public static final int COA_MTF_THISISMUSOR = 138;
	public static final int COA_MTF_SKIP_TEXT = 139;
	public static final int COA_MTF_SOUND_QUERY = 140;
	public static final int COA_MTF_QUERY_RESPONSE_Y = 141;
	public static final int COA_MTF_QUERY_RESPONSE_N = 142;
	public static final int COA_MTF_OPTIONS_LANGUAGE = 143;
	public static final int COA_MTF_OPTIONS_SOUND = 144;
	public static final int COA_MTF_SOUND_MUSIC = 145;
	public static final int COA_MTF_SOUND_FX = 146;
	public static final int COA_MTF_POSITION_ON = 147;
	public static final int COA_MTF_POSITION_OFF = 148;
	public static final int COA_MTF_HINT_AMULET = 149;
	public static final int COA_MTF_HINT_BONUS_PAD = 150;
	public static final int COA_MTF_MENU_HELP = 151;
	public static final int COA_MTF_HELP_RULES = 152;
	/**
	 * Declaration order and numeric order differ here. HELP_RULES_TEXT is 154 and HELP_CONTROLS is
	 * 153, so entries must be matched to the pack by value, not by line position.
	 */
	public static final int COA_MTF_HELP_RULES_TEXT = 154;
	public static final int COA_MTF_HELP_CONTROLS = 153;
	public static final int COA_MTF_HELP_CONTROLS_TEXT_1 = 155;
	public static final int COA_MTF_HELP_CONTROLS_TEXT_2 = 156;
	public static final int COA_MTF_HELP_CONTROLS_TOUCH = 157;
	public static final int COA_MTF_HELP_CONTROLS_AMULET = 158;
	public static final int COA_MTF_HINT_SELECT_ITEM = 159;
	public static final int COA_MTF_BUTTON_BACK = 160;
	public static final int COA_MTF_BUTTON_OK = 161;
	public static final int COA_MTF_BUTTON_START = 162;
	public static final int COA_MTF_MENU_RESUME = 163;
	public static final int COA_MTF_MENU_RESTART = 164;
	public static final int COA_MTF_MENU_SETTINGS = 165;
	public static final int COA_MTF_MENU_EXIT = 166;
	public static final int COA_MTF_MENU_NEW = 167;
	public static final int COA_MTF_MENU_CONTINUE = 168;
	public static final int COA_MTF_MENU_GAMES = 169;
	public static final int COA_MTF_LANGUAGE_QUERY = 170;
	public static final int COA_MTF_MENU_QUIT = 171;
	public static final int COA_MTF_RESUME_NEW_QUERY = 172;
	public static final int COA_MTF_LIFE_HINT_1 = 173;
	public static final int COA_MTF_LIGHTNING_HINT_1 = 174;
	public static final int COA_MTF_TIME_HINT_1 = 175;
	public static final int COA_MTF_SWAP_HINT_1 = 176;
	public static final int COA_MTF_BOMB_HINT_1 = 177;
	public static final int COA_MTF_SWAP_HINT_2 = 178;
	public static final int COA_MTF_BOMB_HINT_2 = 179;
	public static final int COA_MTF_LIGHTNING_HINT_2 = 180;
	public static final int COA_MTF_TIME_HINT_2 = 181;
	public static final int COA_MTF_QUITCONFIRM = 182;
	/**
	 * Declared before 183 and 184 but numbered 185. The three values still cover 183 to 185
	 * without a gap.
	 */
	public static final int COA_MTF_HELP_CONTROLS_TEXT_1_128X_1 = 185;
	public static final int COA_MTF_HELP_RULES_TEXT_128X_1 = 183;
	public static final int COA_MTF_HELP_RULES_TEXT_128X_2 = 184;
	public static final int COA_MTF_ABOUT = 186;
	public static final int COA_MTF_ABOUT_SECTION = 187;
	/**
	 * Twelve consecutive values, 188 to 199.
	 */
	public static final int COA_MTF_WORLD_COMPLETE_1 = 188;
	public static final int COA_MTF_WORLD_COMPLETE_2 = 189;
	public static final int COA_MTF_WORLD_COMPLETE_3 = 190;
	public static final int COA_MTF_WORLD_COMPLETE_4 = 191;
	public static final int COA_MTF_WORLD_COMPLETE_5 = 192;
	public static final int COA_MTF_WORLD_COMPLETE_6 = 193;
	public static final int COA_MTF_WORLD_COMPLETE_7 = 194;
	public static final int COA_MTF_WORLD_COMPLETE_8 = 195;
	public static final int COA_MTF_WORLD_COMPLETE_9 = 196;
	public static final int COA_MTF_WORLD_COMPLETE_10 = 197;
	public static final int COA_MTF_WORLD_COMPLETE_11 = 198;
	public static final int COA_MTF_WORLD_COMPLETE_12 = 199;
	public static final int COA_MTF_BUY_FULL_VERSION_NOW = 200;
	public static final int COA_MTF_BUY_FULL_VERSION = 201;
	public static final int COA_MTF_BUY_FULL_VERSION_LATER = 202;
	/**
	 * Highest text ID. A new entry would take 204 and needs a matching string appended to pack 0.
	 */
	public static final int COA_MTF_DEMO = 203;

}
