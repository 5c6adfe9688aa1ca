/**
 * One combatant. Stats come either from a player slot (loadHero) or from a table id
 * (loadEnemy). Each update tick moves posX/posY by per-frame offsets and calls game.finishAction at
 * points fixed for each state.
 */
public final class Fighter
{
    /**
     * The fourteen state numbers that setState accepts. The switches in updateHero and updateEnemy
     * use the same numbers as literals, so renumbering a constant here does not change which
     * animation branch runs.
     */
    public static final byte ACTION_0 = (byte) 0;
    public static final byte ACTION_1 = (byte) 1;
    public static final byte ACTION_2 = (byte) 2;
    public static final byte ACTION_3 = (byte) 3;
    public static final byte ACTION_4 = (byte) 4;
    public static final byte ACTION_5 = (byte) 5;
    public static final byte ACTION_6 = (byte) 6;
    public static final byte ACTION_7 = (byte) 7;
    public static final byte ACTION_8 = (byte) 8;
    public static final byte ACTION_9 = (byte) 9;
    public static final byte ACTION_10 = (byte) 10;
    public static final byte ACTION_11 = (byte) 11;
    public static final byte ACTION_12 = (byte) 12;
    public static final byte ACTION_13 = (byte) 13;

    /**
     * The current animation state. Within this class it changes only through setState, which also
     * zeroes frameIndex and copies the old value into previousState.
     */
    public byte state;
    /**
     * The logical position of the fighter. advanceFrame adds the current frame's offsets to it on
     * every tick and derives drawX/drawY from it. render places the shadow, aura and overlay at
     * posX/posY and uses posY for draw depth.
     */
    public int posX;
    public int posY;
    /**
     * Two rows indexed by frameIndex: [0] holds x steps and [1] holds y steps. null means no
     * movement on this tick. Each row needs at least as many entries as frameSeq, because
     * advanceFrame reads the entry at the current frameIndex.
     */
    public short[][] offsets;
    /**
     * Both update methods set this to false at the start of every tick.
     */
    public boolean actionDone;
    /**
     * The position in frameSeq that the next advanceFrame call shows. Each state branch increments
     * it after advanceFrame and then loops it back, holds it at an end index, or leaves the state.
     */
    public int frameIndex;
    /**
     * Replaced on every tick by the sequence of the current state. Each entry is a sprite frame id
     * that advanceFrame copies into frameId. Its length sets how many ticks one pass through the
     * state lasts.
     */
    public byte[] frameSeq;

    /**
     * Selects mirrored x steps, the enemyDrawOffsets draw origin, the per-kind shadow width and
     * flipped aura effects. Nothing in this class sets it, and loadEnemy leaves it as it was.
     */
    boolean isEnemy;
    /**
     * The origin passed to the drawing calls in render. advanceFrame recomputes it on every tick,
     * so render draws the position left by the most recent update.
     */
    int drawX;
    int drawY;
    /**
     * The rest position. Many states copy it back into posX/posY when they end, which drops any
     * drift left by their offsets. The approach and return states also measure their distances
     * from it to anchorX/anchorY.
     */
    int homeX;
    int homeY;
    /**
     * Set by setAnchor, which several approach and attack states call with posX/posY once their
     * last frame is reached. It is stored as short, so coordinates outside the short range wrap.
     */
    short anchorX;
    short anchorY;
    /**
     * The frame shown on this tick, copied from frameSeq. For unflipped fighters it also indexes
     * FighterData.adjustData, so every id placed in a hero's frameSeq must exist in that table for
     * the hero's kind.
     */
    byte frameId;
    /**
     * Static, so all fighters share one value. It holds the state that whichever fighter last
     * called setState was in before the call.
     */
    public static byte previousState;
    static final byte MAX_SPRITE = 55;
    String name;
    /**
     * The sprite index from GameMain.findSpriteIndex. In render the value -1 suppresses all
     * drawing, and ids 203, 227, 229 and 232 take special drawing paths.
     */
    short spriteId;
    /**
     * For heroes this equals the slot (0 to 2) and picks the branch in updateHero. For enemies it
     * comes from column 0 of FighterData.enemyStats and picks the asset names and the
     * enemyDrawOffsets row.
     */
    byte kind;
    /**
     * The hero index that recalculateStats uses to pick its base-stat and growth rows. loadEnemy
     * does not set it.
     */
    byte slot;
    /**
     * The default of 1 makes every (level - 1) growth term in applyStats zero until a real level
     * is loaded.
     */
    short level = 1;
    /**
     * When hp is at or below zero, both update methods switch to state 4 and store 0. playAuras
     * spawns nothing while hp is not positive.
     */
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int experience;
    /**
     * Filled by recalculateStats from game.expForLevel(level). loadEnemy does not set it.
     */
    int expToNext;
    /**
     * Stored as a byte whether it comes from hero base stats or from enemy table column 3, so
     * larger table values wrap.
     */
    byte initiative;
    short attack;
    short defense;
    /**
     * loadEnemy sets both dodgeRate and critRate to 640 for every enemy, whatever the table holds.
     */
    short dodgeRate;
    short critRate;
    static final short DEFAULT_RANGE = 160;
    short thornRate;
    short counterRate;
    short lifeStealRate;
    short comboRate;
    boolean dirty;
    short statusRate;
    short poisonResist;
    short stunResist;
    boolean hasAura;
    /**
     * Set only by loadEnemy, as maxHp / 70.
     */
    int goldDrop;
    /**
     * Nine rows of two shorts. playAuras tests [0] of rows 2 to 6, and render tests row 8 for
     * flipped fighters. loadEnemy allocates a fresh array, but loadHero does not, so status must
     * be set before render runs on a living hero.
     */
    short[][] status;
    byte camp;
    boolean critical;
    boolean hit;
    int[] damages;
    /**
     * Taken from column 6 of FighterData.enemyStats.
     */
    byte aiType;
    /**
     * loadEnemy resets it to false. The update methods change state and hp on death but leave this
     * flag untouched.
     */
    boolean isDead;
    static byte DEFAULT_HEIGHT = 30;
    /**
     * Five equipment rows of 12 bytes each, in the layout read by sumStatBonus and sumSocketBonus.
     */
    byte[][] equipRows = new byte[5][12];
    /**
     * Each hero slot gets a fixed list: one id for slot 0 and three each for slots 1 and 2. An
     * enemy gets a copy of its FighterData.enemySkillLists entry, or null when that entry is null.
     */
    byte[] skillIds;
    /**
     * The animation data read from "/data/<name>_c.bin" and "/data/<name>_f.bin" for the chosen
     * sprite name. render passes both to ResourceGraphics.drawFrameBytes together with spriteId.
     */
    byte[][] clipData;
    byte[][] frameData;
    /**
     * Taken from column 7 of FighterData.enemyStats. loadEnemy also sets canDrop to true for every
     * enemy.
     */
    byte dropMaterial;
    boolean canDrop;
    /**
     * Set only by markWealthGod, and this class never sets it back to false. A Fighter reused
     * through loadEnemy for another id therefore keeps an earlier true value.
     */
    boolean isWealthGod;
    // Per-turn battle flags set and cleared by BattleScreen.
    boolean hasActed;
    boolean counterReady;
    // Heal amount base for the enemy heal effect (GameMain.playTargetEffect case 27); nothing loads it.
    int healBase;
    // Shown on the status panel (Player2); no loaded stat is known to feed it.
    short magic;
    // Written by state 9 and the kind-3 loop; nothing else in this game reads or sets them.
    static int effectMode;
    static byte sceneMode;
    static byte actionCounter;
    public static final byte SHEET_0 = (byte) 0;
    public static final byte SHEET_1 = (byte) 1;
    public static final byte SHEET_2 = (byte) 2;
    public static final byte SHEET_3 = (byte) 3;
    public static final byte SHEET_4 = (byte) 4;
    public static final byte SHEET_5 = (byte) 5;
    public static final byte SHEET_6 = (byte) 6;
    public static final byte SHEET_7 = (byte) 7;
    public static final byte SHEET_8 = (byte) 8;
    public static final byte TYPE_0 = (byte) 0;
    public static final byte TYPE_1 = (byte) 1;
    /**
     * The owning game instance. It supplies asset loading, hero tables through game.items, level
     * lookups, finishAction callbacks, screen shakes and streak and slash effects.
     */
    public GameMain game;
    public static final byte KIND_1 = (byte) 1;
    public static final byte KIND_2 = (byte) 2;
    public static final byte KIND_3 = (byte) 3;
    public static final byte KIND_4 = (byte) 4;
    public static final byte KIND_5 = (byte) 5;
    public static final byte KIND_6 = (byte) 6;
    public static final byte KIND_7 = (byte) 7;
    public static final byte KIND_8 = (byte) 8;
    public static final byte KIND_9 = (byte) 9;
    public static final byte KIND_10 = (byte) 10;
    public static final byte KIND_11 = (byte) 11;
    public static final byte KIND_12 = (byte) 12;
    public static final byte KIND_13 = (byte) 13;
    // Per-kind draw offsets used when isEnemy is set: [0] x offset, [2] y offset, [3] shadow width
    byte[][] enemyDrawOffsets = {
        {24, 10, 0, 30}, 
        {50, -30, 0, 25}, 
        {10, 20, 0, 30}, 
        {14, 18, 0, 30}, 
        {15, 13, 0, 30}, 
        {25, 25, 0, 30}, 
        {10, 22, 0, 22}, 
        {25, 28, 0, 36}, 
        {17, 26, 0, 34}, 
        {13, 23, 0, 26}, 
        {20, 20, 0, 20}, 
        {21, 20, 0, 40}, 
        {19, 18, 0, 40}, 
        {15, 20, 0, 32}, 
        {17, 16, 0, 33}, 
        {13, 20, 0, 28}, 
        {19, 10, 0, 22}, 
        {10, 16, 0, 22}, 
        {16, 25, 0, 25}, 
        {10, 14, 0, 18}, 
        {17, 26, 0, 34}, 
        {16, 27, -2, 0}
    };

