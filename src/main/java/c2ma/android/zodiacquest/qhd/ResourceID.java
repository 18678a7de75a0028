/*
 * Integer IDs for fonts, sounds and text strings, held as interface constants so code can refer to
 * each resource by name. Each group starts its own count at zero, so equal values in different
 * groups are told apart only by where they are used: FONT_FONT0, SOUND_ADDLIFE and
 * COA_MTF_LANGUAGE_1 are all 0. Some sound values also use the bits above 0xFFFF. This matches the
 * split in ResourceManager.getBinaryData, where i_id >> 16 picks the pack file and i_id & 0xffff
 * counts the entries to skip.
 */
package c2ma.android.zodiacquest.qhd;

/**
 * IDs of my kind of resource here
 */
public interface ResourceID
{
	//-----------======= Font =======------------
	public static final int FONT_FONT0				= 0;
	/**
	 * No font ID has bits above 0xFFFF, so under the pack/entry split every font is in pack 0,
	 * with FONT_FONT0 to FONT_VICTORIAND41 as entries 0 to 4.
	 */
	public static final int FONT_FONT0_BIN			= 1;
	public static final int FONT_FONT1				= 2;
	public static final int FONT_FONT1_BIN			= 3;
	public static final int FONT_VICTORIAND41		= 4;

	//-----------======= Sounds =======------------
	public static final int SOUND_ADDLIFE			= 0;
	/**
	 * SOUND_ADDLIFE to SOUND_CRYSTAL_FLASH are 0 to 9, which puts ten sounds in pack 0, entries 0
	 * to 9.
	 */
	public static final int SOUND_BOMB_EXPL			= 1;
	public static final int SOUND_BOOM				= 2;
	public static final int SOUND_BREAKFIGURE		= 3;
	public static final int SOUND_BUTTONCLICK		= 4;
	public static final int SOUND_CHIPMOVE			= 5;
	public static final int SOUND_CHIPSELECT		= 6;
	public static final int SOUND_CHIPTOSUN			= 7;
	public static final int SOUND_CHIPWRONGMOVE		= 8;
	public static final int SOUND_CRYSTAL_FLASH		= 9;
	/**
	 * 0x10000 splits into pack 1, entry 0. Passed to getBinaryData, it opens "/" + prefix + "1",
	 * reads the header int, skips no blocks and returns the first length-prefixed block.
	 */
	public static final int SOUND_FALLENVISBONUS	= 0x10000;
	public static final int SOUND_GAMEPLAY			= 0x20000;
	public static final int SOUND_GAME_OVER			= 0x30000;
	/**
	 * A low half is a position inside its pack, so these values must follow the order of the
	 * blocks in pack 3. 0x30001 skips one block, the one 0x30000 names, and returns the next.
	 */
	public static final int SOUND_ICEBREAK			= 0x30001;
	public static final int SOUND_LEVEL_COMPLETE	= 0x30002;
	/**
	 * Packs 1, 2, 4, 5 and 6 each hold one sound, always at entry 0, so their IDs are just the
	 * pack number shifted left 16 bits.
	 */
	public static final int SOUND_LEVEL_LOST		= 0x40000;
	public static final int SOUND_MAINMENU			= 0x50000;
	public static final int SOUND_MAP				= 0x60000;
	public static final int SOUND_MOVE_FLAG_IN_MAP	= 0x70000;
	public static final int SOUND_NEW_COUNTRY		= 0x70001;
	public static final int SOUND_NEW_CRYSTAL		= 0x70002;
	public static final int SOUND_RESHUFFLE			= 0x70003;
	public static final int SOUND_START_LEVEL		= 0x70004;
	/**
	 * Pack 8 holds the most sounds here, seven, with low halves 0 to 6. SOUND_UNLOCK, 0x80006,
	 * makes getBinaryData read past six length-prefixed blocks before returning the seventh.
	 */
	public static final int SOUND_SUNADD			= 0x80000;
	public static final int SOUND_SUNCHIPDESTROY	= 0x80001;
	public static final int SOUND_SUNCOMPLETE		= 0x80002;
	public static final int SOUND_TIMEOUT			= 0x80003;
	public static final int SOUND_TIMEUP			= 0x80004;
	public static final int SOUND_TIME_BONUS		= 0x80005;
	public static final int SOUND_UNLOCK			= 0x80006;

