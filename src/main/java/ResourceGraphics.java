/*
 * Loads and caches game images and map tile sets, collects draw requests in a queue of parallel
 * per-slot arrays, and later renders those slots through MIDP Graphics; fixed-point trigonometry
 * and packed-file readers sit alongside. Images are looked up by index into imageNames and loaded
 * on first use by getImage, while loadImageSet fills the tile sets that ids from TILE_RANGE up
 * refer to. Each queue method fills one slot at queueHead and then calls advanceQueue, which
 * appends the slot to queueSlots and moves the head round the ring. drawQueuedEntry draws one slot
 * in screen space by subtracting the MapView camera. Nothing here resets queueCount, so callers
 * must set it back to zero before it reaches QUEUE_CAPACITY.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the caches and the draw queue are one shared state for the whole
 * program.
 */
public final class ResourceGraphics {
    /**
     * QUEUE_CAPACITY is the length of every draw queue array. TILE_RANGE is the id span of one
     * tile set: ids from TILE_RANGE up are tile ids, with set = id / TILE_RANGE.
     */
    public static final int QUEUE_CAPACITY = 600;
    public static final int TILE_RANGE = 300;
    /**
     * The position of a name in this array is its image index, and the IMAGE_ constants below must
     * stay in step with it. loadImage turns each name into the path /images/<name>.png. Inserting
     * or removing a name shifts the index of every later name.
     */
    public static final String[] imageNames = new String[]{
         "bbg0", "bbg0_1", "bbg1", "bbg1_1", "bomb1", "bomb2", "bt_actbar", "bt_arrow1", "bt_arrow2", "bt_head", "bt_line", "bt_mainbox", "bt_menuword", "bt_num1", "bt_num2", "buttom2", "cailine", "cg1", "cg2", "cg3", "cg4_1", "cg4_2", "cg5", "cp", "cry", "eft1", "eft10", "eft11", "eft12", "eft13", "eft14", "eft15", "eft16", "eft17", "eft18", "eft19", "eft2", "eft20", "eft21", "eft22",
          "eft23", "eft24", "eft25", "eft26", "eft27", "eft28", "eft29", "eft3", "eft30", "eft31", "eft32", "eft34", "eft35", "eft36", "eft37", "eft4", "eft5", "eft6", "eft7", "eft8", "eft9", "enemyhp", "equ_pic", "ex1", "ex2", "ex3", "ex4", "ex5", "f0", "f1", "f11", "f12", "f13", "f14", "f15",
           "f16", "f17", "f18", "f19", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "face0", "face1", "face2", "face3", "face4", "face5", "face6", "fanshe", "feng", "fire", "flash", "flower", "gamename", "head1", "head10", "head11", "head2", "head3", "head4", "head5", "head6", "head7", "head8",
            "head9", "huo_1", "huo_2", "huo_3", "i_aiqiang", "i_baozang", "i_bingmayong", "i_cha", "i_chuang", "i_czfangwu0", "i_czfangwu1", "i_czfangwu2", "i_czshu0", "i_czshu1", "i_ddhuo", "i_dtwuqi", "i_dtyaodian", "i_foxiang", "i_fumen", "i_gaoqiang", "i_gc", "i_gckong", "i_gongqiao", "i_guitai",
             "i_haoma", "i_jdpaibian", "i_liangyijia", "i_maishen", "i_matou", "i_ncfangwu", "i_ncshu0", "i_ncshu1", "i_poma", "i_shandongkou", "i_shibei", "i_shishi", "i_shuijing", "i_sndeng", "i_swdeng", "i_sxqiaobian", "i_tielian", "i_tieqi", "i_tingzi", "i_yaoqi", "i_yuanmen", "i_zyqiaobian",
              "iscon", "itemicon", "jump", "jump1", "jump2", "line_1", "loading", "mainmenuword", "mainmenuword2", "maparrow1", "maparrow2", "menu_equ", "menu_equ2", "menu_fy", "menu_item", "menu_lh",
               "menu_mid", "menu_rewards", "menu_sx", "menuarrow", "menubg", "menuword", "menuwordbg", "miao", "miaobg", "money", "moneyicon", "more_arrow", "more_info", "more_line", "more_word", "mp", "name",
                "namebg", "null", "num1", "num2", "num3", "num4", "numbutton", "openCG", "openimg", "press", "quan", "r0", "r1", "r2", "r3", "rolehead", "rolehead2", "run1", "run2", "s0", "s1", "s10",
                 "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s2", "s20", "s21", "s22", "s23", "s24", "s25", "s26", "s27", "s28", "s29", "s3", "s30", "s31", "s32", "s33", "s34",
                 "s35", "s36", "s4", "s5", "s6", "s7", "s8", "s9", "sgameball", "sgamehit", "sgameline", "sgameui", "shijiao1", "shijiao2", "sj", "snows", "sp", "talk", "tan3", "task",
                  "ui_arrow1", "ui_arrow2", "ui_arrow3", "ui_arrow4", "ui_back", "ui_bar2", "ui_bar3", "ui_more", "ui_sel", "ui_sel1", "ui_sel2", "ui_use", "ui_word1", "ui_word3", "vs1",
                   "vs2", "vs3", "vsbg", "world", "wu", "yaocao", "yuanbao"};
    // Indices into imageNames
    public static final short IMAGE_BBG0 = 0;
    /**
     * Each value matches the position of its name in imageNames, and getImage indexes imageCache
     * with it. imageCache has only imageNames.length entries, so these indices stay below
     * TILE_RANGE, which keeps drawImagePart on the image path.
     */
    public static final short IMAGE_BBG0_1 = 1;
    public static final short IMAGE_BBG1 = 2;
    public static final short IMAGE_BBG1_1 = 3;
    public static final short IMAGE_BOMB1 = 4;
    public static final short IMAGE_BOMB2 = 5;
    public static final short IMAGE_BT_ACTBAR = 6;
    public static final short IMAGE_BT_ARROW1 = 7;
    public static final short IMAGE_BT_ARROW2 = 8;
    public static final short IMAGE_BT_HEAD = 9;
    public static final short IMAGE_BT_LINE = 10;
    public static final short IMAGE_BT_MAINBOX = 11;
    public static final short IMAGE_BT_MENUWORD = 12;
    public static final short IMAGE_BT_NUM1 = 13;
    public static final short IMAGE_BT_NUM2 = 14;
    public static final short IMAGE_BUTTOM2 = 15;
    public static final short IMAGE_CAILINE = 16;
    public static final short IMAGE_CG1 = 17;
    public static final short IMAGE_CG2 = 18;
    public static final short IMAGE_CG3 = 19;
    public static final short IMAGE_CG4_1 = 20;
    public static final short IMAGE_CG4_2 = 21;
    public static final short IMAGE_CG5 = 22;
    public static final short IMAGE_CP = 23;
    public static final short IMAGE_CRY = 24;
    public static final short IMAGE_EFT1 = 25;
    public static final short IMAGE_EFT10 = 26;
    public static final short IMAGE_EFT11 = 27;
    public static final short IMAGE_EFT12 = 28;
    public static final short IMAGE_EFT13 = 29;
    public static final short IMAGE_EFT14 = 30;
    public static final short IMAGE_EFT15 = 31;
    public static final short IMAGE_EFT16 = 32;
    public static final short IMAGE_EFT17 = 33;
    public static final short IMAGE_EFT18 = 34;
    public static final short IMAGE_EFT19 = 35;
    public static final short IMAGE_EFT2 = 36;
    public static final short IMAGE_EFT20 = 37;
    public static final short IMAGE_EFT21 = 38;
    public static final short IMAGE_EFT22 = 39;
    public static final short IMAGE_EFT23 = 40;
    public static final short IMAGE_EFT24 = 41;
    public static final short IMAGE_EFT25 = 42;
    public static final short IMAGE_EFT26 = 43;
    public static final short IMAGE_EFT27 = 44;
    public static final short IMAGE_EFT28 = 45;
    public static final short IMAGE_EFT29 = 46;
    public static final short IMAGE_EFT3 = 47;
    public static final short IMAGE_EFT30 = 48;
    public static final short IMAGE_EFT31 = 49;
    public static final short IMAGE_EFT32 = 50;
    public static final short IMAGE_EFT34 = 51;
    public static final short IMAGE_EFT35 = 52;
    public static final short IMAGE_EFT36 = 53;
    public static final short IMAGE_EFT37 = 54;
    public static final short IMAGE_EFT4 = 55;
    public static final short IMAGE_EFT5 = 56;
    public static final short IMAGE_EFT6 = 57;
    public static final short IMAGE_EFT7 = 58;
    public static final short IMAGE_EFT8 = 59;
    public static final short IMAGE_EFT9 = 60;
    public static final short IMAGE_ENEMYHP = 61;
    public static final short IMAGE_EQU_PIC = 62;
    public static final short IMAGE_EX1 = 63;
    public static final short IMAGE_EX2 = 64;
    public static final short IMAGE_EX3 = 65;
    public static final short IMAGE_EX4 = 66;
    public static final short IMAGE_EX5 = 67;
    public static final short IMAGE_F0 = 68;
    public static final short IMAGE_F1 = 69;
    public static final short IMAGE_F11 = 70;
    public static final short IMAGE_F12 = 71;
    public static final short IMAGE_F13 = 72;
    public static final short IMAGE_F14 = 73;
    public static final short IMAGE_F15 = 74;
    public static final short IMAGE_F16 = 75;
    public static final short IMAGE_F17 = 76;
    public static final short IMAGE_F18 = 77;
    public static final short IMAGE_F19 = 78;
    public static final short IMAGE_F2 = 79;
    public static final short IMAGE_F3 = 80;
    public static final short IMAGE_F4 = 81;
    public static final short IMAGE_F5 = 82;
    public static final short IMAGE_F6 = 83;
    public static final short IMAGE_F7 = 84;
    public static final short IMAGE_F8 = 85;
    public static final short IMAGE_F9 = 86;
    public static final short IMAGE_FACE0 = 87;
    public static final short IMAGE_FACE1 = 88;
    public static final short IMAGE_FACE2 = 89;
    public static final short IMAGE_FACE3 = 90;
    public static final short IMAGE_FACE4 = 91;
    public static final short IMAGE_FACE5 = 92;
    public static final short IMAGE_FACE6 = 93;
    public static final short IMAGE_FANSHE = 94;
    public static final short IMAGE_FENG = 95;
    public static final short IMAGE_FIRE = 96;
    public static final short IMAGE_FLASH = 97;
    public static final short IMAGE_FLOWER = 98;
    public static final short IMAGE_GAMENAME = 99;
    public static final short IMAGE_HEAD1 = 100;
    public static final short IMAGE_HEAD10 = 101;
    public static final short IMAGE_HEAD11 = 102;
    public static final short IMAGE_HEAD2 = 103;
    public static final short IMAGE_HEAD3 = 104;
    public static final short IMAGE_HEAD4 = 105;
    public static final short IMAGE_HEAD5 = 106;
    public static final short IMAGE_HEAD6 = 107;
    public static final short IMAGE_HEAD7 = 108;
    public static final short IMAGE_HEAD8 = 109;
    public static final short IMAGE_HEAD9 = 110;
    public static final short IMAGE_HUO_1 = 111;
    public static final short IMAGE_HUO_2 = 112;
    public static final short IMAGE_HUO_3 = 113;
    public static final short IMAGE_I_AIQIANG = 114;
    public static final short IMAGE_I_BAOZANG = 115;
    public static final short IMAGE_I_BINGMAYONG = 116;
    public static final short IMAGE_I_CHA = 117;
    public static final short IMAGE_I_CHUANG = 118;
    public static final short IMAGE_I_CZFANGWU0 = 119;
    public static final short IMAGE_I_CZFANGWU1 = 120;
    public static final short IMAGE_I_CZFANGWU2 = 121;
    public static final short IMAGE_I_CZSHU0 = 122;
    public static final short IMAGE_I_CZSHU1 = 123;
    public static final short IMAGE_I_DDHUO = 124;
    public static final short IMAGE_I_DTWUQI = 125;
    public static final short IMAGE_I_DTYAODIAN = 126;
    public static final short IMAGE_I_FOXIANG = 127;
    public static final short IMAGE_I_FUMEN = 128;
    public static final short IMAGE_I_GAOQIANG = 129;
    public static final short IMAGE_I_GC = 130;
    public static final short IMAGE_I_GCKONG = 131;
    public static final short IMAGE_I_GONGQIAO = 132;
    public static final short IMAGE_I_GUITAI = 133;
    public static final short IMAGE_I_HAOMA = 134;
    public static final short IMAGE_I_JDPAIBIAN = 135;
    public static final short IMAGE_I_LIANGYIJIA = 136;
    public static final short IMAGE_I_MAISHEN = 137;
    public static final short IMAGE_I_MATOU = 138;
    public static final short IMAGE_I_NCFANGWU = 139;
    public static final short IMAGE_I_NCSHU0 = 140;
    public static final short IMAGE_I_NCSHU1 = 141;
    public static final short IMAGE_I_POMA = 142;
    public static final short IMAGE_I_SHANDONGKOU = 143;
    public static final short IMAGE_I_SHIBEI = 144;
    public static final short IMAGE_I_SHISHI = 145;
    public static final short IMAGE_I_SHUIJING = 146;
    public static final short IMAGE_I_SNDENG = 147;
    public static final short IMAGE_I_SWDENG = 148;
    public static final short IMAGE_I_SXQIAOBIAN = 149;
    public static final short IMAGE_I_TIELIAN = 150;
    public static final short IMAGE_I_TIEQI = 151;
    public static final short IMAGE_I_TINGZI = 152;
    public static final short IMAGE_I_YAOQI = 153;
    public static final short IMAGE_I_YUANMEN = 154;
    public static final short IMAGE_I_ZYQIAOBIAN = 155;
    public static final short IMAGE_ISCON = 156;
    public static final short IMAGE_ITEMICON = 157;
    public static final short IMAGE_JUMP = 158;
    public static final short IMAGE_JUMP1 = 159;
    public static final short IMAGE_JUMP2 = 160;
    public static final short IMAGE_LINE_1 = 161;
    public static final short IMAGE_LOADING = 162;
    public static final short IMAGE_MAINMENUWORD = 163;
    public static final short IMAGE_MAINMENUWORD2 = 164;
    public static final short IMAGE_MAPARROW1 = 165;
    public static final short IMAGE_MAPARROW2 = 166;
    public static final short IMAGE_MENU_EQU = 167;
    public static final short IMAGE_MENU_EQU2 = 168;
    public static final short IMAGE_MENU_FY = 169;
    public static final short IMAGE_MENU_ITEM = 170;
    public static final short IMAGE_MENU_LH = 171;
    public static final short IMAGE_MENU_MID = 172;
    public static final short IMAGE_MENU_REWARDS = 173;
    public static final short IMAGE_MENU_SX = 174;
    public static final short IMAGE_MENUARROW = 175;
    public static final short IMAGE_MENUBG = 176;
    public static final short IMAGE_MENUWORD = 177;
    public static final short IMAGE_MENUWORDBG = 178;
    public static final short IMAGE_MIAO = 179;
    public static final short IMAGE_MIAOBG = 180;
    public static final short IMAGE_MONEY = 181;
    public static final short IMAGE_MONEYICON = 182;
    public static final short IMAGE_MORE_ARROW = 183;
    public static final short IMAGE_MORE_INFO = 184;
    public static final short IMAGE_MORE_LINE = 185;
    public static final short IMAGE_MORE_WORD = 186;
    public static final short IMAGE_MP = 187;
    public static final short IMAGE_NAME = 188;
    public static final short IMAGE_NAMEBG = 189;
    public static final short IMAGE_NULL = 190;
    public static final short IMAGE_NUM1 = 191;
    public static final short IMAGE_NUM2 = 192;
    public static final short IMAGE_NUM3 = 193;
    public static final short IMAGE_NUM4 = 194;
    public static final short IMAGE_NUMBUTTON = 195;
    public static final short IMAGE_OPENCG = 196;
    public static final short IMAGE_OPENIMG = 197;
    public static final short IMAGE_PRESS = 198;
    public static final short IMAGE_QUAN = 199;
    public static final short IMAGE_R0 = 200;
    public static final short IMAGE_R1 = 201;
    public static final short IMAGE_R2 = 202;
    public static final short IMAGE_R3 = 203;
    public static final short IMAGE_ROLEHEAD = 204;
    public static final short IMAGE_ROLEHEAD2 = 205;
    public static final short IMAGE_RUN1 = 206;
    public static final short IMAGE_RUN2 = 207;
    public static final short IMAGE_S0 = 208;
    public static final short IMAGE_S1 = 209;
    public static final short IMAGE_S10 = 210;
    public static final short IMAGE_S11 = 211;
    public static final short IMAGE_S12 = 212;
    public static final short IMAGE_S13 = 213;
    public static final short IMAGE_S14 = 214;
    public static final short IMAGE_S15 = 215;
    public static final short IMAGE_S16 = 216;
    public static final short IMAGE_S17 = 217;
    public static final short IMAGE_S18 = 218;
    public static final short IMAGE_S19 = 219;
    public static final short IMAGE_S2 = 220;
    public static final short IMAGE_S20 = 221;
    public static final short IMAGE_S21 = 222;
    public static final short IMAGE_S22 = 223;
    public static final short IMAGE_S23 = 224;
    public static final short IMAGE_S24 = 225;
    public static final short IMAGE_S25 = 226;
    public static final short IMAGE_S26 = 227;
    public static final short IMAGE_S27 = 228;
    public static final short IMAGE_S28 = 229;
    public static final short IMAGE_S29 = 230;
    public static final short IMAGE_S3 = 231;
    public static final short IMAGE_S30 = 232;
    public static final short IMAGE_S31 = 233;
    public static final short IMAGE_S32 = 234;
    public static final short IMAGE_S33 = 235;
    public static final short IMAGE_S34 = 236;
    public static final short IMAGE_S35 = 237;
    public static final short IMAGE_S36 = 238;
    public static final short IMAGE_S4 = 239;
    public static final short IMAGE_S5 = 240;
    public static final short IMAGE_S6 = 241;
    public static final short IMAGE_S7 = 242;
    public static final short IMAGE_S8 = 243;
    public static final short IMAGE_S9 = 244;
    public static final short IMAGE_SGAMEBALL = 245;
    public static final short IMAGE_SGAMEHIT = 246;
    public static final short IMAGE_SGAMELINE = 247;
    public static final short IMAGE_SGAMEUI = 248;
    public static final short IMAGE_SHIJIAO1 = 249;
    public static final short IMAGE_SHIJIAO2 = 250;
    public static final short IMAGE_SJ = 251;
    public static final short IMAGE_SNOWS = 252;
    public static final short IMAGE_SP = 253;
    public static final short IMAGE_TALK = 254;
    public static final short IMAGE_TAN3 = 255;
    public static final short IMAGE_TASK = 256;
    public static final short IMAGE_UI_ARROW1 = 257;
    public static final short IMAGE_UI_ARROW2 = 258;
    public static final short IMAGE_UI_ARROW3 = 259;
    public static final short IMAGE_UI_ARROW4 = 260;
    public static final short IMAGE_UI_BACK = 261;
    public static final short IMAGE_UI_BAR2 = 262;
    public static final short IMAGE_UI_BAR3 = 263;
    public static final short IMAGE_UI_MORE = 264;
    public static final short IMAGE_UI_SEL = 265;
    public static final short IMAGE_UI_SEL1 = 266;
    public static final short IMAGE_UI_SEL2 = 267;
    public static final short IMAGE_UI_USE = 268;
    public static final short IMAGE_UI_WORD1 = 269;
    public static final short IMAGE_UI_WORD3 = 270;
    public static final short IMAGE_VS1 = 271;
    public static final short IMAGE_VS2 = 272;
    public static final short IMAGE_VS3 = 273;
    public static final short IMAGE_VSBG = 274;
    public static final short IMAGE_WORLD = 275;
    public static final short IMAGE_WU = 276;
    public static final short IMAGE_YAOCAO = 277;
    public static final short IMAGE_YUANBAO = 278;
    /**
     * These are MIDP Graphics anchor sums: 20 is TOP|LEFT (16+4), 36 is BOTTOM|LEFT (32+4) and 33
     * is BOTTOM|HCENTER (32+1). isOnScreen only accepts the first two.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_BOTTOM_HCENTER = 33;
    /**
     * getImage fills this cache lazily and releaseImage clears it. A null slot means the image is
     * loaded again on its next use.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    private static Image[] imageCacheAlt = new Image[imageNames.length];
    /**
     * Holds three tile sets, indices 0 to 2, each filled by loadImageSet. A tile id of 900 or more
     * gives set 3 and goes past the end of this array.
     */
    private static Image[][] tileImages = new Image[3][];
    public static final byte SHAPE_ROUND_RECT = 0;
    public static final byte SHAPE_RECT = 1;
    public static final byte SHAPE_ARC = 2;
    public static final byte SHAPE_NONE = 3;
    /**
     * drawQueuedEntry switches on these values, so a slot queued with any other type is skipped
     * when drawn.
     */
    public static final byte ITEM_TYPE_ROUND_RECT = 0;
    public static final byte ITEM_TYPE_RECT = 1;
    public static final byte ITEM_TYPE_ARC = 2;
    public static final byte ITEM_TYPE_NONE = 3;
    public static final byte ITEM_TYPE_TEXT = 4;
    public static final byte ITEM_TYPE_IMAGE = 5;
    // Ring buffer of queued draw entries
    static int queueHead = 0;
    /**
     * Holds slot indices in the order they were queued; entries 0 to queueCount-1 are valid.
     * Because queueHead wraps while queueCount keeps growing, queueCount must never pass
     * QUEUE_CAPACITY.
     */
    public static int[] queueSlots = new int[QUEUE_CAPACITY];
    public static short queueCount = 0;
    /**
     * Source region within the image, in pixels. Image entries pass it to drawImagePart, which
     * trims it to the image bounds.
     */
    static short[] srcX = new short[QUEUE_CAPACITY];
    static short[] srcY = new short[QUEUE_CAPACITY];
    static short[] srcW = new short[QUEUE_CAPACITY];
    static short[] srcH = new short[QUEUE_CAPACITY];
    /**
     * World coordinates. drawQueuedEntry subtracts MapView.camX and camY when it draws. They are
     * stored as short, so values outside -32768 to 32767 wrap.
     */
    static short[] posX = new short[QUEUE_CAPACITY];
    static short[] posY = new short[QUEUE_CAPACITY];
    static short[] sizeW = new short[QUEUE_CAPACITY];
    static short[] sizeH = new short[QUEUE_CAPACITY];
    /**
     * Their meaning depends on the item type. Round rectangles pass them as the corner arc width
     * and height, and arcs pass them to fillArc or drawArc as the start angle and the arc angle in
     * degrees.
     */
    static short[] arcWidth = new short[QUEUE_CAPACITY];
    static short[] arcHeight = new short[QUEUE_CAPACITY];
    /**
     * Stores the depth argument of each queue call; drawQueuedEntry does not read it.
     */
    static short[] layer = new short[QUEUE_CAPACITY];
    static short[] imageId = new short[QUEUE_CAPACITY];
    static int[] anchorFlags = new int[QUEUE_CAPACITY];
    /**
     * flipFlags holds the flip flags passed on to drawImagePart.
     */
    static byte[] flipFlags = new byte[QUEUE_CAPACITY];
    /**
     * Chooses fill or outline for the shape types in drawQueuedEntry.
     */
    static boolean[] fillShape = new boolean[QUEUE_CAPACITY];
    static int[] drawColor = new int[QUEUE_CAPACITY];
    /**
     * Only text slots use it. drawQueuedEntry sets the entry back to null after drawing, so the
     * array does not keep strings alive.
     */
    static String[] textItems = new String[QUEUE_CAPACITY];
    static byte[] itemType = new byte[QUEUE_CAPACITY];
    /**
     * Bit positions for getBit, from 0 (lowest) to 15 (sign bit of a short).
     */
    public static final byte BIT_15 = 15;
    public static final byte BIT_14 = 14;
    public static final byte BIT_13 = 13;
    public static final byte BIT_12 = 12;
    public static final byte BIT_11 = 11;
    public static final byte BIT_10 = 10;
    public static final byte BIT_9 = 9;
    public static final byte BIT_8 = 8;
    public static final byte BIT_7 = 7;
    public static final byte BIT_6 = 6;
    public static final byte BIT_5 = 5;
    public static final byte BIT_4 = 4;
    public static final byte BIT_3 = 3;
    public static final byte BIT_2 = 2;
    public static final byte BIT_1 = 1;
    public static final byte BIT_0 = 0;
    // Sine values times 1000 for 0..90 degrees in steps of 10
    public static final int[] sinTable = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
    public static final int INT_1 = 1;
    public static final int INT_3 = 3;
    public static final int INT_0 = 0;
    public static final int INT_2 = 2;