    /**
     * Stores only the game reference. Until loadHero or loadEnemy runs, the stats are zero, level
     * is 1, equipRows is five all-zero rows and status is null.
     */
    public Fighter(GameMain game)
    {
        this.game = game;
    }

    /**
     * Returns level minus game.averageLevel(), clamped to the range -5..5. For example,
     * level 12 against 4 gives 5, and level 3 against 6 gives -3. Equal levels give 0.
     */
    short clampLevelDelta()
    {
        short referenceLevel;
        // averageLevel is read once into a local, so the difference and both clamps use the same
        // reference value.
        referenceLevel = game.averageLevel();
        if (Math.abs(level - referenceLevel) > 0) {
            if (level - referenceLevel > 0)
                return (short) Math.min(level - referenceLevel, 5);
            else
                return (short) Math.max(level - referenceLevel, -5);
        }
        return 0;
    }

    public void loadHero(byte index)
    {
        // slot is assigned before the range check. An index outside 0..2 still overwrites slot but
        // changes no other field.
        slot = index;
        if (slot >= 0 && slot < 3) {
            name = FighterData.heroNames[slot];
            kind = (byte) slot;
            // The sprite name is "r" followed by kind. For example, kind 2 looks up "r2" and reads
            // "/data/r2_c.bin" and "/data/r2_f.bin" on the next lines.
            spriteId = GameMain.findSpriteIndex(new StringBuffer().append("r").append(kind).toString());
            // The cast through byte keeps only the low eight bits of the table value, so the
            // stored level always falls in -128..127.
            level = (short) (byte) FighterData.heroBaseStats[slot][0];
            // This runs before equipRows is replaced below, so the bonuses come from whatever equipRows
            // holds at this point. A new Fighter's rows are all zero. hp and mp are set again
            // after the switch.
            recalculateStats();
            clipData = game.readClipData(new StringBuffer().append("/data/r").append(kind).append("_c.bin").toString());
            frameData = game.readFrameData(new StringBuffer().append("/data/r").append(kind).append("_f.bin").toString());
            // Each slot writes its own range of game-wide attribute entries: 45 to 47, 48 to 51,
            // or 52 to 55. statKind is the stat index sumSocketBonus compares against, and statValue is
            // the multiplier. Entries with statValue 0 add nothing.
            switch (index) {
                case 0:
                    // Slot 0 gets the single skill id 0. Slots 1 and 2 below get three ids each.
                    skillIds = new byte[] {
                        (byte) 0
                    };
                    // These writes change shared entries in game.items, not this Fighter. Loading
                    // a hero into a slot therefore resets that slot's attribute entries for every
                    // fighter whose sockets refer to ids 45 to 55.
                    game.items[45].statKind = (byte) 1;
                    game.items[45].statValue = (byte) 0;
                    game.items[46].statKind = (byte) 5;
                    game.items[46].statValue = (byte) 0;
                    game.items[47].statKind = (byte) 8;
                    game.items[47].statValue = (byte) 0;
                    // The fresh all-zero rows drop any equipment the Fighter held. Equipment
                    // bonuses stay zero until the rows are filled and recalculateStats runs again.
                    equipRows = new byte[5][12];
                    break;
                case 1:
                    skillIds = new byte[] {
                        (byte) 15, (byte) 16, (byte) 20
                    };
                    game.items[48].statKind = (byte) 16;
                    game.items[48].statValue = (byte) 1;
                    game.items[49].statKind = (byte) 20;
                    game.items[49].statValue = (byte) 1;
                    game.items[50].statKind = (byte) 24;
                    game.items[50].statValue = (byte) 0;
                    game.items[51].statKind = (byte) 27;
                    game.items[51].statValue = (byte) 0;
                    equipRows = new byte[5][12];
                    break;
                case 2:
                    skillIds = new byte[] {
                        (byte) 31, (byte) 32, (byte) 36
                    };
                    game.items[52].statKind = (byte) 32;
                    game.items[52].statValue = (byte) 1;
                    game.items[53].statKind = (byte) 36;
                    game.items[53].statValue = (byte) 1;
                    game.items[54].statKind = (byte) 40;
                    game.items[54].statValue = (byte) 0;
                    game.items[55].statKind = (byte) 43;
                    game.items[55].statValue = (byte) 0;
                    equipRows = new byte[5][12];
                    break;
                // index has already been limited to 0..2 by the enclosing check, so this branch is
                // never taken.
                default:
                    break;
            }
            // The fighter starts with full hp and mp and no experience.
            hp = maxHp;
            mp = maxMp;
            experience = 0;
        } else {
            // On a bad index only the message and the index are printed. The early write to slot
            // above has already happened.
            System.out.println(new StringBuffer().append("找不到战斗人物：： ").append(index).toString());
        }
    }

