/*
 * Runs every screen of the game on one full-screen canvas, as a state machine keyed by
 * screenState. Each paint updates the input timers and blinkTick and draws the message overlays.
 * It then calls the drawer for the current state, which queues images, rects and text into
 * ResourceGraphics by layer, and drawSortedSprites sorts and draws that queue. keyPressed switches
 * on the same state to move cursors and to call setState, which records returnState and resets
 * animFrame, pageIndex and optionCursor. Key handlers often only set flags such as confirmed or
 * savePending, and the next paint acts on them through cursors and lists (slotCursor, candidates,
 * candidateIds) shared with the drawers. The save slots and SmsPaymentScreen.limitsOfPointCode
 * live in the RMS store sg_tmq, as records 1-2 and 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画布
 */
public final class Player2 extends Canvas {
	
	public static byte sheetIndex=0;
	/** 屏幕尺寸为320*240的全屏模式 */ 
	public static final int screenWidth=320;
	public static final int screenHeight=240;
	/** 小号字体 */ 
	protected static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/** 默认字体 */ 
	protected static final Font defaultFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	/** 大号字体 */ 
	protected static final Font largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
	/** 小号字体的字符高度 */
	public static int fontHeight=font.getHeight();
	/** 向上按键的键值 */
	public static final int KEY_UP=-1;
	/** 向下按键的键值 */
	public static final int KEY_DOWN=-2;
	/** 向左按键的键值 */
	public static final short KEY_LEFT=-3;
	/** 向右按键的键值 */
	public static final short KEY_RIGHT=-4;
	/** 软件右键的键值 */
	public static final int KEY_SOFT_RIGHT=-6;
	/** 软件左键的键值 */
	public static final int KEY_SOFT_LEFT=-7;
	/** 中心键的键值 */
	public static final int KEY_SELECT=-5;
	/** 触屏的键值 */
	public static final int KEY_TOUCH=-11;
	// 数字按键的键值
	public static final byte KEY_NUM0=109;
	/**
	 * keyPressed treats KEY_NUM5 (103) like KEY_SELECT and KEY_SOFT_RIGHT when it raises fireKey.
	 * Its state handlers compare the raw codes 98, 102, 104, 116 and 109 as literals, each paired
	 * with the arrow codes -1 to -4.
	 */
	public static final byte KEY_NUM1=114;
	public static final byte KEY_NUM2=116;
	public static final byte KEY_NUM3=121;
	public static final byte KEY_NUM4=102;
	public static final byte KEY_NUM5=103;
	public static final byte KEY_NUM6=104;
	public static final byte KEY_NUM7=118;
	public static final byte KEY_NUM8=98;
	public static final byte KEY_NUM9=110;
	/** 键盘上*键对应的键值 */
	public static final byte KEY_STAR=117;
	/** 键盘上#键对应的键值 */
	public static final byte KEY_POUND=106;
	
	// 状态编号
	protected static final byte STATE_NEG4=-4;
	/**
	 * paint and keyPressed switch on literal state numbers, not on these constants. Adding a
	 * screen therefore means adding a case to both switches.
	 */
	protected static final byte STATE_NEG3=-3;
	protected static final byte STATE_NEG2=-2;
	protected static final byte STATE_NEG1=-1;
	protected static final byte STATE_0=0;
	protected static final byte STATE_1=1;
	protected static final byte STATE_2=2;
	protected static final byte STATE_3=3;
	protected static final byte STATE_4=4;
	protected static final byte STATE_5=5;
	protected static final byte STATE_6=6;
	protected static final byte STATE_7=7;
	protected static final byte STATE_8=8;
	protected static final byte STATE_9=9;
	protected static final byte STATE_10=10;
	protected static final byte STATE_11=11;
	protected static final byte STATE_12=12;
	protected static final byte STATE_13=13;
	protected static final byte STATE_14=14;
	protected static final byte STATE_15=15;
	protected static final byte STATE_16=16;
	protected static final byte STATE_17=17;
	protected static final byte STATE_18=18;
	protected static final byte STATE_19=19;
	protected static final byte STATE_20=20;
	protected static final byte STATE_21=21;
	protected static final byte STATE_22=22;
	protected static final byte STATE_32=32;
	protected static final byte STATE_23=23;
	protected static final byte STATE_24=24;
	protected static final byte STATE_25=25;
	protected static final byte STATE_26=26;
	protected static final byte STATE_27=27;
	protected static final byte STATE_28=28;
	protected static final byte STATE_29=29;
	protected static final byte STATE_30=30;
	protected static final byte STATE_52=52;
	protected static final byte STATE_53=53;
	protected static final byte STATE_33=33;
	protected static final byte STATE_34=34;
	protected static final byte STATE_35=35;
	protected static final byte STATE_36=36;
	protected static final byte STATE_37=37;
	protected static final byte STATE_38=38;
	protected static final byte STATE_39=39;
	protected static final byte STATE_40=40;
	protected static final byte STATE_41=41;
	protected static final byte STATE_42=42;
	protected static final byte STATE_43=43;
	protected static final byte STATE_44=44;
	protected static final byte STATE_45=45;
	protected static final byte STATE_46=46;
	protected static final byte STATE_48=48;
	protected static final byte STATE_49=49;
	protected static final byte STATE_54=54;
	protected static final byte STATE_55=55;
	protected static final byte STATE_50=50;
	protected static final byte STATE_56=56;
	protected static final byte STATE_57=57;
	protected static final byte STATE_58=58;
	protected static final byte STATE_59=59;
	protected static final byte STATE_60=60;
	protected static final byte STATE_51=51;
	
	protected static final byte STATE_62=62;
	
	protected static final byte STATE_63=63;
	
