import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: hiring staff from 工作人员, once each. */
public class StaffTest {

    @Test
    public void staffIsHiredOnce() throws Exception {
        Phone.boot();
        Phone.record("game", Phone.save(1000, 100, 6000, 0, "Zed", 0));
        Phone.start();
        Phone.loadFromTitle();
        openStaffList();
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 21);
        Phone.press(Phone.FIRE, "the hire", () -> (int) Phone.get("subState") == 0);
        assertEquals("完成雇佣!", Phone.get("statusText"));
        assertEquals(700, (int) Phone.get("money"));
        assertEquals(1, ((byte[]) Phone.get("staffFlags"))[0]);
        Phone.waitFor("the message", () -> MarketGame.gameState == 18);
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        openStaffList();
        Phone.press(Phone.FIRE, "the refusal", () -> "已雇佣该人员。".equals(Phone.get("statusText")));
        assertEquals(700, (int) Phone.get("money"));
    }

    private static void openStaffList() {
        Phone.pressInScene(Phone.FIRE, "the shop", () -> (int) Phone.get("subState") == 10);
        Phone.pressInScene(Phone.DOWN, "超市代言人", () -> (int) Phone.get("menuCursor") == 1);
        Phone.press(Phone.DOWN, "工作人员", () -> (int) Phone.get("menuCursor") == 2);
        Phone.press(Phone.FIRE, "the list", () -> (int) Phone.get("subState") == 13);
    }
}
