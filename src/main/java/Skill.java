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
    byte element;
    byte costType;
    byte animId;
    byte range;
    short power;
    byte hits;
    byte[] effectIds;
    int[] params;
    byte level;
    short cost;

    public Skill(GameMain resources) {
        this.resources = resources;
    }
}
