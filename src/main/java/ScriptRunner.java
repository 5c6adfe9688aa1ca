import java.util.Vector;

/**
 * 剧情脚本执行类 (Story Script Runner).
 */
public class ScriptRunner {

	/** 状态: 等待准备. */
	static final String READY_STATE = "ready";
	/** 状态: 执行中. */
	static final String GO_STATE = "go";
	/** 状态: 已结束. */
	static final String END_STATE = "end";
	/** 执行模式: 顺序阻塞. */
	static final int BLOCK_MODE = 1;
	/** 执行模式: 同步并行. */
	static final int SYNC_MODE = 0;

	/**
	 * 组合命令树结构: <br>
	 * 父结点 -> Vector- 子命令结点: (String, status, mark)+ <br>
	 * 子脚本结点: (mode, status, progress, (String, status, mark)+,
	 * child)+
	 */
	private Vector scriptTree = new Vector();
	public String type;
	/**
	 * Index into Flags.values. A negative id has no event slot, so the block is never marked
	 * completed.
	 */
	public int blockId;

	/** The Constant IF_KEYWORD. */
	static final String IF_KEYWORD = "if";
	/** The Constant ELSE_KEYWORD. */
	static final String ELSE_KEYWORD = "else";
	/** The Constant END_IF_KEYWORD. */
	static final String END_IF_KEYWORD = "endIf";
	/** The Constant SYNC_KEYWORD. */
	static final String SYNC_KEYWORD = "sync";
	/** The Constant END_SYNC_KEYWORD. */
	static final String END_SYNC_KEYWORD = "endSync";
	/** The Constant LOOP_KEYWORD. */
	static final String LOOP_KEYWORD = "loop";
	/** The Constant END_LOOP_KEYWORD. */
	static final String END_LOOP_KEYWORD = "endLoop";
	static int waitTime;
	/**
	 * Holds the most recently constructed runner.
	 */
	static ScriptRunner instance;// 剧情脚本执行类的实例 (instance of this class)
	boolean returnRequested;// 是否请求返回 (whether a return has been requested)
	public static final int TYPE_NONE = -1;// 触发类型,无  (trigger type, none)
	public static final int TYPE_AREA = 0;// 触发类型,区域
	public static final int TYPE_SPRITE = 1;// 触发类型,精灵
	public static final int TYPE_NULL = 2;// 触发类型,空值
	public static final int TYPE_NEXT_AREA = 3;// 触发类型,下个区域
	private int conditionType;// 触发条件值
	private int[] spriteIndexes;// 精灵索引列表
	private int[] areaBounds;// 区域边界数组
	boolean running;// 脚本是否在运行
	/**
	 * Latch for area triggers; see checkTrigger.
	 */
	boolean conditionMet = true;
	public boolean keyOk;// 是否有按确定键
	Vector commands = null;// 存储命令行(commands vector)
	static String lastCommand = "null";// 最新的命令 (last command)
	static boolean saveRequested;
	static int savedScene;// 保存的场景 (scene to return to)
	static int savedX;// 保存的场景参数 (player x on return)
	static int savedY;// 保存的场景参数 (player y on return)
	static int savedDir;// 保存的方向
	/**
	 * 是否有未回复的场景(存储的场景). GameMain.scheduleEvent clears it, and
	 * the map walkers stand still while it is set.
	 */
	static boolean restorePending;
	static boolean savedVisible;// 保存的标志 (player visible on return)
	static boolean breakRequested;// 是否有中断的请求
	/**
	 * Second result of stripNegation, read right after each call.
	 */
	private static boolean negatedFlag = false;
	/**
	 * Second result of stripCaret, read right after each call.
	 */
	private static boolean caretFlag = false;
	/**
	 * Index of the NPC whose state saveNpcState stored; -1 means none.
	 */
	static byte savedNpcIndex = (byte) -1;
	static byte savedMotionType = 0;// 保存的动作 (saved motion)
	static int savedAnimFrame = 0;// 保存的帧
	static byte savedPauseTicks = 0;// 保存的 pauseTicks 值
	static byte savedState = 0, // 保存的当前状态
	savedNextState;// 保存的下一状态
	static int savedCurrentDir;// 保存的方向
	static int savedFacing;// 保存的朝向
	static int savedNextDir;// 保持的 NPC 方向
	static int savedNextFacing;// 保存的 NPC 朝向

	/**
	 * Constructs a new "ScriptRunner".
	 */
	public ScriptRunner() {
		instance = this;
		commands = new Vector();
	}

	/**
	 * Builds the command tree from collected command lines.
	 */
	public void buildCommandTree() {
		// With no lines the tree stays the empty vector it was created with.
		if (commands.size() == 0) {
			System.out.println("script error!!!");
			return;
		}
		// The lines are copied out and commands is set to null, so no command line can be parsed
		// after this. Build once, after all lines are in.
		String[] lines = new String[commands.size()];
		commands.copyInto(lines);
		commands.removeAllElements();
		commands = null;
		scriptTree = buildTree(lines, 0, lines.length, "", BLOCK_MODE);
	}

	/**
	 * Callback invoked for each command line parsed from the script.
	 * @param scriptLine
	 *            the command line
	 */
	public void onLine(String scriptLine) {
	}

	/**
	 * 该剧情执行一步,并且把状态往下传递 <br>
	 * (Advances one step of the story script and propagates state.)
	 */
	public void advance() {
		// A non-zero event slot means the block has completed, so nothing runs, not even the
		// trigger check. A negative blockId has no slot and is never stopped this way.
		if (blockId >= 0 && Flags.values[blockId] != 0) {
			return;
		}

		// The trigger is tested only while idle, and a trigger that fires starts execution in this
		// same call.
		if (!running) {
			checkTrigger();
		}
		if (running) {
			executeTree(this.scriptTree);
			String rootStatus = (String) this.scriptTree.elementAt(1);
			if (rootStatus.equals(END_STATE)) {
				// The triggering NPC is restored first, whether or not the tree is reset.
				restoreNpcState();
				running = false;
				// The tree is reset and control handed back only while the event is still open, so
				// a completed block keeps its ended tree.
				if (this.blockId < 0 || Flags.values[this.blockId] == 0) {
					resetTree(this.scriptTree);
					Flags.controlEnabled = true;
				}
			}
		}
		// A return command executed in this call sets this flag; it is handled after the END
		// check, so the return takes effect in the same call.
		if (returnRequested) {
			if (this.blockId < 0 || Flags.values[this.blockId] == 0) {
				resetTree(this.scriptTree);
			}
			Flags.controlEnabled = true;
			returnRequested = false;
			restoreNpcState();
		}
	}

	/**
	 * Executes one step of the script tree without checking the trigger.
	 */
	public void stepTree() {
		if (blockId >= 0 && Flags.values[blockId] != 0) {
			return;
		}

		// Unlike advance, this skips the trigger check and the NPC restore and leaves
		// Flags.controlEnabled alone.
		executeTree(scriptTree);
		String rootStatus = (String) scriptTree.elementAt(1);
		if (rootStatus.equals(END_STATE)) {
			running = false;
			if (blockId < 0 || Flags.values[blockId] == 0) {
				resetTree(scriptTree);
			}
		}
	}

	/**
	 * Parses the condition.
	 * @param condition
	 *            the string from where the condition will be read.
	 */
	private void parseCondition(String condition) {
		// Everything up to the first space is dropped. With no space, indexOf gives -1 and +1
		// makes 0, so the whole string is kept; this is the case for the single word parseLine
		// passes.
		condition = condition.substring(condition.indexOf(' ') + 1, condition
				.length());
		String[] parameters = splitString(condition, ",");
		String type = parameters[0];
		if (type.equals("area")) {
			this.conditionType = TYPE_AREA;
			// The first bound is stored one less than written.
			this.areaBounds = new int[]{parseInt(parameters[1]) - 1,
					parseInt(parameters[2]), parseInt(parameters[3]),
					parseInt(parameters[4])};
		} else if (type.equals("nextArea")) {
			this.conditionType = TYPE_NEXT_AREA;
			this.areaBounds = new int[]{parseInt(parameters[1]) - 1,
					parseInt(parameters[2]), parseInt(parameters[3]),
					parseInt(parameters[4])};
		} else if (type.equals("sprite")) {
			this.spriteIndexes = new int[parameters.length - 1];
			for (int i = 0; i < this.spriteIndexes.length; i++) {
				this.spriteIndexes[i] = parseInt(parameters[i + 1]);
			}
			this.conditionType = TYPE_SPRITE;
			// A sprite condition clears keyOk, and a keyOK line after it sets it again, so line
			// order matters.
			keyOk = false;
		} else if (type.equals("null")) {
			conditionType = TYPE_NULL;
		} else {
			conditionType = TYPE_NONE;
		}
	}