    public void loadEnemy(byte id)
    {
        // id indexes enemyNames, enemyStats, enemyMaxHp, enemySkillLists and the list in
        // markWealthGod. Any id outside 0..65 prints a message and leaves every field unchanged.
        if (id >= 0 && id < 66) {
            // Both are cleared first. skillIds stays null unless FighterData.enemySkillLists has an entry for
            // this id, and a null equipRows makes sumStatBonus return 0.
            skillIds = null;
            equipRows = null;
            name = FighterData.enemyNames[id];
            // kind picks the asset names below, and later the enemyDrawOffsets row. For flipped
            // fighters render and advanceFrame both index that row by kind.
            kind = (byte) FighterData.enemyStats[id][0];
            // Kinds 1, 10 and 20 use fixed asset names. Kind 21 loads only a sprite, so
            // clipData and frameData keep whatever this Fighter held before.
            if (kind == 1) {
                spriteId = GameMain.findSpriteIndex("s30");
                clipData = game.readClipData("/data/s30_c.bin");
                frameData = game.readFrameData("/data/s30_f.bin");
            } else if (kind == 10) {
                spriteId = GameMain.findSpriteIndex("s22");
                clipData = game.readClipData("/data/s22_c.bin");
                frameData = game.readFrameData("/data/s22_f.bin");
            } else if (kind == 21) {
                spriteId = GameMain.findSpriteIndex("s26");
            } else if (kind == 20) {
                spriteId = GameMain.findSpriteIndex("f8");
                clipData = game.readClipData("/data/f8_c.bin");
                frameData = game.readFrameData("/data/f8_f.bin");
            } else {
                // Every other kind uses "f" plus the kind. For example, kind 5 looks up sprite
                // "f5" and reads "/data/f5_c.bin" and "/data/f5_f.bin".
                spriteId = GameMain.findSpriteIndex(new StringBuffer().append("f").append(kind).toString());
                clipData = game.readClipData(new StringBuffer().append("/data/f").append(kind).append("_c.bin").toString());
                frameData = game.readFrameData(new StringBuffer().append("/data/f").append(kind).append("_f.bin").toString());
            }
            // The level is used as it stands. loadEnemy does not apply the growth formula of
            // applyStats to enemies.
            level = (short) FighterData.enemyStats[id][1];
            // maxHp comes from FighterData.enemyMaxHp, not from the per-id stat row used below.
            maxHp = FighterData.enemyMaxHp[id];
            // Columns 2 to 7 of the stat row map to attack, initiative, thornRate, comboRate,
            // aiType and dropMaterial. loadEnemy does not set defense, counterRate, lifeStealRate,
            // maxMp or mp, so they keep their earlier values, which are zero on a new Fighter.
            attack = (short) FighterData.enemyStats[id][2];
            initiative = (byte) FighterData.enemyStats[id][3];
            thornRate = (short) FighterData.enemyStats[id][4];
            comboRate = (short) FighterData.enemyStats[id][5];
            aiType = (byte) FighterData.enemyStats[id][6];
            dropMaterial = (byte) FighterData.enemyStats[id][7];
            if (FighterData.enemySkillLists[id] != null) {
                // The entries are copied into a new array, so later writes to skillIds do not
                // change FighterData.enemySkillLists.
                skillIds = new byte[FighterData.enemySkillLists[id].length];
                for (int i = 0; i < skillIds.length; i++)
                    skillIds[i] = FighterData.enemySkillLists[id][i];
            }
            // For example, level 15 gives an experience of 30.
            experience = level * 2;
            // Integer division rounds down. For example, maxHp 1000 gives 14 and any maxHp below
            // 70 gives 0.
            goldDrop = maxHp / 70;
            critRate = (short) 640;
            dodgeRate = (short) 640;
            // The fighter starts idle at a random frame; setState zeroes frameIndex, so it goes first.
            setState((byte) 0);
            // This value is used directly as the starting index into the ten-entry idle sequence
            // on the next updateEnemy tick.
            frameIndex = GameMain.randomUpTo(7);
            isDead = false;
            canDrop = true;
            // A fresh array clears every status row, so no aura or suppressed shadow carries over
            // from an earlier use of this Fighter.
            status = new short[9][2];
            // hp starts at the table maximum. mp is left as it was.
            hp = maxHp;
            // Only ids in markWealthGod's list turn on the extra overlay drawn in render.
            markWealthGod(id);
        } else {
            System.out.println(new StringBuffer().append("找不到战斗人物：： ").append(id).toString());
        }
    }

    /**
     * base[0] is the level and is read by loadHero, not here. The first four stats grow linearly.
     * For example, base[1] 100, growth[0] 12 and level 5 give maxHp 100 + 12 × 4 = 148.
     */
    void applyStats(short[] base, int[] growth)
    {
        maxHp = base[1] + growth[0] * (level - 1);
        maxMp = base[2] + growth[1] * (level - 1);
        attack = (short) (base[3] + growth[2] * (level - 1));
        defense = (short) (base[4] + growth[3] * (level - 1));
        // Indices 5 to 11 are copied flat and do not grow with level. initiative keeps only the
        // low byte of base[5].
        initiative = (byte) base[5];
        critRate = (short) base[6];
        dodgeRate = (short) base[7];
        counterRate = (short) base[8];
        thornRate = (short) base[9];
        comboRate = (short) base[10];
        lifeStealRate = (short) base[11];
        // The three bonus fields are reset to zero here so that recalculateStats can add equipment
        // bonuses onto a clean base.
        statusRate = 0;
        poisonResist = 0;
        stunResist = 0;
    }

    public void recalculateStats()
    {
        // Only the hero tables are read, indexed by slot. On a Fighter built by loadEnemy, slot
        // keeps whatever it held, and its table stats are replaced with that hero row plus no
        // equipment, because equipRows is null.
        applyStats(FighterData.heroBaseStats[slot], FighterData.growth[slot]);
        // Stat index order: 1 maxHp, 2 maxMp, 3 attack, 4 defense, 5 dodgeRate, 6 counterRate, 7 comboRate,
        // 8 critRate, 9 thornRate, 10 lifeStealRate, 11 to 13 the three bonus fields. Index 5 goes to
        // dodgeRate and 8 to critRate, the reverse of their order in applyStats.
        maxHp += sumStatBonus((byte) 1);
        maxMp += sumStatBonus((byte) 2);
        attack += sumStatBonus((byte) 3);
        defense += sumStatBonus((byte) 4);
        dodgeRate += sumStatBonus((byte) 5);
        counterRate += sumStatBonus((byte) 6);
        comboRate += sumStatBonus((byte) 7);
        critRate += sumStatBonus((byte) 8);
        thornRate += sumStatBonus((byte) 9);
        lifeStealRate += sumStatBonus((byte) 10);
        statusRate += sumStatBonus((byte) 11);
        poisonResist += sumStatBonus((byte) 12);
        stunResist += sumStatBonus((byte) 13);
        // Current values are only lowered to fit the new maximum, never raised. For example, hp
        // 200 with a new maxHp of 150 becomes 150, and hp 50 stays 50.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        // expToNext is refreshed from the current level each time stats are recalculated.
        expToNext = game.expForLevel(level);
    }