	//-----------======= Texts =======------------
	public static final int COA_MTF_LANGUAGE_1				= 0;
	/**
	 * Text IDs stay below 0x10000. As a pack/entry pair, n is pack 0, entry n, and
	 * getStringData(int, String[][]) returns i_ID_Strings[0][n] for it. Across all the text
	 * groups, every value from 0 to 203 is used exactly once.
	 */
	public static final int COA_MTF_LANGUAGE_2				= 1;
	public static final int COA_MTF_LANGUAGE_3				= 2;
	public static final int COA_MTF_LANGUAGE_4				= 3;
	public static final int COA_MTF_LANGUAGE_5				= 4;
	public static final int COA_MTF_LANGUAGE_6				= 5;

	public static final int COA_MTF_GAME_INTRO_0			= 6;
	public static final int COA_MTF_GAME_INTRO_1			= 7;
	public static final int COA_MTF_GAME_INTRO_2			= 8;
	public static final int COA_MTF_GAME_INTRO_3			= 9;
	public static final int COA_MTF_GAME_INTRO_4			= 10;
	public static final int COA_MTF_GAME_INTRO_5			= 11;

	/**
	 * Twelve worlds get two intro lines each, covering 12 to 35. The first line of world w,
	 * counting from 1, is 12 + 2 * (w - 1). For example, Egypt is sixth in the list and starts at
	 * 22, and WORLD_12 starts at 34.
	 */
	public static final int COA_MTF_ROME_INTRO_0			= 12;
	public static final int COA_MTF_ROME_INTRO_1			= 13;
	public static final int COA_MTF_GREECE_INTRO_0			= 14;
	public static final int COA_MTF_GREECE_INTRO_1			= 15;
	public static final int COA_MTF_TROY_INTRO_0			= 16;
	public static final int COA_MTF_TROY_INTRO_1			= 17;
	public static final int COA_MTF_PHOENICIA_INTRO_0		= 18;
	public static final int COA_MTF_PHOENICIA_INTRO_1		= 19;
	public static final int COA_MTF_BABYLON_INTRO_0			= 20;
	public static final int COA_MTF_BABYLON_INTRO_1			= 21;
	public static final int COA_MTF_EGYPT_INTRO_0			= 22;
	public static final int COA_MTF_EGYPT_INTRO_1			= 23;
	public static final int COA_MTF_CARTHAGE_INTRO_0		= 24;
	public static final int COA_MTF_CARTHAGE_INTRO_1		= 25;
	public static final int COA_MTF_WORLD_8_INTRO_0			= 26;
	public static final int COA_MTF_WORLD_8_INTRO_1			= 27;
	public static final int COA_MTF_WORLD_9_INTRO_0			= 28;
	public static final int COA_MTF_WORLD_9_INTRO_1			= 29;
	public static final int COA_MTF_WORLD_10_INTRO_0		= 30;
	public static final int COA_MTF_WORLD_10_INTRO_1		= 31;
	public static final int COA_MTF_WORLD_11_INTRO_0		= 32;
	public static final int COA_MTF_WORLD_11_INTRO_1		= 33;
	public static final int COA_MTF_WORLD_12_INTRO_0		= 34;
	public static final int COA_MTF_WORLD_12_INTRO_1		= 35;
	public static final int COA_MTF_HARRYUPTIMEISOUT		= 36;
	public static final int COA_MTF_LEVELCOMPLETE			= 37;
	public static final int COA_MTF_STATISTICS				= 38;
	public static final int COA_MTF_YOULOSELIFE				= 39;

	public static final int COA_MTF_EXITCONFIRM				= 40;
	public static final int COA_MTF_MENUINGAMECAPTION		= 41;
	public static final int COA_MTF_EXITGAMECAPTION			= 42;
	public static final int COA_MTF_LIFELOSECAPTION			= 43;
	public static final int COA_MTF_GAMEOVERCAPTION			= 44;

