/*
 * Starts a new game on difficulty row 1 and checks that an empty name is not accepted. It then
 * enters a name, passes the intro page, and checks the starting money, the difficulty and the name
 * stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 2: 开始游戏, a difficulty, the name box, the intro page, then the shop scene. */
public class NewGameTest {

    @Test
    public void newGameOnEasyStartsTheShopWith1500() throws Exception {
        Phone.boot();
        Phone.start();
        Phone.press(Phone.FIRE, "the difficulty menu", () -> MarketGame.gameState == 21);
        Phone.cursorTo(1);
        Phone.press(Phone.FIRE, "the name box", () -> SMIDlet.display.getCurrent() instanceof TextBox);
        assertEquals(11, MarketGame.gameState);

        Phone.answer("");
        // Nothing changes to wait for here, so a fixed pause gives the empty answer time to act:
        // the name box must stay up and the state at 11.
        Thread.sleep(300);
        assertEquals(11, MarketGame.gameState);
        assertTrue(SMIDlet.display.getCurrent() instanceof TextBox);

        Phone.answer("Amy");
        Phone.waitFor("the intro page", () -> MarketGame.gameState == 16);
        assertTrue(Phone.message().contains("25000G") && Phone.message().contains("Amy"));
        Phone.press(Phone.RIGHT_SOFT, "the shop scene", () -> MarketGame.gameState == 40);
        assertEquals(1500, (int) Phone.get("money"));
        assertEquals(1, (int) Phone.get("difficulty"));
        assertEquals("Amy", Phone.get("playerName"));
    }
}
