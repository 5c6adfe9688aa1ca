/*
 * Keeps the game's shared state in static fields (bags, party, fighters, loaded data tables, NPC
 * list) and runs the field map, its minigames and the frame-by-frame battle skill animations. Each
 * frame updateWorld advances flags, map walkers, the throwing duel and the camera, and paintScene
 * queues the map, NPCs, banner, walkers and overlays for drawing through ResourceGraphics. Map
 * changes go through runPendingAction, which does one step per call and advances pendingStep, with
 * work only at steps 1, 10, 15, 20, 25, 30, 35 and 38, and at step 40 returns Flags.canLeave().
 * Bags are fixed-size byte tables in which a row whose column 0 is zero counts as empty, and
 * removeRow shifts later rows up to close gaps. Battle effects are keyed to effectFrame:
 * spawnEffectAt and shakeAt fire only on their given frame, and ending a sequence advances
 * BattleScreen.stepCounter.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain
{

	/**
	 * Taken from Player2.instance in the constructor; used for menus, messages, the bag cursor and
	 * scripted key presses.
	 */
	static Player2 player;
	/**
	 * Created once in the constructor, emptied by clearWorld through release() and set up for each
	 * fight by startBattle.
	 */
	static BattleScreen battle;
	/**
	 * Points at the most recently constructed GameMain.
	 */
	public static GameMain instance;
	/**
	 * Filled by loadEquipment from equip.dat; equipBag rows and addEquipment index it with the id
	 * in column 2.
	 */
	public static Equipment equipments[];
	/**
	 * Filled by loadItems; indexed by itemBag ids and also by the gem bytes stored in equipment
	 * sockets, which buildItemDescription reads as item ids.
	 */
	public static Item items[];
	/**
	 * Filled by loadRawItems; indexed by materialBag ids and by the ingredient ids of formulas.
	 */
	public static RawItem rawItems[];
	/**
	 * Filled by loadFormulas; each entry's ingredients array holds {raw item id, count} pairs.
	 */
	public static Formula formulas[];
	/**
	 * Filled by loadSkills from skill.dat.
	 */
	static Skill skills[];
	/**
	 * Created by the constructor; effects are added through the static EffectManager.addEffect.
	 */
	static EffectManager effects;
	/**
	 * Built by loadNpcs. The entry at activeNpc takes keys and is followed by the camera; the
	 * chase uses entries 0 and 3, the race and the duel entries 0 and 1.
	 */
	static MovingSprite npcs[];
	public static MapView viewport;
	/**
	 * One shared generator for every random roll in this class.
	 */
	static Random random = new Random();
	/**
	 * Index into npcs of the sprite that receives keys and that updateCamera centres on; the duel
	 * switches it between 0 and 1 each turn.
	 */
	public static byte activeNpc;
	/**
	 * Scene id that runPendingAction loads at step 20 when eventPending is set; step 38 also tests
	 * it for 5 (chase) and 10 (race result).
	 */
	static byte pendingEvent = 5;
	public static boolean inMenu = false;
	/**
	 * Starts at 200 but resetGame sets it to 0; addGold does not clamp it, so it can go below
	 * zero.
	 */
	public static int gold = 200;
	/**
	 * Rows per bag. addToBag and hasBagSpace compare firstEmptyRow against it, so every bag must
	 * be allocated with exactly bagSize rows for the full checks to fire.
	 */
	static byte bagSize = 36;
	static final byte emptySlot = 99;
	// bag rows: {count, type, id}, equipment rows: {count, type, id, bonuses..., sockets...}
	public static byte itemBag[][] = new byte[bagSize][3];
	/**
	 * Twelve columns per row, laid out as described on addEquipment.
	 */
	public static byte equipBag[][] = new byte[bagSize][12];
	/**
	 * Same {count, type, id} layout as itemBag, with type 2.
	 */
	public static byte materialBag[][] = new byte[bagSize][3];
	/**
	 * Recipe ids learned for kind 0; null until the first one. isRecipeNew treats null as nothing
	 * learned.
	 */
	public static byte learnedRecipesA[];
	/**
	 * Recipe ids learned for any kind other than 0, as isRecipeNew reads it.
	 */
	public static byte learnedRecipesB[];
	/**
	 * Three fighters created by initFighters and indexed by hero number; party and the battle
	 * refer to them by that index.
	 */
	public static Fighter fighters[];
	public static final byte partySize = 3;
	/**
	 * Fighter indices of the current party; encounterSize uses its length and resetGame puts it
	 * back to hero 0 alone.
	 */
	public static byte party[] = {
		0
	};
	/**
	 * Enemy ids for the next fight, built by rollEncounter or startQueuedBattle and passed to
	 * battle.initBattle.
	 */
	public static byte encounterIds[];
	public static byte memberIndex = 0;
	static int frameCounter;
	static boolean inBattle;
	static boolean showMap = true;
	// Set by Player2 when a game is started or loaded.
	static boolean gameStarted;
	// Cleared by Player2.advanceWipe when the column wipe ends.
	static boolean transitionActive;
	// Entries in the list the battle item and shop cursors walk; set where Player2 builds it.
	static byte itemCount;
	public static final byte kindNone = 0;
	public static final byte kindOne = 1;
	public static final byte kindTwo = 2;
	public static final byte modeNone = 0;
	public static final byte modeOne = 1;
	public static final byte modeTwo = 2;
	/**
	 * pendingX, pendingY, pendingLayer and pendingVisible hold a spot stored by setTarget;
	 * pendingLayer holds a facing. Any of the three numbers at -1 makes applyTarget do nothing.
	 */
	static short pendingX = -1;
	static short pendingY = -1;
	static short pendingLayer = -1;
	static boolean pendingVisible;
	/**
	 * When set, updateMapEnemies and drawMapEnemies skip the walkers; reset by step 10 and by
	 * resetGame.
	 */
	static boolean walkersHidden;
	static final byte shakeCycle = 8;
	/**
	 * Tells step 20 of runPendingAction to load pendingEvent; step 35 clears it in every case.
	 */
	static boolean eventPending;
	/**
	 * While set, paintScene calls Player2.advanceWipe each frame.
	 */
	static boolean wipeShowing;
	/**
	 * Twice the number of flashes left; updateFlash counts it down and draws only on odd values.
	 */
	static byte flashCount = 0;
	static int flashColor = 0;
	/**
	 * Point the viewport follows; updateCamera sets it from the active NPC unless cameraLocked is
	 * set, and the duel sets it itself.
	 */
	public static int camTargetX;
	public static int camTargetY;
	static boolean cameraLocked = false;
	/**
	 * Frames of vertical shake left. shakeView only counts down positive values, so a negative
	 * value keeps shaking until some code sets it to 0.
	 */
	static int shakeFrames;
	/**
	 * Pixels added to or taken from MapView.camY on each shaken frame.
	 */
	static int shakeStep = 4;
	/**
	 * Index into the slide table inside drawBubble; wraps to 0 when the table ends.
	 */
	byte bubbleFrame;
	boolean bubbleShowing;
	/**
	 * Current step of runPendingAction; steps not named in its switch only advance the count.
	 */
	int pendingStep = 0;
	static byte prevMode = 0;
	static boolean reservedFlag = false;
	public static final byte screen1 = 1;
	public static final byte screen2 = 2;
	public static final byte screen3 = 3;
	public static final byte screen4 = 4;
	public static final byte screen5 = 5;
	public static final byte screen6 = 6;
	public static final byte screen7 = 7;
	public static final byte screen8 = 8;
	public static final byte screen9 = 9;
	public static final byte screen10 = 10;
	public static final byte screen11 = 11;
	public static final byte screen12 = 12;
	public static final byte screen13 = 13;
	public static final byte screen14 = 14;
	public static final byte screen15 = 15;
	public static final byte screen16 = 16;
	public static final byte screen17 = 17;
	public static final byte screen18 = 18;
	public static final byte screen19 = 19;
	public static final byte screen20 = 20;
	public static final byte screen21 = 21;
	public static final byte screen22 = 22;
	public static final byte screen23 = 23;
	public static final byte screen24 = 24;
	public static final byte screen25 = 25;
	public static final byte screen26 = 26;
	public static final byte screen27 = 27;
	public static final byte screen28 = 28;
	public static final byte screen29 = 29;
	public static final byte screen30 = 30;
	/**
	 * effectLength and effectFrame are shared by playSkillEffect and playTargetEffect: the frame
	 * counts up by one per call and both reset to 0 once it reaches the length.
	 */
	byte effectLength;
	byte effectFrame;
	short reservedX;
	short reservedY;
	/**
	 * Hold a target's clip data, frame data and sprite id as they were before case 19 of
	 * playTargetEffect swaps in sprite s28; with several targets only the last one's values
	 * remain.
	 */
	byte savedClips[][];
	byte savedFrames[][];
	short savedSpriteId;
	/**
	 * 40 rows of {x, y, rect index 0..2}, created here and filled by initWeather.
	 */
	short weatherParticles[][] = new short[40][3];
	/**
	 * Source rectangles {x, y, w, h} picked by column 2 of weatherParticles when updateWeather
	 * draws image 252.
	 */
	byte particleRects[][] = {
		{
			0, 0, 19, 19
		}, {
			19, 0, 13, 13
		}, {
			19, 13, 5, 5
		}
	};
	/**
	 * Ten rows of {x, y, animation frame 0..7} built by initLeaves.
	 */
	short leafSprites[][];
	/**
	 * Rows {fromX, fromY, toX, toY, flip, frame} added by addStreak and consumed by
	 * updateStreakEffects.
	 */
	public static Vector streakEffects = new Vector();
	/**
	 * Eleven-int rows added by addSlashEffect: start, middle and end points, hold frames, an extra
	 * value, frame counter, stage and age.
	 */
	public static Vector slashEffects = new Vector();
	/**
	 * One-byte rows {enemy id} added by queueEnemy; startQueuedBattle turns them into encounterIds
	 * and empties the list.
	 */
	private static Vector enemyQueue = new Vector();
	/**
	 * Divides skill costs in canUseSkill and paySkillCost; both set it to 1 before use.
	 */
	byte costDivisor = 1;
	// rows: {x, y, direction, state, step, frame, approach divisor, kind}
	short mapWalkers[][];
	public static final int viewWidth = 12;
	public static final int viewHeight = 31;
	public static final int viewPad = 4;
	public static final byte rowLimit = 10;
	public static final byte rowNone = 0;
	public static final byte rowFirst = 1;
	public static final byte rowSecond = 2;
	public static final byte rowThird = 3;
	public static final byte rowFourth = 4;
	public static final byte rowFifth = 5;
	public static final byte rowSixth = 6;
	public static final byte rowSeventh = 7;
	public static final byte colLeft = 0;
	public static final byte colMid = 1;
	public static final byte colRight = 2;
	public static final byte colFar = 3;
	public static final byte colFarEnd = 4;
	public static final byte dirNone = 0;
	public static final byte dirUp = 1;
	public static final byte dirDown = 2;
	public static final byte dirSide = 3;
	/**
	 * Frames of the rising pickup image, 0..7, after a walker is collected.
	 */
	short pickupRiseFrame = 0;
	boolean pickupRising = false;
	/**
	 * While set, touching a walker collects it for 10 gold instead of fighting it.
	 */
	static boolean collectMode;
	public static byte weaponType;
	public static byte weaponLevel;
	public static byte weaponSlots[] = new byte[20];
	/**
	 * Set at step 38 when pendingEvent is 5; each frame updateCamera then runs updateChaseNpc.
	 */
	static boolean chaseRunning;
	static int chaseResult;
	/**
	 * Countdown used while NPC 3 stands at (208, 176) in the chase; reset to 60 after a sighting,
	 * on expiry and at step 10.
	 */
	int roundTimer = 60;
	byte roundCount;
	/**
	 * Race meter kept in -51..51 while a key is held; drawRaceMeter places the marker by it and
	 * updateRace picks NPC 0's speed from it.
	 */
	int raceMeter = 0;
	/**
	 * Per-frame meter change from the held key, +3 or -3.
	 */
	int raceMeterStep = 0;
	/**
	 * Random push of ±1 or ±2 re-rolled every 20 blink ticks; forced to 0 once the meter is
	 * outside -51..51.
	 */
	int raceDrift = 0;
	/**
	 * -1 means no minigame; any other value runs updateRace each frame, and 3 also routes keys to
	 * the race and draws the meter.
	 */
	static int minigame = -1;
	static boolean raceOver;
	/**
	 * Which racer reached the goal first, 0 or 1; -1 until then.
	 */
	static byte winnerSide = -1;
	/**
	 * Shared by the cloud, flyer and rain effects. Each replaces these arrays when it starts.
	 */
	public static short ambientPos[][];
	/**
	 * Per-particle speed paired with ambientPos.
	 */
	public static byte ambientSpeed[];
	/**
	 * Number of clouds built by initClouds and updateClouds.
	 */
	public static byte cloudCount = 70;
	int reservedInts[];
	/**
	 * Two source rectangles {x, y, w, h} in image 276, drawn as the two parts of each cloud.
	 */
	int cloudRects[][] = {
		{
			0, 0, 48, 12
		}, {
			0, 12, 48, 12
		}
	};
	static boolean scrollingSky = false;
	boolean cloudsReady = false;
	/**
	 * Four source rectangles in image 95, picked by the flyer animation frame.
	 */
	int flyerRects[][] = {
		{
			0, 0, 7, 13
		}, {
			7, 0, 10, 13
		}, {
			17, 1, 14, 12
		}, {
			31, 0, 13, 13
		}
	};
	/**
	 * Value 0 makes paintOverlays draw Player2 particle frames near the camera when the scrolling
	 * sky is off.
	 */
	static int windMode = -1;
	public static byte flyerCount = 8;
	boolean flyersReady = false;
	/**
	 * Created by updateFlyers; the layout is given there.
	 */
	public static int flyerTimers[][];
	public static final int rainCount = 30;
	/**
	 * Added to each rain drop's starting speed and doubled again when drops move, so it dominates
	 * their speed.
	 */
	public static int rainSpeed = 20;
	int rainRange = 240;
	int rainOffset = 0;
	/**
	 * While set, paintOverlays calls drawSparks, which places sparks around (sparkX, sparkY).
	 */
	static boolean sparksActive;
	static short sparkX;
	static short sparkY;
	/**
	 * tooltipLines and tooltipKinds are parallel arrays rebuilt by buildItemDescription; each kind
	 * tells how its line is styled.
	 */
	static String tooltipLines[];
	static byte tooltipKinds[];
	/**
	 * requirementLines and requirementKinds are parallel arrays rebuilt by
	 * buildFormulaRequirements; kind 1 marks an unmet requirement.
	 */
	static String requirementLines[];
	static byte requirementKinds[];
	/**
	 * Set by hasEnoughMaterial: 1 when the last check succeeded, 0 otherwise.
	 */
	static byte lastFound;
	/**
	 * 24 rows of {card type, value, count} built and shuffled by buildRandomDeck.
	 */
	short cardDeck[][];
	public static final byte deckSize = 24;
	public static final byte cardNone = -1;
	public static final byte cardEquip = 0;
	public static final byte cardItem = 1;
	public static final byte cardMaterial = 2;
	public static final byte cardGold = 3;
	public static final byte cardSpecial = 4;
	/**
	 * When 0 or more, randomGoldAmount and randomEquipId use it as the tier instead of the lead
	 * fighter's level.
	 */
	static byte overrideLevel = -1;
	public static final byte stateIdle = 0;
	public static final byte stateWalk = 1;
	public static final byte stateAttack = 2;
	public static final byte stateHurt = 3;
	public static final byte stateDead = 4;
	public static final byte phaseStart = 0;
	public static final byte phaseMove = 1;
	public static final byte phaseCharge = 2;
	public static final byte phaseThrow = 3;
	public static final byte phaseEnd = 4;
	/**
	 * Chooses how updateDuelTurn sets enemyPower: 0 random, 1 distance based with ±8 noise, 2
	 * distance based without noise.
	 */
	static byte aiMode = 1;
	int duelPhaseStep;
	byte duelPhase;
	/**
	 * Row 0 is the player's side and row 1 the enemy's, each {hp, damage dealt per hit};
	 * resetHpBars restores 100 and 20.
	 */
	static byte duelSides[][] = {
		{
			100, 20
		}, {
			100, 20
		}
	};
	/**
	 * True on the player's throw in the duel; updateThrow flips it after each round that ends
	 * without a winner.
	 */
	boolean playerTurn;
	// {x, y, state, step, velocityX, velocityY}
	short throwData[] = {
		100, 100, 0, 0, 0, 0
	};
	boolean duelWon = false;
	/**
	 * Gauge height 0..30; it sets how far the throw flies in updateDuelTurn.
	 */
	byte gaugeLevel;
	boolean gaugeRising;
	byte enemyPower;
	/**
	 * throwTargetX and throwTargetY are where the throw aims; Y is also the ground line
	 * updateThrow clamps to.
	 */
	short throwTargetX;
	short throwTargetY;
	/**
	 * Flight frames planned by framesFor; a flight with no hit ends after this many plus one.
	 */
	byte stepsNeeded;
	/**
	 * Largest horizontal move per frame allowed by clampedStep, and the divisor in framesFor.
	 */
	byte maxStep = 8;
	byte bonusFrame;
	/**
	 * Result of winnerOfRound when a round ended with a side at 0 hp; -1 at the start of each
	 * duel.
	 */
	static byte lastWinner;
	boolean hitShowing;
	byte hitFlashFrame;
	/**
	 * Spot the enemy walks to before charging: randomRange(288, 399) / 16 * 16 gives a multiple of
	 * 16 from 288 to 384.
	 */
	short enemyStandX;
	static boolean tutorialRunning;
	/**
	 * scriptIndex is the current tutorial step and scriptCounter counts frames waited within a
	 * wait step.
	 */
	static byte scriptIndex;
	static byte scriptCounter;
	boolean keyScripted;

	public GameMain()
	{
		// Set first so that code called from the constructors below can reach this object through
		// instance.
		instance = this;
		// Player2.instance must already exist, since player is copied from it here and used by
		// many methods.
		player = Player2.instance;
		// The map view height is 176 when MapView.compactMode is set, and the full 240 otherwise.
		if (MapView.compactMode)
			viewport = new MapView(this, 320, 176);
		else
			viewport = new MapView(this, 320, 240);
		// Both get this object and are kept in statics, so a second GameMain replaces them.
		battle = new BattleScreen(this);
		effects = new EffectManager(this);
	}

	public static void clearState()
	{
	}

	public static void startGame()
	{
		// Uses the same Player2 state 14 that scheduleEvent uses when it queues a scene.
		Player2.setState((byte) 14);
		inMenu = true;
	}

	public void onCharKey(int keyChar)
	{
		// A character key only makes the active NPC wait.
		npcs[activeNpc].setWaiting();
	}

	/**
	 * Race input goes to the meter until the race ends (raceOver). Map 73 routes keys to the
	 * throwing duel. Everything else goes to the active NPC.
	 */
	public void onKeyAction(int keyChar)
	{
		// The race test comes first, so a running race (minigame 3) takes keys even on map 73.
		if (minigame == 3 && !raceOver)
			onRaceKey(keyChar);
		else if (viewport.mapId == 73)
			onDuelKey(keyChar);
		else
			npcs[activeNpc].onKey(keyChar);
	}

	/**
	 * Returns the index of a visible, non-passable NPC other than the active one standing on cell
	 * (cx, cy), or -1. With one NPC or fewer, or while Flags.controlEnabled is false, nothing
	 * blocks.
	 */
	public int findNpcAt(int cx, int cy)
	{
		if (npcs.length <= 1 || !Flags.controlEnabled)
			return -1;
		for (int i = 0; i < npcs.length; i++)
			if (i != activeNpc && npcs[i].visible && !npcs[i].passable)
				if (cx == npcs[i].cellX && cy == npcs[i].cellY)
					return i;
		return -1;
	}

	public void applyTarget()
	{
		if (pendingX == -1 || pendingY == -1 || pendingLayer == -1)
			return;
		// All four direction fields take the stored facing so the NPC faces that way at once;
		// resetPos then runs with the new position.
		npcs[activeNpc].posX = pendingX;
		npcs[activeNpc].posY = pendingY;
		npcs[activeNpc].nextFacing = npcs[activeNpc].facing = npcs[activeNpc].currentDir = npcs[activeNpc].nextDir = pendingLayer;
		npcs[activeNpc].visible = pendingVisible;
		// The stored spot is not cleared here, so every later call moves the NPC there again until
		// setTarget or resetGame changes the fields.
		npcs[activeNpc].resetPos();
	}

	public static void setTarget(int x, int y, int facing, boolean visible)
	{
		// Only stores the values; applyTarget, run at step 25 of runPendingAction, moves the
		// active NPC.
		pendingX = (short) x;
		pendingY = (short) y;
		pendingLayer = (short) facing;
		pendingVisible = visible;
	}

	public static void loadNpcs(Vector sprites)
	{
		// Cleared first, so an empty vector leaves npcs null rather than holding the previous
		// map's sprites.
		npcs = null;
		if (sprites.size() == 0)
		{
			System.out.println("Load npc Data Fail");
			return;
		}
		npcs = new MovingSprite[sprites.size()];
		// The array keeps the vector's order, which decides the indices that activeNpc and the
		// minigames refer to.
		sprites.copyInto(npcs);
	}

	public void updateNpcs()
	{
		if (npcs != null)
		{
			// Every NPC ticks, including hidden ones; nothing happens while npcs is null.
			for (int i = 0; i < npcs.length; i++)
				npcs[i].tick();

			return;
		} else
		{
			return;
		}
	}

	public void paintNpcs(Graphics graphics)
	{
		if (npcs != null)
		{
			// Each sprite queues its own drawing; nothing happens while npcs is null.
			for (int i = 0; i < npcs.length; i++)
				npcs[i].render();

			return;
		} else
		{
			return;
		}
	}

	public void enterBattle()
	{
		// encounterIds is filled before the state switch so the battle set up afterwards has its
		// enemies.
		rollEncounter();
		npcs[activeNpc].setNextState(-1);
		// Field encounters always allow escape, are never story battles and clear any pending
		// battle code and the over flag.
		BattleScreen.canEscape = true;
		BattleScreen.storyBattle = false;
		BattleScreen.pendingCode = -1;
		BattleScreen.battleOver = false;
		Player2.setState((byte) 20);
		player.menu.play(4, -1);
	}

	/**
	 * Fills encounterIds with random enemy ids from the current map. Repeats are allowed.
	 */
	void rollEncounter()
	{
		// Reallocated on every roll at the size from encounterSize.
		encounterIds = null;
		encounterIds = new byte[encounterSize()];
		for (int i = 0; i < encounterIds.length; i++)
			encounterIds[i] = viewport.enemyIds[randomUpTo(viewport.enemyIds.length - 1)];

	}

	int encounterSize()
	{
		// Single enemies until the lead fighter reaches level 4, and also while flag 46 is 1 and
		// flag 50 is 0.
		if ((fighters[0].level >= 4) && ((Flags.values[46] != 1) || (Flags.values[50] != 0)))
		{
			// Example: a party of 3 with the lead at level 4 or more meets 4 or 5 enemies, and
			// that count becomes the length of encounterIds.
			switch (party.length)
			{
				case 1:
					return randomRange(1, 2);

				case 2:
					return randomRange(2, 3);

				case 3:
					return randomRange(4, 5);
			}
			// Party sizes other than 1..3 fall back to 1..5 enemies.
			return randomUpTo(4) + 1;
		} else
		{
			return 1;
		}
	}

	public void paintScene(Graphics graphics)
	{
		// shakeView runs first so the shifted MapView.camY applies to everything queued this
		// frame.
		shakeView();
		paintNpcs(graphics);
		if (showMap)
		{
			viewport.paint(graphics);
		} else
		{
			// Without the map the view is filled with color 0 on layer 10.
			fillScreen(0, 10);
		}
		// The banner and walkers are placed using the camera position as it stands after the
		// shake.
		drawBanner(graphics, MapView.camX, MapView.camY);
		drawMapEnemies();
		if (wipeShowing)
			Player2.advanceWipe();
		paintOverlays();
	}

	void paintOverlays()
	{
		// The overlays run after the map is queued; scrollingSky wins over windMode, so only one
		// of the sky effects runs per frame.
		if (chaseRunning)
			updateChase();
		if ((minigame == 3) && !raceOver)
			drawRaceMeter();
		if (scrollingSky)
			updateClouds();
		else if (windMode == 0)
		{
			player.animateEffects(MapView.camX - 60, MapView.camY + 50, Player2.particleFrames);
		}
		if (viewport.mapId == 73)
		{
			updateDuelOverlay();
		}
		if (sparksActive)
		{
			drawSparks();
		}
	}

	public static void addItem(int id, int count, boolean popup)
	{
		// Row {count, type 1, id}; addToBag adds the units one at a time. count is cast to a byte,
		// so values above 127 become negative and nothing is placed.
		addToBag(new byte[] {
			(byte) count, 1, (byte) id
		}, itemBag);
		// popup shows the message at once through showMessage; otherwise it goes to queueMessage.
		// Item ids 62 and up get an extra suffix in the text.
		if (popup)
			Player2.showMessage(new String[] {
				"\u5f97\u5230" + items[id].displayName + (id >= 62 ? "-\u914d\u65b9" : "") + "X" + count
			});
		else
			Player2.queueMessage(new String[] {
				"\u5f97\u5230" + items[id].displayName + (id >= 62 ? "-\u914d\u65b9" : "") + "X" + count
			});
	}

	public static void addMaterial(int id, int count, boolean popup)
	{
		// Same as addItem but with type 2 and materialBag, and the text uses the raw item name.
		addToBag(new byte[] {
			(byte) count, 2, (byte) id
		}, materialBag);
		if (popup)
			Player2.showMessage(new String[] {
				"\u5f97\u5230" + rawItems[id].name + "X" + count
			});
		else
			Player2.queueMessage(new String[] {
				"\u5f97\u5230" + rawItems[id].name + "X" + count
			});
	}

	/**
	 * Builds a 12-byte equipment row {1, 0, id, atk roll, crit roll, dodge roll, then three {gem,
	 * level} socket pairs} and stores it in equipBag. A gem byte of -1 means no socket and 0 means
	 * an empty socket. socketCount 0 means roll the count; any other value is used as given.
	 */
	public static void addEquipment(int id, int socketCount, boolean popup)
	{
		// Each roll is 0..range with a random sign: randomUpTo(9) below 5 keeps it positive and
		// 5..9 makes it negative, five values each. Example: atkRange 3 gives -3..3.
		byte atkRoll = (byte) (equipments[id].atkRange == 0 ? 0 : randomUpTo(equipments[id].atkRange) * (randomUpTo(9) < 5 ? 1 : -1));
		byte critRoll = (byte) (equipments[id].critRange == 0 ? 0 : randomUpTo(equipments[id].critRange) * (randomUpTo(9) < 5 ? 1 : -1));
		int dodgeRoll = equipments[id].dodgeRange == 0 ? 0 : randomUpTo(equipments[id].dodgeRange) * (randomUpTo(9) < 5 ? 1 : -1);
		byte slot[] = {
			1, 0, (byte) id, atkRoll, critRoll, (byte) dodgeRoll, -1, 0, -1, 0, -1, 0
		};
		int sockets;
		// A given count must be 3 or less to fit the three socket pairs of the row.
		if (socketCount == 0)
			sockets = rollSocketCount();
		else
			sockets = socketCount;
		if (sockets > 0)
		{
			// For three sockets i runs 6, 8, 10, turning each gem byte from -1 (no socket) into 0
			// (empty socket).
			for (int i = 6; i < sockets * 2 + 6; i += 2)
				slot[i] = 0;

			// each socket is a {gem, level} pair
			// The filled count is rolled once. rollFilledSockets can return max + 1, so the count
			// is capped at `sockets`.
			int filled = Math.min(sockets, rollFilledSockets(sockets));
			for (int i = 6; i < filled * 2 + 6; i += 2)
			{
				// Fills the leading sockets with gem ids 32..44 and a rolled level.
				slot[i] = (byte) randomRange(32, 44);
				slot[i + 1] = rollGemLevel();
			}

		}
		// The row's type byte is 0, so addToBag hands it to insertRow, which copies all 12 bytes
		// into the first empty equipBag row; a full bag drops it silently but the message still
		// shows.
		addToBag(slot, equipBag);
		if (popup)
			Player2.showMessage(new String[] {
				"\u5f97\u5230" + equipments[id].name + "X1"
			});
		else
			Player2.queueMessage(new String[] {
				"\u5f97\u5230" + equipments[id].name + "X1"
			});
	}

	static boolean rollFails(int chance)
	{
		// Returns the opposite of ResourceGraphics.rollPercent, so the roll loops below stop on
		// the first false roll.
		if (ResourceGraphics.rollPercent(chance))
			return false;
		return true;
	}

	/**
	 * Counts successes of ResourceGraphics.rollPercent(10) in a row and stops at the first failure.
	 * The result is 0..max+1.
	 */
	static byte rollFilledSockets(int max)
	{
		byte count = 0;
		for (int i = 0; i < max + 1; i++)
		{
			if (rollFails(10))
				return count;
			count++;
		}
		return count;
	}

	/**
	 * Level starts at 1 and grows while rollPercent(30) keeps succeeding. The result is 1..9.
	 */
	static byte rollGemLevel()
	{
		byte level = 1;
		for (int i = 0; i < 8; i++)
		{
			if (rollFails(30))
				return level;
			level++;
		}
		return level;
	}

	/**
	 * Same pattern with rollPercent(30), capped at three steps. The result is 0..3, matching the
	 * three socket pairs of an equipment row.
	 */
	static byte rollSocketCount()
	{
		byte count = 0;
		for (int i = 0; i < 3; i++)
		{
			if (rollFails(30))
				return count;
			count++;
		}
		return count;
	}

	public static void giveItem(int id, int count)
	{
		// Same as addItem with popup false: the message is always queued.
		addToBag(new byte[] {
			(byte) count, 1, (byte) id
		}, itemBag);
		Player2.queueMessage(new String[] {
			"\u5f97\u5230" + items[id].displayName + (id >= 62 ? "-\u914d\u65b9" : "") + "X" + count
		});
	}

	public static void giveMaterial(int id, int count)
	{
		addToBag(new byte[] {
			(byte) count, 2, (byte) id
		}, materialBag);
		Player2.queueMessage(new String[] {
			"\u5f97\u5230" + rawItems[id].name + "X" + count
		});
	}

	public static void learnSkill(Fighter fighter, int skillId)
	{
		// Skips ids the fighter already knows; appendByte builds a new array for each learned
		// skill.
		if (isSkillNew(fighter, skillId))
			fighter.skillIds = appendByte(fighter.skillIds, (byte) skillId);
	}

	/**
	 * Kinds 0 and 1 keep separate learned lists. Learning uses up one unit of the selected
	 * itemBag row, and emptying the row switches to scene 25. Any other kind learns nothing and
	 * shows no message.
	 */
	public void learnRecipe(byte kind, int recipeId, Item item)
	{
		if (isRecipeNew(recipeId, kind))
		{
			switch (kind)
			{
				case 0:
					learnedRecipesA = appendByte(learnedRecipesA, (byte) recipeId);
					Player2.showMessage(new String[] {
						"\u5b66\u4f1a\u914d\u65b9\u3010" + item.displayName + "\u3011"
					});
					// player.slotCursor is taken as the itemBag row of the recipe item;
					// consumeFromBag removes one unit and switches to state 25 only when the row
					// empties.
					consumeFromBag(itemBag, player.slotCursor, 1, (byte) 25, true);
					break;

				case 1:
					learnedRecipesB = appendByte(learnedRecipesB, (byte) recipeId);
					Player2.showMessage(new String[] {
						"\u5b66\u4f1a\u914d\u65b9\u3010" + item.displayName + "\u3011"
					});
					consumeFromBag(itemBag, player.slotCursor, 1, (byte) 25, true);
					break;
			}
		} else
		{
			// An already known recipe is not consumed; only the message shows.
			Player2.showMessage(new String[] {
				"\u4f60\u5df2\u7ecf\u5b66\u4f1a\u8fd9\u4e2a\u914d\u65b9"
			});
		}
	}

	public static boolean isRecipeNew(int recipeId, byte kind)
	{
		// Kind 0 checks list A and every other kind checks list B, unlike learnRecipe, which
		// learns only kinds 0 and 1.
		byte learned[] = kind == 0 ? learnedRecipesA : learnedRecipesB;
		if (learned == null)
			return true;
		for (int i = 0; i < learned.length; i++)
			if (learned[i] == recipeId)
				return false;

		return true;
	}

	public static boolean isSkillNew(Fighter fighter, int skillId)
	{
		// A fighter with no skill array knows nothing yet, so every id is new.
		if (fighter.skillIds == null)
			return true;
		for (int i = 0; i < fighter.skillIds.length; i++)
			if (fighter.skillIds[i] == skillId)
				return false;

		return true;
	}

	public static void addGold(int amount, boolean popup)
	{
		// A negative amount subtracts and the message shows its absolute value with a different
		// verb.
		gold += amount;
		if (popup)
			Player2.showMessage(new String[] {
				(amount >= 0 ? "\u5f97\u5230" : "\u5931\u53bb") + "\u91d1\u94b1" + Math.abs(amount) + "\u4e24"
			});
		else
			Player2.queueMessage(new String[] {
				(amount >= 0 ? "\u5f97\u5230" : "\u5931\u53bb") + "\u91d1\u94b1" + Math.abs(amount) + "\u4e24"
			});
	}

	public static void scheduleEvent(int event)
	{
		// Player2 moves to state 14 and step 20 of runPendingAction later loads the scene; the
		// byte cast limits event ids to -128..127.
		Player2.setState((byte) 14);
		eventPending = true;
		pendingEvent = (byte) event;
		// Clearing restorePending lets updateMapEnemies run again once the new map is up.
		ScriptRunner.restorePending = false;
	}

	public void updateFlash()
	{
		if (flashCount != 0)
		{
			// Example: startFlash(2, c) sets 4; the next four calls see 3, 2, 1, 0 and draw on 3
			// and 1, giving two flashes over four frames.
			flashCount--;
			if (flashCount % 2 != 0)
				ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY, MapView.screenW, MapView.screenH, true, 20, flashColor, 9000);
		}
	}

	static void startFlash(int times, int color)
	{
		// times is doubled into a byte, so more than 63 flashes overflow.
		flashCount = (byte) (times * 2);
		flashColor = color;
	}

	int scaleValue(int value, int base, int extra)
	{
		// Returns value as is: base and extra do not change it, so the effect cases that call it
		// reduce to statKind or statValue.
		return value;
	}

	int primaryEffect(Item item, int base, int max)
	{
		// Types 0, 2 and 4 give item.statKind; type 10 gives statValue percent of max, for example
		// max 500 and statValue 30 give 150; other types give 0.
		switch (item.effectType)
		{
			case 0:
				return scaleValue(item.statKind, base, item.statValue);

			case 2:
				return scaleValue(item.statKind, base, 0);

			case 4:
				return scaleValue(item.statKind, base, 0);

			case 10:
				return max * item.statValue / 100;
		}
		return 0;
	}

	void applyItemPenalty(Item item, Fighter fighter)
	{
		// Type 9 removes statKind percent of current hp and type 10 of current mp, rounded down;
		// for example hp 200 with statKind 25 leaves 150.
		switch (item.effectType)
		{
			case 9:
				fighter.hp -= fighter.hp * item.statKind / 100;
				break;

			case 10:
				fighter.mp -= fighter.mp * item.statKind / 100;
				break;
		}
	}

	int secondaryEffect(Item item, int base, int max)
	{
		// Type 1 gives statKind, type 2 statValue and type 9 statValue percent of max; other types
		// give 0.
		switch (item.effectType)
		{
			case 1:
				return scaleValue(item.statKind, base, item.statValue);

			case 2:
				return scaleValue(item.statValue, base, 0);

			case 9:
				return max * item.statValue / 100;
		}
		return 0;
	}

	public void updateWorld()
	{
		if (Player2.messageTick == 0)
			Flags.update();
		// Walkers update before updateCamera moves the NPCs, so their range checks use the active
		// NPC's position from the previous frame.
		updateMapEnemies();
		if (viewport.mapId == 73)
			updateDuelTurn();
		updateCamera();
		// The level cap is 60 once SmsPaymentScreen.limitsOfPointCode[1] is 0, and 30 otherwise.
		Fighter.DEFAULT_HEIGHT = (byte) (SmsPaymentScreen.limitsOfPointCode[1] == 0 ? 60 : 30);
	}

	public void updateCamera()
	{
		updateNpcs();
		if (!cameraLocked)
		{
			// Targets the centre of the active NPC's tile; tileW is used for both axes, half a
			// tile right and half a tile up.
			camTargetX = npcs[activeNpc].posX + MapView.tileW / 2;
			camTargetY = npcs[activeNpc].posY - MapView.tileW / 2;
		}
		// The view follows before the chase and race updates and again after them, so whatever
		// those updates change is reflected in the same frame; map 73 skips both.
		if (viewport.mapId != 73)
			viewport.followTarget(camTargetX, camTargetY);
		if (chaseRunning)
			updateChaseNpc();
		if (minigame != -1 && !raceOver)
			updateRace();
		if (viewport.mapId != 73)
			viewport.followTarget(camTargetX, camTargetY);
	}

	static void openDialog(String title, String options[], boolean canCancel)
	{
		// Sets the menu text, options and cursor, then switches to state 22; canCancel is stored
		// after the switch.
		Player2.footerText = title;
		Player2.menuItems = options;
		Player2.menuCursor = 0;
		Player2.setState((byte) 22);
		Player2.menuCancelable = canCancel;
	}

	public static void shakeView()
	{
		// Positive values count down to 0; any non-zero value shifts the camera this frame.
		if (shakeFrames == 0)
			return;
		if (shakeFrames > 0)
			shakeFrames--;
		// The direction of the shift follows the parity of Player2.blinkTick.
		MapView.camY = Player2.blinkTick % 2 != 0 ? MapView.camY - shakeStep : MapView.camY + shakeStep;
	}

	/**
	 * Run once per battle frame by BattleScreen.updateBattle. Battles do not paint the map, so the
	 * shakes that shakeAt starts are applied here.
	 */
	static void tick()
	{
		shakeView();
	}

	/**
	 * Returns 0..max inclusive. Example: randomUpTo(4) + 1 gives 1..5.
	 */
	public static int randomUpTo(int max)
	{
		// max must be 0 or more; randomUpTo(0) always returns 0.
		return Math.abs(random.nextInt()) % (max + 1);
	}

	public static int randomRange(int low, int high)
	{
		// Both ends are included and reversed bounds are swapped; for example randomRange(4, 5)
		// and randomRange(5, 4) both give 4 or 5.
		if (low == high)
			return low;
		if (low > high)
		{
			int swap = low;
			low = high;
			high = swap;
		}
		return Math.abs(random.nextInt()) % ((high - low) + 1) + low;
	}

	void drawBubble(int x, int y)
	{
		// Y offsets per frame: 7 frames sliding in, 20 frames held, 7 frames sliding out. When the
		// table ends bubbleShowing is cleared.
		byte anim[] = {
			-30, -24, -20, -16, -12, -8, -4, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, -4, -8, -12,
			-16, -20, -24, -30
		};
		// The panel is nameLength * 20 + 16 pixels wide, 20 per character; a 4-character map name
		// gives 96 and the text is centred at x + 2 + 48.
		byte nameLength = (byte) viewport.mapName.length();
		player.drawFramePanel((short) 262, player.buttonRects, x + 2, y + 2 + anim[bubbleFrame], nameLength * 20 + 16, 24, 15062383, 9000, false);
		ResourceGraphics.queueText((byte) 4, viewport.mapName, (x + 2) + ((nameLength * 20 + 16) / 2), (y + 4 + 10) + anim[bubbleFrame], 33, 51967, 9000);
		// The table has 34 entries, so the bubble stays up for 34 calls.
		if (++bubbleFrame >= anim.length)
		{
			bubbleFrame = 0;
			bubbleShowing = false;
		}
	}

	final void drawBanner(Graphics graphics, int x, int y)
	{
		if (bubbleShowing)
			drawBubble(x, y);
		// The corner images are drawn only in Player2 state 7 with control enabled; the right one
		// is skipped when SmsPaymentScreen.msgPrefix is 3.
		if (Player2.screenState != 7 || !Flags.controlEnabled)
			return;
		ResourceGraphics.queueImageRegion(15, x + 2, y + MapView.screenH - 2, 0, 0, 21, 18, 36, (byte) 0, 9000);
		if (SmsPaymentScreen.msgPrefix != 3)
			ResourceGraphics.queueImageRegion(15, (x + MapView.screenW) - 22, y + MapView.screenH - 2, 22, 0, 22, 18, 36, (byte) 0, 9000);
	}

	void clearWorld()
	{
		// Drops the map's NPCs, encounter, battle data, map buffers, flag state and live effects
		// before the next map is built.
		npcs = null;
		ResourceGraphics.releaseUnusedImages(new int[0]);
		ResourceGraphics.releaseUnusedTiles(new int[0]);
		encounterIds = null;
		battle.release();
		viewport.releaseBuffers();
		Flags.clear();
		EffectManager.effects.removeAllElements();
	}

	public boolean runPendingAction()
	{
		// Every step but 40 returns false; step 40 returns before pendingStep++, so it is checked
		// again on each call until Flags.canLeave() is true, and steps not named in the switch act
		// as one-call waits.
		switch (pendingStep)
		{
			// Step 1 drops the NPCs, encounterIds, battle data and map buffers before anything for the
			// next map is set up.
			case 1:
				clearWorld();
				System.gc();
				break;

			// Step 10 returns all minigame, cutscene and camera state to defaults. cloudsReady
			// and duelWon are cleared here so the next scene rebuilds them.
			case 10:
				collectMode = false;
				inMenu = false;
				chaseRunning = false;
				cloudsReady = false;
				duelWon = false;
				minigame = -1;
				roundCount = 0;
				roundTimer = 60;
				MapView.setCamera(0, 0);
				memberIndex = 0;
				cameraLocked = false;
				BattleScreen.storyBattle = false;
				MapView.scrollSpeed = 10;
				BattleScreen.canEscape = true;
				Player2.blinkTick = 0;
				activeNpc = 0;
				inBattle = false;
				walkersHidden = false;
				BattleScreen.battleOver = false;
				showMap = true;
				System.gc();
				break;

			case 15:
				System.gc();
				break;

			case 20:
				if (eventPending)
				{
					// The scene loads before step 25 applies the spawn spot and step 35 loads
					// walkers, so a spot stored by setTarget by then is applied at step 25.
					Flags.loadScene(pendingEvent);
					eventPending = false;
				}
				System.gc();
				break;

			case 25:
				// Stats are recalculated before the active NPC is moved to the stored spot.
				resetFighterStats();
				applyTarget();
				System.gc();
				break;

			case 30:
				viewport.reset();
				// Plays viewport.bgmId, read after viewport.reset has run for the new map.
				player.menu.play(viewport.bgmId, -1);
				System.gc();
				break;

			case 35:
				// Walkers are read from /data/b<mapId>.bin for the map id current at this step;
				// resetIfNewGame heals the party while flag 0 is still 0.
				loadMapEnemies();
				resetIfNewGame();
				eventPending = false;
				break;

			// Step 38 ties the chase cutscene to pendingEvent 5 and the race result flag to
			// pendingEvent 10. Map 73 also restarts the throwing duel bars.
			case 38:
				if (pendingEvent == 5)
					chaseRunning = true;
				if (viewport.mapId == 73)
				{
					resetHpBars();
				}
				if (pendingEvent == 10)
					raceOver = true;
				break;

			case 40:
				// The only step that can return true; returning here also skips pendingStep++.
				return Flags.canLeave();
		}
		pendingStep++;
		return false;
	}

	public void resetGame()
	{
		// Clearing the stored spot stops step 25 from moving the new hero.
		pendingX = -1;
		pendingY = -1;
		pendingLayer = -1;
		pendingEvent = prevMode;
		pendingEvent = 0;
		// Step 20 loads scene 0 for the new game.
		eventPending = true;
		inMenu = false;
		walkersHidden = false;
		Player2.classCount = 2;
		// Bags are reallocated at 36 rows, dropping their contents; the recipe lists, the 300 flag
		// values and the position table are replaced too.
		bagSize = 36;
		itemBag = new byte[bagSize][3];
		equipBag = new byte[bagSize][12];
		materialBag = new byte[bagSize][3];
		learnedRecipesA = null;
		learnedRecipesB = null;
		Flags.values = new byte[300];
		Flags.positions = new short[10][3];
		gold = 0;
		// Three hero rows of twelve shorts, replaced before resetFighters and the loadHero calls
		// run.
		FighterData.heroBaseStats = (new short[][]
		{
			{
				1, 100, 46, 22, 21, 60, 120, 400, 0, 0, 0, 0
			}, {
				18, 100, 52, 26, 17, 70, 120, 400, 0, 0,
				0, 0
			}, {
				23, 100, 65, 13, 19, 50, 120, 400, 0, 0,
				0, 0
			}
		});
		// resetFighters zeroes experience and heals with the fighters' current stats before
		// loadHero runs for each index.
		resetFighters();
		for (int i = 0; i < fighters.length; i++)
			fighters[i].loadHero((byte) i);

		// The party goes back to hero 0 alone and the active NPC to index 0.
		party = (new byte[]
		{
			0
		});
		activeNpc = party[0];
		BattleScreen.battleOver = false;
	}

	public void drawEllipse(int x, int y, int w, int h, int color, int layer)
	{
		// Draws a filled ellipse centred on (x, y); for the 14x6 walker shadow the box spans
		// x-7..x+7 and y-3..y+3.
		ResourceGraphics.queueArc((byte) 2, x - w / 2, y - h / 2, w, h, 0, 360, true, 20, color, layer);
	}

	void resetFighterStats()
	{
		// Covers all three fighters, in the party or not.
		for (int i = 0; i < 3; i++)
			fighters[i].recalculateStats();
	}

	/**
	 * Base curve 3(L+1) + 4L(L-1), scaled by 5/4 from level 20, 6/4 from 40 and 2 from 50. Level
	 * 10 gives 393, level 20 gives 1978, level 50 gives 19906 and level 60 gives 28686. Results
	 * stay inside the short range up to level 64; updateWorld keeps Fighter.DEFAULT_HEIGHT (the level cap) at 30 or 60.
	 */
	public short expForLevel(int level)
	{
		if (level >= 50)
			return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 2 / 1);
		if (level >= 40)
			return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 6 / 4);
		if (level >= 20)
			return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 5 / 4);
		return (short) (3 * (level + 1) + 4 * (level - 1) * level);
	}

	public void startBattle()
	{
		// Records the active NPC's spot and facing so step 25 of runPendingAction puts it back
		// after the fight.
		setTarget(npcs[activeNpc].posX, npcs[activeNpc].posY, npcs[activeNpc].facing, npcs[activeNpc].visible);
		ResourceGraphics.releaseUnusedImages(new int[0]);
		// fighter.dat is read again before every battle.
		loadFighters();
		viewport.preloadBattleBg();
		battle.initBattle(party, encounterIds);
		BattleScreen.stepCounter = 0;
		BattleScreen.turnCount = 0;
		// Flag 119 at 1 together with SmsPaymentScreen.limitsOfPointCode[9] non-zero calls
		// battle.changeForm(0, 3) before the battle starts.
		if (Flags.values[119] == 1 && SmsPaymentScreen.limitsOfPointCode[9] != 0)
			battle.changeForm(0, 3);
		battle.setState((byte) -1);
	}

	public static byte firstEmptyRow(byte bag[][])
	{
		// A row whose column 0 is 0 counts as empty; a full bag returns bag.length, which addToBag
		// and hasBagSpace compare with bagSize.
		for (int i = 0; i < bag.length; i++)
			if (bag[i][0] == 0)
				return (byte) i;

		return (byte) bag.length;
	}

	void resetFighters()
	{
		for (int i = 0; i < fighters.length; i++)
			fighters[i].experience = 0;

		// Experience goes to 0 and hp and mp to their maxima.
		healAll();
	}

	public static void removeFromBag(int id, int count, byte bag[][])
	{
		// Takes count from the first row with this id holding at least count. The type column is
		// not checked, rows with fewer units are skipped, and nothing happens when no single row
		// has enough.
		if (count == 0)
			return;
		for (int i = 0; i < bag.length; i++)
		{
			if (bag[i][2] == id && bag[i][0] >= count)
			{
				if (bag[i][0] > count)
					bag[i][0] -= count;
				else if (bag[i][0] == count)
				{
					// A row used up exactly is removed and the rows below shift up.
					removeRow(i, bag);
				}
				return;
			}
		}
	}

	public static void removeRow(int row, byte bag[][])
	{
		// Later rows shift up one place and the last row is zeroed; for example rows A, B, C with
		// row 0 removed become B, C, empty.
		if (row == bag.length - 1)
		{
			for (int i = 0; i < bag[i].length; i++)
				bag[bag.length - 1][i] = 0;

			return;
		}
		for (int i = row; i < bag.length - 1; i++)
			for (int j = 0; j < bag[i].length; j++)
				bag[i][j] = bag[i + 1][j];

		for (int i = 0; i < bag[i].length; i++)
			bag[bag.length - 1][i] = 0;

	}

	public static void clearRow(int row, byte bag[][])
	{
		// Zeroes the row in place without shifting, so firstEmptyRow later finds this gap before
		// any empty rows at the end.
		for (int i = 0; i < bag[row].length; i++)
			bag[row][i] = 0;

	}

	public static void swapRows(byte first[][], byte second[][], int firstRow, int secondRow)
	{
		// Swaps row contents element by element, using the first row's length; the second row must
		// be at least as long.
		byte temp[] = new byte[first[firstRow].length];
		for (int i = 0; i < temp.length; i++)
		{
			temp[i] = first[firstRow][i];
			first[firstRow][i] = second[secondRow][i];
			second[secondRow][i] = temp[i];
		}
	}

	public static void insertRow(byte row[], byte bag[][])
	{
		// Copies bag[0].length bytes into the first empty row; a full bag drops the row silently.
		byte free = firstEmptyRow(bag);
		if (free != bag.length && free < bagSize)
		{
			for (int i = 0; i < bag[0].length; i++)
				bag[free][i] = row[i];

			return;
		}
	}

	void resetIfNewGame()
	{
		// While flag 0 is still 0 the lead fighter's stats are recalculated and everyone is
		// healed.
		if (Flags.values[0] == 0)
		{
			fighters[0].recalculateStats();
			healAll();
		}
	}

	public static void addToBag(byte entry[], byte bag[][])
	{
		// A count of 0 adds nothing.
		if (entry[0] == 0)
			return;
		// A full bag refuses the whole entry, even if a matching stack still has room.
		if (firstEmptyRow(bag) == bagSize)
			return;
		// Type 0 rows are equipment and never stack, so they go through insertRow as a whole row.
		if (entry[1] != 0)
		{
			// One unit is placed per pass. Each goes to the first row that either holds the same
			// type and id with fewer than 99 units or is empty. Example: row 0 holds 98 of id 5
			// and row 1 is empty; adding 3 leaves 99 in row 0 and 2 in row 1.
			for (int unitsPlaced = 0; unitsPlaced < entry[0]; unitsPlaced++)
			{
				for (int i = 0; i < bag.length; i++)
				{
					if (entry[1] == bag[i][1] && entry[2] == bag[i][2] && bag[i][0] < 99 || bag[i][0] == 0)
					{
						bag[i][0]++;
						bag[i][1] = entry[1];
						bag[i][2] = entry[2];
						// Once every row is occupied and no stack has room, the remaining units
						// are dropped silently.
						break;
					}
				}
			}
			return;
		}
		insertRow(entry, bag);
	}

	public static byte[][] appendRow(byte rows[][], byte row[])
	{
		byte result[][];
		if (rows != null)
		{
			// The new outer array shares the existing row arrays and the appended row; null input
			// gives a one-row array.
			result = new byte[rows.length + 1][row.length];
			for (int i = 0; i < result.length; i++)
			{
				if (i < rows.length)
					result[i] = rows[i];
				else
					result[i] = row;
			}
			return result;
		}
		result = new byte[1][row.length];
		result[0] = row;
		return result;
	}

	public static String[] appendString(String lines[], String line)
	{
		String result[];
		if (lines != null)
		{
			// Copies the lines into a one-longer array ending with line; null input gives a
			// one-element array, so callers can start from null.
			result = new String[lines.length + 1];
			for (int i = 0; i < result.length; i++)
			{
				if (i < lines.length)
					result[i] = lines[i];
				else
					result[i] = line;
			}
			return result;
		}
		result = new String[1];
		result[0] = line;
		return result;
	}

	public static byte[] appendByte(byte values[], byte value)
	{
		byte result[];
		if (values != null)
		{
			// Same pattern for bytes; each append allocates a new array, so building a list of n
			// entries costs n copies.
			result = new byte[values.length + 1];
			for (int i = 0; i < result.length; i++)
			{
				if (i < values.length)
					result[i] = values[i];
				else
					result[i] = value;
			}
			return result;
		}
		result = new byte[1];
		result[0] = value;
		return result;
	}

	public boolean hasBagSpace(byte bag[][])
	{
		// Same full test as addToBag: no empty row before index bagSize.
		if (firstEmptyRow(bag) == bagSize)
			return false;
		return true;
	}

	public void consumeFromBag(byte bag[][], int row, int count, byte scene, boolean changeScene)
	{
		// A null bag does nothing.
		if (bag == null)
			return;
		bag[row][0] -= count;
		// At zero or below the row is removed and later rows shift up; only then does changeScene
		// switch Player2 to scene.
		if (bag[row][0] <= 0)
		{
			removeRow(row, bag);
			if (changeScene)
				Player2.setState(scene);
		}
	}

	/**
	 * Enemies queued by queueEnemy become encounterIds in queue order. The queue is emptied.
	 */
	public static void startQueuedBattle(boolean noEscape, boolean story)
	{
		// An empty queue gives an empty encounterIds.
		byte count = (byte) enemyQueue.size();
		encounterIds = new byte[count];
		for (int i = 0; i < count; i++)
		{
			byte entry[] = (byte[]) enemyQueue.elementAt(i);
			encounterIds[i] = entry[0];
		}
		enemyQueue.removeAllElements();
		// Unlike enterBattle, this leaves battleOver and pendingCode as they are.
		BattleScreen.canEscape = !noEscape;
		BattleScreen.storyBattle = story;
		Player2.setState((byte) 20);
	}

	public void initFighters()
	{
		fighters = new Fighter[3];
		for (int i = 0; i < 3; i++)
		{
			// Hero i's data is loaded into fighter i, so fighter indices match hero numbers.
			fighters[i] = new Fighter(this);
			fighters[i].loadHero((byte) i);
		}
	}

	void fillScreen(int color, int layer)
	{
		// Extends 20 pixels above and below the view, so vertical camera shifts of up to 20 pixels
		// stay covered.
		ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY - 20, MapView.screenW, MapView.screenH + 40, true, 20, color, layer);
	}

	public void playSkillEffect(int skillId, int side)
	{
		// Turn indices from 10 up belong to enemies, so side 1 reads enemyUnits[currentUnitIndex - 10].
		int srcX = side == 1 ? battle.enemyUnits[battle.currentUnitIndex - 10].posX : battle.playerUnits[battle.currentUnitIndex].posX;
		int srcY = side == 1 ? battle.enemyUnits[battle.currentUnitIndex - 10].posY : battle.playerUnits[battle.currentUnitIndex].posY;
		int screenW = MapView.screenW;
		// Each call is one frame: every case sets effectLength and lists spawnEffectAt and shakeAt
		// calls that fire only when effectFrame equals their first argument, so a case reads as a
		// timeline.
		switch (skillId)
		{
			case 1:
				// Forty frames of effect types 1 and 2 at fixed screen positions on layer 600,
				// independent of the caster, with a 25-frame shake from frame 3.
				effectLength = 40;
				fillScreen(0, 20);
				spawnEffectAt(1, MapView.screenW / 2 - 90, MapView.screenH / 2, 1, 0, 600);
				spawnEffectAt(3, MapView.screenW / 2 - 87, MapView.screenH - 65, 2, 0, 600);
				spawnEffectAt(4, MapView.screenW / 2 - 95, MapView.screenH - 70, 2, 0, 600);
				spawnEffectAt(6, MapView.screenW / 2 - 93, MapView.screenH - 90, 2, 0, 600);
				spawnEffectAt(11, MapView.screenW / 2 - 35, MapView.screenH / 2 + 10, 2, 0, 600);
				spawnEffectAt(13, MapView.screenW / 2 + 10, MapView.screenH / 2 - 35, 2, 0, 600);
				spawnEffectAt(6, MapView.screenW / 2 + 75, MapView.screenH / 2, 1, 0, 600);
				spawnEffectAt(8, MapView.screenW / 2 + 77, MapView.screenH - 65, 2, 0, 600);
				spawnEffectAt(9, MapView.screenW / 2 + 70, MapView.screenH - 70, 2, 0, 600);
				spawnEffectAt(11, MapView.screenW / 2 + 63, MapView.screenH - 90, 2, 0, 600);
				spawnEffectAt(16, MapView.screenW / 2 + 70, MapView.screenH / 2 + 10, 2, 0, 600);
				spawnEffectAt(18, MapView.screenW / 2 + 66, MapView.screenH / 2 - 35, 2, 0, 600);
				spawnEffectAt(9, MapView.screenW / 2 - 15, MapView.screenH / 2, 1, 0, 600);
				spawnEffectAt(11, MapView.screenW / 2 - 17, MapView.screenH - 65, 2, 0, 600);
				spawnEffectAt(12, MapView.screenW / 2 - 15, MapView.screenH - 70, 2, 0, 600);
				spawnEffectAt(14, MapView.screenW / 2 - 13, MapView.screenH - 90, 2, 0, 600);
				spawnEffectAt(19, MapView.screenW / 2 - 25, MapView.screenH / 2 + 10, 2, 0, 600);
				spawnEffectAt(22, MapView.screenW / 2 - 10, MapView.screenH / 2 - 35, 2, 0, 600);
				spawnEffectAt(13, MapView.screenW / 2 - 70, MapView.screenH / 2, 1, 0, 600);
				spawnEffectAt(15, MapView.screenW / 2 - 17, MapView.screenH - 65, 2, 0, 600);
				spawnEffectAt(16, MapView.screenW / 2 - 15, MapView.screenH - 70, 2, 0, 600);
				spawnEffectAt(18, MapView.screenW / 2 - 13, MapView.screenH - 90, 2, 0, 600);
				spawnEffectAt(23, MapView.screenW / 2 - 25, MapView.screenH / 2 + 10, 2, 0, 600);
				spawnEffectAt(26, MapView.screenW / 2 - 10, MapView.screenH / 2 - 35, 2, 0, 600);
				spawnEffectAt(15, MapView.screenW / 2 + 30, MapView.screenH / 2, 1, 0, 600);
				spawnEffectAt(17, MapView.screenW / 2 + 17, MapView.screenH - 65, 2, 0, 600);
				spawnEffectAt(18, MapView.screenW / 2 + 15, MapView.screenH - 70, 2, 0, 600);
				spawnEffectAt(20, MapView.screenW / 2 + 23, MapView.screenH - 90, 2, 0, 600);
				spawnEffectAt(25, MapView.screenW / 2 + 25, MapView.screenH / 2 + 10, 2, 0, 600);
				spawnEffectAt(27, MapView.screenW / 2 + 35, MapView.screenH / 2 - 35, 2, 0, 600);
				shakeAt(3, 25);
				break;

			case 2:
				// Sixteen type 7 and 14 effects fire between frames 7 and 18 down the centre of
				// the screen, after a type 15 effect at the caster on frame 1.
				effectLength = 30;
				fillScreen(0, 20);
				spawnEffectAt(1, srcX, srcY - 20, 15, side, 350);
				spawnEffectAt(7, MapView.screenW / 2, MapView.screenH / 2 + 65, 7, side, 30);
				spawnEffectAt(7, MapView.screenW / 2, MapView.screenH / 2 + 45, 14, side, 30);
				spawnEffectAt(9, MapView.screenW / 2, MapView.screenH / 2 + 35, 7, side, 30);
				spawnEffectAt(9, MapView.screenW / 2, MapView.screenH / 2 - 25, 14, side, 30);
				spawnEffectAt(10, MapView.screenW / 2, MapView.screenH / 2 + 30, 7, side, 30);
				spawnEffectAt(10, MapView.screenW / 2, MapView.screenH / 2 + 15, 14, side, 30);
				spawnEffectAt(12, MapView.screenW / 2, MapView.screenH / 2 - 25, 7, side, 30);
				spawnEffectAt(12, MapView.screenW / 2, MapView.screenH / 2 - 45, 14, side, 30);
				spawnEffectAt(15, MapView.screenW / 2, MapView.screenH / 2 + 10, 7, side, 30);
				spawnEffectAt(15, MapView.screenW / 2, MapView.screenH / 2 - 10, 14, side, 30);
				spawnEffectAt(16, MapView.screenW / 2, MapView.screenH / 2 + 35, 7, side, 30);
				spawnEffectAt(16, MapView.screenW / 2, MapView.screenH / 2 + 20, 14, side, 30);
				spawnEffectAt(17, MapView.screenW / 2, MapView.screenH / 2 + 15, 7, side, 30);
				spawnEffectAt(17, MapView.screenW / 2, MapView.screenH / 2 - 5, 14, side, 30);
				spawnEffectAt(18, MapView.screenW / 2, MapView.screenH / 2 + 25, 7, side, 30);
				spawnEffectAt(18, MapView.screenW / 2, MapView.screenH / 2 + 10, 14, side, 30);
				shakeAt(12, 15);
				break;

			case 3:
				effectLength = 30;
				fillScreen(0, 20);
				spawnEffectAt(1, srcX, srcY - 20, 15, side, 350);
				// Side 0 uses the x as given and side 1 mirrors it as screenW - x; the layer is
				// the y plus 31.
				spawnEffectAt(7, side == 0 ? 40 + 7 : MapView.screenW - (40 + 7), 90 + 26, 6, side, 90 + 26 + 30 + 1);
				spawnEffectAt(9, side == 0 ? 65 + 15 : MapView.screenW - (65 + 15), 110 + 15, 6, side, 110 + 15 + 30 + 1);
				spawnEffectAt(11, side == 0 ? 80 + 15 : MapView.screenW - (80 + 15), 130 + 5, 6, side, 130 + 5 + 30 + 1);
				spawnEffectAt(13, side == 0 ? 65 - 12 : MapView.screenW - (65 - 12), 90 - 25, 6, side, 90 - 25 + 30 + 1);
				spawnEffectAt(13, side == 0 ? 40 + 5 : MapView.screenW - (40 + 5), 110 - 45, 6, side, 110 - 45 + 30 + 1);
				spawnEffectAt(15, side == 0 ? 80 + 12 : MapView.screenW - (80 + 12), 90 + 35, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(15, side == 0 ? 65 : MapView.screenW - 65, 110, 6, side, 110 + 30 + 1);
				spawnEffectAt(17, side == 0 ? 90 : MapView.screenW - 90, 90 + 35, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(18, side == 0 ? 55 : MapView.screenW - 55, 90 - 15, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(19, side == 0 ? 70 : MapView.screenW - 70, 130 + 25, 6, side, 90 + 35 + 30 + 1);
				shakeAt(8, 25);
				break;

			case 5:
				effectLength = 45;
				fillScreen(0, 20);
				spawnEffectAt(1, srcX, srcY, 15, side, 350);
				// Twelve type 4 effects on one side of the screen, mirrored for side 1, with a
				// 10-frame shake from frame 35.
				spawnEffectAt(7, side == 0 ? 80 : MapView.screenW - 80, MapView.screenH / 2, 4, side, MapView.screenH / 2 + 30 + 1);
				spawnEffectAt(13, side == 0 ? 50 : MapView.screenW - 50, MapView.screenH / 2 + 45, 4, side, MapView.screenH / 2 + 45 + 30 + 1);
				spawnEffectAt(19, side == 0 ? 95 : MapView.screenW - 95, MapView.screenH / 2 + 25, 4, side, MapView.screenH / 2 + 25 + 30 + 1);
				spawnEffectAt(25, side == 0 ? 45 : MapView.screenW - 45, MapView.screenH / 2 + 15, 4, side, MapView.screenH / 2 + 15 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 15 : MapView.screenW - 15, MapView.screenH / 2 + 25, 4, side, MapView.screenH / 2 + 25 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 20 : MapView.screenW - 20, MapView.screenH / 2 + 40, 4, side, MapView.screenH / 2 + 40 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 55 : MapView.screenW - 55, MapView.screenH / 2 - 5, 4, side, MapView.screenH / 2 - 5 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 45 : MapView.screenW - 45, MapView.screenH / 2 + 25, 4, side, MapView.screenH / 2 - 5 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 50 : MapView.screenW - 50, MapView.screenH / 2 + 5, 4, side, MapView.screenH / 2 + 5 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 60 : MapView.screenW - 60, MapView.screenH / 2 + 45, 4, side, MapView.screenH / 2 + 45 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 95 : MapView.screenW - 95, MapView.screenH / 2 + 15, 4, side, MapView.screenH / 2 + 15 + 30 + 1);
				spawnEffectAt(35, side == 0 ? 100 : MapView.screenW - 100, MapView.screenH / 2 + 55, 4, side, MapView.screenH / 2 + 55 + 30 + 1);
				shakeAt(35, 10);
				break;

			case 6:
				effectLength = 30;
				// Frame 0 scatters the weather particles; later frames darken the screen and move
				// and draw them.
				if (effectFrame == 0)
				{
					initWeather();
				} else
				{
					fillScreen(0, 20);
					updateWeather();
				}
				spawnEffectAt(10, side == 1 ? MapView.screenW - 100 : 100, 152, 23, side, 233);
				spawnEffectAt(11, side == 1 ? MapView.screenW - 80 : 80, 90, 23, side, 171);
				spawnEffectAt(11, side == 1 ? MapView.screenW - 130 : 130, 120, 23, side, 201);
				spawnEffectAt(12, side == 1 ? MapView.screenW - 155 : 155, 160, 23, side, 241);
				spawnEffectAt(13, side == 1 ? MapView.screenW - 80 : 80, 135, 23, side, 216);
				spawnEffectAt(13, side == 1 ? MapView.screenW - 115 : 115, 110, 23, side, 191);
				spawnEffectAt(14, side == 1 ? MapView.screenW - 160 : 160, 78, 23, side, 159);
				spawnEffectAt(14, side == 1 ? MapView.screenW - 100 : 100, 78, 23, side, 159);
				spawnEffectAt(15, side == 1 ? MapView.screenW - 155 : 155, 128, 23, side, 209);
				spawnEffectAt(15, side == 1 ? MapView.screenW - 100 : 100, 135, 23, side, 216);
				spawnEffectAt(16, side == 1 ? MapView.screenW - 100 : 100, 152, 23, side, 233);
				spawnEffectAt(17, side == 1 ? MapView.screenW - 80 : 80, 90, 23, side, 171);
				spawnEffectAt(17, side == 1 ? MapView.screenW - 130 : 130, 120, 23, side, 201);
				spawnEffectAt(18, side == 1 ? MapView.screenW - 155 : 155, 160, 23, side, 241);
				spawnEffectAt(19, side == 1 ? MapView.screenW - 80 : 80, 135, 23, side, 216);
				spawnEffectAt(19, side == 1 ? MapView.screenW - 115 : 115, 110, 23, side, 191);
				spawnEffectAt(20, side == 1 ? MapView.screenW - 160 : 160, 78, 23, side, 159);
				spawnEffectAt(20, side == 1 ? MapView.screenW - 100 : 100, 78, 23, side, 159);
				spawnEffectAt(21, side == 1 ? MapView.screenW - 155 : 155, 128, 23, side, 209);
				spawnEffectAt(21, side == 1 ? MapView.screenW - 100 : 100, 135, 23, side, 216);
				shakeAt(13, 12);
				break;

			case 8:
				effectLength = 30;
				// Frame 0 places the rain drops; later frames darken, move and draw them. The
				// fillScreen after this block runs on every frame, frame 0 included.
				if (effectFrame == 0)
				{
					initRainDrops();
				} else
				{
					fillScreen(0, 20);
					updateRainDrops();
					drawRainDrops(MapView.camX, MapView.camY, 30);
				}
				fillScreen(0, 20);
				// This case takes the caster from playerUnits, whatever side is passed.
				spawnEffectAt(1, battle.playerUnits[battle.currentUnitIndex].posX, battle.playerUnits[battle.currentUnitIndex].posY - 20, 15, side, 350);
				spawnEffectAt(1, MapView.screenW / 2, MapView.screenH / 2, 19, 0, MapView.screenH / 2 + 30);
				spawnEffectAt(16, 70, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(16, 80, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(16, 80, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(16, 80, MapView.screenH / 2 + 15, 12, 0, 9000);
				spawnEffectAt(16, 90, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(5, MapView.screenW / 2, MapView.screenH / 2 + 20, 19, 0, MapView.screenH / 2 + 30);
				spawnEffectAt(21, 20, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(21, 30, MapView.screenH / 2 + 15 - 15, 12, 0, 9000);
				spawnEffectAt(21, 30, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(21, 30, MapView.screenH / 2 + 15 - 15, 12, 0, 9000);
				spawnEffectAt(21, 40, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(7, MapView.screenW / 2, MapView.screenH / 2 - 10, 19, 0, MapView.screenH / 2 + 30);
				spawnEffectAt(25, 95, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(25, 85, MapView.screenH / 2 + 15 - 10, 12, 0, 9000);
				spawnEffectAt(25, 85, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(25, 85, MapView.screenH / 2 + 15 - 10, 12, 0, 9000);
				spawnEffectAt(25, 75, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(8, MapView.screenW / 2, MapView.screenH / 2 + 30, 19, 0, MapView.screenH / 2 + 30);
				spawnEffectAt(26, 35, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(26, 45, MapView.screenH / 2 + 15 + 30, 12, 0, 9000);
				spawnEffectAt(26, 45, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(26, 45, MapView.screenH / 2 + 15 + 30, 12, 0, 9000);
				spawnEffectAt(26, 55, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(8, MapView.screenW / 2, MapView.screenH / 2 - 25, 19, 0, MapView.screenH / 2 + 30);
				spawnEffectAt(26, 40, MapView.screenH / 2 - 25, 12, 0, 9000);
				spawnEffectAt(26, 50, MapView.screenH / 2 + 15 - 25, 12, 0, 9000);
				spawnEffectAt(26, 50, MapView.screenH / 2 - 30, 12, 0, 9000);
				spawnEffectAt(26, 50, MapView.screenH / 2 + 15 - 25, 12, 0, 9000);
				spawnEffectAt(26, 60, MapView.screenH / 2 - 25, 12, 0, 9000);
				shakeAt(16, 10);
				break;

			case 13:
				effectLength = 30;
				spawnEffectAt(1, battle.playerUnits[battle.currentUnitIndex].posX, battle.playerUnits[battle.currentUnitIndex].posY - 20, 15, side, 350);
				fillScreen(0, 20);
				// Fourteen type 18 effects at fixed spots between frames 6 and 22, all unflipped.
				spawnEffectAt(6, 110, 115, 18, 0, 350);
				spawnEffectAt(7, 90, 115, 18, 0, 350);
				spawnEffectAt(9, 95, 155, 18, 0, 350);
				spawnEffectAt(10, 145, 125, 18, 0, 350);
				spawnEffectAt(12, 95, 125, 18, 0, 350);
				spawnEffectAt(13, 55, 90, 18, 0, 350);
				spawnEffectAt(15, 115, 88, 18, 0, 350);
				spawnEffectAt(17, 75, 92, 18, 0, 350);
				spawnEffectAt(17, 90, 141, 18, 0, 350);
				spawnEffectAt(18, 95, 145, 18, 0, 350);
				spawnEffectAt(19, 55, 140, 18, 0, 350);
				spawnEffectAt(21, 115, 148, 18, 0, 350);
				spawnEffectAt(22, 75, 112, 18, 0, 350);
				spawnEffectAt(22, 90, 101, 18, 0, 350);
				shakeAt(12, 15);
				break;

			case 18:
				effectLength = 35;
				// Weather particles are handled as in case 6, over 35 frames.
				if (effectFrame == 0)
				{
					initWeather();
				} else
				{
					fillScreen(0, 20);
					updateWeather();
				}
				spawnEffectAt(1, srcX, srcY - 20, 15, side, 350);
				spawnEffectAt(8, MapView.screenW / 2, 110, 11, side, 350);
				spawnEffectAt(11, MapView.screenW / 2, 90 - 15, 11, side, 350);
				spawnEffectAt(14, MapView.screenW / 2, 90 + 24, 11, side, 350);
				spawnEffectAt(17, MapView.screenW / 2, 130, 11, side, 350);
				spawnEffectAt(21, MapView.screenW / 2, 130 - 23, 11, side, 350);
				spawnEffectAt(24, MapView.screenW / 2, 130 + 15, 11, side, 350);
				spawnEffectAt(25, MapView.screenW / 2, 90, 11, side, 350);
				shakeAt(14, 20);
				break;

			case 20:
				// Sixty frames combining the case 3 layout, two rounds of the case 6 layout and a
				// mirrored copy of the case 13 layout, with a 23-frame shake from frame 30.
				effectLength = 60;
				fillScreen(0, 20);
				spawnEffectAt(1, srcX, srcY - 20, 15, side, 350);
				spawnEffectAt(7, side == 0 ? 40 + 7 : MapView.screenW - (40 + 7), 90 + 26, 6, side, 90 + 26 + 30 + 1);
				spawnEffectAt(9, side == 0 ? 65 + 15 : MapView.screenW - (65 + 15), 110 + 15, 6, side, 110 + 15 + 30 + 1);
				spawnEffectAt(11, side == 0 ? 80 + 15 : MapView.screenW - (80 + 15), 130 + 5, 6, side, 130 + 5 + 30 + 1);
				spawnEffectAt(13, side == 0 ? 65 - 12 : MapView.screenW - (65 - 12), 90 - 25, 6, side, 90 - 25 + 30 + 1);
				spawnEffectAt(13, side == 0 ? 40 + 5 : MapView.screenW - (40 + 5), 110 - 45, 6, side, 110 - 45 + 30 + 1);
				spawnEffectAt(15, side == 0 ? 80 + 12 : MapView.screenW - (80 + 12), 90 + 35, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(15, side == 0 ? 65 : MapView.screenW - 65, 110, 6, side, 110 + 30 + 1);
				spawnEffectAt(17, side == 0 ? 90 : MapView.screenW - 90, 90 + 35, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(18, side == 0 ? 55 : MapView.screenW - 55, 90 - 15, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(19, side == 0 ? 70 : MapView.screenW - 70, 130 + 25, 6, side, 90 + 35 + 30 + 1);
				spawnEffectAt(26, side == 1 ? MapView.screenW - 100 : 100, 152, 23, side, 233);
				spawnEffectAt(27, side == 1 ? MapView.screenW - 80 : 80, 90, 23, side, 171);
				spawnEffectAt(27, side == 1 ? MapView.screenW - 130 : 130, 120, 23, side, 201);
				spawnEffectAt(28, side == 1 ? MapView.screenW - 155 : 155, 160, 23, side, 241);
				spawnEffectAt(29, side == 1 ? MapView.screenW - 80 : 80, 135, 23, side, 216);
				spawnEffectAt(29, side == 1 ? MapView.screenW - 115 : 115, 110, 23, side, 191);
				spawnEffectAt(30, side == 1 ? MapView.screenW - 160 : 160, 78, 23, side, 159);
				spawnEffectAt(30, side == 1 ? MapView.screenW - 100 : 100, 78, 23, side, 159);
				spawnEffectAt(31, side == 1 ? MapView.screenW - 155 : 155, 128, 23, side, 209);
				spawnEffectAt(31, side == 1 ? MapView.screenW - 100 : 100, 135, 23, side, 216);
				spawnEffectAt(32, side == 1 ? MapView.screenW - 100 : 100, 152, 23, side, 233);
				spawnEffectAt(33, side == 1 ? MapView.screenW - 80 : 80, 90, 23, side, 171);
				spawnEffectAt(33, side == 1 ? MapView.screenW - 130 : 130, 120, 23, side, 201);
				spawnEffectAt(34, side == 1 ? MapView.screenW - 155 : 155, 160, 23, side, 241);
				spawnEffectAt(35, side == 1 ? MapView.screenW - 80 : 80, 135, 23, side, 216);
				spawnEffectAt(35, side == 1 ? MapView.screenW - 115 : 115, 110, 23, side, 191);
				spawnEffectAt(36, side == 1 ? MapView.screenW - 160 : 160, 78, 23, side, 159);
				spawnEffectAt(36, side == 1 ? MapView.screenW - 100 : 100, 78, 23, side, 159);
				spawnEffectAt(37, side == 1 ? MapView.screenW - 155 : 155, 128, 23, side, 209);
				spawnEffectAt(37, side == 1 ? MapView.screenW - 100 : 100, 135, 23, side, 216);
				spawnEffectAt(40, screenW - 110, 115, 18, 1, 350);
				spawnEffectAt(41, screenW - 90, 115, 18, 1, 350);
				spawnEffectAt(43, screenW - 95, 155, 18, 1, 350);
				spawnEffectAt(44, screenW - 145, 125, 18, 1, 350);
				spawnEffectAt(46, screenW - 95, 125, 18, 1, 350);
				spawnEffectAt(47, screenW - 55, 90, 18, 1, 350);
				spawnEffectAt(49, screenW - 115, 88, 18, 1, 350);
				spawnEffectAt(51, screenW - 75, 92, 18, 1, 350);
				spawnEffectAt(51, screenW - 90, 141, 18, 1, 350);
				spawnEffectAt(52, screenW - 95, 145, 18, 1, 350);
				spawnEffectAt(53, screenW - 55, 140, 18, 1, 350);
				spawnEffectAt(55, screenW - 115, 148, 18, 1, 350);
				spawnEffectAt(56, screenW - 75, 112, 18, 1, 350);
				spawnEffectAt(56, screenW - 90, 101, 18, 1, 350);
				shakeAt(30, 23);
				break;

			case 29:
				// Digits 5 down to 1 are each drawn for four frames: frames 8..11 show 5 and
				// frames 24..27 show 1.
				effectLength = 45;
				spawnEffectAt(1, MapView.screenW - 155, MapView.screenH / 2 + 15, 27, side, 2001);
				// countdown digit shown over the charge
				if (effectFrame > 7 && effectFrame < 12)
					ResourceGraphics.drawNumber(5, 269, 0, 50, MapView.screenH / 2 + 11, 8, 10, 0, 3, 2001);
				else if (effectFrame > 11 && effectFrame < 16)
					ResourceGraphics.drawNumber(4, 269, 0, 50, MapView.screenH / 2 + 11, 8, 10, 0, 3, 2001);
				else if (effectFrame > 15 && effectFrame < 20)
					ResourceGraphics.drawNumber(3, 269, 0, 50, MapView.screenH / 2 + 11, 8, 10, 0, 3, 2001);
				else if (effectFrame > 19 && effectFrame < 24)
					ResourceGraphics.drawNumber(2, 269, 0, 50, MapView.screenH / 2 + 11, 8, 10, 0, 3, 2001);
				else if (effectFrame > 23 && effectFrame < 28)
					ResourceGraphics.drawNumber(1, 269, 0, 50, MapView.screenH / 2 + 11, 8, 10, 0, 3, 2001);
				spawnEffectAt(30, 70, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(30, 80, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(30, 80, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(30, 80, MapView.screenH / 2 + 15, 12, 0, 9000);
				spawnEffectAt(30, 90, MapView.screenH / 2, 12, 0, 9000);
				spawnEffectAt(35, 20, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(35, 30, MapView.screenH / 2 + 15 - 15, 12, 0, 9000);
				spawnEffectAt(35, 30, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(35, 30, MapView.screenH / 2 + 15 - 15, 12, 0, 9000);
				spawnEffectAt(35, 40, MapView.screenH / 2 - 15, 12, 0, 9000);
				spawnEffectAt(39, 95, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(39, 85, MapView.screenH / 2 + 15 - 10, 12, 0, 9000);
				spawnEffectAt(39, 85, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(39, 85, MapView.screenH / 2 + 15 - 10, 12, 0, 9000);
				spawnEffectAt(39, 75, MapView.screenH / 2 - 10, 12, 0, 9000);
				spawnEffectAt(40, 35, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(40, 45, MapView.screenH / 2 + 15 + 30, 12, 0, 9000);
				spawnEffectAt(40, 45, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(40, 45, MapView.screenH / 2 + 15 + 30, 12, 0, 9000);
				spawnEffectAt(40, 55, MapView.screenH / 2 + 30, 12, 0, 9000);
				spawnEffectAt(40, 40, MapView.screenH / 2 - 25, 12, 0, 9000);
				spawnEffectAt(40, 50, MapView.screenH / 2 + 15 - 25, 12, 0, 9000);
				spawnEffectAt(40, 50, MapView.screenH / 2 - 30, 12, 0, 9000);
				spawnEffectAt(40, 50, MapView.screenH / 2 + 15 - 25, 12, 0, 9000);
				spawnEffectAt(40, 60, MapView.screenH / 2 - 25, 12, 0, 9000);
				shakeAt(32, 10);
				break;
		}
		// After effectLength frames the counters reset and BattleScreen.stepCounter advances, which
		// moves the battle to its next step.
		if (++effectFrame >= effectLength)
		{
			effectLength = 0;
			effectFrame = 0;
			finishAction();
			return;
		}
	}

	public void playTargetEffect(int skillId, Fighter targets[], int side)
	{
		int srcX = side == 1 ? battle.enemyUnits[battle.currentUnitIndex - 10].posX : battle.playerUnits[battle.currentUnitIndex].posX;
		int srcY = side == 1 ? battle.enemyUnits[battle.currentUnitIndex - 10].posY : battle.playerUnits[battle.currentUnitIndex].posY;
		// The same effectLength is set for every target while effectFrame advances once per call
		// after the loop, so all targets share one timeline. With no targets no case runs and the
		// sequence ends on the first call.
		for (int i = 0; i < targets.length; i++)
		{
			switch (skillId)
			{
				case 4:
					effectLength = 20;
					spawnEffectAt(1, srcX - 10, srcY, 13, side, targets[i].posY + 30 + 1);
					// The type 3 effect is centred horizontally on the screen at the target's
					// height.
					spawnEffectAt(7, MapView.screenW / 2, targets[i].posY, 3, side, targets[i].posY + 30 + 1);
					break;

				case 7:
					effectLength = 15;
					spawnEffectAt(1, targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 30 + 1);
					// On frame 12 hero 1 (slot 1) is moved back to its home spot. The spot depends
					// on flags 38 and 43 and matches the positions used in applyStatusEffect.
					if (effectFrame == 12 && targets[i].slot == 1)
					{
						if (Flags.values[38] == 1 && Flags.values[43] == 0)
						{
							targets[i].posX = MapView.screenW - 65;
							targets[i].posY = 130;
						} else
						{
							targets[i].posX = MapView.screenW - 40;
							targets[i].posY = 90;
						}
					}
					break;

				case 9:
					// A type 24 effect near the caster on a darkened screen for 15 frames.
					effectLength = 15;
					fillScreen(0, 20);
					spawnEffectAt(1, srcX, srcY - 10, 24, 0, 31);
					break;

				case 10:
					effectLength = 19;
					// Three type 25 and one type 17 effect per group, unflipped and flipped,
					// around each target.
					spawnEffectAt(1, targets[i].posX - 5, targets[i].posY - 12, 25, 0, targets[i].posY + 31);
					spawnEffectAt(2, targets[i].posX, targets[i].posY, 25, 0, targets[i].posY + 31);
					spawnEffectAt(3, targets[i].posX + 5, targets[i].posY + 12, 25, 0, targets[i].posY + 31);
					spawnEffectAt(3, targets[i].posX, targets[i].posY - 10, 17, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(7, targets[i].posX + 5, targets[i].posY - 12, 25, 1, targets[i].posY + 31);
					spawnEffectAt(8, targets[i].posX, targets[i].posY, 25, 1, targets[i].posY + 31);
					spawnEffectAt(9, targets[i].posX - 5, targets[i].posY + 12, 25, 1, targets[i].posY + 31);
					spawnEffectAt(9, targets[i].posX, targets[i].posY - 10, 17, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(14, targets[i].posX, targets[i].posY - 12, 25, 0, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY, 25, 0, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY + 12, 25, 0, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY - 12, 25, 1, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY, 25, 1, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY + 12, 25, 1, targets[i].posY + 31);
					spawnEffectAt(14, targets[i].posX, targets[i].posY - 10, 17, 1, targets[i].posY + 30 + 1);
					break;

				case 11:
					effectLength = 20;
					// The first spawn always uses flip 1 and the second uses side.
					spawnEffectAt(1, srcX - 10, srcY - 20, 15, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(7, targets[i].posX + 80, targets[i].posY + 10, 7, side, 30);
					spawnEffectAt(14, targets[i].posX, targets[i].posY - 30, 6, 1, targets[i].posY + 30 + 1);
					break;

				case 12:
					effectLength = 15;
					spawnEffectAt(1, srcX, srcY - 20, 15, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(7, srcX - 30, srcY - 30, 6, 1, targets[i].posY + 30 + 1);
					break;

				case 14:
					effectLength = 28;
					spawnEffectAt(1, srcX, srcY, 13, side, targets[i].posY + 30 + 1);
					spawnEffectAt(10, srcX, srcY, 13, side, targets[i].posY + 30 + 1);
					// Side 1 places these effects 65 pixels left of the target and side 0 65
					// pixels right.
					spawnEffectAt(15, side == 1 ? targets[i].posX - 65 : targets[i].posX + 65, targets[i].posY, 10, side, targets[i].posY + 30 + 1);
					spawnEffectAt(17, side == 1 ? targets[i].posX - 65 : targets[i].posX + 65, targets[i].posY - 15, 10, side, targets[i].posY + 30 + 1);
					spawnEffectAt(19, side == 1 ? targets[i].posX - 65 : targets[i].posX + 65, targets[i].posY + 10, 10, side, targets[i].posY + 30 + 1);
					shakeAt(16, 12);
					break;

				case 15:
					effectLength = 11;
					spawnEffectAt(1, targets[i].posX - 15, targets[i].posY - 10, 4, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(4, targets[i].posX + 5, targets[i].posY - 5, 4, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(6, targets[i].posX - 3, targets[i].posY + 2, 4, 0, targets[i].posY + 30 + 1);
					break;

				case 16:
					effectLength = 6;
					spawnEffectAt(1, targets[i].posX, targets[i].posY, 37, 0, targets[i].posY + 30 + 1);
					break;

				case 17:
					effectLength = 9;
					spawnEffectAt(1, targets[i].posX, targets[i].posY - 15, 16, 0, targets[i].posY + 30 + 1);
					break;

				case 19:
					effectLength = 10;
					spawnEffectAt(1, targets[i].posX - 5, targets[i].posY - 12, 29, 0, targets[i].posY + 31);
					// Frame 2 keeps the target's sprite data; frame 5 swaps in sprite s28 read
					// from its clip and frame files.
					if (effectFrame == 2)
					{
						savedClips = targets[i].clipData;
						savedFrames = targets[i].frameData;
						savedSpriteId = targets[i].spriteId;
					} else if (effectFrame == 5)
					{
						targets[i].spriteId = findSpriteIndex("s28");
						targets[i].clipData = readClipData("/data/s28_c.bin");
						targets[i].frameData = readFrameData("/data/s28_f.bin");
					}
					break;

				case 22:
					effectLength = 22;
					// Frames 0..16 darken the screen and draw image 233 twice, the second copy
					// flipped.
					if (effectFrame < 17)
					{
						fillScreen(0, 2000);
						ResourceGraphics.queueImage(233, MapView.screenW / 2 - 50, MapView.screenH / 2 - 20, 36, (byte) 0, 2000);
						ResourceGraphics.queueImage(233, MapView.screenW / 2 + 10, MapView.screenH / 2 - 20, 36, (byte) 1, 2000);
					}
					spawnEffectAt(13, MapView.screenW / 2, MapView.screenH / 2, 31, side, 9000);
					spawnEffectAt(13, MapView.screenW / 2, MapView.screenH / 2 + 5, 31, side, 9000);
					spawnEffectAt(13, 0, MapView.screenH / 2, 31, side, 9000);
					spawnEffectAt(13, 0, MapView.screenH / 2 + 5, 31, side, 9000);
					spawnEffectAt(18, targets[i].posX, targets[i].posY - 10, 17, 1, targets[i].posY + 30 + 1);
					// On frame 16 each target's hp is halved, rounded down.
					if (effectFrame == 16)
						targets[i].hp = targets[i].hp / 2;
					break;

				case 23:
					effectLength = 9;
					spawnEffectAt(1, targets[i].posX, targets[i].posY - 35, 6, 0, targets[i].posY + 30 + 1);
					break;

				case 24:
					effectLength = 13;
					spawnEffectAt(1, targets[i].posX - 55, targets[i].posY - 50, 23, side, targets[i].posY + 30 + 1);
					spawnEffectAt(3, targets[i].posX - 55, targets[i].posY - 50, 23, side, targets[i].posY + 30 + 1);
					spawnEffectAt(5, targets[i].posX - 55, targets[i].posY - 50, 23, side, targets[i].posY + 30 + 1);
					break;

				case 25:
					effectLength = 20;
					spawnEffectAt(1, targets[i].posX - 50, targets[i].posY - 5, 18, side, targets[i].posY + 30 + 1);
					spawnEffectAt(6, targets[i].posX - 40, targets[i].posY - 10, 18, side, targets[i].posY + 30 + 1);
					spawnEffectAt(12, targets[i].posX - 30, targets[i].posY - 5, 18, side, targets[i].posY + 30 + 1);
					break;

				case 26:
					effectLength = 15;
					spawnEffectAt(1, targets[i].posX, targets[i].posY - 35, 6, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(9, targets[i].posX + 10, targets[i].posY - 5, 12, side, 9000);
					spawnEffectAt(9, targets[i].posX, targets[i].posY - 20, 12, side, 9000);
					spawnEffectAt(9, targets[i].posX, targets[i].posY - 5, 12, side, 9000);
					spawnEffectAt(9, targets[i].posX, targets[i].posY + 10, 12, side, 9000);
					spawnEffectAt(9, targets[i].posX - 10, targets[i].posY - 5, 12, side, 9000);
					break;

				case 27:
					effectLength = 10;
					spawnEffectAt(1, targets[i].posX - 10, targets[i].posY - 25, 25, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(1, targets[i].posX - 10, targets[i].posY - 25, 17, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(4, targets[i].posX + 5, targets[i].posY - 15, 25, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(4, targets[i].posX + 5, targets[i].posY - 15, 17, 1, targets[i].posY + 30 + 1);
					spawnEffectAt(6, targets[i].posX - 3, targets[i].posY - 5, 25, 0, targets[i].posY + 30 + 1);
					spawnEffectAt(6, targets[i].posX - 3, targets[i].posY - 5, 17, 1, targets[i].posY + 30 + 1);
					if (effectFrame == 8)
					{
						// The caster is read from enemyUnits, so this assumes an enemy turn index
						// of 10 or more. The heal is 80 percent of healBase, capped at maxHp and
						// shown as a floating number.
						Fighter caster = battle.enemyUnits[battle.currentUnitIndex - 10];
						int heal = caster.healBase * 80 / 100;
						caster.hp += heal;
						caster.hp = Math.min(caster.hp, caster.maxHp);
						battle.addFloatingText(Math.abs(heal), 1, caster.posX + 10, caster.posY);
					}
					break;

				case 28:
					effectLength = 12;
					spawnEffectAt(4, targets[i].posX, targets[i].posY + 25, 30, side, targets[i].posY + 30 + 1);
					// On frame 7 the screen fills with color 0xFF0000 on layer 2000.
					if (effectFrame == 7)
						fillScreen(16711680, 2000);
					break;

				case 30:
					effectLength = 10;
					// Frames 0..7 alternate 0xFFFFFF on even frames and 0xFF0000 on odd ones.
					if (effectFrame < 8)
						fillScreen(effectFrame % 2 == 1 ? 16711680 : 16777215, 2000);
					break;
			}
		}
		if (++effectFrame >= effectLength)
		{
			effectLength = 0;
			effectFrame = 0;
			finishAction();
			return;
		}
	}

	void spawnEffectAt(int frame, int x, int y, int type, int flip, int layer)
	{
		// Fires only on its frame, so calling this every frame adds the effect exactly once per
		// sequence.
		if (effectFrame == frame)
			EffectManager.addEffect(x, y, type, flip, layer);
	}

	void shakeAt(int frame, int frames)
	{
		// The byte cast means lengths above 127 wrap.
		if (effectFrame == frame)
			shakeFrames = (byte) frames;
	}

	public void initWeather()
	{
		for (int i = 0; i < weatherParticles.length; i++)
		{
			// Each particle starts at a random point in the view with a random rectangle 0..2.
			weatherParticles[i][0] = (short) (MapView.camX + randomUpTo(MapView.screenW));
			weatherParticles[i][1] = (short) (MapView.camY + randomUpTo(MapView.screenH));
			weatherParticles[i][2] = (short) randomUpTo(2);
		}
	}

	public void updateWeather()
	{
		for (int i = 0; i < weatherParticles.length; i++)
		{
			// Particles move 6 left and 12 down per frame and restart at a random point in the
			// view after leaving past the left edge minus 10 or the bottom plus 20.
			weatherParticles[i][0] -= 6;
			weatherParticles[i][1] += 12;
			if (weatherParticles[i][0] <= MapView.camX - 10 || weatherParticles[i][1] >= MapView.camY + MapView.screenH + 20)
			{
				weatherParticles[i][0] = (short) (MapView.camX + randomUpTo(MapView.screenW));
				weatherParticles[i][1] = (short) (MapView.camY + randomUpTo(MapView.screenH));
				weatherParticles[i][2] = (short) randomUpTo(2);
			}
			ResourceGraphics.queueImageBytes(252, weatherParticles[i][0], weatherParticles[i][1], particleRects[weatherParticles[i][2]], 36, (byte) 0, 600);
		}
	}

	void initLeaves(boolean rightHalf)
	{
		leafSprites = new short[10][3];
		for (int i = 0; i < leafSprites.length; i++)
		{
			// Leaves are spread along x from 8, or from the middle plus 8 for the right half; leaf
			// 3 with a roll of 12 sits at 8 + 36 = 44. Start y is -40..10 and the frame 0..7.
			leafSprites[i][0] = (short) ((rightHalf ? MapView.screenW / 2 + 8 : 8) + i * randomRange(10, 14));
			leafSprites[i][1] = (short) (10 - randomUpTo(50));
			leafSprites[i][2] = (short) randomUpTo(7);
		}
	}

	void updateLeaves(boolean rightHalf)
	{
		for (int i = 0; i < leafSprites.length; i++)
		{
			// x jitters by -2..2 and y falls 4..7 per frame; each leaf cycles through eight
			// 13-pixel frames of image 35.
			leafSprites[i][0] += randomUpTo(2) * (randomUpTo(1) == 0 ? -1 : 1);
			leafSprites[i][1] += randomRange(4, 7);
			ResourceGraphics.queueImageRegion(35, leafSprites[i][0] - 6, leafSprites[i][1] + 6, leafSprites[i][2] * 13, 0, 13, 12, 36, (byte) 0, 350);
			if (++leafSprites[i][2] >= 8)
				leafSprites[i][2] = 0;
		}
	}

	void addStreak(int fromX, int fromY, int toX, int toY, int flip)
	{
		streakEffects.addElement(new int[] {
			fromX, fromY, toX, toY, flip, 0
		});
	}

	void updateStreakEffects()
	{
		for (int i = 0; i < streakEffects.size(); i++)
		{
			int effect[] = (int[]) streakEffects.elementAt(i);
			// The x step is 4 toward the target, or -4 when the target is not to the right; the y
			// step is 3, -3 or 0.
			int stepX = effect[2] - effect[0] > 0 ? 4 : -4;
			int stepY = effect[3] - effect[1] > 0 ? 3 : effect[3] - effect[1] == 0 ? 0 : -3;
			// Eight positions: three steps out from the start, then three steps short of the end
			// and onward to it. Example from x 0 to 100: 0, 4, 8, 12, 88, 92, 96, 100.
			int path[][] = {
				{
					0, stepX, stepX * 2, stepX * 3, effect[2] - effect[0] - stepX * 3, effect[2] - effect[0] - stepX * 2, effect[2] - effect[0] - stepX,
					effect[2] - effect[0]
				}, {
					0, stepY, stepY * 2, stepY * 3, effect[3] - effect[1] - stepY * 3, effect[3] - effect[1] - stepY * 2, effect[3] - effect[1] - stepY,
					effect[3] - effect[1]
				}
			};
			// flip 0 draws 49 pixels left of the path and flip 1 20 pixels left, flipped; the
			// layer follows the current y.
			ResourceGraphics.queueImage(36, effect[0] + path[0][effect[5]] + (effect[4] == 0 ? -49 : -20), effect[1] + path[1][effect[5]], 36,
					effect[4] == 0 ? (byte) 0 : (byte) 1, effect[1] + path[1][effect[5]] + 30);
			if (++effect[5] >= path[0].length)
			{
				// Removed after eight frames; i-- keeps the loop on the element that moved into
				// this index.
				streakEffects.removeElementAt(i);
				i--;
			}
		}
	}

	void addSlashEffect(int startX, int startY, int midX, int midY, int endX, int endY, int holdFrames, int extra)
	{
		slashEffects.addElement(new int[] {
			startX, startY, midX, midY, endX, endY, holdFrames, extra, 0, 0, 0
		});
	}

	void updateSlashEffects()
	{
		for (int i = 0; i < slashEffects.size(); i++)
		{
			int effect[] = (int[]) slashEffects.elementAt(i);
			int holdFrames = effect[6];
			// stage 0: approach, stage 1: hold, stage 2: strike
			if (effect[9] == 0)
			{
				int stepX = (effect[2] - effect[0]) / 4;
				int stepY = (effect[3] - effect[1]) / 4;
				int path[][] = {
					{
						stepX * 4, stepX * 3, stepX * 2, stepX, 0
					}, {
						stepY * 4, stepY * 3, stepY * 2, stepY, 0
					}
				};
				if (++effect[8] >= path[0].length)
				{
					effect[8] = 0;
					effect[9] = 1;
				}
			} else if (effect[9] == 1)
			{
				// Stage 1 waits holdFrames frames.
				if (++effect[8] >= holdFrames)
				{
					effect[8] = 0;
					effect[9] = 2;
				}
			} else if (effect[9] == 2)
			{
				// Stage 2 steps a quarter of the start-to-end gap per frame for seven frames and
				// spawns a type 30 effect on frame 4, at the end point less 20 in x and plus 30 in
				// y. Example: start x 0, end x 100 puts it at 80.
				int stepX = (effect[4] - effect[0]) / 4;
				int stepY = (effect[5] - effect[1]) / 4;
				int path[][] = {
					{
						0, stepX, stepX * 2, stepX * 3, stepX * 4, stepX * 5, stepX * 6
					}, {
						0, stepY, stepY * 2, stepY * 3, stepY * 4, stepY * 5, stepY * 6
					}
				};
				if (effect[8] == 4)
					EffectManager.addEffect(effect[0] + path[0][effect[8]] - 20, effect[1] + path[1][effect[8]] + 30, 30, effect[10] % 2 == 0 ? 0 : 1, 349);
				if (++effect[8] >= path[0].length)
				{
					slashEffects.removeElementAt(i);
					i--;
				}
			}
			effect[10]++;
		}
	}

	void finishAction()
	{
		// Ending an effect advances BattleScreen.stepCounter by one.
		BattleScreen.stepCounter++;
	}

	public static void queueEnemy(int enemyId)
	{
		enemyQueue.addElement(new byte[] {
			(byte) enemyId
		});
	}

	short averageLevel()
	{
		short sum = 0;
		for (int i = 0; i < party.length; i++)
			sum += fighters[party[i]].level;

		// Integer average: levels 10, 12 and 15 give 37 / 3 = 12.
		return (short) (sum / party.length);
	}

	static void healAll()
	{
		// Every fighter is healed, whether in the party or not.
		for (int i = 0; i < fighters.length; i++)
		{
			fighters[i].hp = fighters[i].maxHp;
			fighters[i].mp = fighters[i].maxMp;
		}
	}

	public static byte indexOf(byte value, byte values[])
	{
		// Returns the first position of value, or -1.
		for (int i = 0; i < values.length; i++)
			if (value == values[i])
				return (byte) i;

		return -1;
	}

	public static short findSpriteIndex(String name)
	{
		// Linear search of ResourceGraphics.imageNames; -1 when the name is absent.
		for (int i = 0; i < ResourceGraphics.imageNames.length; i++)
			if (name.equals(ResourceGraphics.imageNames[i]))
				return (short) i;

		return -1;
	}

	public void loadSprites()
	{
		// Loads 46 sprite sets s0..s45 and 38 effect sets e0..e37, each from _c, _f and _m files;
		// a missing file leaves a null entry.
		FighterData.spriteClips = new byte[46][][];
		FighterData.spriteFrames = new byte[46][][];
		FighterData.spriteMotions = new byte[46][][][];
		for (int i = 0; i < 46; i++)
		{
			FighterData.spriteClips[i] = readClipData("/data/s" + i + "_c.bin");
			FighterData.spriteFrames[i] = readFrameData("/data/s" + i + "_f.bin");
			FighterData.spriteMotions[i] = readMotionData("/data/s" + i + "_m.bin");
		}

		FighterData.adjustData = new byte[4][][];
		for (int i = 0; i < FighterData.adjustData.length; i++)
			FighterData.adjustData[i] = readClipData("/data/adjust" + i + ".bin");

		FighterData.effectClips = new byte[38][][];
		FighterData.effectFrames = new byte[38][][];
		FighterData.effectMotions = new byte[38][][][];
		for (int i = 0; i < 38; i++)
		{
			FighterData.effectClips[i] = readClipData("/data/e" + i + "_c.bin");
			FighterData.effectFrames[i] = readFrameData("/data/e" + i + "_f.bin");
			FighterData.effectMotions[i] = readMotionData("/data/e" + i + "_m.bin");
		}
	}

	public void loadEquipment()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
		try
		{
			// Layout: record count, then per record a length-prefixed UTF-8 name, kind and
			// required level bytes, attack, crit and dodge as {bonus, range} short pairs, a price
			// short and an icon byte. Any failure prints a message and leaves the array partly
			// filled.
			short count = stream.readShort();
			equipments = new Equipment[count];
			for (int i = 0; i < equipments.length; i++)
			{
				equipments[i] = new Equipment(this);
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				equipments[i].name = new String(text, "UTF-8");
				equipments[i].kind = stream.readByte();
				equipments[i].requiredLevel = stream.readByte();
				equipments[i].atkBonus = stream.readShort();
				equipments[i].atkRange = stream.readShort();
				equipments[i].critBonus = stream.readShort();
				equipments[i].critRange = stream.readShort();
				equipments[i].dodgeBonus = stream.readShort();
				equipments[i].dodgeRange = stream.readShort();
				equipments[i].price = stream.readShort();
				equipments[i].iconIndex = stream.readByte();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("equipment data error!");
		}
	}

	public void loadRawItems()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("raw.dat"));
		try
		{
			// Layout: record count, then per record a name and a description, each length-prefixed
			// UTF-8, a price short and a category byte.
			short count = stream.readShort();
			rawItems = new RawItem[count];
			for (int i = 0; i < rawItems.length; i++)
			{
				rawItems[i] = new RawItem(this);
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				rawItems[i].name = new String(text, "UTF-8");
				byte description[] = new byte[stream.readShort()];
				stream.read(description);
				rawItems[i].description = new String(description, "UTF-8");
				rawItems[i].price = stream.readShort();
				rawItems[i].category = stream.readByte();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("item data error!");
		}
	}

	public void loadFormulas()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("formula.dat"));
		try
		{
			// Layout: record count, then per record a name, a type byte, an ingredient text, and
			// result item, result count and level bytes.
			short count = stream.readShort();
			formulas = new Formula[count];
			for (int i = 0; i < formulas.length; i++)
			{
				formulas[i] = new Formula(this);
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				formulas[i].name = new String(text, "UTF-8");
				formulas[i].type = stream.readByte();
				byte list[] = new byte[stream.readShort()];
				stream.read(list);
				String ingredientText = new String(list, "UTF-8");
				// The text "NULL" means no ingredients; otherwise the comma list is read in {raw
				// item id, count} pairs, as buildFormulaRequirements expects.
				if (!ingredientText.equals("NULL"))
				{
					String parts[] = ScriptRunner.splitString(ingredientText, ",");
					formulas[i].ingredients = new byte[parts.length];
					for (int j = 0; j < parts.length; j++)
						formulas[i].ingredients[j] = (byte) ScriptRunner.parseInt(parts[j]);

				} else
				{
					formulas[i].ingredients = null;
				}
				formulas[i].resultItem = stream.readByte();
				formulas[i].resultCount = stream.readByte();
				formulas[i].level = stream.readByte();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("formula data error!");
		}
	}

	public void loadItems()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("item.dat"));
		try
		{
			// Layout: record count, then per record a name and a description, effect, target and
			// category bytes, statKind, statValue and price shorts, and an icon byte.
			short count = stream.readShort();
			items = new Item[count];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = new Item(this);
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				items[i].displayName = new String(text, "UTF-8");
				byte description[] = new byte[stream.readShort()];
				stream.read(description);
				items[i].description = new String(description, "UTF-8");
				items[i].effectType = stream.readByte();
				items[i].targetType = stream.readByte();
				items[i].category = stream.readByte();
				items[i].statKind = stream.readShort();
				items[i].statValue = stream.readShort();
				items[i].price = stream.readShort();
				items[i].iconIndex = stream.readByte();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("item data error!");
		}
	}

	public void loadFighters()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
		try
		{
			// Layout: record count, then per enemy a name, a skill list text ("NULL" for none),
			// and stat values read in a fixed order with maxHp as an int in between.
			short count = stream.readShort();
			FighterData.enemyNames = new String[count];
			FighterData.enemySkillLists = new byte[count][];
			FighterData.enemyStats = new short[count][8];
			FighterData.enemyMaxHp = new int[count];
			for (int i = 0; i < count; i++)
			{
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				FighterData.enemyNames[i] = new String(text, "UTF-8");
				byte list[] = new byte[stream.readShort()];
				stream.read(list);
				String skillText = new String(list, "UTF-8");
				if (!skillText.equals("NULL"))
				{
					String parts[] = ScriptRunner.splitString(skillText, ",");
					FighterData.enemySkillLists[i] = new byte[parts.length];
					for (int j = 0; j < parts.length; j++)
						FighterData.enemySkillLists[i][j] = (byte) ScriptRunner.parseInt(parts[j]);

				} else
				{
					FighterData.enemySkillLists[i] = null;
				}
				// The read order mixes bytes, shorts and one int, so it must match the file
				// exactly; enemyMaxHp is kept apart because it is read as an int.
				FighterData.enemyStats[i][0] = stream.readByte();
				FighterData.enemyStats[i][1] = stream.readShort();
				FighterData.enemyMaxHp[i] = stream.readInt();
				FighterData.enemyStats[i][2] = stream.readShort();
				FighterData.enemyStats[i][3] = stream.readByte();
				FighterData.enemyStats[i][4] = stream.readShort();
				FighterData.enemyStats[i][5] = stream.readShort();
				FighterData.enemyStats[i][6] = stream.readByte();
				FighterData.enemyStats[i][7] = stream.readByte();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("fighter data error!");
		}
	}

	/**
	 * useMode 0 is never usable, 3 is usable anywhere, 1 only in a fight and 2 only outside. The
	 * fighter must have at least cost MP. costDivisor is set to 1, so the divisor leaves cost
	 * unchanged.
	 */
	public boolean canUseSkill(Fighter fighter, Skill skill, boolean inFight)
	{
		costDivisor = 1;
		if (skill.useMode != 0 && fighter.mp >= skill.cost / costDivisor)
		{
			if (skill.useMode == 3)
				return true;
			return inFight ? skill.useMode == 1 : skill.useMode == 2;
		}
		return false;
	}

	void paySkillCost(Fighter fighter, Skill skill)
	{
		costDivisor = 1;
		// Cost types 1 and 9 charge cost percent of maxMp, with no clamp at 0; cost 20 with maxMp
		// 150 takes 30. Other types take the flat cost and stop at 0.
		if (skill.costType != 1 && skill.costType != 9)
		{
			fighter.mp -= skill.cost / costDivisor;
			fighter.mp = Math.max(0, fighter.mp);
		} else
		{
			fighter.mp -= skill.cost * fighter.maxMp / 100;
		}
	}

	void applyStatusEffect(byte type, Fighter fighter)
	{
		switch (type)
		{
			// Type 3 replaces four status slots with fresh zeroed pairs. Type 4 resets the
			// animation and sends hero 1 (slot 1) back to its home spot.
			case 3:
				fighter.status[4] = new short[2];
				fighter.status[2] = new short[2];
				fighter.status[8] = new short[2];
				fighter.status[6] = new short[2];
				break;

			case 4:
				fighter.setState((byte) 0);
				if (fighter.slot == 1)
				{
					if (Flags.values[38] == 1 && Flags.values[43] == 0)
					{
						fighter.posX = MapView.screenW - 65;
						fighter.posY = 130;
					} else
					{
						fighter.posX = MapView.screenW - 40;
						fighter.posY = 90;
					}
				}
				break;
		}
	}

	byte countEmptyItemSlots()
	{
		byte count = 0;
		// Counts rows whose count is 0 anywhere in the bag, including gaps left by clearRow.
		for (int i = 0; i < itemBag.length; i++)
			if (itemBag[i][0] == 0)
				count++;

		return count;
	}

	public void loadSkills()
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
		try
		{
			// Layout per skill: name and description, seven bytes of kind, use mode, target,
			// damage kind, cost type, effect id and animation type, a power short, a status byte,
			// then two comma lists ("NULL" for none), a level byte and a cost short.
			short count = stream.readShort();
			skills = new Skill[count];
			for (int i = 0; i < skills.length; i++)
			{
				skills[i] = new Skill(this);
				byte text[] = new byte[stream.readShort()];
				stream.read(text);
				skills[i].name = new String(text, "UTF-8");
				byte description[] = new byte[stream.readShort()];
				stream.read(description);
				skills[i].description = new String(description, "UTF-8");
				skills[i].kind = stream.readByte();
				skills[i].useMode = stream.readByte();
				skills[i].targetType = stream.readByte();
				skills[i].damageKind = stream.readByte();
				skills[i].costType = stream.readByte();
				skills[i].effectId = stream.readByte();
				skills[i].animType = stream.readByte();
				skills[i].power = stream.readShort();
				skills[i].statusType = stream.readByte();
				byte effectList[] = new byte[stream.readShort()];
				stream.read(effectList);
				String effectText = new String(effectList, "UTF-8");
				if (!effectText.equals("NULL"))
				{
					String parts[] = ScriptRunner.splitString(effectText, ",");
					skills[i].effectIds = new byte[parts.length];
					for (int j = 0; j < parts.length; j++)
						skills[i].effectIds[j] = (byte) ScriptRunner.parseInt(parts[j]);

				} else
				{
					skills[i].effectIds = null;
				}
				byte paramList[] = new byte[stream.readShort()];
				stream.read(paramList);
				String paramText = new String(paramList, "UTF-8");
				if (!paramText.equals("NULL"))
				{
					String parts[] = ScriptRunner.splitString(paramText, ",");
					skills[i].params = new int[parts.length];
					for (int j = 0; j < parts.length; j++)
						skills[i].params[j] = ScriptRunner.parseInt(parts[j]);

				} else
				{
					skills[i].params = null;
				}
				skills[i].level = stream.readByte();
				skills[i].cost = stream.readShort();
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("skill data error!");
		}
	}

	/**
	 * Builds map walker rows from /data/b<mapId>.bin. File rows are {kind, x, y, direction or -1}.
	 * Row layout in memory is given on mapWalkers. A missing file leaves mapWalkers null and
	 * the map has no walkers.
	 */
	public void loadMapEnemies()
	{
		mapWalkers = null;
		short table[][] = readShortTable("/data/b" + viewport.mapId + ".bin");
		if (table == null)
			return;
		mapWalkers = new short[table.length][8];
		for (int i = 0; i < mapWalkers.length; i++)
		{
			mapWalkers[i][7] = table[i][0];
			// The walker at index 2 is always kind 1, whatever the file says.
			if (i == 2)
				mapWalkers[i][7] = 1;
			mapWalkers[i][0] = table[i][1];
			mapWalkers[i][1] = table[i][2];
			if (table[i][3] == -1)
			{
				mapWalkers[i][2] = 0;
				mapWalkers[i][3] = 0;
			} else
			{
				mapWalkers[i][2] = table[i][3];
				// File directions 0, 1 and 3 become 3, 0 and 1; 2 stays 2.
				switch (mapWalkers[i][2])
				{
					case 0:
						mapWalkers[i][2] = 3;
						break;

					case 1:
						mapWalkers[i][2] = 0;
						break;

					case 3:
						mapWalkers[i][2] = 1;
						break;
				}
				// Walkers with a direction start patrolling at a random step 0..12; for directions
				// 0 and 2 the start moves 4 pixels per step along the run, so they begin partway
				// through it.
				mapWalkers[i][3] = 1;
				mapWalkers[i][4] = (short) randomUpTo(12);
				switch (mapWalkers[i][2])
				{
					case 0:
						mapWalkers[i][0] += mapWalkers[i][4] * 4;
						break;

					case 2:
						mapWalkers[i][1] += mapWalkers[i][4] * 4;
						break;
				}
			}
			// Random starting animation frame 0..2.
			mapWalkers[i][5] = (short) randomUpTo(2);
		}
	}

	public static short[] stepToward(int fromX, int fromY, int toX, int toY, int divisor)
	{
		short step[] = new short[2];
		// Each part is the gap divided by divisor, rounded toward zero; from (0, 0) to (20, 8)
		// with divisor 10 the step is (2, 0).
		step[0] = (short) ((toX - fromX) / divisor);
		step[1] = (short) ((toY - fromY) / divisor);
		// When both parts round to 0 the step becomes (1, 1) so the mover keeps moving; with
		// divisor 30 the same gap gives (1, 1).
		if (step[0] == 0 && step[1] == 0)
		{
			step[0] = 1;
			step[1] = 1;
		}
		return step;
	}

	public void updateMapEnemies()
	{
		if (mapWalkers == null)
			return;
		// Walkers freeze while hidden or while ScriptRunner.restorePending is set.
		if (walkersHidden || ScriptRunner.restorePending)
			return;
		// Range checks measure from the active NPC's position moved 8 right and 8 up.
		int heroX = npcs[activeNpc].posX + 8;
		int heroY = npcs[activeNpc].posY - 8;
		if (pickupRising)
		{
			// The pickup image rises 3 pixels per frame above NPC 0 for seven frames, then stops.
			if (++pickupRiseFrame < 8)
			{
				ResourceGraphics.queueImage(278, npcs[0].posX, npcs[0].posY - (40 + pickupRiseFrame * 3), 36, (byte) 0, npcs[0].posY + 40);
			} else
			{
				pickupRiseFrame = 0;
				pickupRising = false;
			}
		}
		for (int i = 0; i < mapWalkers.length; i++)
		{
			// In collect mode a walker whose 16x16 box meets NPC 0's box is removed for 10 gold
			// and two effects, and it does not fight.
			if (collectMode && npcs != null && mapWalkers[i][3] != 4
					&& ResourceGraphics.rectsOverlap(npcs[0].posX, npcs[0].posY - 16, 16, 16, mapWalkers[i][0] - 8, mapWalkers[i][1] - 8, 16, 16))
			{
				EffectManager.addEffect(mapWalkers[i][0], mapWalkers[i][1] - 8, 12, 0, mapWalkers[i][1] + 40);
				EffectManager.addEffect(npcs[0].posX + 8, npcs[0].posY - 60, 32, 0, npcs[0].posY + 50);
				mapWalkers[i][3] = 4;
				gold += 10;
				pickupRising = true;
			}
			if (mapWalkers[i][3] == 4)
				continue;
			switch (mapWalkers[i][3])
			{
				case 0:
					// A waiting walker within 30 pixels on both axes starts chasing with divisor
					// 10; kind 1 also sets NPC 3's next state to -1.
					if (Math.abs(mapWalkers[i][0] - heroX) < 31 && Math.abs(mapWalkers[i][1] - heroY) < 31)
					{
						mapWalkers[i][3] = 2;
						mapWalkers[i][6] = 10;
						if (mapWalkers[i][7] == 1)
							npcs[3].setNextState(-1);
					}
					break;

				case 1:
				{
					// Direction 0 moves right, 1 left, 2 down and 3 up, 4 pixels per frame.
					int dirX = mapWalkers[i][2] == 0 ? 1 : mapWalkers[i][2] == 1 ? -1 : 0;
					int dirY = mapWalkers[i][2] == 2 ? 1 : mapWalkers[i][2] == 3 ? -1 : 0;
					mapWalkers[i][0] += 4 * dirX;
					mapWalkers[i][1] += 4 * dirY;
					if (mapWalkers[i][7] == 1)
					{
					}
					// After 13 moves (52 pixels) the step resets and XOR 1 reverses the direction,
					// 0 to 1 or 2 to 3.
					if (++mapWalkers[i][4] > 12)
					{
						mapWalkers[i][4] = 0;
						mapWalkers[i][2] ^= 1;
					}
					if (Math.abs(mapWalkers[i][0] - heroX) < 31 && Math.abs(mapWalkers[i][1] - heroY) < 31)
					{
						if (mapWalkers[i][7] == 0)
						{
							// A kind 0 walker starts a battle only within 9 pixels, in Player2
							// state 7, with control enabled and with the active NPC at its cell
							// position (posX equal to cellX, posY equal to cellY plus 1).
							if (Math.abs(mapWalkers[i][0] - heroX) < 10 && Math.abs(mapWalkers[i][1] - heroY) < 10 && Player2.screenState == 7
									&& npcs[activeNpc].posX == npcs[activeNpc].cellX && npcs[activeNpc].posY == npcs[activeNpc].cellY + 1 && Flags.controlEnabled)
							{
								mapWalkers[i][3] = 3;
								enterBattle();
							}
						} else if (!collectMode && Flags.controlEnabled)
						{
							mapWalkers[i][3] = 2;
							mapWalkers[i][6] = 10;
						}
					}
					break;
				}

				case 2:
					if (Math.abs(mapWalkers[i][0] - heroX) < 31 && Math.abs(mapWalkers[i][1] - heroY) < 31)
					{
						// The divisor in column 6 falls by one per frame down to 1, so each step
						// covers a larger share of the gap; 30 pixels away with divisor 10 moves
						// 3, and divisor 1 covers the whole gap.
						short step[] = stepToward(mapWalkers[i][0], mapWalkers[i][1], heroX, heroY, mapWalkers[i][6]);
						if (mapWalkers[i][6] > 1)
							mapWalkers[i][6]--;
						mapWalkers[i][0] += step[0];
						mapWalkers[i][1] += step[1];
						if (mapWalkers[i][7] == 1)
						{
						}
						// Within 4 pixels, in state 7 and with the NPC at its cell position, the
						// walker starts a battle; control is not checked here.
						if (Math.abs(mapWalkers[i][0] - heroX) < 5 && Math.abs(mapWalkers[i][1] - heroY) < 5 && Player2.screenState == 7
								&& npcs[activeNpc].posX == npcs[activeNpc].cellX && npcs[activeNpc].posY == npcs[activeNpc].cellY + 1)
						{
							mapWalkers[i][3] = 3;
							enterBattle();
						}
					} else
					{
						// Leaving the 30-pixel range sends the walker back to waiting.
						mapWalkers[i][3] = 0;
						if (mapWalkers[i][7] == 1)
						{
						}
					}
					break;

				case 3:
					// A walker that started a battle becomes gone one frame later, so it does not
					// trigger again after the fight.
					mapWalkers[i][3] = 4;
					break;
			}
			// Animation frame cycles 0, 1, 2 for every walker still present.
			if (++mapWalkers[i][5] >= 3)
				mapWalkers[i][5] = 0;
		}
	}

	public void drawMapEnemies()
	{
		if (mapWalkers != null && !walkersHidden)
		{
			for (int i = 0; i < mapWalkers.length; i++)
			{
				if (mapWalkers[i][3] != 4)
				{
					// Each walker gets a shadow, then a frame of image 5 (18 pixels wide) for kind
					// 1 or image 4 (17 pixels) otherwise; the layer y + 30 sorts them by depth.
					drawEllipse(mapWalkers[i][0], mapWalkers[i][1], 14, 6, 2302755, 30);
					if (mapWalkers[i][7] == 1)
						ResourceGraphics.queueImageRegion(5, mapWalkers[i][0] - 8, mapWalkers[i][1] - 4, 18 * mapWalkers[i][5], 0, 18, 35, 36, (byte) 0, mapWalkers[i][1] + 30);
					else
						ResourceGraphics.queueImageRegion(4, mapWalkers[i][0] - 8, mapWalkers[i][1] - 4, 17 * mapWalkers[i][5], 0, 17, 35, 36, (byte) 0, mapWalkers[i][1] + 30);
				}
			}
			return;
		}
	}

	public short[][] readShortTable(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		// A missing resource returns null, which loadMapEnemies reads as a map with no walkers.
		if (in == null)
			return null;
		DataInputStream stream = new DataInputStream(in);
		short table[][] = null;
		try
		{
			// A row count, then per row a column-count byte and that many shorts; on a read error
			// the partly filled table is returned.
			short rows = stream.readShort();
			table = new short[rows][];
			for (int i = 0; i < rows; i++)
			{
				byte cols = stream.readByte();
				table[i] = new short[cols];
				for (int j = 0; j < cols; j++)
					table[i][j] = stream.readShort();
			}
			stream.close();
			return table;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return table;
	}

	public byte[][][] readMotionData(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			return null;
		DataInputStream stream = new DataInputStream(in);
		byte data[][][] = null;
		try
		{
			// Fills a fixed 15-slot array by the index byte in the file, so unlisted slots stay
			// null; each frame is 7 bytes. Index bytes must be 0..14.
			byte count = stream.readByte();
			data = new byte[15][][];
			for (int i = 0; i < count; i++)
			{
				byte index = stream.readByte();
				byte frames = stream.readByte();
				data[index] = new byte[frames][7];
				for (int j = 0; j < frames; j++)
					for (int k = 0; k < 7; k++)
						data[index][j][k] = stream.readByte();
			}
			stream.close();
			return data;
		}
		catch (Exception e)
		{
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return data;
	}

	public byte[][] readClipData(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			return null;
		DataInputStream stream = new DataInputStream(in);
		byte data[][] = null;
		try
		{
			// A short count followed by four bytes per entry.
			short count = stream.readShort();
			data = new byte[count][4];
			for (int i = 0; i < count; i++)
			{
				data[i][0] = stream.readByte();
				data[i][1] = stream.readByte();
				data[i][2] = stream.readByte();
				data[i][3] = stream.readByte();
			}
			stream.close();
			return data;
		}
		catch (Exception e)
		{
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return data;
	}

	public byte[][] readFrameData(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			return null;
		DataInputStream stream = new DataInputStream(in);
		byte data[][] = null;
		try
		{
			// A byte count of frames, each a byte giving how many 5-byte groups follow.
			byte count = stream.readByte();
			data = new byte[count][];
			for (int i = 0; i < count; i++)
			{
				int length = stream.readByte() * 5;
				data[i] = new byte[length];
				for (int j = 0; j < length; j++)
					data[i][j] = stream.readByte();
			}
			stream.close();
			return data;
		}
		catch (Exception e)
		{
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return data;
	}

	boolean anyReachedLevel()
	{
		for (int i = 0; i < fighters.length; i++)
			if (fighters[i].level >= Fighter.DEFAULT_HEIGHT)
				return true;

		return false;
	}

	public static void leaveCollectForm()
	{
		// Only acts in collect mode and does not clear collectMode itself; NPC 0 goes back to
		// sprite s0 with four frames and a type 4 effect plays.
		if (!collectMode)
			return;
		npcs[0].spriteType = 0;
		npcs[0].imageIndex = findSpriteIndex("s0");
		npcs[0].frequency = npcs[0].frameCount = 4;
		npcs[0].frameIndex = 0;
		EffectManager.addEffect(npcs[0].posX + 8, npcs[0].posY, 4, 0, npcs[0].posY + 30 + 5);
	}

	public static void enterCollectForm()
	{
		// Switches NPC 0 to sprite s27 with two frames; collectMode is not set here.
		npcs[0].spriteType = 27;
		npcs[0].imageIndex = findSpriteIndex("s27");
		npcs[0].frequency = npcs[0].frameCount = 2;
		npcs[0].frameIndex = 0;
		EffectManager.addEffect(npcs[0].posX + 8, npcs[0].posY, 4, 0, npcs[0].posY + 30 + 5);
	}

	int distanceSq(int first, int second)
	{
		int x1 = npcs[first].posX;
		int y1 = npcs[first].posY;
		int x2 = npcs[second].posX;
		int y2 = npcs[second].posY;
		// Squared distance, no root; (0, 0) and (3, 4) give 25.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	void updateChase()
	{
	}

	void updateChaseNpc()
	{
		distanceSq(0, 3);
		// While NPC 3 stands at (208, 176) it faces direction 0, stops and counts roundTimer down
		// one per frame.
		if (npcs[3].posX == 208 && npcs[3].posY == 176)
		{
			npcs[3].setDirection(0);
			npcs[3].setNextState(-1);
			roundTimer--;
		}
		// When it is settled there facing 0 and NPC 0 is in its sight box, the active NPC is
		// stopped, chaseResult becomes 1 and a round is counted.
		if (npcs[3].posX == 208 && npcs[3].posY == 176 && isInSight(3, 0) && npcs[3].pendingFace == -1 && npcs[3].facing == 0)
		{
			npcs[activeNpc].stopping = true;
			npcs[activeNpc].setNextState(-1);
			chaseResult = 1;
			roundTimer = 60;
			roundCount++;
		}
		// When the timer runs out NPC 3 gets next state -2 and the timer restarts at 60.
		if (roundTimer <= 0)
		{
			npcs[3].setNextState(-2);
			roundTimer = 60;
		}
		if (roundCount > 1)
		{
		}
	}

	void endChase()
	{
		// Sets restorePending, stores spot (448, 256) facing 3 and queues scene 52, then stops the
		// chase.
		ScriptRunner.restorePending = true;
		setTarget(448, 256, 3, true);
		scheduleEvent(52);
		chaseRunning = false;
		roundTimer = 60;
	}

	static boolean isInSight(int watcher, int target)
	{
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		int tx = npcs[target].posX;
		int ty = npcs[target].posY;
		int tw = 16;
		int th = 16;
		// Only facing 0 has a sight box: 144 by 112, starting 80 left of and 16 above the watcher;
		// at (208, 176) it spans x 128..272 and y 160..272. Other facings pass a 0 by 0 box at (0,
		// 0).
		switch (npcs[watcher].facing)
		{
			case 0:
				x = npcs[watcher].posX - 80;
				y = npcs[watcher].posY - 16;
				w = 144;
				h = 112;
				break;
		}
		return ResourceGraphics.rectsOverlap(x, y, w, h, tx, ty, tw, th);
	}

	public void drawRaceMeter()
	{
		// Two copies of image 206, the second flipped, form the bar; the marker sits at camX + 151
		// + raceMeter, so -51..51 spans x 100..202 from the camera.
		ResourceGraphics.queueImage(206, MapView.camX + 72 + 26, MapView.camY + 120 + 50, 36, (byte) 0, 2000);
		ResourceGraphics.queueImage(206, MapView.camX + 72 + 88, MapView.camY + 120 + 50, 36, (byte) 1, 2000);
		ResourceGraphics.queueImage(207, MapView.camX + 151 + raceMeter, MapView.camY + 120 + 46, 36, (byte) 0, 2000);
	}

	public void onRaceKey(int keyChar)
	{
		switch (keyChar)
		{
			// Right sets Player2.downHeld and a +3 step; left sets Player2.fireHeld and a -3 step.
			case Player2.KEY_RIGHT:
			case Player2.KEY_NUM6:
				Player2.downHeld = true;
				raceMeterStep = 3;
				break;

			case Player2.KEY_LEFT:
			case Player2.KEY_NUM4:
				Player2.fireHeld = true;
				raceMeterStep = -3;
				break;
		}
	}

	/**
	 * Race minigame. raceMeter is a meter kept inside -51..51 while a key is held. An enemy drift of
	 * ±1..2, re-rolled every 20 ticks, pushes it. The drift stops once the meter leaves the range.
	 */
	public void updateRace()
	{
		if ((raceMeter < -51) || (raceMeter > 51))
			raceDrift = 0;
		else if (Player2.blinkTick % 20 == 0)
		{
			// Drift is 1 or 2 with either sign.
			raceDrift = randomRange(1, 2) * ((randomUpTo(1) != 1) ? -1 : 1);
			// NPC 1's speed index is re-rolled from 0..100: 0..50 gives 1, 51..80 gives 2 and
			// 81..100 gives 0.
			int speedRoll = randomUpTo(100);
			if ((speedRoll <= 50))
				npcs[1].setSpeedIndex(1);
			else if ((speedRoll > 50) && (speedRoll <= 80))
				npcs[1].setSpeedIndex(2);
			else if ((speedRoll > 80) && (speedRoll <= 100))
				npcs[1].setSpeedIndex(0);
		}
		if (!Player2.downHeld && !Player2.fireHeld)
		{
			// With no key held only the drift applies and the meter is not clamped, so it can
			// leave -51..51.
			raceMeter += raceDrift;
		} else
		{
			raceMeter += raceMeterStep + raceDrift;
			if ((raceMeter <= -51))
				raceMeter = -51;
			if ((raceMeter >= 51))
				raceMeter = 51;
		}
		// NPC 0's speed index is 2 for -10..9, 1 for -40..-11 and 10..39, and 0 at the outer
		// bands; outside -51..51 it keeps its previous value.
		if ((raceMeter >= -51) && (raceMeter < -40))
			npcs[0].setSpeedIndex(0);
		else if ((raceMeter >= -40) && (raceMeter < -10))
			npcs[0].setSpeedIndex(1);
		else if ((raceMeter >= -10) && (raceMeter < 10))
			npcs[0].setSpeedIndex(2);
		else if ((raceMeter >= 10) && (raceMeter < 40))
			npcs[0].setSpeedIndex(1);
		else if ((raceMeter >= 40) && (raceMeter <= 51))
			npcs[0].setSpeedIndex(0);
		// The first NPC to stand exactly on (240, 160) wins. raceOver then ends the minigame
		// input.
		if ((npcs[0].posX == 240) && (npcs[0].posY == 160))
		{
			npcs[0].setNextState(-1);
			npcs[0].motionType = -1;
			winnerSide = 0;
			raceOver = true;
		} else if ((npcs[1].posX == 240) && (npcs[1].posY == 160))
		{
			npcs[1].motionType = -1;
			winnerSide = 1;
			raceOver = true;
			npcs[1].setNextState(-1);
		}
	}

	public static int randomRangeExclusive(int low, int high)
	{
		if ((low == high))
			return low;
		if ((low > high))
		{
			int swap = low;
			low = high;
			high = swap;
		}
		// Includes low but excludes high, and >>> 1 keeps the draw non-negative;
		// randomRangeExclusive(1, 3) gives 1 or 2.
		return ((random.nextInt() >>> 1) % (high - low)) + low;
	}

	/**
	 * Returns 0..bound-1. bound must be positive.
	 */
	public static int randomBelow(int bound)
	{
		return (random.nextInt() >>> 1) % bound;
	}

	public void initClouds()
	{
		ambientPos = new short[cloudCount][2];
		ambientSpeed = new byte[cloudCount];
		for (int i = 0; i < cloudCount; i++)
		{
			// Clouds start anywhere across the view width and at y 0..479, not relative to the
			// camera.
			ambientPos[i][0] = (short) (MapView.camX + randomBelow(320));
			ambientPos[i][1] = (short) randomBelow(480);
			// Speeds here are 1..2, while the first build in updateClouds uses randomRange and
			// gives 1..3.
			ambientSpeed[i] = (byte) randomRangeExclusive(1, 3);
		}

	}

	/**
	 * Uses the shared ambientPos/ambientSpeed arrays, which updateFlyers and the rain code also replace.
	 * Only one of these effects can run at a time. The first call only builds the arrays and draws
	 * nothing.
	 */
	public void updateClouds()
	{
		if (!cloudsReady)
		{
			ambientPos = new short[cloudCount][2];
			ambientSpeed = new byte[cloudCount];
			for (int i = 0; i < cloudCount; i++)
			{
				ambientPos[i][0] = (short) (MapView.camX + randomBelow(320));
				ambientPos[i][1] = (short) randomBelow(480);
				ambientSpeed[i] = (byte) randomRange(1, 3);
			}

			cloudsReady = true;
			return;
		}
		for (int i = 0; i < cloudCount; i++)
		{
			// Each cloud moves left by its speed and is drawn in two parts on layers 1020 and 30.
			ambientPos[i][0] -= ambientSpeed[i];
			ResourceGraphics.queueImageInts(276, ambientPos[i][0], ambientPos[i][1], cloudRects[0], 20, (byte) 0, 1020);
			ResourceGraphics.queueImageInts(276, ambientPos[i][0] + 30, ambientPos[i][1] + 33, cloudRects[1], 20, (byte) 0, 30);
			// A cloud more than 100 pixels left of the camera restarts 320..639 pixels to the
			// right with a new height and speed.
			if (ambientPos[i][0] < MapView.camX - 100)
			{
				ambientPos[i][0] = (short) (MapView.camX + randomBelow(320) + 320);
				ambientPos[i][1] = (short) randomBelow(480);
				ambientSpeed[i] = (byte) randomRange(1, 3);
			}
		}

	}

	/**
	 * flyerTimers rows are {animation timer 0..7, sway timer 0..30}. The timers are halved to index
	 * frames (0..3) and swayOffsets (0..15).
	 */
	public void updateFlyers()
	{
		if (!flyersReady)
		{
			ambientPos = new short[flyerCount][2];
			ambientSpeed = new byte[flyerCount];
			flyerTimers = new int[flyerCount][2];
			for (int i = 0; i < flyerCount; i++)
			{
				// Flyers start inside the view with random timers and speed 1..3.
				ambientPos[i][0] = (short) (MapView.camX + randomBelow(320));
				ambientPos[i][1] = (short) (MapView.camY + randomBelow(240));
				flyerTimers[i][0] = (short) randomUpTo(6);
				flyerTimers[i][1] = (short) randomUpTo(15);
				ambientSpeed[i] = (byte) randomRange(1, 3);
			}

			flyersReady = true;
			return;
		}
		byte frames[] = {
			0, 1, 2, 3, 2, 1
		};
		byte swayOffsets[] = {
			-8, -5, -3, -1, 0, 1, 3, 5, 8, 5,
			3, 1, 0, -1, -3, -5
		};
		for (int i = 0; i < flyerCount; i++)
		{
			// Flyers drift down by their speed, sway sideways by swayOffsets and restart inside
			// the view once below camY + 160.
			ambientPos[i][1] += ambientSpeed[i];
			ResourceGraphics.queueImageInts(95, ambientPos[i][0] + swayOffsets[flyerTimers[i][1] / 2], ambientPos[i][1], flyerRects[frames[flyerTimers[i][0] / 2]], 36,
					(frames[flyerTimers[i][0] / 2] > 3) ? (byte) 1 : (byte) 0, 2000);
			if (++flyerTimers[i][0] > 7)
				flyerTimers[i][0] = 0;
			if (++flyerTimers[i][1] > 30)
				flyerTimers[i][1] = 0;
			if (ambientPos[i][1] > ((MapView.camY + 240) - 80))
			{
				ambientPos[i][0] = (short) (MapView.camX + randomBelow(320));
				ambientPos[i][1] = (short) (MapView.camY + randomBelow(240));
				ambientSpeed[i] = (byte) randomRange(1, 3);
			}
		}

	}

	public void initRainDrops()
	{
		ambientPos = new short[rainCount][2];
		ambientSpeed = new byte[rainCount];
		for (int i = 0; i < rainCount; i++)
		{
			// Drops start inside the view; speed is 1..3 plus rainSpeed, 21..23 with the default
			// 20.
			ambientPos[i][0] = (short) (randomUpTo(9999) % 320 + MapView.camX);
			ambientPos[i][1] = (short) (randomUpTo(9999) % 240 + MapView.camY);
			ambientSpeed[i] = (byte) (randomUpTo(9999) % 3 + 1 + rainSpeed);
		}

	}

	public void updateRainDrops()
	{
		for (int i = 0; i < rainCount; i++)
		{
			// Each frame a drop moves left by its speed plus twice rainSpeed; a speed of 21 moves
			// 61 pixels.
			ambientPos[i][0] -= ambientSpeed[i] + rainSpeed * 2;
			// Wrapping tests x + speed below 0 in map coordinates; the drop restarts at the view's
			// right edge within rainRange of the top, and its new speed is 1..3 without rainSpeed.
			if ((ambientPos[i][0] + ambientSpeed[i] < 0))
			{
				ambientPos[i][0] = (short) (320 + MapView.camX);
				ambientPos[i][1] = (short) (randomUpTo(9999) % rainRange + MapView.camY);
				ambientSpeed[i] = (byte) (randomUpTo(9999) % 3 + 1);
			}
		}

	}

	public void drawRainDrops(int viewX, int viewY, int layer)
	{
		fillScreen(0, layer);
		int fallOffset = rainOffset >> 1;
		for (int i = 0; i < rainCount; i++)
		{
			// Each drop is a 1-pixel-high line of length speed - 1 + rainSpeed with a white line
			// three quarters as long on top; length 40 gives a white part of 20 + 10 = 30.
			int streakLength = ambientSpeed[i] - 1 + rainSpeed;
			ResourceGraphics.queueRoundRect((byte) 1, ambientPos[i][0], ambientPos[i][1] + fallOffset, streakLength, 1, true, 20, 33023, layer);
			if (streakLength > 0)
				ResourceGraphics.queueRoundRect((byte) 1, ambientPos[i][0], ambientPos[i][1] + fallOffset, (streakLength >> 1) + (streakLength >> 2), 1, true, 20, 0xffffff, layer);
		}

	}

	void drawSparks()
	{
		// Over each cycle of 8 blink ticks, sparks appear at ticks 0, 3 and 5 at three spots
		// around (sparkX, sparkY).
		if (Player2.blinkTick % 8 == 0)
			EffectManager.addEffect(sparkX, sparkY, 32, 0, sparkY + 30 + 1);
		else
		if (Player2.blinkTick % 8 == 3)
			EffectManager.addEffect(sparkX + 20, sparkY, 32, 0, sparkY + 30 + 1);
		else
		if (Player2.blinkTick % 8 == 5)
			EffectManager.addEffect(sparkX + 10, sparkY + 20, 32, 0, sparkY + 30 + 1);
	}

	/**
	 * Builds tooltip lines from an equipment row. The kinds are 0 plain, 1 empty socket, 2 filled
	 * socket. firstBonus, secondBonus and thirdBonus hold the three bonuses (base + roll). Which
	 * label each gets depends on the equipment kind.
	 */
	void buildItemDescription(byte slot[])
	{
		String wearerText = "";
		tooltipLines = null;
		tooltipKinds = null;
		// Bonuses are the equipment's base values plus the rolls stored in columns 3..5 of the
		// row.
		byte equipKind = equipments[slot[2]].kind;
		int firstBonus = equipments[slot[2]].atkBonus + slot[3];
		int secondBonus = equipments[slot[2]].critBonus + slot[4];
		int thirdBonus = equipments[slot[2]].dodgeBonus + slot[5];
		switch(equipKind)
		{
		case 0:
		case 3:
		case 4:
		case 6:
			wearerText = "\u7537\u6027\u9002\u7528,";
			break;

		case 1:
			wearerText = "\u73b2\u73d1\u9002\u7528,";
			break;

		case 2:
			wearerText = "\u5c0f\u8339\u9002\u7528,";
			break;

		case 5:
		case 8:
		case 9:
			wearerText = "\u5973\u6027\u9002\u7528,";
			break;

		case 7:
			wearerText = "\u5168\u4f53\u9002\u7528,";
		}
		// The first line always gives the wearer text and the required level; kinds with no wearer
		// case get an empty wearer text.
		tooltipLines = appendString(tooltipLines, wearerText + "\u9700\u7b49\u7ea7" + equipments[slot[2]].requiredLevel);
		tooltipKinds = appendByte(tooltipKinds, (byte) 0);
		switch(equipKind)
		{
		case 0:
		case 1:
		case 2:
			if(firstBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u653b\u51fb+" + firstBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(secondBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u7206\u51fb+" + secondBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(thirdBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u8eb2\u95ea+" + thirdBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			break;

		case 3:
		case 8:
			if(firstBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u9632\u5fa1+" + firstBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(thirdBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u5185\u529b+" + thirdBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			break;

		case 4:
		case 5:
			if(firstBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u9632\u5fa1+" + firstBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(secondBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u751f\u547d+" + secondBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			break;

		case 6:
		case 9:
			if(firstBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u8eb2\u95ea+" + firstBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(secondBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u751f\u547d+" + secondBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			break;

		case 7:
			if(firstBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u653b\u51fb+" + firstBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			if(secondBonus != 0)
			{
				tooltipLines = appendString(tooltipLines, "\u5185\u529b+" + secondBonus);
				tooltipKinds = appendByte(tooltipKinds, (byte) 0);
			}
			break;
		}
		final String statNames[] = {
			"", "\u751f\u547d", "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u8eb2\u95ea", "\u53cd\u51fb", "\u8fde\u51fb", "\u7206\u51fb", "\u53cd\u5f39",
			"\u5438\u8840", "\u4e2d\u6bd2", "\u6bd2\u6297", "\u660f\u6297"
		};
		// Sockets are read in pairs from column 6 and the first -1 gem byte ends them; a gem byte
		// of 0 gives the empty-socket line. Example: sockets {35, 2, 0, 0, -1, 0} give one gem
		// line with twice item 35's statValue, then one empty line.
		for (int i = 6; (i < slot.length) && (slot[i] != -1); i += 2)
		{
			if (slot[i] == 0)
			{
				tooltipLines = appendString(tooltipLines, "[\u7a7a]");
				tooltipKinds = appendByte(tooltipKinds, (byte) 1);
				continue;
			}
			// A gem shows its item's statValue times the socket level, labelled by statKind as an
			// index into statNames.
			tooltipLines = appendString(tooltipLines, "[" + statNames[items[slot[i]].statKind] + "+" + items[slot[i]].statValue * slot[i + 1] + "]");
			tooltipKinds = appendByte(tooltipKinds, (byte) 2);
		}

	}

	void buildFormulaRequirements(int formulaId)
	{
		requirementLines = null;
		requirementKinds = null;
		// Ingredients are {id, count} pairs; id 99 stands for a gold cost shown as 300, and other
		// ids are raw items whose line gets kind 1 when materialBag cannot cover even one craft.
		for (int i = 0; i < formulas[formulaId].ingredients.length; i += 2)
			if (formulas[formulaId].ingredients[i] != 99)
			{
				requirementLines = appendString(requirementLines, rawItems[formulas[formulaId].ingredients[i]].name + "\u00d7" + formulas[formulaId].ingredients[i + 1]);
				requirementKinds = appendByte(requirementKinds, (byte) (countMaterialAvailable(materialBag, formulas[formulaId].ingredients[i], formulas[formulaId].ingredients[i + 1]) <= 0 ? 1 : 0));
			} else
			{
				requirementLines = appendString(requirementLines, "\u91d1\u94b1\u00d7300 ");
				requirementKinds = appendByte(requirementKinds, (byte) 0);
			}

		// resultItem 99 means no extra item. Otherwise that item and count are also required from
		// itemBag.
		if (formulas[formulaId].resultItem != 99)
		{
			requirementLines = appendString(requirementLines, items[formulas[formulaId].resultItem].displayName + "\u00d7" + formulas[formulaId].resultCount);
			requirementKinds = appendByte(requirementKinds, (byte) (countMaterialAvailable(itemBag, formulas[formulaId].resultItem, formulas[formulaId].resultCount) <= 0 ? 1 : 0));
		}
	}

	static byte countMaterialAvailable(byte bag[][], int id, int need)
	{
		if (bag == null)
			return 0;
		for (int i = 0; i < bag.length; i++)
			if (bag[i][2] == id)
				return (byte) (bag[i][0] / need);

		return 0;
	}

	static byte maxCraftCount(int formulaId)
	{
		byte result = 99;
		for (int i = 0; i < formulas[formulaId].ingredients.length; i += 2)
		{
			// A gold ingredient allows gold / 300 crafts, capped at 99; 1000 gold allows 3.
			if ((formulas[formulaId].ingredients[i] == 99))
				result = (byte) Math.min(result, (gold / 300 > 99) ? 99 : gold / 300);
			else
				result = (byte) Math.min(result, countMaterialAvailable(materialBag, formulas[formulaId].ingredients[i], formulas[formulaId].ingredients[i + 1]));

			// Returns at once when any requirement allows no craft.
			if (result == 0)
				return 0;
		}

		if ((formulas[formulaId].resultItem != 99))
			result = (byte) Math.min(result, countMaterialAvailable(itemBag, formulas[formulaId].resultItem, formulas[formulaId].resultCount));
		return result;
	}

	static byte findRowByKind(byte bag[][], int id)
	{
		for (int i = 0; i < bag.length; i++)
			if (bag[i][2] == id)
				return (byte) i;

		return -1;
	}

	static boolean hasEnoughMaterial(byte bag[][], int id, int count)
	{
		// lastFound is reset before the null check, so a null bag also leaves it at 0.
		lastFound = 0;
		if (bag == null)
			return false;
		for (int i = 0; i < bag.length; i++)
			if ((bag[i][2] == id) && (bag[i][0] >= count))
			{
				lastFound = 1;
				return true;
			}

		return false;
	}

	/**
	 * Builds a 24-card deck of {card type, value, count} rows. Four are cardNone, four cardGold
	 * with a randomGoldAmount, four cardEquip with a randomEquipId, five cardItem from
	 * randomItemCard, five cardMaterial from randomMaterialCard and two cardSpecial. The deck is
	 * then shuffled by repeatedly drawing a random remaining card.
	 */
	void buildRandomDeck()
	{
		Vector cards = new Vector();
		for (int i = 0; i < deckSize; i++)
		{
			if (i < 4)
				cards.addElement(new short[] {
					cardNone, 0, 1
				});
			else
			if (i < 8)
				cards.addElement(new short[] {
					cardGold, randomGoldAmount(), 1
				});
			else
			if (i < 12)
				cards.addElement(new short[] {
					cardEquip, randomEquipId(), 1
				});
			else
			if (i < 17)
			{
				byte itemCard[] = randomItemCard();
				cards.addElement(new short[] {
					cardItem, itemCard[0], itemCard[1]
				});
			} else
			if (i < 22)
			{
				byte materialCard[] = randomMaterialCard();
				cards.addElement(new short[] {
					cardMaterial, materialCard[0], materialCard[1]
				});
			} else
			{
				cards.addElement(new short[] {
					cardSpecial, 0, 1
				});
			}
		}

		cardDeck = new short[deckSize][3];
		int deckIndex = 0;
		// Each pass moves a random remaining card to the next deck slot, so all 24 cards end up in
		// cardDeck once each.
		while (cards.size() > 0)
		{
			int removeIndex = randomUpTo(cards.size() - 1);
			cardDeck[deckIndex] = (short[]) cards.elementAt(removeIndex);
			cards.removeElementAt(removeIndex);
			deckIndex++;
		}
	}

	short randomGoldAmount()
	{
		if ((overrideLevel >= 0))
			return (short) (((100 + overrideLevel * 100) / 10) * 9 + randomUpTo((100 + overrideLevel * 100) / 5));
		else
			return (short) (((100 + fighters[0].level * 10) / 10) * 9 + randomUpTo((100 + fighters[0].level * 10) / 5));
	}

	/**
	 * The id list is chosen by tier: overrideLevel when set, otherwise level / 10. Tier 4 and up
	 * use the last list.
	 */
	byte randomEquipId()
	{
		int equipIds[];
		if ((overrideLevel >= 0))
			switch (overrideLevel)
			{
				case 0:
					equipIds = (new int[] {
						0, 13, 22, 31, 40
					});
					break;

				case 1:
					equipIds = (new int[] {
						1, 5, 9, 14, 18, 23, 27, 32, 36, 41
					});
					break;

				case 2:
					equipIds = (new int[] {
						2, 6, 10, 15, 19, 24, 28, 33, 37, 42
					});
					break;

				case 3:
					equipIds = (new int[] {
						3, 7, 11, 16, 20, 25, 29, 34, 38, 43
					});
					break;

				default:
					equipIds = (new int[] {
						4, 8, 12, 17, 21, 26, 30, 35, 39, 44
					});
					break;
			}
		else
			switch (fighters[0].level / 10)
			{
				case 0:
					equipIds = (new int[] {
						0, 13, 22, 31, 40
					});
					break;

				case 1:
					equipIds = (new int[] {
						1, 5, 9, 14, 18, 23, 27, 32, 36, 41
					});
					break;

				case 2:
					equipIds = (new int[] {
						2, 6, 10, 15, 19, 24, 28, 33, 37, 42
					});
					break;

				case 3:
					equipIds = (new int[] {
						3, 7, 11, 16, 20, 25, 29, 34, 38, 43
					});
					break;

				default:
					equipIds = (new int[] {
						4, 8, 12, 17, 21, 26, 30, 35, 39, 44
					});
					break;
			}
		// Any id from the chosen list with equal index odds.
		return (byte) equipIds[randomUpTo(equipIds.length - 1)];
	}

	byte[] randomItemCard()
	{
		byte pair[] = {
			(byte) randomUpTo(106), 1
		};
		// Ids 60 and 61 become 14.
		if ((pair[0] == 60) || (pair[0] == 61))
			pair[0] = 14;
		// Ids below 6, id 13 and ids 22..29 get 1..3 units; all others get 1.
		if ((pair[0] < 6) || (pair[0] == 13))
			pair[1] = (byte) randomRange(1, 3);
		else
		if ((pair[0] < 22))
			pair[1] = 1;
		else
		if ((pair[0] < 30))
			pair[1] = (byte) randomRange(1, 3);
		else
			pair[1] = 1;
		return pair;
	}

	byte[] randomMaterialCard()
	{
		byte pair[] = {
			(byte) randomUpTo(38), 1
		};
		// Ids 19, 22, 24 and 26 give 1 unit, ids 27..38 give 2..3 and the rest give 3..10.
		if ((pair[0] == 19) || (pair[0] == 22) || (pair[0] == 24) || (pair[0] == 26))
			pair[1] = 1;
		else
		if ((pair[0] >= 27))
			pair[1] = (byte) randomRange(2, 3);
		else
			pair[1] = (byte) randomRange(3, 10);
		return pair;
	}

	public void resetHpBars()
	{
		// Both sides go back to 100 hp and 20 damage per hit, and the next updateDuelTurn starts a
		// new duel from phaseStart.
		duelSides = (new byte[][]
		{
			{
				100, 20
			}, {
				100, 20
			}
		});
		setDuelPhase(phaseStart);
	}

	void drawHud()
	{
		ResourceGraphics.queueImageRegion(248, MapView.camX, MapView.camY, 0, 0, 105, 29, 20, (byte) 1, 2000);
		ResourceGraphics.queueImageRegion(248, MapView.camX + 320 - 105, MapView.camY, 0, 0, 105, 29, 20, (byte) 0, 2000);
		ResourceGraphics.queueImageRegion(248, MapView.camX + 73, MapView.camY + 25, 0, 32, 17, 19, 36, (byte) 0, 2000);
		ResourceGraphics.queueImageRegion(248, MapView.camX + 320 - 95, MapView.camY + 25, 17, 32, 22, 19, 36, (byte) 0, 2000);
		ResourceGraphics.queueImageRegion(248, MapView.camX + 150, MapView.camY + 25, 39, 32, 31, 18, 36, (byte) 0, 2000);
		// Each hp bar is hp / 2 pixels wide, 0..50. The player's bar is right-aligned, so 60 hp
		// draws 30 pixels from camX + 37; the enemy's grows rightward from a fixed start.
		ResourceGraphics.queueImageRegion(248, MapView.camX + 17 + (50 - duelSides[0][0] / 2), MapView.camY + 17, 0, 29, duelSides[0][0] / 2, 3, 36, (byte) 0, 2000);
		ResourceGraphics.queueImageRegion(248, MapView.camX + 320 - 66, MapView.camY + 17, 0, 29, duelSides[1][0] / 2, 3, 36, (byte) 0, 2000);
	}

	void setDuelPhase(byte phase)
	{
		// Every phase change restarts duelPhaseStep at 0.
		duelPhase = phase;
		duelPhaseStep = 0;
	}

	/**
	 * throwData state 1 drops the object in. State 2 flies it along an arc. State 3 plays the
	 * 8-frame impact and then decides the round. State 0 draws nothing.
	 */
	public void updateThrow()
	{
		if ((throwData[2] == 0))
			return;
		byte frameRects[][] = {
			{
				0, 0, 19, 19
			}, {
				19, 0, 25, 22
			}, {
				44, 0, 22, 22
			}, {
				0, 0, 1, 1
			}
		};
		byte frameIndex = 0;
		switch (throwData[2])
		{
			case 1:
				frameIndex = 0;
				short speeds[] = {
					0, 5, 10, 20, 40, 70, 110, 160
				};
				// In state 1, y is taken from the speeds table by step and stays at 160 once the
				// table ends, so the object falls into view from above.
				throwData[1] = speeds[throwData[3] <= speeds.length - 1 ? throwData[3] : speeds.length - 1];
				throwData[3]++;
				break;

			case 2:
				throwData[0] += throwData[4];
				throwData[1] += throwData[5];
				// Vertical speed grows by 1 each frame, which makes the flight an arc. Y is
				// clamped at throwTargetY so the object can't drop below the ground line.
				throwData[5]++;
				throwData[3]++;
				throwData[1] = (short) Math.min(throwTargetY, throwData[1]);
				// The object's 12x12 box is tested against the opponent: NPC 1 (16x42) on the
				// player's turn, NPC 0 (16x32) otherwise.
				if ((ResourceGraphics.rectsOverlap(throwData[0] - 6, throwData[1] + 6, 12, 12, npcs[playerTurn ? 1 : 0].posX, npcs[playerTurn ? 1 : 0].posY, 16, playerTurn ? 42 : 32)))
				{
					throwData[2] = 3;
					throwData[3] = 0;
					if ((playerTurn))
						duelSides[1][0] = (byte) (duelSides[1][0] - duelSides[0][1]);
					else
						duelSides[0][0] = (byte) (duelSides[0][0] - duelSides[1][1]);
					hitShowing = true;
					shakeFrames = 10;
					duelSides[1][0] = (byte) Math.max(0, duelSides[1][0]);
					duelSides[0][0] = (byte) Math.max(0, duelSides[0][0]);
				}
				// A flight that hits nothing ends after stepsNeeded + 1 frames and still plays the
				// impact.
				if ((throwData[3] >= stepsNeeded + 1))
				{
					throwData[2] = 3;
					throwData[3] = 0;
				}
				break;

			case 3:
				byte series[] = {
					1, 2, 2, 2, 3, 2, 3, 2
				};
				frameIndex = series[throwData[3]];
				throwData[3]++;
				if (throwData[3] >= series.length)
				{
					throwData[3] = 0;
					throwData[2] = 0;
					// With both sides above 0 the turn passes, the enemy gets a new spot and
					// activeNpc follows the new thrower.
					if (winnerOfRound() == -1)
					{
						setDuelPhase(phaseMove);
						playerTurn = !playerTurn;
						enemyStandX = (short) (randomRange(288, 399) / 16 * 16);
						activeNpc = (byte) (playerTurn ? 0 : 1);
					} else
					{
						lastWinner = winnerOfRound();
						// Flag 113 at 1 always ends the duel through phaseEnd; otherwise
						// lastWinner 0 sets duelWon and switches to state 14, and 1 goes to
						// phaseEnd.
						if ((Flags.values[113] == 1))
							setDuelPhase(phaseEnd);
						else
						if (lastWinner == 0)
						{
							duelWon = true;
							Player2.setState((byte) 14);
						} else
						{
							setDuelPhase(phaseEnd);
						}
					}
				}
				break;
		}
		ResourceGraphics.queueImageBytes(245, throwData[0] - 10, throwData[1] + 10, frameRects[frameIndex], 36, (byte) 0, 2000);
	}

	/**
	 * On the player's turn the gauge height gaugeLevel swings 0..30 until the second confirm key.
	 * On the enemy's turn it climbs to enemyPower and then launches.
	 */
	void updateGauge()
	{
		// The gauge frame is drawn, then its fill, 30 - gaugeLevel from the top; the enemy's copy
		// is flipped and sits by NPC 1.
		ResourceGraphics.queueImageRegion(247, playerTurn ? npcs[0].posX - 11 : npcs[1].posX + 17, playerTurn ? npcs[0].posY - 9 : npcs[1].posY - 33, 0, 0, 12, 30, 36,
				playerTurn ? (byte) 0 : (byte) 1, 2000);
		ResourceGraphics.queueImageRegion(247, playerTurn ? npcs[0].posX - 11 : npcs[1].posX + 17, playerTurn ? npcs[0].posY - 9 : npcs[1].posY - 33, 12, 30 - gaugeLevel, 12, gaugeLevel, 36,
				playerTurn ? (byte) 0 : (byte) 1, 2000);
		if (playerTurn)
			if (gaugeRising)
			{
				gaugeLevel++;
				gaugeRising = gaugeLevel >= 30 ? false : true;
			} else
			{
				gaugeLevel--;
				gaugeRising = gaugeLevel <= 0 ? true : false;
			}
		else if (++gaugeLevel >= enemyPower)
		{
			// The launch starts above the enemy at y -15, handing over to state 1 of
			// updateThrow.
			throwData[0] = (short) (npcs[1].posX + 8);
			throwData[1] = -15;
			throwData[2] = 1;
			throwData[3] = 0;
			setDuelPhase(phaseThrow);
		}
	}

	public int clampedStep(int curr, int target, int totalFrames)
	{
		// Per-frame x move of the flight, clamped to ±maxStep; a gap of 176 over 23 frames gives
		// 7.
		int movePerFrame = (target - curr) / totalFrames;
		if (movePerFrame > maxStep)
			movePerFrame = maxStep;
		if (movePerFrame < -maxStep)
			movePerFrame = -maxStep;
		return movePerFrame;
	}

	public int arcVelocity(int startY, int targetY, int totalFrames)
	{
		// Starting vertical speed for a flight of totalFrames frames when 1 is added per frame;
		// arcVelocity(40, 200, 11) is -((121 - 320) / 22) = 9.
		return -((totalFrames * totalFrames - (targetY - startY) * 2) / (2 * totalFrames));
	}

	public int framesFor(int curr, int target)
	{
		int totalFrames;
		// Gaps under 80 pixels take 11 frames; longer ones take gap / maxStep + 1, so 176 gives
		// 23.
		if (Math.abs((target - curr) / 10) < maxStep)
			totalFrames = 11;
		else
			totalFrames = Math.abs(target - curr) / maxStep + 1;
		return totalFrames;
	}

	byte winnerOfRound()
	{
		// Returns the index of the first side found at 0 hp, side 0 checked first, or -1 while
		// both are above 0.
		if (duelSides[0][0] <= 0)
			return 0;
		if (duelSides[1][0] <= 0)
			return 1;
		return -1;
	}

	void drawHitEffect()
	{
		if (!hitShowing)
			return;
		// The flash shows on the side that was thrown at, for five frames.
		if (!playerTurn)
			ResourceGraphics.queueImageRegion(246, npcs[0].posX - 7, npcs[0].posY - 19, 0, 2, 24, 26, 36, (byte) 0, npcs[0].posY + 30 + 1);
		else
			ResourceGraphics.queueImageRegion(246, npcs[1].posX - 6, npcs[1].posY - 27, 24, 0, 26, 32, 36, (byte) 0, npcs[1].posY + 30 + 1);
		if (++hitFlashFrame >= 5)
		{
			hitFlashFrame = 0;
			hitShowing = false;
		}
	}

	public void updateDuelOverlay()
	{
		// The HUD and the thrown object update every frame; the gauge only while charging and the
		// hit flash only during a throw.
		drawHud();
		updateThrow();
		switch (duelPhase)
		{
			case phaseCharge:
				updateGauge();
				break;

			case phaseThrow:
				drawHitEffect();
				break;
		}
	}

	public void updateDuelTurn()
	{
		// The camera follows the active NPC unless a throw is in flight.
		camTargetX = npcs[activeNpc].posX + 8;
		camTargetY = npcs[activeNpc].posY + 8;
		switch (duelPhase)
		{
			case phaseStart:
				lastWinner = -1;
				playerTurn = true;
				setDuelPhase(phaseMove);
				enemyStandX = (short) (randomRange(288, 399) / 16 * 16);
				break;

			case phaseMove:
				// On the enemy's turn NPC 1 walks toward enemyStandX; once it is there it faces
				// direction 3 and starts charging.
				if (!playerTurn)
					if (enemyStandX > npcs[1].posX)
					{
						npcs[1].setNextState(-2);
						npcs[1].lastDir = 1;
					} else
					if (enemyStandX < npcs[1].posX)
					{
						npcs[1].setNextState(-2);
						npcs[1].lastDir = 3;
					} else
					{
						npcs[1].setNextState(-1);
						npcs[1].setDirection(3);
						setDuelPhase(phaseCharge);
						gaugeLevel = 0;
						gaugeRising = true;
						switch (aiMode)
						{
							case 0:
								enemyPower = (byte) randomRange(0, 30);
								break;

							case 1:
								// Power scales with the gap between the NPCs; a gap of 300 gives
								// (156 * 2) / 13 = 24, then 16..32 and a cap of 30.
								enemyPower = (byte) (((npcs[1].posX - npcs[0].posX - 144) * 2) / 13);
								enemyPower = (byte) randomRange(enemyPower - 8, enemyPower + 8);
								enemyPower = (byte) Math.min(enemyPower, 30);
								enemyPower = (byte) Math.max(enemyPower, 1);
								break;

							case 2:
								enemyPower = (byte) (((npcs[1].posX - npcs[0].posX - 144) * 2) / 13);
								System.out.println("enemyPower:: " + enemyPower);
								enemyPower = (byte) Math.min(enemyPower, 30);
								enemyPower = (byte) Math.max(enemyPower, 0);
								break;
						}
					}
				break;

			case phaseThrow:
				camTargetX = throwData[0];
				camTargetY = throwData[1];
				// Step 6 puts the thrower into state 14; step 8 launches the flight toward the
				// target.
				if (duelPhaseStep == 6)
					npcs[playerTurn ? 0 : 1].setNextState(14);
				if (duelPhaseStep == 8)
				{
					// The throw goes right on the player's turn and left on the enemy's by
					// gaugeLevel * 6 + gaugeLevel / 2 + 176 pixels; a full gauge of 30 gives 371.
					throwTargetX = (short) (throwData[0] + (playerTurn ? gaugeLevel * 6 + gaugeLevel / 2 + 176 : -(gaugeLevel * 6 + gaugeLevel / 2) - 176));
					throwTargetY = 200;
					stepsNeeded = (byte) framesFor(throwData[0], throwTargetX);
					throwData[4] = (short) clampedStep(throwData[0], throwTargetX, stepsNeeded);
					throwData[5] = (short) arcVelocity(throwData[1], throwTargetY, stepsNeeded);
					throwData[3] = 0;
					throwData[2] = 2;
				}
				duelPhaseStep++;
				break;

			case phaseEnd:
				ScriptRunner.restorePending = true;
				// Flag 113 chooses which return spot is stored before ScriptRunner.requestBreak is
				// called.
				if ((Flags.values[113] == 1))
					ScriptRunner.saveReturnState(47, 160, 172, 2, true);
				else
					ScriptRunner.saveReturnState(47, 128, 272, 2, true);
				ScriptRunner.requestBreak();
				break;
		}
		viewport.followTarget(camTargetX, camTargetY);
	}

	public void onDuelKey(int keyChar)
	{
		switch (duelPhase)
		{
			case phaseMove:
				// Keys count only on the player's turn: a confirm key starts charging and left or
				// right go to the NPC so it can walk.
				if (playerTurn)
					switch (keyChar)
					{
						case Player2.KEY_SOFT_RIGHT:
						case Player2.KEY_SELECT:
						case Player2.KEY_NUM5:
							npcs[activeNpc].setDirection(1);
							setDuelPhase(phaseCharge);
							gaugeLevel = 0;
							gaugeRising = true;
							break;

						case Player2.KEY_RIGHT:
						case Player2.KEY_LEFT:
						case Player2.KEY_NUM4:
						case Player2.KEY_NUM6:
							npcs[activeNpc].onKey(keyChar);
							break;
					}
				break;

			case phaseCharge:
				switch (keyChar)
				{
					case Player2.KEY_SOFT_RIGHT:
					case Player2.KEY_SELECT:
					case Player2.KEY_NUM5:
						// The launch starts above the player at y -20 and hands over to state 1 of
						// updateThrow; on the enemy's turn the key is ignored.
						if ((playerTurn))
						{
							setDuelPhase(phaseThrow);
							throwData[0] = (short) (npcs[0].posX + 8);
							throwData[1] = -20;
							throwData[2] = 1;
							throwData[3] = 0;
						}
						return;
				}
				return;
		}
	}

	void showScriptLine(int index, String lines[])
	{
		// Acts only on its step, so calling these helpers every frame in order advances the
		// tutorial one step at a time.
		if (scriptIndex == index)
		{
			Player2.showMessage(lines);
			scriptIndex++;
		}
	}

	void waitScriptStep(int index)
	{
		// A wait step advances after 41 calls, when advanceScriptCounter's count passes 40.
		if (scriptIndex == index)
			advanceScriptCounter(40);
	}

	void setScriptState(int index, byte value)
	{
		if (scriptIndex == index)
		{
			Player2.setState(value);
			scriptIndex++;
		}
	}

	/**
	 * Presses `key` once for the player and moves on. keyScripted marks the press as scripted for
	 * that call.
	 */
	void pressScriptKey(int index, int key, boolean scripted)
	{
		if (scriptIndex == index)
		{
			keyScripted = scripted;
			player.keyPressed(key);
			scriptIndex++;
		}
	}

	void runScriptSequence()
	{
		// Cleared at the start of each call, so only the key press made inside pressScriptKey sees
		// it set.
		keyScripted = false;
		showScriptLine(0, new String[] {
			"\u5de6\u8f6f\u952e\u8fdb\u5165\u3010\u83dc\u5355\u3011"
		});
		waitScriptStep(1);
		setScriptState(2, (byte) 32);
		waitScriptStep(3);
		showScriptLine(4, new String[] {
			"\u9009\u62e9\u3010\u9644\u5370\u3011\u754c\u9762"
		});
		waitScriptStep(5);
		if (scriptIndex == 6)
		{
			// Step 6 moves the system menu cursor to entry 4 directly, without a key press.
			player.systemMenuCursor = 4;
			scriptIndex++;
		}
		waitScriptStep(7);
		setScriptState(8, (byte) 50);
		waitScriptStep(9);
		showScriptLine(10, new String[] {
			"\u66f4\u6362\u4f60\u8981\u9644\u5370\u7684\u7269\u54c1"
		});
		waitScriptStep(11);
		pressScriptKey(12, Player2.KEY_SELECT, true);
		waitScriptStep(13);
		showScriptLine(14, new String[] {
			"\u9009\u62e9\u4f60\u8981\u9644\u5370\u7684\u7269\u54c1"
		});
		waitScriptStep(15);
		pressScriptKey(16, Player2.KEY_SELECT, true);
		waitScriptStep(17);
		showScriptLine(18, new String[] {
			"\u9009\u62e9\u5b54"
		});
		waitScriptStep(19);
		pressScriptKey(20, Player2.KEY_SELECT, true);
		waitScriptStep(21);
		showScriptLine(22, new String[] {
			"\u9009\u62e9\u5370\u7ae0"
		});
		waitScriptStep(23);
		pressScriptKey(24, Player2.KEY_SELECT, true);
		waitScriptStep(25);
		showScriptLine(26, new String[] {
			"\u70b9\u51fb\u786e\u5b9a", "\u9644\u5370\u6210\u529f\uff01"
		});
		waitScriptStep(27);
		// Step 28 ends the tutorial and returns Player2 to state 7.
		if (scriptIndex == 28)
		{
			tutorialRunning = false;
			Player2.setState((byte) 7);
		}
	}

	void advanceScriptCounter(int threshold)
	{
		// Counts calls and moves to the next step once the count exceeds threshold, then starts
		// again at 0.
		if (++scriptCounter > threshold)
		{
			scriptIndex++;
			scriptCounter = 0;
		}
	}

}