	/** Checks if the player is in the area so it can start the story scene */
	private void checkTrigger() {
		// Triggers are tested only while Flags.controlEnabled is true; the ctrl command and a
		// finishing script set it.
		if (!Flags.controlEnabled) {
			return;
		}
		int playerX = GameMain.npcs[GameMain.activeNpc].cellX, // 人物相机X
				playerY = GameMain.npcs[GameMain.activeNpc].cellY;// 人物相机
		// Triggers are tested only when the player's x equals cellX and its y equals cellY + 1.
		if (GameMain.npcs[GameMain.activeNpc].posX == playerX
				&& GameMain.npcs[GameMain.activeNpc].posY == playerY + 1) {
			// For sprite and nextArea triggers the test point moves ahead by facing: dir 0 gives
			// (+8, -24), 1 gives (+24, -8), 2 gives (+8, +8) and 3 gives (-8, -8).
			if (conditionType == TYPE_SPRITE || conditionType == TYPE_NEXT_AREA) {
				switch (GameMain.npcs[GameMain.activeNpc].currentDir) {
					case 0 :
						playerX += 8;
						playerY -= 24;
						break;
					case 1 :
						playerX += 24;
						playerY -= 8;
						break;
					case 2 :
						playerX += 8;
						playerY += 8;
						break;
					case 3 :
						playerX -= 8;
						playerY -= 8;
						break;
				}
			}

			switch (conditionType) {
				case TYPE_AREA :
				case TYPE_NEXT_AREA :
					// conditionMet is a latch: once set, the area fires again only after the test
					// point has left it and come back. It starts true, so a player placed inside
					// must step out first. When savedScene is 0x2f the latch is cleared while
					// inside instead, so the area fires on the next test without leaving.
					if (conditionMet) {
						if (savedScene == 0x2f) {
							if (ResourceGraphics.rectsOverlap(playerX, playerY, 0, 0,
									areaBounds[0], areaBounds[1], areaBounds[2],
									areaBounds[3])) {
								conditionMet = false;
							}
						} else if (!ResourceGraphics.rectsOverlap(playerX, playerY, 0, 0,
								areaBounds[0], areaBounds[1], areaBounds[2],
								areaBounds[3])) {
							conditionMet = false;
						}
					} else {
						if (ResourceGraphics.rectsOverlap(playerX, playerY, 0, 0,
								areaBounds[0], areaBounds[1], areaBounds[2],
								areaBounds[3])) {
							// With keyOk the area also needs the confirm key. The latch stays
							// clear, so the area fires again on each key press while the player is
							// inside.
							if (this.keyOk) {
								if (Player2.fireKey) {
									this.running = true;
								}
							} else {
								this.conditionMet = true;
								this.running = true;
							}
						}
					}
					break;
				case TYPE_SPRITE :
					if (this.spriteIndexes == null) {
						return;
					}
					// Sprite triggers always need the confirm key, whatever keyOk holds.
					if (Player2.fireKey == false) {
						return;
					}
					for (int i = 0; i < this.spriteIndexes.length; i++) {
						int spriteIdx = this.spriteIndexes[i];
						// The first active NPC whose 16x16 box holds the point wins. Its state is
						// saved so restoreNpcState can restore it when the script ends.
						if (GameMain.npcs[spriteIdx].visible
								&& ResourceGraphics.rectsOverlap(playerX, playerY, 0, 0,
										GameMain.npcs[spriteIdx].posX,
										GameMain.npcs[spriteIdx].posY, 16, 16)) {
							this.running = true;
							savedNpcIndex = (byte) spriteIdx;
							saveNpcState(GameMain.npcs[spriteIdx]);
							break;
						}
					}
					break;
				case TYPE_NULL :
					running = true;
					break;
			}
		}
	}


	/**
	 * 解析触发器的一行 (Parses a line from the bloc trigger)
	 * @param scriptLine
	 *            the line to process
	 */
	public void parseLine(String scriptLine) {
		// type, id, condition, keyOK, commands

		String lineKey = firstWord(scriptLine);

		if (lineKey.equals("type")) {
			// Each header line uses only its second space-separated word.
			scriptLine = splitString(scriptLine, " ")[1];
			this.type = scriptLine.trim();
		} else if (lineKey.equals("id")) {
			scriptLine = splitString(scriptLine, " ")[1];
			this.blockId = parseInt(scriptLine);
		} else if (lineKey.equals("condition")) {
			scriptLine = splitString(scriptLine, " ")[1];
			parseCondition(scriptLine);
		} else if (lineKey.equals("keyOK")) {
			scriptLine = splitString(scriptLine, " ")[1];
			this.keyOk = scriptLine.equals("true");
		} else if (lineKey.indexOf(".") != -1) {
			scriptLine = scriptLine.substring(scriptLine.indexOf(" ") + 1, scriptLine.length()).trim();
			if (!scriptLine.equals("")) {
				onLine(scriptLine);
				this.commands.addElement(scriptLine);
			}
		}
	}

