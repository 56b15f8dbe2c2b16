/*
 * Loads a save with 3000 money but no customers and no traffic, then checks that the bankruptcy
 * message appears, that gameStarted is cleared, and that dismissing it lands on the title menu
 * (state 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11: a shop without customers goes bankrupt. */
public class BankruptTest {

    @Test
    public void noCustomersIsBankruptcy() throws Exception {
        Phone.startSaved(Phone.save(3000, 0, 0, 0, "Zed", 0));
        Phone.waitFor("the bankruptcy", () -> MarketGame.gameState == 18);
        assertEquals("很遗憾,没人光顾超市,您破产了", Phone.message());
        assertFalse((boolean) Phone.get("gameStarted"));
        Phone.dismiss(Phone.FIRE, "the title menu", () -> MarketGame.gameState == 3);
    }
}
