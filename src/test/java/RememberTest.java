/*
 * Writes a "para" record before start, with score 4321 at offset 1, the name at 10 and the phone
 * number at 30 as UTF-16. It then checks that start loads the score and the number and that the
 * name box is prefilled. Finally it checks that entering a new name rewrites only the name in the
 * record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 14: name, phone number and score kept in record store "para" and offered again. */
public class RememberTest {

    @Test
    public void playerIsRememberedInPara() throws Exception {
        Phone.boot();
        byte[] para = new byte[60];
        SMIDlet.writeInt(para, 1, 4321);
        // encodeUtf16 gives two bytes per char: 6 for the three letters here, and 22 for the
        // eleven digits.
        System.arraycopy(SMIDlet.encodeUtf16("Zed"), 0, para, 10, 6);
        System.arraycopy(SMIDlet.encodeUtf16("13800138000"), 0, para, 30, 22);
        Phone.record("para", para);
        Phone.start();
        assertEquals(4321, (int) Phone.get("score"));
        assertEquals("13800138000", Phone.get("phoneNumber"));

        Phone.press(Phone.FIRE, "the difficulty menu", () -> MarketGame.gameState == 21);
        Phone.press(Phone.FIRE, "the name box", () -> SMIDlet.display.getCurrent() instanceof TextBox);
        assertEquals("Zed", ((TextBox) SMIDlet.display.getCurrent()).getString());
        Phone.answer("Amy");
        Phone.waitFor("the intro page", () -> MarketGame.gameState == 16);
        byte[] kept = Phone.record("para");
        // decodeUtf16's end index is inclusive: bytes 10 to 29 hold the name field, and bytes 30
        // to 59 the number.
        assertEquals("Amy", SMIDlet.decodeUtf16(kept, 10, 29));
        assertEquals("13800138000", SMIDlet.decodeUtf16(kept, 30, 59));
        assertEquals(4321, SMIDlet.readInt(kept, 1));
    }
}
