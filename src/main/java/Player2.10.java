import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Player2 extends Canvas {
	public static int fontHeight = font.getHeight();
	
	protected final static byte ROW_COUNT = 5, COL_COUNT = 7;
	public static int blinkTick = 0;
	GameMain game;
	
	int panelX = 72;
	int panelY = 18;
	byte buyMode;
	byte popupItemCount = 3;
	byte actionType;
	boolean actionPending;
	boolean busy;
	static int pageCount, pageIndex;
	static short listType = 1;
	byte selectedIndex;
	byte[][] buttonRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
	int stepCounter = 0;

	/**
	 * The result indexes the colors array in drawPanel: 0 grey, 1 red (unfinished), 2 green
	 * (finished). Raw values with +1 must be 0 or 1 to stay in range.
	 */
	int getStatusCode(int index) {
		switch (index) {

		case 0:
			return GameVars.values[10];
		case 1:
			return GameVars.values[8];
		case 2:
			return GameVars.values[112];
		case 3:
			return GameVars.values[213];
            case 4:
			return GameVars.values[214];
            case 5:
			return GameVars.values[215];			
		case 6:
			return GameVars.values[110];
		case 7:
			if (GameVars.values[99] == 3)
				return 2;
			if (GameVars.values[98] == 0)
				return 0;
			if (GameVars.values[98] == 1)
				return 1;
			break;
		case 8:
			if (GameVars.values[81] == 0)
				return 1;
			if (GameVars.values[81] == 2)
				return 2;
			break;
		case 9:
			return GameVars.values[118] + 1;
		case 10:
			return GameVars.values[114] + 1;
		case 11:
			return GameVars.values[115] + 1;
		case 12:
			return GameVars.values[116] + 1;
		case 13:
			return GameVars.values[117] + 1;
		case 14:
			return GameVars.values[210] + 1;
		case 15:
			if (GameVars.values[211]<4)return 1;
			else return 2;
		case 16:
			return GameVars.values[109] + 1;
		default:
			break;
		}
		return 0;
	}
		
    void drawPanel(int i, int j) {
		int num = 0, interval = 1, startIndex;
		String lines[];
		String desc[]={ 
		"拯救小鸡", "美容养颜", "罢工的小鸡", "窃听风云", "鸡与酒的交易", "柳暗花明", "笑断肠", "迷路的小杰",
		"将军令碎片一","将军令碎片二","将军令碎片三","将军令碎片四","将军令碎片五","将军令碎片六",
        "感天动地", "战无不胜", "失落的神器"};
		pageCount = 2;
		drawBackground(interval);
		drawFramePanel((short) 263, buttonRects, i + 160 - 60, j + panelY - 5, 120, 32, 0xE5D56F, interval, false);
		ResourceGraphics.queueImageRegion(256, i + 160 - 16, j + panelY + 18, pageIndex == 0 ? 0 : 32, 0, 32, 17, 36, (byte) 0, 1);
		if (pageIndex == 1) {
			num = 5;
			int[] colors = new int[] { 0x7D7D7D, 0xFF0000, 0x00FF00 };
			if (actionPending) {
				lines = splitText(FighterData.itemText[selectedIndex], 8);
				for (int k = 0; k < lines.length; k++)
					ResourceGraphics.queueText((byte) 4, lines[k], i + panelX + 15, j + panelY + 65 + k * 22 + (fontHeight / 2), 36, 0xFFFFC5, 1);
				ResourceGraphics.queueText((byte) 4, getStatusCode(selectedIndex) == 1 ? "【未完成】" : "【已完成】", i + panelX + 15, j + panelY + 45, 36, getStatusCode(selectedIndex) == 1 ? colors[1] : colors[2], 1);
			} else {
				// The list is shown in windows of 5. For example, selectedIndex 7 gives startIndex
				// 5, with the highlight on row 2.
				startIndex = ((selectedIndex >= num) ? (selectedIndex / num) * num : 0);
				drawBorder(i + panelX + 15, j + panelY + 25 + (selectedIndex - startIndex) * 22 + (fontHeight / 2), 135, 25, interval, interval, 0x270A00, false);
				ResourceGraphics.queueRoundRect((byte) interval, i + panelX + 155, j + panelY + 35, 3, 140, true, 20, 0x959595, 1);
				drawDistributedMarker(i + panelX + 155, j + panelY + 35, selectedIndex, desc.length, 140, interval);
				int counter = 0;
				for (int k = startIndex; k < desc.length && k < startIndex + num; k++) {
					ResourceGraphics.queueText((byte) 4, desc[k], i + panelX + 30, j + panelY + 45 + counter * 22 + (fontHeight / 2), 36, colors[getStatusCode(k)], 1);
					counter++;
				}
				drawIcon(i + panelX + 20, j + panelY + 45 + (selectedIndex - startIndex) * 22, interval, interval);
			}
		} else {
			// listType is 1-based, so listType 1 reads groupText[0]. Text is shown 9 lines per
			// page.
			lines = splitText(FighterData.groupText[listType - 1], 8);
			num = 9;
			startIndex = pageIndex * num;
			for (int k = 0; k < num; k++) {
				if (startIndex + k >= lines.length)
					break;
				ResourceGraphics.queueText((byte) 4, lines[startIndex + k], i + panelX + 15, j + panelY + 45 + k * 22 + (fontHeight / 2), 36, 0xFFFFC5, 1);
			}
		}
		drawScrollArrow(i + panelX + 58, j + panelY + 10, 3, interval);
		drawScrollArrow(i + panelX + 117, j + panelY + 10, 1, interval);
		drawNavButtons(-1, interval, false);
	}
	
	public void deleteSaveData() {
		try {
			// Deletes the whole store, including the remainingCounts record.
			RecordStore.deleteRecordStore("sg_tmq");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
			// placeholders, and record 3 holds SmsData.remainingCounts.
			if (recordStore.getNumRecords() < 1) {
				byte[] temp = new byte[] { 0, 0, 0, 0 };
				recordStore.addRecord(temp, 0, temp.length);
				recordStore.addRecord(temp, 0, temp.length);
				recordStore.addRecord(SmsData.remainingCounts, 0, SmsData.remainingCounts.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception localRecordStoreException) {
		}
	}

	public void readSaveData() {
		openRecordStore();
		try {
			// Record 3 holds remainingCounts. If it is missing, the current counts are appended
			// instead.
			DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
			localDataInputStream.read(SmsData.remainingCounts);
			localDataInputStream.close();
		} catch (InvalidRecordIDException localInvalidRecordIDException) {
			try {
				recordStore.addRecord(SmsData.remainingCounts, 0, SmsData.remainingCounts.length);
			} catch (RecordStoreException localRecordStoreException) {
				System.out.println("readSmsDB addRecord error!");
			}
		} catch (Exception localException) {
		} finally {
			closeRecordStore();
		}
	}

	public static void writeSaveData() {
		openRecordStore();
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
		try {
			localDataOutputStream.write(SmsData.remainingCounts);
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			// Overwrites record 3 only; the slot records are untouched.
			recordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
			localByteArrayOutputStream.close();
			localDataOutputStream.close();
		} catch (InvalidRecordIDException localInvalidRecordIDException) {
			try {
				recordStore.addRecord(SmsData.remainingCounts, 0, SmsData.remainingCounts.length);
			} catch (RecordStoreException localRecordStoreException) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception localException) {
		} finally {
			closeRecordStore();
		}
	}
	
	void fillSaveSlot(int slotid) {
		// Calendar.MONTH is zero-based, hence the +1. Fields 5, 11 and 12 are day of month, hour
		// of day and minute.
		recordInfo[slotid][0] = (byte) (calendar.get(2) + 1);
		recordInfo[slotid][1] = (byte) calendar.get(5);
		recordInfo[slotid][2] = (byte) calendar.get(11);
		recordInfo[slotid][3] = (byte) calendar.get(12);
		saveNames[slotid] = game.viewport.title;
	    // This stores a reference to game.party itself, so later changes to the party show up in
	    // this slot.
	    saveMembers[slotid] = game.party;
		loadFlags[slotid] = new byte[game.party.length];
		for (int i = 0; i < game.party.length; i++)
		loadFlags[slotid][i] = (byte) game.fighters[game.party[i]].kind;
		
	}

	static RecordStore recordStore;
	static byte[][] recordInfo = new byte[slotCount][4];
	static String[] saveNames = new String[slotCount];
	static byte[][] saveMembers = new byte[slotCount][];
	static byte[][] loadFlags = new byte[slotCount][];
	Calendar calendar;
	byte saveStep,extraCountA,extraCountB;
	
	static byte classCount = 2, extraFlag;
	/**
	 * Advances one step per call and returns true only once saveStep reaches 8. Steps 0, 1 and 5
	 * to 7 do nothing but count, so a save spans several calls.
	 */
	public boolean saveSlotStep(int i) {
		calendar = Calendar.getInstance();
		switch (saveStep) {
		case 2:
			game.setTarget(game.npcs[game.activeNpc].getCellX(), game.npcs[game.activeNpc].getBottomRow(), game.npcs[game.activeNpc].facing, game.npcs[game.activeNpc].visible);
			fillSaveSlot(i);
			break;
		case 3:
			openRecordStore();
			break;
		case 4:
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// This byte order is the slot record format, and any reader must consume fields in
				// exactly this order. It starts with 4 timestamp bytes and a member count. The
				// load flags follow with no count of their own, one per member.
				for (int k = 0; k < recordInfo[i].length; k++)
					dos.writeByte(recordInfo[i][k]);
				dos.writeByte(saveMembers[i].length);
				for (int k = 0; k < saveMembers[i].length; k++)
					dos.writeByte(saveMembers[i][k]);
				for (int k = 0; k < loadFlags[i].length; k++)
					dos.writeByte(loadFlags[i][k]);
				// Each of the 300 values is cut to one byte, so only -128..127 survive unchanged.
				// For example, 200 is stored as -56.
				for (int k = 0; k < 300; k++)
					dos.writeByte((byte) GameVars.values[k]);
				for (int k = 0; k < 10; k++)
					for (int j = 0; j < 3; j++)
						dos.writeShort(GameVars.table[k][j]);
				dos.writeShort(game.targetCol);
				dos.writeShort(game.targetRow);
				dos.writeShort(game.targetLayer);
				dos.writeBoolean(game.targetFlag);
				dos.writeByte(game.activeNpc);
				dos.writeByte(classCount);
				dos.writeByte(extraFlag);
				dos.writeByte(game.pendingAction);
				dos.writeShort(listType);
				dos.writeInt(game.gold);
				for (int k = 0; k < game.skillBag.length; k++)
					for (int j = 0; j < game.skillBag[k].length; j++)
						dos.writeByte((byte) game.skillBag[k][j]);
				for (int k = 0; k < game.recipeBag.length; k++)
					for (int j = 0; j < game.recipeBag[k].length; j++)
						dos.writeByte((byte) game.recipeBag[k][j]);
				for (int k = 0; k < game.materialBag.length; k++)
					for (int j = 0; j < game.materialBag[k].length; j++)
						dos.writeByte((byte) game.materialBag[k][j]);
				//物品id为45-55
				for(int k=45;k<=55;k++){
				// 11 items (45 to 55) at two shorts each add 44 bytes. Value and amount must fit
				// in a short.
				dos.writeShort((short)game.items[k].value);
				dos.writeShort((short)game.items[k].amount);
				}
				for (int k = 0; k < FighterData.stats.length; k++)
					for (int j = 0; j < FighterData.stats[k].length; j++)
						dos.writeShort(FighterData.stats[k][j]);
				 
				// A null recipe list is written as count 0, with no bytes following it.
				extraCountA = (byte) (game.learnedRecipesA == null ? 0 : game.learnedRecipesA.length);
			    extraCountB = (byte) (game.learnedRecipesB == null ? 0 : game.learnedRecipesB.length);
				dos.writeByte(extraCountA);
			    dos.writeByte(extraCountB);
			    if (extraCountA != 0) {
			      for (int k = 0; k < game.learnedRecipesA.length; k++)
			        dos.writeByte(game.learnedRecipesA[k]);
			    }
			    if (extraCountB != 0) {
			      for (int k = 0; k < game.learnedRecipesB.length; k++)
			        dos.writeByte(game.learnedRecipesB[k]);
			    }				 				 					 
				dos.writeByte(game.party.length);
				for (int k = 0; k < game.party.length; k++)
					dos.writeByte(game.party[k]);
				// Exactly three fighters are always written, whatever the party size.
				for (int k = 0; k < 3; k++) {
					dos.writeByte(game.fighters[k].kind);
					dos.writeShort(game.fighters[k].level);
					dos.writeShort(game.fighters[k].hp);
					dos.writeShort(game.fighters[k].mp);
					for (int j = 0; j < game.fighters[k].skillRows.length; j++)
						for (int l = 0; l < game.fighters[k].skillRows[j].length; l++)
							dos.writeByte(game.fighters[k].skillRows[j][l]);
					// One length byte comes first, then the extra bytes. Null is written as length
					// 0.
					dos.writeByte((byte) (game.fighters[k].extra == null ? 0 : game.fighters[k].extra.length));
					if (game.fighters[k].extra != null)
						for (int q = 0; q < game.fighters[k].extra.length; q++)
							dos.writeByte(game.fighters[k].extra[q]);
				}
				byte[] data = baos.toByteArray();
				baos.close();
				dos.close();
				try {
					// Slot i lives in record i + 1, because RMS record IDs start at 1.
					recordStore.setRecord(i + 1, data, 0, data.length);
				} catch (Exception e) {
					// If the set fails, addRecord stores the data under the next free ID, which
					// need not be i + 1.
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				// On a write error the sequence restarts from step 0, busy is cleared and false is
				// returned, so the caller sees no success.
				saveStep = 0;
				busy = false;
				showMessages(new String[] { "保存出错！" });
				return false;
			}
			break;
		case 8:
			return true;
		}
		// Each call that falls through moves to the next step. Only the failure path in step 4
		// resets saveStep to 0.
		saveStep++;
		return false;
	}
}
