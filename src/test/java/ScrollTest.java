import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 15: left and right move the view of the scene 8 px within the background, here on a
 * 176 x 208 screen that centres the 128 x 128 play area.
 */
public class ScrollTest {

    @Test
    public void viewScrollsWithinTheBackground() throws Exception {
        Phone.startSaved(176, 208, Phone.save(3000, 100, 6000, 0, "Zed", 0));
        Phone.pressInScene(Phone.LEFT, "a frame", () -> true);
        assertEquals(0, (int) Phone.get("scrollX"));
        int limit = ((Image) Phone.get("bgImage")).getWidth() - 128;
        for (int x = 8; x <= limit; x += 8) {
            int next = x;
            Phone.press(Phone.RIGHT, next + " px", () -> (int) Phone.get("scrollX") == next);
        }
        Phone.press(Phone.RIGHT, "a frame", () -> true);
        assertEquals(limit, (int) Phone.get("scrollX"));
        Phone.press(Phone.LEFT, "back 8 px", () -> (int) Phone.get("scrollX") == limit - 8);

        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        assertEquals(24, (int) Phone.get("originX"));
        assertEquals(40, (int) Phone.get("originY"));
    }
}
