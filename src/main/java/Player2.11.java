import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Record loading, plus the drawing and animation helpers for the menus,
// dialogs and particle effects.
public final class Player2 extends Canvas {

	protected static final byte COL_COUNT = 7;
	protected static final byte kindB = 43;

	protected static final byte kindC = 65;

	static RecordStore recordStore;
	static byte[][] recordInfo = new byte[slotCount][4];
	static byte[][] saveMembers = new byte[slotCount][];

	static byte[][] loadFlags = new byte[slotCount][];

	public static int fontHeight = font.getHeight();

	/** 菜单绘制区域 */
	int panelX = 72;
	int panelY = 18;
	GameMain game;

	boolean flag;
	byte pendingState = 0;

	int frameCounter;
	byte frameCounter2;
	public static int blinkTick = 0;

	static short listType = 1;

	/**
	 * Record ids start at 1, so slot 0 reads record 1. Every read below must match the byte layout
	 * the record was written in, because one field read out of order shifts all later fields.
	 */
	public boolean loadRecord(int slot, boolean isLoaded) {
		openRecordStore();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					recordStore.getRecord(slot + 1));
			DataInputStream dis = new DataInputStream(bais);
			//读取信息
			for (int i = 0; i < recordInfo[slot].length; i++) {
				recordInfo[slot][i] = dis.readByte();
			}
			// The count is a signed byte, so a negative value throws. The exception is caught
			// below, and the method returns false.
			byte size = dis.readByte();
			saveMembers[slot] = new byte[size];
			loadFlags[slot] = new byte[size];

			for (int i = 0; i < saveMembers[slot].length; i++) {
				saveMembers[slot][i] = dis.readByte();
			}
			for (int i = 0; i < loadFlags[slot].length; i++) {
				loadFlags[slot][i] = dis.readByte();
			}

