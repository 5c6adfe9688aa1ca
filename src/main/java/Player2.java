import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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
	protected static final byte STATE_NEG3=-3;
	protected static final byte STATE_NEG2=-2;
	protected static final byte STATE_NEG1=-1;
	protected static final byte STATE_0=0;
	protected static final byte STATE_1=1;
	protected static final byte MODE_LEARN=2;
	protected static final byte STATE_3=3;
	protected static final byte STATE_4=4;
	protected static final byte ROW_COUNT=5;
	protected static final byte STATE_6=6;
	protected static final byte COL_COUNT=7;
	protected static final byte STATE_8=8;
	protected static final byte STATE_9=9;
	protected static final byte STATE_10=10;
	protected static final byte STATE_11=11;
	protected static final byte STATE_12=12;
	protected static final byte STATE_13=13;
	protected static final byte STATE_14=14;
	protected static final byte STATE_15=15;
	protected static final byte STATE_JOIN=16;
	protected static final byte STATE_17=17;
	protected static final byte ROW_HEIGHT=18;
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
	protected static final byte modeStory=30;
	protected static final byte STATE_52=52;
	protected static final byte dialogSprite=53;
	protected static final byte STATE_33=33;
	protected static final byte STATE_34=34;
	protected static final byte STATE_35=35;
	protected static final byte STATE_36=36;
	protected static final byte STATE_37=37;
	protected static final byte STATE_38=38;
	protected static final byte STATE_39=39;
	protected static final byte TAB_HEIGHT=40;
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
	protected static final byte STATE_WAIT=58;
	protected static final byte STATE_59=59;
	protected static final byte STATE_60=60;
	protected static final byte STATE_51=51;
	
	protected static final byte STATE_62=62;
	
	protected static final byte STATE_63=63;
	
	protected static final byte STATE_99=99;
	protected static final byte STATE_100=100;
	SmsPaymentScreen paymentScreen;
	/** 当前界面 */
	static byte screenState=-3;
	/** 上次的界面 */ 
	static byte NO_ITEM=-3;
	/** 等待界面的帧计数 */
	static int animFrame=0;
	static int stateFrame=0;
	public static int blinkTick=0;
	static byte mode; 
	/** 游戏类 */
	GameMain game;
	/** 游戏实例 */
	static Player2 instance;
	MusicPlayer menu=new MusicPlayer();
	int scrollX=0;
	int scrollY=0;
	int panelX=72;
	int panelY=18;
	/** 等待界面结束后进入的界面 */
	byte subState;
	/**
	 * Both frame tables have four entries. animateEffects depends on the two counts staying equal.
	 */
	static byte[][] particleFrames=new byte[][] { { 0,0, 9, 8 }, { 9, 0,9,9 }, { 19,0, 9,8 }, {29, 0,6, 9 }, };
	static byte[][] sprite1Frames=new byte[][] { {0, 1,11,8}, {12, 0, 10, 9 }, {23, 1,12,8 }, { 36, 0,13, 10 }, };
	/** 粒子数据: 0 X坐标, 1 Y坐标, 2 动画帧, 3 下落速度, 4 横向扩散, 5 横向漂移, 6 纵向偏移 */
	static short[][] particles=new short[15][7];
	/** 粒子效果的帧计数 */
	static int effectFrame=0;
	byte progress;
	byte buyMode;
	byte selectedIndex2;
	byte listIndex;
	byte gridCols=4;
	byte gridRows=3;
	byte[] equipped;
	byte[][] candidates;
	byte[][] mapCollision;
	byte[] slotIndex;
	byte selectedIndex3;
	static int maxLevel=10;
	byte[][] sellSlots; 
	byte[][] archiveData;
	byte shopType;
	byte actionType;
	int columns=6;
	int rows=3;
	static byte actionMode;
	static byte actionCount;
	byte[] pendingIds;
	byte pressMode;
	byte charIndex;
	boolean actionPending;
	boolean needRefresh;
	boolean dirty;
	byte selectedSlot;
	byte skillCount;
	boolean canLearn;
	byte pageIndex2;
	boolean busy;
	int introScroll;
	byte menuChoice=0;
	static byte blockTimer=0;
	byte pendingState=0;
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
	String message;
	static byte mode2;
	static String titleText;
	static boolean hasSave=false;
	static int menuCursor;
	static String footerText;
	static String[] menuItems;
	static boolean menuOpened;
	public static final int VISIBLE_ROWS=7;
	static String[] saveNames2;
	static char[] lineColors;
	static final byte OFFSET_FRONT=10;
	static final byte OFFSET_BACK=2;
	static int scrollStart;
	static int scrollEnd;
	static int creditsTick;
	static int textLineBase;
	static int counter;
	static int dialogSide;
	static boolean skipFlag;
	static int linesPerPage=10;
	static byte iconCount=15;
	static byte wipeStep;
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
	int[] itemTypes=new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0,	0, 1, 2, 0,  0,
	2, 0, 0, 2, 0, 0,  2, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 
	};
	static int pageCount;
	int itemsPerPage=9;
	boolean pauseAnim;
	int[] shopItemIds;
	static boolean keyHeld;
	boolean rightHeld=false;
	boolean upHeld=false;
	static boolean downHeld=false;
	static boolean fireHeld=false;
	public static boolean fireKey=false;
	public static byte messageTick;
	public static String[] messages;
	static final byte KEY_DELAY=15;
	public static boolean gameOver;
	static int spriteCount;	
	boolean pauseRequested=false;
	byte lastState;
	int tickerPos=0;
	byte[][] buttonRects={
			{0,0,16,16},
			{16,0,16,16},
			{32,0,16,16}
	};
	int buyIndex;
	int materialKind;
	byte quantity;
	byte maxQuantity;
	byte selectedCard=-1;
	int enchantLevel;
	
	protected static final byte kindC=65;
	static int pageIndex;
	static short languageId=1;
	byte selectedIndex;
	/** 存档RMS记录表  */ 
	static RecordStore recordStore;
	/** 存档个数 */
	static byte slotCount=2;
	/**
	 * These arrays are sized from slotCount when the class loads. Changing slotCount later does
	 * not resize them.
	 */
	static byte[][] recordInfo=new byte[slotCount][4];
	static String[] saveNames=new String[slotCount];
	static byte[][] saveMembers=new byte[slotCount][];
	static byte[][] loadFlags=new byte[slotCount][];
	Calendar calendar;
	byte saveStep;
	byte menuItemCount;
	byte extraCountB;
	static byte classCount=2;
	byte repeatDelay=8;
	static byte extraFlag;
	
	protected static final byte ITEM_COOLDOWN=115;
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
	byte frameCounter2;
	int animStep=0;
	int canvasWidthLimit=300;
	int canvasHeightLimit=240;
	int rainSpacing=8;
	int rainScale=2;
	int rainSpeed=36;
	short[][] cellTable;
	public final byte ORDER_FIRST;
	public final byte ORDER_SECOND;
	public final byte ORDER_THIRD;
	short dialogLoop;
	static boolean pauseScreen=false;
	
	int menuState;
	int tickCount;
	int resultTimer;
	boolean needRepaint;
	int deadline;
	int charSeed;
	int frameCounter;

    /** 构造方法 */ 
	public Player2() {
		// These final fields must be assigned exactly once, in every constructor.
		ORDER_FIRST=0;
		ORDER_SECOND=1;
		ORDER_THIRD=2;
		dialogLoop=0;
		((Canvas) this).setFullScreenMode(true);
		// instance is assigned before GameMain and SmsPaymentScreen are built, so it is already
		// non-null while their constructors run.
		instance=this;
		// 游戏类调用
		game=new GameMain();
		paymentScreen=new SmsPaymentScreen();
	}

	void showWaitScreen() {
	      game.showTextAt(0, 10);
	      // Positions are in map coordinates, offset by the camera. Halving the 320x240 screen
	      // gives the centre point 160,120.
	      ResourceGraphics.queueText((byte)4, "请稍后", MapView.camX+(screenWidth>>1), MapView.camY+(screenHeight>>1), 33, 0xffffff, 10);
	      // On the first call (animFrame 0) only the prompt is queued. Images are released on the
	      // second call, after the prompt has been queued once, and the switch to subState follows
	      // in the same call.
	      if (animFrame == 1) {
	         ResourceGraphics.releaseUnusedImages(new int[0]);
	      }

	      ++animFrame;
	      // setState resets animFrame to 0, so the next wait screen starts its two-call sequence
	      // from the beginning.
	      if(Player2.animFrame >= 2) {
	         Player2.setState(subState);
	      }
	}
	
	/**
	 * The old screen is kept in NO_ITEM before it is overwritten. fireKey is cleared so that a
	 * confirm press made on the previous screen is not acted on by the new one.
	 */
	public static void setState(byte state) {
        Player2.animFrame=0;
        Player2.NO_ITEM=Player2.screenState;
        Player2.screenState=state;
        fireKey=false;
        Player2.pageIndex=0;
        Player2.actionMode=0;
	}

	public void drawBackground(int alpha){
		ResourceGraphics.queueRoundRect((byte)1, MapView.camX,MapView.camY,screenWidth, screenHeight,true,20,0,alpha);
		// The image is placed 240-36 = 204 below panelY, which puts it at y = 222 plus the camera
		// offset.
		ResourceGraphics.queueImage(176,MapView.camX+panelX,MapView.camY+panelY+(240-36),36,(byte)0,alpha);
	}
	
	private void drawSoundPrompt(Graphics graphics) {
	      this.fillScreen(graphics, 0);
	      String[] prompts = new String[]{"要打开声音吗？"};
	      ResourceGraphics.queueText((byte)4, prompts[0], MapView.camX+(screenWidth>>1), MapView.camY+(screenHeight>>1),33,0xffffff,50);
	      this.drawDialogButtons("确定","取消");
	   }
	
	public void drawCenteredBar(int x,int y,int width,int height, int alpha) {
			ResourceGraphics.queueRoundRect((byte) 1, x, y + height / 2, width, height,true, 4|32, 0x4c1400,alpha);
			// The outline uses the same rectangle as the fill and is queued after it, so it is
			// drawn on top.
			ResourceGraphics.queueRoundRect((byte) 1, x, y + height / 2, width, height,false, 4|32, 0x000000,alpha);
	}
	
	public void animateEffects(int originX, int originY, byte[][] playerFrames) {
		// Frame 0 only seeds the particles. The draw below needs effectFrame > 0, so nothing is
		// shown on this call. The particle array is static, so every caller shares one effect.
		if (effectFrame == 0) {
			// 初始化粒子
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] = (short) originX; // 粒子的起始位置 X
				particles[i][1] = (short) originY; // 粒子的起始位置 Y
				particles[i][2] = (short) GameMain.randomUpTo(3); // 随机动画帧
				particles[i][3] = (short) (1 + GameMain.randomUpTo(5)); // 随机下落速度
				particles[i][4] = (short) (160 - GameMain.randomUpTo(320)); // 横向扩散
				particles[i][5] = (short) (2 - GameMain.randomUpTo(5)); // 横向漂移
				// The vertical range shrinks as the horizontal spread grows: with particles[i][4]
				// = 100 the range is 61 and the offset is 30 minus a random value up to 61. Wide
				// particles therefore rise or fall less, and the burst takes a diamond-like
				// outline.
				particles[i][6] = (short) ((160 - Math.abs(particles[i][4]) + 1) / 2 - GameMain
						.randomUpTo(160 - Math.abs(particles[i][4]) + 1)); // 随机纵向偏移
			}
		} else if (effectFrame < 5) {
			// 前几帧向四周散开
			for (int i = 0; i < particles.length; i++) {
				// This runs on effectFrame 1 to 4, four steps of a quarter each. A particle
				// therefore ends about particles[i][4] pixels from the origin, give or take
				// truncation.
				particles[i][0] += particles[i][4] / 4;
				// The offset is squared but keeps its sign, so particles far from the middle move
				// much faster. An offset of 8 moves 4 pixels per frame and -8 moves -4. Integer
				// division truncates toward zero, so offsets between -3 and 3 give no vertical
				// movement.
				particles[i][1] += (particles[i][6] * particles[i][6] * (particles[i][6] > 0 ? 1 : -1)) / 16;
			}
		} else {
			// 之后向右飘落
			for (int i = 0; i < particles.length; i++) {
				particles[i][0] += particles[i][5] + (1 - GameMain.randomUpTo(3)) + 6
						+ GameMain.randomUpTo(4);
				particles[i][1] += particles[i][3];
			}
		}
		// 绘制粒子
		if (effectFrame > 0) {
			for (int i = 0; i < particles.length; i++) {
				// The image id is picked by comparing array references, not contents. Only the
				// particleFrames array itself selects image 98; any other table, including a copy,
				// draws image 95.
				ResourceGraphics.queueImageBytes(
						playerFrames == Player2.particleFrames ? 98 : 95, particles[i][0], particles[i][1],
						playerFrames[particles[i][2]], 20, (byte) 0, 2001);
				// The index wraps using particleFrames' length even when sprite1Frames is passed,
				// so both tables must keep the same number of rows.
				if (++particles[i][2] >= Player2.particleFrames.length - 1) {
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
}