	public static final int COA_MTF_LOAD					= 45;
	public static final int COA_MTF_FINALMAPTEXT			= 46;
	public static final int COA_MTF_GAMEOVER				= 47;
	public static final int COA_MTF_LIVESLEFT				= 48;
	public static final int COA_MTF_ONELIFELEFT				= 49;

	public static final int COA_MTF_FINALCREDITS			= 50;
	/**
	 * Per-world text runs differ in length. Rome has five entries (51 to 55), while Greece, Troy,
	 * Phoenicia, Babylon, Egypt and Carthage have seven each (56 to 97). The start of a world's
	 * run therefore cannot come from one fixed stride.
	 */
	public static final int COA_MTF_ROME_1					= 51;
	public static final int COA_MTF_ROME_2					= 52;
	public static final int COA_MTF_ROME_3					= 53;
	public static final int COA_MTF_ROME_4					= 54;
	public static final int COA_MTF_ROME_5					= 55;
	public static final int COA_MTF_GREECE_1				= 56;
	public static final int COA_MTF_GREECE_2				= 57;
	public static final int COA_MTF_GREECE_3				= 58;
	public static final int COA_MTF_GREECE_4				= 59;
	public static final int COA_MTF_GREECE_5				= 60;
	public static final int COA_MTF_GREECE_6				= 61;
	public static final int COA_MTF_GREECE_7				= 62;
	public static final int COA_MTF_TROY_1				= 63;
	public static final int COA_MTF_TROY_2				= 64;
	public static final int COA_MTF_TROY_3				= 65;
	public static final int COA_MTF_TROY_4				= 66;
	public static final int COA_MTF_TROY_5				= 67;
	public static final int COA_MTF_TROY_6				= 68;
	public static final int COA_MTF_TROY_7				= 69;
	public static final int COA_MTF_PHOENICIA_1				= 70;
	public static final int COA_MTF_PHOENICIA_2				= 71;
	public static final int COA_MTF_PHOENICIA_3				= 72;
	public static final int COA_MTF_PHOENICIA_4				= 73;
	public static final int COA_MTF_PHOENICIA_5				= 74;
	public static final int COA_MTF_PHOENICIA_6				= 75;
	public static final int COA_MTF_PHOENICIA_7				= 76;
	public static final int COA_MTF_BABYLON_1				= 77;
	public static final int COA_MTF_BABYLON_2				= 78;
	public static final int COA_MTF_BABYLON_3				= 79;
	public static final int COA_MTF_BABYLON_4				= 80;
	public static final int COA_MTF_BABYLON_5				= 81;
	public static final int COA_MTF_BABYLON_6				= 82;
	public static final int COA_MTF_BABYLON_7				= 83;
	public static final int COA_MTF_EGYPT_1					= 84;
	public static final int COA_MTF_EGYPT_2					= 85;
	public static final int COA_MTF_EGYPT_3					= 86;
	public static final int COA_MTF_EGYPT_4					= 87;
	public static final int COA_MTF_EGYPT_5					= 88;
	public static final int COA_MTF_EGYPT_6					= 89;
	public static final int COA_MTF_EGYPT_7					= 90;
	public static final int COA_MTF_CARTHAGE_1			= 91;
	public static final int COA_MTF_CARTHAGE_2			= 92;
	public static final int COA_MTF_CARTHAGE_3			= 93;
	public static final int COA_MTF_CARTHAGE_4			= 94;
	public static final int COA_MTF_CARTHAGE_5			= 95;
	public static final int COA_MTF_CARTHAGE_6			= 96;
	public static final int COA_MTF_CARTHAGE_7			= 97;

	public static final int COA_MTF_PAUSED				= 98;
	public static final int COA_MTF_MENUCAPTION			= 99;
	public static final int COA_MTF_OPTIONSCAPTION		= 100;
	public static final int COA_MTF_OPTIONS_TIPS		= 101;
	public static final int COA_MTF_NOMOVIES			= 102;
	public static final int COA_MTF_ROUND				= 103;

