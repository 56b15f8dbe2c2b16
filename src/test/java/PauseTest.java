/*
 * Opens the pause menu from the scene with the left soft key and takes row 0 back to the scene. It
 * then opens the menu again and takes row 5 to the title menu, which also clears gameStarted.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 12: the pause menu goes back to the game or ends it. */
public class PauseTest {

    @Test
    public void pauseMenuReturnsOrEndsTheGame() throws Exception {
        Phone.startSaved(Phone.save(3000, 100, 6000, 0, "Zed", 0));
        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.press(Phone.FIRE, "返回游戏", () -> MarketGame.gameState == 40);
        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.cursorTo(5);
        Phone.press(Phone.FIRE, "the title menu", () -> MarketGame.gameState == 3);
        assertFalse((boolean) Phone.get("gameStarted"));
    }
}
