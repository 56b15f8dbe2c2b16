/*
 * Opens the help page from title row 2, scrolls one line down and back up, and closes it with the
 * right soft key back to the title menu. It then loads the saved game and opens the service info
 * from pause-menu row 4, which the right soft key closes back to the pause menu (state 22).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: 游戏帮助 from the title and 客服信息 from the pause menu scroll and close back where they came from. */
public class HelpTest {

    @Test
    public void helpAndServiceInfoCloseBackWhereTheyCameFrom() throws Exception {
        Phone.boot();
        // The save must be in store "game" before the MIDlet starts so that loadFromTitle has
        // something to load.
        Phone.record("game", Phone.save(2000, 100, 6000, 0, "Zed", 0));
        Phone.start();
        Phone.cursorTo(2);
        Phone.press(Phone.FIRE, "the help", () -> MarketGame.gameState == 17);
        assertEquals("游戏帮助", Phone.get("statusText"));
        assertTrue(Phone.message().startsWith("经营策略游戏"));
        // dismiss is used here because it first waits until the message accepts keys, and a DOWN
        // pressed earlier would be dropped.
        Phone.dismiss(Phone.DOWN, "a line down", () -> (int) Phone.get("scrollOffset") == 1);
        Phone.press(Phone.UP, "a line up", () -> (int) Phone.get("scrollOffset") == 0);
        Phone.press(Phone.RIGHT_SOFT, "the title menu", () -> MarketGame.gameState == 3);

        Phone.loadFromTitle();
        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.cursorTo(4);
        Phone.press(Phone.FIRE, "the service info", () -> MarketGame.gameState == 17);
        assertEquals("客服信息", Phone.get("statusText"));
        Phone.dismiss(Phone.RIGHT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
    }
}