    short sumStatBonus(byte statIndex)
    {
        short total = 0;
        // Fighters built by loadEnemy have equipRows set to null, so they get no equipment bonus. The
        // null check must come before sumSocketBonus, which indexes equipRows without checking.
        if (equipRows == null) return 0;

        // A row counts when byte 0 is non-zero. Byte 2 is the index into GameMain.equipments, and
        // bytes 3, 4 and 5 are per-item amounts added to atkBonus, critBonus and dodgeBonus. A
        // byte id of 128 or more reads as negative and cannot index the array.
        for (int i = 0; i < equipRows.length; i++) {
            if (equipRows[i][0] != 0) {
                byte itemId = equipRows[i][2];
                byte rolledAtk = equipRows[i][3];
                byte rolledCrit = equipRows[i][4];
                byte rolledDodge = equipRows[i][5];
                // The item kind decides which item field feeds which stat. For example, a kind-3
                // item with atkBonus 10 and a rolled value of 2 adds 12 to stat 4 (defense) and
                // nothing from the item to stat 3.
                byte itemKind = GameMain.equipments[itemId].kind;
                // Only stats 1 to 5 and 8 take values from the item itself, depending on its kind.
                // Stats 6, 7 and 9 to 13 come only from attribute pairs. Every stat adds
                // sumSocketBonus for the row.
                switch (statIndex) {
                    // Stat 1 (maxHp) takes critBonus plus rolledCrit from kinds 4, 5, 6 and 9. Any
                    // other kind adds only its socket bonus.
                    case 1:
                        switch (itemKind) {
                            case 4:
                            case 5:
                            case 6:
                                total += GameMain.equipments[itemId].critBonus + rolledCrit;
                                break;

                            case 7:
                            case 8:
                            default:
                                break;

                            // Java matches switch labels by value, so kind 9 reaches this branch
                            // even though it is listed after default.
                            case 9:
                                total += GameMain.equipments[itemId].critBonus + rolledCrit;
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 1);
                        break;

                    // Stat 2 (maxMp) takes dodgeBonus plus rolledDodge from kinds 3 and 8, and
                    // critBonus plus rolledCrit from kind 7.
                    case 2:
                        switch (itemKind) {
                            case 3:
                            case 8:
                                total += GameMain.equipments[itemId].dodgeBonus + rolledDodge;
                                break;

                            case 7:
                                total += GameMain.equipments[itemId].critBonus + rolledCrit;
                                break;

                            case 4:
                            case 5:
                            case 6:
                            default:
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 2);
                        break;

                    // Stat 3 (attack) takes atkBonus plus rolledAtk from kinds 0, 1, 2 and 7.
                    case 3:
                        switch (itemKind) {
                            case 0:
                            case 1:
                            case 2:
                            case 7:
                                total += GameMain.equipments[itemId].atkBonus + rolledAtk;
                                break;

                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            default:
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 3);
                        break;

                    // Stat 4 (defense) also takes atkBonus plus rolledAtk, but from kinds 3, 4, 5
                    // and 8.
                    case 4:
                        switch (itemKind) {
                            case 3:
                            case 4:
                            case 5:
                            case 8:
                                total += GameMain.equipments[itemId].atkBonus + rolledAtk;
                                break;

                            default:
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 4);
                        break;

                    // Stat 5 (dodgeRate) takes dodgeBonus plus rolledDodge from kinds 0, 1 and 2.
                    // Kinds 6 and 9, listed after default, take atkBonus plus rolledAtk.
                    case 5:
                        switch (itemKind) {
                            case 0:
                            case 1:
                            case 2:
                                total += GameMain.equipments[itemId].dodgeBonus + rolledDodge;
                                break;

                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            default:
                                break;

                            case 6:
                            case 9:
                                total += GameMain.equipments[itemId].atkBonus + rolledAtk;
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 5);
                        break;

                    case 6:
                        total += sumSocketBonus(i, (byte) 6);
                        break;

                    case 7:
                        total += sumSocketBonus(i, (byte) 7);
                        break;

                    // Stat 8 (critRate) takes critBonus plus rolledCrit from kinds 0, 1 and 2.
                    case 8:
                        switch (itemKind) {
                            case 0:
                            case 1:
                            case 2:
                                total += GameMain.equipments[itemId].critBonus + rolledCrit;
                                break;

                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            default:
                                break;
                        }
                        total += sumSocketBonus(i, (byte) 8);
                        break;

                    case 9:
                        total += sumSocketBonus(i, (byte) 9);
                        break;

                    case 10:
                        total += sumSocketBonus(i, (byte) 10);
                        break;

                    case 11:
                        total += sumSocketBonus(i, (byte) 11);
                        break;

                    case 12:
                        total += sumSocketBonus(i, (byte) 12);
                        break;

                    case 13:
                        total += sumSocketBonus(i, (byte) 13);
                        break;
                    
                    default:
                        break;
                }
            }
        }

        // total is a short, and each += narrows silently, so very large sums wrap.
        return total;
    }

    // Entries from index 6 on are (attribute id, amount) pairs
    short sumSocketBonus(int slotIndex, byte statIndex)
    {
        short total = 0;
        // A 12-byte row holds three pairs, at bytes 6 and 7, 8 and 9, and 10 and 11. The loop
        // reads entry + 1, so the row length must stay even.
        for (int entry = 6; entry < equipRows[slotIndex].length; entry += 2) {
            // Attribute id 0 marks an empty pair, and negative ids are skipped as well. An entry
            // counts only when that item's statKind equals the requested stat index. It adds
            // statValue × amount: for example, statValue 2 and amount 3 add 6.
            if (equipRows[slotIndex][entry] > 0 && game.items[equipRows[slotIndex][entry]].statKind == statIndex) {
                // The amount is a signed byte, so an amount above 127 reads as negative and
                // subtracts. The attribute id indexes game.items, which loadHero fills for ids 45
                // to 55.
                total += (short) (game.items[equipRows[slotIndex][entry]].statValue * equipRows[slotIndex][entry + 1]);
            }
        }

        return total;
    }

    public void render()
    {
        // A sprite id of -1 draws nothing at all, not even auras, the shadow or the overlay.
        if (spriteId == -1) {
            return;
        }
        // Once an isEnemy fighter in state 4 reaches its last frame, it is no longer drawn. The
        // death sequences in updateHero are one frame long, so that happens at once. The one in
        // updateEnemy stays visible until index 12.
        if (isEnemy && state == 4 && frameIndex >= frameSeq.length - 1) {
            return;
        }
        // Auras are queued at depth posY + 31, one more than the body's starting depth. They are
        // spawned before the body is drawn. playAuras reads status, so status must be non-null
        // here while hp is positive.
        playAuras();
        // For example, posY 100 gives a body depth of 130, or 125 for a flipped fighter that also
        // gets a shadow.
        int depth = posY + 30;
        if (isEnemy) {
            // An isEnemy fighter gets a shadow only while buff row 8 is inactive. The shadow width
            // is enemyDrawOffsets[kind][3], for example 22 for kind 6, and body depth drops by 5. While
            // row 8 is active there is no shadow and depth is unchanged.
            if (status[8][0] == 0) {
                depth -= 5;
                game.drawEllipse(posX, posY, enemyDrawOffsets[kind][3], 8, 4540004, 30);
            }
        } else {
            // Unflipped fighters always get a 28-wide shadow, whatever their status rows hold.
            game.drawEllipse(posX, posY, 28, 8, 4540004, 30);
        }

        if (spriteId == 227) {
            // Sprite 227 is drawn as one whole image at drawX/drawY. frameData, clipData and
            // frameId are not used for it.
            ResourceGraphics.queueImage(spriteId, drawX, drawY, 36, (byte) 0, depth);
        } else if (kind == 10) {
            // Kind 10 bobs by one pixel: blinkTick % 10 < 5 gives 0 for five ticks, then 1 for
            // five ticks.
            ResourceGraphics.drawFrameBytes(spriteId, frameData, clipData, drawX, drawY + (Player2.blinkTick % 10 < 5 ? 0 : 1), 0, true, depth);
        } else if (spriteId == 229) {
            // This sprite ignores frameId. It shows frame 0 when blinkTick % 4 == 1 and frame 1
            // on the other three ticks, offset 15 to the right.
            ResourceGraphics.drawFrameBytes(spriteId, frameData, clipData, drawX + 15, drawY, Player2.blinkTick % 4 == 1 ? 0 : 1, true, depth);
        } else {
            // The mirroring flag passed here is true only for sprite id 232, regardless of
            // isEnemy.
            ResourceGraphics.drawFrameBytes(spriteId, frameData, clipData, drawX, drawY, frameId, spriteId == 232, depth);
        }
        // The overlay is placed from posX/posY rather than drawX/drawY, with a fixed depth of 30,
        // for sprite 203 as well as for any fighter marked by markWealthGod.
        if (spriteId == 203 || isWealthGod) {
            // blinkTick % 6 / 2 gives 0, 0, 1, 1, 2, 2, so the overlay cycles through source
            // rows at y 0, 21 and 42, each shown for two ticks.
            ResourceGraphics.queueImageRegion(199, posX - 22, posY + 8, 0, 21 * (Player2.blinkTick % 6 / 2), 48, 21, 36, (byte) 0, 30);
        }
    }

