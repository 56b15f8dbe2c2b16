import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the splash, the loading screen, then the title menu on 开始游戏. */
public class StartTest {

    @Test
    public void startReachesTheTitleMenu() throws Exception {
        Phone.boot();
        Phone.start();
        assertEquals(3, MarketGame.gameState);
        assertEquals(0, (int) Phone.get("menuCursor"));
        for (String sheet : new String[] {"iconImage", "resImage", "numImage", "goodsImage", "yesNoImage", "miImage", "bgImage"})
            assertNotNull(sheet, Phone.get(sheet));
    }
}
