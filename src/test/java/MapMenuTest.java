import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menu on the map (F1): its tabs, the status panel, a hero's skills list, the system menu and
 * the quest screen. The tests share one phone; each starts a New Game and ends on the map.
 */
@RunWith(OnPhone.class)
public class MapMenuTest {
	private static void startOver() {
		if (Player2.screenState == 7)
			Phone.systemMenu(5);
		Phone.newGame();
		Phone.frames(5);
	}

	/** F1 on the map, then the tab (the menu keeps the tab it was left on) and its screen. */
	private static void openTab(int tab, int state) {
		Phone.press(Phone.F1);
		Phone.waitForState(32);
		while (Player2.instance.systemMenuCursor != tab)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(state);
	}

	private static void back(int state) {
		Phone.press(Phone.F2);
		Phone.waitForState(state);
	}

	/** Each tab and system entry opens its screen and F2 walks back the way it came, to the map. */
	@Test
	public void menuScreensOpenAndGoBack() {
		startOver();
		int[] tabs = {23, 30, 24};
		for (int tab = 0; tab < tabs.length; tab++) {
			openTab(tab, tabs[tab]);
			back(32);
			back(7);
		}
		Phone.press(Phone.F1);
		Phone.waitForState(32);
		// the menu reopens on the bag tab; crafting, next to it, stays closed until its flag opens it
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		assertEquals(32, Player2.screenState);
		assertEquals("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f", Player2.messages[0]);
		back(7);
		// system menu: quests, sound, help
		int[] entries = {0, 65, 3, 4, 4, 5};
		for (int i = 0; i < entries.length; i += 2) {
			Phone.systemMenu(entries[i]);
			Phone.waitForState(entries[i + 1]);
			back(3);
			back(32);
			back(7);
		}
		// the quest key opens the quests from the map; the first back closes a quest's detail, the second returns to the map
		Phone.press(117);
		Phone.waitForState(65);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN, 8);
		Phone.press(Phone.CENTRE);
		assertTrue(Player2.instance.confirmed);
		back(65);
		assertFalse(Player2.instance.confirmed);
		back(7);
	}

	/** Left and right pick the party member; the status panel draws that hero and his skills list lists his skills. */
	@Test
	public void statusShowsTheChosenHero() {
		startOver();
		GameMain.party = new byte[] {0, 2};
		openTab(0, 23);
		Phone.press(Phone.LEFT);
		assertEquals(1, GameMain.memberIndex);
		assertTrue(drawsPortraitOf(2));
		Phone.press(Phone.CENTRE);
		Phone.waitForState(29);
		Phone.frames(2);
		assertEquals(GameMain.fighters[2].skillIds.length, Player2.instance.skillCount);
		back(23);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameMain.memberIndex);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(29);
		Phone.frames(2);
		assertEquals(GameMain.fighters[0].skillIds.length, Player2.instance.skillCount);
		back(23);
		back(32);
		back(7);
	}

	/** The portrait (image 204) the status panel cuts at column slot * 55 is among the queued draws. */
	private static boolean drawsPortraitOf(int slot) {
		Phone.frames(3);
		for (int i = 0; i < ResourceGraphics.imageId.length; i++)
			if (ResourceGraphics.imageId[i] == 204 && ResourceGraphics.srcX[i] == slot * 55 && ResourceGraphics.srcY[i] == 0)
				return true;
		return false;
	}

	/** A skill usable on the map (疗伤) heals the chosen member and costs the caster mp; without the mp, or with a battle-only skill, nothing happens. */
	@Test
	public void mapSkillHealsOnlyWhenUsable() {
		startOver();
		Fighter hero = GameMain.fighters[0];
		Skill heal = GameMain.skills[8];
		hero.skillIds = new byte[] {0, 8};
		hero.hp = 10;
		int mp = hero.mp;
		openTab(0, 23);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(29);
		// 普通攻击 is for battles: centre stays on the list
		Phone.press(Phone.CENTRE);
		assertEquals(29, Player2.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(39);
		Phone.press(Phone.CENTRE);
		Phone.frames(2);
		assertEquals(10 + GameMain.instance.scaleValue(heal.params[0], hero.level, 0), hero.hp);
		assertEquals(mp - heal.cost, hero.mp);
		// a few hp short of the maximum: the heal stops at maxHp, the mp is still paid
		hero.hp = hero.maxHp - 2;
		Phone.press(Phone.CENTRE);
		Phone.frames(2);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(mp - 2 * heal.cost, hero.mp);
		hero.mp = heal.cost - 1;
		int hp = hero.hp;
		Phone.press(Phone.CENTRE);
		Phone.frames(2);
		assertEquals(hp, hero.hp);
		back(29);
		back(23);
		back(32);
		back(7);
	}
}