	/**
	 * Country k, counting from 1, is 103 + k. For example, COUNTRY1 is 104 and COUNTRY12 is 115.
	 */
	public static final int COA_MTF_COUNTRY1			= 104;
	public static final int COA_MTF_COUNTRY2			= 105;
	public static final int COA_MTF_COUNTRY3			= 106;
	public static final int COA_MTF_COUNTRY4			= 107;
	public static final int COA_MTF_COUNTRY5			= 108;
	public static final int COA_MTF_COUNTRY6			= 109;
	public static final int COA_MTF_COUNTRY7			= 110;
	public static final int COA_MTF_COUNTRY8			= 111;
	public static final int COA_MTF_COUNTRY9			= 112;
	public static final int COA_MTF_COUNTRY10			= 113;
	public static final int COA_MTF_COUNTRY11			= 114;
	public static final int COA_MTF_COUNTRY12			= 115;

	public static final int COA_MTF_YOURTIME			= 116;
	public static final int COA_MTF_STATTIMEBONUS		= 117;
	public static final int COA_MTF_STATSCORE			= 118;
	public static final int COA_MTF_TOTALSCORE			= 119;

	public static final int COA_MTF_MAPNEWCYCLE			= 120;
	public static final int COA_MTF_STARTNEWGAME		= 121;
	public static final int COA_MTF_EXITGAME			= 122;
	public static final int COA_MTF_RESTARTNOLOSTLIFE	= 123;
	public static final int COA_MTF_RESTARTLOSTLIFE		= 124;
	public static final int COA_MTF_ISPY_TIP_1			= 125;
	public static final int COA_MTF_ISPY_TIP_2			= 126;
	public static final int COA_MTF_ADVENTURECONTINUE	= 127;
	public static final int COA_MTF_MSG_1				= 128;
	public static final int COA_MTF_MSG_2				= 129;
	public static final int COA_MTF_MSG_3				= 130;

	public static final int COA_MTF_YOUTAKESUN			= 131;
	public static final int COA_MTF_SOYOUCOLLECTSUN		= 132;
	public static final int COA_MTF_LOCKED_CHIP			= 133;
	public static final int COA_MTF_DOUBLE_LOCKED_CHIP	= 134;
	public static final int COA_MTF_NOT_FALLING_LOCKED_CHIP		= 135;
	public static final int COA_MTF_NOT_FALLING_DOUBLE_LOCKED_CHIP= 136;
	public static final int COA_MTF_STONE				= 137;
	public static final int COA_MTF_THISISMUSOR			= 138;
	public static final int COA_MTF_SKIP_TEXT			= 139;

	public static final int COA_MTF_SOUND_QUERY			= 140;
	public static final int COA_MTF_QUERY_RESPONSE_Y	= 141;
	public static final int COA_MTF_QUERY_RESPONSE_N	= 142;
	public static final int COA_MTF_OPTIONS_LANGUAGE	= 143;

	public static final int COA_MTF_OPTIONS_SOUND		= 144;
	public static final int COA_MTF_SOUND_MUSIC			= 145;
	public static final int COA_MTF_SOUND_FX			= 146;

	public static final int COA_MTF_POSITION_ON			= 147;
	public static final int COA_MTF_POSITION_OFF		= 148;
	public static final int COA_MTF_HINT_AMULET			= 149;
	public static final int COA_MTF_HINT_BONUS_PAD		= 150;

	public static final int COA_MTF_MENU_HELP			= 151;
	public static final int COA_MTF_HELP_RULES			= 152;
	/**
	 * Values here break line order. HELP_RULES is 152, HELP_CONTROLS is 153 and HELP_RULES_TEXT is
	 * 154, so in numeric order they run 151, 152, 153, 154, 155, not as listed. Each value, not
	 * its place in the file, picks the string.
	 */
	public static final int COA_MTF_HELP_RULES_TEXT		= 154;

	public static final int COA_MTF_HELP_CONTROLS		= 153;
	public static final int COA_MTF_HELP_CONTROLS_TEXT_1		= 155;
	public static final int COA_MTF_HELP_CONTROLS_TEXT_2		= 156;
	public static final int COA_MTF_HELP_CONTROLS_TOUCH			= 157;
	public static final int COA_MTF_HELP_CONTROLS_AMULET		= 158;

