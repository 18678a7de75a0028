/*
 * Integer identifiers that the game passes to its resource loaders, in three groups: font entries,
 * text entries and sound entries. Each group is numbered from zero on its own, so the same value
 * recurs across groups, and an identifier means something only together with the loader or table
 * its group is read through. Font and text ids are plain small indexes. Sound ids pack two fields
 * into one int in the layout ResourceManager.getBinaryData decodes: the high 16 bits pick the pack
 * file and the low 16 bits pick the item inside it.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public interface ResourceID {
    /**
     * Five font indexes, 0 to 4, with each _BIN name placed directly after the entry of the same
     * base name.
     */
    int FONT_FONT0 = 0;
    int FONT_FONT0_BIN = 1;
    int FONT_FONT1 = 2;
    int FONT_FONT1_BIN = 3;
    int FONT_VICTORIAND41 = 4;
    /**
     * Text indexes run from 0 to 203 and their high 16 bits are all zero, so through
     * ResourceManager.getStringData(int, String[][]) each one reads row 0 of the loaded table at
     * the index given. The six language entries occupy 0 to 5.
     */
    int COA_MTF_LANGUAGE_1 = 0;
    int COA_MTF_LANGUAGE_2 = 1;
    int COA_MTF_LANGUAGE_3 = 2;
    int COA_MTF_LANGUAGE_4 = 3;
    int COA_MTF_LANGUAGE_5 = 4;
    int COA_MTF_LANGUAGE_6 = 5;
    int COA_MTF_GAME_INTRO_0 = 6;
    int COA_MTF_GAME_INTRO_1 = 7;
    int COA_MTF_GAME_INTRO_2 = 8;
    int COA_MTF_GAME_INTRO_3 = 9;
    int COA_MTF_GAME_INTRO_4 = 10;
    int COA_MTF_GAME_INTRO_5 = 11;
    /**
     * Per-world intro texts are consecutive pairs from 12 to 35, twelve pairs in all, so the k-th
     * pair (counting from 0) starts at 12 + 2k; for example, k = 11 gives 34, which is
     * WORLD_12_INTRO_0.
     */
    int COA_MTF_ROME_INTRO_0 = 12;
    int COA_MTF_ROME_INTRO_1 = 13;
    int COA_MTF_GREECE_INTRO_0 = 14;
    int COA_MTF_GREECE_INTRO_1 = 15;
    int COA_MTF_TROY_INTRO_0 = 16;
    int COA_MTF_TROY_INTRO_1 = 17;
    int COA_MTF_PHOENICIA_INTRO_0 = 18;
    int COA_MTF_PHOENICIA_INTRO_1 = 19;
    int COA_MTF_BABYLON_INTRO_0 = 20;
    int COA_MTF_BABYLON_INTRO_1 = 21;
    int COA_MTF_EGYPT_INTRO_0 = 22;
    int COA_MTF_EGYPT_INTRO_1 = 23;
    int COA_MTF_CARTHAGE_INTRO_0 = 24;
    int COA_MTF_CARTHAGE_INTRO_1 = 25;
    int COA_MTF_WORLD_8_INTRO_0 = 26;
    int COA_MTF_WORLD_8_INTRO_1 = 27;
    int COA_MTF_WORLD_9_INTRO_0 = 28;
    int COA_MTF_WORLD_9_INTRO_1 = 29;
    int COA_MTF_WORLD_10_INTRO_0 = 30;
    int COA_MTF_WORLD_10_INTRO_1 = 31;
    int COA_MTF_WORLD_11_INTRO_0 = 32;
    int COA_MTF_WORLD_11_INTRO_1 = 33;
    int COA_MTF_WORLD_12_INTRO_0 = 34;
    int COA_MTF_WORLD_12_INTRO_1 = 35;
    int COA_MTF_HARRYUPTIMEISOUT = 36;
    int COA_MTF_LEVELCOMPLETE = 37;
    int COA_MTF_STATISTICS = 38;
    int COA_MTF_YOULOSELIFE = 39;
    int COA_MTF_EXITCONFIRM = 40;
    int COA_MTF_MENUINGAMECAPTION = 41;
    int COA_MTF_EXITGAMECAPTION = 42;
    int COA_MTF_LIFELOSECAPTION = 43;
    int COA_MTF_GAMEOVERCAPTION = 44;
    int COA_MTF_LOAD = 45;
    int COA_MTF_FINALMAPTEXT = 46;
    int COA_MTF_GAMEOVER = 47;
    int COA_MTF_LIVESLEFT = 48;
    int COA_MTF_ONELIFELEFT = 49;
    int COA_MTF_FINALCREDITS = 50;
    /**
     * The first run of per-world messages has five entries (51 to 55), and the next six runs have
     * seven each, ending at 97, so no single fixed stride from 51 reaches the start of every run.
     */
    int COA_MTF_ROME_1 = 51;
    int COA_MTF_ROME_2 = 52;
    int COA_MTF_ROME_3 = 53;
    int COA_MTF_ROME_4 = 54;
    int COA_MTF_ROME_5 = 55;
    int COA_MTF_GREECE_1 = 56;
    int COA_MTF_GREECE_2 = 57;
    int COA_MTF_GREECE_3 = 58;
    int COA_MTF_GREECE_4 = 59;
    int COA_MTF_GREECE_5 = 60;
    int COA_MTF_GREECE_6 = 61;
    int COA_MTF_GREECE_7 = 62;
    int COA_MTF_TROY_1 = 63;
    int COA_MTF_TROY_2 = 64;
    int COA_MTF_TROY_3 = 65;
    int COA_MTF_TROY_4 = 66;
    int COA_MTF_TROY_5 = 67;
    int COA_MTF_TROY_6 = 68;
    int COA_MTF_TROY_7 = 69;
    int COA_MTF_PHOENICIA_1 = 70;
    int COA_MTF_PHOENICIA_2 = 71;
    int COA_MTF_PHOENICIA_3 = 72;
    int COA_MTF_PHOENICIA_4 = 73;
    int COA_MTF_PHOENICIA_5 = 74;
    int COA_MTF_PHOENICIA_6 = 75;
    int COA_MTF_PHOENICIA_7 = 76;
    int COA_MTF_BABYLON_1 = 77;
    int COA_MTF_BABYLON_2 = 78;
    int COA_MTF_BABYLON_3 = 79;
    int COA_MTF_BABYLON_4 = 80;
    int COA_MTF_BABYLON_5 = 81;
    int COA_MTF_BABYLON_6 = 82;
    int COA_MTF_BABYLON_7 = 83;
    int COA_MTF_EGYPT_1 = 84;
    int COA_MTF_EGYPT_2 = 85;
    int COA_MTF_EGYPT_3 = 86;
    int COA_MTF_EGYPT_4 = 87;
    int COA_MTF_EGYPT_5 = 88;
    int COA_MTF_EGYPT_6 = 89;
    int COA_MTF_EGYPT_7 = 90;
    int COA_MTF_CARTHAGE_1 = 91;
    int COA_MTF_CARTHAGE_2 = 92;
    int COA_MTF_CARTHAGE_3 = 93;
    int COA_MTF_CARTHAGE_4 = 94;
    int COA_MTF_CARTHAGE_5 = 95;
    int COA_MTF_CARTHAGE_6 = 96;
    int COA_MTF_CARTHAGE_7 = 97;
    int COA_MTF_PAUSED = 98;
    int COA_MTF_MENUCAPTION = 99;
    int COA_MTF_OPTIONSCAPTION = 100;
    int COA_MTF_OPTIONS_TIPS = 101;
    int COA_MTF_NOMOVIES = 102;
    int COA_MTF_ROUND = 103;
    /**
     * Twelve consecutive country indexes, so country n is 103 + n; for example, n = 12 gives 115.
     */
    int COA_MTF_COUNTRY1 = 104;
    int COA_MTF_COUNTRY2 = 105;
    int COA_MTF_COUNTRY3 = 106;
    int COA_MTF_COUNTRY4 = 107;
    int COA_MTF_COUNTRY5 = 108;
    int COA_MTF_COUNTRY6 = 109;
    int COA_MTF_COUNTRY7 = 110;
    int COA_MTF_COUNTRY8 = 111;
    int COA_MTF_COUNTRY9 = 112;
    int COA_MTF_COUNTRY10 = 113;
    int COA_MTF_COUNTRY11 = 114;
    int COA_MTF_COUNTRY12 = 115;
    int COA_MTF_YOURTIME = 116;
    int COA_MTF_STATTIMEBONUS = 117;
    int COA_MTF_STATSCORE = 118;
    int COA_MTF_TOTALSCORE = 119;
    int COA_MTF_MAPNEWCYCLE = 120;
    int COA_MTF_STARTNEWGAME = 121;
    int COA_MTF_EXITGAME = 122;
    int COA_MTF_RESTARTNOLOSTLIFE = 123;
    int COA_MTF_RESTARTLOSTLIFE = 124;
    int COA_MTF_ISPY_TIP_1 = 125;
    int COA_MTF_ISPY_TIP_2 = 126;
    int COA_MTF_ADVENTURECONTINUE = 127;
    int COA_MTF_MSG_1 = 128;
    int COA_MTF_MSG_2 = 129;
    int COA_MTF_MSG_3 = 130;
    int COA_MTF_YOUTAKESUN = 131;
    int COA_MTF_SOYOUCOLLECTSUN = 132;
    int COA_MTF_LOCKED_CHIP = 133;
    int COA_MTF_DOUBLE_LOCKED_CHIP = 134;
    int COA_MTF_NOT_FALLING_LOCKED_CHIP = 135;
    int COA_MTF_NOT_FALLING_DOUBLE_LOCKED_CHIP = 136;
    int COA_MTF_STONE = 137;
    int COA_MTF_THISISMUSOR = 138;
    int COA_MTF_SKIP_TEXT = 139;
    int COA_MTF_SOUND_QUERY = 140;
    int COA_MTF_QUERY_RESPONSE_Y = 141;
    int COA_MTF_QUERY_RESPONSE_N = 142;
    int COA_MTF_OPTIONS_LANGUAGE = 143;
    int COA_MTF_OPTIONS_SOUND = 144;
    int COA_MTF_SOUND_MUSIC = 145;
    int COA_MTF_SOUND_FX = 146;
    int COA_MTF_POSITION_ON = 147;
    int COA_MTF_POSITION_OFF = 148;
    int COA_MTF_HINT_AMULET = 149;
    int COA_MTF_HINT_BONUS_PAD = 150;
    int COA_MTF_MENU_HELP = 151;
    int COA_MTF_HELP_RULES = 152;
    /**
     * The values here do not follow declaration order: HELP_CONTROLS is 153 and HELP_RULES_TEXT is
     * 154, so code must rely on the numbers and not on the order of these lines.
     */
    int COA_MTF_HELP_RULES_TEXT = 154;
    int COA_MTF_HELP_CONTROLS = 153;
    int COA_MTF_HELP_CONTROLS_TEXT_1 = 155;
    int COA_MTF_HELP_CONTROLS_TEXT_2 = 156;
    int COA_MTF_HELP_CONTROLS_TOUCH = 157;
    int COA_MTF_HELP_CONTROLS_AMULET = 158;
    int COA_MTF_HINT_SELECT_ITEM = 159;
    int COA_MTF_BUTTON_BACK = 160;
    int COA_MTF_BUTTON_OK = 161;
    int COA_MTF_BUTTON_START = 162;
    int COA_MTF_MENU_RESUME = 163;
    int COA_MTF_MENU_RESTART = 164;
    int COA_MTF_MENU_SETTINGS = 165;
    int COA_MTF_MENU_EXIT = 166;
    int COA_MTF_MENU_NEW = 167;
    int COA_MTF_MENU_CONTINUE = 168;
    int COA_MTF_MENU_GAMES = 169;
    int COA_MTF_LANGUAGE_QUERY = 170;
    int COA_MTF_MENU_QUIT = 171;
    int COA_MTF_RESUME_NEW_QUERY = 172;
    int COA_MTF_LIFE_HINT_1 = 173;
    int COA_MTF_LIGHTNING_HINT_1 = 174;
    int COA_MTF_TIME_HINT_1 = 175;
    int COA_MTF_SWAP_HINT_1 = 176;
    int COA_MTF_BOMB_HINT_1 = 177;
    int COA_MTF_SWAP_HINT_2 = 178;
    int COA_MTF_BOMB_HINT_2 = 179;
    int COA_MTF_LIGHTNING_HINT_2 = 180;
    int COA_MTF_TIME_HINT_2 = 181;
    int COA_MTF_QUITCONFIRM = 182;
    int COA_MTF_HELP_RULES_TEXT_128X_1 = 183;
    int COA_MTF_HELP_RULES_TEXT_128X_2 = 184;
    int COA_MTF_HELP_CONTROLS_TEXT_1_128X_1 = 185;
    int COA_MTF_ABOUT = 186;
    int COA_MTF_ABOUT_SECTION = 187;
    /**
     * Consecutive from 188, so the completion text for world n is 187 + n; n = 1 gives 188 and n =
     * 12 gives 199.
     */
    int COA_MTF_WORLD_COMPLETE_1 = 188;
    int COA_MTF_WORLD_COMPLETE_2 = 189;
    int COA_MTF_WORLD_COMPLETE_3 = 190;
    int COA_MTF_WORLD_COMPLETE_4 = 191;
    int COA_MTF_WORLD_COMPLETE_5 = 192;
    int COA_MTF_WORLD_COMPLETE_6 = 193;
    int COA_MTF_WORLD_COMPLETE_7 = 194;
    int COA_MTF_WORLD_COMPLETE_8 = 195;
    int COA_MTF_WORLD_COMPLETE_9 = 196;
    int COA_MTF_WORLD_COMPLETE_10 = 197;
    int COA_MTF_WORLD_COMPLETE_11 = 198;
    int COA_MTF_WORLD_COMPLETE_12 = 199;
    int COA_MTF_BUY_FULL_VERSION_NOW = 200;
    int COA_MTF_BUY_FULL_VERSION = 201;
    int COA_MTF_BUY_FULL_VERSION_LATER = 202;
    int COA_MTF_DEMO = 203;
    /**
     * Sound ids are pack/item pairs, with pack = id >> 16 and item = id & 0xFFFF. The first ten, 0
     * to 9, lie in pack 0 at items 0 to 9.
     */
    int SOUND_ADDLIFE = 0;
    int SOUND_BOMB_EXPL = 1;
    int SOUND_BOOM = 2;
    int SOUND_BREAKFIGURE = 3;
    int SOUND_BUTTONCLICK = 4;
    int SOUND_CHIPMOVE = 5;
    int SOUND_CHIPSELECT = 6;
    int SOUND_CHIPTOSUN = 7;
    int SOUND_CHIPWRONGMOVE = 8;
    int SOUND_CRYSTAL_FLASH = 9;
    /**
     * 65536 is 0x10000, which is pack 1, item 0. The item part restarts at 0 in every pack, and
     * packs hold different numbers of sounds.
     */
    int SOUND_FALLENVISBONUS = 65536;
    int SOUND_GAMEPLAY = 131072;
    int SOUND_GAME_OVER = 196608;
    /**
     * 196609 is 0x30001, which is pack 3, item 1: the item after SOUND_GAME_OVER in the same pack.
     */
    int SOUND_ICEBREAK = 196609;
    int SOUND_LEVEL_COMPLETE = 196610;
    int SOUND_LEVEL_LOST = 262144;
    int SOUND_MAINMENU = 327680;
    int SOUND_MAP = 393216;
    int SOUND_MOVE_FLAG_IN_MAP = 458752;
    int SOUND_NEW_COUNTRY = 458753;
    int SOUND_NEW_CRYSTAL = 458754;
    int SOUND_RESHUFFLE = 458755;
    int SOUND_START_LEVEL = 458756;
    /**
     * 524288 is 0x80000, which is pack 8. This pack holds items 0 to 6, ending with SOUND_UNLOCK
     * at 524294.
     */
    int SOUND_SUNADD = 524288;
    int SOUND_SUNCHIPDESTROY = 524289;
    int SOUND_SUNCOMPLETE = 524290;
    int SOUND_TIMEOUT = 524291;
    int SOUND_TIMEUP = 524292;
    int SOUND_TIME_BONUS = 524293;
    int SOUND_UNLOCK = 524294;
}