    public ResourceGraphics() {
    }

    // Each frame part takes 5 entries: clip index, x, y, mirrored x, flip flags
    public static void drawFrameBytes(short image, byte[][] frames, byte[][] clips, int x, int y, int frame, boolean mirrored, int depth) {
        // Each frame is a flat list of 5-value parts, so a frame of 15 values queues three clipped
        // sprites. When mirrored, the x offset comes from the fourth value and bit 0 of the flip
        // flag is toggled. Example: part {4, 10, -20, -30, 0} at x=100, y=200 queues clip 4 at
        // (110, 180) with flip 0, or at (70, 180) with flip 1 when mirrored. Flip 1 becomes a
        // horizontal mirror in drawImagePart, and XOR 1 also swaps 2 with 3.
        byte[] parts = frames[frame];

        for (int part = 0; part < parts.length; part += 5) {
            queueImageBytes(image, x + parts[part + (mirrored ? 3 : 1)], y + parts[part + 2], clips[parts[part]], ANCHOR_BOTTOM_LEFT, (byte) (mirrored ? parts[part + 4] ^ 1 : parts[part + 4]), depth);
        }

    }

    public static void drawFrameShorts(short image, short[][] frames, byte[][] clips, int x, int y, int frame, boolean mirrored, int depth) {
        // Same layout and mirroring as drawFrameBytes, but the part values are shorts, so offsets
        // may exceed the byte range. Clips are still byte arrays, and the first value of each part
        // indexes them.
        short[] parts = frames[frame];

        for (int part = 0; part < parts.length; part += 5) {
            queueImageBytes(image, x + parts[part + (mirrored ? 3 : 1)], y + parts[part + 2], clips[parts[part]], ANCHOR_BOTTOM_LEFT, (byte) (mirrored ? parts[part + 4] ^ 1 : parts[part + 4]), depth);
        }

    }

