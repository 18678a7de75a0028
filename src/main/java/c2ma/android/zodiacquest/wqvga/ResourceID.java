/*
 * Defines the integer ids the game uses to find fonts, sounds and text through ResourceManager.
 * Sound and text ids pack two fields into one int. The upper 16 bits pick a pool or pack, and the
 * lower 16 bits pick an entry inside it, which is how getBinaryData and the string-pack
 * getStringData split them. Ids of different kinds share the same numbers, so an id only has
 * meaning together with the lookup method and source the caller uses.
 */
package c2ma.android.zodiacquest.wqvga;

/**
 * Only constants live here. Changing any value moves the lookup to a different entry, so values
 * must stay in step with the order of entries in the resource files.
 */
public interface ResourceID {

	/**
	 * Font ids carry no pool shift, so under ResourceManager's split the values 0 to 4 fall in
	 * pool 0 at index 0 to 4. They repeat the numbers of SOUND_ADDLIFE through SOUND_BUTTONCLICK
	 * and COA_MTF_LANGUAGE_1 through COA_MTF_LANGUAGE_5.
	 */
	public final static int FONT_FONT0 = 0;
	/**
	 * Each _BIN id is the odd number right after the font of the same name; FONT_VICTORIAND41 has
	 * no such partner.
	 */
	public final static int FONT_FONT0_BIN = 1;
	public final static int FONT_FONT1 = 2;
	public final static int FONT_FONT1_BIN = 3;
	public final static int FONT_VICTORIAND41 = 4;
	/**
	 * Sounds are spread over pools 0 through 8, and each pool counts its own index from 0. For
	 * example, SOUND_ADDLIFE is (0 << 16) | 0 = 0, so getBinaryData opens the pool 0 file and
	 * reads its first block without skipping any.
	 */
	public final static int SOUND_ADDLIFE = (0 << 16) | 0x0000;
	public final static int SOUND_BOMB_EXPL = (0 << 16) | 0x0001;
	public final static int SOUND_BOOM = (0 << 16) | 0x0002;
	public final static int SOUND_BREAKFIGURE = (0 << 16) | 0x0003;
	public final static int SOUND_BUTTONCLICK = (0 << 16) | 0x0004;
	public final static int SOUND_CHIPMOVE = (0 << 16) | 0x0005;
	public final static int SOUND_CHIPSELECT = (0 << 16) | 0x0006;
	public final static int SOUND_CHIPTOSUN = (0 << 16) | 0x0007;
	public final static int SOUND_CHIPWRONGMOVE = (0 << 16) | 0x0008;
	/**
	 * This is the last of pool 0's ten sound entries (indexes 0 to 9), so a new sound here would
	 * take 0x000a.
	 */
	public final static int SOUND_CRYSTAL_FLASH = (0 << 16) | 0x0009;
	/**
	 * Pool 1 holds only this entry, so the id is 1 << 16 = 65536 with index 0.
	 */
	public final static int SOUND_FALLENVISBONUS = (1 << 16) | 0x0000;
	/**
	 * Pools 2, 4, 5 and 6 each hold a single sound at index 0.
	 */
	public final static int SOUND_GAMEPLAY = (2 << 16) | 0x0000;
	public final static int SOUND_GAME_OVER = (3 << 16) | 0x0000;
	/**
	 * Worked id: (3 << 16) | 1 = 0x30001 = 196609. getBinaryData splits it back into pool 3 and
	 * offset 1, skips one length-prefixed block and returns the second.
	 */
	public final static int SOUND_ICEBREAK = (3 << 16) | 0x0001;
	public final static int SOUND_LEVEL_COMPLETE = (3 << 16) | 0x0002;
	public final static int SOUND_LEVEL_LOST = (4 << 16) | 0x0000;
	public final static int SOUND_MAINMENU = (5 << 16) | 0x0000;
	public final static int SOUND_MAP = (6 << 16) | 0x0000;
	/**
	 * Pool 7 holds five sounds, indexes 0 to 4.
	 */
	public final static int SOUND_MOVE_FLAG_IN_MAP = (7 << 16) | 0x0000;
	public final static int SOUND_NEW_COUNTRY = (7 << 16) | 0x0001;
	public final static int SOUND_NEW_CRYSTAL = (7 << 16) | 0x0002;
	public final static int SOUND_RESHUFFLE = (7 << 16) | 0x0003;
	public final static int SOUND_START_LEVEL = (7 << 16) | 0x0004;
	/**
	 * Pool 8 holds seven sounds, indexes 0 to 6.
	 */
	public final static int SOUND_SUNADD = (8 << 16) | 0x0000;
	public final static int SOUND_SUNCHIPDESTROY = (8 << 16) | 0x0001;
	public final static int SOUND_SUNCOMPLETE = (8 << 16) | 0x0002;
	public final static int SOUND_TIMEOUT = (8 << 16) | 0x0003;
	public final static int SOUND_TIMEUP = (8 << 16) | 0x0004;
	public final static int SOUND_TIME_BONUS = (8 << 16) | 0x0005;
	/**
	 * Reaching index 6 means reading and discarding six earlier blocks of pool 8, so lookup cost
	 * grows with the index.
	 */
	public final static int SOUND_UNLOCK = (8 << 16) | 0x0006;
	/**
	 * Every COA_MTF id uses pool 0, so each equals its own index, running from 0x0000 to 0x00cb
	 * without gaps. With the string-pack getStringData, id N resolves to stringResourceList[0][N].
	 * These numbers coincide with the pool 0 sounds and the fonts, so the two kinds must be looked
	 * up through different sources.
	 */
	public final static int COA_MTF_LANGUAGE_1 = (0 << 16) | 0x0000;
	public final static int COA_MTF_LANGUAGE_2 = (0 << 16) | 0x0001;
	public final static int COA_MTF_LANGUAGE_3 = (0 << 16) | 0x0002;
	public final static int COA_MTF_LANGUAGE_4 = (0 << 16) | 0x0003;
	public final static int COA_MTF_LANGUAGE_5 = (0 << 16) | 0x0004;
	public final static int COA_MTF_LANGUAGE_6 = (0 << 16) | 0x0005;
	/**
	 * Six intro entries, 0x0006 to 0x000b, follow the six language entries.
	 */
	public final static int COA_MTF_GAME_INTRO_0 = (0 << 16) | 0x0006;
	public final static int COA_MTF_GAME_INTRO_1 = (0 << 16) | 0x0007;
	public final static int COA_MTF_GAME_INTRO_2 = (0 << 16) | 0x0008;
	public final static int COA_MTF_GAME_INTRO_3 = (0 << 16) | 0x0009;
	public final static int COA_MTF_GAME_INTRO_4 = (0 << 16) | 0x000a;
	public final static int COA_MTF_GAME_INTRO_5 = (0 << 16) | 0x000b;
	/**
	 * From here each of twelve worlds gets two intro entries, filling 0x000c to 0x0023.
	 */
	public final static int COA_MTF_ROME_INTRO_0 = (0 << 16) | 0x000c;
	public final static int COA_MTF_ROME_INTRO_1 = (0 << 16) | 0x000d;
	public final static int COA_MTF_GREECE_INTRO_0 = (0 << 16) | 0x000e;
	public final static int COA_MTF_GREECE_INTRO_1 = (0 << 16) | 0x000f;
	public final static int COA_MTF_TROY_INTRO_0 = (0 << 16) | 0x0010;
	public final static int COA_MTF_TROY_INTRO_1 = (0 << 16) | 0x0011;
	public final static int COA_MTF_PHOENICIA_INTRO_0 = (0 << 16) | 0x0012;
	public final static int COA_MTF_PHOENICIA_INTRO_1 = (0 << 16) | 0x0013;
	public final static int COA_MTF_BABYLON_INTRO_0 = (0 << 16) | 0x0014;
	public final static int COA_MTF_BABYLON_INTRO_1 = (0 << 16) | 0x0015;
	public final static int COA_MTF_EGYPT_INTRO_0 = (0 << 16) | 0x0016;
	public final static int COA_MTF_EGYPT_INTRO_1 = (0 << 16) | 0x0017;
	public final static int COA_MTF_CARTHAGE_INTRO_0 = (0 << 16) | 0x0018;
	public final static int COA_MTF_CARTHAGE_INTRO_1 = (0 << 16) | 0x0019;
	/**
	 * The numbered worlds keep the two-entry stride. Counting ROME as world 1, world n starts at
	 * 0x000c + 2 * (n - 1); world 8, for example, starts at 0x000c + 14 = 0x001a.
	 */
	public final static int COA_MTF_WORLD_8_INTRO_0 = (0 << 16) | 0x001a;
	public final static int COA_MTF_WORLD_8_INTRO_1 = (0 << 16) | 0x001b;
	public final static int COA_MTF_WORLD_9_INTRO_0 = (0 << 16) | 0x001c;
	public final static int COA_MTF_WORLD_9_INTRO_1 = (0 << 16) | 0x001d;
	public final static int COA_MTF_WORLD_10_INTRO_0 = (0 << 16) | 0x001e;
	public final static int COA_MTF_WORLD_10_INTRO_1 = (0 << 16) | 0x001f;
	public final static int COA_MTF_WORLD_11_INTRO_0 = (0 << 16) | 0x0020;
	public final static int COA_MTF_WORLD_11_INTRO_1 = (0 << 16) | 0x0021;
	public final static int COA_MTF_WORLD_12_INTRO_0 = (0 << 16) | 0x0022;
	public final static int COA_MTF_WORLD_12_INTRO_1 = (0 << 16) | 0x0023;
	public final static int COA_MTF_HARRYUPTIMEISOUT = (0 << 16) | 0x0024;
	public final static int COA_MTF_LEVELCOMPLETE = (0 << 16) | 0x0025;
	public final static int COA_MTF_STATISTICS = (0 << 16) | 0x0026;
	public final static int COA_MTF_YOULOSELIFE = (0 << 16) | 0x0027;
	public final static int COA_MTF_EXITCONFIRM = (0 << 16) | 0x0028;
	public final static int COA_MTF_MENUINGAMECAPTION = (0 << 16) | 0x0029;
	public final static int COA_MTF_EXITGAMECAPTION = (0 << 16) | 0x002a;
	/**
	 * These are declared out of numeric order: GAMEOVERCAPTION is 0x002c and LIFELOSECAPTION on
	 * the next line is 0x002b. Renumbering lines by their position would change which entry each
	 * name fetches.
	 */
	public final static int COA_MTF_GAMEOVERCAPTION = (0 << 16) | 0x002c;
	public final static int COA_MTF_LIFELOSECAPTION = (0 << 16) | 0x002b;
	public final static int COA_MTF_LOAD = (0 << 16) | 0x002d;
	public final static int COA_MTF_FINALMAPTEXT = (0 << 16) | 0x002e;
	public final static int COA_MTF_GAMEOVER = (0 << 16) | 0x002f;
	public final static int COA_MTF_LIVESLEFT = (0 << 16) | 0x0030;
	public final static int COA_MTF_ONELIFELEFT = (0 << 16) | 0x0031;
	public final static int COA_MTF_FINALCREDITS = (0 << 16) | 0x0032;
	/**
	 * ROME gets five entries (0x0033 to 0x0037), while GREECE through CARTHAGE get seven each.
	 * Counting ROME as world 1, world k (k >= 2) therefore starts at 0x0038 + 7 * (k - 2);
	 * CARTHAGE (k = 7), for example, starts at 0x005b.
	 */
	public final static int COA_MTF_ROME_1 = (0 << 16) | 0x0033;
	public final static int COA_MTF_ROME_2 = (0 << 16) | 0x0034;
	public final static int COA_MTF_ROME_3 = (0 << 16) | 0x0035;
	public final static int COA_MTF_ROME_4 = (0 << 16) | 0x0036;
	public final static int COA_MTF_ROME_5 = (0 << 16) | 0x0037;
	public final static int COA_MTF_GREECE_1 = (0 << 16) | 0x0038;
	public final static int COA_MTF_GREECE_2 = (0 << 16) | 0x0039;
	public final static int COA_MTF_GREECE_3 = (0 << 16) | 0x003a;
	public final static int COA_MTF_GREECE_4 = (0 << 16) | 0x003b;
	public final static int COA_MTF_GREECE_5 = (0 << 16) | 0x003c;
	public final static int COA_MTF_GREECE_6 = (0 << 16) | 0x003d;
	public final static int COA_MTF_GREECE_7 = (0 << 16) | 0x003e;
	public final static int COA_MTF_TROY_1 = (0 << 16) | 0x003f;
	public final static int COA_MTF_TROY_2 = (0 << 16) | 0x0040;
	public final static int COA_MTF_TROY_3 = (0 << 16) | 0x0041;
	public final static int COA_MTF_TROY_4 = (0 << 16) | 0x0042;
	public final static int COA_MTF_TROY_5 = (0 << 16) | 0x0043;
	public final static int COA_MTF_TROY_6 = (0 << 16) | 0x0044;
	public final static int COA_MTF_TROY_7 = (0 << 16) | 0x0045;
	public final static int COA_MTF_PHOENICIA_1 = (0 << 16) | 0x0046;
	public final static int COA_MTF_PHOENICIA_2 = (0 << 16) | 0x0047;
	public final static int COA_MTF_PHOENICIA_3 = (0 << 16) | 0x0048;
	public final static int COA_MTF_PHOENICIA_4 = (0 << 16) | 0x0049;
	public final static int COA_MTF_PHOENICIA_5 = (0 << 16) | 0x004a;
	public final static int COA_MTF_PHOENICIA_6 = (0 << 16) | 0x004b;
	public final static int COA_MTF_PHOENICIA_7 = (0 << 16) | 0x004c;
	public final static int COA_MTF_BABYLON_1 = (0 << 16) | 0x004d;
	public final static int COA_MTF_BABYLON_2 = (0 << 16) | 0x004e;
	public final static int COA_MTF_BABYLON_3 = (0 << 16) | 0x004f;
	public final static int COA_MTF_BABYLON_4 = (0 << 16) | 0x0050;
	public final static int COA_MTF_BABYLON_5 = (0 << 16) | 0x0051;
	public final static int COA_MTF_BABYLON_6 = (0 << 16) | 0x0052;
	public final static int COA_MTF_BABYLON_7 = (0 << 16) | 0x0053;
	public final static int COA_MTF_EGYPT_1 = (0 << 16) | 0x0054;
	public final static int COA_MTF_EGYPT_2 = (0 << 16) | 0x0055;
	public final static int COA_MTF_EGYPT_3 = (0 << 16) | 0x0056;
	public final static int COA_MTF_EGYPT_4 = (0 << 16) | 0x0057;
	public final static int COA_MTF_EGYPT_5 = (0 << 16) | 0x0058;
	public final static int COA_MTF_EGYPT_6 = (0 << 16) | 0x0059;
	public final static int COA_MTF_EGYPT_7 = (0 << 16) | 0x005a;
	public final static int COA_MTF_CARTHAGE_1 = (0 << 16) | 0x005b;
	public final static int COA_MTF_CARTHAGE_2 = (0 << 16) | 0x005c;
	public final static int COA_MTF_CARTHAGE_3 = (0 << 16) | 0x005d;
	public final static int COA_MTF_CARTHAGE_4 = (0 << 16) | 0x005e;
	public final static int COA_MTF_CARTHAGE_5 = (0 << 16) | 0x005f;
	public final static int COA_MTF_CARTHAGE_6 = (0 << 16) | 0x0060;
	public final static int COA_MTF_CARTHAGE_7 = (0 << 16) | 0x0061;
	public final static int COA_MTF_PAUSED = (0 << 16) | 0x0062;
	public final static int COA_MTF_MENUCAPTION = (0 << 16) | 0x0063;
	public final static int COA_MTF_OPTIONSCAPTION = (0 << 16) | 0x0064;
	public final static int COA_MTF_OPTIONS_TIPS = (0 << 16) | 0x0065;
	public final static int COA_MTF_NOMOVIES = (0 << 16) | 0x0066;
	public final static int COA_MTF_ROUND = (0 << 16) | 0x0067;
	/**
	 * Twelve consecutive entries, where country n sits at 0x0067 + n; COUNTRY12, for example, is
	 * at 0x0073.
	 */
	public final static int COA_MTF_COUNTRY1 = (0 << 16) | 0x0068;
	public final static int COA_MTF_COUNTRY2 = (0 << 16) | 0x0069;
	public final static int COA_MTF_COUNTRY3 = (0 << 16) | 0x006a;
	public final static int COA_MTF_COUNTRY4 = (0 << 16) | 0x006b;
	public final static int COA_MTF_COUNTRY5 = (0 << 16) | 0x006c;
	public final static int COA_MTF_COUNTRY6 = (0 << 16) | 0x006d;
	public final static int COA_MTF_COUNTRY7 = (0 << 16) | 0x006e;
	public final static int COA_MTF_COUNTRY8 = (0 << 16) | 0x006f;
	public final static int COA_MTF_COUNTRY9 = (0 << 16) | 0x0070;
	public final static int COA_MTF_COUNTRY10 = (0 << 16) | 0x0071;
	public final static int COA_MTF_COUNTRY11 = (0 << 16) | 0x0072;
	public final static int COA_MTF_COUNTRY12 = (0 << 16) | 0x0073;
	/**
	 * This pair is swapped: STATTIMEBONUS is 0x0075 but is declared before YOURTIME at 0x0074.
	 */
	public final static int COA_MTF_STATTIMEBONUS = (0 << 16) | 0x0075;
	public final static int COA_MTF_YOURTIME = (0 << 16) | 0x0074;
	public final static int COA_MTF_STATSCORE = (0 << 16) | 0x0076;
	public final static int COA_MTF_TOTALSCORE = (0 << 16) | 0x0077;
	public final static int COA_MTF_MAPNEWCYCLE = (0 << 16) | 0x0078;
	public final static int COA_MTF_STARTNEWGAME = (0 << 16) | 0x0079;
	public final static int COA_MTF_EXITGAME = (0 << 16) | 0x007a;
	public final static int COA_MTF_RESTARTNOLOSTLIFE = (0 << 16) | 0x007b;
	public final static int COA_MTF_RESTARTLOSTLIFE = (0 << 16) | 0x007c;
	public final static int COA_MTF_ISPY_TIP_1 = (0 << 16) | 0x007d;
	public final static int COA_MTF_ISPY_TIP_2 = (0 << 16) | 0x007e;
	public final static int COA_MTF_ADVENTURECONTINUE = (0 << 16) | 0x007f;
	public final static int COA_MTF_MSG_1 = (0 << 16) | 0x0080;
	public final static int COA_MTF_MSG_2 = (0 << 16) | 0x0081;
	public final static int COA_MTF_MSG_3 = (0 << 16) | 0x0082;
	public final static int COA_MTF_YOUTAKESUN = (0 << 16) | 0x0083;
	public final static int COA_MTF_SOYOUCOLLECTSUN = (0 << 16) | 0x0084;
	public final static int COA_MTF_LOCKED_CHIP = (0 << 16) | 0x0085;
	public final static int COA_MTF_DOUBLE_LOCKED_CHIP = (0 << 16) | 0x0086;
	public final static int COA_MTF_NOT_FALLING_LOCKED_CHIP = (0 << 16) | 0x0087;
	public final static int COA_MTF_NOT_FALLING_DOUBLE_LOCKED_CHIP = (0 << 16) | 0x0088;
	public final static int COA_MTF_STONE = (0 << 16) | 0x0089;
	public final static int COA_MTF_THISISMUSOR = (0 << 16) | 0x008a;
	public final static int COA_MTF_SKIP_TEXT = (0 << 16) | 0x008b;
	public final static int COA_MTF_SOUND_QUERY = (0 << 16) | 0x008c;
	public final static int COA_MTF_QUERY_RESPONSE_Y = (0 << 16) | 0x008d;
	public final static int COA_MTF_QUERY_RESPONSE_N = (0 << 16) | 0x008e;
	public final static int COA_MTF_OPTIONS_LANGUAGE = (0 << 16) | 0x008f;
	public final static int COA_MTF_OPTIONS_SOUND = (0 << 16) | 0x0090;
	public final static int COA_MTF_SOUND_MUSIC = (0 << 16) | 0x0091;
	public final static int COA_MTF_SOUND_FX = (0 << 16) | 0x0092;
	public final static int COA_MTF_POSITION_ON = (0 << 16) | 0x0093;
	public final static int COA_MTF_POSITION_OFF = (0 << 16) | 0x0094;
	public final static int COA_MTF_HINT_AMULET = (0 << 16) | 0x0095;
	public final static int COA_MTF_HINT_BONUS_PAD = (0 << 16) | 0x0096;
	public final static int COA_MTF_MENU_HELP = (0 << 16) | 0x0097;
	/**
	 * HELP_CONTROLS (0x0099) is declared before HELP_RULES (0x0098); the values, not the line
	 * order, fix the entries.
	 */
	public final static int COA_MTF_HELP_CONTROLS = (0 << 16) | 0x0099;
	public final static int COA_MTF_HELP_RULES = (0 << 16) | 0x0098;
	public final static int COA_MTF_HELP_RULES_TEXT = (0 << 16) | 0x009a;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_1 = (0 << 16) | 0x009b;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_2 = (0 << 16) | 0x009c;
	public final static int COA_MTF_HELP_CONTROLS_TOUCH = (0 << 16) | 0x009d;
	public final static int COA_MTF_HELP_CONTROLS_AMULET = (0 << 16) | 0x009e;
	public final static int COA_MTF_HINT_SELECT_ITEM = (0 << 16) | 0x009f;
	public final static int COA_MTF_BUTTON_BACK = (0 << 16) | 0x00a0;
	public final static int COA_MTF_BUTTON_OK = (0 << 16) | 0x00a1;
	public final static int COA_MTF_BUTTON_START = (0 << 16) | 0x00a2;
	public final static int COA_MTF_MENU_RESUME = (0 << 16) | 0x00a3;
	public final static int COA_MTF_MENU_RESTART = (0 << 16) | 0x00a4;
	public final static int COA_MTF_MENU_SETTINGS = (0 << 16) | 0x00a5;
	public final static int COA_MTF_MENU_EXIT = (0 << 16) | 0x00a6;
	public final static int COA_MTF_MENU_NEW = (0 << 16) | 0x00a7;
	public final static int COA_MTF_MENU_CONTINUE = (0 << 16) | 0x00a8;
	public final static int COA_MTF_MENU_GAMES = (0 << 16) | 0x00a9;
	public final static int COA_MTF_LANGUAGE_QUERY = (0 << 16) | 0x00aa;
	public final static int COA_MTF_MENU_QUIT = (0 << 16) | 0x00ab;
	public final static int COA_MTF_RESUME_NEW_QUERY = (0 << 16) | 0x00ac;
	/**
	 * The first three hints are declared in descending order: TIME 0x00af, LIGHTNING 0x00ae, LIFE
	 * 0x00ad. The following hint ids then ascend from 0x00b0 to 0x00b5.
	 */
	public final static int COA_MTF_TIME_HINT_1 = (0 << 16) | 0x00af;
	public final static int COA_MTF_LIGHTNING_HINT_1 = (0 << 16) | 0x00ae;
	public final static int COA_MTF_LIFE_HINT_1 = (0 << 16) | 0x00ad;
	public final static int COA_MTF_SWAP_HINT_1 = (0 << 16) | 0x00b0;
	public final static int COA_MTF_BOMB_HINT_1 = (0 << 16) | 0x00b1;
	public final static int COA_MTF_SWAP_HINT_2 = (0 << 16) | 0x00b2;
	public final static int COA_MTF_BOMB_HINT_2 = (0 << 16) | 0x00b3;
	public final static int COA_MTF_LIGHTNING_HINT_2 = (0 << 16) | 0x00b4;
	public final static int COA_MTF_TIME_HINT_2 = (0 << 16) | 0x00b5;
	public final static int COA_MTF_QUITCONFIRM = (0 << 16) | 0x00b6;
	public final static int COA_MTF_HELP_RULES_TEXT_128X_1 = (0 << 16) | 0x00b7;
	public final static int COA_MTF_HELP_RULES_TEXT_128X_2 = (0 << 16) | 0x00b8;
	public final static int COA_MTF_HELP_CONTROLS_TEXT_1_128X_1 = (0 << 16) | 0x00b9;
	public final static int COA_MTF_ABOUT = (0 << 16) | 0x00ba;
	public final static int COA_MTF_ABOUT_SECTION = (0 << 16) | 0x00bb;
	/**
	 * Twelve entries, 0x00bc to 0x00c7, where entry n is at 0x00bb + n.
	 */
	public final static int COA_MTF_WORLD_COMPLETE_1 = (0 << 16) | 0x00bc;
	public final static int COA_MTF_WORLD_COMPLETE_2 = (0 << 16) | 0x00bd;
	public final static int COA_MTF_WORLD_COMPLETE_3 = (0 << 16) | 0x00be;
	public final static int COA_MTF_WORLD_COMPLETE_4 = (0 << 16) | 0x00bf;
	public final static int COA_MTF_WORLD_COMPLETE_5 = (0 << 16) | 0x00c0;
	public final static int COA_MTF_WORLD_COMPLETE_6 = (0 << 16) | 0x00c1;
	public final static int COA_MTF_WORLD_COMPLETE_7 = (0 << 16) | 0x00c2;
	public final static int COA_MTF_WORLD_COMPLETE_8 = (0 << 16) | 0x00c3;
	public final static int COA_MTF_WORLD_COMPLETE_9 = (0 << 16) | 0x00c4;
	public final static int COA_MTF_WORLD_COMPLETE_10 = (0 << 16) | 0x00c5;
	public final static int COA_MTF_WORLD_COMPLETE_11 = (0 << 16) | 0x00c6;
	public final static int COA_MTF_WORLD_COMPLETE_12 = (0 << 16) | 0x00c7;
	public final static int COA_MTF_BUY_FULL_VERSION_NOW = (0 << 16) | 0x00c8;
	/**
	 * The uppercase hex digits give the same value as 0x00c9, between 0x00c8 and 0x00ca.
	 */
	public final static int COA_MTF_BUY_FULL_VERSION = (0 << 16) | 0x00C9;
	public final static int COA_MTF_BUY_FULL_VERSION_LATER = (0 << 16) | 0x00ca;
	/**
	 * This is the highest text index, 0x00cb = 203, so pack 0 needs at least 204 strings for every
	 * COA_MTF id to resolve without an ArrayIndexOutOfBoundsException.
	 */
	public final static int COA_MTF_DEMO = (0 << 16) | 0x00cb;
}
