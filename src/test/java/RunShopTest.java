/*
 * Loads a save at tick 28 with rating 155 and traffic 5030, then follows one economy tick and what
 * it brings, in order. The tick pays 15 of income and clamps rating to 150. A customer comment
 * follows, then the capacity warning at the same tick. At tick 30 a random event comes, whose
 * message contains the matching eventMessages entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the economy ticks of the idle scene: income, a comment, the capacity warning, the event of every 30th tick. */
public class RunShopTest {

    @Test
    public void ticksEarnCommentWarnAtCapacityAndBringAnEvent() throws Exception {
        Phone.startSaved(Phone.save(1000, 155, 5030, 0, "Zed", 28));
        long start = System.currentTimeMillis();
        Phone.waitTick();
        // A tick takes at least one second.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(29, (int) Phone.get("playTicks"));
        assertEquals(1015, (int) Phone.get("money"));
        assertEquals(150, (int) Phone.get("rating"));
        Phone.waitFor("the comment", () -> MarketGame.gameState == 18);
        assertEquals("顾客对超市有点意见", Phone.message());
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        Phone.waitFor("the capacity warning", () -> MarketGame.gameState == 18);
        assertEquals("人数已达最高，请增加新设备。", Phone.message());
        // The warning arrives without a new tick, so it belongs to tick 29.
        assertEquals(29, (int) Phone.get("playTicks"));
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        Phone.waitFor("the event", () -> MarketGame.gameState == 18);
        assertEquals(30, (int) Phone.get("playTicks"));
        int event = (int) Phone.get("eventIndex");
        // eventIndex counts from 1, so its text is at event - 1.
        assertTrue(Phone.message().contains(((String[]) Phone.get("eventMessages"))[event - 1]));
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);
    }
}