    public static boolean rollPercent(int percent) {
        // Returns true when the number drawn by GameMain.randomUpTo(100) is below percent. A
        // percent of 0 or less therefore works only if that number is never negative.
        return GameMain.randomUpTo(100) < percent;
    }

    // Tile ids encode the tile set as id / 300 and the tile as id % 300
    public static Image getTileImage(int tileId, int ignored) {
        // Example: id 605 gives set 2 and tile 5, and id 300 gives set 1 and tile 0.
        int set = tileId / TILE_RANGE;
        int tile = tileId % TILE_RANGE;
        return tileImages[set][tile];
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static Image loadImage(String name) {
        Image image;
        try {
            // The name becomes /images/<name>.png. Any failure, including a missing resource, is
            // caught here: the name and stack trace are printed and null is returned.
            image = Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("imgName:").append(name).toString());
            e.printStackTrace();
            return null;
        }

        return image;
    }

    public static void releaseImage(int index) {
        // Dropping the reference lets the image be collected. The next getImage for this index
        // loads it from the resource again.
        imageCache[index] = null;
    }

    public static void releaseUnusedImages(int[] keep) {
        // Checks every cached index against the keep list, so the cost is images times keep
        // length. Example: keep {0, 5} releases all images except 0 and 5, and an empty keep
        // releases them all.
        for (int index = 0; index < imageCache.length; ++index) {
            boolean release = true;

            for (int k = 0; k < keep.length; ++k) {
                if (keep[k] == index) {
                    release = false;
                    break;
                }
            }

            if (release) {
                releaseImage(index);
            }
        }

    }