			// Without isLoaded only the header, member list and flags are read, which is enough to
			// describe the slot.
			if (isLoaded) {
				// A zero in header byte 1 starts a new game instead of loading the rest.
				if (recordInfo[slot][1] == 0) {
					game.resetGame();
					bais.close();
					dis.close();
					recordStore.closeRecordStore();
					return false;
				}

				Flags.flagBytes = new byte[300];
				for (int i = 0; i < Flags.flagBytes.length; i++) {
					Flags.flagBytes[i] = dis.readByte();
				}
				Flags.flagShorts = new short[10][3];
				for (int i = 0; i < Flags.flagShorts.length; i++) {
					for (int j = 0; j < 3; j++) {
						Flags.flagShorts[i][j] = dis
								.readShort();
					}

				}

				game.targetCol = dis.readShort();
				game.targetRow = dis.readShort();
				game.targetLayer = dis.readShort();
				game.targetFlag = dis.readBoolean();
				game.activeNpc = dis.readByte();
				classCount = dis.readByte();
				extraFlag = dis.readByte();
				game.pendingAction = dis.readByte();
				listType = dis.readShort();

				game.gold = dis.readInt();

				//技能
				for (int i = 0; i < game.skillBag.length; i++) {
					for (int j = 0; j < game.skillBag[i].length; j++) {
						game.skillBag[i][j] = dis.readByte();
					}
				}
				//配方
				for (int i = 0; i < game.recipeBag.length; i++) {
					for (int j = 0; j < game.recipeBag[i].length; j++) {
						game.recipeBag[i][j] = dis.readByte();
					}
				}
				//材料
				for (int i = 0; i < game.materialBag.length; i++) {
					for (int j = 0; j < game.materialBag[i].length; j++) {
						game.materialBag[i][j] = dis.readByte();
					}
				}


				// Items 45 to 55 inclusive: 11 entries, two shorts each.
				for (int i = 45; i <= 55; i++) {
					game.items[i].price = dis.readShort();

					game.items[i].weight = dis
							.readShort();
				}

				for (int i = 0; i < FighterData.statTable.length; i++) {
					for (int j = 0; j < FighterData.statTable[i].length; j++) {
						FighterData.statTable[i][j] = dis.readShort();
					}
				}

				extraCountA = dis.readByte();
				extraCountB = dis.readByte();
				// A zero count leaves the array null and reads no bytes for it.
				game.learnedRecipesA = (extraCountA == 0) ? null : new byte[extraCountA];
				game.learnedRecipesB = (extraCountB == 0) ? null : new byte[extraCountB];

				if (extraCountA != 0) {
					for (int i = 0; i < game.learnedRecipesA.length; i++) {
						game.learnedRecipesA[i] = dis.readByte();
					}
				}
				if (extraCountB != 0) {
					for (int i = 0; i < game.learnedRecipesB.length; i++) {
						game.learnedRecipesB[i] = dis.readByte();
					}
				}

				game.party = new byte[dis.readByte()];

				for (int i = 0; i < game.party.length; i++) {
					game.party[i] = dis.readByte();
				}



				// Always three fighters are read, whatever the party size read above.
				for (int i = 0; i < 3; i++) {
					game.fighters[i].actTime = dis.readByte();
					game.fighters[i].hp = dis.readShort();
					game.fighters[i].maxHp = dis.readShort();
					game.fighters[i].exp = dis.readShort();

					for (int j = 0; j < game.fighters[i].skillSlots.length; j++) {
						for (int k = 0; k < game.fighters[i].skillSlots[j].length; k++) {
							game.fighters[i].skillSlots[j][k] = dis.readByte();
						}
					}
					// A zero size reads nothing and leaves the fighter's existing extraSkills
					// unchanged.
					size = dis.readByte();
					if (size != 0) {
						game.fighters[i].extraSkills = new byte[size];
						for (int k = 0; k < game.fighters[i].extraSkills.length; k++) {
							game.fighters[i].extraSkills[k] = dis.readByte();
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
		}
		return false;
	}




	public void drawLabelButton(int x, int y, int width,
			int height, int layer, boolean selected, String label) {
		drawFramePanel((short) 262, buttonRects, x, y, width, height, 15062383,
				layer, false);
		// The label is centred on the button, nudged 1 px right and 1 px up.
		ResourceGraphics.queueText((byte) 4, label, x + width / 2 + 1,
				y + height / 2 - 1, 33, selected ? 999858 : 7208956,
				layer);
	}

	public void drawPagedMessage(int offsetX, int offsetY) {
		drawFrame(0, 1);
		String[] as = {"胜败乃兵家常事，大侠无需重新来过，花12000游戏金币复活，重返战斗。（无需发送短信！）"};

		itemsPerPage = 9;
		String[] ms = splitText(as[0], 11);
		// Ceiling division: for example, 10 lines at 9 per page gives 2 pages.
		pageCount = ((ms.length - 1) / itemsPerPage) + 1;
		// Stepping one past either end wraps around: -1 becomes the last page, and pageCount
		// becomes 0.
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = ((pageIndex + pageCount) % pageCount);
		}
		for (int i = 0; i < itemsPerPage; i++) {
			if (pageIndex * itemsPerPage + i < ms.length) {
				ResourceGraphics.queueText((byte) 4, ms[pageIndex * itemsPerPage + i], offsetX + 160, offsetY + 30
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
		// The confirm label is shown only on the last page, so the whole text is paged through
		// first.
		if (pageIndex == pageCount - 1) {

			ResourceGraphics.queueText((byte) 4, "确定", MapView.camX + 2,
					MapView.camY + 240 - 2, 0x24,
					0xfff8a9, 500);
		}

		ResourceGraphics.queueText((byte) 4, "放弃", MapView.camX + 320 - 2,
				MapView.camY + 240 - 2, 0x28, 0xfff8a9, 500);

	}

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
	 * Releases the four icons and the logo strip 186 used by the select screen.
	 */
	private void loadIcons() {
		for (int i = 0; i < iconIds.length; i++) {
			ResourceGraphics.releaseImage(iconIds[i]);
		}
		ResourceGraphics.releaseImage(186);

	}

	static byte iconCount = 15;

	/** 图标ID */
	short[] iconIds = { 63, 64, 65, 66 };

	// 轮流展示各游戏的图标与介绍
	public void drawSelectScreen(Graphics g, int x, int y) {
		fillScreen(g, 0);

		ResourceGraphics.queueImage(iconIds[animFrame], x + 72, y + 30, 0x14, (byte) 0, 1);
		ResourceGraphics.queueText((byte) 4, gameNames[animFrame], x + 160, y + 90, 0x10 | 1,
				0xffffff, 1);

		String[] ad = splitText(adTexts[animFrame], 14);
		for (int i = 0; i < ad.length; i++) {

			ResourceGraphics.queueText((byte) 4, ad[i], x + 160, y + 110+i*20, 0x10 | 1,
					0xffffff, 1);
		}
		ResourceGraphics.queueText((byte) 4, "免费下载(不含通信费)", x + 160, y + 150, 0x10 | 1, 0xffffff, 1);
		int MARGIN = 10;
		// Width of the logo row: 29 px per logo plus a 10 px gap each. With four names, 155 px,
		// starting at x 82 to centre in 320.
		int logoWidth = 29 * gameNames.length + MARGIN * gameNames.length - 1;
		int logoStartX = (320 - logoWidth) / 2;
		for (int i = 0; i < gameNames.length; i++) {
			// Source y 0 is the highlighted row of the strip, and 29 is the dimmed row.
			ResourceGraphics.queueImageRegion(186, x + logoStartX + i * (MARGIN + 29), y + 210, i * 29, (animFrame == i) ? 0 : 29, 29, 29, 0x14, (byte) 0, 1);
		}

		ResourceGraphics.queueImage(185, x + 107, y + 185, 0x14, (byte) 0, 1);
		ResourceGraphics.queueRoundRect((byte) 1, x + 110, y + 188, frameCounter2 * 2, 3, true, 0x14, 0xff0000, 1);



		ResourceGraphics.queueImage(183, x + 3+ ((blinkTick % 4 < 2) ? 0 : -1), y + 200, 0x14, (byte) 0, 1);
		ResourceGraphics.queueImage(183, x + 320 - 18+ ((blinkTick % 4 < 2) ? 0 : 1), y + 200, 0x14, (byte) 1, 1);
		// The progress bar grows 2 px a frame. After 51 frames the next game is shown, wrapping to
		// the first.
		if (++frameCounter2 > 50) {
			frameCounter2 = 0;
			animFrame = animFrame == gameNames.length - 1 ? 0 : (animFrame + 1);
		}

		drawDialogButtons("免费下载", "返回菜单");
	}


	public void drawRain() {

		for (int i = 0; i < canvasWidthLimit / 2; i++) {
			// The sine value is fixed point with 16 fraction bits. The >> 16 turns it, scaled by
			// rainScale, into a pixel sway.
			ResourceGraphics.queueImageRegion(276,
					MapView.camX - 4 + ((ResourceGraphics.sinFixed(i * rainSpacing + animStep * rainSpeed) * rainScale) >> 0x10), i * 2 + MapView.camY, (canvasHeightLimit >>> 1) - canvasHeightLimit / 2,
					i * 2, canvasHeightLimit, 2, 0x24,
					(byte) 0, 10);
		}
		// animStep takes the values 0 to 10 before wrapping to 0.
		if (animStep++ > 9) {
			animStep = 0;
		}

	}

	/** 歪んだ数 */
	int canvasWidthLimit = 300;
	/** ゆがんだ高さ**/
	int canvasHeightLimit = 240;
	int rainSpacing = 8;
	int animStep = 0;
	/** 2振幅 36速度 */
	int rainScale = 2;
	int rainSpeed = 36;

	short[][] cellTable;
	short flashStep;
	static boolean animating = false;

	int menuState;

	/**
	 * Each particle holds x, y and a streak length of 20 to 100.
	 */
	void initParticles() {
		cellTable = new short[15][4];
		for (int i = 0; i < cellTable.length; i++) {
			cellTable[i][0] = (short) game.randomRange(MapView.camX, MapView.camX + 320);
			cellTable[i][1] = (short) game.randomRange(MapView.camY, MapView.camY + 240);
			cellTable[i][2] = (short) game.randomRange(20, 100);

		}

	}

	void updateParticles() {
		if (menuState == -1) {
			return;
		}
		drawFrame(0, 999);
		for (int i = 0; i < cellTable.length; i++) {
			// Streaks rise 80 px per frame. Above the top they respawn up to 120 px below the
			// screen with a new x and length.
			cellTable[i][1] -= 0x50;
			if (cellTable[i][1] < MapView.camY - 100) {
				cellTable[i][0] = (short) game.randomRange(MapView.camX, MapView.camX + 320);
				cellTable[i][1] = (short) game.randomRange(MapView.camY + 240, MapView.camY + 240 * 2 - 240 / 2);
				cellTable[i][2] = (short) game.randomRange(20, 100);
			}
			ResourceGraphics.queueRoundRect((byte)1, cellTable[i][0], cellTable[i][1], 1, cellTable[i][2], true,
					0x14, 0x555555, 9999);
		}
		// The first image slides down to y 160 over 9 frames and holds until step 40. From step 41
		// it falls from y 180, and image 159 follows from y 20. The sequence ends after 81 frames.
		if (menuState == 1) {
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
				animating = false;
			}
		} else {
			ResourceGraphics.queueImage(160, MapView.camX
					+ 320 / 2, MapView.camY + flashStep * 20, 0x24, (byte) 0, 9998);
			// The single image falls 20 px a frame for 21 frames.
			if (++flashStep > 20) {
				flashStep = 0;
				animating = false;
			}
		}
	}

	byte[][] buttonRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };

	int deadline;

	int charSeed;
	static byte NO_ITEM = -3;
	static byte extraFlag;
	byte extraCountA;
	byte extraCountB;
	static byte classCount = 2;
	static int animFrame = 0;
	static int pageIndex;

	int tickCount;
	boolean needRepaint;
	static int pageCount;
	/** 滚动区域 */
	int itemsPerPage = 9;

	void resetBattle() {
		game.buildRandomDeck();

		// The spin starts on a random cell. charSeed equals tickCount, so the slow start counts
		// from zero.
		charSeed = tickCount = game.randomUpTo(23);
		resultTimer = 0;
		needRepaint = false;
		deadline = 0;
		blinkTick = 0;
	}

	int resultTimer;

	void drawBoard(int offsetX, int offsetY, int layer) {
		frameCounter++;
		drawFrame(0, layer);

		ResourceGraphics.queueImage(173, offsetX + panelX, offsetY + panelY, 20,
				(byte) 0, layer);
		// Shown 3 ticks out of 5, so the hint blinks.
		if (blinkTick % 5 < 3) {
			// The hint is centred assuming five glyphs, each fontHeight wide, inside the 176 px
			// panel.
			ResourceGraphics.queueText((byte) 4, "5号键停止",
					offsetX + panelX + (176 - 5 * fontHeight) / 2, offsetY + panelY + 165, 0x14, 0xffff,
					layer);
		}
		// Offsets of the 24 board cells, clockwise around the panel border. deckOrder needs no
		// more entries than this.
		short[][] positions = { { 13, 32, 51, 70, 89, 108, 127, 146, 146, 146, 146,
				146, 146, 127, 108, 89, 70, 51, 32, 13, 13, 13, 13, 13 },
				{ 18, 18, 18, 18, 18, 18, 18, 18, 37, 56, 75, 94, 113, 113, 113, 113,
						113, 113, 113, 113, 94, 75, 56, 37 } };
		for (int i = 0; i < game.deckOrder.length; i++) {
			short type = game.deckOrder[i][0];
			short param = game.deckOrder[i][1];
			short count = game.deckOrder[i][2];

			switch (type) {
				case 1:
					ResourceGraphics.queueImageRegion(
							157,
							offsetX + panelX + positions[0][i],
							offsetY + panelY + positions[1][i], game.items[param].spriteIndex * 16, 0, 16, 16,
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

		// The marker walks the ring, so tickCount is taken modulo 24.
		drawIcon(offsetX + panelX + positions[0][tickCount % 24] + 8,
				offsetY + panelY + positions[1][tickCount % 24] + 8, 3,
				layer);

		advanceWalk();
	}

	/**
	 * Marker pacing for the board spin. Before the stop (needRepaint false) a step waits max(1, 10
	 * - steps taken) frames: 10 frames for the first step, then 9, down to one frame per step from
	 * the tenth on. After the stop, steps run every frame up to deadline and then slow by one
	 * frame per extra cell.
	 */
	void advanceWalk() {
		if (needRepaint) {
			if (tickCount > deadline) {
				// Fifteen cells past deadline the marker lands: charSeed takes the landing cell,
				// and resolveCell then runs every frame until the state changes.
				if (Math.min(15, tickCount - deadline) == 15) {
					tickCount = tickCount;
					charSeed = tickCount % 24;
					resolveCell();
				} else if (frameCounter % Math.min(15, tickCount - deadline) == 0) {
					tickCount++;
					frameCounter = 0;

				}
			} else {
				tickCount++;
				frameCounter = 0;
			}

		} else {
			if (frameCounter % Math.max(1, 10 - (tickCount - charSeed)) == 0) {
				tickCount++;
				frameCounter = 0;

			}
		}
	}

	/**
	 * Runs once per frame after landing. The prize for the landing cell is shown once, when
	 * resultTimer reaches 30, and the screen leaves at 50.
	 */
	void resolveCell() {

		short type = game.deckOrder[charSeed][0];
		short param = game.deckOrder[charSeed][1];
		short count = game.deckOrder[charSeed][2];
		if (resultTimer == 30) {
			switch (type) {

				case -1:
					showMessages(new String[] {
							"很遗憾…您获得的是：",
							"空门！"
					});
					break;

				case 1:
					game.showItemGain(param, count, true);
					break;
				case 2:
					game.showMaterialGain(param, count, true);
					break;

				case 0:
					game.showSkillGain(param, 3, true);
					break;
				case 3:

					game.addGold(param, true);
					break;
				case 4:
					showMessages(new String[] {
							"再来一次！"
					});
					// A replay cell restarts the spin from the landing cell and resets the timers,
					// so the state change below never runs.
					tickCount = charSeed;
					needRepaint = false;
					resultTimer = 0;
					blinkTick = 0;
					return;
				default:
					break;
			}

		}


		if (++resultTimer >= 50) {
			if (NO_ITEM == 41) {
				setState((byte) 13);
			} else {
				setState((byte) 7);
			}
		}

	}

	/**
	 * True when every party member's actTime sums to 60 each. An empty party gives true.
	 */
	boolean allUnitsFull() {
		int totalActionTime = 0;
		int maxTime = 0;
		for (int i = 0; i < game.party.length; i++) {
			totalActionTime += game.fighters[game.party[i]].actTime;
			maxTime += 60;
		}
		return totalActionTime == maxTime;
	}


	void drawRewardScreen() {
		drawFrame(0, 0);

		short panelW = 168;
		short panelH = 120;
		short px = (short) ((MapView.screenW - panelW) / 2);
		short py = (short) ((MapView.screenH - panelH) / 2);
		String[] len = new String[] {

				"花费20000金币",
				"使当前人物学会",
				"所有技能并将",
				"技能升至满级!"

		};
		for (int i = 0; i < len.length; i++) {
			ResourceGraphics.queueText((byte) 4, len[i],
					MapView.camX + px + 84, MapView.camY + 10 + i * 20, 33,
					0xfff8a9, 1000);
		}
		game.uiScreen.draw(0, 1, false);

	}

}