    void markWealthGod(int id)
    {
        // Eighteen enemy ids mark the fighter. For every other id the flag is left as it was.
        byte[] ids = {
            (byte) 7, (byte) 14, (byte) 18, (byte) 29, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56, 
            (byte) 57, (byte) 58, (byte) 59, (byte) 60, (byte) 61, (byte) 62, (byte) 63, (byte) 65
        };
        for (int i = 0; i < ids.length; i++) {
            if (id == ids[i])
                isWealthGod = true;
        }
    }

    void playAuras()
    {
        // A fighter with hp at or below zero gets no aura effects, but render still draws its body
        // and shadow.
        if (hp <= 0) return;

        // Row 2 spawns effect 34 every 15th tick, flipped for isEnemy fighters. Each active row
        // acts on its own, so several auras can appear on the same tick.
        if (status[2][0] != 0 && Player2.blinkTick % 15 == 0) {
            EffectManager.addEffect(posX, posY, 34, isEnemy ? 1 : 0, posY + 31);
        }
        // Row 4 spawns effect 36 unflipped every 6th tick.
        if (status[4][0] != 0 && Player2.blinkTick % 6 == 0) {
            EffectManager.addEffect(posX, posY, 36, 0, posY + 31);
        }
        if (status[6][0] != 0) {

            // Buff row 6 is drawn directly every tick rather than spawned. Its source x cycles 0,
            // 40, 80 with blinkTick % 3, and unflipped it sits 45 pixels left of posX.
            ResourceGraphics.queueImageRegion(94, isEnemy ? posX : posX - 45, posY, Player2.blinkTick % 3 * 40, 0, 40, 83, 36, isEnemy ? (byte) 1 : (byte) 0, posY + 31);
        }
        // Rows 5 and 3 spawn the same effect 37, 15 pixels above posY, every 8th tick. When both
        // rows are active, two copies appear on the same tick.
        if (status[5][0] != 0 && Player2.blinkTick % 8 == 0) {
            EffectManager.addEffect(posX, posY - 15, 37, 0, posY + 31);

        }
        if (status[3][0] != 0 && Player2.blinkTick % 8 == 0) {
            EffectManager.addEffect(posX, posY - 15, 37, 0, posY + 31);
        }
    }

    /**
     * Each state branch calls this once per tick, after setting frameSeq and offsets and before
     * incrementing frameIndex. The step applied is therefore the one stored for the frame being
     * shown.
     */
    void advanceFrame()
    {
        // frameIndex must lie within frameSeq. Only updateHero's death state calls this without
        // ever incrementing frameIndex, so it relies on setState having zeroed it.
        frameId = frameSeq[frameIndex];
        // The x offset is negated when isEnemy is set, so one offsets table serves both facing
        // directions. For example, an offset of 5 moves an isEnemy fighter 5 to the left. y offsets
        // are never mirrored.
        posX += (offsets == null ? 0 : offsets[0][frameIndex] * (isEnemy ? -1 : 1));
        // A y offset of 5 moves the fighter 5 down in both facing directions.
        posY += offsets == null ? (short) 0 : offsets[1][frameIndex];
        if (!isEnemy) {
            // Unflipped fighters take their draw origin from FighterData.adjustData for this kind and
            // frame, so both kind and frameId must index into that table.
            drawX = posX - FighterData.adjustData[kind][frameId][isEnemy ? 1 : 0];
            // In this branch isEnemy is false, so the x origin reads column 0 of adjustData and
            // the y origin reads column 3.
            drawY = posY + FighterData.adjustData[kind][frameId][3];
        } else {
            // Flipped fighters use the fixed per-kind enemyDrawOffsets row, so their draw origin does
            // not change with frameId. kind must be below 22, the number of rows.
            drawX = posX - enemyDrawOffsets[kind][isEnemy ? 0 : 1];
            // In this branch isEnemy is true, so the x origin reads column 0 of the row and the y
            // origin column 2. For example, kind 6 draws at posX - 10 and posY - 0.
            drawY = posY - enemyDrawOffsets[kind][2];
        }

    }

