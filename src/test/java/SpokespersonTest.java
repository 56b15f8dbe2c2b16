import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 6: hiring a spokesperson from 超市代言人, and hiring another in her place. */
public class SpokespersonTest {

    @Test
    public void hiredSpokespersonBringsTrafficAndIsReplacedByTheNext() throws Exception {
        Phone.boot();
        Phone.record("game", Phone.save(5000, 100, 6000, 0, "Zed", 0));
        Phone.start();
        Phone.loadFromTitle();
        hire(0);
        assertEquals("完成雇佣!", Phone.get("statusText"));
        assertEquals(4500, (int) Phone.get("money"));
        assertEquals(10, ((byte[]) Phone.get("girlFlags"))[0]);
        assertNotNull(Phone.get("girlImage"));
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);
        int traffic = (int) Phone.get("traffic");
        Phone.waitTick();
        assertEquals(traffic - 34 + 200, (int) Phone.get("traffic"));
        assertEquals(9, ((byte[]) Phone.get("girlFlags"))[0]);

        hire(1);
        assertEquals(0, ((byte[]) Phone.get("girlFlags"))[0]);
        assertEquals(10, ((byte[]) Phone.get("girlFlags"))[1]);
    }

    /** From the scene: the shop, 超市代言人, the one in the given row, confirm. */
    private static void hire(int row) {
        Phone.pressInScene(Phone.FIRE, "the shop", () -> (int) Phone.get("subState") == 10);
        Phone.pressInScene(Phone.DOWN, "超市代言人", () -> (int) Phone.get("menuCursor") == 1);
        Phone.press(Phone.FIRE, "the list", () -> (int) Phone.get("subState") == 12);
        for (int r = 1; r <= row; r++) {
            int next = r;
            Phone.press(Phone.DOWN, "row " + r, () -> (int) Phone.get("menuCursor") == next);
        }
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 20);
        Phone.press(Phone.FIRE, "the hire", () -> (int) Phone.get("subState") == 0);
    }
}
