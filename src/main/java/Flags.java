import java.util.Vector;

/**
 * The story's script variables: the flags the save keeps, the saved NPC positions, and the
 * control switch that scripts take while a cutscene runs.
 */
public final class Flags {
    /** The 300 story flags. */
    static byte[] values = new byte[300];
    /** Saved NPC positions: [scriptVar][x, y, facing]. */
    static short[][] positions = new short[10][3];
    /** True while the player has control (no cutscene running). */
    static boolean controlEnabled = true;
    /** Index in runners of the last script block that is running, -1 for none. */
    static int activeRunner = -1;
    /** The script variable "temp". */
    static int temp;
    /** The scene's script blocks (ScriptRunner), stepped by update. The scene loader adds them. */
    static Vector runners = new Vector();
    /** A block that must finish before the new scene starts (see canLeave); null for none. */
    static ScriptRunner pendingBlock;

    /**
     * Runs one step of every script block of the scene. activeRunner is the index in runners of
     * the last block that is running, -1 when none is. A wait command holds all blocks for
     * ScriptRunner.waitTime frames.
     */
    static void update() {
        if (ScriptRunner.waitTime > 0) {
            ScriptRunner.waitTime--;
            return;
        }
        activeRunner = -1;
        for (int i = 0; i < runners.size(); i++) {
            ScriptRunner runner = (ScriptRunner) runners.elementAt(i);
            runner.advance();
            if (runner.running) {
                activeRunner = i;
            }
        }
    }

    /**
     * Drops the scene's script blocks when the scene unloads. The NPC saved by a sprite trigger
     * belongs to the old scene, so it is not restored into the next one.
     */
    static void clear() {
        runners.removeAllElements();
        pendingBlock = null;
        activeRunner = -1;
        ScriptRunner.savedNpcIndex = -1;
    }

    /**
     * Load step 20, the scene loader: sceneId is GameMain.pendingEvent, the scene number that
     * scheduleEvent (and ScriptRunner.restoreReturnState) asked for. It reads that scene's entry
     * of /scene.dat (entry 0 when there is none), hands the map lines to MapView.applyProperty,
     * builds the MovingSprites for GameMain.loadNpcs and one ScriptRunner per script block
     * (parseLine, then buildCommandTree) into runners.
     */
    static void loadScene(byte sceneId) {
        // Scene entry "<sceneId>" of /scene.dat is UTF-8 text: map lines first, then a line "npc"
        // before each person's lines and a line "script" before each script block's lines.
        String text = "";
        try {
            text = new String(ResourceGraphics.loadSceneData("" + sceneId), "UTF-8");
        } catch (Exception e) {
        }
        String[] lines = ScriptRunner.splitString(text, "\n");
        Vector sprites = new Vector();
        Object part = GameMain.viewport;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("npc")) {
                // The layer is the sprite's index in GameMain.npcs.
                part = new MovingSprite(GameMain.instance, sprites.size());
                sprites.addElement(part);
            } else if (lines[i].equals("script")) {
                part = new ScriptRunner();
                runners.addElement(part);
            } else if (part instanceof MovingSprite) {
                ((MovingSprite) part).parseProperty(lines[i]);
            } else if (part instanceof ScriptRunner) {
                ((ScriptRunner) part).parseLine(lines[i]);
            } else {
                GameMain.viewport.applyProperty(lines[i]);
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((MovingSprite) sprites.elementAt(i)).reset();
        }
        for (int i = 0; i < runners.size(); i++) {
            ((ScriptRunner) runners.elementAt(i)).buildCommandTree();
        }
        GameMain.loadNpcs(sprites);
    }

    /**
     * Load step 40 repeats until this is true: pendingBlock runs one step per call and is
     * cleared when it ends (ScriptRunner.isFinished).
     */
    static boolean canLeave() {
        return pendingBlock == null || pendingBlock.isFinished();
    }
}
