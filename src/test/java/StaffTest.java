/*
 * Hires the first staff member from shop 2 with 1000 money and checks a 300 charge and the flag.
 * It then opens the same entry again and expects a refusal that leaves money unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: hiring staff from 工作人员, once each. */
public class StaffTest {

    @Test
    public void staffIsHiredOnce() throws Exception {
        Phone.startSaved(Phone.save(1000, 100, 6000, 0, "Zed", 0));
        Phone.openShop(2);
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 21);
        Phone.press(Phone.FIRE, "the hire", () -> (int) Phone.get("subState") == 0);
        assertEquals("完成雇佣!", Phone.get("statusText"));
        assertEquals(700, (int) Phone.get("money"));
        assertEquals(1, ((byte[]) Phone.get("staffFlags"))[0]);
        Phone.waitFor("the message", () -> MarketGame.gameState == 18);
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        Phone.openShop(2);
        // A second hire stops before the confirm screen, at the refusal text, with money still
        // 700.
        Phone.press(Phone.FIRE, "the refusal", () -> "已雇佣该人员。".equals(Phone.get("statusText")));
        assertEquals(700, (int) Phone.get("money"));
    }
}
