/*
 * Keeps a list of active visual effects and, on each drawEffects call, both draws every effect and
 * moves it forward, removing effects that have finished. addEffect appends an effect at frame 0
 * with a zero timer. drawEffects looks up the effect's sprite, reads the current row of
 * FighterData.effectMotions and hands the image to ResourceGraphics. It then counts down the row's
 * duration and moves to the next row. Because drawing and advancing happen in the same call,
 * calling drawEffects twice in one frame plays effects twice as fast.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    /**
     * The constructor sets this static field, so the most recently constructed EffectManager
     * decides its value for all code that reads it.
     */
    static GameMain resources;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte STEP_0 = 0;
    public static final byte STEP_1 = 1;
    public static final byte STEP_2 = 2;
    public static final byte STEP_3 = 3;
    public static final byte STEP_4 = 4;
    public static final byte STEP_5 = 5;
    public static final byte STEP_6 = 6;
    public static final byte STEP_7 = 7;
    public static final byte STEP_8 = 8;
    public static final byte STEP_9 = 9;
    public static final byte STEP_10 = 10;
    public static final byte STEP_11 = 11;
    public static final byte STEP_12 = 12;
    public static final byte STEP_13 = 13;
    public static final byte STEP_14 = 14;
    public static final byte STEP_15 = 15;
    public static final byte STEP_16 = 16;
    public static final byte STEP_17 = 17;
    public static final byte STEP_18 = 18;
    public static final byte STEP_19 = 19;
    public static final byte STEP_20 = 20;
    public static final byte STEP_21 = 21;
    public static final byte STEP_22 = 22;
    public static final byte STEP_23 = 23;
    public static final byte STEP_24 = 24;
    public static final byte STEP_25 = 25;
    public static final byte STEP_26 = 26;
    public static final byte STEP_27 = 27;
    public static final byte STEP_28 = 28;
    public static final byte STEP_29 = 29;
    public static final byte STEP_30 = 30;
    public static final byte STEP_31 = 31;
    public static final byte STEP_32 = 32;
    public static final byte STEP_33 = 33;
    public static final byte STEP_34 = 34;
    public static final byte STEP_35 = 35;
    public static final byte STEP_36 = 36;
    public static final byte STEP_37 = 37;
    /**
     * Each element is an int[7] laid out as in the comment on addEffect; elements are removed from
     * here while drawEffects is iterating.
     */
    public static Vector effects = new Vector();

    public EffectManager(GameMain resources) {
        EffectManager.resources = resources;
    }

    public static void drawEffects(Graphics g) {
        // size() is read again on every pass because effects are removed in place; each removal is
        // followed by i--, so the element that moves into slot i is not skipped.
        for (int i = 0; i < effects.size(); i++) {
            int imgID = 0;
            byte imageFrame = 0;
            int fixedEffectId = 0;
            short effectImage = 0;
            int effectDepth = 0;
            short fixedImage = -1;
            byte effectFlip = 0;
            int[] effect = (int[]) effects.elementAt(i);
            // Effects 1 and 11 use their own fixed sequences and step one frame per call. All
            // other ids read timed rows from FighterData.effectMotions.
            if ((effect[3] != 1) && (effect[3] != 11)) {
                byte effectIndex = (byte) effect[3];
                if (effectIndex == -1) {
                    effects.removeElementAt(i);
                    i--;
                } else {
                    // A sprite named "eft" plus the id is looked up; if none is found (-1), the
                    // effect is dropped without being drawn.
                    effectImage = GameMain.findSpriteIndex("eft" + effect[3]);
                    if (effectImage == -1) {
                        effects.removeElementAt(i);
                        i--;
                    } else {
                        effectDepth = effect[5];
                        // An effectMotions row holds the image frame, flip bit, duration, x offset,
                        // mirrored x offset and y offset. The offsets are negated before use.
                        imageFrame = FighterData.effectMotions[effectIndex][0][effect[2]][0];
                        // For effect 23, frames 0 through 3 replace the table's image frame with a
                        // value from GameMain.randomUpTo(2), so the same frame can show a
                        // different image on each draw.
                        if ((effect[3] == 23) && (effect[2] <= 3)) {
                            imageFrame = (byte) GameMain.randomUpTo(2);
                        }
                        // A reverse value of 1 flips the row's flip bit with XOR: a row flip of 0
                        // becomes 1, and 1 becomes 0. Any other reverse value keeps the row's bit.
                        effectFlip = (byte) (effect[4] == 1 ? FighterData.effectMotions[effectIndex][0][effect[2]][1] ^ 1 : FighterData.effectMotions[effectIndex][0][effect[2]][1]);
                        // The timer is reloaded only once it has run out. With a row duration of
                        // 3, the first call loads 3, then the timer decrements to 2, 1 and 0, and
                        // the frame advances after the third call. A duration of 0 or less still
                        // lasts one call.
                        if (effect[6] <= 0) {
                            effect[6] = FighterData.effectMotions[effectIndex][0][effect[2]][2];
                        }
                        // With a row x offset of 10 and a mirrored offset of 4, an unreversed
                        // effect is placed at x-10 and a reversed effect at x-4.
                        byte frameOffsetX = (byte) (FighterData.effectMotions[effectIndex][0][effect[2]][3] * -1);
                        byte mirroredOffsetX = (byte) (FighterData.effectMotions[effectIndex][0][effect[2]][4] * -1);
                        byte frameOffsetY = (byte) (FighterData.effectMotions[effectIndex][0][effect[2]][5] * -1);
                        // The queue method used depends on whether this effect has effectClips and
                        // effectFrames loaded.
                        if (FighterData.effectClips[effectIndex] == null) {
                            ResourceGraphics.queueImage(effectImage, effect[0] + (effect[4] == 0 ? frameOffsetX : mirroredOffsetX), effect[1] + frameOffsetY, ResourceGraphics.ANCHOR_BOTTOM_LEFT, effectFlip, effectDepth);
                        } else {
                            if (FighterData.effectFrames[effectIndex] == null) {
                                ResourceGraphics.queueImageBytes(effectImage, effect[0] + (effect[4] == 0 ? frameOffsetX : mirroredOffsetX), effect[1] + frameOffsetY, FighterData.effectClips[effectIndex][imageFrame], ResourceGraphics.ANCHOR_BOTTOM_LEFT, effectFlip, effectDepth);
                            } else {
                                // These ids, when drawn with effectFrames, ignore their stored depth
                                // and use 9999.
                                if ((effect[3] == 17)
                                        || (effect[3] == 22)
                                        || (effect[3] == 15)
                                        || (effect[3] == 13)
                                        || (effect[3] == 26)) {
                                    effectDepth = 9999;
                                }
                                ResourceGraphics.drawFrameBytes(effectImage, FighterData.effectFrames[effectIndex], FighterData.effectClips[effectIndex], effect[0] + (effect[4] == 0 ? frameOffsetX : mirroredOffsetX), effect[1] + frameOffsetY, imageFrame, effectFlip != 0, effectDepth);
                            }
                        }
                        // The decrement runs before the comparison, so the frame advances on the
                        // call that brings the timer to zero.
                        if (--effect[6] <= 0) {
                            effect[2]++;
                        }
                        // Removal happens once the frame index reaches the number of rows, so a
                        // removed effect never reads a row past the end on a later call.
                        if (effect[2] >= FighterData.effectMotions[effectIndex][0].length) {
                            effects.removeElementAt(i);
                            i--;
                        }
                    }
                }
            } else if (effect[3] == 1) {
                fixedEffectId = 1;
                fixedImage = GameMain.findSpriteIndex("eft" + effect[3]);
                imageFrame = FighterData.effectMotions[1][0][effect[2]][0];
                effectDepth = effect[5];
                effectFlip = (byte) (effect[4] == 1 ? FighterData.effectMotions[1][0][effect[2]][1] ^ 1 : FighterData.effectMotions[1][0][effect[2]][1]);
                byte frameOffsetX = (byte) (FighterData.effectMotions[1][0][effect[2]][3] * -1);
                byte mirroredOffsetX = (byte) (FighterData.effectMotions[1][0][effect[2]][4] * -1);
                byte frameOffsetY = (byte) (FighterData.effectMotions[1][0][effect[2]][5] * -1);
                ResourceGraphics.drawFrameBytes(fixedImage, FighterData.effectFrames[1], FighterData.effectClips[fixedEffectId], effect[0] + (effect[4] == 0 ? frameOffsetX : mirroredOffsetX), effect[1] + frameOffsetY, imageFrame, effectFlip != 0, effectDepth);
                effect[2]++;
                if (effect[2] >= FighterData.effectMotions[1][0].length) {
                    effects.removeElementAt(i);
                    i--;
                }
            } else if (effect[3] == 11) {
                fixedEffectId = 11;
                fixedImage = GameMain.findSpriteIndex("eft" + effect[3]);
                imageFrame = FighterData.effectMotions[11][0][effect[2]][0];
                effectDepth = effect[5];
                effectFlip = (byte) (effect[4] == 1 ? FighterData.effectMotions[11][0][effect[2]][1] ^ 1 : FighterData.effectMotions[11][0][effect[2]][1]);
                byte frameOffsetX = (byte) (FighterData.effectMotions[11][0][effect[2]][3] * -1);
                byte mirroredOffsetX = (byte) (FighterData.effectMotions[11][0][effect[2]][4] * -1);
                byte frameOffsetY = (byte) (FighterData.effectMotions[11][0][effect[2]][5] * -1);
                ResourceGraphics.drawFrameBytes(fixedImage, FighterData.effectFrames[11], FighterData.effectClips[fixedEffectId], effect[0] + (effect[4] == 0 ? frameOffsetX : mirroredOffsetX), effect[1] + frameOffsetY, imageFrame, effectFlip != 0, effectDepth);
                effect[2]++;
                if (effect[2] >= FighterData.effectMotions[11][0].length) {
                    effects.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    // 特效数据: x, y, 帧序号, 特效ID, 翻转, 层次, 帧计时
    public static void addEffect(int x, int y, int id, int reverse, int drawDepth) {
        // A new effect starts with a zero timer, so the first draw loads row 0's duration. New
        // effects are appended at the end, so each drawEffects call handles them after the older
        // ones.
        effects.addElement(new int[]{x, y, 0, id, reverse, drawDepth, 0});
    }
}