	/**
	 * Erases the white spaces in a string.
	 * @param message
	 *            the string, which whitespaces will be taken out.
	 * @return the string without whitespaces.
	 */
	private static String stripSpaces(String message) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (c == ' ') {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Bulds the command tree fron the script code lines.
	 * @param lines
	 *            an array with the script code lines.
	 * @param startLine
	 *            the first script code line, which will be processed.
	 * @param endLine
	 *            the line after the last script code line to process.
	 * @param mark
	 *            the unique code identifier of the lines sequence.
	 * @param mode
	 *            the processing mode.
	 * @return the command tree.
	 */
	private Vector buildTree(String[] lines, int startLine, int endLine,
			String mark, int mode) {
		// Elements 0 to 2 are the header (mode, status, progress), so the first element sits at
		// index 3 and progress starts there. Each element's mark is its parent's mark plus "|" and
		// its own index, so a mark is the path of vector indexes from the root. Example: lines
		// {"a", "if x=1", "b", "endIf"} give a root with "a" at 3 (mark "|3") and the if node at
		// 4. The if node holds "if x=1" at 3 ("|4|3"), "b" at 4 ("|4|4") and "endIf" at 5
		// ("|4|5").
		int commandIndex = 3;// the procotol requires three lines for the
		// header.
		Vector scriptNode = new Vector();
		scriptNode.addElement("" + mode);
		scriptNode.addElement(READY_STATE);
		scriptNode.addElement("" + commandIndex);
		// A child is built from the line after its opener, so lines[startLine - 1] is the opening
		// line (if, loop, sync or {). It is stored at index 3, where executeTree reads it. The
		// root starts at line 0 and has no opener.
		if (startLine > 0) {
			String command = lines[startLine - 1];
			scriptNode.addElement(new String[]{command, READY_STATE,
					mark + "|" + commandIndex++});
		}
		int i = startLine;
		while (i < endLine) {
			String childMark = mark + "|" + (commandIndex++);
			String commandName = firstWord(lines[i]);
			int endIndex;
			// the protocol requires to look for the next end block.
			if (compareStrings(commandName, "{") == 0) {
				endIndex = findMatchingEnd(lines, i, "{", "}");
				// endIndex + 1 makes the closing line the last element of the child. Later steps
				// rely on this: jumps to size() - 1 land on the closer, and finishing the last
				// element ends the node.
				scriptNode.addElement(buildTree(lines, i + 1, endIndex + 1,
						childMark, BLOCK_MODE));
			} else if (compareStrings(commandName, IF_KEYWORD) == 0) {
				endIndex = findMatchingEnd(lines, i, IF_KEYWORD, END_IF_KEYWORD);
				scriptNode.addElement(buildTree(lines, i + 1, endIndex + 1,
						childMark, BLOCK_MODE));
			} else if (compareStrings(commandName, LOOP_KEYWORD) == 0) {
				endIndex = findMatchingEnd(lines, i, LOOP_KEYWORD,
						END_LOOP_KEYWORD);
				scriptNode.addElement(buildTree(lines, i + 1, endIndex + 1,
						childMark, BLOCK_MODE));
			} else if (compareStrings(commandName, SYNC_KEYWORD) == 0) {
				endIndex = findMatchingEnd(lines, i, SYNC_KEYWORD,
						END_SYNC_KEYWORD);
				scriptNode.addElement(buildTree(lines, i + 1, endIndex + 1,
						childMark, SYNC_MODE));
			} else {
				scriptNode.addElement(new String[]{lines[i], READY_STATE, childMark});
				endIndex = i;
			}
			// The scan resumes after the closing line, so the child's lines are not added to this
			// node a second time.
			i = endIndex;
			i++;
		}
		return scriptNode;
	}

	/**
	 * Looks for the else command, if not found it will return -1 value so the
	 * program can continue.
	 * @param scriptNode
	 *            script vector or data
	 * @return the zero- based-index line in which the else command is.
	 */
	private int findElse(Vector scriptNode) {
		// Only this node's own cells are searched; an else inside a nested child vector is passed
		// over by the instanceof test.
		for (int i = 3; i < scriptNode.size(); i++) {// ignore the first three element
			// on the vector.
			Object scriptNodeElm = scriptNode.elementAt(i);
			// the object is an String array.
			if (!(scriptNodeElm instanceof Vector)) {
				String[] commandCell = (String[]) scriptNodeElm;
				String commandName = firstWord(commandCell[0]);
				if (compareStrings(commandName, ELSE_KEYWORD) == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Looks for the end of a block (loop, if, sync or { block)
	 * @param lines
	 *            the script code lines.
	 * @param start
	 *            the present block line
	 * @param open
	 *            the opening command (if, loop, sync or {)
	 * @param close
	 *            the closing command (endIf, endLoop, endSync or })
	 * @return the line in which this block ends.
	 */
	private int findMatchingEnd(String[] lines, int start, String open,
			String close) {
		int nestCount = 0;// counter for nested blocks.
		// The scan starts on the opener itself, so the count is 1 after the first line and the
		// matching closer brings it back to 0. Only openers and closers of the same kind are
		// counted. The result is -1 when the block never closes, so every opening line needs a
		// matching closing line.
		for (int i = start; i < lines.length; i++) {
			String line = lines[i];
			String lineWord = firstWord(lines[i]);

			if (compareStrings(lineWord, open) == 0) {// look for the nested blocks.
				nestCount++;
			} else if (compareStrings(lineWord, close) == 0) {
				nestCount--;
				if (nestCount == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Marks the command at the given mark as finished.
	 * @param mark
	 *            the mark of the finished command
	 */
	public void advanceTo(String mark) {
		advanceTree(this.scriptTree, mark);
	}

	/**
	 * Marks the command at the given mark as finished and updates the
	 * status of the nodes on its path.
	 * @param scriptNode
	 *            the script node
	 * @param mark
	 *            the remaining part of the mark
	 * @return the status of the script node
	 */
	private String advanceTree(Vector scriptNode, String mark) {
		if (scriptNode.size() <= 0) {
			return END_STATE;
		}
		// Marks begin with "|", so the search starts at 1 to find the next segment. For "|4|5",
		// segmentEnd is 2, elementIndex becomes 4 and "|5" goes to the child. For a last segment
		// such as "|5", segmentEnd is the mark length.
		int segmentEnd = mark.indexOf('|', 1);// searchs for the beginning of the next
		// mark part.
		if (segmentEnd == -1) {
			segmentEnd = mark.length();
		}
		int mode = parseInt((String) scriptNode.elementAt(0));// root mode.
		int elementIndex = parseInt(mark.substring(1, segmentEnd));

		switch (mode) {
			case SYNC_MODE :// the node ends when all its elements have ended.
				String status = "end";
				// Indexes 4 to size() - 2 skip the opener at 3 and the closer at the end. A sync
				// node therefore ends as soon as all its inner elements have ended, and its
				// closing line never runs. Its status is only recomputed when a mark passes
				// through this node.
				for (int j = 4; j < scriptNode.size() - 1; j++) {
					Object scriptNodeElm = scriptNode.elementAt(j);
					// element is a child script node.
					if (scriptNodeElm instanceof Vector) {
						Vector childScriptNode = (Vector) scriptNodeElm;
						if (j == elementIndex) {// the mark goes through this child.
							String advanceStatus = advanceTree(childScriptNode,
									mark.substring(segmentEnd, mark.length()));
							if (!advanceStatus.equals(END_STATE)) {
								status = READY_STATE;
							}
						} else {
							if (!((String) childScriptNode.elementAt(1))
									.equals(END_STATE)) {
								status = READY_STATE;
							}
						}
					} else { // element is a command cell.
						String[] commandCell = (String[]) scriptNodeElm;
						if (j == elementIndex) {
							commandCell[1] = END_STATE;
						}
						if (!commandCell[1].equals(END_STATE)) {
							status = READY_STATE;
						}
					}
				}
				scriptNode.setElementAt(status, 1);
				return status;
			case BLOCK_MODE :// step to the next element of the block.
				Object scriptNodeElm = scriptNode.elementAt(elementIndex);
				if (scriptNodeElm instanceof Vector) {// element is a child
					// script node.
					Vector childScriptNode = (Vector) scriptNodeElm;
					String childStatus = advanceTree(childScriptNode, mark
							.substring(segmentEnd, mark.length()));
					if (childStatus.equals(END_STATE)) {// finished the child.
						int nextProgress = parseInt((String) scriptNode
								.elementAt(2)) + 1;
						scriptNode.setElementAt(nextProgress + "", 2);
						if (elementIndex == scriptNode.size() - 1) {// last element of the
							// block.
							scriptNode.setElementAt(END_STATE, 1);
							return END_STATE;
						}
						return READY_STATE;
					}
					return READY_STATE;
				}
				// element is a command cell.
				int nextProgress = parseInt((String) scriptNode.elementAt(2)) + 1;
				scriptNode.setElementAt(nextProgress + "", 2);
				((String[]) scriptNode.elementAt(elementIndex))[1] = END_STATE;
				// Finishing the last element, which is the closer, ends the node; that END status
				// is what moves the parent past it.
				if (elementIndex == scriptNode.size() - 1) {
					scriptNode.setElementAt(END_STATE, 1);
					return END_STATE;
				}
				return READY_STATE;
		}
		return END_STATE;
	}

	/**
	 * 执行 (Executes)
	 * @param scriptNode
	 *            the script node to execute
	 */
	private void executeTree(Vector scriptNode) {
		// nothing to execute.
		if (scriptNode.size() <= 0) {
			return;
		}
		// this script node has already finished.
		String rootStatus = (String) scriptNode.elementAt(1);
		if (rootStatus.equals(END_STATE)) {
			return;
		}

		int mode = parseInt((String) scriptNode.elementAt(0));
		switch (mode) {
			case SYNC_MODE :// execute all the commands and child script
				// nodes.
				for (int i = 4; i < scriptNode.size() - 1; i++) {
					Object scriptNodeElm = scriptNode.elementAt(i);
					if (scriptNodeElm instanceof Vector) {
						executeTree((Vector) scriptNodeElm);
					} else {
						String[] commandCell = (String[]) scriptNodeElm;
						executeCommand(commandCell);
					}
				}
				break;
			case BLOCK_MODE :
				// Only the element at the progress index runs, so a block does at most one
				// ordinary command per call. Control lines move progress and recurse within the
				// same call.
				int progress = parseInt((String) scriptNode.elementAt(2));
				Object scriptNodeElm = scriptNode.elementAt(progress);
				if (scriptNodeElm instanceof Vector) {// execute the child
					// script.
					executeTree((Vector) scriptNodeElm);
				} else {
					String[] commandCell = (String[]) scriptNodeElm;
					String command = commandCell[0];
					String cmdType = firstWord(command);
					if (cmdType.equals(LOOP_KEYWORD)) {
						command = getCommandTail(command);
						command = stripSpaces(command);
						if (evalCondition(command)) {
							// resetTree puts every status in the loop back to ready and progress
							// to 3, so the body can run again. Progress then steps past the loop
							// line to the first body element.
							resetTree(scriptNode);
							scriptNode.setElementAt(
									(progress + 1) + "", 2);
							executeTree(scriptNode);
						} else {
							// condition failed: jump to the end of the loop.
							int last = scriptNode.size() - 1;
							// Jumping to the endLoop cell and finishing it ends this node, because
							// the closer is the last element.
							scriptNode
									.setElementAt(last + "", 2);
							advanceTo(((String[]) scriptNode
									.elementAt(last))[2]);
							return;
						}
					} else if (cmdType.equals(IF_KEYWORD)) {
						command = getCommandTail(command);
						String nextProgress = "";
						command = stripSpaces(command);
						if (evalCondition(command)) {
							nextProgress = (progress + 1) + "";
						} else {
							// With no else, the jump goes to endIf and ends the node. With an else
							// at index elseIndex, execution resumes at elseIndex + 1.
							int elseIndex = findElse(scriptNode);
							if (elseIndex == -1) {
								int last = scriptNode.size() - 1;
								scriptNode.setElementAt(last + "", 2);
								advanceTo(((String[]) scriptNode
										.elementAt(last))[2]);
								return;
							}
							nextProgress = (elseIndex + 1) + "";
						}
						scriptNode.setElementAt(nextProgress, 2);
						executeTree(scriptNode);
					} else if (cmdType.equals(SYNC_KEYWORD)
							|| cmdType.equals("{")) {
						// Opening lines of sync and { blocks carry no condition; progress only
						// steps past them.
						scriptNode.setElementAt((progress + 1) + "", 2);
						executeTree(scriptNode);
					} else if (cmdType.equals(ELSE_KEYWORD)) {
						// reached the else branch: jump to the end of the block.
						int lastIndex = scriptNode.size() - 1;
						// Reaching else means the true branch has finished, so the false branch
						// must not run.
						scriptNode.setElementAt(lastIndex + "", 2);
						advanceTo(((String[]) scriptNode.elementAt(lastIndex))[2]);
					} else if (cmdType.equals(END_SYNC_KEYWORD)
							|| cmdType.equals("}") || cmdType.equals(END_IF_KEYWORD)) {
						// closing command: step past it and mark it finished.
						scriptNode.setElementAt((progress + 1) + "", 2);
						advanceTo(commandCell[2]);
					} else if (cmdType.equals(END_LOOP_KEYWORD)) {
						// back to the first command of the loop.
						scriptNode.setElementAt(3 + "", 2);
						// Progress 3 is the loop line itself, so the condition is tested again in
						// this same call before the body repeats.
						executeTree(scriptNode);
					} else {
						executeCommand(commandCell);
					}
				}
		}
	}

	/**
	 * Resets the scriptnode status.
	 * @param scriptNode
	 *            the script node to be reseted.
	 */
	private void resetTree(Vector scriptNode) {
		// The mode at 0 is kept, and at every depth the status goes to ready and progress to 3,
		// the first element after the header.
		for (int i = 0; i < scriptNode.size(); i++) {
			Object scriptNodeElm = scriptNode.elementAt(i);
			switch (i) {
				case 0 :
					break;
				case 1 :
					scriptNode.setElementAt(READY_STATE, 1);
					break;
				case 2 :
					scriptNode.setElementAt("3", 2);
					break;
				default :
					if (scriptNodeElm instanceof Vector) {
						resetTree((Vector) scriptNodeElm);
					} else {
						String[] commandCell = (String[]) scriptNodeElm;
						commandCell[1] = READY_STATE;
					}
					break;
			}
		}
	}

	/**
	 * Executes a commad.
	 * @param commandCell
	 *            the command cell: {command, status, mark}
	 */
	private void executeCommand(String[] commandCell) {
		// the command must be ready to be executed if not, just do nothing.
		if (!commandCell[1].equals(READY_STATE)) {
			return;
		}
		lastCommand = commandCell[0];
		// GO_STATE marks the command as started. Later calls, such as those a sync node makes
		// every time, do nothing until resetTree sets it back to ready.
		commandCell[1] = GO_STATE;
		String command = firstWord(commandCell[0]);
		if (command.equals("ctrl")) {
			Flags.controlEnabled = parseBool(splitString(commandCell[0],
					" ")[1]);
			resetPlayerState();
		} else if (command.equals("set")) {
			// Only the second space-separated word is used, so these argument lists cannot hold
			// spaces; anything after a second space is dropped. Empty fields are also dropped,
			// which shifts later arguments left.
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			setVariable(args[0], args[1]);
		} else if (command.equals("setNpcInitPos")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int leftBracket = args[0].indexOf("[");
			int rightBracket = args[0].indexOf("]");
			// The NPC index is read from inside the brackets of the first argument, as in name[3].
			int index = parseInt(args[0].substring(leftBracket + 1,
					rightBracket));
			Flags.positions[index][0] = parseShort(args[1]);
			Flags.positions[index][1] = parseShort(args[2]);
			Flags.positions[index][2] = parseShort(args[3]);
		} else if (command.equals("debug")) {
			int spaceIndex = commandCell[0].indexOf(" ");
			String text = commandCell[0].substring(spaceIndex,
					commandCell[0].length());
			text = text.trim();
			text = formatText(text);
			Player2.queueMessage(new String[]{text});
		} else if (command.equals("complete")) {
			int eventValue = parseInt(splitString(commandCell[0], " ")[1]);
			if (this.blockId >= 0) {
				// A non-zero value stops the script, and advance and stepTree return at once
				// while this slot is non-zero, so the block does not run again. Zero only records
				// the value.
				Flags.values[this.blockId] = (byte) eventValue;
				if (eventValue > 0) {
					this.running = false;
				}
			}
			// The save command only sets saveRequested; the game state change happens here, at
			// complete or return.
			if (saveRequested) {
				Player2.setState((byte) 11);
				saveRequested = false;
			}
			if (restorePending) {
				restoreReturnState();
			}
			if (breakRequested) {
				breakRequested = false;
			}
		} else if (command.equals("return")) {
			int eventValue = parseInt(splitString(commandCell[0], " ")[1]);
			if (this.blockId >= 0) {
				Flags.values[this.blockId] = (byte) eventValue;
			}
			this.running = false;
			// On its next call advance sees returnRequested. It resets the tree if the event slot
			// is still zero, hands control back and restores the triggering NPC.
			this.returnRequested = true;
			if (saveRequested) {
				Player2.setState((byte) 11);
				saveRequested = false;
			}
			if (restorePending) {
				restoreReturnState();
			}
			if (breakRequested) {
				breakRequested = false;
			}
		} else if (command.equals("move")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int x = parseInt(args[1]);
			int y = parseInt(args[2]);
			// This returns before advanceTo, so the cell stays in GO_STATE and the block does not
			// advance here. The mark goes to setListener with the NPC.
			GameMain.npcs[id].setListener(this, commandCell[2]);
			GameMain.npcs[id].setTarget(x, y);
			return;
		} else if (command.equals("wait")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			// Only args[1] sets the wait time.
			waitTime = parseInt(args[1]);
		} else if (command.equals("npcAppear")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int x = parseInt(args[2]);
			int y = parseInt(args[3]);
			int dir = MovingSprite.indexOfDirection(args[4]);
			GameMain.npcs[id].setNextState(-1);
			GameMain.npcs[id].place(x, y, dir);
		} else if (command.equals("npcDisappear")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			GameMain.npcs[id].hide();
		} else if (command.equals("setDir")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int dir = MovingSprite.indexOfDirection(args[1]);
			GameMain.npcs[id].setDirection(dir);
		} else if (command.equals("setFace")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int face = parseInt(args[1]);
			// Only faces 0 to 7 are accepted. Any other value falls through to advanceTo, and the
			// command completes without effect.
			if (face >= 0 && face <= 7) {
				GameMain.npcs[id].showFace(face);
				// As with move, the mark goes to setListener and the block does not advance here.
				GameMain.npcs[id].setListener(this, commandCell[2]);
				return;
			}
		} else if (command.equals("step")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			boolean skip = parseBool(args[1]);
			int times = parseInt(args[2]);
			boolean movingPlayer = parseBool(args[3]);
			if (movingPlayer) {
				id = GameMain.activeNpc;
			}
			GameMain.npcs[id].walkSteps(skip, times);
			// As with move, the mark goes to setListener and the block does not advance here.
			GameMain.npcs[id].setListener(this, commandCell[2]);
			return;
		} else if (command.equals("showAction")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			byte heldState = (byte) parseInt(args[1]);
			GameMain.npcs[id].holdState(heldState);
			// As with move, the mark goes to setListener and the block does not advance here.
			GameMain.npcs[id].setListener(this, commandCell[2]);
			return;
		} else if (command.equals("showText")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int x = parseInt(args[0]);
			int y = parseInt(args[1]);

			String title = args[2];
			StringBuffer msgBuffer = new StringBuffer();
			// The message was split on commas, so the pieces from index 3 onward are joined back
			// with commas. Empty pieces are lost in the split: "Hi,,there" comes back as
			// "Hi,there".
			for (int i = 3; i < args.length; i++) {
				msgBuffer.append(args[i]);
				if (i != args.length - 1) {
					msgBuffer.append(",");
				}
			}
			Player2.showDialog((byte) x, (byte) y, title, formatText(msgBuffer
					.toString()), false);
			resetPlayerState();
		} else if (command.equals("showBlackText")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			StringBuffer msgBuffer = new StringBuffer();
			for (int i = 0; i < args.length; i++) {
				msgBuffer.append(args[i]);
				if (i != args.length - 1) {
					msgBuffer.append(",");
				}
			}
			Player2.showMessage(formatText(msgBuffer.toString()), false);
			resetPlayerState();
		} else if (command.equals("showBattleText")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int x = parseInt(args[0]);
			int y = parseInt(args[1]);
			String title = args[2];
			StringBuffer msgBuffer = new StringBuffer();
			for (int i = 3; i < args.length; i++) {
				msgBuffer.append(args[i]);
				if (i != args.length - 1) {
					msgBuffer.append(",");
				}
			}
			Player2.showDialog(x, (byte) y, title, formatText(msgBuffer
					.toString()), true);
		} else if (command.equals("showChoice")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			boolean cancellable = parseBool(args[0]);
			String title = formatText(args[1]);
			String[] choices = new String[args.length - 2];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = args[i + 2];
			}
			GameMain.openDialog(title, choices, cancellable);
			resetPlayerState();
		} else if (command.equals("setScene")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			// args[1] and args[2] become savedX and savedY, and args[3] is parsed as a direction
			// and becomes savedDir. The scene is entered when a later complete or return calls
			// restoreReturnState.
			int sceneId = parseInt(args[0]);
			int returnX = parseInt(args[1]);
			int returnY = parseInt(args[2]);
			int returnDir = MovingSprite.indexOfDirection(args[3]);
			boolean playerVisible = parseBool(args[4]);
			GameMain.scrollingSky = false;
			GameMain.windMode = -1;
			saveReturnState(sceneId, returnX, returnY, returnDir, playerVisible);
			resetPlayerState();
		} else if (command.equals("setCamera")) {
			GameMain.cameraLocked = false;
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");

			// One argument changes which NPC is the player; two arguments fix the camera at that
			// point.
			if (args.length == 1) {
				GameMain.activeNpc = (byte) parseInt(args[0]);
			} else {
				int cx = parseInt(args[0]);
				int cy = parseInt(args[1]);
				GameMain.camTargetX = cx;
				GameMain.camTargetY = cy;
				GameMain.cameraLocked = true;
			}
			// As with move, the mark goes to the map view, which calls back once the camera has
			// arrived, and the block does not advance here.
			GameMain.viewport.setPendingCallback(this, commandCell[2]);
			MapView.pendingCallbackFlag = true;
			resetPlayerState();
			return;
		} else if (command.equals("gameOver")) {
			GameMain.startGame();
		} else if (command.equals("setTeam")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			byte[] team = new byte[args.length];
			for (int i = 0; i < team.length; i++) {
				team[i] = (byte) parseInt(args[i]);
			}
			GameMain.party = team;
		} else if (command.equals("initEmy")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int queuedEnemyId = parseInt(args[0]);
			GameMain.queueEnemy(queuedEnemyId);
		} else if (command.equals("setBattle")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			boolean noEscape = parseBool(args[0]);
			boolean noGameOver = parseBool(args[1]);
			// The word null stores -1 instead of a side number.
			if (args[2].equals("null")) {
				BattleScreen.pendingCode = -1;
			} else {
				BattleScreen.pendingCode = (byte) parseInt(args[2]);
			}
			GameMain.startQueuedBattle(noEscape, noGameOver);
			resetPlayerState();
		} else if (command.equals("breakBattle")) {
			requestBreak();
		} else if (command.equals("addLog")) {
			String[] args = splitString(commandCell[0], " ");
			Player2.mainQuestIndex = (short) parseInt(args[1]);
		} else if (command.equals("delLog")) {
			String[] args = splitString(commandCell[0], " ");
			String logId = args[1];
		} else if (command.equals("changeSkill")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			args[0].equals("true");
			int actorIndex = parseInt(args[1]);
			int skillId = parseInt(args[2]);
			GameMain.learnSkill(GameMain.fighters[actorIndex], skillId);
		} else if (command.equals("changeEquip")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			String type = args[0];
			if (type.equals("add")) {
				GameMain.addEquipment(parseInt(args[1]), parseInt(args[2]),
						false);
			}
		} else if (command.equals("changeItem")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			String type = args[0];
			if (type.equals("add")) {
				GameMain.giveItem(parseInt(args[1]), parseInt(args[2]));
			}
		} else if (command.equals("changeMat")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			String type = args[0];
			if (type.equals("add")) {
				GameMain.addMaterial(parseInt(args[1]), parseInt(args[2]),
						false);
			}
		} else if (command.equals("changeVaule")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int statSlot = parseInt(args[0]);
			int amount = parseInt(args[1]);
			FighterData.heroBaseStats[0][statSlot] += amount;
			GameMain.fighters[0].recalculateStats();
		} else if (command.equals("changeExp")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			String type = args[0];
			if (type.equals("add")) {
				int actorIndex = parseInt(args[1]);
				int amount = parseInt(args[2]);
				GameMain.fighters[actorIndex].experience += amount;
			}
		} else if (command.equals("changeMoney")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			String type = args[0];
			// Any type other than add subtracts the amount.
			boolean isAdd = type.equals("add");
			System.out.println("add::" + isAdd);
			int amount = parseInt(args[1]);
			GameMain.addGold(isAdd ? amount : -amount, false);
		} else if (command.equals("showEffect")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int effectId = parseInt(args[0]);
			// The point moves half a tile right and half a tile up. The last argument is 9999 for
			// effect 1 and 40 below the moved y otherwise: with a tileW of 16, y 100 becomes 92
			// and the argument 132.
			int x = parseInt(args[1]) + MapView.tileW / 2;
			int y = parseInt(args[2]) - MapView.tileW / 2;
			int dir = parseInt(args[3]);
			EffectManager.addEffect(x, y, effectId, dir == 0 ? 0 : 1,
					effectId == 1 ? 9999 : y + 40);
		} else if (command.equals("random")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int rand = GameMain.randomRange(parseInt(args[1]),
					parseInt(args[2]));
			setVariable(args[0], rand + "");
		} else if (command.equals("showCG")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int mode = parseInt(args[0]);
			String file = args[1];
			ResourceGraphics.releaseUnusedImages(new int[0]);
			MapView.cgMode = (byte) mode;
			if (MapView.cgMode == 3 || MapView.cgMode == 4) {
				MapView.frameCounter = 0;
				MapView.animStep = 0;
			}
			MapView.cgShowing = true;
		} else if (command.equals("showStar")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int x = parseInt(args[0]);
			int y = parseInt(args[1]);
			GameMain.sparkX = (short) x;
			GameMain.sparkY = (short) y;
			GameMain.sparksActive = parseBool(args[2]);
		} else if (command.equals("CGEnd")) {
			MapView.cgShowing = false;
		} else if (command.equals("aside")) {
			int spaceIndex = commandCell[0].indexOf(" ");
			String text = commandCell[0].substring(spaceIndex,
					commandCell[0].length());
			text = text.trim();
			text = formatText(text);
			String[] scrollLines = Player2.splitText(formatText(text), 11);
			Player2.queueMessage(scrollLines);
		} else if (command.equals("changeSpeed")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int speed = parseInt(args[1]);
			GameMain.npcs[id].setSpeedIndex(speed);
		} else if (command.equals("changeFrequency")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int frequencyIndex = parseInt(args[1]);
			GameMain.npcs[id].setFrequencyIndex(frequencyIndex);
		} else if (command.equals("buyItem")) {// 商店
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			byte[] ids = new byte[args.length];
			for (int i = 0; i < args.length; i++) {
				ids[i] = (byte) parseInt(args[i]);
			}
			GameMain.player.shopType = 1;
			GameMain.player.initBuyItems(ids);
			Player2.setState((byte) 37);
			GameMain.player.slotCursor = 0;
			resetPlayerState();
		} else if (command.equals("buyEqu")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			byte[] ids = new byte[args.length];
			for (int i = 0; i < args.length; i++) {
				ids[i] = (byte) parseInt(args[i]);
			}
			GameMain.player.shopType = 0;
			GameMain.player.initBuyItems(ids);
			Player2.setState((byte) 35);
			GameMain.player.slotCursor = 0;
			resetPlayerState();
		} else if (command.equals("buyMat")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			byte[] ids = new byte[args.length];
			for (int i = 0; i < args.length; i++) {
				ids[i] = (byte) parseInt(args[i]);
			}
			GameMain.player.shopType = 2;
			GameMain.player.initBuyItems(ids);
			Player2.setState((byte) 37);
			GameMain.player.slotCursor = 0;
			resetPlayerState();
		} else if (command.equals("sellItem")) {
			Player2.setState((byte) 33);
			GameMain.player.slotCursor = 0;
			resetPlayerState();
		} else if (command.equals("rest")) {
		} else if (command.equals("save")) {
			saveRequested = true;
		} else if (command.equals("action")) {
		} else if (command.equals("changeLevel")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			// Casting through byte keeps the low eight bits with sign, so 200 becomes -56.
			short newLevel = (short) (byte) parseInt(args[1]);
			GameMain.fighters[id].level = newLevel;
		} else if (command.equals("changeBGM")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int musicId = parseInt(args[0]);
			int loopMode = parseInt(args[1]);
			// A loopMode of 0 releases the music instead of playing it.
			if (loopMode == 0) {
				MusicPlayer.release();
			} else {
				MusicPlayer.play(musicId, loopMode);
			}
		} else if (command.equals("randomEquip") || command.equals("randomItem")) {
		} else if (command.equals("chargePoint")) {// 充点
			int coeff = parseInt(splitString(commandCell[0], " ")[1]);
			if (SmsPaymentScreen.limitsOfPointCode[0] != 0) {
				SmsPaymentScreen.resumeSend(0);
			}
		} else if (command.equals("showGame")) {
			GameMain.showMap = parseBool(splitString(commandCell[0], " ")[1]);
		} else if (command.equals("screenFlash")) {
			String arg = splitString(commandCell[0], " ")[1];
			GameMain.wipeShowing = parseBool(arg);
		} else if (command.equals("setStatus")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			byte stateId = (byte) parseInt(args[1]);
			GameMain.npcs[id].setNextState(stateId);
		} else if (command.equals("changeBomb")) {
			String arg = splitString(commandCell[0], " ")[1];
			GameMain.walkersHidden = !parseBool(arg);
		} else if (command.equals("screenWhite")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int flashTimes = parseInt(args[0]);
			int mode = parseInt(args[1]);
			// Mode 0 tints white and any other mode red.
			GameMain.startFlash(flashTimes, mode == 0 ? 0xFFFFFF : 0xFF0000);
		} else if (command.equals("setPricePro")) {
			String arg = splitString(commandCell[0], " ")[1];
			Player2.maxLevel = parseInt(arg);
		} else if (command.equals("shake")) {
			String arg = splitString(commandCell[0], " ")[1];
			GameMain.shakeFrames = parseInt(arg);
			System.out.println(GameMain.shakeFrames);
		} else if (command.equals("stopBattle")) {
			String arg = splitString(commandCell[0], " ")[1];
			BattleScreen.battleOver = parseBool(arg);
		} else if (command.equals("fullHp")) {
			GameMain.healAll();
		} else if (command.equals("shopMax")) {
			String arg = splitString(commandCell[0], " ")[1];
			// Script values count from 1, and the stored value is one less.
			byte index = (byte) (parseInt(arg) - 1);
			Player2.classCount = index;
		} else if (command.equals("setRunXY")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			// After the id, arguments come in x,y pairs, and an odd leftover is ignored:
			// id,10,20,30,40 gives two points.
			GameMain.npcs[id].route = new short[(args.length - 1) / 2][2];
			for (int i = 0; i < GameMain.npcs[id].route.length; i++) {
				GameMain.npcs[id].route[i][0] = (short) parseInt(args[1
						+ i * 2]);
				GameMain.npcs[id].route[i][1] = (short) parseInt(args[2
						+ i * 2]);
			}
		} else if (command.equals("changeModle")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int value = parseInt(args[1]);
			GameMain.npcs[id].spriteType = (byte) value;
			GameMain.npcs[id].imageIndex = GameMain.findSpriteIndex("s" + value);
			// collectMode (riding, model 0x1b = s27) is true only for model 0x1b and is cleared for
			// every other model.
			if (value == 0x1b) {
				GameMain.collectMode = true;
			} else {
				GameMain.collectMode = false;
			}
		} else if (command.equals("setDecState")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int state = parseInt(args[1]);
			MapView.caseLayer[id][4] = (short) state;
		} else if (command.equals("setMotion")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int motionId = parseInt(args[1]);
			GameMain.npcs[id].motionType = (byte) motionId;
		} else if (command.equals("startGame")) {
			GameMain.gameStarted = true;
		} else if (command.equals("initType")) {
			GameMain.weaponSlots = new byte[20];
		} else if (command.equals("setType")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int id = parseInt(args[0]);
			int value = parseInt(args[1]);
			GameMain.weaponSlots[id] = (byte) value;
		} else if (command.equals("pao")) {
			// The race: npcs 0 and 1 follow their routes until one reaches the goal.
			GameMain.raceOver = false;
			GameMain.npcs[0].motionType = 1;
			GameMain.npcs[1].motionType = 1;
			GameMain.minigame = 3;
		} else if (command.equals("drawWu")) {
			GameMain.scrollingSky = true;
		} else if (command.equals("EndWu")) {
			GameMain.scrollingSky = false;
		} else if (command.equals("showJump")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int jumpState = parseInt(args[0]);
			GameMain.player.streakMode = jumpState;
			Player2.pauseScreen = true;
		} else if (command.equals("showFeng")) {
			String[] args = splitString(splitString(commandCell[0], " ")[1], ",");
			GameMain.windMode = parseInt(args[0]);
		} else if (command.equals("setSpeFace")) {// 设置表情
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int heroNpc = parseInt(args[0]);
			int targetNpc = parseInt(args[1]);
			MapView.heroIndex = (byte) heroNpc;
			MapView.enemyIndex = (byte) targetNpc;
		} else if (command.equals("setGameState")) {// 设置游戏状态
			String arg = splitString(commandCell[0], " ")[1];
			int state = parseInt(arg);
			if (state == 60) {
				GameMain.player.resetBoard();
			}
			Player2.setState((byte) state);
		} else if (command.equals("checkItem")) {// 审核物品
			String[] args = splitString(splitString(commandCell[0], " ")[1],
					",");
			int type = parseInt(args[0]);
			int id = parseInt(args[1]);
			int count = parseInt(args[2]);
			// Items are taken only when the full count is held; otherwise, and for unknown types,
			// nothing changes.
			switch (type) {
				case 0 :
					if (GameMain.hasEnoughMaterial(GameMain.equipBag, id, count)) {
						GameMain.removeFromBag(id, count, GameMain.equipBag);
					}
					break;
				case 1 :
					if (GameMain.hasEnoughMaterial(GameMain.materialBag, id, count)) {
						GameMain.removeFromBag(id, count, GameMain.materialBag);
					}
					break;
				case 2 :
					if (GameMain.hasEnoughMaterial(GameMain.itemBag, id, count)) {
						GameMain.removeFromBag(id, count,
								GameMain.itemBag);
					}
					break;
			}
		} else if (command.equals("isTeach")) {
			GameMain.tutorialRunning = true;
			GameMain.scriptIndex = 0;
			GameMain.scriptCounter = 0;
		}
		// Every command that reaches this point finishes at once, and the block moves to its next
		// element on the following call.
		advanceTo(commandCell[2]);
		return;
	}

	/**
	 * Resets the changes done to the player (camera) when running a story. This game also calls
	 * it when a guard's battle starts (MovingSprite.startGuardBattle) and before gathering (Player2).
	 */
	public static void resetPlayerState() {
		// Only a player in state -2 is changed, to state -1 with frame 0.
		if (GameMain.npcs[GameMain.activeNpc].state == -2) {
			GameMain.npcs[GameMain.activeNpc]
					.setNextState(-1);
			GameMain.npcs[GameMain.activeNpc].animFrame = 0;
		}
	}

	/**
	 * Saves the return state.
	 * @param sceneId
	 *            the scene to return to
	 * @param x
	 *            the player x on return
	 * @param y
	 *            the player y on return
	 * @param dir
	 *            direction of the return state
	 * @param playerVisible
	 *            whether the player is visible on return
	 */
	public static void saveReturnState(int sceneId, int x, int y, int dir,
			boolean playerVisible) {
		savedScene = sceneId;
		savedX = x;
		savedY = y;
		savedDir = dir;
		restorePending = true;
		savedVisible = playerVisible;
	}

	/**
	 * Restores the saved scene.
	 */
	public static void restoreReturnState() {
		GameMain.setTarget(savedX, savedY, savedDir, savedVisible);
		GameMain.scheduleEvent(savedScene);
	}

	/**
	 * Requests a battle break and sets the battle result to won.
	 */
	public static void requestBreak() {
		breakRequested = true;
		// Setting BattleScreen.result to 1 makes the isWin condition true.
		BattleScreen.result = 1;
	}

	/**
	 * Spans a string into 1 or several lines using the delimiter.
	 * @param message
	 *            the string, which will be separated into different lines.
	 * @param delimiter
	 *            the characters used to separate the lines.
	 * @return a String vecotr containing, each element being a line.
	 */
	public static String[] splitTrimmed(String message, String delimiter) {
		Vector pieces = new Vector();
		int start = 0;

		boolean atEnd = false;
		while (!atEnd) {
			int end = message.indexOf(delimiter, start);
			if (end == -1) {
				end = message.length();
				atEnd = true;
			}

			int pieceEnd = end;
			// A '\r' just before the delimiter is cut off, which covers lines ending in \r\n split
			// on \n.
			if ((end > 0) && (message.charAt(end - 1) == '\r')) {
				pieceEnd = end - 1;
			}

			// Each piece is trimmed and empty pieces are dropped, so later fields shift left: "
			// a,,b " split on ',' gives {a, b}.
			String trimmedPiece = message.substring(start, pieceEnd).trim();
			if (!trimmedPiece.equals("")) {
				pieces.addElement(trimmedPiece);
			}
			// start = end + 1 assumes a one-character delimiter.
			start = end + 1;
		}
		String[] splitPieces = new String[pieces.size()];
		pieces.copyInto(splitPieces);
		pieces = null;
		return splitPieces;
	}

	/**
	 * Gets the first word in a string.
	 * @param command
	 *            the string from which the first word will be taken.
	 * @return the first word in the string.
	 */
	private String firstWord(String command) {
		String word;
		// The word runs up to the first space, or is the whole string when there is none.
		if (command.indexOf(' ') != -1) {
			word = command.substring(0, command.indexOf(' '));
		} else {
			word = command.substring(0, command.length());
		}
		return word;
	}

	/**
	 * Splits a string into separate pieces based on a delimiter.
	 * @param message
	 *            String message to be split up
	 * @param delimiter
	 *            Delimiter to split apart
	 * @return String[] whole message split apart
	 */
	public static String[] splitString(String message, String delimiter) {
		return splitTrimmed(message, delimiter);
	}

	/**
	 * Splits a "key value" line at the first delimiter.
	 * @param message
	 *            the line
	 * @param delimiter
	 *            the delimiter
	 * @return String[2]: {key, rest}, both trimmed; the rest is "" when there is no delimiter
	 */
	public static String[] splitPair(String message, String delimiter) {
		int delimiterIndex = message.indexOf(delimiter);
		if (delimiterIndex == -1) {
			return new String[]{message.trim(), ""};
		}
		return new String[]{message.substring(0, delimiterIndex).trim(),
				message.substring(delimiterIndex + delimiter.length()).trim()};
	}

	/**
	 * Indicates wether the trigger's block has finished its execution.
	 * @return true if it has already finished.
	 */
	public boolean isFinished() {
		// A step runs before the check, so each call advances the tree. Flags.pendingBlock is
		// cleared only once the tree has ended.
		executeTree(this.scriptTree);
		String rootStatus = (String) this.scriptTree.elementAt(1);
		if (rootStatus.equals(END_STATE)) {
			Flags.pendingBlock = null;
			return true;
		}
		return false;
	}

	/**
	 * Script int to Integer
	 * @param value
	 *            the script value
	 * @return the int value of the script value
	 */
	public static int parseInt(String value) {
		return parseValue(value);
	}

	/**
	 * Gets a short value from a String message.
	 * @param value
	 *            String value to get short
	 * @return short value
	 */
	public static short parseShort(String value) {
		return Short.parseShort(value);
	}

	/**
	 * Compares two strings. If both strings are equal, returns zero. Otherwise,
	 * returns 1.
	 * @param toCompare
	 *            the string which will be compared.
	 * @param toCompareTo
	 *            the string used as base for the comparison.
	 * @return 0 if both strings are equal otherwise return 1.
	 */
	private int compareStrings(String toCompare, String toCompareTo) {
		// This is not an ordering: 0 means equal and 1 means anything else.
		return toCompare.equals(toCompareTo) ? 0 : 1;
	}

	/**
	 * Gets the tail command terminated by the carriage return.
	 * @param command
	 *            the command, from which the tail will be separated from.
	 * @return the command tail
	 */
	private String getCommandTail(String command) {
		// The result runs from the first space, inclusive, to the first '\r' or the end; callers
		// remove the spaces. A line with no space gives tailStart = -1 and substring fails, so if and
		// loop lines need a condition after a space.
		int tailStart = command.indexOf(' ');
		int tailEnd = command.indexOf('\r');
		if (tailEnd == -1) {
			tailEnd = command.length();
		}
		command = command.substring(tailStart, tailEnd);
		return command;
	}

	/**
	 * Returns the position of the first top-level logical operator (&amp; or
	 * @) in the command.
	 * @param command
	 *            the command that will be parsed.
	 * @return the position in which operators found.
	 */
	private static int findLogicalOp(String command) {
		int level = 0;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);

			if (c == '(') {
				level++;
			} else if (c == ')') {
				level--;
			}

			// Position 0 is skipped, so a leading & or @ is not treated as an operator.
			if ((i > 0) && (level == 0)
					&& ((c == '&') || (c == '@'))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Valid the atomic-leaf operation (no parenthesis involved), such as:
	 * 
	 * <pre>
	 *       var1 op var2
	 *    
	 *       !op1
	 *    
	 * </pre>
	 * 
	 * @param command
	 *            comand and arguments will be evaluated
	 * @return true if the operation is valid.
	 */
	private static boolean evalAtom(String command) {
		char c = '\000';
		int opIndex = -1;

		for (int j = 0; j < command.length(); j++) {
			c = command.charAt(j);

			// The operator is the last of > < = ~ in the string; ~ means not equal.
			if ((c == '>') || (c == '<') || (c == '=') || (c == '~')) {
				opIndex = j;
			}
		}

		// With no operator the string is a boolean word. If it contains '!', its first character
		// is dropped and the result negated, so !KEY_OK is true while the key is up.
		if (opIndex == -1) {
			if (command.indexOf('!') != -1) {
				return !parseBool(command.substring(1, command.length()));
			}
			return parseBool(command);
		}

		String op1 = command.substring(0, opIndex);
		String op2 = command.substring(opIndex + 1, command.length());

		boolean result = false;

		switch (command.charAt(opIndex)) {
			case '>' :
				// Operands go through parseValue, not evalArith, so comparisons take no
				// arithmetic. Two unknown names both read as Integer.MAX_VALUE and compare equal.
				result = parseValue(op1) > parseValue(op2);
				break;
			case '<' :
				result = parseValue(op1) < parseValue(op2);
				break;
			case '=' :
				result = parseValue(op1) == parseValue(op2);
				break;
			case '~' :
				result = parseValue(op1) != parseValue(op2);
		}

		return result;
	}

	/**
	 * Detects the negation symbols in the correct order and strips them from
	 * the value.
	 * @param condition
	 *            the containing the target value.
	 * @param start
	 *            starting index
	 * @param end
	 *            end index
	 * @return the string without NOT symbols.
	 */
	private static String stripNegation(String condition, int start, int end) {
		String expr = condition.substring(start, end);
		int level = 0;
		negatedFlag = false;

		int bangCount = 0;

		for (int i = 0; (i < expr.length()) && (expr.charAt(i) == '!')
				&& (i == bangCount); i++) {
			bangCount++;
		}

		if (expr.charAt(bangCount) == '(') {
			level++;
			for (int i = bangCount + 1; i < expr.length(); i++) {
				char c = expr.charAt(i);

				if (c == '(') {
					level++;
				} else if (c == ')') {
					level--;
				}

				// Here the group closes before the end, as in (a)&(b), so it does not wrap the
				// whole string. The string comes back unchanged and negatedFlag stays false.
				if ((level == 0) && (i < expr.length() - 1)) {
					return expr;
				}
			}

			// An odd count of '!' negates: the '!'s are removed and the parentheses stay for the
			// next pass. An even count cancels: the '!'s and the outer parentheses are both
			// removed. So !!(a) gives a, and !(a) gives (a) with negatedFlag set.
			negatedFlag = bangCount % 2 != 0;
			if (negatedFlag) {
				return expr.substring(bangCount, expr.length());
			}
			return expr.substring(bangCount + 1, expr.length() - 1);
		}

		// Without a parenthesis after the '!'s the string comes back unchanged, and evalAtom deals
		// with the '!'.
		return expr;
	}

	/**
	 * Evaluates a logical condition (&amp; is and, @ is or, ! negates).
	 * @param condition
	 *            condition to be evaluated.
	 * @return true if the condition is met
	 */
	public static synchronized boolean evalCondition(String condition) {
		int a = 0, b = 0, opIndex = 0;
		boolean result = false;
		char op = 'x';

		opIndex = 0;

		// The strip methods report through a static flag, and recursion overwrites it, so it is
		// copied to a local at once. evalCondition and evalArith are static synchronized on the
		// same class lock, so no other evaluation changes the flag in between.
		condition = stripNegation(condition, 0, condition.length());
		boolean isNegated = negatedFlag;
		// The split is at the first top-level & or @, and the right side is evaluated recursively.
		// There is no precedence and grouping is to the right: a&b@c means a&(b@c). Both sides are
		// always evaluated.
		opIndex = findLogicalOp(condition);
		if (opIndex == -1) {
			boolean hasGroup = false;
			for (int i = 0; i < condition.length(); i++) {
				char c = condition.charAt(i);
				if ((c == '&') || (c == '@') || (c == '(')) {
					hasGroup = true;
					break;
				}
			}

			// This covers a string with no top-level operator that still holds parentheses, or an
			// & or @ inside them. Evaluating it again strips the next layer.
			if (hasGroup) {
				if (isNegated) {
					return !evalCondition(condition);
				}
				return evalCondition(condition);
			}
			if (isNegated) {
				return !evalAtom(condition);
			}
			return evalAtom(condition);
		}

		boolean leftResult = evalCondition(condition.substring(0, opIndex));

		op = condition.charAt(opIndex);
		boolean rightResult = evalCondition(condition.substring(opIndex + 1, condition
				.length()));

		switch (op) {
			case '@' :
				result = leftResult | rightResult;
				break;
			case '&' :
				result = leftResult & rightResult;
		}

		return result;
	}

	/**
	 * Detects the ^ (the math negation) symbol in the correct order and
	 * strips them from the value.
	 * @param command
	 *            the containing the target value.
	 * @param start
	 *            starting index
	 * @param end
	 *            end index
	 * @return the string without ^symbols.
	 */
	private static String stripCaret(String command, int start, int end) {
		String expr = command.substring(start, end);
		int level = 0;
		caretFlag = false;

		int caretCount = 0;
		// Any number of leading '^' counts as one negation, so ^^5 is -5.
		for (int i = 0; (i < expr.length()) && (expr.charAt(i) == '^')
				&& (i == caretCount); i++) {
			caretCount++;
			caretFlag = true;
		}

		if (expr.charAt(caretCount) == '(') {
			level++;
			for (int i = caretCount + 1; i < expr.length(); i++) {
				char c = expr.charAt(i);

				if (c == '(') {
					level++;
				} else if (c == ')') {
					level--;
				}

				if ((level == 0) && (i < expr.length() - 1)) {
					return expr;
				}
			}

			if (caretFlag) {
				return expr.substring(caretCount, expr.length());
			}
			return expr.substring(caretCount + 1, expr.length() - 1);
		}

		if (caretFlag) {
			return expr.substring(caretCount, expr.length());
		}

		return expr;
	}

	/**
	 * Finds the position of the math number operators(+,-,*,/,%)
	 * @param command
	 *            command and its argument to be analyzed
	 * @return the position where the operators start.
	 */
	private static int findArithOp(String command) {
		int level = 0;

		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);

			if (c == '(') {
				level++;
			} else if (c == ')') {
				level--;
			}

			if ((level == 0)
					&& ((c == '+') || (c == '-') || (c == '*') || (c == '/') || (c == '%'))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Evaluates an arithmetic expression, such as:
	 * 
	 * <pre>
	 * 	   var1 op var2
	 * </pre>
	 * 
	 * @param command
	 *            command and/or argument to be evaluated.
	 * @return the result of the evaluation
	 */
	private static synchronized int evalArith(String command) {
		int a = 0, b = 0, opIndex = 0, arithResult = 0;

		char operatorChar = 'x';

		// ^ is the unary minus. A leading '-' would be split as a binary operator with an empty
		// left side and fail, so negative values are written as ^5.
		command = stripCaret(command, 0, command.length());
		boolean isNegative = caretFlag;
		// The split is at the first top-level operator, position 0 included, and the right side is
		// evaluated recursively. There is no precedence and grouping is to the right: 10-2-3 gives
		// 10-(2-3) = 11, and 2*3+4 gives 2*(3+4) = 14.
		opIndex = findArithOp(command);
		if (opIndex == -1) {
			boolean hasGroup = false;
			for (int i = 0; i < command.length(); i++) {
				char c = command.charAt(i);
				if ((c == '+') || (c == '-') || (c == '*')
						|| (c == '/') || (c == '%') || (c == '^')
						|| (c == '(')) {
					hasGroup = true;
					break;
				}
			}

			if (hasGroup) {
				if (isNegative) {
					return -evalArith(command);
				}
				return evalArith(command);
			}
			if (isNegative) {
				return -parseValue(command);
			}
			return parseValue(command);
		}

		int leftValue = evalArith((isNegative ? "^" : "") + command.substring(0, opIndex));
		operatorChar = command.charAt(opIndex);
		int rightValue = evalArith(command.substring(opIndex + 1, command.length()));

		switch (operatorChar) {
			case '+' :
				arithResult = leftValue + rightValue;
				break;
			case '-' :
				arithResult = leftValue - rightValue;
				break;
			case '*' :
				arithResult = leftValue * rightValue;
				break;
			case '/' :
				// Division truncates toward zero, and a zero divisor throws ArithmeticException,
				// for both / and %.
				arithResult = leftValue / rightValue;
				break;
			case '%' :
				arithResult = leftValue % rightValue;
		}

		return arithResult;
	}

	/**
	 * Returns the boolean value of a script value.
	 * @param value
	 *            value to be parsed.
	 * @return the boolean value; false if the value is unknown
	 */
	static boolean parseBool(String value) {
		value = value.trim();
		if (value.equals("true")) {
			return true;
		} else if (value.equals("false")) {
			return false;
		} else if (value.equals("KEY_OK")) {
			return Player2.fireKey;
		} else if (value.equals("isWin")) {
			return BattleScreen.result == 1;
		} else {
			// Unknown words read as false.
			return false;
		}

	}

	/**
	 * This is an advanced Split function in its own way, the format of the
	 * parameter string is "name"[ "index" ]
	 * @param varName
	 *            the string to split
	 * @return String [2]:{name, index}, or null if there is no index
	 */
	public static String[] splitIndexed(String varName) {
		int leftBracket = varName.indexOf("[");
		if (leftBracket == -1) {
			return null;
		}

		String[] result = new String[2];
		result[0] = varName.substring(0, leftBracket);

		// A '[' needs a later ']'. The name is the text before the first '[': event[3] gives
		// {event, 3}.
		int rightBracket = varName.indexOf("]");
		result[1] = varName.substring(leftBracket + 1, rightBracket);

		return result;
	}

	/**
	 * Return an array value (argument)
	 * @param nameAndIndex
	 *            the array name and index
	 * @return the array value.
	 */
	private static int getArrayValue(String[] nameAndIndex) {
		String arrayName = nameAndIndex[0];
		int index = parseInt(nameAndIndex[1]);

		if (arrayName.equals("event")) {
			return Flags.values[index];
		}
		if (arrayName.equals("decState")) {
			return MapView.caseLayer[index][4];
		}
		if (arrayName.equals("type")) {
			return GameMain.weaponSlots[index];
		}
		if (arrayName.equals("pp")) {
			System.out.println("ppdata" + SmsPaymentScreen.limitsOfPointCode[index] );
			return SmsPaymentScreen.limitsOfPointCode[index];
		}

		System.out.println("get array value error !!!   " + arrayName);
		// Unknown array names give Integer.MAX_VALUE, the same as unknown scalar names in
		// parseValue.
		return Integer.MAX_VALUE;
	}


	/**
	 * Searches a key into a vector of short[] {key, value} pairs.
	 * 
	 * @param data
	 *            vector in which data will be found
	 * @param searchKey
	 *            the key that will be searched.
	 * @return the value paired with the key, or 0 if the key isn't found.
	 */
  public static int lookupPair(Vector data, int searchKey) {
        if (data == null) {
            return 0;
        }
        for (int i = 0; i < data.size(); i++) {
            short[] pair = (short[]) data.elementAt(i);
            if (pair[0] == searchKey) {
                return pair[1];
            }
        }
        // A missing key and a stored 0 give the same result.
        return 0; // default by 0.
    }


	/**
	 * Sets a value to one point of the variable array.
	 * @param nameAndIndex
	 *            String with the name and position of the array, to set its
	 *            value.
	 * @param value
	 *            the value, which will be added in the array.
	 */
	private void setArrayValue(String[] nameAndIndex, int value) {
		String arrayName = nameAndIndex[0];
		int index = parseInt(nameAndIndex[1]);
		// Only event and type can be written; decState and pp can only be read. Values are cut to
		// a byte, so 300 becomes 44.
		if (arrayName.equals("event")) {
			Flags.values[index] = (byte) value;
		} else if (arrayName.equals("type")) {
			GameMain.weaponSlots[index] = (byte) value;
		} else {
			System.out.println("set array value error !!!    " + arrayName);
		}
	}

	

	/**
	 * This method returns the int value of operand
	 * @param operand
	 *            operand
	 * @return the int value of operand; 0x7FFFFFFF in case of error: 
	 */
	private static int parseValue(String operand) {
		int result = 0;
		try {
			// Numbers are tried first; a name is looked up only when parsing fails.
			result = Integer.parseInt(operand);
		} catch (NumberFormatException e) {
			operand = operand.trim();
			String[] arrayValue = splitIndexed(operand);
			// An indexed name such as event[temp] reads an array. The index also goes through
			// parseValue, so it may be a variable.
			if (arrayValue != null) {
				result = getArrayValue(arrayValue);
			} else if (operand.equals("temp")) {
				result = Flags.temp;
			} else if (operand.toLowerCase().equals("choice")) {
				result = Player2.menuCursor;
			} else if (operand.equals("battleResult")) {
				result = BattleScreen.result;
			} else if (operand.equals("money")) {
				result = GameMain.gold;
			} else if (operand.equals("turn")) {
				result = GameMain.weaponType;
			} else if (operand.equals("curTurn")) {
				result = GameMain.weaponLevel;
			} else if (operand.equals("cai")) {
				result = GameMain.chaseResult;
			} else if (operand.equals("pao")) {
				result = GameMain.minigame;
			} else if (operand.equals("win")) {
				result = GameMain.lastWinner;
			} else if (operand.equals("level")) {
				result = GameMain.fighters[0].level;
			}else if(operand.equals("itemLevel")){
				result = GameMain.overrideLevel;
			}else if(operand.equals("isHave")) {
				result = GameMain.lastFound;
			} else if (operand.equals("throwGameAI")) {
				result = GameMain.aiMode;
			}  else if (operand.equals("runWin")) {
				result = GameMain.winnerSide;
			} else {
				result = Integer.MAX_VALUE;
			}

		}
		return result;
	}

	/**
	 * Updates a variable in the game.
	 * @param varName
	 *            the wanted variable.
	 * @param valueExpr
	 *            the string with the operation that will be used to update the
	 *            variable.
	 */
	private void setVariable(String varName, String valueExpr) {
		String[] arrayValue = splitIndexed(varName);
		int value = 0;
		// The expression is evaluated before the name is checked. An unknown name still evaluates
		// it, and the result is then ignored.
		value = evalArith(valueExpr);
		if (arrayValue != null) {
			setArrayValue(arrayValue, value);
			return;
		}
		if (varName.equals("temp")) {
			Flags.temp = evalArith(valueExpr);
		} else if (varName.equals("turn")) {
			// The byte casts keep the low eight bits: 300 stores 44 and 200 stores -56.
			GameMain.weaponType = (byte) evalArith(valueExpr);
		} else if (varName.equals("curTurn")) {
			GameMain.weaponLevel = (byte) evalArith(valueExpr);
		} else if (varName.equals("cai")) {
			GameMain.chaseResult = evalArith(valueExpr);
		} else if (varName.equals("win")) {
			GameMain.lastWinner = (byte) evalArith(valueExpr);
		} else if (varName.equals("itemLevel")) {
			GameMain.overrideLevel = (byte) evalArith(valueExpr);
		} else if (varName.equals("throwGameAI")) {
			GameMain.aiMode = (byte) evalArith(valueExpr);
		}
	}

	/**
	 * Replaces the &lt;int name&gt; and &lt;str name&gt; tags in a text.
	 * @param text
	 *            the text
	 * @return Formatted text
	 */
	private String formatText(String text) {
		StringBuffer res = new StringBuffer();
		boolean isTextState = true;
		StringBuffer tagBuffer = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			// Text between '<' and '>' is not copied. <int name> becomes parseValue(name) and <str
			// name> becomes resolveString(name); any other tag vanishes, so "Gold: <int money>"
			// gives "Gold: " followed by the money value. A '<' with no '>' drops the rest of the
			// text, and a tag with no word after its kind fails on tagParts[1].
			if (c == '<') {
				isTextState = false;
			} else if (c == '>') {
				isTextState = true;
				String[] tagParts = splitString(tagBuffer.toString(), " ");
				if (tagParts[0].equals("int")) {
					res.append(parseValue(tagParts[1]));
				} else if (tagParts[0].equals("str")) {
					res.append(resolveString(tagParts[1]));
				}
				tagBuffer = new StringBuffer();
			} else {
				if (isTextState) {
					res.append(c);
				} else {
					tagBuffer.append(c);
				}
			}
		}
		return res.toString();
	}

	/**
	 * Resolves the string of a &lt;str&gt; tag.
	 * @param name
	 *            the tag argument
	 * @return string parsed.
	 */
	private String resolveString(String name) {
		// Only ac is known; any other name gives a marker string.
		if (name.trim().equals("ac")) {
			return "str1";
		} else {
			return "!!!error string!!!";
		}
	}

	/**
	 * Saves the state of the NPC that triggered the script
	 * @param npc
	 *            the NPC whose state is saved
	 */
	public static void saveNpcState(MovingSprite npc) {
		savedMotionType = npc.motionType;
		savedAnimFrame = npc.animFrame;
		savedPauseTicks = npc.pauseTicks;
		savedState = npc.state;
		savedNextState = npc.nextState;
		savedCurrentDir = npc.currentDir;
		savedFacing = npc.facing;
		savedNextDir = npc.nextDir;
		savedNextFacing = npc.nextFacing;
		// The fields are saved before initNpcState overwrites them.
		initNpcState(npc);
	}

	/**
	 * Initializes the NPC state while the script runs
	 * @param npc
	 *            NPC in which state will be initialized
	 */
	public static void initNpcState(MovingSprite npc) {
		// Motion is always cleared, but the other fields change only for NPCs in state -1 or -2.
		npc.motionType = -1;

		// turn the NPC to the reverse of the player's direction
		int dir = reverseDirection(GameMain.npcs[GameMain.activeNpc].currentDir);

		if (npc.state == -1 || npc.state == -2) {
			npc.state = -1;
			npc.nextState = -1;
			npc.pauseTicks = 0;
			npc.animFrame = 0;

			npc.nextDir = dir;
			npc.nextFacing = dir;
			npc.facing = dir;
			npc.currentDir = dir;
		}
	}

	/**
	 * Gets the reversed direction.
	 * @param dir
	 *            direction that will be reversed
	 * @return the reversed dir
	 */
	static int reverseDirection(int dir) {
		// XOR with 2 flips bit 1, mapping 0 to 2, 2 to 0, 1 to 3 and 3 to 1.
		return dir ^ 2;
	}

	/**
	 * Restores the saved state of the NPC that triggered the script.
	 */
	private void restoreNpcState() {
		if (savedNpcIndex != (byte) -1) {
			MovingSprite npc = GameMain.npcs[savedNpcIndex];
			// Motion is always restored. The rest is restored only while the NPC is still in state
			// -1, so a state set by the script is kept.
			npc.motionType = savedMotionType;
			if (npc.state == -1) {
				npc.state = savedState;
				npc.nextState = savedNextState;
				npc.animFrame = savedAnimFrame;
				npc.pauseTicks = savedPauseTicks;
				npc.currentDir = savedCurrentDir;
				npc.facing = savedFacing;
				npc.nextDir = savedNextDir;
				npc.nextFacing = savedNextFacing;
			}
			// -1 means no NPC is waiting to be restored, so a second call does nothing.
			savedNpcIndex = (byte) -1;
		}
	}

}