	public static final int COA_MTF_HINT_SELECT_ITEM	= 159;

	public static final int COA_MTF_BUTTON_BACK				= 160;
	public static final int COA_MTF_BUTTON_OK				= 161;
	public static final int COA_MTF_BUTTON_START			= 162;

	public static final int COA_MTF_MENU_RESUME				= 163;
	public static final int COA_MTF_MENU_RESTART			= 164;
	public static final int COA_MTF_MENU_SETTINGS			= 165;
	public static final int COA_MTF_MENU_EXIT				= 166;
	public static final int COA_MTF_MENU_NEW				= 167;
	public static final int COA_MTF_MENU_CONTINUE			= 168;
	public static final int COA_MTF_MENU_GAMES				= 169;

	public static final int COA_MTF_LANGUAGE_QUERY			= 170;
	public static final int COA_MTF_MENU_QUIT				= 171;
	public static final int COA_MTF_RESUME_NEW_QUERY		= 172;
	public static final int COA_MTF_LIFE_HINT_1				= 173;
	public static final int COA_MTF_LIGHTNING_HINT_1		= 174;

	public static final int COA_MTF_TIME_HINT_1				= 175;
	public static final int COA_MTF_SWAP_HINT_1				= 176;

	public static final int COA_MTF_BOMB_HINT_1				= 177;
	/**
	 * The second hint line is not at a fixed offset from the first. SWAP goes from 176 to 178 and
	 * BOMB from 177 to 179, both +2. LIGHTNING goes from 174 to 180 and TIME from 175 to 181, both
	 * +6. LIFE has only 173.
	 */
	public static final int COA_MTF_SWAP_HINT_2				= 178;
	public static final int COA_MTF_BOMB_HINT_2				= 179;
	public static final int COA_MTF_LIGHTNING_HINT_2		= 180;
	public static final int COA_MTF_TIME_HINT_2				= 181;

	public static final int COA_MTF_QUITCONFIRM				= 182;

	public static final int COA_MTF_HELP_RULES_TEXT_128X_1	= 183;
	public static final int COA_MTF_HELP_RULES_TEXT_128X_2	= 184;
	public static final int COA_MTF_HELP_CONTROLS_TEXT_1_128X_1	= 185;

	public static final int COA_MTF_ABOUT					= 186;
	public static final int COA_MTF_ABOUT_SECTION			= 187;

	/**
	 * World w, counting from 1 to 12, finishes with text 187 + w. For example, world 1 is 188 and
	 * world 12 is 199.
	 */
	public static final int COA_MTF_WORLD_COMPLETE_1		= 188;
	public static final int COA_MTF_WORLD_COMPLETE_2		= 189;
	public static final int COA_MTF_WORLD_COMPLETE_3		= 190;
	public static final int COA_MTF_WORLD_COMPLETE_4		= 191;
	public static final int COA_MTF_WORLD_COMPLETE_5		= 192;
	public static final int COA_MTF_WORLD_COMPLETE_6		= 193;
	public static final int COA_MTF_WORLD_COMPLETE_7		= 194;
	public static final int COA_MTF_WORLD_COMPLETE_8		= 195;
	public static final int COA_MTF_WORLD_COMPLETE_9		= 196;
	public static final int COA_MTF_WORLD_COMPLETE_10		= 197;
	public static final int COA_MTF_WORLD_COMPLETE_11		= 198;
	public static final int COA_MTF_WORLD_COMPLETE_12		= 199;

	/**
	 * These four IDs close the text range at 203. loadStringPack sizes its array from the count
	 * int at the start of the pack, so a single pack that all text IDs index into needs that count
	 * to be at least 204.
	 */
	public static final int COA_MTF_BUY_FULL_VERSION_NOW	= 200;
	public static final int COA_MTF_BUY_FULL_VERSION		= 201;
	public static final int COA_MTF_BUY_FULL_VERSION_LATER	= 202;
	public static final int COA_MTF_DEMO					= 203;
	
}
