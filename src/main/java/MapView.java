/*
 * Loads a tile map from two layer files plus per-map tables of objects, markers, chests and
 * gathering spots, and draws it around a camera. reset() must follow the applyProperty() lines,
 * because it builds file names from mapId, mapDataId and dataPath before it loads both tile
 * layers, their image sets and the tables. Each frame, paint() draws the tiles either directly
 * through drawTiles() or through a wrapping off-screen buffer. drawOverlay() then queues objects,
 * town banners, chests, spots, markers and letterbox bars into ResourceGraphics with depth values.
 * followTarget() eases the camera toward a point and, once it gets there, fires a script callback
 * stored by setPendingCallback(). Much of the map state, such as size, tile layers, camera and
 * most tables, is static and so shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Screen size in pixels, set by the constructor and used by every layout and clamping
     * calculation.
     */
    static int screenW;
    static int screenH;
    /**
     * Tile size in pixels, read from each layer file header; createBuffer() also forces both to
     * 16.
     */
    static byte tileW;
    static byte tileH;
    // width and height of the map in tiles
    static int[] mapSize = new int[2];
    // per layer: attribute flags of each named tile
    short[][] tileAttribs = new short[2][];
    int offsetX;
    int offsetY;
    String[][] layerNames = new String[2][];
    static int camX;
    static int camY;
    /**
     * Index 0 is the overlay layer loaded from the "b" file and index 1 is the ground layer from
     * the "a" file. Both are column-major, and -1 marks an empty cell.
     */
    static byte[][] tileLayers = new byte[2][];
    static GameMain game;
    public static short[][] mapCache;
    /**
     * Depth values passed to the ResourceGraphics queue calls; object depths are derived from y,
     * so LAYER_FRONT and LAYER_UI sit above anything in the walkable area.
     */
    public static final short LAYER_BACK = 20;
    public static final short LAYER_GROUND = 30;
    public static final short LAYER_FRONT = 2000;
    public static final short LAYER_TOP = 5000;
    public static final short LAYER_UI = 9000;
    public static final short SCROLL_SPEED_DEFAULT = 10;
    public static final short CAMERA_OFFSET_Y = 20;
    public static final short MAX_OBJECT_DEPTH = 350;
    static boolean useBuffer = false;
    static boolean paused = false;
    static boolean compactMode = false;
    static boolean dimmed = false;
    // true: tiles load from /tile/<name>.png; false: from /imgMapPackage.dat
    static boolean useTileFiles = false;
    byte mapId;
    String mapName;
    String dataPath;
    int bgmId;
    byte[] enemyIds;
    byte[] enemyLevels;
    short battleBgId;
    public static final byte FACING_UP = 0;
    public static final byte FACING_RIGHT = 1;
    public static final byte FACING_DOWN = 2;
    public static final byte FACING_LEFT = 3;
    public static final byte INTRO_FADE = 0;
    public static final byte INTRO_FLASH = 1;
    public static final byte INTRO_BANNER = 2;
    public static final byte INTRO_SPLIT = 3;
    public static final byte INTRO_RAIN = 4;
    public static final byte INTRO_SHADE = 5;
    public static final byte INTRO_NONE = 6;
    static byte weatherId = 0;
    // rows: {id, imageId, offsetX, offsetY, hitWidth, hitHeight}
    short[][] spriteTable;
    /**
     * Rows read from /data/map<mapDataId>.bin: {sprite id, x, y, flip}, with x and y in map
     * pixels.
     */
    static short[][] objectLayer;
    /**
     * Rows read from /data/ck<mapId>.bin: {id, x, y, type}; only id 0 rows are drawn.
     */
    short[][] charLayer;
    byte mapDataId = -1;
    /**
     * Source rectangles {x, y, w, h} in image 273, one per rain streak size; rainDrops column 2
     * picks a row.
     */
    short[][] rainClips = {{134, 0, 98, 8}, {77, 9, 156, 9}, {50, 19, 184, 10}, {15, 30, 219, 8}, {0, 39, 238, 19}};
    boolean rainInited = false;
    /**
     * Each drop is {x, y, clip row}, in map pixels.
     */
    short[][] rainDrops = null;
    short rainCount = 30;
    public static boolean cgShowing = false;
    public static byte cgMode;
    static byte animStep = 0;
    static short frameCounter = 0;
    boolean visible;
    static boolean loaded = false;
    byte bannerStep;
    static boolean bannerActive;
    public static final byte CASE_CHEST = 0;
    public static final byte CASE_MECHANISM = 1;
    public static final byte CASE_DOOR = 2;
    public static byte scrollSpeed = 10;
    /**
     * Offset of the followed point from the camera's top-left corner; reset() sets it to the
     * screen centre, 20 pixels lower.
     */
    int camTargetX;
    int camTargetY;
    /**
     * When set, followTarget() clears it and runs the stored callback once the camera has reached
     * its target.
     */
    static boolean pendingCallbackFlag;
    ScriptRunner pendingTarget;
    String pendingTag;
    /**
     * Gathering spots from /data/yaoc_<mapId>.bin; columns 1 and 2 are x and y, and column 3 is 1
     * once the spot has been taken.
     */
    static short[][] yaoLayer;
    byte yaoProgress;
    /**
     * Rows from /data/md_<mapId>.bin: {type, x, y, flip, state}, where type follows the CASE_
     * constants.
     */
    static short[][] caseLayer;
    public static final byte WEATHER_CLEAR = 0;
    public static final byte WEATHER_RAIN = 1;
    public static final byte WEATHER_SNOW = 2;
    public static final byte WEATHER_FOG = 3;
    public static final byte WEATHER_WIND = 4;
    public static final byte WEATHER_DUSK = 5;
    public static final byte WEATHER_NIGHT = 6;
    public static final byte EXIT_UP = 0;
    public static final byte EXIT_RIGHT = 1;
    public static final byte EXIT_DOWN = 2;
    public static final byte EXIT_LEFT = 3;
    public static final byte EXIT_NONE = 4;
    /**
     * Indexes into GameMain.npcs for the hero and enemy markers; -1 turns the marker off.
     */
    static byte heroIndex = -1;
    static byte enemyIndex = -1;
    static byte enemyFlag = -1;
    /**
     * Wrapping off-screen tile cache, used only when useBuffer is set.
     */
    Image buffer;
    int bufferW;
    int bufferH;
    boolean bufferDirty;
    /**
     * Inclusive tile range (start and end column and row) currently painted into the buffer,
     * compared each frame with the camera's range.
     */
    int bufferCamTileX;
    int bufferCamTileY;
    int bufferEndX;
    int bufferEndY;

    /**
     * Drops both tile layers, which also makes paint() and isWalkable() treat the map as not
     * loaded, and releases the buffer image before asking for garbage collection.
     */
    public void releaseBuffers() {
        this.tileLayers = new byte[2][];
        if (useBuffer) {
            this.buffer = null;
        }
        System.gc();
    }

    /**
     * Each line is "key value", for example "id 5" or "enemys 3,4,7". A list value becomes a byte
     * array ({3,4,7}), the word "null" clears it, and unknown keys are ignored. Every known key
     * reads parts[1], so the line needs a value after the space.
     */
    public void applyProperty(String line) {
        String[] parts = ScriptRunner.splitString(line, " ");
        if (parts[0].equals("id")) {
            this.mapId = (byte) ScriptRunner.parseInt(parts[1]);
        } else if (parts[0].equals("name")) {
            this.mapName = parts[1];
        } else if (parts[0].equals("dat")) {
            this.dataPath = parts[1];
        } else if (parts[0].equals("Decdat")) {
            this.mapDataId = (byte) ScriptRunner.parseInt(parts[1]);
        } else if (parts[0].equals("weather")) {
            this.weatherId = (byte) ScriptRunner.parseInt(parts[1]);
        } else if (parts[0].equals("BGM")) {
            this.bgmId = ScriptRunner.parseInt(parts[1]);
        } else if (parts[0].equals("enemys")) {
            if (!parts[1].equals("null")) {
                String[] items = ScriptRunner.splitString(parts[1], ",");
                this.enemyIds = new byte[items.length];
                for (int i = 0; i < this.enemyIds.length; i++) {
                    this.enemyIds[i] = (byte) ScriptRunner.parseInt(items[i]);
                }
            } else {
                this.enemyIds = null;
            }
        } else if (parts[0].equals("battleBg")) {
            this.battleBgId = (short) ScriptRunner.parseInt(parts[1]);
        } else {
            if (!parts[0].equals("enemyLevel")) {
                return;
            }
            if (!parts[1].equals("null")) {
                String[] items = ScriptRunner.splitString(parts[1], ",");
                this.enemyLevels = new byte[items.length];
                for (int i = 0; i < this.enemyLevels.length; i++) {
                    this.enemyLevels[i] = (byte) ScriptRunner.parseInt(items[i]);
                }
            } else {
                this.enemyLevels = null;
            }
        }
    }

    /**
     * Screen size and game are stored in static fields, so a new instance changes them for all
     * code that reads MapView.
     */
    public MapView(GameMain gameMain, int w, int h) {
        screenW = w;
        screenH = h;
        setCamera(0, 0);
        game = gameMain;
    }

    public static void setCamera(int x, int y) {
        camX = x;
        camY = y;
    }

    /**
     * Each row is {id, image id, draw offset x, draw offset y, hit width, hit height}. The ids
     * equal their row index, so findSpriteIndex(n) returns n for 0..38. A zero width or height
     * makes the object impossible to hit in hitTestObject().
     */
    void initSpriteTable() {
        this.spriteTable = new short[][]{new short[]{0, 114, 0, 0, 32, 32}, new short[]{1, 116, -9, 0, 16, 16}, new short[]{2, 117, -3, 0, 16, 16}, new short[]{3, 118, 0, 0, 48, 48}, new short[]{4, 119, 0, 0, 64, 96}, new short[]{5, 120, 0, 0, 112, 48}, new short[]{6, 121, -3, 0, 128, 64}, new short[]{7, 122, -18, 5, 32, 16}, new short[]{8, 123, -20, 2, 32, 16}, new short[]{9, 124, 0, 0, 0, 0}, new short[]{10, 125, 0, 0, 0, 0}, new short[]{11, 126, 0, 0, 0, 0}, new short[]{12, 127, -7, 2, 48, 32}, new short[]{13, 128, 0, 0, 0, 0}, new short[]{14, 129, 0, 0, 32, 48}, new short[]{15, 132, 0, 0, 0, 0}, new short[]{16, 133, 0, 0, 64, 48}, new short[]{17, 134, 0, 0, 48, 16}, new short[]{18, 135, 0, 0, 0, 0}, new short[]{19, 136, 3, 0, 48, 16}, new short[]{20, 138, -5, 4, 16, 16}, new short[]{21, 139, 0, 0, 112, 48}, new short[]{22, 140, -17, 4, 32, 16}, new short[]{23, 141, -15, 0, 48, 32}, new short[]{24, 142, 2, 0, 48, 16}, new short[]{25, 143, 0, 0, 0, 0}, new short[]{26, 144, 0, 0, 16, 16}, new short[]{27, 145, 0, 0, 32, 32}, new short[]{28, 146, 0, 0, 0, 0}, new short[]{29, 147, 2, 0, 16, 16}, new short[]{30, 148, 0, 0, 16, 16}, new short[]{31, 149, -9, 0, 0, 0}, new short[]{32, 151, -3, 0, 16, 16}, new short[]{33, 152, -8, 0, 64, 32}, new short[]{34, 153, -2, 0, 16, 16}, new short[]{35, 154, 0, 0, 0, 0}, new short[]{36, 155, 0, 0, 0, 0}, new short[]{37, 150, 3, 0, 0, 0}, new short[]{38, 115, 0, 0, 58, 58}};
    }

    /**
     * Queues each object in objectLayer through its spriteTable row; ids with no row are skipped.
     * The switch on the row picks a special drawing rule, and every other row draws once with the
     * object's own flip.
     */
    public void drawMapObjects() {
        short objDepth;
        short objOffsetX;
        short objOffsetY;
        if (objectLayer == null) {
            return;
        }
        for (int i = 0; i < objectLayer.length; i++) {
            short id = objectLayer[i][0];
            short objX = objectLayer[i][1];
            short objY = objectLayer[i][2];
            byte objFlip = (byte) objectLayer[i][3];
            int row = findSpriteIndex(id);
            if (row != -1) {
                objOffsetX = spriteTable[row][2];
                objOffsetY = spriteTable[row][3];
                short objImage = spriteTable[row][1];
                // Row 15 always sits at depth 20. Every other object sorts by its y plus 22, so an
                // object at y 100 gets depth 122 and is layered with characters by how far down
                // the screen it stands.
                switch (row == 15 ? -1 : 0) {
                    case -1:
                        objDepth = 20;
                        break;
                    case 1:
                        objDepth = LAYER_FRONT;
                        break;
                    default:
                        objDepth = (short) ((objY + 30) - 8);
                        break;
                }
                switch (row) {
                    case 0:
                    case 3:
                    case 4:
                    case 13:
                    case 14:
                    case 15:
                    case 27:
                    case 28:
                    case 33:
                    case 35:
                    case 37:
                        // These rows draw the image twice with flip modes 0 and 1, the second copy
                        // one image width to the right, so one stored half makes up the whole
                        // object.
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, (byte) 0, objDepth);
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX + ResourceGraphics.getImage(objImage).getWidth(), objY + objOffsetY, 36, (byte) 1, objDepth);
                        break;
                    case 6:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, (byte) 0, objDepth);
                        // Same pair as above, but the second copy is placed from objX without the
                        // row offset and 3 pixels to the left.
                        ResourceGraphics.queueImage(objImage, objX + ResourceGraphics.getImage(objImage).getWidth() - 3, objY + objOffsetY, 36, (byte) 1, objDepth);
                        break;
                    case 9:
                        // Animated object with three 15-pixel frames: (blinkTick % 6) / 2 gives 0,
                        // 1 or 2, so the source x is 0, 15 or 30. It is drawn 30 depth units above
                        // its usual depth.
                        ResourceGraphics.queueImageRegion(124, objX + objOffsetX + (-2), objY + objOffsetY, (Player2.blinkTick % 6) / 2 * 15, 0, 15, 20, 36, objFlip, objDepth + 30);
                        break;
                    case 10:
                    case 11:
                    case 36:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, (byte) 0, 20);
                        break;
                    case 18:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, (byte) 0, LAYER_FRONT);
                        break;
                    case 31:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, (byte) 0, objDepth);
                        ResourceGraphics.queueImage(objImage, objX + ResourceGraphics.getImage(objImage).getWidth() + (-9), objY + objOffsetY, 36, (byte) 1, objDepth);
                        break;
                    case 38:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, objFlip, objDepth);
                        // An effect is added only on frames where the tick phase equals a random
                        // draw, so it appears now and then rather than on a fixed beat.
                        int frame = Player2.blinkTick % 8;
                        if (frame == GameMain.randomUpTo(8)) {
                            EffectManager.addEffect(objX + 25, objY - 33, 32, 0, LAYER_FRONT);
                        }
                        break;
                    default:
                        ResourceGraphics.queueImage(objImage, objX + objOffsetX, objY + objOffsetY, 36, objFlip, objDepth);
                        break;
                }
            }
        }
    }

    /**
     * Draws markers for charLayer rows whose id is 0, cycling three frames with blinkTick % 3.
     * Types 0 and 2 use image 166 with 17-pixel frames; type 0 sorts by y + 22 with flip 0, and
     * type 2 sits at depth 30 with flip 2. Types 1 and 3 use image 165 with 16-pixel frames at
     * depth 30, where type 3 gets flip 0 and type 1 gets flip 1.
     */
    void drawCharMarkers() {
        if (charLayer == null) {
            return;
        }
        for (int i = 0; i < charLayer.length; i++) {
            short id = charLayer[i][0];
            int x = charLayer[i][1];
            int y = charLayer[i][2];
            short type = charLayer[i][3];
            int tick = Player2.blinkTick % 4;
            int markerFrame = Player2.blinkTick % 3;
            if (id == 0) {
                switch (type) {
                    case 0:
                    case 2:
                        int depth = type == 0 ? (y + 30) - 8 : 30;
                        byte flipMode;
                        if (type == 0) {
                            flipMode = 0;
                        } else {
                            flipMode = 2;
                        }
                        ResourceGraphics.queueImageRegion(166, x, y, markerFrame * 17, 0, 17, 16, 36, flipMode, depth);
                        break;
                    case 1:
                    case 3:
                        ResourceGraphics.queueImageRegion(165, x, y, markerFrame * 16, 0, 16, 17, 36, type == 3 ? (byte) 0 : (byte) 1, 30);
                        break;
                }
            }
        }
    }

    /**
     * File names come from mapDataId and mapId, not from the path argument. For example, mapDataId
     * 3 and mapId 7 read /data/map3.bin and /data/ck7.bin.
     */
    void loadMapData(String path) {
        objectLayer = null;
        charLayer = null;
        objectLayer = game.readShortTable(new StringBuffer().append("/data/map").append(mapDataId).append(".bin").toString());
        charLayer = game.readShortTable(new StringBuffer().append("/data/ck").append(mapId).append(".bin").toString());
    }

    void loadMdData(String path) {
        caseLayer = null;
        caseLayer = game.readShortTable(new StringBuffer().append("/data/md_").append(mapId).append(".bin").toString());
    }

    /**
     * Each loadLayer() call overwrites mapSize, tileW and tileH from its file header, so the "a"
     * file's header is the one that stays. Both files need the same dimensions for tileAt() to
     * index both layers the same way. Layer 0's names load into image set 1 and layer 1's into set
     * 2.
     */
    void loadLayers() {
        loadLayer(new StringBuffer().append(this.dataPath).append("b").toString(), 0);
        ResourceGraphics.loadImageSet(this.layerNames[0], 1);
        loadLayer(new StringBuffer().append(this.dataPath).append("a").toString(), 1);
        ResourceGraphics.loadImageSet(this.layerNames[1], 2);
    }

    /**
     * Order matters: the buffer is rebuilt before the layers load, and loadLayers() then replaces
     * createBuffer()'s forced 16-pixel tile size with the file's. On a 320x240 screen the camera
     * target becomes (160, 140).
     */
    public void reset() {
        releaseBuffers();
        if (useBuffer) {
            createBuffer();
        }
        initSpriteTable();
        mapCache = null;
        this.objectLayer = null;
        this.camTargetX = screenW / 2;
        this.camTargetY = (screenH / 2) + 20;
        loadLayers();
        loadMapData(this.dataPath);
        loadMdData(this.dataPath);
        loadYaoData();
    }

    /**
     * Clears a fixed 320x240 rectangle at the camera position, not screenW by screenH.
     */
    public void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(camX, camY, 320, 240);
    }

    /**
     * The first call only scatters rainCount drops over a 320x240 area at the camera and draws
     * nothing. Later calls move each drop 100 pixels left and queue it at its new position. A drop
     * that falls more than 100 pixels left of the camera is re-seeded: one starting at camX+50 is
     * drawn at camX-50, then at camX-150, and is then moved back onto the screen.
     */
    public void updateRain() {
        if (!this.rainInited) {
            this.rainDrops = new short[this.rainCount][3];
            for (int i = 0; i < this.rainCount; i++) {
                this.rainDrops[i][0] = (short) (camX + GameMain.randomUpTo(320));
                this.rainDrops[i][1] = (short) (camY + GameMain.randomUpTo(240));
                this.rainDrops[i][2] = (short) GameMain.randomUpTo(4);
            }
            this.rainInited = true;
            return;
        }
        for (int i = 0; i < this.rainCount; i++) {
            short[] drop = this.rainDrops[i];
            drop[0] = (short) (drop[0] - 100);
            ResourceGraphics.queueImageShorts(273, this.rainDrops[i][0], this.rainDrops[i][1], this.rainClips[this.rainDrops[i][2]], 36, (byte) 0, LAYER_FRONT);
            if (this.rainDrops[i][0] < camX - 100) {
                this.rainDrops[i][0] = (short) (camX + GameMain.randomUpTo(320));
                this.rainDrops[i][1] = (short) (camY + GameMain.randomUpTo(240));
                this.rainDrops[i][2] = (short) GameMain.randomUpTo(4);
            }
        }
    }

    /**
     * cgMode picks the full-screen image: 0 gives 17, 1 gives 18, 2 gives 19, 5 gives 22, and any
     * other value gives 17. A black fill at LAYER_FRONT goes behind every mode, and mode -1 shows
     * only that fill. Modes 3 and 4 run timed sequences driven by the static animStep.
     */
    void drawCG() {
        int cgImage = 17;
        switch (cgMode) {
            case 0:
                break;
            case 1:
                cgImage = 18;
                break;
            case 2:
                cgImage = 19;
                break;
            case 5:
                cgImage = 22;
                break;
            default:
                cgImage = 17;
                break;
        }
        game.fillScreen(0, LAYER_FRONT);
        if (cgMode != -1) {
            if (cgMode == 3) {
                // One row per animStep / 2 step, holding the x of the left and right figure. Rows
                // 0 and 4 show source row 0 of image 20, and the rows between show source row 51.
                short[][] pairX = {new short[]{10, (short) (screenW - 108)}, new short[]{40, (short) (screenW - 138)}, new short[]{(short) ((screenW / 2) - 49), (short) ((screenW / 2) - 49)}, new short[]{30, (short) (screenW - 128)}, new short[]{10, (short) (screenW - 108)}};
                ResourceGraphics.queueImage(21, camX, camY + 25, 20, (byte) 0, LAYER_FRONT);
                ResourceGraphics.queueImageRegion(20, camX + pairX[animStep / 2][0], camY + 75, 0, (animStep / 2 == 0 || animStep / 2 == 4) ? 0 : 51, 98, 50, 20, (byte) 0, LAYER_FRONT);
                ResourceGraphics.queueImageRegion(20, camX + pairX[animStep / 2][1], camY + 75, 0, (animStep / 2 == 0 || animStep / 2 == 4) ? 0 : 51, 98, 50, 20, (byte) 0, LAYER_FRONT);
                // frameCounter is not reset here, so after the first 30 frames animStep advances
                // every frame. The cap of 8 keeps animStep/2 within the five rows of pairX.
                frameCounter = (short) (frameCounter + 1);
                if (frameCounter > 30) {
                    animStep++;
                    if (animStep > 8) {
                        animStep = 8;
                        return;
                    }
                    return;
                }
                return;
            } else if (cgMode == 4) {
                // Mode 4 timeline, one step per call: steps 0 to 20 show rain, and from step 10
                // images 106 and 100 slide in from opposite sides 32 pixels per step. Steps 21 to
                // 40 hold them in place. Image 272 shows on steps 26 to 30, image 271 on steps 31
                // to 40, and image 274 is added after step 35. animStep then stays at 40.
                if (animStep <= 20) {
                    updateRain();
                    if (animStep >= 10) {
                        // At step 10 image 106 starts 100 pixels left of the camera and image 100
                        // starts 32 pixels inside the right edge.
                        ResourceGraphics.queueImage(106, (camX + ((animStep - 10) * 32)) - 100, camY + screenH, 36, (byte) 0, LAYER_FRONT);
                        ResourceGraphics.queueImage(100, camX + screenW + (-((animStep - 9) * 32)), camY + 130, 36, (byte) 0, LAYER_FRONT);
                    }
                } else if (animStep <= 40) {
                    ResourceGraphics.queueImage(106, ((camX + screenW) - ResourceGraphics.getImage(106).getWidth()) + 23, camY + screenH, 36, (byte) 0, LAYER_FRONT);
                    ResourceGraphics.queueImage(100, camX + (-24), camY + 130, 36, (byte) 0, LAYER_FRONT);
                    if (animStep > 30 || animStep <= 25) {
                        if (animStep <= 40 && animStep > 30) {
                            if (animStep > 35) {
                                ResourceGraphics.queueImage(274, camX + ((screenW - ResourceGraphics.getImage(274).getWidth()) / 2), camY + 168, 36, (byte) 0, LAYER_FRONT);
                            }
                            ResourceGraphics.queueImage(271, camX + ((screenW - ResourceGraphics.getImage(271).getWidth()) / 2), camY + 160, 36, (byte) 0, LAYER_FRONT);
                        }
                    } else {
                        ResourceGraphics.queueImage(272, camX + ((screenW - ResourceGraphics.getImage(272).getWidth()) / 2), camY + 192, 36, (byte) 0, LAYER_FRONT);
                    }
                }
                animStep++;
                if (animStep > 40) {
                    animStep = 40;
                    return;
                }
                return;
            } else {
                // Image 19 is shifted down 25 pixels; every other image sits at the camera's
                // top-left corner.
                ResourceGraphics.queueImage(cgImage, camX, camY + (cgImage == 19 ? 25 : 0), 20, (byte) 0, LAYER_FRONT);
            }
        }
    }

    public void paint(Graphics graphics) {
        // Nothing draws until layers exist, and while a CG shows the map itself is skipped.
        if (this.tileLayers[1] != null) {
            if (cgShowing) {
                drawCG();
                return;
            }
            if (useBuffer) {
                drawBuffered(graphics, camX, camY);
            } else {
                drawTiles(graphics);
            }
            if (compactMode) {
                // Panel 60 pixels tall just below screenH, at depth 1999, one under LAYER_FRONT.
                ResourceGraphics.queueRoundRect((byte) 1, camX, camY + screenH, screenW, 60, true, 20, 0, 1999);
            }
            drawOverlay();
            drawCharMarkers();
        }
    }

    /**
     * Runs only on map 75, where it queues image 275 at depth 29 and shows a town's name while the
     * active character's 16x16 box overlaps that town's 32x32 box and a banner is active. Each
     * townPos pair is a pixel position and lines up by index with townNames. When the active
     * character's nextState is -2, a new banner starts from its first frame.
     */
    void drawTownNames() {
        short[][] townPos = {new short[]{96, 304}, new short[]{272, 320}, new short[]{240, 256}, new short[]{112, 240}, new short[]{176, 192}, new short[]{272, 192}, new short[]{128, 144}, new short[]{192, 96}, new short[]{256, 80}, new short[]{272, 128}, new short[]{16, 208}, new short[]{64, 80}, new short[]{48, 144}};
        String[] townNames = {"杏花村", "鬼山", "石鼓道", "苏氏镖局", "野猪林", "落马坡", "江南小镇", "袁家", "盟主宅邸", "毒雾林", "上古皇陵", "藏宝洞", "将军山"};
        if (this.mapId != 75) {
            return;
        }
        ResourceGraphics.queueImage(275, 0, 0, 20, (byte) 0, 29);
        int x = GameMain.npcs[GameMain.activeNpc].posX;
        int y = GameMain.npcs[GameMain.activeNpc].posY;
        for (int i = 0; i < townPos.length; i++) {
            if (ResourceGraphics.rectsOverlap(x, y, 16, 16, townPos[i][0], townPos[i][1], 32, 32) && bannerActive) {
                drawTitleBanner(camX, camY, townNames[i]);
            }
        }
        if (GameMain.npcs[GameMain.activeNpc].nextState == -2) {
            bannerActive = true;
            bannerStep = 0;
        }
    }

    /**
     * Advances one frame per call, and yPos sets the vertical offset of the panel and text on each
     * frame. When the table runs out, the step returns to 0 and bannerActive is cleared, so the
     * table's length is the banner's lifetime in frames.
     */
    void drawTitleBanner(int baseX, int y, String text) {
        // vertical slide-in, hold and slide-out offsets per frame
        byte[] yPos = {-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
        GameMain.player.drawFramePanel((short) 262, GameMain.player.buttonRects, ((screenW - 176) / 2) + baseX + 43, y + 2 + yPos[this.bannerStep], 90, 24, 15062383, 9999, false);
        ResourceGraphics.queueText((byte) 4, text, baseX + (screenW / 2), y + 15 + yPos[this.bannerStep], 33, 7208956, 9999);
        this.bannerStep++;
        if (this.bannerStep >= yPos.length) {
            this.bannerStep = 0;
            bannerActive = false;
        }
    }

    /**
     * Queues everything drawn above the tiles, then adds black bars where the map is smaller than
     * the screen. For example, a 15-tile-wide map with 16-pixel tiles on a 320-pixel screen is 240
     * pixels wide, which gives 40-pixel bars on each side. A map at least as wide as the screen
     * gives zero or less and no bars.
     */
    public void drawOverlay() {
        drawMapObjects();
        drawTownNames();
        drawCases();
        drawYao();
        drawCharMarkers();
        drawHeroMarker();
        // The enemy marker shows only while the pending event is 24 or 56.
        if (GameMain.pendingEvent == 24) {
            drawEnemyMarker();
        } else {
            if (GameMain.pendingEvent == 56) {
                drawEnemyMarker();
            }
        }
        if (Player2.pauseScreen) {
            GameMain.player.updateParticles();
        }
        int mapPixelW = mapSize[0] * tileW;
        int mapPixelH = mapSize[1] * tileH;
        int barW = (screenW - mapPixelW) / 2;
        int barH = (screenH - mapPixelH) / 2;
        if (barW > 0) {
            ResourceGraphics.queueRoundRect((byte) 1, camX, camY, barW, screenH, true, 20, 0, 1111);
            ResourceGraphics.queueRoundRect((byte) 1, camX + mapPixelW + barW, camY, barW, screenH, true, 20, 0, 1111);
        }
        if (barH > 0) {
            ResourceGraphics.queueRoundRect((byte) 1, camX, camY, screenW, barH, true, 20, 0, 1111);
            ResourceGraphics.queueRoundRect((byte) 1, camX, camY + mapPixelH + barH, screenW, barH, true, 20, 0, 1111);
        }
    }

    /**
     * Returns the camera x that keeps the point x at camTargetX, held between 0 and map width
     * minus screen width. For example, a 480-pixel map, a 320 screen, x 400 and target 160 give
     * min(240, 160) = 160. A map narrower than the screen gets a negative x that centres it.
     * Results pass through short, so they must fit in 16 bits.
     */
    public int clampCamX(int x) {
        short wantedX = (short) Math.max((short) (x - this.camTargetX), 0);
        int mapPixelW = mapSize[0] * tileW;
        return mapPixelW >= screenW ? (short) Math.min(wantedX, (mapSize[0] * tileW) - screenW) : (short) ((mapPixelW - screenW) / 2);
    }

    /**
     * Vertical version of clampCamX(), using mapSize[1], tileH and camTargetY.
     */
    public int clampCamY(int y) {
        short wantedY = (short) Math.max((short) (y - this.camTargetY), 0);
        int mapPixelH = mapSize[1] * tileH;
        return mapPixelH >= screenH ? (short) Math.min(wantedY, (mapSize[1] * tileH) - screenH) : (short) ((mapPixelH - screenH) / 2);
    }

    /**
     * Moves each camera axis at most scrollSpeed pixels per call toward the point minus camTargetX
     * or camTargetY, and snaps to it once within scrollSpeed. With speed 10, going from 0 toward
     * 35 gives 10, 20, 30 and then 35. After each move the axis is clamped as in clampCamX(), so
     * the camera never leaves the map, or stays centred on a small map.
     */
    public void followTarget(int x, int y) {
        if (Math.abs((x - camX) - this.camTargetX) > scrollSpeed) {
            if ((x - camX) - this.camTargetX >= scrollSpeed) {
                camX += scrollSpeed;
            } else {
                camX -= scrollSpeed;
            }
        } else {
            camX = (short) (x - this.camTargetX);
        }
        camX = (short) Math.max(camX, 0);
        int mapPixelW = mapSize[0] * tileW;
        if (mapPixelW >= screenW) {
            camX = (short) Math.min(camX, (mapSize[0] * tileW) - screenW);
        } else {
            camX = (mapPixelW - screenW) / 2;
        }
        if (Math.abs((y - camY) - this.camTargetY) > scrollSpeed) {
            if ((y - camY) - this.camTargetY >= scrollSpeed) {
                camY += scrollSpeed;
            } else {
                camY -= scrollSpeed;
            }
        } else {
            camY = (short) (y - this.camTargetY);
        }
        camY = (short) Math.max(camY, 0);
        int mapPixelH = mapSize[1] * tileH;
        if (mapPixelH >= screenH) {
            camY = (short) Math.min(camY, (mapSize[1] * tileH) - screenH);
        } else {
            camY = (mapPixelH - screenH) / 2;
        }
        // The callback fires only after the camera has fully settled, on the call where clamped
        // position and target match.
        if (pendingCallbackFlag && atCamTarget(x, y)) {
            pendingCallbackFlag = false;
            runPendingCallback();
        }
    }

    /**
     * Recomputes the clamped target from clampCamX() and clampCamY() and compares it with the
     * current camera. For the y axis a map exactly screen-high gives 0 on either branch.
     */
    public boolean atCamTarget(int x, int y) {
        int targetX;
        short wantedX = (short) Math.max((short) (x - this.camTargetX), 0);
        int mapPixelW = mapSize[0] * tileW;
        if (mapPixelW >= screenW) {
            targetX = (short) Math.min(wantedX, (mapSize[0] * tileW) - screenW);
        } else {
            targetX = (short) (mapPixelW - screenW) / 2;
        }
        short wantedY = (short) Math.max((short) (y - this.camTargetY), 0);
        int mapPixelH = mapSize[1] * tileH;
        return camX == targetX && camY == (mapPixelH > screenH ? (short) Math.min(wantedY, (mapSize[1] * tileH) - screenH) : (mapPixelH - screenH) / 2);
    }

    public void setPendingCallback(ScriptRunner target, String tag) {
        this.pendingTarget = target;
        this.pendingTag = tag;
    }

    /**
     * Clears the target after advancing it, so each stored callback runs at most once; with no
     * target nothing happens.
     */
    public void runPendingCallback() {
        if (this.pendingTarget != null) {
            this.pendingTarget.advanceTo(this.pendingTag);
            this.pendingTarget = null;
            this.pendingTag = null;
        }
    }

    /**
     * With no ground layer loaded, every point counts as walkable. Otherwise the ground tile must
     * exist and have bit 15 set, and the overlay tile must be empty or also have bit 15.
     */
    public boolean isWalkable(int x, int y) {
        if (this.tileLayers[1] == null) {
            return true;
        }
        // bit 15 of a tile's attributes marks it as passable
        if (x < 0 || x > mapSize[0] * tileH || y < 0 || y >= mapSize[1] * tileH || tileAt(x, y, 1) == -1 || !ResourceGraphics.getBit(this.tileAttribs[1][getTileIndex(tileAt(x, y, 1))], (byte) 15)) {
            return false;
        }
        return tileAt(x, y, 0) == -1 || ResourceGraphics.getBit(this.tileAttribs[0][getTileIndex(tileAt(x, y, 0))], (byte) 15);
    }

    /**
     * For example, with a map 15 tiles high and 16-pixel tiles, the point (40, 20) falls in column
     * 2 and row 1, which is index 2*15+1 = 31. Only this flat index is range-checked, so a y past
     * the map's height lands in the next column; callers bound x and y themselves.
     */
    public static byte tileAt(int x, int y, int layer) {
        // layers are stored column by column
        int index = (mapSize[1] * (x / tileW)) + (y / tileH);
        return (index < 0 || index >= tileLayers[layer].length) ? (byte) -1 : tileLayers[layer][index];
    }

    // bits 6-7 of a tile byte hold its transform
    public static int getTileRotation(int tile) {
        return (tile >> 6) & 3;
    }

    /**
     * Returns bit 6 of the tile value: 0x40 gives 1, and 0x80 gives 0.
     */
    public static int getTileFlip(int tile) {
        return ((tile << 1) >> 7) & 1;
    }

    // the low 6 bits of a tile byte hold its image index
    public static int getTileIndex(int tile) {
        return tile & 63;
    }

    /**
     * Maps -128..-1 onto 128..255, so -56 becomes 200.
     */
    static int unsignedByte(byte b) {
        int value = b;
        return b < 0 ? value + 256 : value;
    }

    /**
     * Looks up this map's battle background in BattleScreen.bannerImageIds and calls getImage()
     * only for values 0 and 2, discarding the result; any other value does nothing.
     */
    public void preloadBattleBg() {
        switch (BattleScreen.bannerImageIds[this.battleBgId]) {
            case 0:
                ResourceGraphics.getImage(0);
                return;
            case 2:
                ResourceGraphics.getImage(2);
                return;
            default:
                return;
        }
    }

    /**
     * Tiles one image horizontally for a scrolling backdrop that moves at speed percent of the
     * camera: offset is camX * speed / 100, pushed right by whole widths until it lies within one
     * width of camX. For example, camX 500, speed 50 and width 100 give 250, then 450. screenW / w
     * + 2 copies are queued from there, so the screen is always covered.
     */
    public static void drawBackgroundStrip(int imageId, int y, int speed, int zOrder) {
        int w = ResourceGraphics.getImage(imageId).getWidth();
        int h = ResourceGraphics.getImage(imageId).getHeight();
        int count = (screenW / w) + 2;
        int offset = ((camX * speed) * 10) / 1000;
        while (camX - offset >= w) {
            offset += w;
        }
        for (int i = 0; i < count; i++) {
            ResourceGraphics.queueImageRegion(imageId, (i * w) + offset, y, 0, 0, w, h, 20, (byte) 0, zOrder);
        }
    }

    /**
     * Linear search on column 0 of spriteTable; returns -1 when the id has no row.
     */
    int findSpriteIndex(int id) {
        for (int i = 0; i < this.spriteTable.length; i++) {
            if (this.spriteTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first objectLayer row whose box contains the point. The box runs from the
     * object's x for hit-width pixels to the right and from its y upward for hit-height pixels,
     * with both y ends excluded. Objects whose row has a zero width or height, or no row at all,
     * are never hit.
     */
    public int hitTestObject(int x, int y) {
        if (this.objectLayer == null) {
            return -1;
        }
        for (int i = 0; i < this.objectLayer.length; i++) {
            int row = findSpriteIndex(this.objectLayer[i][0]);
            if (row != -1) {
                int w = this.spriteTable[row][4];
                int h = this.spriteTable[row][5];
                if (w != 0 && h != 0 && x >= this.objectLayer[i][1] && x < this.objectLayer[i][1] + w && y < this.objectLayer[i][2] && y > this.objectLayer[i][2] - h) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int tileIndexMask(int tile) {
        return tile & 63;
    }

    public int tileIndexAt(int x, int y, int layer) {
        return tileIndexMask(tileAt(x, y, layer));
    }

    /**
     * File layout: width and height as unsigned bytes, tile width and height as signed bytes,
     * width*height tile bytes in column order, then a short count of named tiles, each a length
     * byte, the name bytes and a short of attribute flags. Any exception is printed and swallowed,
     * which can leave this layer partly filled.
     */
    public void loadLayer(String filename, int layer) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceGraphics.loadMapData(filename)));
        try {
            mapSize[0] = ResourceGraphics.toUnsigned(stream.readByte());
            mapSize[1] = ResourceGraphics.toUnsigned(stream.readByte());
            tileW = stream.readByte();
            tileH = stream.readByte();
            this.tileLayers[layer] = new byte[mapSize[0] * mapSize[1]];
            stream.read(this.tileLayers[layer]);
            short count = stream.readShort();
            this.layerNames[layer] = new String[count];
            this.tileAttribs[layer] = new short[count];
            for (int i = 0; i < count; i++) {
                byte[] nameBytes = new byte[stream.readByte()];
                stream.read(nameBytes);
                this.layerNames[layer][i] = new String(nameBytes);
                this.tileAttribs[layer][i] = stream.readShort();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("map error:").append(layer).toString());
            e.printStackTrace();
        }
    }

    public void drawTiles(Graphics g) {
        // Layers are column-major, so start is the index of the top-left visible tile and each
        // screen column advances by mapSize[1]. screenCols and screenRows each add two for partly
        // visible tiles, so a 320-pixel screen with 16-pixel tiles draws 22 columns.
        int start = ((camX / tileW) * mapSize[1]) + (camY / tileH);
        int screenCols = (screenW / tileW) + 2;
        int screenRows = (screenH / tileH) + 2;
        for (int x = 0; x < screenCols; x++) {
            int columnStart = (x * mapSize[1]) + start;
            for (int i = columnStart; i < columnStart + screenRows; i++) {
                if (i < this.tileLayers[1].length && i >= 0) {
                    int groundIndex = getTileIndex(this.tileLayers[1][i]);
                    // A cell's position comes back from its column-major index: the column is i /
                    // mapSize[1] and the row is i % mapSize[1].
                    int groundX = (i / mapSize[1]) * tileH;
                    int groundY = (i % mapSize[1]) * tileW;
                    // Empty ground cells are filled black. Ground images are 600 + index, overlay
                    // images 300 + index, and each is drawn with its rotation bits.
                    if (this.tileLayers[1][i] == -1) {
                        g.setColor(0);
                        g.fillRect(groundX - camX, groundY - camY, tileW, tileH);
                    } else {
                        ResourceGraphics.drawImagePart(g, 600 + groundIndex, groundX - camX, groundY - camY, 0, 0, tileW, tileH, 20, getTileRotation(this.tileLayers[1][i]));
                    }
                }
            }
            // Overlay cells in this column are drawn after its ground cells, before the next
            // column starts.
            for (int j = columnStart; j < columnStart + screenRows; j++) {
                if (j < this.tileLayers[0].length && j >= 0 && this.tileLayers[0][j] != -1) {
                    int overlayIndex = getTileIndex(this.tileLayers[0][j]);
                    int overlayX = (j / mapSize[1]) * tileH;
                    int overlayY = (j % mapSize[1]) * tileW;
                    ResourceGraphics.drawImagePart(g, 300 + overlayIndex, overlayX - camX, overlayY - camY, 0, 0, tileW, tileH, 20, getTileRotation(this.tileLayers[0][j]));
                }
            }
        }
    }

    void loadYaoData() {
        yaoLayer = null;
        yaoLayer = game.readShortTable(new StringBuffer().append("/data/yaoc_").append(mapId).append(".bin").toString());
    }

    /**
     * Untaken spots alternate two 23-pixel frames every four ticks and sort by y + 30. The spot in
     * front of the active character also gets a pulsing highlight 25 pixels above it at
     * LAYER_FRONT.
     */
    void drawYao() {
        if (yaoLayer == null) {
            return;
        }
        for (int i = 0; i < yaoLayer.length; i++) {
            short spotX = yaoLayer[i][1];
            short spotY = yaoLayer[i][2];
            if (((byte) yaoLayer[i][3]) != 1) {
                ResourceGraphics.queueImageRegion(277, spotX + (-4), spotY, ((Player2.blinkTick % 8) / 4) * 23, 0, 23, 20, 36, (byte) 0, spotY + 30);
            }
        }
        byte spotIndex = findNearestYao();
        if (spotIndex != -1) {
            ResourceGraphics.queueImageRegion(198, yaoLayer[spotIndex][1], yaoLayer[spotIndex][2] + (-25), (Player2.blinkTick % 4) / 2 * 17, 0, 17, 16, 36, (byte) 0, LAYER_FRONT);
        }
    }

    /**
     * Only an active character whose state is -1 can face a spot. The probe point is an offset
     * from its position chosen by facing; for example, facing right checks (posX + 24, posY - 8).
     * Any other facing value returns -1.
     */
    byte findNearestYao() {
        if (GameMain.npcs[GameMain.activeNpc].state != -1) {
            return -1;
        }
        // probe the spot in front of the active character
        switch (GameMain.npcs[GameMain.activeNpc].facing) {
            case 0:
                return yaoAt(GameMain.npcs[GameMain.activeNpc].posX + 8, GameMain.npcs[GameMain.activeNpc].posY + (-24));
            case 1:
                return yaoAt(GameMain.npcs[GameMain.activeNpc].posX + 24, GameMain.npcs[GameMain.activeNpc].posY + (-8));
            case 2:
                return yaoAt(GameMain.npcs[GameMain.activeNpc].posX + 8, GameMain.npcs[GameMain.activeNpc].posY + 8);
            case 3:
                return yaoAt(GameMain.npcs[GameMain.activeNpc].posX + (-8), GameMain.npcs[GameMain.activeNpc].posY + (-8));
            default:
                return -1;
        }
    }

    /**
     * Draws the bar frame centred on the screen, then a fill as wide as yaoProgress, which grows 2
     * per call. Starting from 0, the call that moves it from 80 to 82 triggers captureYao(), 41
     * calls in all.
     */
    void drawYaoProgress() {
        ResourceGraphics.queueImageRegion(16, camX + ((screenW - 94) / 2), camY + ((screenH - 11) / 2), 0, 0, 94, 11, 36, (byte) 0, LAYER_UI);
        ResourceGraphics.queueImageRegion(16, camX + ((screenW - 94) / 2) + 7, (camY + ((screenH - 11) / 2)) - 4, 7, 11, yaoProgress, 3, 36, (byte) 0, LAYER_UI);
        yaoProgress = (byte) (yaoProgress + 2);
        if (yaoProgress >= 82) {
            captureYao();
        }
    }

    /**
     * Must run only while a spot is in front of the character, since spotIndex is used unchecked,
     * and enemyLevels must be non-null. The reward is drawn from enemyLevels, except on map 5,
     * where the spot's index picks one of three pools. Repeated entries weight the draw.
     */
    void captureYao() {
        byte spotIndex = findNearestYao();
        // Marking the spot taken hides it in drawYao() and makes yaoAt() skip it.
        yaoLayer[spotIndex][3] = 1;
        byte result = this.enemyLevels[GameMain.randomUpTo(this.enemyLevels.length - 1)];
        if (this.mapId == 5) {
            if (spotIndex <= 2) {
                byte[] pool = {18, 19, 20, 21, 22, 23, 32, 33};
                result = pool[GameMain.randomUpTo(pool.length - 1)];
            } else if (spotIndex <= 7) {
                byte[] midPool = {17, 18, 20, 20, 21, 21, 23, 29, 30, 31};
                result = midPool[GameMain.randomUpTo(midPool.length - 1)];
            } else {
                byte[] restPool = {0, 0, 0, 1, 1, 1, 4, 4, 6, 6, 5, 5, 8, 14, 14, 27, 28};
                result = restPool[GameMain.randomUpTo(restPool.length - 1)];
            }
        }
        GameMain.giveMaterial(result, 1);
    }

    /**
     * Returns the first untaken spot whose 16x16 box holds the point. The box extends right from
     * the spot's x and up from its y, with the y edges excluded.
     */
    byte yaoAt(int x, int y) {
        if (yaoLayer == null) {
            return -1;
        }
        for (int i = 0; i < yaoLayer.length; i++) {
            short spotX = yaoLayer[i][1];
            short spotY = yaoLayer[i][2];
            if (((byte) yaoLayer[i][3]) != 1 && x >= spotX && x < spotX + 16 && y < spotY && y > spotY - 16) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Type 0 draws image 130 with its flip while closed (state 0) and image 131 at depth 30
     * otherwise. Type 2 draws image 137 at depth 20 only in state 1. Other types are not drawn
     * here.
     */
    void drawCases() {
        if (caseLayer == null) {
            return;
        }
        for (int i = 0; i < caseLayer.length; i++) {
            short caseX = caseLayer[i][1];
            short caseY = caseLayer[i][2];
            byte flip = (byte) caseLayer[i][3];
            switch (caseLayer[i][0]) {
                case 0:
                    if (caseLayer[i][4] == 0) {
                        ResourceGraphics.queueImage(130, caseX + 2, caseY, 36, flip, caseY + 30);
                        break;
                    } else {
                        ResourceGraphics.queueImage(131, caseX + 2, caseY, 36, (byte) 0, 30);
                        break;
                    }
                case 2:
                    if (caseLayer[i][4] == 1) {
                        ResourceGraphics.queueImage(137, caseX, caseY, 36, (byte) 0, 20);
                    }
                    break;
            }
        }
    }

    /**
     * A case matches only when its width and height are both non-zero, using the same
     * bottom-anchored box as hitTestObject().
     */
    byte hitTestCase(int x, int y) {
        if (caseLayer == null) {
            return -1;
        }
        for (int i = 0; i < caseLayer.length; i++) {
            short type = caseLayer[i][0];
            short caseX = caseLayer[i][1];
            short caseY = caseLayer[i][2];
            short caseState = caseLayer[i][4];
            int w = 0;
            int h = 0;
            switch (type) {
                case 0:
                case 1:
                    if (caseState == 1) {
                        h = 0;
                        w = 0;
                        break;
                    }
                    break;
                case 2:
                    h = 0;
                    w = 0;
                    break;
            }
            if (w != 0 && h != 0 && x >= caseX && x < caseX + w && y < caseY && y > caseY - h) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Adds an effect above the marked character on every sixth tick, at a depth equal to its y.
     */
    private void drawHeroMarker() {
        if (heroIndex == -1) {
            return;
        }
        MovingSprite hero = GameMain.npcs[heroIndex];
        if (Player2.blinkTick % 6 == 0) {
            EffectManager.addEffect(hero.posX + 6, hero.posY + (-16), 24, 0, hero.posY);
        }
    }

    /**
     * Visible for 40 of every 60 ticks. The upper part's source row is 20 when enemyFlag is 0 and
     * 32 otherwise.
     */
    void drawEnemyMarker() {
        if (enemyIndex == -1) {
            return;
        }
        MovingSprite target = GameMain.npcs[enemyIndex];
        if (Player2.blinkTick % 60 < 40) {
            ResourceGraphics.queueImageRegion(24, target.posX + (-16), target.posY + (-40), 0, 0, 40, 20, 36, (byte) 0, LAYER_FRONT);
            ResourceGraphics.queueImageRegion(24, target.posX + (-16), target.posY + (-46), 0, enemyFlag == 0 ? 20 : 32, 40, 12, 36, (byte) 0, LAYER_FRONT);
        }
    }

    /**
     * The buffer is the screen rounded down to whole 16-pixel tiles plus two tiles each way, so a
     * 320x240 screen gets a 352x272 buffer. bufferDirty makes the next drawBuffered() paint it in
     * full.
     */
    void createBuffer() {
        this.buffer = null;
        this.bufferDirty = true;
        tileW = 16;
        tileH = 16;
        // screen size rounded down to whole tiles plus a two-tile margin
        this.bufferW = (screenW - (screenW % tileW)) + (tileW * 2);
        this.bufferH = (screenH - (screenH % tileH)) + (tileH * 2);
        this.buffer = Image.createImage(this.bufferW, this.bufferH);
    }

    /**
     * Copies a w by h block that starts at (bx, by) in the buffer to (dx, dy) on screen by
     * clipping and offsetting the whole image, then restores a full-screen clip.
     */
    void drawBufferRegion(Graphics g, int bx, int by, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(this.buffer, dx - bx, dy - by, 20);
        g.setClip(0, 0, screenW, screenH);
    }

    // the buffer wraps around, so the visible area may be split into up to four pieces
    void drawBuffered(Graphics graphics, int x, int y) {
        // Tile ranges are inclusive, so one extra column and row cover a partly visible edge.
        Graphics bg = this.buffer.getGraphics();
        int tx0 = x / tileW;
        int tx1 = (screenW / tileW) + tx0 + 1;
        int ty0 = y / tileH;
        int ty1 = (screenH / tileH) + ty0 + 1;
        if (this.bufferDirty) {
            this.bufferDirty = false;
            drawBufferTiles(bg, tx0, ty0, tx1, ty1);
            this.bufferCamTileX = tx0;
            this.bufferCamTileY = ty0;
            this.bufferEndX = tx1;
            this.bufferEndY = ty1;
        }
        // When the camera crosses a tile boundary, only the newly exposed columns are painted.
        // Moving right from start column 5 with end column 25 to start 6 paints column 26 alone,
        // into the buffer slot that column 5 used.
        if (this.bufferCamTileX != tx0) {
            int fromCol;
            int toCol;
            if (this.bufferCamTileX < tx0) {
                fromCol = this.bufferEndX + 1;
                toCol = tx1;
            } else {
                fromCol = tx0;
                toCol = this.bufferCamTileX - 1;
            }
            drawBufferTiles(bg, fromCol, ty0, toCol, ty1);
            this.bufferCamTileX = tx0;
            this.bufferEndX = tx1;
        }
        if (this.bufferCamTileY != ty0) {
            int fromRow;
            int toRow;
            if (this.bufferCamTileY < ty0) {
                fromRow = this.bufferEndY + 1;
                toRow = ty1;
            } else {
                fromRow = ty0;
                toRow = this.bufferCamTileY - 1;
            }
            drawBufferTiles(bg, tx0, fromRow, tx1, toRow);
            this.bufferCamTileY = ty0;
            this.bufferEndY = ty1;
        }
        // Buffer positions of the screen's corners. If the right edge wraps past the left, the
        // copy splits. For example, bufferW 352, x 200 and screenW 320 give 200 and 168, so 152
        // pixels come from buffer x 200 and the remaining 168 from buffer x 0, placed at screen x
        // 152.
        int cx0 = x % this.bufferW;
        int cy0 = y % this.bufferH;
        int cx1 = (x + screenW) % this.bufferW;
        int cy1 = (y + screenH) % this.bufferH;
        if (cx1 > cx0) {
            if (cy1 > cy0) {
                drawBufferRegion(graphics, cx0, cy0, screenW, screenH, 0, 0);
                return;
            } else {
                drawBufferRegion(graphics, cx0, cy0, screenW, screenH - cy1, 0, 0);
                drawBufferRegion(graphics, cx0, 0, screenW, cy1, 0, screenH - cy1);
                return;
            }
        }
        if (cy1 > cy0) {
            drawBufferRegion(graphics, cx0, cy0, screenW - cx1, screenH, 0, 0);
            drawBufferRegion(graphics, 0, cy0, cx1, screenH, screenW - cx1, 0);
            return;
        }
        drawBufferRegion(graphics, cx0, cy0, screenW - cx1, screenH - cy1, 0, 0);
        drawBufferRegion(graphics, cx0, 0, screenW - cx1, cy1, 0, screenH - cy1);
        drawBufferRegion(graphics, 0, cy0, cx1, screenH - cy1, screenW - cx1, 0);
        drawBufferRegion(graphics, 0, 0, cx1, cy1, screenW - cx1, screenH - cy1);
    }

    /**
     * Paints the inclusive tile range into the buffer at positions taken modulo its size, stepping
     * and wrapping bx and by one tile at a time. Each tile is clipped to its own cell so a larger
     * image cannot spill into neighbouring cells. The ground tile, or black for an empty ground
     * cell, is drawn first and then the overlay.
     */
    void drawBufferTiles(Graphics bg, int tx0, int ty0, int tx1, int ty1) {
        int by = (ty0 * tileH) % this.bufferH;
        int y = ty0;
        while (y <= ty1) {
            int bx = (tx0 * tileW) % this.bufferW;
            int x = tx0;
            while (x <= tx1) {
                byte groundTile = tileAt(x * tileW, y * tileH, 1);
                int groundIndex = tileIndexMask(groundTile);
                int groundRotation = getTileRotation(groundTile);
                if (groundTile != -1) {
                    bg.setClip(bx, by, tileW, tileH);
                    ResourceGraphics.drawImagePart(bg, 600 + groundIndex, bx, by, 0, 0, tileW, tileH, 20, groundRotation);
                    // After each tile the clip is set back to a fixed 320x270 area at the camera
                    // position.
                    bg.setClip(camX, camY, 320, 270);
                } else {
                    bg.setClip(bx, by, tileW, tileH);
                    bg.setColor(0);
                    bg.fillRect(bx, by, tileW, tileH);
                    bg.setClip(camX, camY, 320, 270);
                }
                byte overlayTile = tileAt(x * tileW, y * tileH, 0);
                int overlayIndex = tileIndexMask(overlayTile);
                int overlayRotation = getTileRotation(overlayTile);
                if (overlayTile != -1) {
                    bg.setClip(bx, by, tileW, tileH);
                    ResourceGraphics.drawImagePart(bg, 300 + overlayIndex, bx, by, 0, 0, tileW, tileH, 20, overlayRotation);
                    bg.setClip(camX, camY, 320, 270);
                }
                bx += tileW;
                if (bx >= this.bufferW) {
                    bx -= this.bufferW;
                }
                x++;
            }
            by += tileH;
            if (by >= this.bufferH) {
                by -= this.bufferH;
            }
            y++;
        }
    }
}
