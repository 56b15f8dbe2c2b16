/*
 * Loads a save 10 short of the 25000 goal and waits for the win message, with money at 25000. The
 * score is 50000 less 501 / 5, which is 100 in integer division, giving 49900. It then follows the
 * victory screen back to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: money reaching the goal wins, scores and goes back to the title. */
public class WinTest {

    @Test
    public void reachingTheGoalWinsAndScores() throws Exception {
        Phone.startSaved(Phone.save(24990, 100, 6000, 0, "Zed", 500));
        Phone.waitFor("the win", () -> MarketGame.gameState == 18);
        assertEquals("恭喜您,资金已超过25000G!", Phone.message());
        assertEquals(25000, (int) Phone.get("money"));
        assertEquals(50000 - 501 / 5, (int) Phone.get("score"));
        Phone.dismiss(Phone.FIRE, "the victory screen", () -> MarketGame.gameState == 45);
        Phone.dismiss(Phone.FIRE, "the title menu", () -> MarketGame.gameState == 3);
    }
}