	protected static final byte STATE_99=99;
	protected static final byte STATE_100=100;
	/**
	 * Created once in the constructor. While screenState is 100, paint draws this screen and
	 * keyPressed hands every key to it.
	 */
	SmsPaymentScreen paymentScreen;
	/** 当前界面 */
	static byte screenState=-3;
	/** 上次的界面 */ 
	static byte returnState=-3;
	/** 等待界面的帧计数 */
	static int animFrame=0;
	static int stateFrame=0;
	/**
	 * Frame clock that paint raises by one each frame. Blinking prompts and small animations read
	 * it modulo 3, 4, 6 or 8. resetBoard and the retry case of resolveCell set it back to 0.
	 */
	public static int blinkTick=0;
	/**
	 * While positive, keyPressed drops every key. paint lowers it by one per frame and stops at
	 * zero.
	 */
	static byte keyLock; 
	/** 游戏类 */
	GameMain game;
	/** 游戏实例 */
	static Player2 instance;
	/**
	 * Background music player. hideNotify stops it, showNotify resumes it only while state 100 is
	 * showing, and enterLevel starts the map's bgmId on it.
	 */
	MusicPlayer menu=new MusicPlayer();
	int scrollX=0;
	int scrollY=0;
	/**
	 * Origin of the 176-pixel-wide menu panel inside the 320 x 240 screen; 72 leaves 72 pixels on
	 * each side (72 + 176 + 72 = 320). Most menu drawers add panelX and panelY to the camera
	 * position before drawing.
	 */
	int panelX=72;
	int panelY=18;
	/** 等待界面结束后进入的界面 */
	byte stateAfterWait;
	/**
	 * Source rects {x, y, width, height} inside the particle image. animateEffects draws image 98
	 * when given this table and image 95 for any other table. It wraps every frame index at this
	 * table's length of 4.
	 */
	static byte[][] particleFrames=new byte[][] { { 0,0, 9, 8 }, { 9, 0,9,9 }, { 19,0, 9,8 }, {29, 0,6, 9 }, };
	/**
	 * Same {x, y, width, height} layout and the same count of 4 as particleFrames. The count
	 * matters because animateEffects wraps frame indices with particleFrames.length, whichever
	 * table it is drawing.
	 */
	static byte[][] sprite1Frames=new byte[][] { {0, 1,11,8}, {12, 0, 10, 9 }, {23, 1,12,8 }, { 36, 0,13, 10 }, };
	/** 粒子数据: 0 X坐标, 1 Y坐标, 2 动画帧, 3 下落速度, 4 横向扩散, 5 横向漂移, 6 纵向偏移 */
	static short[][] particles=new short[15][7];
	/** 粒子效果的帧计数 */
	static int effectFrame=0;
	/**
	 * Reveal progress for drawSlideIn, clamped to 0..40. Each step uncovers 5 more rows, so all
	 * 200 rows are visible after 40 frames.
	 */
	byte progress;
	/**
	 * System menu entry 0..5 in state 32, wrapping at both ends. drawEquipSlot places its
	 * highlight and its label from it.
	 */
	byte systemMenuCursor;
	/**
	 * Equipment slot 0..4 chosen in state 30, wrapping at both ends. It indexes the equipRows rows
	 * and the coordinate tables in drawMemberPanel and drawSelectionBox.
	 */
	byte equipSlot;
	/**
	 * Position in candidates on the equip, enchant and stone screens. The handlers clamp it to the
	 * list and reset it to 0 whenever a list is rebuilt.
	 */
	byte candidateCursor;
	/**
	 * The candidate grid in drawInventoryGrid holds gridCols x gridRows = 12 cells per page. Down
	 * and up in state 53 move by gridCols.
	 */
	byte gridCols=4;
	byte gridRows=3;
	/**
	 * Parallel to candidates: candidateIds[k] is the bag row that candidates[k] came from. Both
	 * stay null when no row qualified. filterSlots, rebuildCardIndex and rebuildStoneIndex rebuild
	 * both together.
	 */
	byte[] candidateIds;
	byte[][] candidates;
	/**
	 * Filled by rebuildSlots. usableItems holds the packed usable item rows, and slotIndex holds
	 * the itemBag row each one came from.
	 */
	byte[][] usableItems;
	byte[] slotIndex;
	/**
	 * Bag cell selected in states 25, 35 and 37. Left and right move by one and down and up by
	 * slotColumns, and every move keeps it inside 0..bagSize - 1.
	 */
	byte slotCursor;
	/**
	 * Percentage applied to catalogue prices throughout this class: price * maxLevel / 100. With
	 * 10, an item listed at 200 shows and sells for 20. Equipment sale prices are first divided by
	 * 10.
	 */
	static int maxLevel=10;
	/**
	 * Sale rows built by setSellItems: {count 1, type 0, equipment id} per entry, with bagSize
	 * rows in all.
	 */
	byte[][] sellSlots; 
	/**
	 * Shop stock shown in states 35 and 37, built by initBuyItems. Rows are 12 bytes for the
	 * equipment shop (shopType 0) and 3 bytes otherwise, in the same layout as bag rows.
	 */
	byte[][] archiveData;
	/**
	 * Shop kind: 0 equipment, 1 items into itemBag, 2 materials into materialBag. It also becomes
	 * the type byte of rows bought in bulk.
	 */
	byte shopType;
	/**
	 * Quantity for a bulk purchase in state 38. It is set to 1 on entry and cycled within 1..9 by
	 * up and down.
	 */
	byte actionType;
	/**
	 * The bag grid is slotColumns x rows = 18 cells per page. A cursor at 18 or above shows the
	 * second page.
	 */
	int slotColumns=6;
	int rows=3;
	/**
	 * Row highlighted in option popups drawn by drawOptionList; setState resets it to 0. optionMax
	 * is the highest row index, and up and down wrap between 0 and optionMax.
	 */
	static byte optionCursor;
	static byte optionMax;
	/**
	 * Skill ids 47..50 that the current member already has. refreshPending collects them so
	 * loadGroupData can teach them again after it replaces the skill list.
	 */
	byte[] pendingIds;
	/**
	 * Choice 0 or 1 in the confirm dialogs. In states 33, 34, 36 and 38, choice 0 sets confirmed
	 * and choice 1 goes back. Every confirm press resets it to 0.
	 */
	byte confirmChoice;
	/**
	 * Index into GameMain.party for target selection in states 28 and 39, wrapping with up and
	 * down. Setting it to 0 starts on the first member.
	 */
	byte targetCursor;
	/**
	 * Set by a key handler and acted on by the next paint of the same screen. applyEffect and the
	 * buy and sell routines clear it after acting, so one press acts once. In state 65 it means
	 * that a quest detail is open.
	 */
	boolean confirmed;
	/**
	 * Result of the last skill-learning item: true when a skill was learned or raised. Only then
	 * is the skill item consumed.
	 */
	boolean effectApplied;
	/**
	 * Set by the learn-once branch of applyEffect when the fighter already has the skill.
	 */
	boolean alreadyLearned;
	/**
	 * Row selected in the skill list. -1 is the extra entry above the first skill, which offers
	 * raising every skill to its top level. Down stops at skillCount - 1.
	 */
	byte skillCursor;
	byte skillCount;
	/**
	 * Whether the highlighted skill can be cast outside battle, as given by game.canUseSkill.
	 * State 29 opens targeting only when it is true.
	 */
	boolean selectionValid;
	/**
	 * Save slot 0 or 1 on the archive screens. Up and down toggle it only while no save is
	 * running.
	 */
	byte saveSlot;
	/**
	 * Set by confirm in state 11. While it is set, drawArchiveScreen runs one save step per frame
	 * and keyPressed ignores back and slot moves.
	 */
	boolean savePending;
	/**
	 * Pixels the intro story has scrolled. After it passes 400 it resets to 0 as the screen moves
	 * to state 1.
	 */
	int introScroll;
	/**
	 * Bag tab: 0 equipment, 1 items, 2 materials. Left and right wrap it in state 24.
	 */
	byte bagTab=0;
	/**
	 * Frames during which keyPressed drops all keys. paint counts it down, and enterGame sets it
	 * to 3.
	 */
	static byte keyDelay=0;
	byte pendingState=0;
	/**
	 * Tips shown on the loading screen. drawStatusBar picks one at random each time pendingStep is
	 * 1.
	 */
	String[] helpTexts={
			"系统菜单中【储存进度】可以随时随地保存游戏",
			"战斗中按0号键可以自动战斗，再次按下取消",
			"按下键盘*键可以迅速查看当前的主线任务",
			"支线任务为您准备了各种丰富多彩的大礼，让您更加顺利的通关",
			"战斗中也可进入商城购买道具",
			"由大地图进入新地图的时候可以浏览此地的怪物等级",
			"上品装备具有三孔，如何淘得上品就看您的造化了",
			"宝箱中藏有各种稀奇古怪的宝贝，可以让您游戏更加尽性",
			"完整的【将军令】是由六块碎片组合而成",
			"只有【炼魂】变身后才能使用最强的武功【龙飞碎月】",
			"盲目的升级技能可能会导致内力不足以使用此技能!"
	};
	/**
	 * Tip text that drawStatusBar draws, split into lines of 11 characters.
	 */
	String message;
	static byte mode2;
	/**
	 * Speaker name for dialogs. The literal string 'null' means no name is drawn.
	 */
	static String titleText;
	static boolean hasSave=false;
	/**
	 * Highlighted row in the state 22 popup. Confirm leaves the chosen index. Back, when
	 * menuCancelable is set, leaves -1, so a reader can tell a cancel from a choice.
	 */
	static int menuCursor;
	/**
	 * Text under the state 22 popup; the literal string 'null' suppresses it.
	 */
	static String footerText;
	static String[] menuItems;
	static boolean menuCancelable;
	public static final int VISIBLE_ROWS=7;
	/**
	 * One string per visible character of the current dialog, with its colour code in charColors.
	 * parseColoredText builds both with the same length.
	 */
	static String[] dialogChars;
	static char[] charColors;
	static final byte OFFSET_FRONT=10;
	static final byte OFFSET_BACK=2;
	/**
	 * Dialog reveal window: characters from scrollStart up to scrollEnd (exclusive) are drawn, and
	 * scrollEnd grows by one per frame.
	 */
	static int scrollStart;
	static int scrollEnd;
	/**
	 * Frames since the credits text started. drawCreditsScroll closes the text once this passes
	 * the character count by more than 40.
	 */
	static int creditsTick;
	static int textLineBase;
	/**
	 * Head image shown beside the dialog, or -1 for none. Portrait 12 reuses the head4 asset.
	 */
	static int portraitId;
	/**
	 * 0 draws the portrait unflipped; any other value mirrors it.
	 */
	static int dialogSide;
	/**
	 * Set by confirm in states 10, 21 and 51 and read once by drawDialog.
	 */
	static boolean skipFlag;
	/**
	 * Characters per line in drawCreditsScroll.
	 */
	static int linesPerPage=10;
	/**
	 * Cell size in pixels for the fade-in and the column wipe: 320 / 15 + 1 = 22 columns and 240 /
	 * 15 + 1 = 17 rows cover the screen.
	 */
	static byte cellSize=15;
	/**
	 * Progress of the column wipe in advanceWipe, reset to 0 when the wipe ends.
	 */
	static byte wipeStep;
	/**
	 * Shown 11 lines per page by drawAboutScreen through drawPagedMenu.
	 */
	private static final String[] creditsLines={
		"开发商：示例游戏工作室",
		"发行商：示例发行方",
		"客服电话：","000-00000000","00000000000","客服邮箱：support@mail.example"
	};
	/** 游戏故事与操作介绍 */
	private static final String[] storyLines={
		  "[故事背景]","相传一千七百多年前，",
		  "曹操为避免死后墓穴遭","贼人盗窃，亲率足足一",
  		  "整支军队将自己生前所","收刮的钱财统统藏于一",
  		  "隐秘的地方，而事后整","支军队却无故失踪，待",
  		  "曹操死后，街头巷尾尽","流传【欲寻宝藏先取观",
  		  "音】八字真言，世人尽","四处寻其宝藏，但一无","所获，也无人能解析这", "八字真言……", "",
  		  "",
  		  "[操作介绍]",
  		  "方向上键（数字2键）：", "-控制角色上移或", "菜单中光标上移",
  		  "方向下键（数字8键）：", "-控制角色下移或", "菜单中光标下移",
  		  "方向左键（数字4键）：", "-控制角色左移或", "菜单中光标左移",
  		  "方向右键（数字6键）：", "-控制角色右移或", "菜单中光标右移",
  		  "确定键（数字5键）：", "-角色对话或药草", "采集以及确定选择",
  		  "左软键：", "-角色属性菜单", "右软键：", "-返回或取消选择",
  		  "*号键：", "-任务快捷键","战斗中0号键：", "-自动战斗快捷键"
	};
	/** storyLines 每一行的类型 */
	int[] storyLineTypes=new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0,	0, 1, 2, 0,  0,
	2, 0, 0, 2, 0, 0,  2, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 
	};
	/**
	 * Page count of the text paged last. It is set by whichever drawer ran last in the frame and
	 * read by the key 109 handlers to wrap pageIndex.
	 */
	static int pageCount;
	/**
	 * Lines per page for the paged text drawers; each drawer sets it before use.
	 */
	int itemsPerPage=9;
	boolean pauseAnim;
	/**
	 * Payment codes behind the shop rows, rebuilt on every drawShopMenu. Confirm in state 99 sends
	 * shopItemIds[animFrame].
	 */
	int[] shopItemIds;
	/**
	 * Set by every key that passes the input gates and cleared by keyReleased.
	 */
	static boolean keyHeld;
	boolean rightHeld=false;
	boolean upHeld=false;
	static boolean downHeld=false;
	static boolean fireHeld=false;
	/**
	 * Raised by select, 5 and the right soft key in keyPressed. Cleared by setState and
	 * keyReleased.
	 */
	public static boolean fireKey=false;
	/**
	 * Slide step 0..15 of the message box; drawMessages maps it through its shift table.
	 */
	public static byte messageTick;
	/**
	 * Lines of the current message box. drawMessages draws nothing while this is null.
	 */
	public static String[] messages;
	static final byte KEY_DELAY=15;
	/**
	 * True while a message box is sliding over the screen. keyPressed drops all keys until
	 * drawMessages clears it.
	 */
	public static boolean messageOpen;
	/**
	 * Number of queued draw entries in the last frame, saved just before the queue is cleared.
	 */
	static int spriteCount;	
	/**
	 * When true in state 7, paint switches straight to the pause screen 9. State 9 clears it.
	 */
	boolean pauseRequested=false;
	/**
	 * State to return to from the pause screen, saved by showNotify.
	 */
	byte pausedState;
	int tickerPos=0;
	/**
	 * Source rects {x, y, width, height} for drawFramePanel: entry 0 is the corner piece, 1 the
	 * left and right edges, 2 the top and bottom edges. The width and height of entry 0 also set
	 * the tiling step.
	 */
	byte[][] buttonRects={
			{0,0,16,16},
			{16,0,16,16},
			{32,0,16,16}
	};
	/**
	 * Row in the learned recipe list of the current recipeType, clamped to that list in state 54.
	 */
	int recipeCursor;
	/**
	 * 0 shows GameMain.learnedRecipesA and 1 shows learnedRecipesB; left and right toggle it in
	 * state 49.
	 */
	int recipeType;
	/**
	 * Craft amount in state 55, cycling within 1..maxQuantity. maxQuantity is the most the
	 * materials allow.
	 */
	byte quantity;
	byte maxQuantity;
	/**
	 * equipBag row being enchanted, or -1 before one is chosen.
	 */
	byte selectedEquip=-1;
	/**
	 * Socket 0..2 being enchanted. Its item id sits in equipBag column enchantSlot * 2 + 6 and its
	 * count in column enchantSlot * 2 + 7.
	 */
	int enchantSlot;
	
	protected static final byte kindC=65;
	/**
	 * Shared page number for paged text. setState resets it to 0, and each drawer wraps it into
	 * 0..pageCount - 1. On the quest screen it selects the tab instead: 0 main quest, 1 side
	 * quests.
	 */
	static int pageIndex;
	/**
	 * 1-based index of the main quest text, saved and loaded with each slot.
	 */
	static short mainQuestIndex=1;
	/**
	 * Side quest row 0..16, wrapping with up and down in state 65.
	 */
	byte questIndex;
	/** 存档RMS记录表  */ 
	static RecordStore recordStore;
	/** 存档个数 */
	static byte slotCount=2;
	/**
	 * Per slot {month, day, hour, minute} of the last save. A day of 0 marks the slot as empty for
	 * drawArchiveScreen and loadRecord. These per-slot arrays are sized once from slotCount when
	 * the class loads.
	 */
	static byte[][] recordInfo=new byte[slotCount][4];
	/**
	 * Map name at save time. saveSlotStep does not write it to the record, so it exists only in
	 * memory.
	 */
	static String[] saveNames=new String[slotCount];
	/**
	 * Party member indices per slot, used for the names on the archive screen.
	 */
	static byte[][] saveMembers=new byte[slotCount][];
	/**
	 * Each party member's kind value per slot, written and read right after saveMembers.
	 */
	static byte[][] loadFlags=new byte[slotCount][];
	/**
	 * Replaced by Calendar.getInstance() at every save step.
	 */
	Calendar calendar;
	/**
	 * Save progress 0..8 for saveSlotStep. The record is written at step 4 and step 8 reports
	 * completion, so the progress bar fills in eighths.
	 */
	byte saveStep;
	/**
	 * Recipe list lengths, written before the recipe ids so that loadRecord knows how many to
	 * read.
	 */
	byte recipeCountA;
	byte recipeCountB;
	/**
	 * Number of rows shown in the shop menu. It is also saved and restored with each slot.
	 */
	static byte classCount=2;
	byte repeatDelay=8;
	/**
	 * Saved and restored with each slot.
	 */
	static byte extraFlag;
	
	protected static final byte ITEM_COOLDOWN=115;
	/**
	 * Titles for the state 115 screen. animFrame indexes this array, adTexts and iconIds alike, so
	 * the three must have the same length.
	 */
	String[] gameNames={
		"剑侣情缘Ⅱ魔神至尊传",
		"台球高手-花式锦标赛","魔刀侠情-血洗江湖",
		"篮球高手-大灌篮"	
	};
	String[] adTexts ={
		"唯美的画风加感人至深的剧情，让你体验不一样的乐趣。",
		"冲破自己极限，创造新的战绩。",
		"无名小厨初出江湖，刁蛮千金，绝世美人，让你沉浸其中",
		"大灌篮，给您球场上从没未有过的体验！"
	};
	/** 图标的ID */
	short[] iconIds={63,64,65,66};
	/**
	 * Frames the current title has been shown on the state 115 screen. At 51 the screen moves to
	 * the next title. The red bar under it is adFrame * 2 pixels wide.
	 */
	byte adFrame;
	/**
	 * Phase of drawRain, cycling within 0..10.
	 */
	int animStep=0;
	int canvasWidthLimit=300;
	int canvasHeightLimit=240;
	int rainSpacing=8;
	int rainScale=2;
	int rainSpeed=36;
	/**
	 * Falling streaks; the first three entries hold x, y and length. initParticles fills 15 of
	 * them around the camera, and updateParticles moves them.
	 */
	short[][] streaks;
	/**
	 * Blank finals, so the constructor must assign them.
	 */
	public final byte ORDER_FIRST;
	public final byte ORDER_SECOND;
	public final byte ORDER_THIRD;
	/**
	 * Frame counter for the image sweep in updateParticles.
	 */
	short flashStep;
	/**
	 * Cleared by updateParticles when its sweep ends.
	 */
	static boolean pauseScreen=false;
	
	/**
	 * -1 stops updateParticles. 1 runs the two-image sweep over 80 frames, and any other value
	 * runs the single-image sweep over 20 frames.
	 */
	int streakMode;
	/**
	 * Steps the board marker has taken; drawBoard shows the marker on cell markerStep % 24.
	 */
	int markerStep;
	/**
	 * Frames spent on the landed cell. The prize is given at 30 and the board closes at 50.
	 */
	int resultTimer;
	/**
	 * Set by the first accepted confirm on the board. From then on the marker heads for stopStep.
	 */
	boolean stopPressed;
	int stopStep;
	/**
	 * Cell where the spin started. After landing it holds the landed cell index 0..23, which
	 * resolveCell pays out.
	 */
	int startCell;
	/**
	 * Frames since the marker last moved. advanceWalk moves the marker when this is a multiple of
	 * the current delay.
	 */
	int frameCounter;

    /** 构造方法 */ 
	public Player2() {
		// The three order fields are blank finals and must be set before the constructor ends.
		ORDER_FIRST=0;
		ORDER_SECOND=1;
		ORDER_THIRD=2;
		flashStep=0;
		((Canvas) this).setFullScreenMode(true);
		// instance is set before GameMain is constructed. Code that GameMain's constructor reaches
		// through Player2.instance therefore finds this canvas.
		instance=this;
		// 游戏类调用
		game=new GameMain();
		paymentScreen=new SmsPaymentScreen();
	}

	/**
	 * Callers must set stateAfterWait before the second call. keyPressed writes it right after
	 * setState(44), which is in time because the next call comes in a later paint.
	 */
	void showWaitScreen() {
	      game.fillScreen(0, 10);
	      ResourceGraphics.queueText((byte)4, "请稍后", MapView.camX+(screenWidth>>1), MapView.camY+(screenHeight>>1), 33, 0xffffff, 10);
	      // On the first call (animFrame 0) only the prompt is queued. Images are released on the
	      // second call, after the prompt has been queued once, and the switch to stateAfterWait follows
	      // in the same call.
	      if (animFrame == 1) {
	         ResourceGraphics.releaseUnusedImages(new int[0]);
	      }

	      ++animFrame;
	      if(Player2.animFrame >= 2) {
	         Player2.setState(stateAfterWait);
	      }
	}
	
	/**
	 * The old screen is kept in returnState before it is overwritten. fireKey is cleared so that a
	 * confirm press made on the previous screen is not acted on by the new one.
	 */
	public static void setState(byte state) {
        // animFrame, pageIndex and optionCursor restart at 0 on every change. Many screens use
        // animFrame as their frame counter or their menu cursor, so each screen opens on its first
        // frame, row and page.
        Player2.animFrame=0;
        Player2.returnState=Player2.screenState;
        Player2.screenState=state;
        fireKey=false;
        Player2.pageIndex=0;
        Player2.optionCursor=0;
	}

	/**
	 * Queues a black full-screen fill and image 176 at the panel's lower edge (panelY + 204), both
	 * on the given layer.
	 */
	public void drawBackground(int layer){
		ResourceGraphics.queueRoundRect((byte)1, MapView.camX,MapView.camY,screenWidth, screenHeight,true,20,0,layer);
		ResourceGraphics.queueImage(176,MapView.camX+panelX,MapView.camY+panelY+(240-36),36,(byte)0,layer);
	}
	
	/**
	 * State 12 asks whether to turn sound on. keyPressed plays music on either answer, muting it
	 * first for the -7 key, and then enters the loading state -1.
	 */
	private void drawSoundPrompt(Graphics graphics) {
	      this.fillScreen(graphics, 0);
	      String[] prompts = new String[]{"要打开声音吗？"};
	      ResourceGraphics.queueText((byte)4, prompts[0], MapView.camX+(screenWidth>>1), MapView.camY+(screenHeight>>1),33,0xffffff,50);
	      this.drawDialogButtons("确定","取消");
	   }
	
	/**
	 * Queues a filled rect and then a black outline with the same position, size and flags, so the
	 * outline frames the fill.
	 */
	public void drawCenteredBar(int x,int y,int width,int height, int layer) {
			ResourceGraphics.queueRoundRect((byte) 1, x, y + height / 2, width, height,true, 4|32, 0x4c1400,layer);
			ResourceGraphics.queueRoundRect((byte) 1, x, y + height / 2, width, height,false, 4|32, 0x000000,layer);
	}
	
	/**
	 * One call per frame. At effectFrame 0 it only seeds the 15 particles at the origin. Frames
	 * 1-4 throw them outward, and later frames drift them right and down. Particles are drawn from
	 * frame 1 on, and each one cycles its frame index on every call.
	 */
	public void animateEffects(int originX, int originY, byte[][] frames) {
		if (effectFrame == 0) {
			// 初始化粒子
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] = (short) originX; // 粒子的起始位置 X
				particles[i][1] = (short) originY; // 粒子的起始位置 Y
				particles[i][2] = (short) GameMain.randomUpTo(3); // 随机动画帧
				particles[i][3] = (short) (1 + GameMain.randomUpTo(5)); // 随机下落速度
				particles[i][4] = (short) (160 - GameMain.randomUpTo(320)); // 横向扩散
				particles[i][5] = (short) (2 - GameMain.randomUpTo(5)); // 横向漂移
				// The vertical range is what the sideways spread leaves of 160. A particle with
				// spread 150 gets a range of 11 and one with spread 0 a range of 161, each roughly
				// centred on 0.
				particles[i][6] = (short) ((160 - Math.abs(particles[i][4]) + 1) / 2 - GameMain
						.randomUpTo(160 - Math.abs(particles[i][4]) + 1)); // 随机纵向偏移
			}
		} else if (effectFrame < 5) {
			// 前几帧向四周散开
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] += particles[i][4] / 4;
				// Sideways, a particle moves a quarter of its spread per frame. Vertically it
				// moves the signed square of its offset over 16: offset 8 moves 4 pixels down, -8
				// moves 4 up, and 3 moves 0.
				particles[i][1] += (particles[i][6] * particles[i][6] * (particles[i][6] > 0 ? 1 : -1)) / 16;
			}
		} else {
			// 之后向右飘落
			for (int i = 0; i < particles.length; i++) {
				// In the drift phase each particle moves by its own drift plus a random jitter and
				// a rightward push of at least 6. It falls by its speed from column 3.
				particles[i][0] += particles[i][5] + (1 - GameMain.randomUpTo(3)) + 6
						+ GameMain.randomUpTo(4);
				particles[i][1] += particles[i][3];
			}
		}
		// 绘制粒子
		if (effectFrame > 0) {
			for (int i = 0; i < particles.length; i++) {
				ResourceGraphics.queueImageBytes(
						frames == Player2.particleFrames ? 98 : 95, particles[i][0], particles[i][1],
						frames[particles[i][2]], 20, (byte) 0, 2001);
				if (++particles[i][2] >= Player2.particleFrames.length) {
					particles[i][2] = 0;
				}
			}
		}
		effectFrame++;
		// 播放80到160帧之间的随机帧数后结束

		if (effectFrame > GameMain.randomRange(80, 160)) {
			effectFrame = 0;
		}
	}	

    
    //先逐渐展开，展开完成后上下浮动
    private void drawSlideIn(int x,int y)
    {
    	// Frames 0-39 reveal image 99 from the top, 5 rows per frame. From frame 40 on, the whole
    	// image bobs by 1-3 pixels, taking a new bounce entry every 2 ticks.
    	byte[] bounce = { 1, 2, 3, 2 };
    	if (this.progress  < 40) {
			ResourceGraphics.queueImageRegion(99, x, y, 0 , + 0, 87, this.progress  * 5, 20, (byte) 0, 10);
		} else {
			ResourceGraphics.queueImage(99, x, y + bounce[Player2.blinkTick  % 8 / 2], 20, (byte) 0, 10);
		}
		this.progress++;
		if (this.progress  >= 40) {
			this.progress = 40;
		}
    }
  
    /**
     * State 2, the title menu: a fixed camera, background image 197, the particle burst, the
     * sliding logo and a highlight. The highlight takes its row from animFrame, the menu cursor
     * that keyPressed moves through 0..6. Row n of image 177 starts at y = n * 27.
     */
    private void paintMain(Graphics g)
    {
    	
		MapView.setCamera(0, 0);
		game.fillScreen(0, 0);
		ResourceGraphics.queueImage(197, MapView.camX, MapView.camY, 20, (byte) 0, 0);
		
		byte[] frames = { 0, 1, 2, 3, 4, 5, 6, 7 };
		
		
		this.animateEffects(MapView.camX - 60, MapView.camY + 50, Player2.particleFrames);
		
		this.drawSlideIn(MapView.camX + 15, MapView.camY + 30);
		
		ResourceGraphics.queueImage(178, 97, 227, 36, (byte) 0, 10);
		ResourceGraphics.queueImageRegion(177, 106, 215, 0,
				frames[animFrame] * 27, 108, 27, 36, (byte) 0, 10);
		
		this.drawFrameIndicator();
		
    }
    
    private void drawFrameIndicator()
    {
		// Of every 8 ticks, frame 0 is held for 5 and frames 1, 2 and 3 follow, each 19 pixels
		// further along the strip.
		byte[] frames = { 0, 0, 0, 0, 0, 1, 2, 3 };
		ResourceGraphics.queueImageRegion(264, 264, 239, 0, 0
				+ frames[Player2.blinkTick  % 8] * 19, 55, 19, 36, (byte) 0,
				10);
	
    }    
  //正在退出游戏
    private void drawExitPrompt(int camX,int camY)
    {
	// State 17 shows the exit notice for 10 frames and then calls GameMIDlet.exitApp.
	drawFrame(0, 1);
	int offX = 90, offY = 108;
	this.drawFramePanel((short) 262, this.buttonRects, camX + offX,
			camY  + offY, 140, 24, 0xe5d56f, 1, false);
	ResourceGraphics.queueText((byte) 4, "正在退出游戏", offX + camX +70, offY + camY + 12, 0x21,
			0xffffff, 2);
	
	animFrame++;
	if (animFrame  > 10) {
		GameMIDlet.exitApp();
	}
    }

    private void onIdle() {

	}
    
    
    /**
     * State 3, the in-game system menu. The cursor icon moves 24 pixels per animFrame step, and
     * keyPressed keeps animFrame within 0..5 in this state.
     */
    private void drawPanel(Graphics g, int x, int y)
    { fillScreen(g, 0);
	this.drawEquipSlot(x +this. panelX , y + this.panelY , 1);
	this.drawIcon(x +this. panelX  + 52, y + +this.panelY  + 43 + animFrame  * 24,
			1, 2);
	ResourceGraphics.queueImage(172, x + this.panelX , y +this. panelY 
			+ 21, 20, (byte) 0, 1);
	this.drawNavButtons(0, 1, true);
    }

    /**
     * Hint strip at the top of the screen, queued on layer 9999 above the rest of the frame.
     */
    public void showHint(String text) {
	this.drawFramePanel((short) 262, this.buttonRects, MapView.camX + 76,
			MapView.camY  + 5, 168, 24, 0xe5d56f, 9999, false);
	ResourceGraphics.queueText((byte) 4, text, MapView.camX + 160, MapView.camY
			+ 17, 0x21, 0x6dfffc, 9999);
    }
    /**
     * Portrait of the fighter taken from a sprite strip by p.slot. Mode 0 uses the 50 x 42 cells
     * of image 9; any other mode uses the 55 x 57 cells of image 204.
     */
    void drawUnitInfo(Fighter p, int xPos, int yPos, int mode, int buffer)
    {
    	if (mode == 0) {
			ResourceGraphics.queueImageRegion(9, xPos + 5, yPos + 4, p.slot
					* 50, 0, 50, 42, 20, (byte) 0, buffer);
		} else {
			ResourceGraphics.queueImageRegion(204, xPos + 5, yPos + 4, p.slot
					* 55, 0, 55, 57, 20, (byte) 0, buffer);
		}
    }
    void drawUnitSlot(Fighter p, int x, int y, int layer, int bufferIndex) {
	this.drawUnitBars(p, x + 4, y + 30, bufferIndex);
	ResourceGraphics.queueImageRegion(205, x + 5, y + 4, p.slot * 62, 0,
			62, 30, 20, (byte) 0, bufferIndex);
    }

    /**
     * The HP and MP bars scale their fill to 46 pixels, so 30 of 60 hp draws 23 pixels. maxHp and
     * maxMp must be nonzero, or the division throws.
     */
    void drawUnitBars(Fighter p, int x, int y, int bufferIndex) {
	ResourceGraphics.queueImageRegion(10, x, y + 10, 0, 7, 54, 9, 20, (byte) 0,
			bufferIndex);
	ResourceGraphics.queueImageRegion(10, x, y + 20, 0, 15, 54, 9, 20, (byte) 0,
			bufferIndex);
	ResourceGraphics.queueImageRegion(10, x + 4, y + 12, 4, 0, p.hp * 46
			/ p.maxHp, 3, 20, (byte) 0, bufferIndex);
	ResourceGraphics.queueImageRegion(10, x + 4, y + 23, 4, 3, p.mp
			* 46 / p.maxMp, 3, 20, (byte) 0, bufferIndex);
	this.drawStatRow(x - 12, y + 7, -1, p.hp, p.maxHp, bufferIndex);
	this.drawStatRow(x - 12, y + 19, -1, p.mp, p.maxMp, bufferIndex);
    }

    /**
     * Category 0 cycles three 21-pixel rows of image 111 on blinkTick % 3. Category 1 is the
     * pointing cursor most menus use: three frames, each held for two ticks, each with its own
     * offset. Categories 2 and 3 cycle three frames of images 113 and 265. Any other category
     * draws nothing.
     */
    void drawIcon(int x, int y, int category, int buffer) {
	 byte[][] iconFrames;

	switch (category) {
	default:
		break;
	case 0:
		ResourceGraphics.queueImageRegion(111, x, y, 0, 21
				* (blinkTick%3) , 36, 21, 20, (byte) 0, buffer);
		break;

	case 1:

		 iconFrames = new byte[][] { { 1, 0, 35, 26 }, { 3, 27, 31, 35 },
				{ 0, 63, 35, 32 } };
		 byte[][] offsets = new byte[][] { { -17, 12 }, { -15, 17 },
				{ -17, 16 } };
		ResourceGraphics.queueImageBytes(112, x
				+ offsets[blinkTick % 6 / 2][0], y
				+ offsets[blinkTick % 6 / 2][1],
				iconFrames[blinkTick % 6 / 2], 36, (byte) 0, buffer);
		break;

	case 2:
		ResourceGraphics.queueImageRegion(113, x, y,  29
				* (blinkTick % 3), 0, 29, 44, 20, (byte) 0, buffer);
		break;
	case 3:
		ResourceGraphics.queueImageRegion(265, x - 9, y + 9, 18
				* (blinkTick % 3), 0, 18, 18, 36, (byte) 0, buffer);
		break;
	}
    }

    void drawEquipSlot(int xPos, int yPos, int bufferIndex) {
	ResourceGraphics.queueImage(163, xPos, yPos, 20, (byte) 0, bufferIndex);
	// The highlight and its label shift 29 px across for `systemMenuCursor` 1. The label reads its row at y
	// = `systemMenuCursor` * 14.
	this.drawIcon(xPos + this.systemMenuCursor  * 29 - 3, yPos, 0, bufferIndex);
	ResourceGraphics.queueImageRegion(164, xPos + 3 + this.systemMenuCursor  * 29, yPos
			+ 3,0, this.systemMenuCursor * 14, 25, 14, 20, (byte) 0, bufferIndex);
    }
 
  /**
   * State 32, the system menu over the party list, with one 54-pixel row per member showing level,
   * hp, mp and portrait.
   */
  private void drawPartyList(int x, int y, int buffer)
  {
	this.drawBackground(buffer);
	this.drawEquipSlot(x +this. panelX , y + this.panelY , buffer);

	for (int i = 0; i < GameMain.party.length; ++i)
	{
		ResourceGraphics.queueImage(255, x +this. panelX  + 9, y + this.panelY  + 23 + 54 * i, 20,
				(byte) 0, buffer);
		ResourceGraphics.drawNumber(GameMain.fighters[GameMain.party[i]].level, 191, 0,
				x +this. panelX  + 110, y + this.panelY  + 44 + 54 * i, 13, 14, 1,
				1, 1);
		this.drawStatRow(x + this.panelX  + 88, y + this.panelY  + 45 + 54 * i, 1,
				GameMain.fighters[GameMain.party[i]].hp, GameMain.fighters[GameMain.party[i]].maxHp, buffer);
		this.drawStatRow(x + this.panelX  + 88, y + this.panelY  + 57 + 54 * i, 2,
				GameMain.fighters[GameMain.party[i]].mp, GameMain.fighters[GameMain.party[i]].maxMp, buffer);
		this.drawUnitInfo(GameMain.fighters[GameMain.party[i]], x + this.panelX  + 18,
				y + this.panelY  + 24 + 54 * i, 0, buffer);
	}

	this.drawNavButtons(0, 1, true);
}

    void drawUnitEntry(int x, int y, Fighter p, int buffer) {
	ResourceGraphics.drawNumber(p.level, 269, 0, x + 98, y + 15, 8, 10,
			1, 1, buffer);
	this.drawUnitBars(p, x + 60, y + 21, buffer);
    }

    /**
     * Fills the rect with the first colour and outlines it with the second, both on the same
     * layer.
     */
    void drawDualFrame(int xPos, int yPos, int width, int height, int colorMine,
	    int colorEnemy, int bufferIndex) {
	ResourceGraphics.queueRoundRect((byte) 1, xPos, yPos, width, height, true, 20,
			colorMine, bufferIndex);
	ResourceGraphics.queueRoundRect((byte) 1, xPos, yPos, width, height, false, 20,
			colorEnemy, bufferIndex);
    }
  private void drawStatValue(int x, int y, int type, int colWidth, int value,
			int bufferIndex) {
		ResourceGraphics.drawNumber(value, 194, 0, x + colWidth, y + 10, 8, 9, 0, 3,
				bufferIndex);
	}

	/**
	 * The fill width is cur * 65 / max, so 50 of 100 gives 32 pixels. type picks the 4-pixel
	 * source row of image 161. max must be nonzero.
	 */
	private void drawRatioBar(int x, int y, int type, int cur, int max,int bufferIndex) {
		ResourceGraphics.queueImageRegion(161, x + 2, y + 3, 0, 4 * type, cur
				* 65 / max, 4, 20, (byte) 0, bufferIndex);
	}

	/**
	 * One stat line: the separator glyph with the cur and max numbers either side of it, then the
	 * ratio bar.
	 */
	private void drawStatRow(int x, int y, int type, int cur, int max,int bufferIndex) {
		ResourceGraphics.queueImageRegion(193, x + 36, y + 7, 60, 0, 6, 7, 20, (byte) 0,
				bufferIndex);
		ResourceGraphics.drawNumber(cur, 193, 0, x + 29, y + 14, 6, 7, 0, 1, bufferIndex);
		ResourceGraphics.drawNumber(max, 193, 0, x + 43, y + 14, 6, 7, 0, 3,
				bufferIndex);
		this.drawRatioBar(x, y, type, cur, max, bufferIndex);
	}

	
	
    /**
     * State 23, the status page of the current member. Arrows appear only with more than one
     * member; left and right in keyPressed change GameMain.memberIndex.
     */
    private void drawDetailPanel(int camX, int camY, Fighter p) {
	this.drawBackground(1);
	
	this.drawEquipSlot(camX +this. panelX , camY + this.panelY , 1);
	ResourceGraphics.queueImage(174, camX + this.panelX , camY + this.panelY  + 21,
			20, (byte) 0, 1);
	ResourceGraphics.drawNumber(p.level, 191, 0, camX +this. panelX  + 33, camY +this. panelY 
			+ 107, 13, 14, 1, 1, 1);
	this.drawUnitInfo(p, camX +this. panelX  + 12, camY +this. panelY  + 25, 1, 1);
	this.drawStatRow(camX +this. panelX  + 10, camY +this. panelY  + 108, 2, p.experience, p.expToNext, 1);
	this.drawStatValue(camX +this. panelX  + 66, camY+this. panelY  + 57, 4, 60, p.attack,
			1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 74, 5, 60, p.defense,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 91, 6, 60, p.initiative,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 107, 7, 60, p.magic,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 136, 7, 60, p.lifeStealRate,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 151, 7, 60, p.dodgeRate,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 166, 7, 60, p.critRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 136, 7, 60, p.counterRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 151, 7, 60, p.thornRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 166, 7, 60, p.comboRate,
				1);
		ResourceGraphics.queueImageRegion(188, camX + this.panelX + 103, camY
						+ this.panelY + 26, 0, p.slot * 19, 44, 19, 20, (byte) 0,
				1);

		if (GameMain.party.length > 1) {
			this.drawScrollArrow(camX + this.panelX + 20, camY + this.panelY + 60, 3, 1);
			this.drawScrollArrow(camX + this.panelX + 71, camY + this.panelY + 60, 1, 1);
		}

		this.drawNavButtons(3, 1, true);
    }

    /**
     * Source x is 0 for a filled slot and 23 for an empty one. Each slot index has its own
     * 22-pixel source row.
     */
    void drawSlotButton(int x, int y, int slotIndex, boolean isActive,
	    int bufferIndex) {
	ResourceGraphics.queueImageRegion(62, x - 11, y + 11, isActive ? 0
			: 23, slotIndex * 22, 22, 22, 36, (byte) 0, bufferIndex);
    }

    /**
     * Shared by the equipment screens: base panel, level and five slot buttons. Each button is lit
     * when its row's first byte, the count, is nonzero.
     */
    private void drawEquipPanel(int camX, int camY, Fighter p) {
	this.drawFrame(0, 1);
	this.drawEquipSlot(camX, camY, 1);
	ResourceGraphics.queueImage(167, camX, camY + 21, 20, (byte) 0, 1);
	ResourceGraphics.drawNumber(p.level, 191, 0, camX + 30, camY + 112, 13,
			14, 1, 1, 1);
	this.drawSlotButton(camX + 123, camY + 44, 0, p.equipRows[0][0] != 0, 1);
	this.drawSlotButton(camX + 91, camY + 61, 1, p.equipRows[1][0] != 0, 1);
	this.drawSlotButton(camX + 104, camY + 94, 2, p.equipRows[2][0] != 0, 1);
	this.drawSlotButton(camX + 140, camY + 94, 3, p.equipRows[3][0] != 0, 1);
	this.drawSlotButton(camX + 155, camY + 61, 4, p.equipRows[4][0] != 0, 1);
	this.drawUnitInfo(p, camX + 5, camY + 28, 1, 1);
	this.drawNavButtons(0, 1, true);
    }

    /**
     * Direction 0 bobs up and draws unflipped; any other direction bobs down and uses transform 2.
     */
    void drawArrow(int xPos, int yPos, int direction, int bufferIndex) {
	ResourceGraphics.queueImage(260, xPos, yPos
			+ (blinkTick % 4 < 2 ? direction == 0 ? -1 : 1
					: 0), 36,
			direction == 0 ? (byte) 0 : (byte) 2, bufferIndex);
    }

    private void drawMemberPanel(int camX, int camY, Fighter p) {
	this.drawEquipPanel(camX + this.panelX , camY + this.panelY , p);
	// These are the x coordinates (first row) and y coordinates (second row) of the five slot
	// buttons. `equipSlot` must be 0 to 4.
	short[][] equipSlots = { { 123, 90, 104, 140, 155 }, { 44, 61, 94, 94, 61 } };
	if (GameMain.party.length > 1) {
		this.drawScrollArrow(camX + this.panelX + 11, camY + this.panelY + 65, 3, 1);
		this.drawScrollArrow(camX + this.panelX + 63, camY + this.panelY + 65, 1, 1);
	}
	this.drawIcon(camX + this.panelX + equipSlots[0][this.equipSlot ], camY + this.panelY
			+ equipSlots[1][this.equipSlot ], 1, 1);
	this.drawArrow(camX + this.panelX + equipSlots[0][this.equipSlot ] - 5, camY
			+ this.panelY + equipSlots[1][this.equipSlot ] - 11, 0, 1);
	this.drawArrow(camX + this.panelX + equipSlots[0][this.equipSlot ] - 5, camY
			+ this.panelY + equipSlots[1][this.equipSlot ] + 19, 2, 1);
	this.drawDetail(camX + this.panelX + 9, camY + this.panelY + 121,
		p.equipRows[this.equipSlot ], 1);
    }

    /**
     * State 52, the three-row option popup (label rows 4, 5 and 0), placed according to equipSlot.
     * keyPressed sets optionMax to 2 before entering. Option 0 lists candidates, 1 unequips and 2
     * goes back.
     */
    private void drawSelectionBox(int camX, int camY) {
	short[][] indicatorRects = { { 135, 105, 117, 97, 110 },
			{ 27, 43, 75, 75, 43 } };
	this.drawOptionList(camX + this.panelX + indicatorRects[0][this.equipSlot ],
			camY + this.panelY
					+ indicatorRects[1][this.equipSlot ],
			new byte[] { 4, 5, 0 }, 2);
    }

  private void drawInventoryGrid(int x, int y, Fighter p, byte[][] items, int buffer)
  {
	this.drawEquipPanel(x + this.panelX , y + this.panelY , p);
	ResourceGraphics.queueImage(168, x + this.panelX + 71, y + this.panelY + 25,
			20, (byte) 0, 1);

	if (items != null)
	{
		for (int i = 0; i < items.length; ++i)
		{
			byte count = items[i][0];
			byte type = items[i][1];
			byte itemId = items[i][2];
			// The equipment lookup runs for every row, including rows whose count is 0, so every
			// row's item id must be a valid index.
			byte icon = GameMain.equipments[itemId].iconIndex;
			if (count != 0)
			{
				//一页显示 gridCols * gridRows 个格子，按当前选中项所在页绘制
				if (this.candidateCursor < this.gridCols * this.gridRows)
				{
					if (i < this.gridCols * this.gridRows)
					{
						ResourceGraphics.queueImageRegion(157, x + this.panelX + 78
								+ i % this.gridCols * 22, y + this.panelY + 39 + i
								/ this.gridCols * 22, icon * 16, 0, 16, 16, 20,
								(byte) 0, buffer);
					}
				}
				else if (i >= this.gridCols * this.gridRows)
				{
					ResourceGraphics.queueImageRegion(157, x + this.panelX + 78
							+ (i - this.gridCols * this.gridRows) % this.gridCols
							* 22, y + this.panelY + 39
							+ (i - this.gridCols * this.gridRows)
							/ this.gridCols * 22, icon * 16, 0, 16, 16, 20,
							(byte) 0, buffer);
				}
			}
		}

		// The scroll marker spreads items.length positions over 64 pixels.
		this.drawDistributedMarker(x + this.panelX + 167, y + this.panelY + 37,
				this.candidateCursor , items.length, 64, 1);
		// `candidateCursor` must be below `items.length`.
		this.drawDetail(x + this.panelX + 9, y + this.panelY + 121, items[this.candidateCursor ], buffer);
		// The cursor uses the same paging. For example, `candidateCursor` 13 gives column 13 % 4 = 1
		// (+22 px) and row (13 - 12) / 4 = 0.
		this.drawIcon(x + this.panelX + 86 + this.candidateCursor % this.gridCols * 22, y + this.panelY
				+ 47
				+ (this.candidateCursor < this.gridCols * this.gridRows ? this.candidateCursor
						/ this.gridCols
						: (this.candidateCursor - this.gridCols * this.gridRows)
								/ this.gridCols) * 22, 1, buffer);
	}
  }

    private void drawItemEffect(int camX, int camY, byte[] state, byte[] item,
	    int bufferIndex) {
	byte equipKind = GameMain.equipments[item[2]].kind;
	byte status = state[0];
	if (equipKind == 5) {
		return;
	}
	switch (equipKind) {
	default:
		return;
	}
    }

    /**
     * Mode 0 draws nothing. A positive mode picks the left 8-pixel frame and a negative mode the
     * right one. The arrow bobs 1 pixel on every other pair of ticks.
     */
    private void drawUpArrow(int xPos, int yPos, int mode, int bufferIndex) {
	if (mode == 0) {
		return;
	}
	ResourceGraphics.queueImageRegion(258, xPos - 4, yPos
			- (blinkTick % 4 < 2 ? 0 : 1), mode > 0 ? 0 : 8, 0, 8,
			11, 36, (byte) 0, bufferIndex);
    }

    /**
     * Directions 3 and 1 are the left and right arrows of image 257, with 1 mirrored, and they bob
     * sideways. Directions 0 and 2 are the up and down arrows of image 259, with 2 flipped, and
     * they bob vertically. Each bob moves 1 pixel for two of every four ticks.
     */
    public void drawScrollArrow(int x, int y, int direction, int bufferIndex) {
	if (direction == 3 || direction == 1) {
		ResourceGraphics.queueImage(257, x - 9 + (blinkTick % 4 < 2 ? direction == 3 ? -1
				: 1 : 0), y + 6, 36,
				direction == 3 ? (byte) 0 : (byte) 1, bufferIndex);
	} else {
		ResourceGraphics.queueImageRegion(259, x - 4, y + 5
				+ (blinkTick % 4 < 2 ? direction == 0 ? -1 : 1 : 0), 0,
				0, 7, 7, 36, direction == 0 ? (byte) 0 : (byte) 2,
				bufferIndex);
	}
    }

    private void unequipItem(Fighter p) {
	if (p.equipRows[this.equipSlot ][0] == 0)// 检查有无装备
	{
		this.showMessage(new String[] { "没有装备" });
		this.setState((byte) 30);
		return;
	}

	// Only when the bag has space is the equipped row copied to the bag, the slot cleared and the
	// stats recalculated. With a full bag the equipment stays on.
	if (this.game.hasBagSpace( GameMain.equipBag)) {
		byte[] item = p.equipRows[this.equipSlot ];
		GameMain.addToBag(item, GameMain.equipBag);
		GameMain.clearRow(this.equipSlot , p.equipRows);
		p.recalculateStats();
	} else {
		this.showMessage(new String[] { "包裹已经满了" });
	}

	this.setState((byte) 30);
}

    private void equipItem(Fighter p) {
	if (this.candidates == null) {
		return;
	}

	// Equipping runs only when the character's level has reached the item's requiredLevel.
	// `candidateIds[candidateCursor]` is the bag row behind the selected candidate. `filterSlots` below runs
	// on both branches.
	if (GameMain.equipments[GameMain.equipBag[this.candidateIds[this.candidateCursor ]][2]].requiredLevel <= p.level) {
		// With the slot empty, the swap leaves an empty row in the bag. That row is removed, and
		// `candidateCursor` steps back, not below 0, because the candidate list shrinks by one. With the
		// slot occupied, the two items trade places and the list length stays the same.
		if (p.equipRows[this.equipSlot ][0] == 0) {
			GameMain.swapRows(p.equipRows, GameMain.equipBag, this.equipSlot,
					this.candidateIds[this.candidateCursor ]);
			byte bagIndex = this.candidateIds[this.candidateCursor ];
			GameMain.removeRow(bagIndex, GameMain.equipBag);
			this.candidateCursor = (byte) (this.candidateCursor == 0 ? 0 : this.candidateCursor - 1);
		} else {
			GameMain.swapRows(p.equipRows, GameMain.equipBag, this.equipSlot,
					this.candidateIds[this.candidateCursor ]);
		}

		this.filterSlots(this.getEquipKind());
	} else {
		this.showMessage(new String[] { "等级不够" });
	}

	p.recalculateStats();
}

 //根据当前角色的职业和所选装备栏，得到可装备的物品种类
 private byte getEquipKind()
{
  // The current member is `party[memberIndex]`, so `memberIndex` must be a valid party index here.
  byte job = GameMain.fighters[GameMain.party[GameMain.memberIndex]].slot;
  // Maps the job (slot) and equipSlot to the equipment kind that filterSlots looks for. Slot 4 is
  // kind 7 for every job. Jobs 1 and 2 share kinds 8, 5 and 9 for slots 1-3 and differ only in
  // slot 0 (kind 1 vs 2). Job 0 with slot 2 gives 4, and any job outside 0-2 gives -1.
  return (byte) (this.equipSlot == 4 ? 7 : (job == 0 ? (this.equipSlot == 0 ?  0 : (this.equipSlot == 1 ? 3 : (this.equipSlot == 2 ? 4 : (this.equipSlot == 3 ? 6 : -1))))
: (job == 1 ? (this.equipSlot == 0 ?  1 : (this.equipSlot == 1 ? 8 : (this.equipSlot == 2 ? 5 : (this.equipSlot == 3 ? 9 : -1))))
: (job == 2 ? (this.equipSlot == 0 ?  2 : (this.equipSlot == 1 ? 8 : (this.equipSlot == 2 ? 5 : (this.equipSlot == 3 ? 9 : -1))))
: -1))));

}
    /**
     * Rebuilds `candidates` from scratch and keeps `candidateIds` parallel to it, so `candidateIds[k]` is
     * the bag index of `candidates[k]`. If no row matches, both stay null, and `equipItem` then
     * does nothing.
     */
    public void filterSlots(byte equipType) {
	this.candidates = null;
	this.candidateIds = null;

	for (int i = 0; i < GameMain.equipBag.length ; ++i) {
		// A row qualifies when its count is nonzero, its type is 0 (equipment) and its equipment
		// kind equals equipType.
		if ((GameMain.equipBag[i][0] != 0)
				&& (GameMain.equipBag[i][1] == 0)
				&& (GameMain.equipments[GameMain.equipBag[i][2]].kind  == equipType)) {
			this.candidates = GameMain.appendRow(this.candidates,
					GameMain.equipBag[i]);
			this.candidateIds = GameMain.appendByte(this.candidateIds, (byte) i);
		}
	}
    }

    void rebuildSlots() {
        this.usableItems = null;
        this.slotIndex = null;
        GameMain.itemCount = 0;

        if (GameMain.itemBag == null) {
            System.out.println("背包空！！！");
            return;
        }
        // usableItems is a packed copy of the qualifying bag rows, and slotIndex holds the
        // original bag index of each packed row. Both loops fill the first free position in the
        // same order, so usableItems[j] matches slotIndex[j]. Unused slotIndex entries stay -1.
        this.usableItems = new byte[GameMain.bagSize][3];
        this.slotIndex = new byte[GameMain.bagSize];
        for (int i = 0; i < this.slotIndex.length; ++i) {
            this.slotIndex[i] = -1;
        }

        for (int i = 0; i < GameMain.bagSize; ++i) {
            // A row qualifies when its count is nonzero, its type is 1 and the item's category is
            // 1 or 3.
            if (GameMain.itemBag[i][0] != 0 && GameMain.itemBag[i][1] == 1 && (this.game.items[GameMain.itemBag[i][2]].category == 1 || this.game.items[GameMain.itemBag[i][2]].category == 3)) {

                for (int j = 0; j < this.usableItems.length; ++j) {
                    if (this.usableItems[j][0] == 0) {
                        this.usableItems[j][0] = GameMain.itemBag[i][0];
                        this.usableItems[j][1] = GameMain.itemBag[i][1];
                        this.usableItems[j][2] = GameMain.itemBag[i][2];
                        break;
                    }
                }

                for (int j = 0; j < this.slotIndex.length; ++j) {
                    if (this.slotIndex[j] == -1) {
                        this.slotIndex[j] = (byte) i;
                        // itemCount ends as the number of packed rows, because each qualifying row
                        // takes the next free slotIndex entry.
                        GameMain.itemCount = (byte) (j + 1);
                        break;
                    }
                }
            }
        }
    }

    //滚动位置标记，按页码在范围内均匀分布
    private void drawDistributedMarker(final int x, final int y, final int page, final int pageCount, final int range, final int layer) {
        // Example: range 60 with a 10-pixel icon and 6 pages gives a step of 10, so page 2 sits at
        // 20. The last page is pinned to range - iconHeight, so rounding never leaves the marker
        // short of the end. With a single page the marker stays at the top.
        int iconHeight = ResourceGraphics.getImage(258).getHeight();
        int step = (pageCount <= 1) ? 0 : ((range - iconHeight) / (pageCount - 1));
        int markY = 0;
        if (page == pageCount - 1) {
            markY = range - iconHeight;
        } else {
            markY = page * step;
        }
        ResourceGraphics.queueImage(258, x - 4, y + markY, 20, (byte) 0, layer);
    }

    private void drawSlotGrid(final int x, final int y, final byte[][] slots, final int layer) {
        if (slots == null) {
            return;
        }
        for (int slot = 0; slot < slots.length; ++slot) {
            final byte count = slots[slot][0];
            final byte type = slots[slot][1];
            final byte id = slots[slot][2];
            byte icon = 0; /*图标索引*/
            if (count != 0) {
                switch (type) {
                    case 0: {
                        icon = this.game.equipments[id].iconIndex;  /*武器图标索引*/
                        break;
                    }
                    case 1: {
                        icon = this.game.items[id].iconIndex;  /*道具图标索引*/
                        break;
                    }
                    case 2: {
                        // Materials take their icon index from the category field.
                        icon = this.game.rawItems[id].category;  /*材料图标索引*/
                        break;
                    }
                    default:
                        break;
                }
                // One page holds slotColumns * rows = 18 cells. A cursor below 18 shows the first
                // page; otherwise only slots 18 and up are drawn. They are shifted back by 18, so
                // slot 20 lands at column 2, row 0.
                if (this.slotCursor < this.slotColumns * this.rows) {  /*光标在第一页*/
                    if (slot < this.slotColumns * this.rows) {
                        ResourceGraphics.queueImageRegion(157, x + slot % this.slotColumns * 22, y + slot / this.slotColumns * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                        if (count != 1) {
                            ResourceGraphics.drawNumber(count, 270, 0, x + 10 + slot % this.slotColumns * 22, y + 16 + slot / this.slotColumns * 22, 6, 7, 1, 1, layer);
                        }
                    }
                } /*光标在第二页*/ else if (slot >= this.slotColumns * this.rows) {
                    ResourceGraphics.queueImageRegion(157, x + (slot - this.slotColumns * this.rows) % this.slotColumns * 22, y + (slot - this.slotColumns * this.rows) / this.slotColumns * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                    if (count != 1) {
                        ResourceGraphics.drawNumber(count, 270, 0, x + 10 + (slot - this.slotColumns * this.rows) % this.slotColumns * 22, y + 16 + (slot - this.slotColumns * this.rows) / this.slotColumns * 22, 6, 7, 1, 1, layer);
                    }
                }
            }
        }
    }

    /**
     * Sale or shop grid with the selected row's detail, the cursor, the scroll marker and gold.
     * slotCursor must be a valid row of slots.
     */
    void drawSellPanel(final int x, final int y, final byte[][] slots, final int layer) {
        ResourceGraphics.queueImageRegion(170, x, y + 37, 0, 17, 176, 167, 20, (byte) 0, layer);
        this.drawSlotGrid(x + 24, y + 44, slots, layer);  /*1.背包网格*/
        if (slots != null) {
            this.drawDetail(x + 20, y + 100 + 15, slots[this.slotCursor], layer);
        } /*2.底部详情框*/
        //光标
        this.drawIcon(x + 32 + this.slotCursor % this.slotColumns * 22,
                y + 8 + 44 + ((this.slotCursor < this.slotColumns * this.rows)
                        ? (this.slotCursor / this.slotColumns) : ((this.slotCursor - this.slotColumns * this.rows) / this.slotColumns)) * 22, 1, layer);
        // The marker follows the cursor's row (index / slotColumns), spread over 6 positions in a
        // 60-pixel range.
        this.drawDistributedMarker(x + 157, y + 45, this.slotCursor / this.slotColumns, 6, 60, layer);
        this.drawCoinBadge(x + 46, y + 177 + 23, layer);
        this.drawNavButtons(0, 1, true);
    }

    /*背包网格界面*/
    void drawBrowsePanel(final int x, final int y, final int layer) {
        this.drawEquipSlot(x, y, layer);

        ResourceGraphics.queueImage(170, x, y + 21, 20, (byte) 0, layer);
        this.drawCoinBadge(x + 46, y + 177 + 23, layer);
        this.drawNavButtons(0, 1, true);
        if (this.bagTab == 0) {
            this.drawSlotGrid(x + 24, y + 44, this.game.equipBag, layer);
        } else if (this.bagTab == 1) {
            this.drawSlotGrid(x + 24, y + 44, this.game.itemBag, layer);
        } else {
            this.drawSlotGrid(x + 24, y + 44, this.game.materialBag, layer);
        }
    }

    //分类标签页
    void drawTabPanel(final int x, final int y, final int layer) {
        this.drawBrowsePanel(x + this.panelX, y + this.panelY, layer);
        // The tab cursor moves 50 pixels per bagTab value.
        this.drawIcon(x + this.panelX + 32 + 6 + this.bagTab * 50, y + this.panelY + 29, 1, layer);  /*光标*/

        this.drawDistributedMarker(x + this.panelX + 157, y + this.panelY + 45, 0, 6, 60, layer);
    }

    void drawSlotPanel(final int x, final int y, final int layer) {
        drawFrame(0, layer);
        this.drawBrowsePanel(x + this.panelX, y + this.panelY, layer);

        this.drawIcon(x + this.panelX + 32 + this.slotCursor % this.slotColumns * 22,
                y + this.panelY + 52 + ((this.slotCursor < this.slotColumns * this.rows)
                        ? (this.slotCursor / this.slotColumns) : ((this.slotCursor - this.slotColumns * this.rows) / this.slotColumns)) * 22, 1, layer);

        this.drawDistributedMarker(x + this.panelX + 157, y + this.panelY + 45, this.slotCursor / this.slotColumns, 6, 60, layer);
        // bagTab 0, 1 and 2 select the equip, item and material bag, matching
        // drawBrowsePanel.
        if (this.bagTab == 0) {
            this.drawDetail(x + this.panelX + 20, y + this.panelY + 115, this.game.equipBag[this.slotCursor], layer);
        }
        if (this.bagTab == 1) {
            this.drawDetail(x + this.panelX + 20, y + this.panelY + 115, this.game.itemBag[this.slotCursor], layer);
        }
        if (this.bagTab == 2) {
            this.drawDetail(x + this.panelX + 20, y + this.panelY + 115, this.game.materialBag[this.slotCursor], layer);
        }
    }

    /**
     * Animated coin in four 12-pixel frames on blinkTick % 4, followed by the gold total.
     */
    void drawCoinBadge(final int x, final int y, final int layer) {
        ResourceGraphics.queueImageRegion(181, x, y, Player2.blinkTick % 4 * 12, 0, 12, 12, 36, (byte) 0, layer);
        ResourceGraphics.drawNumber(GameMain.gold, 269, 0, x + 25, y - 1, 8, 10, 0, 3, layer);
    }

    void drawCoinLabel(final int x, final int y, final int layer) {
        ResourceGraphics.queueImage(182, x, y, 36, (byte) 0, layer);
        ResourceGraphics.drawNumber(GameMain.gold, 269, 0, x + 16, y - 1, 8, 10, 0, 3, layer);
    }

    //出售确认界面
    private void drawItemDetail(final int x, final int y, final byte[][] slots, final int layer) {
        final byte count = slots[this.slotCursor][0];
        final byte type = slots[this.slotCursor][1];
        final byte id = slots[this.slotCursor][2];
        if (count == 0) {
            setState(Player2.returnState);
            return;
        }
        int basePrice = 0;
        if (type == 0) {
            basePrice = this.game.equipments[id].price / 10;
        } else if (type == 1) {
            basePrice = this.game.items[id].price;
        } else {
            basePrice = this.game.rawItems[id].price;
        }
        // Unit price: equipment price / 10 * maxLevel / 100, and price * maxLevel / 100 for other
        // kinds. Equipment listed at 500 sells for 500 / 10 * 10 / 100 = 5 each.
        final short price = (short) (basePrice * Player2.maxLevel / 100);
        StringBuffer sb = new StringBuffer();
        String itemName;
        if (type == 0) {
            itemName = this.game.equipments[id].name;
        } else if (type == 1) {
            // Item ids from 62 up are recipes and get the -配方 suffix, as in drawDetail and
            // buyInBulk.
            if (id >= 62) {
                itemName = new StringBuffer().append(this.game.items[id].displayName).append("-配方").toString();
            } else {
                itemName = this.game.items[id].displayName;
            }
        } else {
            itemName = this.game.rawItems[id].name;
        }
        final String label = sb.append(itemName).append("×").append(count).toString();
        this.drawFramePanel((short) 262, this.buttonRects, x + this.panelX + 15, y + this.panelY + 55, 144, 64, 15062383, layer, false);
        ResourceGraphics.queueText((byte) 4, new StringBuffer().append("以").append(price * count).append("两出售").toString(), x + 160, y + this.panelY + 67, 33, 14582580, layer);
        ResourceGraphics.queueText((byte) 4, label, x + 160, y + this.panelY + 82, 33, 7679249, layer);
        this.drawToggle(x, y + this.panelY + 95, 10, 0, layer);
        if (this.confirmed) {
            final GameMain game = this.game;
            // The stack pays at least 1 gold even when the scaled price rounds to 0.
            // consumeFromBag then removes all count units.
            game.gold += Math.max(1, price * count);
            this.game.consumeFromBag(slots, this.slotCursor, count, (byte) 33, true);
            setState((byte) 25);
            this.showMessage(new String[]{new StringBuffer().append("获得金钱").append(Math.max(1, price * count)).append("两").toString()});
            this.confirmed = false;
        }
    }

    /**
     * ids.length must not exceed bagSize. The remaining rows stay zero, which the drawers treat as
     * empty.
     */
    public void setSellItems(final byte[] ids) {
        this.sellSlots = new byte[GameMain.bagSize][3];
        for (int i = 0; i < ids.length; ++i) {
            this.sellSlots[i][0] = 1;
            this.sellSlots[i][1] = 0;
            this.sellSlots[i][2] = ids[i];
        }
    }

    public void drawSellPage(final int x, final int y, final byte[][] slots, final int layer) {
        this.drawSellPanel(x + this.panelX, y + this.panelY - 25, slots, layer);
    }

    /**
     * State 36 buys one piece of equipment from archiveData. The row is added to the bag as it
     * stands, including the bonuses initBuyItems rolled. It also stays in the shop list, so the
     * same piece can be bought again.
     */
    public void buySelected(final int x, final int y, final int layer) {
        final byte count = this.archiveData[this.slotCursor][0];
        final byte type = this.archiveData[this.slotCursor][1];
        final byte id = this.archiveData[this.slotCursor][2];
        if (count == 0) {
            setState(Player2.returnState);
            return;
        }
        // Equipment is bought at price * maxLevel / 100 but sells back for a tenth of that (see
        // drawItemDetail).
        final short price = (short) (this.game.equipments[id].price * Player2.maxLevel / 100);
        final String name = this.game.equipments[id].name;
        this.drawFramePanel((short) 262, this.buttonRects, x + 88, y + 88, 144, 64, 15062383, layer, false);
        ResourceGraphics.queueText((byte) 4, new StringBuffer().append("以").append(price).append("两购买").toString(), x + 88 + 72, y + 88 + 12, 33, 14582580, layer);
        ResourceGraphics.queueText((byte) 4, name, x + 88 + 72, y + 88 + 32, 33, 7679249, layer);
        this.drawToggle(x, y + 88 + 43, 10, 0, layer);
        if (this.confirmed) {
            if (count == 0) {
                setState((byte) 35);
                this.confirmed = false;
                return;
            }
            if (this.game.hasBagSpace(this.game.equipBag)) {
                if (this.game.gold >= price) {
                    this.game.gold -= price;
                    this.game.addToBag(this.archiveData[this.slotCursor], this.game.equipBag);
                    this.showMessage(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(count).toString()});
                } else {
                    this.showMessage(new String[]{"钱不够了"});
                    SmsPaymentScreen.resumeSend(8);
                    // The payment screen (state 100) stays up and goes back to the shop list.
                    returnState = 35;
                    this.confirmed = false;
                    return;
                }
            } else {
                this.showMessage(new String[]{"包裹已经满了"});
            }
            setState((byte) 35);
            this.confirmed = false;
        }
    }

    public void initBuyItems(final byte[] ids) {
        GameMain.itemCount = (byte) ids.length;
        // Rows beyond ids.length stay zero. The equipment shop needs 12 columns to hold bonuses
        // and sockets.
        this.archiveData = new byte[GameMain.bagSize][(this.shopType == 0) ? 12 : 3];
        for (int i = 0; i < ids.length; ++i) {
            if (this.shopType == 0) {
                // Each bonus is a random magnitude up to the equipment's range, negated when
                // randomUpTo(9) returns 5 or more. A range of 0 gives no bonus.
                final byte atkBonus = (byte) ((this.game.equipments[ids[i]].atkRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[ids[i]].atkRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                final byte defBonus = (byte) ((this.game.equipments[ids[i]].critRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[ids[i]].critRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                final byte spdBonus = (byte) ((this.game.equipments[ids[i]].dodgeRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[ids[i]].dodgeRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                byte[] row = new byte[12];
                row[0] = 1;
                row[1] = 0;
                row[2] = ids[i];  /*装备编号*/
                row[3] = atkBonus;  /*攻击力浮动*/
                row[4] = defBonus;  /*防御力浮动*/
                row[5] = spdBonus;  /*速度浮动*/
                // Columns 6..11 hold three sockets as {id, level} pairs. Id -1 means no socket and
                // 0 an empty socket.
                row[6] = -1;
                row[7] = 0;
                row[8] = -1;
                row[9] = 0;
                row[10] = -1;
                row[11] = 0;
                final byte slotCount = this.game.rollSocketCount();
                if (slotCount > 0) {
                    // The row has room for three sockets, so rollSocketCount must not return more
                    // than 3. Two sockets with one filled give columns 6..11 of {gem, level, 0, 0,
                    // -1, 0}.
                    for (int j = 6; j < slotCount * 2 + 6; j += 2) {
                        row[j] = 0;
                    }
                    // 随机生成孔位属性，每孔两字节
                    final int filled = Math.min(slotCount, this.game.rollFilledSockets(slotCount));
                    for (int k = 6; k < filled * 2 + 6; k += 2) {
                        row[k] = (byte) this.game.randomRange(32, 44);
                        row[k + 1] = this.game.rollGemLevel();
                    }
                }

                for (int j = 0; j < row.length; ++j) {
                    this.archiveData[i][j] = row[j];
                }
            } else {
                this.archiveData[i][0] = 1;
                this.archiveData[i][1] = this.shopType;
                this.archiveData[i][2] = ids[i];
            }
        }
    }

    /**
     * State 38 buys actionType units of an item (shopType 1) or a material (shopType 2). The price
     * is per unit. With shopType 0 no case matches, so the price stays 0 and the name empty.
     */
    public void buyInBulk(final int x, final int y, final int layer) {
        final byte count = this.archiveData[this.slotCursor][0];
        final byte type = this.archiveData[this.slotCursor][1];
        final byte id = this.archiveData[this.slotCursor][2];
        if (count == 0) {
            setState(Player2.returnState);
            return;
        }
        short price = 0;
        String name = "";
        switch (this.shopType) {
            case 1: {
                price = (short) (this.game.items[id].price * Player2.maxLevel / 100);
                name = this.game.items[id].displayName;
                break;
            }
            case 2: {
                price = (short) (this.game.rawItems[id].price * Player2.maxLevel / 100);
                name = this.game.rawItems[id].name;
                break;
            }
        }
        this.drawFramePanel((short) 262, this.buttonRects, x + 88, y + 88, 155, 64, 15062383, layer, false);
        ResourceGraphics.queueText((byte) 4, new StringBuffer().append("以").append(price * this.actionType).append("两购买").toString(), x + 88 + 72, y + 88 + 12, 33, 14582580, layer);
        ResourceGraphics.drawNumber(this.actionType, 269, 0, x + 88 + 72 - 35, y + 88 + 37, 8, 10, 0, 1, layer);
        this.drawScrollArrow(x + 88 + 72 - 20, y + 88 + 32 - 5, 0, layer);
        this.drawScrollArrow(x + 88 + 72 - 20, y + 88 + 32 + 5, 2, layer);
        ResourceGraphics.queueText((byte) 4, name, x + 88 + 72 + 5, y + 88 + 32 + Player2.fontHeight / 2, 36, 7679249, layer);
        this.drawToggle(x, y + 88 + 43, 10, 0, layer);
        if (this.confirmed) {
            if (count == 0) {
                setState((byte) 37);
                this.confirmed = false;
                return;
            }
            if (this.game.hasBagSpace((this.shopType == 1) ? this.game.itemBag : this.game.materialBag)) {
                if (this.game.gold >= price * this.actionType) {
                    final GameMain game = this.game;
                    game.gold -= price * this.actionType;
                    // The new entry's count is the chosen quantity. Its type equals shopType, so
                    // shop 1 fills the item bag and shop 2 the material bag.
                    this.game.addToBag(new byte[]{this.actionType, this.shopType, id}, (this.shopType == 1) ? this.game.itemBag : this.game.materialBag);
                    this.showMessage(new String[]{new StringBuffer().append("买入 ").append(name).append((id >= 62) ? "-配方" : "").append("×").append(this.actionType).toString()});
                } else {
                    this.showMessage(new String[]{"钱不够了"});
                    SmsPaymentScreen.resumeSend(8);
                    if (!GameMain.inBattle) {
                        // On the map the payment screen (state 100) stays up and goes back to the
                        // shop list; in battle it goes back to the battle (state 19).
                        returnState = 37;
                        this.confirmed = false;
                        return;
                    }
                }
            } else {
                this.showMessage(new String[]{"包裹已经满了"});
            }
            // In battle, the battle object is set to its state 12 and the screen state is not
            // changed.
            if (GameMain.inBattle) {
                this.game.battle.setState((byte) 12);
            } else {
                setState((byte) 37);
            }
            this.confirmed = false;
        }
    }


    static {
        blinkTick = 0;
    }

    /**
     * Shows the name, price and paged description of a bag row {count, type, id, ...}. Each type
     * wraps pageIndex into its own page count. With 5 lines at 2 per page there are 3 pages:
     * pageIndex 3 becomes 0 and -1 becomes 2.
     */
    private void drawDetail(int x, int y, byte[] entry, int layer) {
        if (entry == null) {
            return;
        }
        byte stackCount = entry[0];
        byte itemIndex = entry[2];
        byte type = entry[1];
        short value = 0;
        int wrapWidth = 7;
        String label = "";
        // stackCount 0 marks an empty slot. Nothing is drawn for it, not even the price or the name.
        if (stackCount == 0) {
            return;
        }
        switch (type) {
            case 0: {
                value = (short) (this.game.equipments[itemIndex].price * maxLevel
                        / 100);
                label = this.game.equipments[itemIndex].name;

                // buildItemDescription fills GameMain.tooltipLines and tooltipKinds for this row,
                // and both are read right after.
                this.game.buildItemDescription(entry);
                this.itemsPerPage = 2;
                pageCount = (GameMain.tooltipLines.length - 1)
                        / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                int[] colors = {0x9F7134, 0x999999, 0x339933};
                for (int j = 0; j < this.itemsPerPage
                        && first + j < GameMain.tooltipLines.length; j++) {
                    // tooltipKinds must stay within 0..2 because it indexes colors.
                    ResourceGraphics.queueText((byte) 4,
                            GameMain.tooltipLines[first + j], x,
                            y + 29 + fontHeight / 2 + j * 20,
                            36, colors[GameMain.tooltipKinds[first + j]], layer);

                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
            case 1: {
                value = (short) (this.game.items[itemIndex].price * maxLevel
                        / 100);
                label = this.game.items[itemIndex].displayName;
                String[] lines;
                if (itemIndex >= 62) {
                    // A recipe (id 62 or more) shows its own description followed by the part of
                    // item (id - 62)'s description after its first 】. With no 】, indexOf gives -1,
                    // cut becomes 0 and the whole text is appended.
                    int cut = this.game.items[itemIndex - 62].description.indexOf("】")
                            + 1;
                    lines = this.splitText(this.game.items[itemIndex].description
                            + this.game.items[itemIndex - 62].description.substring(cut),
                            wrapWidth);
                } else {
                    lines = this.splitText(this.game.items[itemIndex].description,
                            wrapWidth);
                }

                this.itemsPerPage = 2;
                pageCount = (lines.length - 1) / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                for (int j = 0; j < this.itemsPerPage
                        && first + j < lines.length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines[first + j], x, y
                            + 29 + fontHeight / 2 + j * 20,
                            36, 0x9F7134, layer);
                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
            case 2: {
                value = (short) (this.game.rawItems[itemIndex].price * maxLevel
                        / 100);
                label = this.game.rawItems[itemIndex].name;
                String[] lines = this.splitText(
                        this.game.rawItems[itemIndex].description, wrapWidth);

                this.itemsPerPage = 2;
                pageCount = (lines.length - 1) / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                for (int j = 0; j < this.itemsPerPage
                        && first + j < lines.length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines[first + j], x, y
                            + 29 + fontHeight / 2 + j * 20,
                            36, 0x9F7134, layer);
                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
        }
        ResourceGraphics.queueImage(182, x + 95, y + 12, 36, (byte) 0, layer);
        ResourceGraphics.drawNumber(value, 270, 0, x + 114, y + 12, 6, 7, 1, 3,
                layer);
        ResourceGraphics.queueText((byte) 4, label, x, y + 9 + fontHeight / 2,
                36, 0xFFEB7B, layer);
    }

    /**
     * index picks the 13-pixel source row. The source x switches between 0 and 12 every three
     * ticks.
     */
    private void drawPageArrow(int index, int x, int y, int layer) {
        // blinks: the frame switches every three ticks
        ResourceGraphics.queueImageRegion(195, x - 6, y,
                Player2.blinkTick % 6 > 2 ? 0 : 12, index * (12 + 1), 12, 13,
                36, (byte) 0, layer);
    }

    /**
     * A 29 x 17 option box: black outline, then an orange fill inset by 1 pixel.
     */
    private void drawFrame(int x, int y, int layer) {
        ResourceGraphics.queueRoundRect((byte) 1, x, y, 29, 17, false, 20, 0x0,
                layer);
        ResourceGraphics.queueRoundRect((byte) 1, x + 1, y + 1, 28, 16, true,
                20, 0xDE8334, layer);
    }

    /**
     * Stacks one box per option, 17 pixels apart, each labelled from image 268 in 11-pixel rows.
     * With exactly two options the labels are rows 0 and 2 whatever the array holds; otherwise
     * options[i] gives the row. Labels go one layer above the boxes.
     */
    private void drawOptionList(int x, int y, byte[] options, int layer) {
        for (int i = 0; i < options.length; i++) {
            drawFrame(x, y + i * 17, layer);
            ResourceGraphics
                    .queueImageRegion(
                            268,
                            x + 15 - 11,
                            y + 9 - 5 + i * 17,
                            0,
                            options.length == 2 ? (i == 1 ? 2 : 0) * 11
                                    : options[i] * 11, 23, 11, 20,
                            (byte) 0, layer + 1);
        }
        // The highlight follows the static optionCursor, one 17-pixel row per step.
        ResourceGraphics.queueRoundRect((byte) 1, x + 2, y + optionCursor * 17 + 2,
                26, 14, true, 20, 0x722511, layer);
    }

    /**
     * State 26, the action menu for the selected bag cell, placed next to that cell.
     */
    void drawSlot(int x, int y, byte[][] slots) {
        byte stackCount = slots[this.slotCursor][0];
        byte kind = slots[this.slotCursor][1];
        byte id = slots[this.slotCursor][2];

        // An empty slot switches to the returnState state instead of opening a menu.
        if (stackCount == 0) {
            setState(returnState);
            return;
        }
        int count = getSlotCount(kind, id);
        // optionMax is the highest selectable row index, one less than the option count.
        optionMax = (byte) (count - 1);
        // Cells in columns 0-3 open the menu to their right (45) and columns 4 and 5 to their left
        // (-9). More options start the menu higher: 61 for one, 52 for two, 43 for more.
        int offX = this.slotCursor % this.slotColumns < 4 ? 45 : -9;
        int offY = count == 1 ? 61 : (count == 2 ? 52 : 43);

        byte[] rows = count == 3 ? new byte[] {0, 1, 2} : new byte[] {0, 1};

        // Items 45..59 always show four rows, the last labelled from row 6.
        if (kind == 1 && id >= 45 && id <= 59) {
            drawOptionList(x + this.panelX + offX + this.slotCursor % this.slotColumns
                    * 22, y + this.panelY + offY, new byte[] {0, 1, 2,
                    6}, 10);
        } else {
            drawOptionList(x + this.panelX + offX + this.slotCursor % this.slotColumns
                    * 22, y + this.panelY + offY, rows, 10);
        }
    }

    /**
     * Returns the first id of the skill group holding id: 22 gives 20 and 6 gives 5. Ids outside
     * every listed range, such as 12..15, 31 or 47 and up, give 0.
     */
    byte groupBase(int id) {
        if (id >= 1 && id <= 4)
            return 1;
        if (id >= 5 && id <= 7)
            return 5;
        if (id >= 8 && id <= 11)
            return 8;
        if (id >= 16 && id <= 19)
            return 16;
        if (id >= 20 && id <= 23)
            return 20;
        if (id >= 24 && id <= 26)
            return 24;
        if (id >= 27 && id <= 30)
            return 27;
        if (id >= 32 && id <= 35)
            return 32;
        if (id >= 36 && id <= 39)
            return 36;
        if (id >= 40 && id <= 42)
            return 40;
        if (id >= 43 && id <= 46)
            return 43;
        return 0;
    }

    /**
     * Groups starting at 1, 8, 16, 20, 27, 32, 36 and 43 have four skills; every other id gives
     * three.
     */
    int getGroupWidth(int id) {
        switch (id) {
            case 1:
            case 8:
            case 16:
            case 20:
            case 27:
            case 32:
            case 36:
            case 43:
                return 4;
            case 5:
            case 24:
            case 40:
                return 3;
            default:
                return 3;
        }
    }

    /**
     * State 62, full-screen skill text for the selected item. For ids up to 55 it shows every
     * skill in the group of the item's statKind, each description wrapped at 15 characters and
     * stacked below the previous one. statKind 22, for example, lists skills 20..23. Higher ids
     * show one skill's description wrapped at 10.
     */
    void drawInfoPanel(int x, int y, int extra, int layer) {
        byte id = this.game.itemBag[this.slotCursor][2];
        byte group = groupBase(this.game.items[id].statKind);
        drawFramePanel((short) 262, this.buttonRects, x, y, 320, 240,
                0xE5D56F, layer, false);
        if (id <= 55) {
            String[] descriptions = new String[getGroupWidth(group)];
            String[][] lines = new String[descriptions.length][];
            for (int i = group; i < getGroupWidth(group) + group; i++) {
                descriptions[i - group] = this.game.skills[i].description;
            }
            for (int i = 0; i < descriptions.length; i++) {
                lines[i] = splitText(descriptions[i], 15);
            }
            for (int i = 0, above = 0; i < lines.length; i++) {
                for (int j = 0; j < lines[i].length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines[i][j], x + 23, y
                                    + 15 + fontHeight / 2
                                    + j * 20 + above
                                    * 20,
                            36, 0xFFFFC5, layer);
                }
                above += lines[i].length;
            }
        } else {

            String[] lines = splitText(
                    this.game.skills[this.game.items[id].statKind].description, 10);
            for (int i = 0; i < lines.length; i++) {
                ResourceGraphics.queueText((byte) 4, lines[i], x + 23, y + 15
                                + fontHeight / 2 + i * 20,
                        36, 0xFFFFC5, layer);
            }

        }
        drawNavButtons(-1, 1, false);
    }

    /**
     * Keeps the skills 47..50 the member has, because loadGroupData replaces the whole skill list.
     */
    void refreshPending() {
        this.pendingIds = null;
        for (int i = 0; i < this.game.fighters[this.game.party[this.game.memberIndex]].skillIds.length; i++) {
            if (this.game.fighters[this.game.party[this.game.memberIndex]].skillIds[i] >= 47
                    && this.game.fighters[this.game.party[this.game.memberIndex]].skillIds[i] <= 50) {
                this.pendingIds = GameMain.appendByte(
                        this.pendingIds,
                        this.game.fighters[this.game.party[this.game.memberIndex]].skillIds[i]);
            }
        }
    }

    /**
     * Raises the current member to the top tier. The skill list becomes each group's last id, and
     * the member's upgrade items (45..47, 48..51 or 52..55) point at that id with a level at their
     * group's cap of 4 or 3. The kept skills 47..50 are then learned again. State 63 calls this
     * after taking 20000 gold.
     */
    void loadGroupData() {
        refreshPending();
        switch (this.game.party[this.game.memberIndex]) {
            case 0:
                // When flag 20 is set, party member 0 gets skill 12 as a fifth skill.
                // allSkillsMaxed uses the same rule.
                if (Flags.values[20] == 1) {
                    this.game.fighters[this.game.party[this.game.memberIndex]].skillIds = new byte[] {
                            0, 4, 7, 11, 12};
                } else {
                    this.game.fighters[this.game.party[this.game.memberIndex]].skillIds = new byte[] {
                            0, 4, 7, 11, };
                }
                this.game.items[45].statKind = 4;
                this.game.items[45].statValue = 4;
                this.game.items[46].statKind = 7;
                this.game.items[46].statValue = 3;
                this.game.items[47].statKind = 11;
                this.game.items[47].statValue = 4;
                break;
            case 1:
                this.game.fighters[this.game.party[this.game.memberIndex]].skillIds = new byte[] {
                        15, 19, 23, 26, 30};
                this.game.items[48].statKind = 19;
                this.game.items[48].statValue = 4;
                this.game.items[49].statKind = 23;
                this.game.items[49].statValue = 4;
                this.game.items[50].statKind = 26;
                this.game.items[50].statValue = 3;
                this.game.items[51].statKind = 30;
                this.game.items[51].statValue = 4;
                break;
            case 2:
                this.game.fighters[this.game.party[this.game.memberIndex]].skillIds = new byte[] {
                        31, 35, 39, 42, 46};
                this.game.items[52].statKind = 35;
                this.game.items[52].statValue = 4;
                this.game.items[53].statKind = 39;
                this.game.items[53].statValue = 4;
                this.game.items[54].statKind = 42;
                this.game.items[54].statValue = 3;
                this.game.items[55].statKind = 46;
                this.game.items[55].statValue = 4;
                break;

        }
        if (this.pendingIds != null) {
            for (int i = 0; i < this.pendingIds.length; i++) {
                this.game.learnSkill(
                        this.game.fighters[this.game.party[this.game.memberIndex]],
                        this.pendingIds[i]);
            }
        }
    }

    /**
     * Counts how many expected top-tier ids appear in the member's skill list; an id present twice
     * counts twice. Member 0 needs 4 matches while flag 20 is 0, and every other case needs 5.
     */
    boolean allSkillsMaxed() {
        byte[] expected = {0};
        byte matches = 0;
        switch (this.game.party[this.game.memberIndex]) {
            case 0:
                if (Flags.values[20] == 1) {
                    expected = new byte[] {0, 4, 7, 11, 12};
                } else
                    expected = new byte[] {0, 4, 7, 11};
                break;
            case 1:
                expected = new byte[] {15, 19, 23, 26, 30};
                break;
            case 2:
                expected = new byte[] {31, 35, 39, 42, 46};
                break;

        }
        for (int i = 0; i < expected.length; i++) {
            for (int j = 0; j < this.game.fighters[this.game.party[this.game.memberIndex]].skillIds.length; j++) {
                if (this.game.fighters[this.game.party[this.game.memberIndex]].skillIds[j] == expected[i]) {
                    matches++;
                }
            }
        }
        System.out.println("num::::::::" + matches);
        if (Flags.values[20] == 0 && this.game.party[this.game.memberIndex] == 0) {
            return matches == 4;
        } else {
            return matches == 5;
        }
    }

    /**
     * Number of options in the state 26 menu. Equipment (kind 0) and materials (kind 2) get 2.
     * Items get 4 for effect 6, 3 for category 2 or 3, and 2 otherwise.
     */
    int getSlotCount(byte kind, byte id) {
        if (kind == 0 || kind == 2)
            return 2;
        if (this.game.items[id].effectType == 6) {
            return 4;
        }
        if (this.game.items[id].category == 3
                || this.game.items[id].category == 2) {
            return 3;
        } else {
            return 2;
        }

    }

    void discardSelected(byte[][] slots) {
        byte count = slots[this.slotCursor][0];
        byte kind = slots[this.slotCursor][1];
        byte id = slots[this.slotCursor][2];
        // The row is removed before the state change, so slotCursor now refers to whatever row
        // moved into its place.
        GameMain.removeRow(this.slotCursor, slots);
        setState((byte) 25);
    }

    private void drawDiscardDialog(int x, int y, byte[][] slots, int layer) {
        int offX = 110;
        int offY = 88;
        drawFramePanel((short) 262, this.buttonRects, x + offX, y + offY, 100,
                64, 0xE5D56F, layer, false);
        byte stackCount = slots[this.slotCursor][0];
        byte kind = slots[this.slotCursor][1];
        byte id = slots[this.slotCursor][2];
        String label = "";
        String text;
        switch (kind) {
            case 0:
                text = this.game.equipments[id].name;
                break;
            case 1:
                // Stacked items show their count, taken from stackCount, after an "X".
                // Equipment shows only its name.
                text = this.game.items[id].displayName + "X" + stackCount;
                break;
            default:
                text = this.game.rawItems[id].name + "X" + stackCount;
                break;
        }
        ResourceGraphics.queueText((byte) 4, "确定丢弃", x + offX + 50, y
                        + offY + 12, 33, 0x0, layer);
        ResourceGraphics.queueText((byte) 4, text, x + offX + 50, y + offY
                + 32, 33, 0x752D11, layer);
        drawToggle(x, y + offY + 43, 10, 1, layer);
        for (int i = 0; i < 2; i++) {
            drawFrame(x + offX + 15 + i * 40, y + offY + 43, layer);
        }
        ResourceGraphics.queueImageRegion(268, x + offX + 19, y + offY + 46,
                this.confirmChoice == 0 ? 23 : 0, 0, 23, 11, 20, (byte) 0,
                layer + 1);
        ResourceGraphics.queueImageRegion(268, x + offX + 19 + 40, y + offY
                + 46, this.confirmChoice == 1 ? 23 : 0, 33, 23, 11, 20,
                (byte) 0, layer + 1);
        // confirmChoice 0 or 1 picks the button. The highlight moves 40 pixels per step, matching the
        // button spacing above.
        ResourceGraphics.queueRoundRect((byte) 1, x + offX + 17 + this.confirmChoice
                * 40, y + offY + 45, 26, 14, true, 20, 0xF5FB, layer + 1);
    }

    /**
     * Two option boxes centred in a 260-pixel span, width + 30 pixels apart; width 10 puts them at
     * x + 125 and x + 165. The highlight follows confirmChoice. state 0 gives the left box label
     * row 33 and the right box row 0; any other state swaps them.
     */
    private void drawToggle(int x, int y, int width, int state, int layer) {
        int left = (260 - width) / 2;
        for (int i = 0; i < 2; i++) {
            drawFrame(x + left + i * (width + 30), y, layer);
        }
        ResourceGraphics.queueRoundRect((byte) 1, x + left + 2 + this.confirmChoice
                * (width + 30), y + 2, 26, 14, true, 20, 0x722511, layer);
        ResourceGraphics.queueImageRegion(268, x + left + 3, y + 3, 0,
                state == 0 ? 33 : 0, 23, 11, 20, (byte) 0, layer);
        ResourceGraphics.queueImageRegion(268, x + left + 3 + (width + 30),
                y + 3, 0, state == 0 ? 0 : 33, 23, 11, 20, (byte) 0, layer);
    }

    /**
     * True when fighter index id is in the current party.
     */
    boolean isKnownId(int id) {
        for (int i = 0; i < this.game.party.length; i++) {
            if (id == this.game.party[i])
                return true;
        }
        return false;
    }


	/**
	 * Runs the use option of the state 26 menu. Effects that need a member open state 28. A skill
	 * item (effect 6) tied to one hero applies at once when that hero is in the party. Recipe
	 * items (effect 11) need flag 205 for ids 62..83 or flag 206 for ids 84..106, and are not
	 * consumed here.
	 */
	private void useSelectedItem() {
		switch (GameMain.items[(GameMain.itemBag[slotCursor][2])].effectType) {

		case 0:
		case 1:
		case 2:
		case 5:
		case 9:
		case 10:
			// These effects need a party member chosen first. targetCursor starts at the first
			// member, and confirmed stays false so handlePartyTarget applies nothing yet.
			setState((byte) 28);
			targetCursor = 0;
			confirmed = false;

			break;

		case 6:
			byte target = GameMain.items[GameMain.itemBag[slotCursor][2]].targetType; // 目标类型
			if (target == 10 && isKnownId(0)) {
				applyEffect(GameMain.fighters[0], GameMain.items[GameMain.itemBag[slotCursor][2]]);
				if (effectApplied) {
					game.consumeFromBag(GameMain.itemBag, slotCursor, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 11 && isKnownId(1)) {
				applyEffect(GameMain.fighters[1], GameMain.items[GameMain.itemBag[slotCursor][2]]);
				if (effectApplied) {
					game.consumeFromBag(GameMain.itemBag, slotCursor, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 12 && isKnownId(2)) {
				applyEffect(GameMain.fighters[2], GameMain.items[GameMain.itemBag[slotCursor][2]]);
				if (effectApplied) {
					game.consumeFromBag(GameMain.itemBag, slotCursor, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 1) { // 1:单个队友
				setState((byte) 28);
				targetCursor = 0;
				confirmed = false;

				break;
			}
			showMessage(new String[] { "该人物不在队伍中" });
			break;
		case 11:
			byte id = GameMain.itemBag[this.slotCursor][2];
			if (Flags.values[205] != 1 || id < 62 || id > 83) {
				if (Flags.values[206] != 1 || id < 84 || id > 106) {
					showMessage(new String[] { "暂时无法使用此配方" });
				} else {
					applyEffect(GameMain.fighters[0], GameMain.items[GameMain.itemBag[this.slotCursor][2]]);
				}
			} else {
				applyEffect(GameMain.fighters[0], GameMain.items[GameMain.itemBag[this.slotCursor][2]]);
			}
			break;
		default:

			break;

		}
	}

	/**
	 * This draws the party panel on every call but applies the item only while confirmed is set.
	 * Skill items (effect 6) are consumed only when effectApplied is set. Other items are consumed
	 * once, even when applied to the whole party.
	 */
	private void handlePartyTarget(int x, int y, int layer) {

		// targetType 1 applies to the member at targetCursor and 2 to every member. Any other
		// value applies nothing, yet a non-skill item is still consumed.
		final byte targetKind = GameMain.items[GameMain.itemBag[slotCursor][2]].targetType;

		drawPartyPanel(x, y, targetKind, layer);

		if (confirmed) {

			if (targetKind == (byte) 1) // 单个队友
			{

				applyEffect(GameMain.fighters[GameMain.party[targetCursor]],
						GameMain.items[GameMain.itemBag[slotCursor][2]]);

			} else if (targetKind == (byte) 2) // 全体队友
			{
				for (int i = 0; i < GameMain.party.length; i++) {
					applyEffect(GameMain.fighters[GameMain.party[i]],
							GameMain.items[GameMain.itemBag[slotCursor][2]]);
				}

			}

			if (GameMain.items[GameMain.itemBag[slotCursor][2]].effectType == (byte) 6) {

				if (effectApplied) {
					game.consumeFromBag(GameMain.itemBag, slotCursor, 1, (byte) 25, true);
				}

			} else {
				game.consumeFromBag(GameMain.itemBag, slotCursor, 1, (byte) 25,
						true);
			}
		}
	}

	private void drawPartyPanel(int x, int y, int mode, int layer) {

		int baseX = 95;
		int baseY = 45;

		drawBackground(layer);
		for (int i = 0; i < GameMain.party.length; i++) {

			ResourceGraphics.queueImage(255, x + baseX - 15, y + baseY
					+ i
					* 57, 20, (byte) 0, layer);

			ResourceGraphics.drawNumber(
					GameMain.fighters[GameMain.party[i]].level,191, 0, x + baseX + 90, y + baseY
							+ 21 + i * 57, 13, 14, 1, 1, layer);
			
			this.drawUnitInfo(GameMain.fighters[GameMain.party[i]], x + baseX - 5, y + baseY + 2
					+ (i * 57), 0, layer);
			drawStatRow(x + baseX + 64, y + baseY + 22 + i * 57, 1,
					GameMain.fighters[GameMain.party[i]].hp, GameMain.fighters[GameMain.party[i]].maxHp, layer);
			drawStatRow(x + baseX + 64, y + baseY + 34 + i * 57, 2,
					GameMain.fighters[GameMain.party[i]].mp, GameMain.fighters[GameMain.party[i]].maxMp, layer);

		}
		// Mode 1 frames the row at targetCursor, and modes 10-12 frame rows 0-2. Mode 2 frames
		// every row, and other modes frame none. Rows are 57 pixels apart.
		if (mode == 1) {
			drawBorder(x + baseX - 15, y + baseY + targetCursor * 57, 155, 48, layer, 1, 0, true);
		} else if (mode == 0x0a) {
			drawBorder(x + baseX - 15, y + baseY, 155, 48, layer, 1, 0, true);
		} else if (mode == 0x0b) {
			drawBorder(x + baseX - 15, y + baseY + 57, 155, 48, layer, 1, 0, true);
		} else if (mode == 0x0c) {
			drawBorder(x + baseX - 15, y + baseY + 114, 155, 48, layer, 1, 0, true);
		} else if (mode == 2) {

			for (int i = 0; i < GameMain.party.length; i++) {
				drawBorder(x + baseX - 15, y + baseY + i * 57, 155, 48, layer, 1, 0, true);

			}
		}

	}

	/**
	 * Effects 0 and 1 restore hp or mp by game.scaleValue. Effect 2 adds statKind to hp and
	 * statValue to mp. Effect 5 raises a permanent base stat, 6 teaches or raises a skill, 11
	 * teaches a recipe, and 9 and 10 trade hp and mp.
	 */
	public void applyEffect(Fighter fighter, Item item) {
		switch (item.effectType) {

		case 0:

			fighter.hp += this.game.scaleValue(item.statKind, fighter.maxHp, item.statValue);
			break;
		case 1:
			fighter.mp += this.game.scaleValue(item.statKind, fighter.maxMp, item.statValue);
			break;

		case 2:

			fighter.hp += item.statKind;
			fighter.mp += item.statValue;
			break;

		case 5:// 永久提升玩家参数

			switch (item.statKind) {
			case 0x01:
				// heroBaseStats column raised for each statKind: 1 to column 1, 2 to 2, 3 to 7, 4
				// to 8, 5 to 10, 6 to 6, 7 to 9, 8 to 11. recalculateStats below rebuilds the
				// derived values.
				FighterData.heroBaseStats[fighter.slot][1] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点生命" });

				break;
			case 0x02:
				FighterData.heroBaseStats[fighter.slot][2] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点内力" });

				break;
			case 0x03:
				FighterData.heroBaseStats[fighter.slot][7] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点闪避" });
				break;
			case 0x04:
				FighterData.heroBaseStats[fighter.slot][8] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点反击" });

				break;
			case 0x05:
				FighterData.heroBaseStats[fighter.slot][10] += item.statValue;

				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点连击" });
				break;
			case 0x06:
				FighterData.heroBaseStats[fighter.slot][6] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点暴击" });

				break;

			case 0x07:
				FighterData.heroBaseStats[fighter.slot][9] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue + "点反弹" });

				break;
			case 0x08:
				FighterData.heroBaseStats[fighter.slot][11] += item.statValue;
				showMessage(new String[] { fighter.name + "永久提升" + item.statValue +"点吸血" });

				break;
			}
			fighter.recalculateStats();
			break;

		case 6: // 6:学习技能
			if (item.statKind < 47 || item.statKind > 50) {

				if (item.statValue == 0) {
					GameMain.learnSkill(fighter, item.statKind);
					showMessage(new String[] { fighter.name + "学会" + GameMain.skills[item.statKind].name });
					effectApplied = true;
					if (item.statKind < 47) {
						// This changes the item definition itself, not the bag row, so every copy
						// of this item now teaches the next level. Items 45..55 are written to
						// each save slot.
						item.statValue++;

					}

				} else {
					if (isBuffSkill(item)) {

						if (item.statValue < 4) {
							for (int iIndex = 0; iIndex < fighter.skillIds.length; iIndex++) {
								if (fighter.skillIds[iIndex] == item.statKind) {
									// An upgrade replaces the member's skill id with the next id
									// in place and moves the item to that id as well. With
									// statKind 20 and statValue 1, the member's skill 20 becomes
									// 21 and the item becomes statKind 21, statValue 2, so its
									// next use raises 21.
									fighter.skillIds[iIndex]++;
								}
							}
							item.statValue++;
							item.statKind++;
							showMessage(new String[] {
									GameMain.skills[item.statKind].name + "升到" + item.statValue + "级" });
							effectApplied = true;

						} else {
							effectApplied = false;
							showMessage(new String[] { "该技能已满级" });
						}
					} else if (isAttackSkill(item)) {

						// Attack skills stop at level 3, buff skills at 4.
						if (item.statValue < 3) {
							for (int iIndex = 0; iIndex < fighter.skillIds.length; iIndex++) {
								if (fighter.skillIds[iIndex] == item.statKind) {
									fighter.skillIds[iIndex]++;
								}
							}
							item.statValue++;
							item.statKind++;
							showMessage(new String[] {
									GameMain.skills[item.statKind].name + "升到" + item.statValue + "级" });
							effectApplied = true;

						} else {
							effectApplied = false;
							showMessage(new String[] { "该技能已满级" });
						}
					} else {
						showMessage(new String[] { "目标不符合" });

					}
				}
			} else {
				// 已学会的技能不再重复学习
				int iIndex = 0;
				// Skills 47..50 are learned once. The loop stops at the first match; otherwise it
				// leaves alreadyLearned false.
				while (iIndex < fighter.skillIds.length) {
					if (fighter.skillIds[iIndex] != item.statKind) {
						alreadyLearned = false;
						iIndex++;
						continue;
					}
					showMessage(new String[] { fighter.name + "已经学会" + GameMain.skills[item.statKind].name });
					effectApplied = false;
					alreadyLearned = true;
					break;
				}
				if (!alreadyLearned) {
					GameMain.learnSkill(fighter, item.statKind);
					showMessage(new String[] { fighter.name + "学会" + GameMain.skills[item.statKind].name });
					effectApplied = true;
					alreadyLearned = false;
				}
			}
			break;
		case 11:
				switch (item.statValue) {
				case 0:
					game.learnRecipe((byte)0, (byte)item.statKind, item);
					fighter.hp = Math.min(fighter.hp, fighter.maxHp);
					fighter.mp = Math.min(fighter.mp, fighter.maxMp);
					confirmed = false;
					return;
				case 1:
					game.learnRecipe((byte)1, (byte)item.statKind, item);
					fighter.hp = Math.min(fighter.hp, fighter.maxHp);
					fighter.mp = Math.min(fighter.mp, fighter.maxMp);
					confirmed = false;
					return;
				default:
					fighter.hp = Math.min(fighter.hp, fighter.maxHp);
					fighter.mp = Math.min(fighter.mp, fighter.maxMp);
					confirmed = false;
					return;
				}
		case 9:
			// The mp gain is computed from hp before hp drops. hp 200 with statValue 10 and
			// statKind 20 gives mp + 20 and hp - 40.
			fighter.mp += ((fighter.hp * item.statValue) / 100);
			fighter.hp -= ((fighter.hp * item.statKind) / 100);

			break;

		case 10:
			fighter.hp += ((fighter.mp * item.statValue) / 100);
			fighter.mp -= ((fighter.mp * item.statKind) / 100);

			break;

		}

		// Every path caps hp and mp at their maximums and clears confirmed, including the early
		// returns of case 11. This stops handlePartyTarget from applying the item again until
		// confirmed is set.
		fighter.hp = Math.min(fighter.hp, fighter.maxHp);
		fighter.mp = Math.min(fighter.mp, fighter.maxMp);
		confirmed = false;

	}

	/**
	 * Buff skill ids: 1-4, 8-11, 16-23, 27-30, 32-39 and 43-46. Together with isAttackSkill this
	 * covers every range listed in groupBase.
	 */
	boolean isBuffSkill(Item item) {
		if ((item.statKind >= 8 && item.statKind < 12) || (item.statKind >= 1 && item.statKind < 5)
				|| (item.statKind >= 16 && item.statKind < 24) || (item.statKind >= 27 && item.statKind < 31)
				|| (item.statKind >= 32 && item.statKind < 40) || (item.statKind >= 43 && item.statKind < 47)) {

			return true;

		}

		return false;
	}

	/**
	 * Attack skill ids, three per group: 5-7, 24-26 and 40-42.
	 */
	boolean isAttackSkill(Item item) {
		if ((item.statKind >= 5 && item.statKind < 8) || (item.statKind >= 24 && item.statKind < 27)
				|| (item.statKind >= 40 && item.statKind < 43)) {

			return true;

		}

		return false;
	}

	/**
	 * Party-wide healing items (target 2 with effects 0-2) are judged on party totals and are
	 * rejected only when the totals they restore are already full. Single-target effects 0 and 10
	 * need hp below its maximum, and 1 and 9 need mp below its maximum. Every other item counts as
	 * useful.
	 */
	boolean isUsefulOn(Item item, Fighter fighter) {
		if ((item.targetType == 2 && item.effectType == 0) || (item.targetType == 2 && item.effectType == 1)
				|| (item.targetType == 2 && item.effectType == 2)) {
			int totalHp = 0;
			int totalMp = 0;
			int totalMaxHp = 0;
			int totalMaxMp = 0;
			for (int k = 0; k < GameMain.party.length; k++) {
				totalHp += GameMain.fighters[GameMain.party[k]].hp;
				totalMp += GameMain.fighters[GameMain.party[k]].mp;
				totalMaxHp += GameMain.fighters[GameMain.party[k]].maxHp;
				totalMaxMp += GameMain.fighters[GameMain.party[k]].maxMp;
			}
			if ((totalMaxHp == totalHp && item.effectType == 0)) {
				return false;
			} else if ((totalMaxMp == totalMp && item.effectType == 1)) {
				return false;
			} else if ((totalMaxMp == totalMp && totalMaxHp == totalHp && item.effectType == 2)) {
				return false;
			}

			return true;

		}
		switch (item.effectType) {

		case (byte) 0x00:
		case (byte) 0x0a:
			if (fighter.hp == fighter.maxHp) {
				return false;
			}
			break;
		case (byte) 0x01:
		case (byte) 0x09:
			if (fighter.mp == fighter.maxMp) {
				return false;
			}
			break;
		default:

			return true;

		}

		return true;
	}

	/**
	 * imageIndex is read only when corners is true, so callers pass -1 with corners false. With
	 * corners false, a width by height rect is filled in color instead of drawing four corner pieces.
	 */
	public void drawBorder(int x, int y, int width, int height, int layer, int imageIndex, int color, boolean corners) {
		// The same corner image is placed with transforms 0..3, so one piece serves all four
		// corners.
		short[] images = { 266, 267 };
		if (corners) {
			ResourceGraphics.queueImage(images[imageIndex], x - 2, y - 2, 20, (byte) 0, layer);
			ResourceGraphics.queueImage(images[imageIndex], x + width - 6, y - 2, 20, (byte) 1, layer);
			ResourceGraphics.queueImage(images[imageIndex], x - 2, y + height - 6, 20, (byte) 2, layer);
			ResourceGraphics.queueImage(images[imageIndex], x + width - 6, y + height - 6, 20, (byte) 3, layer);

		} else {
			ResourceGraphics.queueArc((byte) 0x00, x, y, width, height, 2, 2, true,20, color, layer);

		}

	}

	/**
	 * Skill panel: outer frame with orange fill, a lower frame for the description, then
	 * drawSkillList. States 29 and 39 use it.
	 */
	void drawDetailPanel(Fighter fighter, int x, int y, int layer, boolean inFight) {
		int displayWidth = 146;
		drawFramePanel(
				(short)263,
				this.buttonRects, 
				x + panelX + 15, 
				y + Player2.this.panelY + 22, 
				displayWidth,
				162,
				0xe5d56f,
				layer,
				false
				);

		ResourceGraphics.queueRoundRect(
				(byte)0x01,
				x + Player2.this.panelX + 15 + 15, 
				y + Player2.this.panelY + 22 + 13, 
				displayWidth - 26, 
				140, 
				true,
				20,
				0xde8334,
				layer
				);
		
		displayWidth = 130;
		drawFramePanel(
				(short)262,
				this.buttonRects, 
				x + panelX + 8 + 15, 
				y + Player2.this.panelY + 22 + 100, 
				displayWidth, 
				55, 
				0xe5d56f,
				layer,
				false
				);

		drawSkillList(fighter, x + panelX, y + panelY + 60, layer, inFight);

	}

	void drawSkillList(Fighter fighter, int x, int y, int layer, boolean inFight) {

		int wrapWidth = 5;
		this.itemsPerPage = 2;
		// Skill names are listed a page at a time, starting at (skillCursor / perRow) * perRow.
		// Outside battle, skillCursor 4 lists skills 3..5. skillCursor -1 divides to 0 and lists
		// the first page.
		skillCount = 0;

		if (fighter.skillIds == null) {
			selectionValid = false;
			return;
		}

		skillCount = (byte) fighter.skillIds.length;
		// inFight lists four skills per page, otherwise three.
		int perRow = inFight ? 4 : 3;
		String[] lines;
		if (skillCursor != -1) {
			// canUseSkill sets selectionValid, which state 29 checks before it opens targeting.
			selectionValid = this.game.canUseSkill(fighter, GameMain.skills[(fighter.skillIds[skillCursor])], inFight);
			drawBorder(x + 30 - 2, inFight ? y - 28 + 22 * (skillCursor % perRow) : y - 6 + 22 * (skillCursor % perRow), 120, 20, layer,
					-1, 0x722511, false);

			ResourceGraphics.queueImage(187, x + 114, inFight ? y - 11 + 22 * (skillCursor % perRow) : y + 12 + 22 * (skillCursor % perRow),36, (byte) 0, layer);

			ResourceGraphics.drawNumber(GameMain.skills[(fighter.skillIds[skillCursor])].cost, 193, 0, x + 128, inFight ? y - 13 + 22 * (skillCursor % perRow) : y + 10 + 22 * (skillCursor % perRow), 6, 7, 1, 3, layer);

			// Skills 12 and 14 get an extra glyph from image 193 after their cost.
			if ((fighter.skillIds[skillCursor]) == 14 || (fighter.skillIds[skillCursor]) == 12) {
				ResourceGraphics.queueImageRegion(193, x + 128 + 14, inFight ? y - 13 + 22 * (skillCursor % perRow) : y + 10 + 22 * (skillCursor % perRow), 66, 0, 6, 7, 36, (byte) 0, layer);
			}

			String text = GameMain.skills[(fighter.skillIds[skillCursor])].description;

			lines = splitText(text, wrapWidth);
			Player2.this.pageCount = (lines.length - 1) / Player2.this.itemsPerPage + 1;

			if (Player2.this.pageIndex >= Player2.this.pageCount || Player2.this.pageIndex < 0) {// 判断是否需要换页
				Player2.this.pageIndex = (byte) ((Player2.this.pageIndex + Player2.this.pageCount) % Player2.this.pageCount);// 重置页码
			}

			int startIndex = Player2.this.pageIndex * Player2.this.itemsPerPage;

			for (int i = 0; i < itemsPerPage && startIndex + i < lines.length; i++) {
				ResourceGraphics.queueText(
						(byte)0x04, 
						lines[startIndex + i],
						x + 32, 
						y + 80 + fontHeight / 2 + i * 20, 
						36, 
						0x9f7134,
						layer);

			}

		} else {
			// Here max is -1, so the border sits 28 pixels above y.
			drawBorder(x + 30 - 2, y + 28 * skillCursor,120, 20, layer, -1, 0x722511, false);

			// 提示
			lines = new String[] { "瞬间学会并", "提升人物所", "有技能至满", "级" };

		}

		for (int k = (skillCursor / perRow) * perRow; k < Math.min(fighter.skillIds.length, (skillCursor / perRow) * perRow + perRow); k++) {

			ResourceGraphics.queueText(
					(byte)0x04,
					GameMain.skills[(fighter.skillIds[k])].name,
					x + 32, 
					inFight ? y - 10 + 22 * (k - (skillCursor / perRow) * perRow) : y + 12 + 22 * (k - (skillCursor / perRow) * perRow), 
					36, 
					0, 
					layer);

		}

		// 处理自动换行的文本
		Player2.this.pageCount = (lines.length - 1) / Player2.this.itemsPerPage + 1;

		if (Player2.this.pageIndex >= Player2.this.pageCount || Player2.this.pageIndex < 0) {// 判断是否需要换页
			Player2.this.pageIndex = (byte) ((Player2.this.pageIndex + Player2.this.pageCount) % Player2.this.pageCount);// 重置页码
		}
		int startIndex = Player2.this.pageIndex * Player2.this.itemsPerPage;

		for (int i = 0; i < itemsPerPage && startIndex + i < lines.length; i++) {
			ResourceGraphics.queueText(
					(byte)0x04,
					lines[startIndex + i],
					x + 32,
					y + 80 + fontHeight / 2 + i					* 20,
					36,
					0x9f7134,
					layer);
		}

		if (fighter.skillIds.length > 1) {
			// skillCursor -1 puts the marker at the first position.
			drawDistributedMarker(x + 130 + 27, y, skillCursor == -1 ? 0 : skillCursor, fighter.skillIds.length, 50, layer);

		}
		if (!inFight) {
			ResourceGraphics.queueImage(251, x + 60,y - 10,36, (byte) 0,layer);

		}

		if (Player2.this.pageCount > 1) { // 仅当需要书页翻转时绘制箭头

			drawPageArrow(1,x + 100 + 30, y + 108 + 5, layer);
		}
	}

    public static final int keyFire = -5;
    public static final byte charGreen = 103;
    public static final byte charBlue = 98;
    protected static final byte modeCredits = 27;
    protected static final byte modeArchive = 35;
    protected static final byte kindB = 43;
    static final byte maxSlots = 10;

    /**
     * Two framed areas, with four 22-pixel rounded rows on the upper one.
     */
    void drawOptionsMenu(int x, int y, int layer) {
        this.drawDualFrame(x, y, 176, 204, 537191, 8191991, layer);
        this.drawFramePanel((short) 262, this.buttonRects, x + 4, y + 24, 168, 94, 15062383, layer, false);
        this.drawFramePanel((short) 262, this.buttonRects, x + 4, y + 120, 168, 69, 15062383, layer, false);
        int row = 0;
        while (row < 4) {
            ResourceGraphics.queueArc((byte) 0, x + 80, y + 27 + row * 22, 76, 20, 4, 4, true, 20, 6141155, layer);
            ++row;
        }
        this.drawNavButtons(0, 1, true);
    }

    private void castOnTargets(int x, int y, Skill skill, int layer) {
        byte targetType = skill.targetType;
        this.drawPartyPanel(x, y, targetType, layer);
        // The effect and the cost apply only after the target is confirmed. targetType 1 hits the
        // member at targetCursor, 2 hits every party member, and any other value skips the effect but
        // still charges the cost.
        if (this.confirmed) {
            if (targetType == 1) {
                this.applyEffect(GameMain.fighters[GameMain.party[this.targetCursor]], skill);
            } else if (targetType == 2) {
                for (int i = 0; i < GameMain.party.length; ++i) {
                    this.applyEffect(GameMain.fighters[GameMain.party[i]], skill);
                }
            }
            // The cost is charged once to the acting fighter at game.memberIndex, however many targets
            // were affected.
            this.game.paySkillCost(this.game.fighters[this.game.party[this.game.memberIndex]], skill);
        }
    }

    /**
     * Adds the adjusted first cost entry to hp, capped at maxHp as the item path is. Clearing
     * confirmed makes each confirmation act only once per frame.
     */
    void applyEffect(Fighter fighter, Skill skill) {
        fighter.hp = Math.min(fighter.hp + this.game.scaleValue(skill.params[0], fighter.level, 0), fighter.maxHp);
        this.confirmed = false;
    }

    public static String[] splitText(final String text, final int chunkLength) {
        // This is a ceiling division. For example, length 10 with chunkLength 4 gives 2 + 1 = 3 chunks of 4,
        // 4 and 2 characters. An empty string gives an empty array, and chunkLength of 0 throws
        // ArithmeticException. The count is held in a byte, so the text must split into at most
        // 127 chunks.
        final byte count = (byte) (text.length() / chunkLength + ((text.length() % chunkLength != 0) ? 1 : 0));
        final String[] chunks = new String[count];
        for (byte i = 0; i < count; ++i) {
            chunks[i] = text.substring(i * chunkLength, Math.min(i * chunkLength + chunkLength, text.length()));
        }
        return chunks;
    }

    /**
     * Draws straight to g rather than through the queue. Anything queued this frame is drawn over
     * it by drawSortedSprites.
     */
    public static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Queues a full-screen rect at the camera on the given layer. Unlike fillScreen, it is sorted
     * with the other queued draws.
     */
    public static void drawFrame(final int color, final int layer) {
        ResourceGraphics.queueRect((byte) 1, MapView.camX, MapView.camY, 320, 240, 20, color, layer);
    }

    /**
     * States 11 (save) and 43 (load), two slot rows 90 pixels apart. A slot whose day byte is 0
     * shows as empty; any other slot shows its saved member names and save time.
     */
    public void drawArchiveScreen(final int x, final int y, final int layer) {
        this.drawBackground(layer);
        int slot = 0;
        while (slot < slotCount) {
            this.drawFramePanel((short) 263, this.buttonRects, x + this.panelX + 4, y + this.panelY + 24 + slot * 90, 168, 86, 15062383, layer, false);
            ResourceGraphics.queueRoundRect((byte) 1, x + this.panelX + 14, y + this.panelY + 34 + slot * 90, 148, 70, true, 20, 14582580, layer);
            if (recordInfo[slot][1] != 0) {
                int member = 0;
                while (member < saveMembers[slot].length) {
                    ResourceGraphics.queueTextOutline((byte) 4, this.game.fighters[saveMembers[slot][member]].name, x + this.panelX + 12 + member * 55, y + this.panelY + 58 + slot * 90, 36, 14654, 16760832, layer);
                    ++member;
                }
                ResourceGraphics.queueTextOutline((byte) 4, new StringBuffer().append(recordInfo[slot][0]).append("月").append(recordInfo[slot][1]).append("日").append(recordInfo[slot][2]).append("时").append(recordInfo[slot][3]).append("分").toString(), x + this.panelX + 12, y + this.panelY + 100 + slot * 90, 36, 14654, 16760832, layer);
            } else {
                ResourceGraphics.queueTextOutline((byte) 4, new StringBuffer().append("存档").append(slot).append("： 空").toString(), x + this.panelX + 12, y + this.panelY + 50 + slot * 90, 36, 14654, 16760832, layer);
            }
            ++slot;
        }
        // The cursor icon follows saveSlot down the same 90-pixel rows.
        this.drawIcon(x + this.panelX + 4, y + this.panelY + 45 + 90 * this.saveSlot, 1, layer);
        if (this.savePending) {
            // The saving panel is queued one step above this screen's last argument, so it sits
            // over the slot rows while savePending is set.
            this.drawSavingPanel(x, y, layer + 1);
        }
        this.drawNavButtons(0, 1, false);
    }

    void drawSavingPanel(final int x, final int y, final int layer) {
        final int offX = 110;
        final int offY = 100;
        this.drawFramePanel((short) 262, this.buttonRects, x + offX, y + offY, 100, 40, 15062383, layer, false);
        ResourceGraphics.queueText((byte) 4, "保存中", x + offX + 50, y + offY + 14, 33, 15461355, layer);
        // progress bar filled in eighths of saveStep
        ResourceGraphics.queueRoundRect((byte) 1, x + offX + 10, y + offY + 40 - 6, 80 * this.saveStep / 8, 3, true, 20, 16711680, layer);
        ResourceGraphics.queueRoundRect((byte) 1, x + offX + 10, y + offY + 40 - 6, 80, 3, false, 20, 0, layer);
        // One save step runs per painted frame while savePending is set. When the slot reports done, the step
        // count and savePending reset so the panel disappears on the next frame.
        if (this.saveSlotStep(this.saveSlot)) {
            this.saveStep = 0;
            this.savePending = false;
        }
    }

    /**
     * State 16 shows the closing text for 30 frames, then state 18 returns to the title.
     */
    private void showCredits() {
        MapView.setCamera(0, 0);
        final String[] lines = {"辛苦了", "敬请期待下一部", "感谢使用！"};
        int i = 0;
        while (i < lines.length) {
            ResourceGraphics.queueText((byte) 4, lines[i], 160, 90 + i * 20, 33, 16777215, 20);
            ++i;
        }
        if (++Player2.animFrame >= 30) {
            setState((byte) 18);
        }
    }

    /**
     * State 0: the intro text scrolls up one pixel per frame. The top and bottom bands are on
     * layer 2, above the text on layer 1, so lines slide out from under one band and vanish under
     * the other. After 400 frames it moves to state 1, and -7 skips ahead.
     */
    private void drawIntroStory(final int x, final int y) {
        final String[] lines = {"       相传八百年前，", "曹操为避免死后墓穴", "遭贼人盗窃，亲率足", "足一整支军队将自己", "生前所收刮的钱财统", "统藏于一隐秘的地方，", "而事后整支军队却无", "故失踪。曹操死后，", "街头巷尾尽流传【欲", "寻宝藏先取观音】八", "字真言，世人尽四处", "寻其宝藏，但无一所", "获，也始终无人能解", "析这八字真言……", ""};
        ResourceGraphics.queueImageRegion(196, x, y, 0, 0, 320, 34, 20, (byte) 0, 2);
        ResourceGraphics.queueImageRegion(196, x, y + 34, 0, 34, 320, 200, 20, (byte) 0, 1);
        int i = 0;
        while (i < lines.length) {
            ResourceGraphics.queueTextOutline((byte) 4, lines[i], x + (320 - fontHeight * 9) / 2, y + (240 - this.introScroll - 40) + 22 + i * 19, 36, 6357045, 16646078, 1);
            ++i;
        }
        ResourceGraphics.queueImageRegion(196, x, y + 200, 0, 200, 320, 62, 20, (byte) 0, 2);
        int tile = 0;
        while (tile < 4) {
            ResourceGraphics.queueImageRegion(96, x + tile * 80, y + 240 - 67, blinkTick % 8 / 2 * 80, 0, 80, 67, 20, (byte) 0, 2);
            ++tile;
        }
        ResourceGraphics.queueText((byte) 4, "跳过", x + 320 - 35, y + 240 - 5, 36, 16777215, 2);
        if (++this.introScroll > 400) {
            this.introScroll = 0;
            setState((byte) 1);
        }
    }

    /**
     * Boot screens. State -1 loads tables on frame 1 and images and save headers on frame 2, then
     * sends a synthetic key 48 from frame 15 on. keyPressed in state -1 accepts any key once
     * animFrame is 5 or more and opens the title. States -2 and -3 show splash images and move on
     * the same way, and -4 waits for a real key.
     */
    private void drawLoadingScreen(final Graphics g, final int state) {
        switch (state) {
            case -1: {
                if (Player2.animFrame == 1) {
                    this.game.loadSprites();
                    this.game.loadFormulas();
                    this.game.loadRawItems();
                    this.game.loadEquipment();
                    this.game.loadItems();
                    this.game.loadSkills();
                    this.game.initFighters();
                    this.initParticles();
                }
                if (Player2.animFrame == 2) {
                    ResourceGraphics.getImage(196);
                    ResourceGraphics.getImage(96);
                    this.initSaveData();
                    // Only the headers of both slots are read here (isLoaded false), which is
                    // enough for the archive screen.
                    this.loadRecord(0, false);
                    this.loadRecord(1, false);
                    this.readSaveData();
                }
                if (++Player2.animFrame < 15) {
                    fillScreen(g, 0);
                    ResourceGraphics.queueText((byte) 4, "加载中", 160, 120, 32 | 1, 16777215, 10);
                    break;
                }
                // No case handles key 48 itself; it only nudges keyPressed into the next state. If
                // input is blocked that frame, the next paint sends the key again.
                this.keyPressed(48);
                break;
            }
            case -2: {
                if (++Player2.animFrame < 30) {
                    fillScreen(g, 0);
                    g.drawImage(ResourceGraphics.getImage(23), 160, 120, 1 | 2);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -3: {
                fillScreen(g, 0);
                if (++Player2.animFrame < 20) {
                    g.drawImage(ResourceGraphics.getImage(253), 160, 120, 1 | 2);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -4: {
                fillScreen(g, 16777215);
                break;
            }
        }
    }

    /**
     * Per frame: update the input timers and blinkTick, run the message overlay and the tutorial
     * script, and dispatch on screenState to queue the screen. drawSortedSprites then draws the
     * whole queue by layer. Direct drawing on g happens before the queue is flushed, so it ends up
     * underneath.
     */
    protected void paint(final Graphics g) {
        // keyLock and keyDelay count down one step per painted frame and stop at zero. blinkTick is
        // the frame clock the blinking prompts read.
        if (Player2.keyLock > 0) {
            --Player2.keyLock;
        }
        g.setFont(Player2.font);
        if (Player2.keyDelay > 0) {
            --Player2.keyDelay;
        }
        ++Player2.blinkTick;
        if (Player2.messageOpen) {
            this.drawMessages();
        }
        if (this.game.tutorialRunning) {
            this.game.runScriptSequence();
        }
        EffectManager.drawEffects(g);
        this.game.updateFlash();
        switch (Player2.screenState) {
            case 23: {
                this.drawDetailPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.memberIndex]]);
                break;
            }
            case 28: {
                this.drawFrame(0, 10);
                this.handlePartyTarget(MapView.camX, MapView.camY, 10);
                break;
            }
            case 39: {
                this.drawDetailPanel(this.game.fighters[this.game.party[this.game.memberIndex]], MapView.camX, MapView.camY, 1, false);
                // State 39 is skill targeting over the skill panel. skillCursor must index one of
                // the member's skills here and cannot be -1.
                this.castOnTargets(MapView.camX, MapView.camY, this.game.skills[this.game.fighters[this.game.party[this.game.memberIndex]].skillIds[this.skillCursor]], 10);
                break;
            }
            case 32: {
                fillScreen(g, 0);
                this.drawPartyList(MapView.camX, MapView.camY, 1);
                break;
            }
            case 22: {
                this.game.updateNpcs();
                this.game.paintScene(g);
                this.drawOptionList(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 65: {
                this.drawPanel(MapView.camX, MapView.camY);
                break;
            }
            case 24: {
                this.drawTabPanel(MapView.camX, MapView.camY, 2);
                break;
            }
            case 56: {
                this.drawCardSlots(MapView.camX, MapView.camY, 1);
                break;
            }
            case 53: {
                this.drawInventoryGrid(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.memberIndex]], this.candidates, 1);
                break;
            }
            case 30: {
                this.drawMemberPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.memberIndex]]);
                break;
            }
            case 14: {
                this.drawFadeIn(g);
                break;
            }
            case 54: {
                this.drawDetailPanel(MapView.camX, MapView.camY, 1);
                break;
            }
            case 44: {
                this.showWaitScreen();
                break;
            }
            case 21: {
                this.game.battle.render();
                this.drawDialog(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 19: {
                this.game.battle.updateBattle();
                this.game.battle.render();
                break;
            }
            case 2: {
                fillScreen(g, 0);
                this.paintMain(g);
                break;
            }
            case 42: {
                if (this.game.inBattle) {
                    this.game.battle.render();
                } else {
                    this.game.paintScene(g);
                }
                this.drawMessages();
                break;
            }
            case 12: {
                this.drawSoundPrompt(g);
                break;
            }
            case 57: {
                this.drawCardStats(MapView.camX, MapView.camY, 1);
                break;
            }
            case 33:
            case 34: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                if (this.bagTab == 0) {
                    // Equipment sales queue the confirmation on layer 10; the other bags use layer
                    // 2.
                    this.drawItemDetail(MapView.camX, MapView.camY, this.game.equipBag, 10);
                    break;
                }
                if (this.bagTab == 1) {
                    this.drawItemDetail(MapView.camX, MapView.camY, this.game.itemBag, 2);
                    break;
                }
                this.drawItemDetail(MapView.camX, MapView.camY, this.game.materialBag, 2);
                break;
            }
            case 40: {
                this.game.battle.updateBattle();
                this.game.battle.render();
                this.onTransitionDone();
                break;
            }
            case 63: {
                this.drawRewardScreen();
                break;
            }
            case 9: {
                fillScreen(g, 0);
                // The text is red on every third tick and white otherwise.
                g.setColor((this.blinkTick % 3 == 0) ? 16711680 : 16777215);
                g.drawString("暂 停", 160, 120, 16 | 1);
                g.drawString("按任意键返回", 160, 140, 16 | 1);
                this.pauseRequested = false;
                break;
            }
            case 13: {
                this.game.paintScene(g);
                this.game.updateNpcs();
                this.drawWipeScreen(g);
                break;
            }
            case 45: {
                this.game.updateWorld();
                this.game.paintScene(g);
                this.game.viewport.drawYaoProgress();
                break;
            }
            case 60: {
                this.drawBoard(MapView.camX, MapView.camY, 2);
                break;
            }
            case 62: {
                this.drawInfoPanel(MapView.camX, MapView.camY, 16711935, 10);
                break;
            }
            case 15: {
                this.enterGame(g);
                this.game.paintScene(g);
                break;
            }
            case 16: {
                fillScreen(g, 0);
                this.showCredits();
                break;
            }
            case 17: {
                fillScreen(g, 0);
                this.drawExitPrompt(MapView.camX, MapView.camY);
                break;
            }
            case 18: {
                fillScreen(g, 0);
                this.drawReturningPrompt(MapView.camX, MapView.camY);
                break;
            }
            case 4: {
                this.drawSoundSettings(MapView.camX, MapView.camY);
                break;
            }
            case 100: {
                this.paymentScreen.drawScreen(g, MapView.camX, MapView.camY);
                break;
            }
            case 41: {
                this.enterLevel();
                break;
            }
            case 8: {
                fillScreen(g, 0);
                this.drawGameOver(MapView.camX, MapView.camY);
                break;
            }
            case 0: {
                fillScreen(g, 0);
                this.drawIntroStory(MapView.camX, MapView.camY);
                break;
            }
            case 5: {
                this.drawHelpScreen(MapView.camX, MapView.camY);
                break;
            }
            case 6: {
                this.drawAboutScreen(MapView.camX, MapView.camY);
                break;
            }
            case 10: {
                this.game.updateNpcs();
                this.game.paintScene(g);
                this.drawDialog(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 3: {
                this.drawPanel(g, MapView.camX, MapView.camY);
                break;
            }
            case 1: {
                fillScreen(g, 0);
                this.drawStatusBar(g);
                break;
            }
            case 20: {
                this.game.paintScene(g);
                this.drawWaitScreen();
                break;
            }
            case 7: {
                this.game.updateWorld();
                this.game.paintScene(g);
                // The pause request jumps to state 9 directly rather than through setState, so
                // returnState and animFrame keep their values.
                if (this.pauseRequested) {
                    Player2.screenState = 9;
                    break;
                }
                break;
            }
            case 55: {
                this.drawDetailPanel(MapView.camX, MapView.camY, 1);
                this.drawQuantityDialog(MapView.camX, MapView.camY, 2);
                break;
            }
            case 52: {
                this.drawSelectionBox(MapView.camX, MapView.camY);
                break;
            }
            case 48: {
                this.drawPagedMessage(MapView.camX, MapView.camY);
                break;
            }
            case 26: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                if (this.bagTab == 0) {
                    this.drawSlot(MapView.camX, MapView.camY, this.game.equipBag);
                    break;
                }
                if (this.bagTab == 1) {
                    this.drawSlot(MapView.camX, MapView.camY, this.game.itemBag);
                    break;
                }
                this.drawSlot(MapView.camX, MapView.camY, this.game.materialBag);
                break;
            }
            case 25: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                break;
            }
            case 99: {
                this.drawShopMenu(MapView.camX, MapView.camY);
                break;
            }
            case -1:
            case -2:
            case -3:
            case -4: {
                this.drawLoadingScreen(g, Player2.screenState);
                break;
            }
            case 35: {
                this.game.paintScene(g);
                this.drawSellPage(MapView.camX, MapView.camY, this.archiveData, 2000);
                break;
            }
            case 37: {
                this.game.paintScene(g);
                this.drawSellPage(MapView.camX, MapView.camY, this.archiveData, 2000);
                break;
            }
            case 36: {
                this.buySelected(MapView.camX, MapView.camY, 10);
                break;
            }
            case 38: {
                this.buyInBulk(MapView.camX, MapView.camY, 10);
                break;
            }
            case 43:
            case 11: {
                this.drawArchiveScreen(MapView.camX, MapView.camY, 10);
                break;
            }
            case 27: {
                if (this.bagTab == 0) {
                    this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.equipBag, 2);
                    break;
                }
                if (this.bagTab == 1) {
                    this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.itemBag, 2);
                    break;
                }
                this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.materialBag, 2);
                break;
            }
            case 51: {
                this.drawCreditsScroll(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 115: {
                this.drawSelectScreen(g, MapView.camX, MapView.camY);
                break;
            }
            case 29: {
                this.drawDetailPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.memberIndex]]);
                // State 29 draws the status page first and then the skill panel over it.
                this.drawDetailPanel(this.game.fighters[this.game.party[this.game.memberIndex]], MapView.camX, MapView.camY, 2, false);
                break;
            }
            case 59: {
                this.drawSealDialog(MapView.camX, MapView.camY, 2);
                break;
            }
            case 49: {
                this.drawTabPanel2(MapView.camX, MapView.camY, 1);
                break;
            }
            case 50: {
                this.drawCardWithIcon(MapView.camX, MapView.camY, 1);
                break;
            }
            case 58: {
                this.drawCardPreview(MapView.camX, MapView.camY, 1);
                break;
            }
        }
        this.drawSortedSprites(g);
    }

    private void enterGame(final Graphics g) {
        // Entering play also blocks input for three frames through keyDelay.
        setState((byte) 7);
        Player2.keyDelay = 3;
        this.game.bubbleFrame = 0;
        this.game.bubbleShowing = true;
    }

    private void drawGameOver(final int x, final int y) {
        final int offX = 120;
        final int offY = 108;
        this.drawFramePanel((short) 262, this.buttonRects, x + offX, y + offY, 80, 24, 15062383, 1, false);
        ResourceGraphics.queueText((byte) 4, "游戏失败", x + 160, y + offY + 12, 33, 7208956, 2);
        ResourceGraphics.queueText((byte) 4, "按任意键回主菜单", x + 160, y + 240 - 30, 33, (Player2.blinkTick % 3 == 0) ? 16777215 : 12301493, 2);
    }

    /**
     * State 1, the loading screen between scenes. game.runPendingAction advances the load once per
     * frame. When it reports done, the camera centres on the active npc and the wipe (state 13)
     * starts. Until then a tip and a progress bar of pendingStep * 98 / 40 pixels are shown; the
     * bar is full at step 40.
     */
    private void drawStatusBar(Graphics graphics) {
        if (game.runPendingAction()) {
            setState((byte) 13);
            MapView.camX = GameMain.viewport.clampCamX(game.npcs[game.activeNpc].posX + 8);
            MapView.camY = GameMain.viewport.clampCamY(game.npcs[game.activeNpc].posY - 8);
        } else {
            MapView.setCamera(0, 0);
            if (game.pendingStep != 1) {
                String[] lines = splitText(message, 11);
                for (int i = 0; i < lines.length; i++) {
                    ResourceGraphics.queueText((byte) 4, lines[i], 160, 30 + i * 20, 33,
                            16775337, 3);
                }
            } else {
                // A new tip is picked only on step 1, so the same tip stays for the whole load.
                message = helpTexts[GameMain.randomUpTo(helpTexts.length - 1)];
            }
            ResourceGraphics.queueImage(23, 72, 150, 36, (byte) 0, 3);
            ResourceGraphics.queueImageRegion(162, 86, 170, 0, 0, 148, 25, 20, (byte) 0, 3);
            ResourceGraphics.queueImageRegion(162, 111, 177, 25, 25, game.pendingStep * 98 / 40, 10, 20, (byte) 0,
                    3);
        }
    }

    /**
     * Splits text into lines of wrapAt characters, 22 pixels apart. The do-while always draws at
     * least one line, so an empty string queues one empty line. 25 characters at wrapAt 10 make
     * three lines.
     */
    public static void drawWrappedText(String text, int x, int y, int color, int priority, int wrapAt, int anchor) {
        int start = 0;
        int j = 0;
        int length = text.length();
        int end;
        do {
            end = Math.min(start + wrapAt, length);
            ResourceGraphics.queueText((byte) 4, text.substring(start, end), x, y + j * 22, anchor, color,
                    priority);
            start = end;
        } while (end < length && ++j != 0);
    }

    /**
     * State 22: a popup centred on the screen, 7 characters wide and one fontHeight tall per item.
     * The row at menuCursor is filled and its text recoloured.
     */
    public void drawOptionList(int x, int y, int priority) {
        int popupW = 7 * Player2.fontHeight + 4;
        int popupH = menuItems.length * Player2.fontHeight + 4;
        int left = x + (320 - popupW) / 2;
        int top = y + (240 - popupH) / 2;
        drawFramePanel((short) 262, buttonRects, left, top, popupW, popupH, 15062383, priority, false);
        ResourceGraphics.queueRoundRect((byte) 1, left + 2, top + 2 + menuCursor * Player2.fontHeight,
                popupW - 4, Player2.fontHeight, true, 20, 150095, priority);
        for (int i = 0; i < menuItems.length; i++) {
            ResourceGraphics.queueText((byte) 4, menuItems[i], left + popupW / 2, top + 2 + Player2.fontHeight / 2 + i * Player2.fontHeight,
                    33, i == menuCursor ? 16760832 : 7208956, priority);
        }

        if (!footerText.equals("null")) {
            drawTitleBar(x, y + 240, priority, false);
            drawWrappedText(footerText, x + 10,
                    y + 240 - 35 + Player2.fontHeight / 2,
                    16777104, priority, 10, 36);
        }
    }

    /**
     * With isDialog, a name tab is built from a left cap, one middle piece per title character and
     * a mirrored right cap. The two halves of bar image 254 are always drawn, the right half
     * mirrored.
     */
    static void drawTitleBar(int x, int y, int priority, boolean isDialog) {
        if (isDialog) {
            int len = titleText.length();
            ResourceGraphics.queueImageRegion(189, x, y - 46, 0, 0, fontHeight, 26, 36, (byte) 0, priority);// 左常量
            for (int i = 0; i < len; i++) {// 中常量
                ResourceGraphics.queueImageRegion(189, x + fontHeight + i * fontHeight, y - 46, 20, 0,
                        fontHeight, 26, 36, (byte) 0, priority);
            }

            ResourceGraphics.queueImageRegion(189, x + len * fontHeight, y - 46, 0, 0, fontHeight, 26, 36, (byte) 1,
                    priority);// 右常量
        }
        ResourceGraphics.queueImage(254, x, y - 47, 20, (byte) 0, priority);
        ResourceGraphics.queueImage(254, x + 160, y - 47, 20, (byte) 1, priority);

    }

    /**
     * Code 'B' is red, 'C' is a third colour, and 'A' or any other code gives the default text
     * colour.
     */
    public static int colorForCode(char code) {
        switch (code) {
            case 'A':
                return 7208956;
            case 'B':
                return 0xff0000;
            case 'C':
                return 16740120;
            default:
                return 7208956;
        }
    }

    /**
     * Splits text into single characters; "#X" switches the colour code of the
     * following characters to X.
     */
    public static void parseColoredText(String raw) {
        // Each '#' and the code character after it are dropped from the count, so "ab#Bcd" gives
        // four characters with colours A, A, B, B. A '#' at the very end has no code character
        // after it, and charAt then throws.
        int len = raw.length();
        int count = len;

        for (int i = 0; i < len; i++) {
            if (raw.charAt(i) == '#') {
                count -= 2;
            }
        }

        dialogChars = new String[count];
        charColors = new char[count];

        int dst = 0;
        char colorFlag = 'A';

        for (int i = 0; i < len; i++) {
            char ch = raw.charAt(i);

            if (ch == '#') {
                i++;
                colorFlag = raw.charAt(i);
            } else {
                dialogChars[dst] = ch + "";
                charColors[dst] = colorFlag;
                dst++;
            }
        }
    }

    /**
     * Resets the reveal window and parses the text. true enters state 21, which draws over the
     * battle; false enters state 10, which draws over the map.
     */
    public static void showDialog(int portrait, int side, String title, String raw, boolean typewriter) {
        portraitId = portrait;
        dialogSide = side;
        scrollStart = 0;
        scrollEnd = 0;
        titleText = title;
        if (!titleText.equals("null")) {
        }
        textLineBase = scrollStart;
        parseColoredText(raw);
        setState(typewriter ? (byte) 21 : (byte) 10);
    }

    /**
     * scrollEnd grows one character per frame up to a 20-character window, two lines of 10. A skip
     * press fills the window if it is still growing, or starts the next window at scrollEnd if it
     * is full. Once every character is shown, a press closes the dialog. 45 characters show as
     * windows 0-20, 20-40 and 40-45.
     */
    public static void drawDialog(int originX, int originY, int priority) {
        int total = dialogChars.length;

        if (skipFlag) {
            skipFlag = false;
            if (scrollEnd >= total) {
                closeDialog();
                return;
            }

            if (scrollEnd < scrollStart + 10 * 2) {
                scrollEnd = Math.min(scrollStart + 10 * 2, total);
            } else {
                scrollStart = scrollEnd;
            }
        }

        drawTitleBar(originX, originY + 240, 5000, true);

        int textX = originX + fontHeight / 2;
        int textY = originY + 240 - 34 + fontHeight / 2;

        if (!titleText.equals("null")) {
            ResourceGraphics.queueTextOutline((byte) 4, titleText, textX + 2, textY - 23, 36, 3091200,
                    16777104, priority + 1);// 姓名

        }

        if (portraitId != -1) {
            final String headPrefix = "head";
            // Portrait 12 uses the head4 image. Portraits 4 and 12 are drawn from a region of the
            // image, and 12 adds two more regions of it.
            String assetName = headPrefix + ((portraitId == 12) ? "4" : String.valueOf(portraitId));
            short headIndex = GameMain.findSpriteIndex(assetName);
            if (headIndex != -1 && portraitId < 13) {
                if (portraitId != 12 && portraitId != 4) {
                    ResourceGraphics.queueImage(headIndex, originX + (320 - ResourceGraphics.getImage(headIndex).getWidth()) + ((portraitId == 7) ? 35 : 0),
                            originY + 240 - 47, 36,
                            dialogSide == 0 ? (byte) 0 : (byte) 1, priority);// 头像
                } else {
                    int srcY = 0;
                    int srcH = 157;
                    int srcX = 39;
                    int srcW = 122;
                    ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + srcX,
                            originY + 240 - 47, srcX, srcY,
                            srcW, srcH, 36,
                            dialogSide == 0 ? (byte) 0 : (byte) 1, priority);// 头像1

                    if (portraitId == 12) {
                        ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + 99,
                                originY + 240 - 47, 0, 17, 39, 73, 36,
                                dialogSide == 0 ? (byte) 0 : (byte) 1, priority);// 头像1
                        ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + 130, originY + 240 - 114, 9, 103, 21, 37,
                                36,
                                dialogSide == 0 ? (byte) 0 : (byte) 1, priority);// 头像1
                    }
                }
            }
        }

        // Each pass of the do-while draws up to 10 characters on one line, 20 pixels below the
        // previous one.
        int lineIndex = 0;
        int segStart;
        int segEnd = segStart = scrollStart;
        do {
            segEnd = Math.min(segStart + 10, scrollEnd);
            for (int i = segStart; i < segEnd; i++) {
                if (charColors[i] != 'A') {
                    ResourceGraphics.queueTextOutline((byte) 4, dialogChars[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            0x0, colorForCode(charColors[i]), priority);
                } else {

                    ResourceGraphics.queueText((byte) 4, dialogChars[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            colorForCode('A'), priority);
                }
            }
            segStart = segEnd;
            lineIndex++;

        } while (segEnd < scrollEnd);

        // The window grows only until it holds 20 characters or reaches the end. A skip press uses
        // that to tell a growing window from a full one.
        if (scrollEnd < Math.min(scrollStart + 10 * 2, total)) {
            scrollEnd++;
        }
    }

    /**
     * Every dialog and credits text returns to map play in state 7.
     */
    public static void closeDialog() {
        setState((byte) 7);
    }

    /**
     * Works like showDialog but sets no portrait or name; false enters the credits screen, state
     * 51.
     */
    public static void showMessage(String raw, boolean typewriter) {
        scrollStart = 0;
        scrollEnd = 0;
        creditsTick = 0;
        textLineBase = scrollStart;
        parseColoredText(raw);
        setState(typewriter ? (byte) 21 : (byte) 51);
    }

    /**
     * Reveals the whole text one character per frame, linesPerPage characters per row. It closes
     * once creditsTick passes the character count by more than 40.
     */
    public static void drawCreditsScroll(int originX, int originY, int priority) {
        int total = dialogChars.length;
        if (creditsTick > total + 40) {
            closeDialog();
            return;
        }

        drawFrame(0, 4999);

        int textX = originX + 72 + fontHeight / 2;
        int textY = originY + 34 + fontHeight / 2;

        int lineIndex = 0;
        int segStart;
        int segEnd = segStart = scrollStart;
        do {
            segEnd = Math.min(segStart + linesPerPage, scrollEnd);
            for (int i = segStart; i < segEnd; i++) {
                if (charColors[i] != 'A') {
                    ResourceGraphics.queueTextOutline((byte) 4, dialogChars[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            0x0, colorForCode(charColors[i]), priority);
                } else {

                    ResourceGraphics.queueText((byte) 4, dialogChars[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            colorForCode('A'), priority);
                }
            }
            segStart = segEnd;
            lineIndex++;

        } while (segEnd < scrollEnd);
        if (scrollEnd < total) {
            scrollEnd++;
        }
        creditsTick++;
    }

    /**
     * State 14: black squares grow 2 pixels per frame at every cell centre until frame 8, when at
     * 16 pixels they cover the 15-pixel cells. From frame 9 the screen is filled and the next
     * state is picked. In a menu that is the credits. After a battle it is state 41, healing
     * everyone first after a story battle, or game over if the party is dead. duelWon also leads
     * to game over, and otherwise the loading screen follows.
     */
    private void drawFadeIn(Graphics graphics) {
        if (animFrame <= 8) {
            for (int row = 0; row < 240 / cellSize + 1; row++) {
                for (int col = 0; col < 320 / cellSize + 1; col++) {
                    ResourceGraphics.queueRoundRect((byte) 1, MapView.camX + col * cellSize + cellSize / 2 - animFrame,
                            MapView.camY + row * cellSize + cellSize / 2 - animFrame, animFrame * 2, animFrame * 2,
                            true, 20, 0, 9999);
                }
            }
        } else {
            ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY, 320, 240, true, 20, 0, 9999);
            if (GameMain.inMenu) {
                setState((byte) 16);
            } else if (GameMain.inBattle) {
                if (BattleScreen.storyBattle) {
                    GameMain.healAll();
                    setState((byte) 41);
                } else if (game.battle.noPartyAlive()) {
                    setState((byte) 8);
                } else {
                    setState((byte) 41);
                }
            } else if (game.duelWon) {
                setState((byte) 8);
            } else {
                setState((byte) 1);
            }
        }
        animFrame++;
    }

    /**
     * State 20: frame 1 starts a white flash, frames 6 and later black out the screen with the
     * battle hints, and frame 7 starts the battle and enters state 40.
     */
    private void drawWaitScreen() {
        if (animFrame == 1) {
            game.startFlash(2, 16777215);
        }

        if (animFrame >= 6) {
            MapView.setCamera(0, 0);
            game.fillScreen(0, 9000);
            ResourceGraphics.queueText((byte) 4, "请稍候", MapView.camX + 160,
                MapView.camY + 240 - 50,
                    33, 16777215, 9000);
            ResourceGraphics.queueText((byte) 4, "0号键自动战斗", MapView.camX + 160,
                MapView.camY + 240 - 30,
                    33, 16777215, 9000);

            if (animFrame == 7) {
                game.startBattle();
                setState((byte) 40);
            }
        }
        animFrame++;
    }

    /**
     * State 41, after a battle: resets fighter stats, restores the map music and camera, and
     * revives fallen fighters at 1 hp. A wealth-god enemy or a rollPercent(10) success opens the
     * prize board (state 60), except after story battles; otherwise the map returns through the
     * wipe (state 13).
     */
    private void enterLevel() {
        game.resetFighterStats();
        System.gc();
        GameMain.inBattle = false;
        MapView.camX = GameMain.viewport.clampCamX(game.npcs[game.activeNpc].posX + 8);
        MapView.camY = GameMain.viewport.clampCamY(game.npcs[game.activeNpc].posY - 8);

        menu.play(GameMain.viewport.bgmId, -1);

        // Fighters at zero or below are set back to 1.
        for (int i = 0; i < game.fighters.length; i++) {
            if (game.fighters[i].hp <= 0) game.fighters[i].hp = 1;
        }

        for (int i = 0; i < game.battle.enemyUnits.length; i++) {
            if (game.battle.enemyUnits[i].isWealthGod && !BattleScreen.storyBattle) {
                showMessage(new String[]{"财神显灵啦！"});
                resetBoard();
                setState((byte) 60);
                return;
            }
        }
        if (ResourceGraphics.rollPercent(10) && !BattleScreen.storyBattle) {
            showMessage(new String[]{"财神显灵啦！"});
            resetBoard();
            setState((byte) 60);
        } else {
            setState((byte) 13);
        }
    }

    /**
     * State 40: the battle keeps running under the wipe. When the wipe finishes, the screen hands
     * over to the battle in state 19, with the battle set to its state 0.
     */
    private void onTransitionDone() {
        if (advanceWipe()) {
            setState((byte) 19);
            game.battle.setState((byte) 0);
        }
    }

    /**
     * Render the column wipe and advance its progress.
     * @return true once the wipe has finished
     */
    static boolean advanceWipe() {
        // With 15-pixel cells there are 22 columns, and the wipe ends when wipeStep passes 22 + 15
        // / 3 = 27. Column col starts once wipeStep reaches col. Its black bar then shrinks 3
        // pixels and shifts 3 pixels right per step, and is gone after four steps, so the screen
        // opens from the left one column per frame.
        byte cols = (byte) (320 / cellSize + 1);
        int lead = 3;
        if (wipeStep > cols + cellSize / lead) {
            wipeStep = 0;
            GameMain.transitionActive = false;
            return true;
        }
        for (int col = 0; col < cols; col++) {
            if (wipeStep >= col) {
                ResourceGraphics.queueRoundRect((byte) 1,
                        MapView.camX + lead * (wipeStep - col) + col * cellSize, MapView.camY,
                        Math.max(0, 12 - (wipeStep - col) * lead), 240, true, 20, 0, 9999);
            } else {
                ResourceGraphics.queueRoundRect((byte) 1, MapView.camX + col * cellSize, MapView.camY,
                        cellSize, 240, true, 20, 0, 9999);
            }
        }
        wipeStep++;
        return false;
    }

    /**
     * State 13: when the wipe finishes, the map takes over in state 15 and the load counter
     * restarts at 0.
     */
    private void drawWipeScreen(Graphics graphics) {
        if (advanceWipe()) {
            setState((byte) 15);
            game.pendingStep = 0;
        }
    }

    /**
     * Uses animFrame as the page. The page is wrapped into 0..pageCount - 1, and the << and >>
     * hints appear only where another page exists.
     */
    public void drawPagedMenu(int x, int y, String[] items, int pageSize, int color, int priority) {
        pageCount = (items.length - 1) / pageSize + 1;

        if (animFrame >= pageCount || animFrame < 0) {
            animFrame = (animFrame + pageCount) % pageCount;
        }

        int start = animFrame * pageSize;
        for (int i = 0; i < pageSize && start + i < items.length; i++) {
            ResourceGraphics.queueText((byte) 4, items[start + i], x, y + i * 19, 36, color,
                    priority);
        }

        if (animFrame != 0) {// left
            ResourceGraphics.queueText((byte) 4, "<<", MapView.camX + 160 - 4,
                    MapView.camY + 240 - 4,
                    40, blinkTick % 3 == 0 ? 16777215 : 16711680, priority);
        }
        if (animFrame != pageCount - 1) {// right
            ResourceGraphics.queueText((byte) 4, ">>", MapView.camX + 160 + 4,
                    MapView.camY + 240 - 4,
                    36, blinkTick % 3 == 0 ? 16777215 : 16711680, priority);
        }
    }

    private void drawAboutScreen(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 15062383, 1, false);
        ResourceGraphics.queueText((byte) 4, "关于", x + 160, y + 10 + 16, 33, 0,
                1);

        drawPagedMenu(x + 18, MapView.camY + 50 + 25, creditsLines, 11, 16777157, 9000);
        drawNavButtons(-1, 1, false);
    }

    /**
     * Paint the soft-key buttons from image 261.
     *
     * @param left  index (0..3) of the left button image, or -1 to skip it
     * @param right index (0..3) of the right button image, or -1 to skip it
     * @param battle true to use the second set of anchor coordinates
     */
    public void drawNavButtons(int left, int right, boolean battle) {
        // The buttons are raised 28 pixels in battle and in the shop lists (states 35 and 37).
        byte[][] srcRects = { { 0x0, 0x0, 41, 19 }, { 0x0, 19, 41, 19 }, { 0x0, 38, 41, 19 },
                { 0x0, 57, 41, 19 } };
        int[][] positions = { { 1, 239, 277, 239 },
                { 74, 222, 205, 222 } };

        if (left != -1) {
            int x = MapView.camX + positions[battle ? 1 : 0][0], y = MapView.camY + positions[battle ? 1 : 0][1];
            ResourceGraphics.queueImageBytes(261, x,
                    y + ((game.inBattle || screenState == 37 || screenState == 35) ? -28 : 0),
                    srcRects[left], 36, (byte) 0, 9999);

        }
        if (right != -1) {
            int x = MapView.camX + positions[battle ? 1 : 0][2], y = MapView.camY + positions[battle ? 1 : 0][3];
            ResourceGraphics.queueImageBytes(261, x,
                    y + ((game.inBattle || screenState == 37 || screenState == 35) ? -28 : 0),
                    srcRects[right], 36, (byte) 0, 9999);

        }
    }

    /**
     * State 5: storyLines at 7 per page, so 40 lines make 6 pages. Each line is coloured through
     * storyLineTypes, whose values 0..2 index colors, so storyLineTypes must have an entry for
     * every storyLines line.
     */
    private void drawHelpScreen(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 15062383, 1, false);

        itemsPerPage = 7;
        pageCount = (storyLines.length - 1) / itemsPerPage + 1;

        if (animFrame >= pageCount || animFrame < 0) {
            animFrame = (animFrame + pageCount) % pageCount;
        }

        int start = animFrame * itemsPerPage;
        ResourceGraphics.queueText((byte) 4, "帮助", x + 160, y + 10 + 16, 33, 0,
                1);
        for (int i = 0; i < itemsPerPage && start + i < storyLines.length; i++) {
            int[] colors = { 16777157, 7679249, 7208956 };
            ResourceGraphics.queueText((byte) 4, storyLines[start + i], x + 18, MapView.camY + 50 + 22 + i * 19,
                    36, colors[storyLineTypes[i + animFrame * itemsPerPage]],
                    1);
        }

        if (animFrame != 0) {// left
            ResourceGraphics.queueText((byte) 4, "<<", MapView.camX + 160 - 4,
                    MapView.camY + 240 - 2,
                    40, blinkTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (animFrame != pageCount - 1) {// right
            ResourceGraphics.queueText((byte) 4, ">>", MapView.camX + 160 + 4,
                    MapView.camY + 240 - 2,
                    36, blinkTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawNavButtons(-1, 1, false);
    }

    /**
     * State 99, the shop list. Only the first classCount of the labels and payment codes are
     * shown, and animFrame is the cursor. Rows 0 and 2 get the 已开通 suffix when
     * limitsOfPointCode[2] or limitsOfPointCode[7] is 0.
     */
    public void drawShopMenu(int x, int y) {

        // Fighter.DEFAULT_HEIGHT is 60 when SmsPaymentScreen.limitsOfPointCode[1] is 0, and 30 otherwise.
        Fighter.DEFAULT_HEIGHT = (byte) ((SmsPaymentScreen.limitsOfPointCode[1] == 0) ? 60 : 30);

        ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY, 320, 240, true, 20, 0,
                0);
        shopItemIds = new int[] { 1 + 1, 5 + 1, 6 + 1 };

        drawBackground(1);
        SmsPaymentScreen.isShow = false;
        String[] labels = { "三倍历练", "购买等级", "驾驭术" };
        for (int i = 0; i < classCount; i++) {
            int sx = x + 160 - 80;
            int sy = y + panelY + 25 + i * 22;
            drawLabelButton(sx, sy, 160, 20, 11, animFrame == i,
                    labels[i] + (((i == 0 && SmsPaymentScreen.limitsOfPointCode[2] == 0) || (i == 2 && SmsPaymentScreen.limitsOfPointCode[7] == 0)) ? "已开通" : ""));

        }

        ResourceGraphics.queueText((byte) 4, "商   城", 160 + x, y + 10, 33, 16637824,
                1);

        drawDialogButtons("查看", "取消");

    }

    /**
     * State 4 shows the volume in percent; keyPressed moves it in steps of 20.
     */
    private void drawSoundSettings(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 16777215, 1, false);
        ResourceGraphics.queueText((byte) 4, "声音设置", x + 160, y + 10 + 16, 33, 16777157,
                1);
        ResourceGraphics.queueText((byte) 4, "音量", x + 160 - 40, y + 240 / 2 + 4, 33, 16777157,
                1);
        ResourceGraphics.queueText((byte) 4, MusicPlayer.volume + "%", x + 160 + 30, y + 240 / 2 + 4,
                33, 16777157, 1);
        drawScrollArrow(x + 160 + 30 - 35, y + 240 / 2 + 4, 3, 1);
        drawScrollArrow(x + 160 + 30 + 35, y + 240 / 2 + 4, 1, 1);
        drawNavButtons(-1, 1, false);
    }



	/**
	 * 主画布类：处理按键输入，并按当前游戏状态分发。
	 */

    // 98/102/104/116/103 为全键盘上的 b/f/h/t/g，分别与下、左、右、上、确认键等效
    public void keyPressed(int keyCode) {
        // All input is dropped while keyDelay or keyLock is positive or messageOpen is set. No state sees
        // the key then, and keyHeld and fireKey stay untouched.
        if (keyDelay <= 0 && keyLock <= 0 && !messageOpen) {
            // While a script runs, keys get through only if game.keyScripted is set.
            if (GameMain.tutorialRunning && !game.keyScripted) {
                return;
            }
            // fireKey is raised before the state switch, so it is set even when the current
            // state ignores the key. -6 counts as fire here as well as -5 and 103. Nothing in this
            // method clears it.
            if (keyCode == KEY_SELECT || keyCode == KEY_NUM5 || keyCode == KEY_SOFT_RIGHT) {
                fireKey = true;
            }
            // keyHeld is set for every key that passes the gates above, including keys that no
            // state handles.
            keyHeld = true;
            switch (screenState) {
                // Boot chain: -4 goes to -3, -3 to -2 (releasing its splash image), -2 to the
                // sound prompt 12, 12 to loading -1, and -1 to the title menu 2.
                case -4:
                    setState((byte) -3);
                    return;
                case -3:
                    setState((byte) -2);
                    ResourceGraphics.releaseImage(253);
                    return;
                case -2:
                    setState((byte) 12);
                    return;
                case -1:
                    // In state -1 keys are ignored until animFrame has reached 5. After that, any key
                    // goes to state 2.
                    if (animFrame >= 5) {
                        setState((byte) 2);
                    }
                    return;
                case 0:
                    switch (keyCode) {
                        // Only -7 leaves state 0, and it zeroes introScroll before entering state
                        // 1.
                        case -7:
                            introScroll = 0;
                            setState((byte) 1);
                            return;
                        default:
                            return;
                    }
                case 2:
                    switch (keyCode) {
                        case -7:
                            ResourceGraphics.releaseImage(197);
                            setState((byte) 115);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Title menu rows by animFrame: 0 load (slot 0), 1 new game, 2 sound,
                            // 3 help, 4 about, 5 exit, 6 calls GameMIDlet.instance.showAd. Left
                            // and up step back, right and down step forward, and both wrap over
                            // 0..6.
                            switch (animFrame) {
                                case 0:
                                    saveSlot = 0;
                                    setState((byte) 43);
                                    return;
                                case 1:
                                    // resetGame runs before the state change, and gameStarted is set
                                    // last.
                                    game.resetGame();
                                    setState((byte) 0);
                                    GameMain.gameStarted = true;
                                    return;
                                case 2:
                                    setState((byte) 4);
                                    return;
                                case 3:
                                    setState((byte) 5);
                                    return;
                                case 4:
                                    setState((byte) 6);
                                    return;
                                case 5:
                                    setState((byte) 17);
                                    return;
                                case 6:
                                    GameMIDlet.instance.showAd();
                                    return;
                                default:
                                    return;
                            }
                        case -4:
                        case 104:
                            animFrame = animFrame == 6 ? 0 : animFrame + 1;
                            return;
                        case -3:
                        case 102:
                            animFrame = animFrame == 0 ? 6 : animFrame - 1;
                            return;
                        case -2:
                        case 98:
                            animFrame = animFrame == 6 ? 0 : animFrame + 1;
                            return;
                        case -1:
                        case 116:
                            animFrame = animFrame == 0 ? 6 : animFrame - 1;
                            return;
                        default:
                            return;
                    }
                case 3:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // In-game menu rows 0..5: quests (65), save (11), load (43), sound
                            // (4), help (5) and return to the title (18).
                            switch (animFrame) {
                                case 0:
                                    setState((byte) 65);
                                    return;
                                case 1:
                                    saveSlot = 0;
                                    setState((byte) 11);
                                    return;
                                case 2:
                                    setState((byte) 43);
                                    return;
                                case 3:
                                    setState((byte) 4);
                                    return;
                                case 4:
                                    setState((byte) 5);
                                    return;
                                case 5:
                                    setState((byte) 18);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            animFrame = animFrame == 5 ? 0 : animFrame + 1;
                            return;
                        case -1:
                        case 116:
                            animFrame = animFrame == 0 ? 5 : animFrame - 1;
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState(returnState);
                            return;
                        case -4:
                        case 104:
                            // Volume moves in steps of 20 and stops only at exactly 100 or 0, so
                            // it stays on multiples of 20 as long as it starts on one.
                            MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20);
                            MusicPlayer.setVolume(MusicPlayer.volume);
                            return;
                        case -3:
                        case 102:
                            MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 : MusicPlayer.volume - 20);
                            MusicPlayer.setVolume(MusicPlayer.volume);
                            return;
                        default:
                            return;
                    }
                case 5:
                case 6:
                    switch (keyCode) {
                        case -7:
                            setState(returnState);
                            return;
                        case -4:
                        case 104:
                            if (animFrame < pageCount - 1) {
                                animFrame++;
                            }
                            return;
                        case -3:
                        case 102:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            return;
                        default:
                            return;
                    }
                case 7:
                    game.onKeyAction(keyCode);
                    // game.onKeyAction above always gets the key first. The menu, gather and mount
                    // keys below apply only when control is enabled, the leader is ready, and
                    // actor 0 has action -1.
                    if (Flags.controlEnabled && GameMain.npcs[GameMain.activeNpc].atCell && GameMain.npcs[0].state == -1) {
                        switch (keyCode) {
                            case -7:
                                // The shop opens from the map unless SmsPaymentScreen.msgPrefix is 3.
                                if (SmsPaymentScreen.msgPrefix != 3) {
                                    setState((byte) 99);
                                }
                                return;
                            // State 44 is always entered with stateAfterWait naming what follows it: 32
                            // here, 65 for key 117, and 7 from the back key in state 32. stateAfterWait
                            // is written after setState(44) returns.
                            case -6:
                                setState((byte) 44);
                                stateAfterWait = 32;
                                return;
                            case -5:
                            case 103:
                                {
                                    // findNearestYao returns -1 when nothing is in reach, and then
                                    // the key does nothing.
                                    byte resource = GameMain.viewport.findNearestYao();
                                    if (resource != -1) {
                                        if (GameMain.viewport.mapId == 5 && Flags.values[203] == 0 && resource < 8) {
                                            queueMessage(new String[]{"\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u91c7\u96c6\uff01"});
                                            return;
                                        }
                                        GameMain.viewport.yaoProgress = 0;
                                        ScriptRunner.resetPlayerState();
                                        setState((byte) 45);
                                        GameMain.npcs[GameMain.activeNpc].gathering = true;
                                    }
                                    return;
                                }
                            case 109:
                                if (Flags.values[33] == 1) {
                                    // On map 32 the purchase check is skipped. Anywhere else, a
                                    // nonzero SmsPaymentScreen.limitsOfPointCode[7] blocks mounting with a message.
                                    if (GameMain.viewport.mapId != 32 && SmsPaymentScreen.limitsOfPointCode[7] != 0) {
                                        showMessage(new String[]{"\u8bf7\u5148\u5728\u5546\u57ce\u8d2d\u4e70\u3010\u9a7e\u9a6d\u672f\u3011",
                                                "0\u53f7\u952e\u5f00\u542f/\u53d6\u6d88"});
                                        return;
                                    }
                                    if (Flags.values[38] != 0 && Flags.values[44] != 1) {
                                        return;
                                    }
                                    // GameMain.collectMode is updated only after leaveCollectForm() or enterCollectForm()
                                    // returns.
                                    if (GameMain.collectMode) {
                                        GameMain.leaveCollectForm();
                                        GameMain.collectMode = false;
                                        return;
                                    }
                                    GameMain.enterCollectForm();
                                    GameMain.collectMode = true;
                                }
                                return;
                            case 117:
                                setState((byte) 44);
                                stateAfterWait = 65;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 8:
                    setState((byte) 18);
                    return;
                case 9:
                    // Resuming restores the saved state directly, not through setState, so the
                    // interrupted screen keeps its counters.
                    screenState = pausedState;
                    MusicPlayer.resume();
                    return;
                case 10:
                case 21:
                case 51:
                    // These states react only to -5 and 103, by setting skipFlag. -6 does not
                    // skip.
                    switch (keyCode) {
                        case -5:
                        case 103:
                            skipFlag = true;
                            return;
                        default:
                            return;
                    }
                case 11:
                case 43:
                    switch (keyCode) {
                        case -7:
                            if (!savePending) {
                                setState(returnState);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // In state 11 confirm only raises savePending. This handler writes nothing
                            // itself.
                            if (screenState == 11) {
                                savePending = true;
                                return;
                            }
                            if (screenState == 43) {
                                if (loadRecord(saveSlot, true)) {
                                    GameMain.gameStarted = true;
                                    setState((byte) 1);
                                    return;
                                }
                                showMessage(new String[]{"\u6ca1\u6709\u8bb0\u5f55"});
                            }
                            return;
                        case -2:
                        case -1:
                        case 98:
                        case 116:
                            if (!savePending) {
                                // Toggles between the two save slots.
                                saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                            }
                            return;
                        default:
                            return;
                    }
                case 12:
                    switch (keyCode) {
                        case -7:
                            MusicPlayer.setVolume(0);
                            MusicPlayer.volume = 0;
                            MusicPlayer.play(1, -1);
                            setState((byte) -1);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            MusicPlayer.play(1, -1);
                            setState((byte) -1);
                            return;
                        default:
                            return;
                    }
                case 19:
                    GameMain.battle.handleKey(keyCode);
                    return;
                case 22:
                    switch (keyCode) {
                        case -7:
                            // Back works only when menuCancelable, and it leaves menuCursor at -1 to
                            // mark the cancel. Confirm keeps the chosen index.
                            if (menuCancelable) {
                                setState((byte) 7);
                                menuCursor = -1;
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 7);
                            return;
                        case -2:
                        case 98:
                            // The list cursor clamps at both ends and needs menuItems to be
                            // non-null.
                            menuCursor = Math.min(menuCursor + 1, menuItems.length - 1);
                            return;
                        case -1:
                        case 116:
                            menuCursor = Math.max(menuCursor - 1, 0);
                            return;
                        default:
                            return;
                    }
                case 23:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 29);
                            return;
                        case -4:
                        case 104:
                            // The member index wraps over the party.
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == GameMain.party.length - 1 ? 0 : GameMain.memberIndex + 1);
                            return;
                        case -3:
                        case 102:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == 0 ? GameMain.party.length - 1 : GameMain.memberIndex - 1);
                            return;
                        default:
                            return;
                    }
                case 24:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            // Back from the tab bar depends on where the bag was opened from, as
                            // recorded in returnState.
                            if (returnState == 25) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 32);
                                return;
                            }
                            if (returnState == 33) {
                                setState((byte) 7);
                                return;
                            }
                            if (returnState == 35) {
                                setState((byte) 7);
                                return;
                            }
                            if (returnState == 37) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 7);
                                return;
                            }
                            setState((byte) 32);
                            return;
                        case -6:
                            setState((byte) 25);
                            return;
                        case -4:
                        case 104:
                            bagTab = (byte) (bagTab == 2 ? 0 : bagTab + 1);
                            return;
                        case -3:
                        case 102:
                            bagTab = (byte) (bagTab == 0 ? 2 : bagTab - 1);
                            return;
                        case -2:
                        case 98:
                            slotCursor = 0;
                            setState((byte) 25);
                            return;
                        default:
                            return;
                    }
                case 25:
                case 35:
                case 37:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            if (screenState == 25) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 32);
                                return;
                            }
                            if (screenState == 33) {
                                setState((byte) 7);
                                return;
                            }
                            if (screenState == 35) {
                                setState((byte) 7);
                                return;
                            }
                            if (screenState == 37) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 7);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            if (screenState == 25) {
                                optionCursor = 0;
                                optionMax = 0;
                                setState((byte) 26);
                                return;
                            }
                            if (screenState == 33) {
                                setState((byte) 34);
                                confirmChoice = 0;
                                return;
                            }
                            if (screenState == 35) {
                                setState((byte) 36);
                                return;
                            }
                            if (screenState == 37) {
                                actionType = 1;
                                setState((byte) 38);
                            }
                            return;
                        case -4:
                        case 104:
                            // Right stops at bagSize - 1 and never wraps. Every move resets pageIndex
                            // to 0.
                            slotCursor = (byte) (slotCursor + 1 < GameMain.bagSize ? slotCursor + 1 : slotCursor);
                            pageIndex = 0;
                            return;
                        case -3:
                        case 102:
                            slotCursor = (byte) (slotCursor - 1 >= 0 ? slotCursor - 1 : slotCursor);
                            pageIndex = 0;
                            return;
                        case -2:
                        case 98:
                            // Down moves one row of columns and stays put if that would leave
                            // the bag. With 6 columns and bagSize 20, slot 13 moves to 19 and slot
                            // 14 stays.
                            slotCursor = (byte) (slotCursor + slotColumns < GameMain.bagSize ? slotCursor + slotColumns : slotCursor);
                            pageIndex = 0;
                            return;
                        case -1:
                        case 116:
                            if (slotCursor - slotColumns < 0) {
                                setState((byte) 24);
                            }
                            slotCursor = (byte) (slotCursor - slotColumns >= 0 ? slotCursor - slotColumns : slotCursor);
                            pageIndex = 0;
                            return;
                        case 109:
                            // Key 109 turns the detail page and wraps from the last page to the
                            // first.
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 26:
                    switch (keyCode) {
                        case -7:
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Options in state 26: 0 goes back. 1 goes to the confirm in state 33
                            // when optionMax is 1, otherwise it calls useSelectedItem(). 2 goes to 33. 3
                            // goes to 62.
                            switch (optionCursor) {
                                case 0:
                                    setState(returnState);
                                    return;
                                case 1:
                                    if (optionMax == 1) {
                                        setState((byte) 33);
                                        confirmChoice = 0;
                                        return;
                                    }
                                    useSelectedItem();
                                    return;
                                case 2:
                                    setState((byte) 33);
                                    confirmChoice = 0;
                                    return;
                                case 3:
                                    setState((byte) 62);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            // The option row wraps over 0..optionMax.
                            optionCursor = (byte) (optionCursor == optionMax ? 0 : optionCursor + 1);
                            return;
                        case -1:
                        case 116:
                            optionCursor = (byte) (optionCursor == 0 ? optionMax : optionCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 27:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 103:
                            // In state 27, choice 1 discards the selected row of the bag chosen by bagTab: 0 is
                            // equipBag, 1 is itemBag, 2 is materialBag. Choice 0 returns to 25. Every
                            // path leaves confirmChoice at 0.
                            switch (confirmChoice) {
                                case -7:
                                    setState((byte) 25);
                                    break;
                                case 0:
                                    setState((byte) 25);
                                    break;
                                case 1:
                                    switch (bagTab) {
                                        case 0:
                                            discardSelected(GameMain.equipBag);
                                            confirmChoice = 0;
                                            return;
                                        case 1:
                                            discardSelected(GameMain.itemBag);
                                            confirmChoice = 0;
                                            return;
                                        case 2:
                                            discardSelected(GameMain.materialBag);
                                            confirmChoice = 0;
                                            return;
                                        default:
                                            confirmChoice = 0;
                                            return;
                                    }
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 28:
                case 39:
                    switch (keyCode) {
                        case -7:
                            if (screenState == 28) {
                                setState((byte) 25);
                                return;
                            }
                            if (screenState == 39) {
                                setState((byte) 29);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            if (screenState == 28) {
                                // Column 2 of the selected itemBag row is used as the index into
                                // GameMain.items. The target is party member targetCursor. If isUsefulOn
                                // returns false, a message is shown and confirmed stays unset.
                                if (!isUsefulOn(GameMain.items[GameMain.itemBag[slotCursor][2]], GameMain.fighters[GameMain.party[targetCursor]])) {
                                    showMessage(new String[]{"\u8be5\u4eba\u7269\u72b6\u6001\u5df2\u6ee1"});
                                    return;
                                }
                                confirmed = true;
                                return;
                            }
                            if (screenState == 39) {
                                // confirmed takes canUseSkill's result, so a failed cast leaves the
                                // screen open.
                                confirmed = game.canUseSkill(GameMain.fighters[GameMain.party[GameMain.memberIndex]],
                                        GameMain.skills[GameMain.fighters[GameMain.party[GameMain.memberIndex]].skillIds[skillCursor]], false);
                            }
                            return;
                        case -2:
                        case 98:
                            targetCursor = (byte) (targetCursor == GameMain.party.length - 1 ? 0 : targetCursor + 1);
                            return;
                        case -1:
                        case 116:
                            targetCursor = (byte) (targetCursor == 0 ? GameMain.party.length - 1 : targetCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 29:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 23);
                            skillCursor = 0;
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Nothing happens for a member whose equipRows array is null.
                            if (GameMain.fighters[GameMain.party[GameMain.memberIndex]].equipRows != null) {
                                if (selectionValid) {
                                    setState((byte) 39);
                                    targetCursor = 0;
                                }
                                // 光标在 -1 处为“技能升满”入口
                                if (skillCursor == -1) {
                                    if (!allSkillsMaxed()) {
                                        if (Flags.values[127] == 1) {
                                            setState((byte) 63);
                                            return;
                                        }
                                        showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f\uff01"});
                                        return;
                                    }
                                    showMessage(new String[]{"\u6280\u80fd\u5df2\u6ee1\u7ea7"});
                                    return;
                                }
                            }
                            return;
                        case -2:
                        case 98:
                            // Down stops at the last skill, and up stops at -1, the raise-all
                            // entry.
                            skillCursor = (byte) (skillCursor == skillCount - 1 ? skillCount - 1 : skillCursor + 1);
                            return;
                        case -1:
                        case 116:
                            skillCursor = (byte) (skillCursor == -1 ? -1 : skillCursor - 1);
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 30:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            optionMax = 2;
                            setState((byte) 52);
                            return;
                        case -4:
                        case 104:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == GameMain.party.length - 1 ? 0 : GameMain.memberIndex + 1);
                            return;
                        case -3:
                        case 102:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == 0 ? GameMain.party.length - 1 : GameMain.memberIndex - 1);
                            return;
                        case -2:
                        case 98:
                            equipSlot = (byte) (equipSlot == 4 ? 0 : equipSlot + 1);
                            return;
                        case -1:
                        case 116:
                            equipSlot = (byte) (equipSlot == 0 ? 4 : equipSlot - 1);
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 32:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 44);
                            stateAfterWait = 7;
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // System menu rows: 0 status (23), 1 equipment (30), 2 bag (24), 3
                            // recipes (49, needs flag 205), 4 enchanting (50, needs flag 206), 5
                            // the in-game menu (3).
                            switch (systemMenuCursor) {
                                case 0:
                                    setState((byte) 23);
                                    return;
                                case 1:
                                    setState((byte) 30);
                                    candidateCursor = 0;
                                    return;
                                case 2:
                                    setState((byte) 24);
                                    return;
                                case 3:
                                    if (Flags.values[205] == 1) {
                                        setState((byte) 49);
                                        return;
                                    }
                                    showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                    return;
                                case 4:
                                    if (Flags.values[206] == 1) {
                                        setState((byte) 50);
                                        selectedEquip = -1;
                                        return;
                                    }
                                    showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                    return;
                                case 5:
                                    setState((byte) 3);
                                    return;
                                default:
                                    return;
                            }
                        case -4:
                        case 104:
                            systemMenuCursor = (byte) (systemMenuCursor == 5 ? 0 : systemMenuCursor + 1);
                            return;
                        case -3:
                        case 102:
                            systemMenuCursor = (byte) (systemMenuCursor == 0 ? 5 : systemMenuCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 33:
                    switch (keyCode) {
                        case -7:
                            confirmChoice = 0;
                            setState((byte) 25);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (confirmChoice) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    setState((byte) 25);
                                    break;
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 34:
                case 36:
                case 38:
                    switch (keyCode) {
                        case -7:
                            confirmChoice = 0;
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (confirmChoice) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    setState(returnState);
                                    break;
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        case -2:
                        case 98:
                            if (screenState == 38) {
                                // Up raises the quantity and down lowers it, wrapping between 1
                                // and 9.
                                actionType = (byte) (actionType == 1 ? 9 : actionType - 1);
                            }
                            return;
                        case -1:
                        case 116:
                            if (screenState == 38) {
                                actionType = (byte) (actionType == 9 ? 1 : actionType + 1);
                            }
                            return;
                        default:
                            return;
                    }
                case 42:
                    // Any key in state 42 moves messageTick from 4 to 10. Other phases ignore
                    // keys.
                    if (messageTick == 4) {
                        messageTick = 10;
                    }
                    return;
                case 48:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 14);
                            return;
                        case -6:
                            if (GameMain.gold >= 12000) {
                                showMessage(new String[]{"\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
                                        "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01"});
                                GameMain.gold -= 12000;
                                // 复活：我方全员恢复满状态，敌方存活单位各扣除一半最大生命（至少留 1）
                                for (int i = 0; i < GameMain.battle.playerUnits.length; i++) {
                                    Fighter ally = GameMain.battle.playerUnits[i];
                                    ally.hp = ally.maxHp;
                                    ally.mp = ally.maxMp;
                                    ally.setState((byte) 0);
                                }
                                for (int i = 0; i < GameMain.battle.enemyUnits.length; i++) {
                                    Fighter enemy = GameMain.battle.enemyUnits[i];
                                    if (enemy.hp > 0) {
                                        // An enemy at 300 of 400 hp drops to 100. One at 150 of
                                        // 400 would reach -50 and is left at 1.
                                        enemy.hp = enemy.hp - enemy.maxHp / 2;
                                        if (enemy.hp <= 0) {
                                            enemy.hp = 1;
                                        }
                                    }
                                }
                                setState((byte) 19);
                                return;
                            }
                            showMessage(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                            SmsPaymentScreen.resumeSend(8);
                            return;
                        default:
                            return;
                    }
                case 49:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The list opens only when the chosen recipe list is non-null.
                            if (recipeType == 0 && GameMain.learnedRecipesA != null || recipeType == 1 && GameMain.learnedRecipesB != null) {
                                setState((byte) 54);
                                recipeCursor = 0;
                            }
                            return;
                        case -4:
                        case 104:
                            recipeType = recipeType == 1 ? 0 : 1;
                            return;
                        case -3:
                        case 102:
                            recipeType = recipeType == 0 ? 1 : 0;
                            return;
                        default:
                            return;
                    }
                case 50:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // rebuildCardIndex leaves candidates null when nothing qualifies, and
                            // then only a message is shown.
                            rebuildCardIndex();
                            if (candidates != null) {
                                setState((byte) 56);
                                candidateCursor = 0;
                                return;
                            }
                            showMessage(new String[]{"\u6ca1\u6709\u5408\u9002\u7684\u88c5\u5907\uff01"});
                            return;
                        default:
                            return;
                    }
                case 52:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 30);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (optionCursor) {
                                case 0:
                                    filterSlots(getEquipKind());
                                    candidateCursor = 0;
                                    setState((byte) 53);
                                    return;
                                case 1:
                                    unequipItem(GameMain.fighters[GameMain.party[GameMain.memberIndex]]);
                                    return;
                                case 2:
                                    setState((byte) 30);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            optionCursor = (byte) (optionCursor == optionMax ? 0 : optionCursor + 1);
                            return;
                        case -1:
                        case 116:
                            optionCursor = (byte) (optionCursor == 0 ? optionMax : optionCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 53:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 30);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The member goes back to the status screen after equipItem() whatever it
                            // did.
                            equipItem(GameMain.fighters[GameMain.party[GameMain.memberIndex]]);
                            setState((byte) 30);
                            return;
                        case -4:
                        case 104:
                            if (candidates != null) {
                                candidateCursor = (byte) (candidateCursor == candidates.length - 1 ? candidates.length - 1 : candidateCursor + 1);
                            }
                            return;
                        case -3:
                        case 102:
                            if (candidates != null) {
                                candidateCursor = (byte) (candidateCursor == 0 ? 0 : candidateCursor - 1);
                            }
                            return;
                        case -2:
                        case 98:
                            if (candidates != null) {
                                // The candidate grid is gridCols wide. Down moves one row only
                                // when that lands inside candidates.
                                candidateCursor = (byte) (candidateCursor + gridCols < candidates.length ? candidateCursor + gridCols : candidateCursor);
                            }
                            return;
                        case -1:
                        case 116:
                            if (candidates != null) {
                                // Up moves back one row of gridCols only when the cursor is not
                                // already on the first row.
                                candidateCursor = (byte) (candidateCursor / gridCols > 0 ? candidateCursor - gridCols : candidateCursor);
                            }
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 54:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 49);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The first check requires at least one craftable unit. Both
                            // quantity and maxQuantity then start at that count.
                            if (GameMain.maxCraftCount(recipeType == 0 ? GameMain.learnedRecipesA[recipeCursor] : GameMain.learnedRecipesB[recipeCursor]) > 0) {
                                quantity = GameMain.maxCraftCount(recipeType == 0 ? GameMain.learnedRecipesA[recipeCursor] : GameMain.learnedRecipesB[recipeCursor]);
                                maxQuantity = quantity;
                                setState((byte) 55);
                                return;
                            }
                            showMessage(new String[]{"\u6750\u6599\u4e0d\u8db3"});
                            return;
                        case -2:
                        case 98:
                            if (recipeType == 0 && GameMain.learnedRecipesA != null) {
                                recipeCursor = recipeCursor == GameMain.learnedRecipesA.length - 1 ? GameMain.learnedRecipesA.length - 1 : recipeCursor + 1;
                            }
                            if (recipeType == 1 && GameMain.learnedRecipesB != null) {
                                recipeCursor = recipeCursor == GameMain.learnedRecipesB.length - 1 ? GameMain.learnedRecipesB.length - 1 : recipeCursor + 1;
                            }
                            return;
                        case -1:
                        case 116:
                            recipeCursor = recipeCursor == 0 ? 0 : recipeCursor - 1;
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 55:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 54);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            craftSelected();
                            return;
                        case -4:
                        case 104:
                            // The amount cycles 1..maxQuantity. With maxQuantity 3, 3 goes to 1 and 1
                            // goes back to 3.
                            quantity = (byte) (quantity == maxQuantity ? 1 : quantity + 1);
                            return;
                        case -3:
                        case 102:
                            quantity = (byte) (quantity == 1 ? maxQuantity : quantity - 1);
                            return;
                        default:
                            return;
                    }
                case 56:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 50);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The chosen candidate's bag row becomes the equipment to enchant,
                            // starting at socket 0.
                            selectedEquip = candidateIds[candidateCursor];
                            setState((byte) 57);
                            enchantSlot = 0;
                            return;
                        case -4:
                        case 104:
                            // candidates is non-null here, because state 50 enters 56 only after a
                            // rebuild that produced candidates.
                            candidateCursor = (byte) (candidateCursor == candidates.length - 1 ? candidates.length - 1 : candidateCursor + 1);
                            return;
                        case -3:
                        case 102:
                            candidateCursor = (byte) (candidateCursor == 0 ? 0 : candidateCursor - 1);
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 57:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 50);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            rebuildStoneIndex();
                            if (candidates != null) {
                                setState((byte) 58);
                                candidateCursor = 0;
                                return;
                            }
                            showMessage(new String[]{"\u6ca1\u6709\u9644\u5370\u9053\u5177\uff01"});
                            return;
                        case -4:
                        case 104:
                            // Right moves to the next socket only if that socket exists (its
                            // column is not -1), up to socket 2.
                            if (enchantSlot < 2 && GameMain.equipBag[selectedEquip][(enchantSlot + 1) * 2 + 6] != -1) {
                                enchantSlot++;
                            }
                            return;
                        case -3:
                        case 102:
                            enchantSlot = (byte) (enchantSlot == 0 ? 0 : enchantSlot - 1);
                            return;
                        default:
                            return;
                    }
                case 58:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 57);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 59);
                            return;
                        case -4:
                        case 104:
                            candidateCursor = (byte) (candidateCursor == candidates.length - 1 ? candidates.length - 1 : candidateCursor + 1);
                            return;
                        case -3:
                        case 102:
                            candidateCursor = (byte) (candidateCursor == 0 ? 0 : candidateCursor - 1);
                            return;
                        case 109:
                            pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                            return;
                        default:
                            return;
                    }
                case 59:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 58);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            applySeal();
                            return;
                        default:
                            return;
                    }
                case 60:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 103:
                            // A confirm counts only once the marker is more than 15 steps past
                            // startCell, and only the first such press counts. It sets stopStep
                            // randomRange(5, 30) steps ahead of markerStep. Later presses
                            // are ignored while stopPressed stays true.
                            if (!stopPressed && this.markerStep - startCell > 15) {
                                stopPressed = true;
                                stopStep = markerStep + GameMain.randomRange(5, 30);
                            }
                            return;
                        default:
                            return;
                    }
                case 62:
                    break;
                case 63:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 29);
                            break;
                        case -6:
                            if (GameMain.gold >= 20000) {
                                GameMain.gold -= 20000;
                                loadGroupData();
                                setState((byte) 29);
                                showMessage(new String[]{"\u5f53\u524d\u89d2\u8272\u6240\u6709\u6280\u80fd",
                                        "\u5df2\u5347\u81f3\u6ee1\u7ea7!"});
                                break;
                            }
                            SmsPaymentScreen.resumeSend(8);
                            break;
                        default:
                            break;
                    }
                    break;
                case 65:
                    switch (keyCode) {
                        case -7:
                            if (confirmed) {
                                confirmed = false;
                                return;
                            }
                            // Back first closes an open quest detail. From the list it returns to
                            // the map when the quest screen came through the wait screen 44, and
                            // to returnState otherwise.
                            if (returnState == 44) {
                                setState((byte) 7);
                                return;
                            }
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // A quest with nonzero status opens its detail view. Status 0 shows a
                            // message, and only when pageIndex is 1.
                            if (questStatus(questIndex) != 0) {
                                confirmed = true;
                                return;
                            }
                            if (pageIndex == 1) {
                                showMessage(new String[]{"\u8be5\u4efb\u52a1\u6682\u672a\u63a5\u53d7"});
                            }
                            return;
                        case -4:
                        case 104:
                            // Left and right both toggle pageIndex between 0 and 1, and are locked
                            // while a detail view is open.
                            if (!confirmed) {
                                pageIndex = pageIndex == 0 ? 1 : 0;
                            }
                            return;
                        case -3:
                        case 102:
                            if (!confirmed) {
                                pageIndex = pageIndex == 0 ? 1 : 0;
                            }
                            return;
                        case -2:
                        case 98:
                            if (!confirmed) {
                                // The 17 side quests 0..16 wrap.
                                questIndex = questIndex == 16 ? (byte) 0 : (byte) (questIndex + 1);
                            }
                            return;
                        case -1:
                        case 116:
                            if (!confirmed) {
                                questIndex = questIndex == 0 ? (byte) 16 : (byte) (questIndex - 1);
                            }
                            return;
                        default:
                            return;
                    }
                case 99:
                    switch (keyCode) {
                        case -7:
                            if (GameMain.inBattle) {
                                setState((byte) 19);
                                return;
                            }
                            setState((byte) 7);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            if (shopItemIds[animFrame] == 6) {
                                for (int i = 0; i < GameMain.party.length; i++) {
                                    // A member within 5 levels of Fighter.DEFAULT_HEIGHT opens payment 1
                                    // while SmsPaymentScreen.limitsOfPointCode[1] is nonzero.
                                    if (GameMain.fighters[GameMain.party[i]].level + 5 > Fighter.DEFAULT_HEIGHT && SmsPaymentScreen.limitsOfPointCode[1] != 0) {
                                        SmsPaymentScreen.resumeSend(1);
                                    } else if (!allUnitsFull()) {
                                        // Otherwise code 6 is sent while allUnitsFull is false.
                                        SmsPaymentScreen.resumeSend(6);
                                    } else {
                                        showMessage(new String[]{"\u5168\u5458\u7b49\u7ea7\u5df2\u6ee1"});
                                    }
                                }
                                return;
                            }
                            SmsPaymentScreen.resumeSend(shopItemIds[animFrame]);
                            return;
                        case -2:
                        case 98:
                            // The shop cursor wraps over classCount entries.
                            animFrame = animFrame == classCount - 1 ? 0 : animFrame + 1;
                            return;
                        case -1:
                        case 116:
                            animFrame = animFrame == 0 ? classCount - 1 : animFrame - 1;
                            return;
                        default:
                            return;
                    }
                case 100:
                    paymentScreen.handleKey(keyCode);
                    return;
                case 115:
                    switch (keyCode) {
                        case -7:
                            // releaseIcons runs before the return to the title menu.
                            releaseIcons();
                            setState((byte) 2);
                            return;
                        case -6:
                            GameMIDlet.instance.downloadApp(animFrame);
                            return;
                        case -4:
                        case 104:
                            // Each move resets adFrame. The cursor wraps over
                            // gameNames.length.
                            adFrame = 0;
                            animFrame = animFrame == gameNames.length - 1 ? 0 : animFrame + 1;
                            return;
                        case -3:
                        case 102:
                            adFrame = 0;
                            animFrame = animFrame == 0 ? gameNames.length - 1 : animFrame - 1;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
            // 状态 62、63 处理完后到这里：返回键回到物品栏
            switch (keyCode) {
                case -11:
                case -7:
                    setState((byte) 25);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Any release clears every held flag and fireKey, whichever key it was. On the map the key is
     * also passed to game.onCharKey.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        fireKey = false;
        switch (screenState) {
        case 7:
            game.onCharKey(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * State 18: frame 1 frees the world (in compact mode) or the unused tiles, and after 10 frames
     * the title menu returns.
     */
    private void drawReturningPrompt(int xOf, int yOf) {
        drawFrame(0, 1);
        int margin = 90;
        int top = 108;
        drawFramePanel((short)262, buttonRects, xOf + margin, yOf + top, 140, 24, 15062383, 1, false);
        ResourceGraphics.queueText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", xOf + margin + 70, yOf + top + 12, 33, 7208956, 2);
        if (animFrame == 1) {
            if (MapView.compactMode) {
                game.clearWorld();
            } else {
                ResourceGraphics.releaseUnusedTiles(new int[0]);
            }
        }
        animFrame++;
        if (animFrame > 10) {
            setState((byte)2);
        }
    }

    /**
     * This overlays messages without changing state. drawMessages clears messageOpen when the slide
     * finishes.
     */
    public static void showMessage(String[] text) {
        messageTick = 0;
        messages = text;
        messageOpen = true;
    }

    /**
     * Unlike showMessage, this enters state 42, which holds the box until a key is pressed.
     */
    public static void queueMessage(String[] text) {
        messageTick = 0;
        messages = text;
        setState((byte)42);
    }

    /**
     * The box slides in from the right over ticks 0-2 (160, 80, 40 pixels), rests for ticks 3-11
     * and slides out to the left over ticks 12-15. In state 42 the tick stops at 4 until
     * keyPressed moves it to 10. At 15 the overlay closes, and state 42 returns to the battle or
     * the map.
     */
    public void drawMessages() {
        if (messages == null) {
            return;
        }
        int lineCount = messages.length;
        int boxHeight = 4 + 20 * lineCount;
        int[] shift = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        drawFramePanel((short)262, buttonRects, MapView.camX + shift[Math.min(messageTick, 15)], MapView.camY + 120 - boxHeight / 2, 320, boxHeight, 15062383, 9999, false);
        for (int i = 0; i < lineCount; i++) {
            ResourceGraphics.queueText((byte)4, messages[i], MapView.camX + 160 + shift[Math.min(messageTick, 15)], MapView.camY + 120 - boxHeight / 2 + 12 + i * 20, 33, 7208956, 9999);
        }
        if (screenState == 42) {
            if (messageTick < 4 || messageTick > 4) {
                messageTick++;
            }
        } else {
            messageTick++;
        }
        if (messageTick >= 15) {
            messageTick = 0;
            messageOpen = false;
            if (screenState == 42) {
                setState(GameMain.inBattle ? (byte)19 : (byte)7);
            }
        }
    }

    /**
     * Sorts the queue by layer, draws each entry and empties the queue for the next frame.
     */
    private void drawSortedSprites(Graphics g) {
        sortSpriteOrder();
        spriteCount = ResourceGraphics.queueCount;
        for (int i = 0; i < ResourceGraphics.queueCount; i++) {
            ResourceGraphics.drawQueuedEntry(g, ResourceGraphics.queueSlots[i]);
        }
        ResourceGraphics.queueCount = 0;
    }

    // Insertion sort of the queued slots by their layer
    private void sortSpriteOrder() {
        // Insertion sort that moves an entry only past strictly higher layers. Entries on the same
        // layer keep their queue order, so a later-queued one draws on top.
        int i = 0;
        for (int j = 1; j < ResourceGraphics.queueCount; j++) {
            if (ResourceGraphics.layer[ResourceGraphics.queueSlots[j]] >= ResourceGraphics.layer[ResourceGraphics.queueSlots[j - 1]]) {
                continue;
            }
            i = ResourceGraphics.queueSlots[j];
            int k = j - 1;
            do {
                ResourceGraphics.queueSlots[k + 1] = ResourceGraphics.queueSlots[k];
            } while (--k >= 0 && ResourceGraphics.layer[i] < ResourceGraphics.layer[ResourceGraphics.queueSlots[k]]);
            ResourceGraphics.queueSlots[k + 1] = i;
        }
    }

    public void showNotify() {
        // The screen remembers the interrupted state and switches to state 9. States 9 and 100 are
        // excluded so pausedState is not overwritten with 9 and state 100 keeps its place.
        if (screenState > 0 && screenState != 9 && screenState != 100) {
            pausedState = screenState;
            screenState = 9;
        }
        if (screenState == 100) {
            MusicPlayer musicPlayer = menu;
            musicPlayer.resume();
        }
        repaint();
    }

    /**
     * Called when the canvas is hidden; the background music stops.
     */
    public void hideNotify() {
        menu.stop();
        repaint();
    }

    void drawTicker(int x, int y, int w, int stepTicks, String message) {
        tickerPos = drawScrollingText(x, y, w, stepTicks, message, tickerPos);
    }

    static int drawScrollingText(int x, int y, int w, int stepTicks, String message, int pos) {
        // Example: a 3-character message with w 5 runs pos through 0..7. At pos 2, characters 0
        // and 1 sit in the last two of the five cells.
        int i = 0;
        int textLength = message.length();
        if (pos >= textLength + w) {
            pos = 0;
        }
        char[] buffer = new char[textLength];
        buffer = message.toCharArray();
        // This draws the window of w characters that ends at pos, 18 px per character. As pos runs
        // from 0 to textLength+w-1, the text enters from the right and has fully left before it wraps.
        for (i = pos - w; i < pos; i++) {
            if (i >= 0 && i < textLength) {
                ResourceGraphics.queueText((byte)4, new String(new char[] {buffer[i]}), x + (i - pos + w) * 18, y + fontHeight / 2, 36, 16777215, 9550);
            }
        }
        // The text advances one step every stepTicks blink ticks. stepTicks must not be 0, or the modulo throws
        // ArithmeticException.
        if (blinkTick % stepTicks == 0) {
            pos++;
            if (pos >= textLength + w) {
                pos = 0;
            }
        }
        return pos;
    }

    /**
     * Fills the inside 3 pixels in from the edge, tiles the edges and places the mirrored corners
     * last. Edge tile count is size / tile - 2, plus one if there is a remainder: width 168 with
     * 16-pixel tiles gives 8 + 1 = 9.
     */
    public void drawFramePanel(short image, byte[][] frame, int x, int y, int w, int h, int color, int depth, boolean resetTimer) {

        ResourceGraphics.queueRoundRect((byte)1, x + 3, y + 3, w - 6, h - 6, true, 20, 2558464, depth);
        byte cols = (byte)(w / frame[0][2] - 2);
        byte rows = (byte)(h / frame[0][3] - 2);
        if (w % frame[0][2] != 0) {
            cols += 1;
        }
        if (h % frame[0][3] != 0) {
            rows += 1;
        }
        for (int i = 0; i < cols; i++) {
            ResourceGraphics.queueImageBytes(image, x + frame[0][2] + i * frame[0][2], y, frame[2], 20, (byte)0, depth);
            ResourceGraphics.queueImageBytes(image, x + frame[0][2] + i * frame[0][2], y + h - frame[0][3], frame[2], 20, (byte)2, depth);
        }
        for (int i = 0; i < rows; i++) {
            ResourceGraphics.queueImageBytes(image, x, y + frame[0][3] + i * frame[0][3], frame[1], 20, (byte)0, depth);
            ResourceGraphics.queueImageBytes(image, x + w - frame[0][2], y + frame[0][3] + i * frame[0][3], frame[1], 20, (byte)1, depth);
        }
        ResourceGraphics.queueImageBytes(image, x, y, frame[0], 20, (byte)0, depth);
        ResourceGraphics.queueImageBytes(image, x + w - frame[0][2], y, frame[0], 20, (byte)1, depth);
        ResourceGraphics.queueImageBytes(image, x, y + h - frame[0][3], frame[0], 20, (byte)2, depth);
        ResourceGraphics.queueImageBytes(image, x + w - frame[0][2], y + h - frame[0][3], frame[0], 20, (byte)3, depth);
    }

    /**
     * Base panel for the recipe screens (image 171) with the system menu header.
     */
    void drawItemPanel(int xOf, int yOf, int layer) {
        drawFrame(0, layer);
        drawEquipSlot(xOf, yOf, layer);
        ResourceGraphics.queueImage(171, xOf, yOf + 21, 20, (byte)0, layer);
        drawNavButtons(2, 1, true);
    }

    /**
     * State 49: recipe type tabs with the cursor 42 pixels per tab, plus the learned list.
     */
    void drawTabPanel2(int xOf, int yOf, int layer) {
        drawItemPanel(xOf + panelX, yOf + panelY, layer);
        drawIcon(xOf + panelX + 105 + recipeType * 42, yOf + panelY + 38, 1, layer);
        drawItemRow(xOf + panelX + 7, yOf + panelY + 43, recipeType == 0 ? GameMain.learnedRecipesA : GameMain.learnedRecipesB, layer);
    }

    /**
     * States 54 and 55: the recipe list with its requirements, the cursor on row recipeCursor % 4
     * (25 pixels per row), the recipe text and a scroll marker over 97 pixels. Nothing beyond the
     * list is drawn while the chosen list is null.
     */
    void drawDetailPanel(int xOf, int yOf, int layer) {
        drawItemPanel(xOf + panelX, yOf + panelY, layer);
        drawIcon(xOf + panelX + 105 + recipeType * 42, yOf + panelY + 38, 1, layer);
        drawItemRow(xOf + panelX + 7, yOf + panelY + 43, recipeType == 0 ? GameMain.learnedRecipesA : GameMain.learnedRecipesB, layer);
        int rows = 4;
        if ((recipeType == 0 && GameMain.learnedRecipesA != null)
                || (recipeType == 1 && GameMain.learnedRecipesB != null)) {
            drawOptionList(xOf + panelX + 82, yOf + panelY + 72, recipeType == 0 ? GameMain.learnedRecipesA[recipeCursor] : GameMain.learnedRecipesB[recipeCursor], layer);
            drawIcon(xOf + panelX + 42, yOf + panelY + 43 + recipeCursor % rows * 25, 1, layer);
            drawRecipeList(xOf + panelX + 9, yOf + panelY + 152, recipeType == 0 ? GameMain.learnedRecipesA[recipeCursor] : GameMain.learnedRecipesB[recipeCursor], layer);
            drawDistributedMarker(xOf + panelX + 71, yOf + panelY + 32, recipeCursor, recipeType == 0 ? GameMain.learnedRecipesA.length : GameMain.learnedRecipesB.length, 97, layer);
        }
    }

    /**
     * Quantity popup for state 55; two-digit amounts move 6 pixels right.
     */
    void drawQuantityDialog(int xOf, int yOf, int layer) {
        int boxX = 96;
        int boxY = 88;
        drawFramePanel((short)262, buttonRects, MapView.camX + boxX, MapView.camY + boxY, 128, 64, 15062383, layer, false);
        ResourceGraphics.queueText((byte)4, "\u8bf7\u9009\u62e9\u6570\u91cf", xOf + boxX + 64, yOf + boxY + 14, 33, 16777215, layer);
        ResourceGraphics.drawNumber(quantity, 191, 0, xOf + boxX + (quantity > 9 ? 66 : 60), yOf + boxY + 40, 13, 14, 1, 1, layer);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 2, yOf + boxY + 62, 0, 0, 41, 19, 36, (byte)0, layer);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 85, yOf + boxY + 62, 0, 19, 41, 19, 36, (byte)0, layer);
        drawScrollArrow(xOf + boxX + 64 - 30, yOf + boxY + 33, 3, layer);
        drawScrollArrow(xOf + boxX + 64 + 30, yOf + boxY + 33, 1, layer);
    }

    /**
     * Consumes ingredients for quantity crafts and adds quantity of the product. ingredients holds
     * {kind, amount} pairs, so {5, 2} with quantity 3 removes 6 of material 5. The check in state
     * 54 made sure enough was on hand.
     */
    void craftSelected() {
        Formula entry = GameMain.formulas[recipeType == 0 ? GameMain.learnedRecipesA[recipeCursor] : GameMain.learnedRecipesB[recipeCursor]];
        for (int i = 0; i < entry.ingredients.length; i += 2) {
            // 99 marks a gold cost instead of a material
            if (entry.ingredients[i] == 99) {
                GameMain.gold -= 300 * quantity;
                continue;
            }
            byte row = GameMain.findRowByKind(GameMain.materialBag, entry.ingredients[i]);
            game.consumeFromBag(GameMain.materialBag, row, entry.ingredients[i + 1] * quantity, (byte)0, false);
        }
        // A resultItem of 99 means the formula needs no catalyst.
        if (entry.resultItem != 99) {
            // The catalyst comes from itemBag, resultCount per craft.
            byte row = GameMain.findRowByKind(GameMain.itemBag, entry.resultItem);
            game.consumeFromBag(GameMain.itemBag, row, entry.resultCount * quantity, (byte)0, false);
        }
        // The product row is {quantity, type 1, entry.type}, so entry.type is an item id.
        GameMain.addToBag(new byte[] {quantity, 1, entry.type}, GameMain.itemBag);
        showMessage(new String[] {"\u5f97\u5230" + GameMain.items[entry.type].displayName + "X" + quantity});
        setState((byte)54);
    }

    /**
     * Recipe text at 8 characters per line and 2 lines per page, wrapping pageIndex as drawDetail
     * does.
     */
    void drawRecipeList(int xOf, int yOf, byte formulaId, int layer) {
        itemsPerPage = 2;
        String[] lines = splitText(new String("\u914d\u5236" + GameMain.formulas[formulaId].name + "," + GameMain.items[GameMain.formulas[formulaId].type].description), 8);
        pageCount = (lines.length - 1) / itemsPerPage + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (byte)((pageIndex + pageCount) % pageCount);
        }
        int start = pageIndex * itemsPerPage;
        for (int i = 0; i < itemsPerPage && start + i < lines.length; i++) {
            ResourceGraphics.queueText((byte)4, lines[start + i], xOf, yOf + fontHeight / 2 + i * 20, 36, 16777215, layer);
        }
        if (pageCount > 1) {
            drawPageArrow(1, xOf + 150, yOf + 30, layer);
        }
    }

    void drawItemRow(int xOf, int yOf, byte[] recipes, int layer) {
        if (recipes == null) {
            return;
        }
        int rows = 4;
        // This shows the block of 4 rows that contains recipeCursor. For example, recipeCursor 6 shows
        // rows 4 to 7.
        for (int i = recipeCursor / rows * rows; i < Math.min(recipes.length, recipeCursor / rows * rows + rows); i++) {
            ResourceGraphics.queueText((byte)4, GameMain.formulas[recipes[i]].name, xOf, yOf + fontHeight / 2 + (i - recipeCursor / rows * rows) * 25, 36, 16777215, layer);
        }
    }

    /**
     * game.buildFormulaRequirements fills requirementLines and requirementKinds for this formula.
     * Lines are 25 pixels apart and coloured black or red by kind.
     */
    void drawOptionList(int xOf, int yOf, int formulaId, int layer) {
        int[] rowColors = {0, 16711680};
        game.buildFormulaRequirements(formulaId);
        for (int i = 0; i < GameMain.requirementLines.length; i++) {
            // requirementKinds entries index rowColors, so only the values 0 and 1 are valid.
            ResourceGraphics.queueText((byte)4, GameMain.requirementLines[i], xOf, yOf + fontHeight / 2 + i * 25, 36, rowColors[GameMain.requirementKinds[i]], layer);
        }
    }

    /**
     * Enchant screens: shows the selected equipment's icon and its sockets at three fixed
     * positions. Sockets with id -1 are skipped, and empty ones (0) use the other frame.
     */
    void drawCardFrame(int xOf, int yOf, int layer) {
        drawFrame(0, layer);
        short[][] cardPositions = {{30, 89, 146}, {66, 40, 66}};
        drawEquipSlot(xOf, yOf, layer);
        ResourceGraphics.queueImage(169, xOf, yOf + 21, 20, (byte)0, layer);
        if (selectedEquip != -1) {
            ResourceGraphics.queueImageRegion(157, xOf + 81, yOf + 82, GameMain.equipments[GameMain.equipBag[selectedEquip][2]].iconIndex * 16, 0, 16, 16, 36, (byte)0, layer);
            for (int i = 6; i < GameMain.equipBag[selectedEquip].length; i += 2) {
                if (GameMain.equipBag[selectedEquip][i] == -1) {
                    continue;
                }
                ResourceGraphics.queueImageRegion(62, xOf + cardPositions[0][(i - 6) / 2] - 11, yOf + cardPositions[1][(i - 6) / 2] + 11, GameMain.equipBag[selectedEquip][i] == 0 ? 23 : 0, 110, 22, 22, 36, (byte)0, layer);
            }
        }
        drawNavButtons(0, 1, true);
    }

    /**
     * candidates and candidateIds are built as parallel arrays. Rows with a count of 0 and equipment
     * whose first slot is -1 are left out.
     */
    void rebuildCardIndex() {
        candidates = null;
        candidateIds = null;
        for (int i = 0; i < GameMain.equipBag.length; i++) {
            if (GameMain.equipBag[i][0] == 0) {
                continue;
            }
            if (GameMain.equipBag[i][6] == -1) {
                continue;
            }
            candidates = GameMain.appendRow(candidates, GameMain.equipBag[i]);
            candidateIds = GameMain.appendByte(candidateIds, (byte)i);
        }
    }

    /**
     * Only itemBag rows holding items of type 8 are listed as candidates.
     */
    void rebuildStoneIndex() {
        candidates = null;
        candidateIds = null;
        for (int i = 0; i < GameMain.itemBag.length; i++) {
            if (GameMain.itemBag[i][0] == 0) {
                continue;
            }
            if (GameMain.items[GameMain.itemBag[i][2]].effectType != 8) {
                continue;
            }
            candidates = GameMain.appendRow(candidates, GameMain.itemBag[i]);
            candidateIds = GameMain.appendByte(candidateIds, (byte)i);
        }
    }

    void drawCardWithIcon(int xOf, int yOf, int layer) {
        drawCardFrame(xOf + panelX, yOf + panelY, layer);
        drawIcon(xOf + panelX + 89, yOf + panelY + 74, 1, layer);
    }

    void drawCardSlots(int xOf, int yOf, int layer) {
        drawCardFrame(xOf + panelX, yOf + panelY, layer);
        drawSealSlots(xOf + panelX, yOf + panelY, layer);
        drawDetail(xOf + panelX + 10, yOf + panelY + 122, candidates[candidateCursor], layer);
    }

    void drawCardStats(int xOf, int yOf, int layer) {
        drawCardFrame(xOf + panelX, yOf + panelY, layer);
        // Enchant slots sit at equipBag indices 6, 8 and 10 with their counts at 7, 9 and 11, so
        // enchantSlot must be 0 to 2.
        byte value = GameMain.equipBag[selectedEquip][enchantSlot * 2 + 7];
        byte magicId = GameMain.equipBag[selectedEquip][enchantSlot * 2 + 6];
        // Socket id 0 shows 空. Any other id shows that item's name, the count, and the stat it
        // adds, which is statValue times count: 5 per stone with 3 stones shows +15.
        ResourceGraphics.queueText((byte)4, new StringBuffer().append("[").append(magicId == 0 ? "\u7a7a" : GameMain.items[magicId].displayName).append("]").toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2, 36, 16771963, layer);
        if (GameMain.equipBag[selectedEquip][enchantSlot * 2 + 6] != 0) {
            ResourceGraphics.queueText((byte)4, new StringBuffer().append("\u6570\u91cf\uff1a").append(value).toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2 + 20, 36, 10449204, layer);
            String[] attrLabels = { "", "\u751f\u547d", "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u53cd\u51fb", "\u8fde\u51fb", "\u7206\u51fb", "\u53cd\u5f39", "\u5438\u8840", "\u4e2d\u6bd2", "\u6bd2\u6297", "\u660f\u6297" };
            ResourceGraphics.queueText((byte)4, new StringBuffer().append(attrLabels[GameMain.items[magicId].statKind]).append("+").append(GameMain.items[magicId].statValue * value).toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2 + 20 * 2, 36, 10449204, layer);
        }
        short[][] offsets = { { 30, 89, 146 }, { 66, 40, 66 } };
        drawIcon(xOf + panelX + offsets[0][enchantSlot], yOf + panelY + offsets[1][enchantSlot], 1, layer);
    }

    void drawCardPreview(int xOf, int yOf, int layer) {
        drawCardFrame(xOf + panelX, yOf + panelY, layer);
        drawSealSlots(xOf + panelX, yOf + panelY, layer);
        drawDetail(xOf + panelX + 10, yOf + panelY + 122, candidates[candidateCursor], layer);
    }

    /**
     * State 59, the confirmation over the preview. A second line names the item that will be
     * replaced when the socket holds a different one.
     */
    void drawSealDialog(int xOf, int yOf, int layer) {
        drawCardPreview(xOf, yOf, layer);
        int boxX = 96;
        int boxY = 88;
        drawFramePanel((short)262, buttonRects, MapView.camX + boxX, MapView.camY + boxY, 128, 64, 15062383, layer, false);
        String[] lines = null;
        if (isSameSeal()) {
            lines = new String[] {"\u9644\u5370\uff1a" + GameMain.items[candidates[candidateCursor][2]].displayName };
        } else {
            lines = new String[] {"\u9644\u5370\uff1a" + GameMain.items[candidates[candidateCursor][2]].displayName,
                    "\u4f1a\u66ff\u6362" + GameMain.items[GameMain.equipBag[selectedEquip][enchantSlot * 2 + 6]].displayName };
        }
        for (int i = 0; i < lines.length; i++) {
            ResourceGraphics.queueText((byte)4, lines[i], xOf + boxX + 64, yOf + boxY + 14 + i * 20, 33, 16777215, layer);
        }
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 2, yOf + boxY + 62, 0, 0, 41, 19, 36, (byte)0, layer);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 85, yOf + boxY + 62, 0, 19, 41, 19, 36, (byte)0, layer);
    }

    /**
     * True when the socket is empty or already holds the chosen item; applySeal then stacks
     * instead of replacing.
     */
    boolean isSameSeal() {
        byte current = GameMain.equipBag[selectedEquip][enchantSlot * 2 + 6];
        byte chosen = candidates[candidateCursor][2];
        if (current == 0 || current == chosen) {
            return true;
        }
        return false;
    }

    /**
     * The same item adds one to the socket count, and a different item resets it to 1. The
     * replaced stones are dropped, and nothing goes back to a bag here.
     */
    void applySeal() {
        byte magicId = candidates[candidateCursor][2];
        if (isSameSeal()) {
            GameMain.equipBag[selectedEquip][enchantSlot * 2 + 7] += 1;
        } else {
            GameMain.equipBag[selectedEquip][enchantSlot * 2 + 7] = 1;
        }
        GameMain.equipBag[selectedEquip][enchantSlot * 2 + 6] = magicId;
        // candidateIds maps each candidate back to its itemBag row. Both arrays must be rebuilt
        // after consuming, since rows may have changed.
        game.consumeFromBag(GameMain.itemBag, candidateIds[candidateCursor], 1, (byte)0, false);
        // Returns to socket selection, where the next confirm rebuilds the stone list.
        setState((byte)57);
    }

    void drawSealSlots(int xOf, int yOf, int layer) {
        int cellsPerRow = 6;
        // This shows the block of 6 candidates that contains candidateCursor, spaced 22 px apart.
        for (int i = candidateCursor / cellsPerRow * cellsPerRow;
             i < Math.min(candidates.length, candidateCursor / cellsPerRow * cellsPerRow + cellsPerRow);
             i++) {
            byte count = candidates[i][0];
            byte kind = candidates[i][1];
            byte id = candidates[i][2];
            byte icon = 0;
            if (kind == 0) {
                icon = GameMain.equipments[id].iconIndex;
            } else if (kind == 1) {
                icon = GameMain.items[id].iconIndex;
            }
            ResourceGraphics.queueImageRegion(157, xOf + 25 + (i - candidateCursor / cellsPerRow * cellsPerRow) * 22, yOf + 96, icon * 16, 0, 16, 16, 20, (byte)0, layer);
            if (count > 1) {
                ResourceGraphics.drawNumber(count, 270, 0, xOf + 35 + (i - candidateCursor / cellsPerRow * cellsPerRow) * 22, yOf + 112, 6, 7, 1, 1, layer);
            }
            if (candidateCursor / cellsPerRow * cellsPerRow != 0) {
                drawScrollArrow(xOf + 14, yOf + 104, 3, layer);
            }
            if (candidates.length > candidateCursor / cellsPerRow * cellsPerRow + cellsPerRow) {
                drawScrollArrow(xOf + 162, yOf + 104, 1, layer);
            }
            drawIcon(xOf + 33 + candidateCursor % cellsPerRow * 22, yOf + 104, 1, layer);
        }
    }

	/**
	 * Status of side quest index: 0 not taken, 1 in progress, 2 done, matching the grey, red and
	 * green in drawPanel. Quests 9-14 and 16 read flag + 1, so those flags must stay within -1..1
	 * for the status to index the three colours. Quests 7 and 8 give 0 when none of their cases
	 * match.
	 */
	int questStatus(int index) {
		switch (index) {

		case 0:
			return Flags.values[10];
		case 1:
			return Flags.values[8];
		case 2:
			return Flags.values[112];
		case 3:
			return Flags.values[213];
            case 4:
			return Flags.values[214];
            case 5:
			return Flags.values[215];			
		case 6:
			return Flags.values[110];
		case 7:
			if (Flags.values[99] == 3)
				return 2;
			if (Flags.values[98] == 0)
				return 0;
			if (Flags.values[98] == 1)
				return 1;
			break;
		case 8:
			if (Flags.values[81] == 0)
				return 1;
			if (Flags.values[81] == 2)
				return 2;
			break;
		case 9:
			return Flags.values[118] + 1;
		case 10:
			return Flags.values[114] + 1;
		case 11:
			return Flags.values[115] + 1;
		case 12:
			return Flags.values[116] + 1;
		case 13:
			return Flags.values[117] + 1;
		case 14:
			return Flags.values[210] + 1;
		case 15:
			if (Flags.values[211]<4)return 1;
			else return 2;
		case 16:
			return Flags.values[109] + 1;
		default:
			break;
		}
		return 0;
	}
		
    /**
     * State 65, the quest screen. pageIndex 0 shows the main quest text, 9 lines per page, and
     * only the first page because pageIndex is the tab. pageIndex 1 shows the side quests in
     * windows of 5, or the detail text while confirmed is set.
     */
    void drawPanel(int x, int y) {
		int rowsPerPage = 0, layer = 1, startIndex;
		String lines[];
		String questNames[]={ 
		"拯救小鸡", "美容养颜", "罢工的小鸡", "窃听风云", "鸡与酒的交易", "柳暗花明", "笑断肠", "迷路的小杰",
		"将军令碎片一","将军令碎片二","将军令碎片三","将军令碎片四","将军令碎片五","将军令碎片六",
        "感天动地", "战无不胜", "失落的神器"};
		pageCount = 2;
		drawBackground(layer);
		drawFramePanel((short) 263, buttonRects, x + 160 - 60, y + panelY - 5, 120, 32, 0xE5D56F, layer, false);
		// The tab image shows the 32-pixel half that matches the current tab.
		ResourceGraphics.queueImageRegion(256, x + 160 - 16, y + panelY + 18, pageIndex == 0 ? 0 : 32, 0, 32, 17, 36, (byte) 0, 1);
		if (pageIndex == 1) {
			rowsPerPage = 5;
			int[] colors = new int[] { 0x7D7D7D, 0xFF0000, 0x00FF00 };
			if (confirmed) {
				lines = splitText(FighterData.sideQuestText[questIndex], 8);
				for (int k = 0; k < lines.length; k++)
					ResourceGraphics.queueText((byte) 4, lines[k], x + panelX + 15, y + panelY + 65 + k * 22 + (fontHeight / 2), 36, 0xFFFFC5, 1);
				ResourceGraphics.queueText((byte) 4, questStatus(questIndex) == 1 ? "【未完成】" : "【已完成】", x + panelX + 15, y + panelY + 45, 36, questStatus(questIndex) == 1 ? colors[1] : colors[2], 1);
			} else {
				// The list is shown in windows of 5. For example, questIndex 7 gives startIndex
				// 5, with the highlight on row 2.
				startIndex = ((questIndex >= rowsPerPage) ? (questIndex / rowsPerPage) * rowsPerPage : 0);
				drawBorder(x + panelX + 15, y + panelY + 25 + (questIndex - startIndex) * 22 + (fontHeight / 2), 135, 25, layer, layer, 0x270A00, false);
				ResourceGraphics.queueRoundRect((byte) layer, x + panelX + 155, y + panelY + 35, 3, 140, true, 20, 0x959595, 1);
				drawDistributedMarker(x + panelX + 155, y + panelY + 35, questIndex, questNames.length, 140, layer);
				int row = 0;
				for (int k = startIndex; k < questNames.length && k < startIndex + rowsPerPage; k++) {
					ResourceGraphics.queueText((byte) 4, questNames[k], x + panelX + 30, y + panelY + 45 + row * 22 + (fontHeight / 2), 36, colors[questStatus(k)], 1);
					row++;
				}
				drawIcon(x + panelX + 20, y + panelY + 45 + (questIndex - startIndex) * 22, layer, layer);
			}
		} else {
			// mainQuestIndex is 1-based, so mainQuestIndex 1 reads mainQuestText[0]. Text is shown 9 lines per
			// page.
			lines = splitText(FighterData.mainQuestText[mainQuestIndex - 1], 8);
			rowsPerPage = 9;
			startIndex = pageIndex * rowsPerPage;
			for (int k = 0; k < rowsPerPage; k++) {
				if (startIndex + k >= lines.length)
					break;
				ResourceGraphics.queueText((byte) 4, lines[startIndex + k], x + panelX + 15, y + panelY + 45 + k * 22 + (fontHeight / 2), 36, 0xFFFFC5, 1);
			}
		}
		drawScrollArrow(x + panelX + 58, y + panelY + 10, 3, layer);
		drawScrollArrow(x + panelX + 117, y + panelY + 10, 1, layer);
		drawNavButtons(-1, layer, false);
	}
	
	public void deleteSaveData() {
		try {
			// Deletes the whole store, including the SmsPaymentScreen.limitsOfPointCode record.
			RecordStore.deleteRecordStore("sg_tmq");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the store if it does not exist. On failure the exception is printed and recordStore
	 * keeps whatever it held before.
	 */
	private static void openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("sg_tmq", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initSaveData() {
		openRecordStore();
		try {
			// On a fresh store the three adds get IDs 1, 2 and 3. Records 1 and 2 are 4-byte
			// placeholders, and record 3 holds SmsPaymentScreen.limitsOfPointCode.
			if (recordStore.getNumRecords() < 1) {
				byte[] temp = new byte[] { 0, 0, 0, 0 };
				recordStore.addRecord(temp, 0, temp.length);
				recordStore.addRecord(temp, 0, temp.length);
				recordStore.addRecord(SmsPaymentScreen.limitsOfPointCode, 0, SmsPaymentScreen.limitsOfPointCode.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception localRecordStoreException) {
		}
	}

	public void readSaveData() {
		openRecordStore();
		try {
			// Record 3 holds SmsPaymentScreen.limitsOfPointCode. If it is missing, the current counts are appended
			// instead.
			DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
			localDataInputStream.read(SmsPaymentScreen.limitsOfPointCode);
			localDataInputStream.close();
		} catch (InvalidRecordIDException localInvalidRecordIDException) {
			try {
				recordStore.addRecord(SmsPaymentScreen.limitsOfPointCode, 0, SmsPaymentScreen.limitsOfPointCode.length);
			} catch (RecordStoreException localRecordStoreException) {
				System.out.println("readSmsDB addRecord error!");
			}
		} catch (Exception localException) {
		} finally {
			closeRecordStore();
		}
	}

	/**
	 * Writes SmsPaymentScreen.limitsOfPointCode to record 3 and adds the record if it does not
	 * exist.
	 */
	public static void writeSaveData() {
		openRecordStore();
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
		try {
			localDataOutputStream.write(SmsPaymentScreen.limitsOfPointCode);
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			recordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
			localByteArrayOutputStream.close();
			localDataOutputStream.close();
		} catch (InvalidRecordIDException localInvalidRecordIDException) {
			try {
				recordStore.addRecord(SmsPaymentScreen.limitsOfPointCode, 0, SmsPaymentScreen.limitsOfPointCode.length);
			} catch (RecordStoreException localRecordStoreException) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception localException) {
		} finally {
			closeRecordStore();
		}
	}
	
	/**
	 * Calendar fields 2, 5, 11 and 12 are MONTH (0-based, hence + 1), DAY_OF_MONTH, HOUR_OF_DAY
	 * and MINUTE. saveMembers keeps a reference to game.party, not a copy.
	 */
	void fillSaveSlot(int slot) {
		recordInfo[slot][0] = (byte) (calendar.get(2) + 1);
		recordInfo[slot][1] = (byte) calendar.get(5);
		recordInfo[slot][2] = (byte) calendar.get(11);
		recordInfo[slot][3] = (byte) calendar.get(12);
		saveNames[slot] = game.viewport.mapName;
	    saveMembers[slot] = game.party;
		loadFlags[slot] = new byte[game.party.length];
		for (int i = 0; i < game.party.length; i++)
		loadFlags[slot][i] = (byte) game.fighters[game.party[i]].kind;
		
	}
	/**
	 * One step per call, driven by drawSavingPanel. Step 2 records the leader's position and the
	 * slot header, 3 opens the store, 4 writes the record, 5-7 only move the progress bar and 8
	 * returns true. Steps 0 and 1 only advance.
	 */
	public boolean saveSlotStep(int slot) {
		calendar = Calendar.getInstance();
		switch (saveStep) {
		case 2:
			game.setTarget(game.npcs[game.activeNpc].getCellX(), game.npcs[game.activeNpc].getBottomRow(), game.npcs[game.activeNpc].facing, game.npcs[game.activeNpc].visible);
			fillSaveSlot(slot);
			break;
		case 3:
			openRecordStore();
			break;
		case 4:
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Record layout, which loadRecord must read in the same order: header, member
				// count, members, member kinds, 300 flags, 10 x 3 position shorts, the pending
				// position and event fields, quest index, gold, the three bags, items 45..55, hero
				// base stats, recipe lists with their lengths, the party, then per hero level, hp,
				// mp, experience, equipment rows and skills.
				for (int k = 0; k < recordInfo[slot].length; k++)
					dos.writeByte(recordInfo[slot][k]);
				dos.writeByte(saveMembers[slot].length);
				for (int k = 0; k < saveMembers[slot].length; k++)
					dos.writeByte(saveMembers[slot][k]);
				for (int k = 0; k < loadFlags[slot].length; k++)
					dos.writeByte(loadFlags[slot][k]);
				for (int k = 0; k < 300; k++)
					dos.writeByte(Flags.values[k]);
				for (int k = 0; k < 10; k++)
					for (int j = 0; j < 3; j++)
						dos.writeShort(Flags.positions[k][j]);
				dos.writeShort(game.pendingX);
				dos.writeShort(game.pendingY);
				dos.writeShort(game.pendingLayer);
				dos.writeBoolean(game.pendingVisible);
				dos.writeByte(game.activeNpc);
				dos.writeByte(classCount);
				dos.writeByte(extraFlag);
				dos.writeByte(game.pendingEvent);
				dos.writeShort(mainQuestIndex);
				dos.writeInt(game.gold);
				for (int k = 0; k < game.equipBag.length; k++)
					for (int j = 0; j < game.equipBag[k].length; j++)
						dos.writeByte(game.equipBag[k][j]);
				for (int k = 0; k < game.itemBag.length; k++)
					for (int j = 0; j < game.itemBag[k].length; j++)
						dos.writeByte(game.itemBag[k][j]);
				for (int k = 0; k < game.materialBag.length; k++)
					for (int j = 0; j < game.materialBag[k].length; j++)
						dos.writeByte(game.materialBag[k][j]);
				//物品id为45-55
				for(int k=45;k<=55;k++){
				dos.writeShort((short)game.items[k].statKind);
				dos.writeShort((short)game.items[k].statValue);
				}
				for (int k = 0; k < FighterData.heroBaseStats.length; k++)
					for (int j = 0; j < FighterData.heroBaseStats[k].length; j++)
						dos.writeShort(FighterData.heroBaseStats[k][j]);
				 
				recipeCountA = (byte) (game.learnedRecipesA == null ? 0 : game.learnedRecipesA.length);
			    recipeCountB = (byte) (game.learnedRecipesB == null ? 0 : game.learnedRecipesB.length);
				dos.writeByte(recipeCountA);
			    dos.writeByte(recipeCountB);
			    if (recipeCountA != 0) {
			      for (int k = 0; k < game.learnedRecipesA.length; k++)
			        dos.writeByte(game.learnedRecipesA[k]);
			    }
			    if (recipeCountB != 0) {
			      for (int k = 0; k < game.learnedRecipesB.length; k++)
			        dos.writeByte(game.learnedRecipesB[k]);
			    }				 				 					 
				dos.writeByte(game.party.length);
				for (int k = 0; k < game.party.length; k++)
					dos.writeByte(game.party[k]);
				// All three heroes are written, not only the party members.
				for (int k = 0; k < 3; k++) {
					dos.writeByte(game.fighters[k].level);
					dos.writeShort(game.fighters[k].hp);
					dos.writeShort(game.fighters[k].mp);
					dos.writeShort(game.fighters[k].experience);
					for (int j = 0; j < game.fighters[k].equipRows.length; j++)
						for (int l = 0; l < game.fighters[k].equipRows[j].length; l++)
							dos.writeByte(game.fighters[k].equipRows[j][l]);
					dos.writeByte((byte) (game.fighters[k].skillIds == null ? 0 : game.fighters[k].skillIds.length));
					if (game.fighters[k].skillIds != null)
						for (int q = 0; q < game.fighters[k].skillIds.length; q++)
							dos.writeByte(game.fighters[k].skillIds[q]);
				}
				byte[] data = baos.toByteArray();
				baos.close();
				dos.close();
				try {
					// The slot lives in record slot + 1, because RMS record IDs start at 1.
					recordStore.setRecord(slot + 1, data, 0, data.length);
				} catch (Exception e) {
					// If the set fails, addRecord stores the data under the next free ID, which
					// need not be slot + 1.
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				closeRecordStore();
				// On a write error the sequence restarts from step 0, savePending is cleared and false is
				// returned, so the caller sees no success.
				saveStep = 0;
				savePending = false;
				showMessage(new String[] { "保存出错！" });
				return false;
			}
			break;
		case 8:
			return true;
		}
		saveStep++;
		return false;
	}

	// Record loading, plus the drawing and animation helpers for the menus,
	// dialogs and particle effects.

	public boolean loadRecord(int slot, boolean isLoaded) {
		// Always reads the header and the member lists. With isLoaded it reads the rest in the
		// order saveSlotStep wrote it. A missing record or a short read ends in the catch and
		// returns false.
		openRecordStore();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					recordStore.getRecord(slot + 1));
			DataInputStream dis = new DataInputStream(bais);
			//读取信息
			for (int i = 0; i < recordInfo[slot].length; i++) {
				recordInfo[slot][i] = dis.readByte();
			}
			byte size = dis.readByte();
			saveMembers[slot] = new byte[size];
			loadFlags[slot] = new byte[size];

			for (int i = 0; i < saveMembers[slot].length; i++) {
				saveMembers[slot][i] = dis.readByte();
			}
			for (int i = 0; i < loadFlags[slot].length; i++) {
				loadFlags[slot][i] = dis.readByte();
			}

			if (isLoaded) {
				// A day of 0 marks an empty slot: the game is reset and false is returned.
				if (recordInfo[slot][1] == 0) {
					game.resetGame();
					bais.close();
					dis.close();
					recordStore.closeRecordStore();
					return false;
				}

				// The Flags arrays are replaced, not refilled, so any reference to the old arrays
				// held elsewhere keeps the old values.
				Flags.values = new byte[300];
				for (int i = 0; i < Flags.values.length; i++) {
					Flags.values[i] = dis.readByte();
				}
				Flags.positions = new short[10][3];
				for (int i = 0; i < Flags.positions.length; i++) {
					for (int j = 0; j < 3; j++) {
						Flags.positions[i][j] = dis
								.readShort();
					}

				}

				game.pendingX = dis.readShort();
				game.pendingY = dis.readShort();
				game.pendingLayer = dis.readShort();
				game.pendingVisible = dis.readBoolean();
				game.activeNpc = dis.readByte();
				classCount = dis.readByte();
				extraFlag = dis.readByte();
				game.pendingEvent = dis.readByte();
				// Step 20 loads the saved scene.
				game.eventPending = true;
				mainQuestIndex = dis.readShort();

				game.gold = dis.readInt();

				//技能
				for (int i = 0; i < game.equipBag.length; i++) {
					for (int j = 0; j < game.equipBag[i].length; j++) {
						game.equipBag[i][j] = dis.readByte();
					}
				}
				//配方
				for (int i = 0; i < game.itemBag.length; i++) {
					for (int j = 0; j < game.itemBag[i].length; j++) {
						game.itemBag[i][j] = dis.readByte();
					}
				}
				//材料
				for (int i = 0; i < game.materialBag.length; i++) {
					for (int j = 0; j < game.materialBag[i].length; j++) {
						game.materialBag[i][j] = dis.readByte();
					}
				}


				for (int i = 45; i <= 55; i++) {
					game.items[i].statKind = dis.readShort();

					game.items[i].statValue = dis
							.readShort();
				}

				for (int i = 0; i < FighterData.heroBaseStats.length; i++) {
					for (int j = 0; j < FighterData.heroBaseStats[i].length; j++) {
						FighterData.heroBaseStats[i][j] = dis.readShort();
					}
				}

				recipeCountA = dis.readByte();
				recipeCountB = dis.readByte();
				game.learnedRecipesA = (recipeCountA == 0) ? null : new byte[recipeCountA];
				game.learnedRecipesB = (recipeCountB == 0) ? null : new byte[recipeCountB];

				if (recipeCountA != 0) {
					for (int i = 0; i < game.learnedRecipesA.length; i++) {
						game.learnedRecipesA[i] = dis.readByte();
					}
				}
				if (recipeCountB != 0) {
					for (int i = 0; i < game.learnedRecipesB.length; i++) {
						game.learnedRecipesB[i] = dis.readByte();
					}
				}

				// The party is read after the recipes, matching the write order.
				game.party = new byte[dis.readByte()];

				for (int i = 0; i < game.party.length; i++) {
					game.party[i] = dis.readByte();
				}



				for (int i = 0; i < 3; i++) {
					game.fighters[i].level = dis.readByte();
					game.fighters[i].hp = dis.readShort();
					game.fighters[i].mp = dis.readShort();
					game.fighters[i].experience = dis.readShort();

					for (int j = 0; j < game.fighters[i].equipRows.length; j++) {
						for (int k = 0; k < game.fighters[i].equipRows[j].length; k++) {
							game.fighters[i].equipRows[j][k] = dis.readByte();
						}
					}
					// A zero size reads nothing and leaves the fighter's existing skillIds
					// unchanged.
					size = dis.readByte();
					if (size != 0) {
						game.fighters[i].skillIds = new byte[size];
						for (int k = 0; k < game.fighters[i].skillIds.length; k++) {
							game.fighters[i].skillIds[k] = dis.readByte();
						}
					}


				}
			}
			bais.close();
			dis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeRecordStore();
		}
		return false;
	}




	/**
	 * Framed button with a centred label, drawn in the highlight colour when selected.
	 */
	public void drawLabelButton(int x, int y, int width,
			int height, int layer, boolean selected, String label) {
		drawFramePanel((short) 262, buttonRects, x, y, width, height, 15062383,
				layer, false);
		ResourceGraphics.queueText((byte) 4, label, x + width / 2 + 1,
				y + height / 2 - 1, 33, selected ? 999858 : 7208956,
				layer);
	}

	/**
	 * State 48, the revive offer after a lost battle. keyPressed -6 pays 12000 gold and resumes
	 * the battle; -7 gives up through the fade (state 14).
	 */
	public void drawPagedMessage(int offsetX, int offsetY) {
		drawFrame(0, 1);
		String[] texts = {"胜败乃兵家常事，大侠无需重新来过，花12000游戏金币复活，重返战斗。（无需发送短信！）"};

		itemsPerPage = 9;
		String[] lines = splitText(texts[0], 11);
		pageCount = ((lines.length - 1) / itemsPerPage) + 1;
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = ((pageIndex + pageCount) % pageCount);
		}
		for (int i = 0; i < itemsPerPage; i++) {
			if (pageIndex * itemsPerPage + i < lines.length) {
				ResourceGraphics.queueText((byte) 4, lines[pageIndex * itemsPerPage + i], offsetX + 160, offsetY + 30
						+ i * 19, 0x11, 0xfff8a9, 10);
			}
		}
		// 上一页
		if (pageIndex != 0) {

			ResourceGraphics.queueText((byte) 4, "<<", offsetX
					+ 160 - 1, offsetY + 240 - 2, 0x20 | 0x8, (blinkTick % 3 == 0) ? 0xffffff
							: 0xff0000, 10);
		}
		// 下一页
		if (pageIndex != pageCount - 1) {

			ResourceGraphics.queueText((byte) 4, ">>", offsetX
					+ 160 + 1, offsetY + 240 - 2, 0x20 | 0x4, (blinkTick % 3 == 0) ? 0xffffff
							: 0xff0000, 10);
		}
		if (pageIndex == pageCount - 1) {

			ResourceGraphics.queueText((byte) 4, "确定", MapView.camX + 2,
					MapView.camY + 240 - 2, 0x24,
					0xfff8a9, 500);
		}

		ResourceGraphics.queueText((byte) 4, "放弃", MapView.camX + 320 - 2,
				MapView.camY + 240 - 2, 0x28, 0xfff8a9, 500);

	}

	/**
	 * Soft-key labels in the bottom corners; a null label is skipped.
	 */
	public void drawDialogButtons(String menu, String cancel) {

		if (null != menu) {

			ResourceGraphics.queueText((byte) 4, menu, MapView.camX + 2,
					MapView.camY + 240 - 2,
					0x24, 0xfff8a9, 500);
		}
		if (null != cancel) {

			ResourceGraphics.queueText((byte) 4, cancel, MapView.camX + 320 - 2,
					MapView.camY + 240 - 2, 0x28, 0xfff8a9, 500);
		}



	}


	/**
	 * Frees the state 115 images when that screen is left.
	 */
	private void releaseIcons() {
		for (int i = 0; i < iconIds.length; i++) {
			ResourceGraphics.releaseImage(iconIds[i]);
		}
		ResourceGraphics.releaseImage(186);

	}

	// 轮流展示各游戏的图标与介绍
	public void drawSelectScreen(Graphics g, int x, int y) {
		// State 115: adFrame counts to 50 per title while a red bar adFrame * 2 pixels wide grows,
		// then the next title follows. The row of small logos marks the current title by its
		// source row.
		fillScreen(g, 0);

		ResourceGraphics.queueImage(iconIds[animFrame], x + 72, y + 30, 0x14, (byte) 0, 1);
		ResourceGraphics.queueText((byte) 4, gameNames[animFrame], x + 160, y + 90, 0x10 | 1,
				0xffffff, 1);

		String[] adLines = splitText(adTexts[animFrame], 14);
		for (int i = 0; i < adLines.length; i++) {

			ResourceGraphics.queueText((byte) 4, adLines[i], x + 160, y + 110+i*20, 0x10 | 1,
					0xffffff, 1);
		}
		ResourceGraphics.queueText((byte) 4, "免费下载(不含通信费)", x + 160, y + 150, 0x10 | 1, 0xffffff, 1);
		int MARGIN = 10;
		// The logo row is 29 pixels per logo plus 10 per gap. Four titles give 29 * 4 + 10 * 4 - 1
		// = 155, so the row starts at x 82.
		int logoWidth = 29 * gameNames.length + MARGIN * gameNames.length - 1;
		int logoStartX = (320 - logoWidth) / 2;
		for (int i = 0; i < gameNames.length; i++) {
			ResourceGraphics.queueImageRegion(186, x + logoStartX + i * (MARGIN + 29), y + 210, i * 29, (animFrame == i) ? 0 : 29, 29, 29, 0x14, (byte) 0, 1);
		}

		ResourceGraphics.queueImage(185, x + 107, y + 185, 0x14, (byte) 0, 1);
		ResourceGraphics.queueRoundRect((byte) 1, x + 110, y + 188, adFrame * 2, 3, true, 0x14, 0xff0000, 1);



		ResourceGraphics.queueImage(183, x + 3+ ((blinkTick % 4 < 2) ? 0 : -1), y + 200, 0x14, (byte) 0, 1);
		ResourceGraphics.queueImage(183, x + 320 - 18+ ((blinkTick % 4 < 2) ? 0 : 1), y + 200, 0x14, (byte) 1, 1);
		if (++adFrame > 50) {
			adFrame = 0;
			animFrame = animFrame == gameNames.length - 1 ? 0 : (animFrame + 1);
		}

		drawDialogButtons("免费下载", "返回菜单");
	}


	/**
	 * Each 2-pixel strip of image 276 is shifted sideways by sinFixed of its row and animStep,
	 * times rainScale, shifted right by 16 bits.
	 */
	public void drawRain() {

		for (int i = 0; i < canvasWidthLimit / 2; i++) {
			ResourceGraphics.queueImageRegion(276,
					MapView.camX - 4 + ((ResourceGraphics.sinFixed(i * rainSpacing + animStep * rainSpeed) * rainScale) >> 0x10), i * 2 + MapView.camY, (canvasHeightLimit >>> 1) - canvasHeightLimit / 2,
					i * 2, canvasHeightLimit, 2, 0x24,
					(byte) 0, 10);
		}
		if (animStep++ > 9) {
			animStep = 0;
		}

	}

	/**
	 * Places 15 streaks at random points on the screen with lengths of 20..100.
	 */
	void initParticles() {
		streaks = new short[15][4];
		for (int i = 0; i < streaks.length; i++) {
			streaks[i][0] = (short) game.randomRange(MapView.camX, MapView.camX + 320);
			streaks[i][1] = (short) game.randomRange(MapView.camY, MapView.camY + 240);
			streaks[i][2] = (short) game.randomRange(20, 100);

		}

	}

	/**
	 * Streaks rise 80 pixels per frame. One that passes 100 pixels above the camera restarts at a
	 * random point below the screen.
	 */
	void updateParticles() {
		if (streakMode == -1) {
			return;
		}
		drawFrame(0, 999);
		for (int i = 0; i < streaks.length; i++) {
			streaks[i][1] -= 0x50;
			if (streaks[i][1] < MapView.camY - 100) {
				streaks[i][0] = (short) game.randomRange(MapView.camX, MapView.camX + 320);
				streaks[i][1] = (short) game.randomRange(MapView.camY + 240, MapView.camY + 240 * 2 - 240 / 2);
				streaks[i][2] = (short) game.randomRange(20, 100);
			}
			ResourceGraphics.queueRoundRect((byte)1, streaks[i][0], streaks[i][1], 1, streaks[i][2], true,
					0x14, 0x555555, 9999);
		}
		if (streakMode == 1) {
			// Two-image sweep: image 158 drops 20 pixels per step to y 160 by step 8 and holds
			// there until step 40. After that it continues down while image 159 drops in from the
			// top, and the sweep ends after step 80.
			if (flashStep <= 8) {
				ResourceGraphics.queueImage(158,
						MapView.camX + 320 / 2 + 35, MapView.camY + flashStep * 20,
						0x24, (byte) 0, 9998);
			} else if (flashStep <= 40) {
				ResourceGraphics.queueImage(158,
						MapView.camX + 320 / 2 + 35, MapView.camY + 160,
						0x24, (byte) 0, 9998);
			} else {
				ResourceGraphics.queueImage(158,
						MapView.camX + 320 / 2 + 35, MapView.camY
								+ (flashStep - 32) * 20,
						0x24, (byte) 0, 9998);
				ResourceGraphics.queueImage(159,
						MapView.camX + 320 / 2 - 45, MapView.camY
								+ (flashStep - 40) * 20,
						0x24, (byte) 0, 9998);
			}

			if (++flashStep > 80) {
				flashStep = 0;
				pauseScreen = false;
			}
		} else {
			ResourceGraphics.queueImage(160, MapView.camX
					+ 320 / 2, MapView.camY + flashStep * 20, 0x24, (byte) 0, 9998);
			if (++flashStep > 20) {
				flashStep = 0;
				pauseScreen = false;
			}
		}
	}

	/**
	 * Builds a new prize deck and starts the marker on a random cell, with no stop requested.
	 */
	void resetBoard() {
		game.buildRandomDeck();

		// The spin starts on a random cell. startCell equals markerStep, so the slow start counts
		// from zero.
		startCell = markerStep = game.randomUpTo(23);
		resultTimer = 0;
		stopPressed = false;
		stopStep = 0;
		blinkTick = 0;
	}

	/**
	 * State 60: draws the prize cells around the border and the marker on cell markerStep % 24,
	 * and advances the walk once per frame.
	 */
	void drawBoard(int offsetX, int offsetY, int layer) {
		frameCounter++;
		drawFrame(0, layer);

		ResourceGraphics.queueImage(173, offsetX + panelX, offsetY + panelY, 20,
				(byte) 0, layer);
		if (blinkTick % 5 < 3) {
			ResourceGraphics.queueText((byte) 4, "5号键停止",
					offsetX + panelX + (176 - 5 * fontHeight) / 2, offsetY + panelY + 165, 0x14, 0xffff,
					layer);
		}
		// Offsets of the 24 board cells, clockwise around the panel border. cardDeck needs no
		// more entries than this.
		short[][] positions = { { 13, 32, 51, 70, 89, 108, 127, 146, 146, 146, 146,
				146, 146, 127, 108, 89, 70, 51, 32, 13, 13, 13, 13, 13 },
				{ 18, 18, 18, 18, 18, 18, 18, 18, 37, 56, 75, 94, 113, 113, 113, 113,
						113, 113, 113, 113, 94, 75, 56, 37 } };
		for (int i = 0; i < game.cardDeck.length; i++) {
			short type = game.cardDeck[i][0];
			short param = game.cardDeck[i][1];
			short count = game.cardDeck[i][2];

			switch (type) {
				case 1:
					ResourceGraphics.queueImageRegion(
							157,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], game.items[param].iconIndex * 16, 0, 16, 16,
							0x14, (byte) 0, layer);

					break;
				case 2:
					ResourceGraphics.queueImageRegion(190,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], 32, 0, 16, 16,
							0x14, (byte) 0, layer);
					break;

				case 0:

					ResourceGraphics.queueImageRegion(
							157,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], game.equipments[param].iconIndex * 16, 0, 16, 16,
							0x14, (byte) 0, layer);
					break;
				case -1:
					ResourceGraphics.queueImageRegion(190,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], 0, 0, 16, 16,
							0x14, (byte) 0, layer);
					break;
				case 3:
					ResourceGraphics.queueImageRegion(190,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], 16, 0, 16, 16,
							0x14, (byte) 0, layer);
					break;
				case 4:
					ResourceGraphics.queueImageRegion(190,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], 48, 0, 16, 16,
							0x14, (byte) 0, layer);
					break;
				default:
					break;
			}

			if (count > 1) {
				ResourceGraphics.drawNumber(
						count,
						270,
						0,
						offsetX + panelX + positions[0][i] + 10,
						offsetY + panelY + positions[1][i] + 16, 6, 7, 1, 1,
						layer);
			}

		}

		// The marker walks the ring, so markerStep is taken modulo 24.
		drawIcon(offsetX + panelX + positions[0][markerStep % 24] + 8,
				offsetY + panelY + positions[1][markerStep % 24] + 8, 3,
				layer);

		advanceWalk();
	}

	/**
	 * Marker pacing for the board spin. Before the stop (stopPressed false) a step waits max(1, 10
	 * - steps taken) frames: 10 frames for the first step, then 9, down to one frame per step from
	 * the tenth on. After the stop, steps run every frame up to stopStep and then slow by one
	 * frame per extra cell.
	 */
	void advanceWalk() {
		if (stopPressed) {
			if (markerStep > stopStep) {
				// Fifteen cells past stopStep the marker lands: startCell takes the landing cell,
				// and resolveCell then runs every frame until the state changes.
				if (Math.min(15, markerStep - stopStep) == 15) {
					markerStep = markerStep;
					startCell = markerStep % 24;
					resolveCell();
				} else if (frameCounter % Math.min(15, markerStep - stopStep) == 0) {
					markerStep++;
					frameCounter = 0;

				}
			} else {
				markerStep++;
				frameCounter = 0;
			}

		} else {
			if (frameCounter % Math.max(1, 10 - (markerStep - startCell)) == 0) {
				markerStep++;
				frameCounter = 0;

			}
		}
	}

	/**
	 * Runs every frame after landing. At frame 30 the prize of the landed cell is given once,
	 * except that a retry cell (type 4) restarts the spin from that cell. At frame 50 the board
	 * closes: to the wipe (13) when it was opened after a battle, and to the map otherwise.
	 */
	void resolveCell() {

		short type = game.cardDeck[startCell][0];
		short param = game.cardDeck[startCell][1];
		short count = game.cardDeck[startCell][2];
		if (resultTimer == 30) {
			switch (type) {

				case -1:
					showMessage(new String[] {
							"很遗憾…您获得的是：",
							"空门！"
					});
					break;

				case 1:
					game.addItem(param, count, true);
					break;
				case 2:
					game.addMaterial(param, count, true);
					break;

				case 0:
					game.addEquipment(param, 3, true);
					break;
				case 3:

					game.addGold(param, true);
					break;
				case 4:
					showMessage(new String[] {
							"再来一次！"
					});
					markerStep = startCell;
					stopPressed = false;
					resultTimer = 0;
					blinkTick = 0;
					return;
				default:
					break;
			}

		}


		if (++resultTimer >= 50) {
			if (returnState == 41) {
				setState((byte) 13);
			} else {
				setState((byte) 7);
			}
		}

	}

	/**
	 * True when every party member's level sums to 60 each. An empty party gives true.
	 */
	boolean allUnitsFull() {
		// Two members at 60 and 59 give 119 against 120, so the result is false.
		int totalLevel = 0;
		int maxTotalLevel = 0;
		for (int i = 0; i < game.party.length; i++) {
			totalLevel += game.fighters[game.party[i]].level;
			maxTotalLevel += 60;
		}
		return totalLevel == maxTotalLevel;
	}


	/**
	 * State 63, the offer to raise every skill for 20000 gold. keyPressed -6 pays, and -7 goes
	 * back to the skill screen.
	 */
	void drawRewardScreen() {
		drawFrame(0, 0);

		short panelW = 168;
		short panelH = 120;
		short px = (short) ((MapView.screenW - panelW) / 2);
		short py = (short) ((MapView.screenH - panelH) / 2);
		String[] lines = new String[] {

				"花费20000金币",
				"使当前人物学会",
				"所有技能并将",
				"技能升至满级!"

		};
		for (int i = 0; i < lines.length; i++) {
			ResourceGraphics.queueText((byte) 4, lines[i],
					MapView.camX + px + 84, MapView.camY + 10 + i * 20, 33,
					0xfff8a9, 1000);
		}
		drawNavButtons(0, 1, false);

	}
}
