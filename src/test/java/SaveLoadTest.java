/*
 * Drives one game through each save path. Loading with no record shows a refusal and returns to
 * the title. A hand-built record loads with each field intact, and saving from the pause menu
 * writes a 118-byte record. Loading from the pause menu rolls back a hire made after that save,
 * and saving onto full storage reports failure.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 13: 载入进度 without a save, then from the title, 保存进度 and 载入进度 from the pause menu,
 * and 保存进度 on a full phone.
 */
public class SaveLoadTest {

    @Test
    public void saveAndLoadResumeTheGame() throws Exception {
        Phone.boot();
        Phone.start();
        Phone.cursorTo(1);
        Phone.press(Phone.FIRE, "没有进度", () -> MarketGame.gameState == 18);
        assertEquals("没有进度", Phone.message());
        Phone.waitFor("the title menu", () -> MarketGame.gameState == 3);

        byte[] save = Phone.save(3000, 120, 6500, 2, "Zed", 77);
        // The record byte at 48 + 4 is checked below as buildingFlags[4], so the building flags
        // start at offset 48 of the record.
        save[48 + 4] = 1;
        Phone.record("game", save);
        Phone.loadFromTitle();
        assertEquals(3000, (int) Phone.get("money"));
        assertEquals(120, (int) Phone.get("rating"));
        assertEquals(6500, (int) Phone.get("traffic"));
        assertEquals(1, ((byte[]) Phone.get("buildingFlags"))[4]);
        assertEquals(2, (int) Phone.get("difficulty"));
        assertEquals("Zed", Phone.get("playerName"));
        assertEquals(77, (int) Phone.get("playTicks"));

        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.cursorTo(1);
        Phone.press(Phone.FIRE, "保存进度成功", () -> MarketGame.gameState == 18);
        assertEquals("保存进度成功", Phone.message());
        byte[] saved = Phone.record("game");
        // Money sits at offset 0 and play ticks at offset 114, whose four bytes end exactly at the
        // length 118.
        assertEquals(118, saved.length);
        assertEquals((int) Phone.get("money"), SMIDlet.readInt(saved, 0));
        assertEquals((int) Phone.get("playTicks"), SMIDlet.readInt(saved, 114));
        Phone.waitFor("the scene", () -> MarketGame.gameState == 40);

        // A hire made after saving spends money and sets girlFlags[0]; the load below must undo
        // both.
        Phone.openShop(1);
        Phone.press(Phone.FIRE, "the confirm screen", () -> (int) Phone.get("subState") == 20);
        Phone.press(Phone.FIRE, "the hire", () -> (int) Phone.get("subState") == 0);
        Phone.waitFor("the message", () -> MarketGame.gameState == 18);
        Phone.dismiss(Phone.FIRE, "the scene", () -> MarketGame.gameState == 40);

        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.cursorTo(2);
        Phone.press(Phone.FIRE, "the loaded game", () -> MarketGame.gameState == 40);
        assertEquals(SMIDlet.readInt(saved, 0), (int) Phone.get("money"));
        assertEquals(0, ((byte[]) Phone.get("girlFlags"))[0]);

        // With storage full, the same save path must report failure instead of success.
        Phone.fillStorage();
        Phone.pressInScene(Phone.LEFT_SOFT, "the pause menu", () -> MarketGame.gameState == 22);
        Phone.cursorTo(1);
        Phone.press(Phone.FIRE, "the answer", () -> MarketGame.gameState == 18);
        assertEquals("保存进度失败", Phone.message());
    }
}
