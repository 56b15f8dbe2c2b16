/*
 * Buys row 0 of the shop's ad list on a save with 1000 money, then checks the price paid, the ad's
 * counter, the reaction message it brings, and that one economy tick lowers the counter by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: an ad from 宣传广告, its reaction, and its run over the ticks. */
public class AdTest {

    @Test
    public void adShowsItsReactionAndRunsDown() throws Exception {
        Phone.startSaved(Phone.save(1000, 100, 6000, 0, "Zed", 0));
        Phone.openShop(3);
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 22);
        Phone.press(Phone.FIRE, "the ad", () -> (int) Phone.get("subState") == 0);
        // 1000 minus the 700 left means this ad costs 300, and the ad starts its counter at 20.
        assertEquals(700, (int) Phone.get("money"));
        assertEquals(20, ((byte[]) Phone.get("adFlags"))[0]);
        Phone.waitFor("the reaction", () -> MarketGame.gameState == 18);
        assertEquals("人们开始慕名而来", Phone.message());
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);
        Phone.waitTick();
        assertEquals(19, ((byte[]) Phone.get("adFlags"))[0]);
    }
}
