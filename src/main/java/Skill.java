/**
 * One record of skill.dat, filled by GameMain.loadSkills.
 */
public final class Skill {
    GameMain resources;
    String name;
    String description;
    byte kind;
    byte useMode;
    byte targetType;
    byte damageKind;
    byte costType;
    byte effectId;
    byte animType;
    short power;
    byte statusType;
    byte[] effectIds;
    int[] params;
    byte level;
    short cost;
    /**
     * Percent chance that the status lands (BattleScreen.canApplyStatus). skill.dat does not carry
     * it; party physical skills overwrite it with the member's poison-chance tier.
     */
    byte statusChance = 100;

    public Skill(GameMain resources) {
        this.resources = resources;
    }
}