    public void updateHero()
    {
        actionDone = false;
        // The state switch happens before the animation switch, so the death sequence starts on
        // the same tick hp is found at zero. A negative hp is stored as 0. The `state != 4` test
        // keeps setState from restarting the death frame every tick.
        if (hp <= 0 && state != 4) {
            setState((byte) 4);
            hp = 0;
        }
        // Only kinds 0 to 3 have animations. A fighter of any other kind runs no advanceFrame, so
        // its position, drawX/drawY and frameId stay frozen.
        switch (kind) {
            case 0:
                switch (state) {
                    // Idle loop of ten ticks: frame 0 for five ticks, then frame 1 for five,
                    // wrapping to index 0.
                    case 0:
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                     // States 1 and 12 share one eight-tick sequence. State 1 wraps to index 1.
                     // State 12 holds the last index, so finishAction runs again on every
                     // following tick until another state is set.
                     case 12:
                     case 1: 
                        frameSeq = new byte[] {
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3
                        };
                        offsets = null;
                        advanceFrame();
                        if (frameIndex == 0) {
                        }
                        if (++frameIndex >= frameSeq.length) {
                            if (state == 12) {
                                frameIndex = frameSeq.length - 1;
                                game.finishAction();
                            } else {
                                frameIndex = 1;
                            }
                        }
                        break;

                    // Hit recoil of seven ticks. The x steps 0, 5, -2, 4, 0, -5, -2 add up to 0.
                    // It ends in state 4 when hp is at or below zero and in state 0 otherwise.
                    case 2: 
                        frameSeq = new byte[] {
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0
                        };
                        offsets = new short[][] {
                            {0, 5, -2, 4, 0, -5, -2}, 
                            {0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            if (hp <= 0) {
                                setState((byte) 4);
                            } else {
                                setState((byte) 0);
                            }
                            // Snapping to the target drops any drift from the offsets. Callers
                            // must set homeX/homeY before entering this state.
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // Shake loop of four ticks with x steps 2, 0, -2, 0. This branch never leaves
                    // state 3 on its own.
                    case 3: 
                        frameSeq = new byte[] {
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10
                        };
                        offsets = new short[][] {
                            {2, 0, -2, 0}, 
                            {0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }

                        break;

                    // The single death frame. frameIndex is never incremented here, so it stays at
                    // the 0 set by setState and the same frame shows every tick.
                    case 4:
                        frameSeq = new byte[] {
                            (byte) 11
                        };
                        offsets = null;
                        advanceFrame();
                        break;

                    // A twelve-tick sequence without movement. Once it ends it holds the last
                    // frame, and finishAction and setAnchor run on that tick and on every later
                    // tick spent in this state.
                    case 5: 
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6
                        };
                        offsets = null;
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }

                        break;

                    // A four-tick return with no offsets, so the fighter jumps to home on the last
                    // tick. setState runs before finishAction, so the callback already sees state
                    // 0.
                    case 6: {
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1
                        };
                        short distanceX = (short) Math.abs((int) homeX - (int) anchorX);
                        short distanceY = (short) ((int) homeY - (int) anchorY);
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            posX = homeX;
                            posY = homeY;
                            setState((byte) 0);
                            game.finishAction();
                        }

                        break;
                    }

                    // Fourteen ticks: x steps 23, 2 and 1 at indices 4 to 6 move the fighter 26
                    // pixels forward, and -23, -2 and -1 at indices 10 to 12 bring it back. It
                    // ends at home in state 0.
                    case 7: 
                        frameSeq = new byte[] {
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // 29 ticks. The y steps -23, -18, -8 and -3 lift the fighter 52 pixels, and 3,
                    // 8, 18 and 23 at the end bring it back down. finishAction is tested before
                    // advanceFrame, so it fires once, on the tick that shows index 3.
                    case 8: {
                        frameSeq = new byte[] {
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 0
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {-23, -18, -8, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 3, 8, 18, 23, 0}
                        };
                        if (frameIndex == 3) {
                            game.finishAction();
                        }
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            // Holding at index 28 applies its zero offsets on each later tick,
                            // while setAnchor records the final position every time.
                            frameIndex = frameSeq.length - 1;
                            setAnchor(posX, posY);
                        }
                        break;
                    }

                    case 9: {
                        frameSeq = new byte[] {
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        // The x offsets add up to -39 over frames 4 to 12: 39 pixels back, or
                        // forward when isEnemy is set.
                        offsets = new short[][] {
                            {0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        // Vertical lift applied to the drawn sprite per frame
                        byte[] lift = {
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -38, (byte) -48, (byte) -51, (byte) -53, (byte) -53, (byte) -51, 
                            (byte) -48, (byte) -38, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
                        };
                        advanceFrame();
                        drawY += lift[frameIndex];
                        // frameIndex is never negative here, so the screen shakes on every tick of
                        // this state.
                        if (frameIndex >= 0) {
                            game.shakeAt(0, 20);
                        }
                        // frameIndex 14 is the tick that switches the static effectMode to 8.
                        // It is written on every pass through frame 14.
                        if (frameIndex == 14) {
                            effectMode = 8;
                        }
                        // The lift table has one entry per frame, indexed by the same frameIndex
                        // before the increment. The lift changes only drawY, so posY, the shadow
                        // and the depth stay on the ground.
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }
                        break;
                    }

                    // Fourteen ticks with a single 23-pixel step at index 4 and no step back. The
                    // snap to home at the end removes it.
                    case 13: 
                        frameSeq = new byte[] {
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;
                        
                    default:
                        break;
                }
                break;

            case 1: 
                switch (state) {
                    case 0: 
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                    // A one-frame pose that stays at index 0 while the state lasts.
                    case 1:
                        frameSeq = new byte[] {
                            (byte) 4
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                        }
                        break;

                    // The same recoil steps as kind 0's state 2, showing frame 5 instead of 10.
                    case 2: 
                        frameSeq = new byte[] {
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 0, 
                            (byte) 0
                        };
                        offsets = new short[][] {
                            {0, 5, -2, 4, 0, -5, -2}, 
                            {0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            if (hp <= 0) {
                                setState((byte) 4);
                            } else {
                                setState((byte) 0);
                            }
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    case 3: 
                        frameSeq = new byte[] {
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5
                        };
                        offsets = new short[][] {
                            {2, 0, -2, 0}, 
                            {0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                    // The single death frame for kind 1, frame 6, shown with frameIndex held at 0.
                    case 4:
                        frameSeq = new byte[] {
                            (byte) 6
                        };
                        offsets = null;
                        advanceFrame();
                        break;

                    // An approach toward the anchor. anchorX/anchorY must already hold the target
                    // before this state starts, because the offsets are rebuilt from them on every
                    // tick. Moving home or the anchor partway through changes the steps still to
                    // come.
                    case 5: {
                        frameSeq = new byte[] {
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        // dx = |anchorX − homeX| and dy = anchorY − homeY. The x offsets total
                        // −(dx + 12): for dx 120, that is −20 then −112. The y offsets total
                        // exactly dy: for dy 30 they are 22, 5, 3, and for dy 5 they are −3, 5, 3.
                        offsets = new short[][] {
                            {-20, 0, (short) -(distanceX - 8), 0, 0, 0, 0, 0, 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : (int) (Math.abs(distanceY) - 8) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            // Holding the last frame calls finishAction and setAnchor on every
                            // later tick, so the anchor ends at the position where the approach
                            // stopped.
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }

                        break;
                    }

                    // The return trip. The x steps 20, 0, dx - 20 add up to dx. The y steps 3, 5,
                    // |dy| - 16, 5, 3 add up to |dy| with the sign of dy. For example, dy 10 gives
                    // 3, 5, -6, 5, 3. It still snaps to home at the end.
                    case 6: {
                        frameSeq = new byte[] {
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0
                        };
                        short distanceX = (short) Math.abs((int) homeX - (int) anchorX);
                        short distanceY = (short) ((int) homeY - (int) anchorY);

                        offsets = new short[][] {
                            {20, 0, (short) (distanceX - 20), 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : (Math.abs(distanceY) - 16) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1))}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            posX = homeX;
                            posY = homeY;
                            setState((byte) 0);
                            game.finishAction();
                        }
                        break;
                    }

                    // The same forward-and-back 26-pixel move as kind 0's state 7, held on frame
                    // 7.
                    case 7: 
                        frameSeq = new byte[] {
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // An approach with the same first three steps as state 5, stretched to 18
                    // ticks. finishAction is tested before advanceFrame, so it fires once, on the
                    // tick that shows index 2, while the fighter is still closing in.
                    case 8: {
                        frameSeq = new byte[] {
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {-20, 0, (short) -(distanceX - 8), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : (int) (Math.abs(distanceY) - 8) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        if (frameIndex == 2) {
                            game.finishAction();
                        }
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            setAnchor(posX, posY);
                        }
                        break;
                    }

                    // A 48-tick sequence. The x steps -(dx - 8), -5 and -3 add up to exactly -dx,
                    // so the fighter lands on anchorX. For example, dx 100 gives -92, -5 and -3.
                    // The y steps add up to dy.
                    case 9: {
                        frameSeq = new byte[] {
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {(short) -(distanceX - 8), -5, -3, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : (int) (Math.abs(distanceY) - 8) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();

                        // From index 4 on, every tick shakes the screen and advances the streak
                        // effects. The nine addStreak calls below fire at fixed indices between 25
                        // and 38.
                        if (frameIndex >= 4) {
                            game.shakeAt(0, 20);
                            game.updateStreakEffects();
                        }

                        if (frameIndex == 25) game.addStreak(150, 220, 20, 190, 0);
                        if (frameIndex == 26) game.addStreak(21, 135, 140, 135, 1);
                        if (frameIndex == 29) game.addStreak(30, 190, 120, 130, 1);
                        if (frameIndex == 29) game.addStreak(145, 130, 0, 180, 0);
                        if (frameIndex == 30) game.addStreak(120, 170, 16, 200, 0);
                        if (frameIndex == 31) game.addStreak(16, 150, 145, 210, 1);
                        if (frameIndex == 38) game.addStreak(144, 130, 10, 170, 0);
                        if (frameIndex == 38) game.addStreak(110, 170, 10, 170, 0);
                        if (frameIndex == 38) game.addStreak(144, 210, 10, 170, 0);

                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }

                        break;
                    }

                    // Eight ticks that call finishAction before clamping. Holding the last index
                    // repeats the callback on every later tick in this state.
                    case 12: 
                        frameSeq = new byte[] {
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4
                        };
                        offsets = null;
                        advanceFrame();
                        if (frameIndex == 0) {
                        }
                        if (++frameIndex >= frameSeq.length) {
                            game.finishAction();
                            frameIndex = frameSeq.length - 1;
                        }
                        break;

                    // frameSeq has 13 entries while each offsets row has 14, so the last offset is
                    // never read. The 23-pixel step at index 4 is undone by the snap to home.
                    case 13: 
                        frameSeq = new byte[] {
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (state) {
                    case 0:
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                    // On the first pass it plays indices 0 to 7. It then wraps to index 4, so
                    // later loops repeat only frames 6, 5, 5 and 6.
                    case 1: 
                        frameSeq = new byte[] {
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 4;
                        }
                        break;

                    // The same recoil steps as the other heroes, on frame 8.
                    case 2: 
                        frameSeq = new byte[] {
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0
                        };
                        offsets = new short[][] {
                            {0, 5, -2, 4, 0, -5, -2}, 
                            {0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            if (hp <= 0) {
                                setState((byte) 4);
                            } else {
                                setState((byte) 0);
                            }
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    case 3: 
                        frameSeq = new byte[] {
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 8
                        };
                        offsets = new short[][] {
                            {2, 0, -2, 0}, 
                            {0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                    // The single death frame for kind 2, frame 9.
                    case 4:
                        frameSeq = new byte[] {
                            (byte) 9
                        };
                        offsets = null;
                        advanceFrame();
                        break;

                    // Fourteen ticks without movement. At the end it holds the last frame and
                    // calls finishAction each tick, but unlike kind 0's state 5 it never calls
                    // setAnchor.
                    case 5: 
                        frameSeq = new byte[] {
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6
                        };
                        offsets = null;
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                        }

                        break;

                    // Four ticks without offsets. This branch does not copy home into posX/posY
                    // before returning to state 0, so the fighter stays where earlier states left
                    // it.
                    case 6: 
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1
                        };
                        offsets = null;
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            game.finishAction();
                        }

                        break;

                    case 7: 
                        frameSeq = new byte[] {
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // The effect checks run before advanceFrame and compare the index shown on
                    // this tick. Slash effects update from index 7 on, the shake starts at index
                    // 25, and six slashes are added at indices 8, 10 and 11.
                    case 8: 
                        frameSeq = new byte[] {
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 4, 
                            (byte) 1
                        };
                        if (frameIndex == 0) {
                        }
                        if (frameIndex >= 7) {
                            game.updateSlashEffects();
                        }
                        if (frameIndex >= 25) {
                            game.shakeAt(0, 20);
                        }

                        if (frameIndex == 8) {
                            game.addSlashEffect(170, 160, 250, 200, 55, 170, 12, 0);
                            game.addSlashEffect(165, 124, 240, 96, 46, 140, 13, 0);
                            game.addSlashEffect(200, 110, 245, 60, 65, 110, 15, 0);
                        }
                        if (frameIndex == 10) {
                            game.addSlashEffect(175, 87, 236, 40, 60, 136, 15, 0);
                            game.addSlashEffect(216, 76, 240, 144, 84, 175, 16, 0);
                        }
                        if (frameIndex == 11) {
                            game.addSlashEffect(224, 124, 265, 96, 84, 128, 17, 0);
                        }

                        offsets = null;
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                        }
                        break;

                    // At the end frameIndex goes back to the second-to-last index. With eight
                    // entries it is set to 6, the next tick shows 6, and the tick after shows 7
                    // and wraps again, so finishAction runs every second tick while the state
                    // lasts.
                    case 12: 
                        frameSeq = new byte[] {
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2
                        };
                        offsets = null;
                        advanceFrame();
                        if (frameIndex == 0) {
                        }
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 2;
                            game.finishAction();
                        }

                        break;

                    // Another 23-pixel forward step at index 4, undone by the snap to home after
                    // fourteen ticks.
                    case 13: 
                        frameSeq = new byte[] {
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10, 
                            (byte) 10
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (state) {
                    // Idle loop of twelve ticks: frames 0 to 3, each for three ticks.
                    case 0: 
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 2, 
                            (byte) 3, 
                            (byte) 3, 
                            (byte) 3
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }
                        break;

                    // Fourteen ticks wrapping to index 0. State 12 therefore calls finishAction
                    // once per full loop instead of holding.
                    case 12:
                    case 1: 
                        frameSeq = new byte[] {
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 8, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 10, 
                            (byte) 10
                        };
                        offsets = null;
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;

                            if (state == 12) {
                                game.finishAction();
                            }
                            // While sceneMode is 7, actionCounter is reset to 0 at the end
                            // of each loop, for both state 1 and state 12.
                            if (sceneMode == 7) actionCounter = (byte) 0;


                        }
                        break;

                    // The same recoil steps as the other kinds, showing frames 13 to 15.
                    case 2: 
                        frameSeq = new byte[] {
                            (byte) 13, 
                            (byte) 13, 
                            (byte) 14, 
                            (byte) 14, 
                            (byte) 15, 
                            (byte) 15, 
                            (byte) 15
                        };
                        offsets = new short[][] {
                            {0, 5, -2, 4, 0, -5, -2}, 
                            {0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            if (hp <= 0) {
                                setState((byte) 4);
                            } else {
                                setState((byte) 0);
                            }
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // Six ticks. The x steps 2, 0, -2, 0, 0, 0 add up to 0, and the branch never
                    // leaves state 3 on its own.
                    case 3: 
                        frameSeq = new byte[] {
                            (byte) 13, 
                            (byte) 13, 
                            (byte) 14, 
                            (byte) 14, 
                            (byte) 15, 
                            (byte) 15
                        };
                        offsets = new short[][] {
                            {2, 0, -2, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = 0;
                        }

                        break;

                    // The single death frame for kind 3, frame 14.
                    case 4:
                        frameSeq = new byte[] {
                            (byte) 14
                        };
                        offsets = null;
                        advanceFrame();
                        break;

                    // frameSeq has 13 entries while each offsets row has 15, so the last two steps
                    // are never read. The x steps -(dx - 8), -5 and -3 add up to -dx. For example,
                    // dx 90 gives -82, -5 and -3, and the y steps add up to dy.
                    case 5: {
                        frameSeq = new byte[] {
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 9, 
                            (byte) 10
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {(short) -(distanceX - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : (int) (Math.abs(distanceY) - 8) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();

                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }

                        break;
                    }

                    // The x steps 3, 5, dx - 16, 5, 3 add up to dx, and the y steps add up to dy
                    // as in kind 1's return. The snap to home at the end removes any rounding left
                    // over.
                    case 6: {
                        frameSeq = new byte[] {
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 0, 
                            (byte) 1
                        };
                        short distanceX = (short) Math.abs((int) homeX - (int) anchorX);
                        short distanceY = (short) ((int) homeY - (int) anchorY);

                        offsets = new short[][] {
                            {3, 5, (short) (distanceX - 16), 5, 3}, 
                            {(short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : (Math.abs(distanceY) - 16) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1))}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            posX = homeX;
                            posY = homeY;
                            setState((byte) 0);
                            game.finishAction();
                        }
                        break;
                    }

                    // The same 26-pixel forward-and-back move as the other kinds, held on frame
                    // 11.
                    case 7: 
                        frameSeq = new byte[] {
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    // The same sequence and movement as state 5 in this branch, with finishAction
                    // and setAnchor only once the last frame is reached.
                    case 8: {
                        frameSeq = new byte[] {
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 4, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 5, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 9, 
                            (byte) 10
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {(short) -(distanceX - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {(short) (distanceY == 0 ? 0 : (int) (Math.abs(distanceY) - 8) * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 5 * (distanceY > 0 ? 1 : -1)), (short) (distanceY == 0 ? 0 : 3 * (distanceY > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }
                        break;
                    }

                    // The same sequence, offsets, lift, constant shake and effectMode write as
                    // kind 0's state 9.
                    case 9: {
                        frameSeq = new byte[] {
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 6, 
                            (byte) 7, 
                            (byte) 8, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 9, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1, 
                            (byte) 1
                        };
                        short distanceX = (short) Math.abs((int) anchorX - (int) homeX);
                        short distanceY = (short) ((int) anchorY - (int) homeY);
                        offsets = new short[][] {
                            {0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        // Vertical lift applied to the drawn sprite per frame
                        byte[] lift = {
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -38, (byte) -48, (byte) -51, (byte) -53, (byte) -53, (byte) -51, 
                            (byte) -48, (byte) -38, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
                        };
                        advanceFrame();
                        drawY += lift[frameIndex];
                        if (frameIndex >= 0) {
                            game.shakeAt(0, 20);
                        }
                        if (frameIndex == 14) {
                            effectMode = 8;
                        }
                        if (++frameIndex >= frameSeq.length) {
                            frameIndex = frameSeq.length - 1;
                            game.finishAction();
                            setAnchor(posX, posY);
                        }
                        break;
                    }

                    // A 23-pixel step at index 4 over fourteen ticks, then the snap to home and
                    // state 0.
                    case 13: 
                        frameSeq = new byte[] {
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 11, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12, 
                            (byte) 12
                        };
                        offsets = new short[][] {
                            {0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        advanceFrame();
                        if (++frameIndex >= frameSeq.length) {
                            setState((byte) 0);
                            posX = homeX;
                            posY = homeY;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every sequence except idle is a zero-filled array, so frameId stays 0 in those states and
     * only the array length matters, setting the tick count. advanceFrame still applies the
     * offsets and mirrors x for isEnemy fighters.
     */
    public void updateEnemy()
    {
        actionDone = false;
        // As in updateHero, the switch to state 4 comes first, so the death sequence starts on the
        // tick hp is found at zero.
        if (hp <= 0 && state != 4) {
            setState((byte) 4);
            hp = 0;
        }
        switch (state) {
            case 0: // 待机
                frameSeq = new byte[] {
                    (byte) 0, 
                    (byte) 0, 
                    (byte) 0, 
                    (byte) 0, 
                    (byte) 0, 
                    (byte) 1, 
                    (byte) 1, 
                    (byte) 1, 
                    (byte) 1, 
                    (byte) 1
                };
                offsets = null;
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    frameIndex = 0;
                }
                break;
            // An eight-tick loop on frame 0 with no movement.
            case 1:
                frameSeq = new byte[8];
                offsets = null;
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    frameIndex = 0;
                }
                break;
            // Recoil with x steps adding up to 0. Unlike the hero recoil, it always returns to
            // state 0, and a zero hp is caught by the death check at the top of the next tick.
            case 2:
                frameSeq = new byte[6];
                offsets = new short[][] {
                    {5, -2, 4, 0, -5, -2}, 
                    {0, 0, 0, 0, 0, 0}
                };
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    setState((byte) 0);
                    posX = homeX;
                    posY = homeY;
                }
                break;
            // Shake loop with steps of 4 pixels that add up to 0. This branch never leaves state 3
            // on its own.
            case 3:
                frameSeq = new byte[4];
                offsets = new short[][] {
                    {4, 0, -4, 0}, 
                    {0, 0, 0, 0}
                };
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    frameIndex = 0;
                }
                break;
            case 4: // 死
                frameSeq = new byte[13];
                // At index 3 the fighter jumps 200 pixels (mirrored when isEnemy is set) in one tick. The
                // x row has 14 entries for 13 frames. The hold at index 12 keeps the fighter
                // there.
                offsets = new short[][] {
                    {0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    frameIndex = frameSeq.length - 1;
                }
                // spawnEffect runs after the increment and fires on the tick that shows index 2,
                // when frameIndex has become 3. Both effects therefore appear at the position one
                // tick before the 200-pixel jump. While held at index 12, the index stays 12 after
                // the clamp, so they do not fire again.
                spawnEffect(3, posX, posY, 29, 0, posY + 30);
                spawnEffect(3, posX, posY - 21, 8, 0, posY + 30);
                break;
            // The x steps -15, -4, -3, -2 and -1 add up to -25, which becomes +25 for an isEnemy
            // fighter. At the end it holds and calls finishAction on every later tick, without
            // snapping to home.
            case 5:
                frameSeq = new byte[12];
                offsets = new short[][] {
                    {-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0}, 
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                advanceFrame();

                if (++frameIndex >= frameSeq.length) {
                    frameIndex = frameSeq.length - 1;
                    game.finishAction();
                }

                break;
            // The steps 20, 3 and 2 add up to 25, reversing state 5's move. The snap to home then
            // removes any remaining difference. setState runs before finishAction.
            case 6:
                frameSeq = new byte[4];
                offsets = new short[][] {
                    {20, 3, 2, 0}, 
                    {0, 0, 0, 0}
                };
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    setState((byte) 0);
                    posX = homeX;
                    posY = homeY;
                    game.finishAction();
                }
                break;
            // Nineteen ticks: 21 pixels forward at indices 4 to 6 and back at indices 15 to 17,
            // ending at home in state 0.
            case 7:
                frameSeq = new byte[19];
                offsets = new short[][] {
                    {0, 0, 0, 0, 18, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, -18, -2, -1, 0}, 
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                advanceFrame();
                if (++frameIndex >= frameSeq.length) {
                    setState((byte) 0);
                    posX = homeX;
                    posY = homeY;
                }
                break;

            // The same 25-pixel move as state 5 over thirteen ticks. It holds the last index and
            // calls finishAction on every later tick.
            case 12: 
                frameSeq = new byte[13];
                offsets = new short[][] {
                    {-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0}, 
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                advanceFrame();
                if (frameIndex == 5) {
                }
                if (++frameIndex >= frameSeq.length) {
                    frameIndex = frameSeq.length - 1;
                    game.finishAction();
                }
                break;

            default:
                break;
        }

    }

    public void setState(byte newState)
    {
        // frameIndex is always zeroed, even when newState equals the current state, so calling
        // this with the current state restarts its animation. previousState is overwritten on
        // every call.
        frameIndex = 0;
        previousState = state;
        state = newState;

    }

    /**
     * Fires only on the tick whose current frameIndex equals frame. Coordinates are shifted by the
     * camera origin (MapView.camX/camY), unlike the effects in playAuras, which use raw posX/posY.
     */
    void spawnEffect(int frame, int x, int y, int effectId, int flip, int depth)
    {
        // The test uses frameIndex as it stands at the moment of the call, so a caller that has
        // already incremented the index fires one tick earlier in the sequence than the frame
        // number suggests.
        if (frameIndex == frame) {
            EffectManager.addEffect(MapView.camX + x, MapView.camY + y, effectId, flip, depth);
        }
    }

    void setAnchor(int x, int y)
    {
        // Both coordinates are narrowed to short. The approach and return states read them back to
        // compute their distances to home.
        anchorX = (short) x;
        anchorY = (short) y;
    }
}
