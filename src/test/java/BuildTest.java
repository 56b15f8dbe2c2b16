/*
 * Builds row 0 of the equipment list from a save with 1200 money and checks the effects: 200 left,
 * the building's flag set, capacity 250. It then reopens the list to check two refusals, one for
 * an item already built and one for an item that costs more than is left. After both refusals the
 * list stays open at subState 15.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: building from the shop's 超市设备 lists. */
public class BuildTest {

    @Test
    public void buildPaysAndAddsCapacityOnce() throws Exception {
        Phone.startSaved(Phone.save(1200, 100, 6000, 0, "Zed", 0));
        openEatingArea();
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 23);
        Phone.press(Phone.FIRE, "the build", () -> (int) Phone.get("subState") == 0);
        assertEquals("完成建造!", Phone.get("statusText"));
        assertEquals(200, (int) Phone.get("money"));
        assertEquals(1, ((byte[]) Phone.get("buildingFlags"))[0]);
        // Capacity is 250 with only buildingFlags[0] set after the build.
        assertEquals(250, (int) Phone.call("getCapacity"));
        Phone.waitFor("the message", () -> MarketGame.gameState == 18);
        assertEquals("完成建造!", Phone.message());
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        openEatingArea();
        Phone.press(Phone.FIRE, "the refusal", () -> "已建造该项目".equals(Phone.get("statusText")));
        Phone.press(Phone.DOWN, "自选食品", () -> (int) Phone.get("menuCursor") == 1);
        // With 200 left, row 1 cannot be paid for, so the refusal keeps the player in the list
        // rather than moving to the confirm screen.
        Phone.press(Phone.FIRE, "the refusal", () -> "资金不足".equals(Phone.get("statusText")));
        assertEquals(15, (int) Phone.get("subState"));
    }

    /** From the scene: the shop, 超市设备, then 饮食区. */
    private static void openEatingArea() {
        Phone.openShop(0);
        Phone.press(Phone.FIRE, "饮食区", () -> (int) Phone.get("subState") == 15);
    }
}
