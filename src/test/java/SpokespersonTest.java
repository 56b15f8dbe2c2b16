/*
 * Starts from a saved game with 5000 money and hires the first spokesperson through the shop. It
 * checks the cost, her flag, her picture and the traffic change over one tick. It then hires the
 * second one to show that the first one is dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 6: hiring a spokesperson from 超市代言人, and hiring another in her place. */
public class SpokespersonTest {

    @Test
    public void hiredSpokespersonBringsTrafficAndIsReplacedByTheNext() throws Exception {
        Phone.startSaved(Phone.save(5000, 100, 6000, 0, "Zed", 0));
        hire(0);
        assertEquals("完成雇佣!", Phone.get("statusText"));
        // 5000 minus 4500 puts the hire price at 500, and her flag starts at 10.
        assertEquals(4500, (int) Phone.get("money"));
        assertEquals(10, ((byte[]) Phone.get("girlFlags"))[0]);
        assertNotNull(Phone.get("girlImage"));
        Phone.waitFor("the message", () -> MarketGame.gameState == 18);
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);
        int traffic = (int) Phone.get("traffic");
        Phone.waitTick();
        // One tick later traffic must move by 200 less 34, a net 166, and her flag drops from 10
        // to 9.
        assertEquals(traffic - 34 + 200, (int) Phone.get("traffic"));
        assertEquals(9, ((byte[]) Phone.get("girlFlags"))[0]);

        hire(1);
        assertEquals(0, ((byte[]) Phone.get("girlFlags"))[0]);
        assertEquals(10, ((byte[]) Phone.get("girlFlags"))[1]);
    }

    /** From the scene: the shop, 超市代言人, the one in the given row, confirm. */
    private static void hire(int row) {
        Phone.openShop(1);
        Phone.cursorTo(row);
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 20);
        Phone.press(Phone.FIRE, "the hire", () -> (int) Phone.get("subState") == 0);
    }
}