    public static void releaseUnusedTiles(int[] keep) {
        // Same filter as releaseUnusedImages, but over the three tile set indices. A released set
        // stays null until loadImageSet fills it again, and getTileImage on it would fail.
        for (int set = 0; set < tileImages.length; ++set) {
            boolean release = true;

            for (int k = 0; k < keep.length; ++k) {
                if (keep[k] == set) {
                    release = false;
                    break;
                }
            }

            if (release) {
                tileImages[set] = null;
            }
        }

    }

    public static void queueText(byte type, String text, int x, int y, int anchor, int color, int depth) {
        // Text is queued without the on-screen test. Only the fields text needs are written, and
        // type must be ITEM_TYPE_TEXT for drawQueuedEntry to draw it as text.
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = color;
        layer[queueHead] = (short) depth;
        advanceQueue();
    }

    public static void queueArc(byte type, int x, int y, int width, int height, int arcW, int arcH, boolean filled, int anchor, int color, int depth) {
        // Queued only if isOnScreen accepts it. That test returns false for any anchor other than
        // ANCHOR_TOP_LEFT or ANCHOR_BOTTOM_LEFT, so such shapes are silently dropped.
        if (isOnScreen(x, y, width, height, anchor)) {
            itemType[queueHead] = type;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sizeW[queueHead] = (short) width;
            sizeH[queueHead] = (short) height;
            arcWidth[queueHead] = (short) arcW;
            arcHeight[queueHead] = (short) arcH;
            // For arcs, arcW and arcH are stored in arcWidth and arcHeight and reach fillArc or
            // drawArc as the start angle and the arc angle.
            fillShape[queueHead] = filled;
            anchorFlags[queueHead] = anchor;
            drawColor[queueHead] = color;
            layer[queueHead] = (short) depth;
            advanceQueue();
        }
    }

