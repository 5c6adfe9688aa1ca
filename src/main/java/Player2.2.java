import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screens: intro, party list, member detail, equipment slots, inventory grid and exit prompt.
 * Each draw call is queued through ResourceGraphics into the numbered buffer given by the last
 * argument.
 */
public final class Player2 extends Canvas{
	
	protected  static final byte
		 COL_COUNT =7;
   
	protected  static final byte
	
		ROW_HEIGHT = 18;
	
    static int animFrame=0;

    public static int blinkTick = 0;
	
	GameMain game;
	
	MusicPlayer  menu=new MusicPlayer ();
    //背景的显示位置
	int panelX =  72, panelY = 18;

	byte progress;
	byte buyMode;
	byte selectedIndex2;
	byte listIndex;
	//物品格子的列数和行数
	byte gridCols = 4;
	byte gridRows = 3;
	//候选物品在背包中的下标
	byte[] equipped;
	byte[][] candidates;
	byte subState;
	boolean confirmed;
	String hintText;
	static int frameCounter;
	int[] stepFlags = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0,
			2, 0, 2, 0, 2, 0, 2, 0 };
	byte[][] buttonRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };
	int scrollY = 0;
	short[][] textLayout;
	int timer;
    
    //先逐渐展开，展开完成后上下浮动
    private void drawSlideIn(int x,int y)
    {
    	byte[] bounce = { 1, 2, 3, 2 };
    	// For the first 40 frames the panel reveals 5 px more height each frame (0 to 195). After
    	// that it bobs by 1, 2, 3, 2 px, holding each offset for two ticks.
    	if (this.progress  < 40) {
			ResourceGraphics.queueImageRegion(99, x, y, 0 , + 0, 87, this.progress  * 5, 20, (byte) 0, 10);
		} else {
			ResourceGraphics.queueImage(99, x, y + bounce[Player2.blinkTick  % 8 / 2], 20, (byte) 0, 10);
		}
		this.progress++;
		// `progress` is clamped at 40, so the byte never wraps.
		if (this.progress  >= 40) {
			this.progress = 40;
		}
    }
  
    private void paintMain(Graphics g)
    {
    	
		MapView.setCamera(0, 0);
		game.showTextAt(0, 0);
		ResourceGraphics.queueImage(197, MapView.camX, MapView.camY, 20, (byte) 0, 0);
		
		byte[] frames = { 0, 1, 2, 3, 4, 5, 6, 7 };
		
		
		this.animateEffects(MapView.camX - 60, MapView.camY + 50, Player2.frameRects);
		
		this.drawSlideIn(MapView.camX + 15, MapView.camY + 30);
		
		ResourceGraphics.queueImage(178, 97, 227, 36, (byte) 0, 10);
		// `animFrame` indexes `frames`, so it must stay within 0 to 7 here. Each frame is 27 px
		// wide.
		ResourceGraphics.queueImageRegion(177, 106, 215, 0,
				frames[animFrame] * 27, 108, 27, 36, (byte) 0, 10);
		
		this.drawFrameIndicator();
		
    }
    
    static byte[][] frameRects = {
		{ 0, 0, 9, 8 },
		{ 9, 0, 9, 9 },
		{ 19, 0, 9, 8 },
		{ 29, 0, 6, 9 } };
    
    private void drawFrameIndicator()
    {
		// For the first five of every eight ticks the indicator stays at frame 0, then it steps
		// through frames 1 to 3 (x = 19, 38, 57).
		byte[] bounce = { 0, 0, 0, 0, 0, 1, 2, 3 };
		ResourceGraphics.queueImageRegion(264, 264, 239, 0, 0
				+ bounce[Player2.blinkTick  % 8] * 19, 55, 19, 36, (byte) 0,
				10);
	
    }    
  //正在退出游戏
    private void drawExitPrompt(int camX,int camY)
    {
	drawFrame(0, 1);
	int iconX = 90, iconY = 108;
	this.drawFramePanel((short) 262, this.buttonRects, camX + iconX,
			camY  + iconY, 140, 24, 0xe5d56f, 1, false);
	ResourceGraphics.queueText((byte) 4, "正在退出游戏", iconX + camX +70, iconY + camY + 12, 0x21,
			0xffffff, 2);
	
	// Starting from 0, the prompt shows for 11 calls before the game exits.
	animFrame++;
	if (animFrame  > 10) {
		GameMIDlet.exitGame();
	}
    }

    private void onIdle() {

	}
    
    
    private void drawPanel(Graphics g, int x, int y)
    { fillScreen(g, 0);
	this.drawEquipSlot(x +this. panelX , y + this.panelY , 1);
	// `animFrame` serves as the cursor row here, with rows 24 px apart.
	this.drawIcon(x +this. panelX  + 52, y + +this.panelY  + 43 + animFrame  * 24,
			1, 2);
	ResourceGraphics.queueImage(172, x + this.panelX , y +this. panelY 
			+ 21, 20, (byte) 0, 1);
	this.drawNavButtons(0, 1, true);
    }

    public void drawMessageBox(String text) {
	this.drawFramePanel((short) 262, this.buttonRects, MapView.camX + 76,
			MapView.camY  + 5, 168, 24, 0xe5d56f, 9999, false);
	ResourceGraphics.queueText((byte) 4, text, MapView.camX + 160, MapView.camY
			+ 17, 0x21, 0x6dfffc, 9999);
    }
    void drawUnitInfo(Fighter p, int xPos, int yPos, int mode, int buffer)
    {
    	if (mode == 0) {
			ResourceGraphics.queueImageRegion(9, xPos + 5, yPos + 4, p.job
					* 50, 0, 50, 42, 20, (byte) 0, buffer);
		} else {
			ResourceGraphics.queueImageRegion(204, xPos + 5, yPos + 4, p.job
					* 55, 0, 55, 57, 20, (byte) 0, buffer);
		}
    }
    void drawUnitSlot(Fighter m, int x, int y, int layer, int width) {
	this.drawUnitBars(m, x + 4, y + 30, width);
	ResourceGraphics.queueImageRegion(205, x + 5, y + 4, m.job * 62, 0,
			62, 30, 20, (byte) 0, width);
    }

    void drawUnitBars(Fighter m, int x, int y, int width) {
	ResourceGraphics.queueImageRegion(10, x, y + 10, 0, 7, 54, 9, 20, (byte) 0,
			width);
	ResourceGraphics.queueImageRegion(10, x, y + 20, 0, 15, 54, 9, 20, (byte) 0,
			width);
	// Bar widths scale to 46 px, for example hp 30 of maxHp 60 gives 23. A zero maxHp or maxMp
	// makes the integer division throw.
	ResourceGraphics.queueImageRegion(10, x + 4, y + 12, 4, 0, m.hp * 46
			/ m.maxHp, 3, 20, (byte) 0, width);
	ResourceGraphics.queueImageRegion(10, x + 4, y + 23, 4, 3, m.mp
			* 46 / m.maxMp, 3, 20, (byte) 0, width);
	this.drawStatRow(x - 12, y + 7, -1, m.hp, m.maxHp, width);
	this.drawStatRow(x - 12, y + 19, -1, m.mp, m.maxMp, width);
    }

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
		// `blinkTick % 6 / 2` holds each of the three frames for two ticks and picks the matching
		// offset.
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
	// The highlight and its label shift 29 px across for `buyMode` 1. The label reads its row at y
	// = `buyMode` * 14.
	this.drawIcon(xPos + this.buyMode  * 29 - 3, yPos, 0, bufferIndex);
	ResourceGraphics.queueImageRegion(164, xPos + 3 + this.buyMode  * 29, yPos
			+ 3,0, this.buyMode * 14, 25, 14, 20, (byte) 0, bufferIndex);
    }
 
  private void drawPartyList(int x, int y, int buffer)
  {
	this.drawBackground(buffer);
	this.drawEquipSlot(x +this. panelX , y + this.panelY , buffer);

	for (int i = 0; i < GameMain.party.length; ++i)
	{
		// Party rows are 54 px apart.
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

    void drawDualFrame(int xPos, int yPos, int r, int b, int colorMine,
	    int colorEnemy, int bufferIndex) {
	ResourceGraphics.queueRoundRect((byte) 1, xPos, yPos, r, b, true, 20,
			colorMine, bufferIndex);
	ResourceGraphics.queueRoundRect((byte) 1, xPos, yPos, r, b, false, 20,
			colorEnemy, bufferIndex);
    }
  private void drawStatValue(int x, int y, int type, int colWidth, int value,
			int bufferIndex) {
		ResourceGraphics.drawNumber(value, 194, 0, x + colWidth, y + 10, 8, 9, 0, 3,
				bufferIndex);
	}

	private void drawRatioBar(int x, int y, int type, int cur, int max,int bufferIndex) {
		// The fill is cur * 65 / max px wide, so max must not be zero. `type` picks a 4-px strip,
		// so type 2 reads from y = 8.
		ResourceGraphics.queueImageRegion(161, x + 2, y + 3, 0, 4 * type, cur
				* 65 / max, 4, 20, (byte) 0, bufferIndex);
	}

	private void drawStatRow(int x, int y, int type, int cur, int max,int bufferIndex) {
		ResourceGraphics.queueImageRegion(193, x + 36, y + 7, 60, 0, 6, 7, 20, (byte) 0,
				bufferIndex);
		ResourceGraphics.drawNumber(cur, 193, 0, x + 29, y + 14, 6, 7, 0, 1, bufferIndex);
		ResourceGraphics.drawNumber(max, 193, 0, x + 43, y + 14, 6, 7, 0, 3,
				bufferIndex);
		this.drawRatioBar(x, y, type, cur, max, bufferIndex);
	}

	
	
    private void drawDetailPanel(int camX, int camY, Fighter p) {
	this.drawBackground(1);
	
	this.drawEquipSlot(camX +this. panelX , camY + this.panelY , 1);
	ResourceGraphics.queueImage(174, camX + this.panelX , camY + this.panelY  + 21,
			20, (byte) 0, 1);
	ResourceGraphics.drawNumber(p.level, 191, 0, camX +this. panelX  + 33, camY +this. panelY 
			+ 107, 13, 14, 1, 1, 1);
	this.drawUnitInfo(p, camX +this. panelX  + 12, camY +this. panelY  + 25, 1, 1);
	this.drawStatRow(camX +this. panelX  + 10, camY +this. panelY  + 108, 2, p.exp, p.nextExp, 1);
	this.drawStatValue(camX +this. panelX  + 66, camY+this. panelY  + 57, 4, 60, p.attack,
			1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 74, 5, 60, p.defense,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 91, 6, 60, p.agility,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 107, 7, 60, p.magic,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 136, 7, 60, p.hitRate,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 151, 7, 60, p.dodgeRate,
				1);
		this.drawStatValue(camX + this.panelX - 7, camY + this.panelY + 166, 7, 60, p.critRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 136, 7, 60, p.counterRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 151, 7, 60, p.blockRate,
				1);
		this.drawStatValue(camX + this.panelX + 66, camY + this.panelY + 166, 7, 60, p.comboRate,
				1);
		ResourceGraphics.queueImageRegion(188, camX + this.panelX + 103, camY
						+ this.panelY + 26, 0, p.job * 19, 44, 19, 20, (byte) 0,
				1);

		// Member switch arrows appear only when the party has more than one member.
		if (GameMain.party.length > 1) {
			this.drawScrollArrow(camX + this.panelX + 20, camY + this.panelY + 60, 3, 1);
			this.drawScrollArrow(camX + this.panelX + 71, camY + this.panelY + 60, 1, 1);
		}

		this.drawNavButtons(3, 1, true);
    }

    void drawSlotButton(int x, int y, int slotIndex, boolean isActive,
	    int bufferIndex) {
	ResourceGraphics.queueImageRegion(62, x - 11, y + 11, isActive ? 0
			: 23, slotIndex * 22, 22, 22, 36, (byte) 0, bufferIndex);
    }

    private void drawEquipPanel(int camX, int camY, Fighter p) {
	this.drawFrame(0, 1);
	this.drawEquipSlot(camX, camY, 1);
	ResourceGraphics.queueImage(167, camX, camY + 21, 20, (byte) 0, 1);
	ResourceGraphics.drawNumber(p.level, 191, 0, camX + 30, camY + 112, 13,
			14, 1, 1, 1);
	this.drawSlotButton(camX + 123, camY + 44, 0, p.equipped[0][0] != 0, 1);
	this.drawSlotButton(camX + 91, camY + 61, 1, p.equipped[1][0] != 0, 1);
	this.drawSlotButton(camX + 104, camY + 94, 2, p.equipped[2][0] != 0, 1);
	this.drawSlotButton(camX + 140, camY + 94, 3, p.equipped[3][0] != 0, 1);
	this.drawSlotButton(camX + 155, camY + 61, 4, p.equipped[4][0] != 0, 1);
	this.drawUnitInfo(p, camX + 5, camY + 28, 1, 1);
	this.drawNavButtons(0, 1, true);
    }

    void drawArrow(int xPos, int yPos, int direction, int bufferIndex) {
	ResourceGraphics.queueImage(260, xPos, yPos
			+ (blinkTick % 4 < 2 ? direction == 0 ? -1 : 1
					: 0), 36,
			direction == 0 ? (byte) 0 : (byte) 2, bufferIndex);
    }

    private void drawMemberPanel(int camX, int camY, Fighter p) {
	this.drawEquipPanel(camX + this.panelX , camY + this.panelY , p);
	// These are the x coordinates (first row) and y coordinates (second row) of the five slot
	// buttons. `selectedIndex2` must be 0 to 4.
	short[][] equipSlots = { { 123, 90, 104, 140, 155 }, { 44, 61, 94, 94, 61 } };
	if (GameMain.party.length > 1) {
		this.drawScrollArrow(camX + this.panelX + 11, camY + this.panelY + 65, 3, 1);
		this.drawScrollArrow(camX + this.panelX + 63, camY + this.panelY + 65, 1, 1);
	}
	this.drawIcon(camX + this.panelX + equipSlots[0][this.selectedIndex2 ], camY + this.panelY
			+ equipSlots[1][this.selectedIndex2 ], 1, 1);
	this.drawArrow(camX + this.panelX + equipSlots[0][this.selectedIndex2 ] - 5, camY
			+ this.panelY + equipSlots[1][this.selectedIndex2 ] - 11, 0, 1);
	this.drawArrow(camX + this.panelX + equipSlots[0][this.selectedIndex2 ] - 5, camY
			+ this.panelY + equipSlots[1][this.selectedIndex2 ] + 19, 2, 1);
	this.drawDetail(camX + this.panelX + 9, camY + this.panelY + 121,
		p.equipped[this.selectedIndex2 ], 1);
    }

    private void drawSelectionBox(int camX, int camY) {
	short[][] indicatorRects = { { 135, 105, 117, 97, 110 },
			{ 27, 43, 75, 75, 43 } };
	this.drawOptionList(camX + this.panelX + indicatorRects[0][this.selectedIndex2 ],
			camY + this.panelY
					+ indicatorRects[1][this.selectedIndex2 ],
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
			byte state = items[i][0];
			byte amount = items[i][1];
			byte itemId = items[i][2];
			// The equipment lookup runs for every row, including rows whose state is 0, so every
			// row's item id must be a valid index.
			byte icon = GameMain.equipments[itemId].iconIndex;
			if (state != 0)
			{
				//一页显示 gridCols * gridRows 个格子，按当前选中项所在页绘制
				if (this.listIndex < this.gridCols * this.gridRows)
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

		this.drawDistributedMarker(x + this.panelX + 167, y + this.panelY + 37,
				this.listIndex , items.length, 64, 1);
		// `listIndex` must be below `items.length`.
		this.drawDetail(x + this.panelX + 9, y + this.panelY + 121, items[this.listIndex ], buffer);
		// The cursor uses the same paging. For example, `listIndex` 13 gives column 13 % 4 = 1
		// (+22 px) and row (13 - 12) / 4 = 0.
		this.drawIcon(x + this.panelX + 86 + this.listIndex % this.gridCols * 22, y + this.panelY
				+ 47
				+ (this.listIndex < this.gridCols * this.gridRows ? this.listIndex
						/ this.gridCols
						: (this.listIndex - this.gridCols * this.gridRows)
								/ this.gridCols) * 22, 1, buffer);
	}
  }

    private void drawItemEffect(int camX, int camY, byte[] state, byte[] item,
	    int bufferIndex) {
	byte icon = GameMain.equipments[item[2]].kind;
	byte status = state[0];
	if (icon == 5) {
		return;
	}
	switch (icon) {
	default:
		return;
	}
    }

    private void drawUpArrow(int xPos, int yPos, int mode, int bufferIndex) {
	// Mode 0 draws nothing. Positive modes use the left 8 px of the image and negative modes the
	// right 8 px.
	if (mode == 0) {
		return;
	}
	ResourceGraphics.queueImageRegion(258, xPos - 4, yPos
			- (blinkTick % 4 < 2 ? 0 : 1), mode > 0 ? 0 : 8, 0, 8,
			11, 36, (byte) 0, bufferIndex);
    }

    public void drawScrollArrow(int x, int y, int direction, int bufferIndex) {
	if (direction == 3 || direction == 1) {
		// Directions 3 and 1 are horizontal and all others are vertical. On two of every four
		// ticks the arrow moves 1 px toward the way it points.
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

    private void tryEquipItem(Fighter p) {
	// A slot whose first byte is 0 holds nothing.
	if (p.equipped[this.selectedIndex2 ][0] == 0)// 检查有无装备
	{
		this.showMessages(new String[] { "没有装备" });
		this.setState((byte) 30);
		return;
	}

	// The item goes back to the bag only if there is room. Either way the screen returns to state
	// 30.
	if (this.game.hasRoom( GameMain.skillBag)) {
		byte[] item = p.equipped[this.selectedIndex2 ];
		GameMain.addRecipeEntry(item, GameMain.skillBag);
		GameMain.clearRow(this.selectedIndex2 , p.equipped);
		p.recalcStats();
	} else {
		this.showMessages(new String[] { "包裹已经满了" });
	}

	this.setState((byte) 30);
}

    private void equipItem(Fighter p) {
	if (this.candidates == null) {
		return;
	}

	// Equipping runs only when the character's level has reached the item's requiredLevel.
	// `equipped[listIndex]` is the bag row behind the selected candidate. `recalcStats` below runs
	// on both branches.
	if (GameMain.equipments[GameMain.skillBag[this.equipped[this.listIndex ]][2]].requiredLevel <= p.level) {
		// With the slot empty, the swap leaves an empty row in the bag. That row is removed, and
		// `listIndex` steps back because the candidate list shrinks by one. With the slot
		// occupied, the two items trade places and the list length stays the same.
		if (p.equipped[this.selectedIndex2 ][0] == 0) {
			GameMain.swapRows(p.equipped, GameMain.skillBag, this.selectedIndex2,
					this.equipped[this.listIndex ]);
			byte bagIndex = this.equipped[this.listIndex ];
			GameMain.removeRowAt(bagIndex, GameMain.skillBag);
			--this.listIndex  ;
		} else {
			GameMain.swapRows(p.equipped, GameMain.skillBag, this.selectedIndex2,
					this.equipped[this.listIndex ]);
		}

		// The bag has changed, so the candidate list and its bag indices are rebuilt for the same
		// slot kind.
		this.filterSlots(this.getEquipKind());
	} else {
		this.showMessages(new String[] { "等级不够" });
	}

	p.recalcStats();
}

 //根据当前角色的职业和所选装备栏，得到可装备的物品种类
 private byte getEquipKind()
{
  // The current member is `party[phase]`, so `phase` must be a valid party index here.
  byte job = GameMain.fighters[GameMain.party[GameMain.phase]].job;
  // Slot 4 always maps to kind 7, whatever the job. Job 0 maps slots 0 to 3 to kinds 0, 3, 4 and
  // 6. Jobs 1 and 2 share kinds 8, 5 and 9 for slots 1 to 3 and differ only in slot 0 (1 or 2).
  // Any other job or slot gives -1.
  return (byte) (this.selectedIndex2 == 4 ? 7 : (job == 0 ? (this.selectedIndex2 == 0 ?  0 : (this.selectedIndex2 == 1 ? 3 : (this.selectedIndex2 == 2 ? 4 : (this.selectedIndex2 == 3 ? 6 : -1))))
: (job == 1 ? (this.selectedIndex2 == 0 ?  1 : (this.selectedIndex2 == 1 ? 8 : (this.selectedIndex2 == 2 ? 5 : (this.selectedIndex2 == 3 ? 9 : -1))))
: (job == 2 ? (this.selectedIndex2 == 0 ?  2 : (this.selectedIndex2 == 1 ? 8 : (this.selectedIndex2 == 2 ? 5 : (this.selectedIndex2 == 3 ? 9 : -1))))
: -1))));

}
    /**
     * Rebuilds `candidates` from scratch and keeps `equipped` parallel to it, so `equipped[k]` is
     * the bag index of `candidates[k]`. If no row matches, both stay null, and `equipItem` then
     * does nothing.
     */
    public void filterSlots(byte equipType) {
	this.candidates = null;
	this.equipped = null;

	for (int i = 0; i < GameMain.skillBag.length ; ++i) {
		// A row qualifies when its first byte is nonzero, its second byte is zero and its item's
		// kind equals `equipType`.
		if ((GameMain.skillBag[i][0] != 0)
				&& (GameMain.skillBag[i][1] == 0)
				&& (GameMain.equipments[GameMain.skillBag[i][2]].kind  == equipType)) {
			this.candidates = GameMain.appendRow(this.candidates,
					GameMain.skillBag[i]);
			this.equipped = GameMain.appendByte(this.equipped, (byte) i);
		}
	}
    }
}