    public static void queueRect(byte type, int x, int y, int width, int height, int anchor, int color, int depth) {
        // Culled like queueArc, and later drawn as a plain rectangle when type is ITEM_TYPE_RECT.
        if (isOnScreen(x, y, width, height, anchor)) {
            itemType[queueHead] = type;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sizeW[queueHead] = (short) width;
            sizeH[queueHead] = (short) height;
            anchorFlags[queueHead] = anchor;
            drawColor[queueHead] = color;
            layer[queueHead] = (short) depth;
            advanceQueue();
        }
    }

    public static void queueRoundRect(byte type, int x, int y, int width, int height, boolean filled, int anchor, int color, int depth) {
        // Culled like queueArc. The corner arc sizes drawn with it come from arcWidth and
        // arcHeight of this slot.
        if (isOnScreen(x, y, width, height, anchor)) {
            itemType[queueHead] = type;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sizeW[queueHead] = (short) width;
            sizeH[queueHead] = (short) height;
            anchorFlags[queueHead] = anchor;
            drawColor[queueHead] = color;
            fillShape[queueHead] = filled;
            layer[queueHead] = (short) depth;
            advanceQueue();
        }
    }

    public static void queueImage(int image, int x, int y, int anchor, byte flip, int depth) {
        // getImage is called even for the cull test, so an image that is not cached gets loaded
        // even when it turns out to be off screen. image must index imageNames; tile ids are not
        // accepted here because getImage would go past imageCache.
        if (isOnScreen(x, y, getImage(image).getWidth(), getImage(image).getHeight(), anchor)) {
            imageId[queueHead] = (short) image;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            // The source region is the whole image.
            srcX[queueHead] = 0;
            srcY[queueHead] = 0;
            srcW[queueHead] = (short) getImage(image).getWidth();
            srcH[queueHead] = (short) getImage(image).getHeight();
            anchorFlags[queueHead] = anchor;
            flipFlags[queueHead] = flip;
            layer[queueHead] = (short) depth;
            itemType[queueHead] = ITEM_TYPE_IMAGE;
            advanceQueue();
        }
    }

    public static void queueImageRaw(byte type, byte image, int x, int y, int sourceX, int anchor, byte flip, int depth) {
        // No on-screen test is applied here. The image id is a byte, so only ids from -128 to 127
        // can be given, and the caller picks the item type.
        imageId[queueHead] = image;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        srcX[queueHead] = (short) sourceX;
        anchorFlags[queueHead] = anchor;
        flipFlags[queueHead] = flip;
        layer[queueHead] = (short) depth;
        itemType[queueHead] = type;
        advanceQueue();
    }

    public static void queueImageRegion(int image, int x, int y, int sourceX, int sourceY, int width, int height, int anchor, byte flip, int depth) {
        // The cull test uses the region size, not the size of the whole image, so a small frame of
        // a large sheet is culled by its own bounds.
        if (isOnScreen(x, y, width, height, anchor)) {
            imageId[queueHead] = (short) image;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            srcX[queueHead] = (short) sourceX;
            srcY[queueHead] = (short) sourceY;
            srcW[queueHead] = (short) width;
            srcH[queueHead] = (short) height;
            anchorFlags[queueHead] = anchor;
            flipFlags[queueHead] = flip;
            layer[queueHead] = (short) depth;
            itemType[queueHead] = ITEM_TYPE_IMAGE;
            advanceQueue();
        }
    }

    // Queues the text four times offset by one pixel in the outline color, then once in the text color
    public static void queueTextOutline(byte type, String text, int x, int y, int anchor, int outlineColor, int textColor, int depth) {
        // All five slots share the depth, and the outline copies are queued first, so the centered
        // copy in textColor comes last in queueSlots. It uses five queue slots and is not culled.
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) (x + 1);
        posY[queueHead] = (short) y;
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = outlineColor;
        layer[queueHead] = (short) depth;
        advanceQueue();
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) (x - 1);
        posY[queueHead] = (short) y;
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = outlineColor;
        layer[queueHead] = (short) depth;
        advanceQueue();
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) (y + 1);
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = outlineColor;
        layer[queueHead] = (short) depth;
        advanceQueue();
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) (y - 1);
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = outlineColor;
        layer[queueHead] = (short) depth;
        advanceQueue();
        textItems[queueHead] = text;
        itemType[queueHead] = type;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        anchorFlags[queueHead] = anchor;
        drawColor[queueHead] = textColor;
        layer[queueHead] = (short) depth;
        advanceQueue();
    }

    public static void queueImageBytes(int image, int x, int y, byte[] clip, int anchor, byte flip, int depth) {
        // The clip holds x, y, width and height as bytes read unsigned, so each is 0 to 255. For
        // example, byte -56 means 200.
        if (isOnScreen(x, y, toUnsigned(clip[2]), toUnsigned(clip[3]), anchor)) {
            imageId[queueHead] = (short) image;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            srcX[queueHead] = (short) toUnsigned(clip[0]);
            srcY[queueHead] = (short) toUnsigned(clip[1]);
            srcW[queueHead] = (short) toUnsigned(clip[2]);
            srcH[queueHead] = (short) toUnsigned(clip[3]);
            anchorFlags[queueHead] = anchor;
            flipFlags[queueHead] = flip;
            layer[queueHead] = (short) depth;
            itemType[queueHead] = ITEM_TYPE_IMAGE;
            advanceQueue();
        }
    }

    public static void queueImageShorts(int image, int x, int y, short[] clip, int anchor, byte flip, int depth) {
        // Same as queueImageBytes, but the clip values are used as shorts directly with no
        // unsigned conversion.
        if (isOnScreen(x, y, clip[2], clip[3], anchor)) {
            imageId[queueHead] = (short) image;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            srcX[queueHead] = clip[0];
            srcY[queueHead] = clip[1];
            srcW[queueHead] = clip[2];
            srcH[queueHead] = clip[3];
            anchorFlags[queueHead] = anchor;
            flipFlags[queueHead] = flip;
            layer[queueHead] = (short) depth;
            itemType[queueHead] = ITEM_TYPE_IMAGE;
            advanceQueue();
        }
    }

    public static void queueImageInts(int image, int x, int y, int[] clip, int anchor, byte flip, int depth) {
        // The int clip values are cast to short when stored, so values outside the short range
        // wrap.
        if (isOnScreen(x, y, clip[2], clip[3], anchor)) {
            imageId[queueHead] = (short) image;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            srcX[queueHead] = (short) clip[0];
            srcY[queueHead] = (short) clip[1];
            srcW[queueHead] = (short) clip[2];
            srcH[queueHead] = (short) clip[3];
            anchorFlags[queueHead] = anchor;
            flipFlags[queueHead] = flip;
            layer[queueHead] = (short) depth;
            itemType[queueHead] = ITEM_TYPE_IMAGE;
            advanceQueue();
        }
    }

    public static void drawImagePart(Graphics g, int image, int x, int y, int sourceX, int sourceY, int width, int height, int anchor, int flip) {
        // Ids from TILE_RANGE up are tile ids and are resolved through getTileImage; lower ids are
        // resolved through getImage.
        Image source = image >= TILE_RANGE ? getTileImage(image, 0) : getImage(image);
        int transform = 0;
        // Maps flip flags to Sprite transforms
        switch (flip) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            default:
                break;
        }

        // A zero or negative size, or a negative source origin, draws nothing. Otherwise the
        // region is trimmed to the image so that drawRegion is not asked to read past its edges.
        // Example: in an image 64 wide, sourceX 48 with width 32 is cut to width 16.
        if (width > 0 && height > 0 && sourceX >= 0 && sourceY >= 0) {
            if (sourceX + width > source.getWidth()) {
                width = source.getWidth() - sourceX;
            }

            if (sourceY + height > source.getHeight()) {
                height = source.getHeight() - sourceY;
            }

            // The clip is not reset here, so the image is drawn within whatever clip the Graphics
            // already holds. Shapes and text set a full-screen clip before drawing.
            g.drawRegion(source, sourceX, sourceY, width, height, transform, x, y, anchor);
        }
    }

    public static final boolean isOnScreen(int x, int y, int width, int height, int anchor) {
        // Positions are world coordinates, compared with the screen after subtracting the camera.
        // For top-left, the box must overlap the screen: with camX 100 and screen width 240, x=90
        // and width 20 gives -10, which is above -20, so it counts as visible. For bottom-left, y
        // is the bottom edge and must lie between 0 and screenHeight + height. Every other anchor
        // returns false.
        switch (anchor) {
            case ANCHOR_TOP_LEFT:
                if (x - MapView.camX > -width && x - MapView.camX < Player2.screenWidth && y - MapView.camY > -height && y - MapView.camY < Player2.screenHeight) {
                    return true;
                }
                break;
            case ANCHOR_BOTTOM_LEFT:
                if (x - MapView.camX > -width && x - MapView.camX < Player2.screenWidth && y - MapView.camY > 0 && y - MapView.camY < Player2.screenHeight + height) {
                    return true;
                }
        }

        return false;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // y is taken as the bottom edge of each box, so the top is y - h. The comparisons are
        // strict, so boxes that only touch do not overlap: (0,10,5,5) and (5,10,5,5) gives 5 < 5,
        // which is false.
        int top1 = y1 - h1;
        int top2 = y2 - h2;
        return x1 < x2 + w2 && x2 < x1 + w1 && top1 < top2 + h2 && top2 < top1 + h1;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // The clip is widened to the full screen first, so that a clip left by an earlier
        // drawRegion call cannot cut the text.
        g.setClip(0, 0, Player2.screenWidth, Player2.screenHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private static void advanceQueue() {
        // The current slot is recorded before the head moves. Example: with head 599, slot 599 is
        // appended and the head wraps to 0, so the next call reuses slot 0 and overwrites it.
        queueSlots[queueCount++] = queueHead;
        if (++queueHead == QUEUE_CAPACITY) {
            queueHead = 0;
        }

    }

    public static void drawQueuedEntry(Graphics g, int index) {
        // Queued positions are in world space, and subtracting the camera turns them into screen
        // pixels.
        int screenX = posX[index] - MapView.camX;
        int screenY = posY[index] - MapView.camY;
        switch (itemType[index]) {
            case ITEM_TYPE_ROUND_RECT:
                g.setClip(0, 0, Player2.screenWidth, Player2.screenHeight);
                int roundTop = screenY;
                // For shapes, every anchor other than top-left is treated as bottom-left: y is the
                // bottom edge, so the box starts sizeH above it.
                if (anchorFlags[index] != ANCHOR_TOP_LEFT) {
                    roundTop = screenY - sizeH[index];
                }

                g.setColor(drawColor[index]);
                if (fillShape[index]) {
                    g.fillRoundRect(screenX, roundTop, sizeW[index], sizeH[index], arcWidth[index], arcHeight[index]);
                } else {
                    g.drawRoundRect(screenX, roundTop, sizeW[index], sizeH[index], arcWidth[index], arcHeight[index]);
                }
                break;
            case ITEM_TYPE_RECT:
                g.setClip(0, 0, Player2.screenWidth, Player2.screenHeight);
                int rectTop = screenY;
                if (anchorFlags[index] != ANCHOR_TOP_LEFT) {
                    rectTop = screenY - sizeH[index];
                }

                g.setColor(drawColor[index]);
                if (fillShape[index]) {
                    g.fillRect(screenX, rectTop, sizeW[index], sizeH[index]);
                } else {
                    g.drawRect(screenX, rectTop, sizeW[index], sizeH[index]);
                }
                break;
            case ITEM_TYPE_ARC:
                g.setClip(0, 0, Player2.screenWidth, Player2.screenHeight);
                int arcTop = screenY;
                if (anchorFlags[index] != ANCHOR_TOP_LEFT) {
                    arcTop = screenY - sizeH[index];
                }

                g.setColor(drawColor[index]);
                if (fillShape[index]) {
                    g.fillArc(screenX, arcTop, sizeW[index], sizeH[index], arcWidth[index], arcHeight[index]);
                } else {
                    g.drawArc(screenX, arcTop, sizeW[index], sizeH[index], arcWidth[index], arcHeight[index]);
                }
                break;
            // NONE and unknown types fall through and draw nothing.
            case ITEM_TYPE_NONE:
            default:
                break;
            case ITEM_TYPE_TEXT:
                // For bottom-center text, y is moved down by half the font height before drawing.
                // Example: with fontHeight 16, a bottom-center string queued at screen y 100 is
                // drawn with its bottom at 108.
                drawText(g, textItems[index], screenX, screenY + (anchorFlags[index] != ANCHOR_BOTTOM_HCENTER ? 0 : Player2.fontHeight / 2), anchorFlags[index], drawColor[index]);
                textItems[index] = null;
                break;
            case ITEM_TYPE_IMAGE:
                // The stored anchor is passed to drawRegion unchanged.
                drawImagePart(g, imageId[index], screenX, screenY, srcX[index], srcY[index], srcW[index], srcH[index], anchorFlags[index], flipFlags[index]);
        }

    }

    public static int toUnsigned(byte value) {
        // Reads a signed byte as 0 to 255, so -1 becomes 255 and 127 stays 127.
        return value < 0 ? value + 256 : value;
    }

    public static boolean getBit(short bits, byte bit) {
        // True when the chosen bit is 1. Example: with bits 5 (binary 101), bit 2 gives true and
        // bit 1 gives false. For a negative short, bit 15 gives true.
        return ((bits >> bit & 1) != 1) ? false : true;
    }

    // Loads a tile set either from single files or from the packed image archive
    public static void loadImageSet(String[] names, int set) {
        // When MapView.useTileFiles is set, each tile loads from /tile/<name>.png. A tile that
        // fails to load is logged by position and left null, while the rest still load.
        if (MapView.useTileFiles) {
            // The old array for this set is replaced, so tiles from a previous load of the same
            // set are dropped.
            tileImages[set] = null;
            tileImages[set] = new Image[names.length];

            for (int tile = 0; tile < names.length; ++tile) {
                try {
                    tileImages[set][tile] = Image.createImage(new StringBuffer().append("/tile/").append(names[tile]).append(".png").toString());
                } catch (IOException e) {
                    System.out.println(new StringBuffer().append("tile error:").append(tile).toString());
                    e.printStackTrace();
                }
            }

        } else {
            // In archive mode, every tile set is read from the one resource /imgMapPackage.dat.
            InputStream stream = "".getClass().getResourceAsStream("/imgMapPackage.dat");

            int entry;
            String[] packedNames = null;
            Object unusedName = null;
            short count = 0;
            try {
                // The archive starts with a big-endian short that must equal the value of 'A'.
                // Next come a short entry count, the entry names (each as a length byte followed
                // by UTF-8 bytes), one start and end int pair per entry, and then the image data.
                if ((char) readShort(stream) != 'A') {
                    System.out.println("map file format error");
                    return;
                }

                count = readShort(stream);
                packedNames = new String[count];

                for (entry = 0; entry < packedNames.length; ++entry) {
                    // The single length byte limits each name to 255 bytes.
                    byte[] nameBytes = new byte[stream.read()];
                    stream.read(nameBytes);
                    packedNames[entry] = new String(nameBytes, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            tileImages[set] = null;
            tileImages[set] = new Image[names.length];
            int[] sortedIndices = new int[names.length];
            int[] packedIndices = new int[names.length];

            int i;
            for (i = 0; i < names.length; ++i) {
                for (int k = 0; k < packedNames.length; ++k) {
                    // Each requested name is mapped to its archive entry. If several entries share
                    // a name, the last one wins. A name with no match keeps the default 0, that
                    // is, the first archive entry.
                    if (names[i].equals(packedNames[k])) {
                        packedIndices[i] = k;
                        sortedIndices[i] = k;
                    }
                }
            }

            // Sort the archive indices so the stream is read forward only
            for (i = 0; i < sortedIndices.length; ++i) {
                for (int k = i + 1; k < sortedIndices.length; ++k) {
                    if (sortedIndices[i] > sortedIndices[k]) {
                        // This is an XOR swap. It is valid here because i and k are always
                        // different positions.
                        sortedIndices[i] ^= sortedIndices[k];
                        sortedIndices[k] = sortedIndices[i] ^ sortedIndices[k];
                        sortedIndices[i] ^= sortedIndices[k];
                    }
                }
            }

            try {
                // The table holds two ints per entry, start then end. Offsets count from the first
                // data byte after this table, which is why position starts at 0.
                int[] offsets = new int[count << 1];

                for (entry = 0; entry < offsets.length; ++entry) {
                    offsets[entry] = readInt(stream);
                }

                int position = 0;

                for (int pass = 0; pass < sortedIndices.length; ++pass) {
                    Object unusedData = null;
                    // Example: requested names that map to entries {7, 2, 5} are read in the order
                    // 2, 5, 7. Each read skips only the gap after the previous entry, so the
                    // stream never has to move backwards.
                    int start = offsets[sortedIndices[pass] << 1];
                    int length = offsets[(sortedIndices[pass] << 1) + 1] - start;
                    int gap = start - position;
                    byte[] data = new byte[length];
                    stream.skip(gap);
                    stream.read(data, 0, length);

                    // The decoded image goes to the first requested tile whose archive index
                    // matches this entry.
                    for (int tile = 0; tile < packedIndices.length; ++tile) {
                        if (packedIndices[tile] == sortedIndices[pass]) {
                            tileImages[set][tile] = Image.createImage(data, 0, data.length);
                            break;
                        }
                    }

                    // position now marks where the stream is in the data area, right after this
                    // entry.
                    position = length + start;
                }

                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // Integer square root of value * 10000 by Newton's method
    public static final long sqrtLong(long value) {
        // Returns the floor of sqrt(value * 10000), which is sqrt(value) scaled by 100; value 0 or
        // below gives 0. Example: value 2 gives 20000, and the estimates fall 5001, 2502, 1254,
        // 634, 332, 196, 149, 141 and then stop at 141, giving 1.41.
        if (value > 0L) {
            long scaled = value * 10000L;
            long estimate = 10000L;

            while (true) {
                long previous = estimate;
                estimate = (scaled / estimate + estimate) / 2L;
                // The loop stops as soon as an estimate does not fall. Because it starts at 10000,
                // a value above 10000 makes the first step rise, and 10000 is returned. Results
                // are therefore exact only for value up to 10000, and value * 10000 must fit in a
                // long.
                if (estimate >= previous) {
                    return previous;
                }
            }
        } else {
            return 0L;
        }
    }

    public static int sinDeg(int degrees) {
        // The result is sine times 1000 at 10-degree steps, with the angle rounded toward 90 or
        // 270. Example: 30 gives sinTable[9 - 60/10] = 500, 35 gives sinTable[4] = 643, and 200
        // gives -sinTable[2] = -342. degrees must be 0 or more, because a negative remainder gives
        // a negative table index.
        return 180 - degrees % 360 >= 0 ? sinTable[9 - Math.abs(90 - degrees % 360) / 10] : sinTable[9 - Math.abs(270 - degrees % 360) / 10] * -1;
    }

    public static int cosDeg(int degrees) {
        // The result is cosine times 1000 from the same table. Angles between 90 and 270 are
        // negative. Example: 120 gives -sinTable[3] = -500, 200 gives -sinTable[9 - 2] = -940, 300
        // gives sinTable[3] = 500, and 0 gives 1000. Like sinDeg, it expects degrees of 0 or more.
        return 90 - degrees % 360 < 0 && degrees % 360 - 270 < 0 ? (180 - degrees % 360 >= 0 ? sinTable[(degrees % 360 - 90) / 10] * -1 : sinTable[9 - degrees % 360 % 90 / 10] * -1) : (90 - degrees % 360 >= 0 ? sinTable[9 - degrees % 360 / 10] : sinTable[degrees % 360 % 90 / 10]);
    }

    // Mode 1 draws right-aligned from the last digit, any other mode left-aligned
    public static void drawNumber(int value, int image, int row, int x, int y, int digitWidth, int digitHeight, int spacing, int mode, int depth) {
        // Digits are cut from a strip in which digit d sits at column d * digitWidth in the given
        // row. Each digit is queued bottom-left and culled on its own. Example: 407 in any mode
        // other than 1 queues 4, 0 and 7 at x, x+w+s and x+2(w+s).
        if (mode != 1) {
            int rest = value;
            int power = digitCount(value) - 1;
            int offset = 0;

            while (power >= 0) {
                queueImageRegion(image, x + offset, y, rest / powInt(10, power) * digitWidth, row * digitHeight, digitWidth, digitHeight, ANCHOR_BOTTOM_LEFT, (byte) 0, depth);
                rest %= powInt(10, power);
                --power;
                offset += digitWidth + spacing;
            }
        } else {
            // Mode 1 queues the last digit at x and recurses on the rest one step to the left.
            // Example: 407 queues 7 at x, 0 at x-w-s and 4 at x-2(w+s). The value 0 still draws
            // one digit, because the recursion happens only while value / 10 > 0.
            queueImageRegion(image, x, y, value % 10 * digitWidth, row * digitHeight, digitWidth, digitHeight, ANCHOR_BOTTOM_LEFT, (byte) 0, depth);
            if (value / 10 > 0) {
                drawNumber(value / 10, image, row, x - digitWidth - spacing, y, digitWidth, digitHeight, spacing, 1, depth);
            }

        }
    }

    static int digitCount(int value) {
        // Counts decimal digits and returns at least 1. Example: 0 gives 1 and 1234 gives 4. Any
        // negative value gives 1 because the loop never runs.
        int digits = 1;

        for (int rest = value; rest / 10 > 0; rest /= 10) {
            ++digits;
        }

        return digits;
    }

    static int powInt(int base, int exponent) {
        // Exponent 0 or less returns 1. The int product overflows past 10 to the power 9, which
        // limits drawNumber to values below ten digits.
        int result = 1;

        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }

        return result;
    }

    public static final int readInt(InputStream stream) throws Exception {
        // Big-endian 4-byte int. Each read is assumed to return a byte, because an end-of-stream
        // -1 would spread its set bits over the whole result.
        return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
    }

    public static final short readShort(InputStream stream) throws Exception {
        // Big-endian 2-byte value, cut to a short.
        return (short) (stream.read() << 8 | stream.read());
    }

    public static Image getImage(int index) {
        // A failed load stores null, so every later call tries loading again and returns null
        // until one succeeds.
        Image image = imageCache[index];
        if (image == null) {
            imageCache[index] = loadImage(imageNames[index]);
            image = imageCache[index];
        }

        return image;
    }

    // Sine in 16.16 fixed point, one table entry per degree
    public static int sinFixed(int degrees) {
        // 65536 stands for 1.0, one entry per degree from 0 to 90. The table is rebuilt on every
        // call.
        int[] table = new int[]{0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536};
        // Adding 3600 makes inputs down to -3600 work. Example: -30 becomes 330, which takes the
        // last branch and gives -table[30] = -32767, about -0.5. 150 gives table[30].
        int angle = (degrees + 3600) % 360;
        if (angle <= 90) {
            return table[angle];
        } else if (angle <= 180) {
            return table[180 - angle];
        } else {
            return angle <= 270 ? -table[angle - 180] : -table[360 - angle];
        }
    }

    public static void measureTime(String label) {
        long start = System.currentTimeMillis();
        long elapsed = System.currentTimeMillis() - start;
        System.out.println(elapsed);
    }

    // Reads one named entry from a packed data file; the first entry is used when no name matches
    public static byte[] loadDatEntry(String path, String entryName) {
        // The .dat file has the same layout as the tile archive read in loadImageSet, from the 'A'
        // header through the name list and the offset pairs to the data.
        InputStream stream = "".getClass().getResourceAsStream(path);
        byte[] data = null;
        int offset = 0;
        int length = 0;
        String[] names = null;
        int entryIndex = 0;

        try {
            if ((char) readShort(stream) != 'A') {
                System.out.println("map file format error");
                return null;

            }

            short count = readShort(stream);
            names = new String[count];

            for (int i = 0; i < names.length; ++i) {
                byte[] nameBytes = new byte[stream.read()];
                stream.read(nameBytes);
                names[i] = new String(nameBytes, "UTF-8");
                // When several names match, the last one wins. When none match, entryIndex stays
                // 0.
                if (names[i].equals(entryName)) {
                    entryIndex = i;
                }
            }

            int[] table = new int[count << 1];

            for (int i = 0; i < count; ++i) {
                table[i << 1] = readInt(stream);
                // The second int of each pair is turned into a length (end minus start), cut to a
                // short.
                table[(i << 1) + 1] = (short) (readInt(stream) - table[i << 1]);
            }

            offset = table[entryIndex << 1];
            length = table[(entryIndex << 1) + 1];
            data = new byte[length];
            // The stream sits at the first data byte after the table, so skipping the entry's
            // start offset reaches it. Example: start 120 with end 200 skips 120 bytes and reads
            // 80.
            stream.skip(offset);
            stream.read(data, 0, length);
            stream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing resource (where the stream is null), returns null.
            return null;
        }

    }

    public static byte[] loadSceneData(String name) {
        // Reads one named entry from /scene.dat, with the same rules as loadDatEntry.
        return loadDatEntry("/scene.dat", name);
    }

    public static byte[] loadMapData(String name) {
        // Reads one named entry from /map.dat, with the same rules as loadDatEntry.
        return loadDatEntry("/map.dat", name);
    }

    // Reads a whole text resource as UTF-8; null when it cannot be read
    public static String readFile(String path) {
        // A missing resource gives a null stream, and the NullPointerException from read is caught
        // below, so the method returns null.
        InputStream stream = "".getClass().getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            int b;
            // Copies one byte at a time until read returns -1. The UTF-8 decoding happens only
            // after all the bytes are read, so multi-byte characters are not split.
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }

            stream.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }

    }
}
