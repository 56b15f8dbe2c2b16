/*
 * Calls MarketGame's static rule methods by reflection on a booted host, without starting the
 * MIDlet. The rules covered are per-tick sales, capacity, random events, starting money, score,
 * the save and parameter records, text wrapping, and byte encoding. Every test works on the same
 * static fields, so newShop resets them before each one. Tests that need events replace the game's
 * Random with one whose nextInt returns scripted values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on MarketGame's state with no MIDlet running. */
public class RulesTest {

    @BeforeClass
    public static void bootHost() throws Exception {
        // Booting once for the class gives the record store tests the host's in-memory record
        // stores.
        Phone.boot();
    }

    @Before
    public void newShop() {
        // The arrays are replaced rather than cleared, so writes a test makes through an array it
        // fetched earlier do not carry into the next test.
        Phone.set("buildingFlags", new byte[12]);
        Phone.set("girlFlags", new byte[5]);
        Phone.set("staffFlags", new byte[4]);
        Phone.set("adFlags", new byte[4]);
        Phone.set("money", 2000);
        Phone.set("rating", 100);
        Phone.set("traffic", 6000);
        Phone.set("warnState", 0);
        Phone.set("pendingEvent", (byte) 0);
        Phone.set("playTicks", 0);
        Phone.set("playerName", "Zed");
        Phone.set("phoneNumber", "");
    }

    private static int sales() {
        // updateSales returns an int: 0 on the first normal tick below, and -1 when there are
        // neither customers nor traffic.
        return (int) Phone.call("updateSales");
    }

    @Test
    public void salesFollowTrafficBandsSpokespersonsAndAds() {
        // From the defaults (rating 100, traffic 6000, money 2000), one tick gives traffic 5966,
        // rating 105 and money 2010, and queues no event.
        assertEquals(0, sales());
        assertEquals(5966, (int) Phone.get("traffic"));
        assertEquals(105, (int) Phone.get("rating"));
        assertEquals(2010, (int) Phone.get("money"));
        assertEquals(0, (byte) Phone.get("pendingEvent"));

        // At traffic 5020, rating drops 105 to 100 and event 11 is queued. pendingEvent is cleared
        // before the next tick so that its second check is meaningful: that tick drops rating to
        // 95 and queues nothing.
        Phone.set("traffic", 5020);
        sales();
        assertEquals(100, (int) Phone.get("rating"));
        assertEquals(11, (byte) Phone.get("pendingEvent"));
        Phone.set("pendingEvent", (byte) 0);
        sales();
        assertEquals(95, (int) Phone.get("rating"));
        assertEquals(0, (byte) Phone.get("pendingEvent"));
        // Traffic 4020 costs 10 rating, from 95 to 85, and queues event 10.
        Phone.set("traffic", 4020);
        sales();
        assertEquals(85, (int) Phone.get("rating"));
        assertEquals(10, (byte) Phone.get("pendingEvent"));

        ((byte[]) Phone.get("girlFlags"))[2] = 10;
        Phone.set("traffic", 6700);
        sales();
        assertEquals(7166, (int) Phone.get("traffic"));
        assertEquals(95, (int) Phone.get("rating"));
        assertEquals(13, (byte) Phone.get("pendingEvent"));
        assertEquals(9, ((byte[]) Phone.get("girlFlags"))[2]);
        // At traffic 8700, rating climbs 20 to 115 with event 14; starting from 9900, traffic is
        // capped at 9999.
        Phone.set("traffic", 8700);
        sales();
        assertEquals(115, (int) Phone.get("rating"));
        assertEquals(14, (byte) Phone.get("pendingEvent"));
        Phone.set("traffic", 9900);
        sales();
        assertEquals(9999, (int) Phone.get("traffic"));

        // With rating 20, money 0 and ad counters 5 and 15 at indexes 1 and 2, income is (25 + 200
        // * 5 / 10) / 10 = 12 in integer division. Counter 1 drops to 4 while counter 2 stays at
        // 15.
        Phone.set("rating", 20);
        Phone.set("traffic", 6000);
        ((byte[]) Phone.get("girlFlags"))[2] = 0;
        ((byte[]) Phone.get("adFlags"))[1] = 5;
        ((byte[]) Phone.get("adFlags"))[2] = 15;
        Phone.set("money", 0);
        sales();
        assertEquals((25 + 200 * 5 / 10) / 10, (int) Phone.get("money"));
        assertEquals(4, ((byte[]) Phone.get("adFlags"))[1]);
        assertEquals(15, ((byte[]) Phone.get("adFlags"))[2]);
    }

    @Test
    public void capacityClampsCustomersAndArmsTheWarning() {
        // Rating 148 would pass the capacity of 150, so it is clamped to 150 and warnState becomes
        // 1. A warnState already at 2 is left as it is, and traffic 3000 lowers rating to 140 and
        // resets warnState to 0.
        Phone.set("rating", 148);
        sales();
        assertEquals(150, (int) Phone.get("rating"));
        assertEquals(1, (int) Phone.get("warnState"));
        Phone.set("warnState", 2);
        sales();
        assertEquals(2, (int) Phone.get("warnState"));
        Phone.set("traffic", 3000);
        sales();
        assertEquals(140, (int) Phone.get("rating"));
        assertEquals(0, (int) Phone.get("warnState"));
    }

    @Test
    public void noCustomersEarnNothing() {
        Phone.set("rating", 0);
        Phone.set("traffic", 0);
        // With rating and traffic both 0, updateSales returns -1 and money stays at 2000.
        assertEquals(-1, sales());
        assertEquals(2000, (int) Phone.get("money"));
    }

    /** A Random that answers the given draws in turn. */
    private static void draws(Integer... values) {
        // A draw past the end of the given values throws NoSuchElementException from the iterator,
        // so each list bounds how many draws an event may take.
        Iterator<Integer> next = Arrays.asList(values).iterator();
        Phone.set("random", new Random() {
            @Override
            public int nextInt() {
                return next.next();
            }
        });
    }

    @Test
    public void eventsChangeMoneyUnlessStaffBlockThem() {
        // Draw 2 yields event 3 with a bonus of -600, so money goes from 2000 to 1400.
        draws(2);
        Phone.call("triggerEvent");
        assertEquals(3, (int) Phone.get("eventIndex"));
        assertEquals(-600, (int) Phone.get("eventBonus"));
        assertEquals(1400, (int) Phone.get("money"));

        ((byte[]) Phone.get("staffFlags"))[0] = 1;
        // With staff 0 hired, these five draws feed two events. The first ends at event 1 and
        // takes money from 1400 to 1260, which is 10% less. The second takes the last draw, 7, and
        // gives event 8, from 1260 to 1512, which is 20% more.
        draws(0, 0, 0, 1, 7);
        Phone.call("triggerEvent");
        assertEquals(1, (int) Phone.get("eventIndex"));
        assertEquals(1260, (int) Phone.get("money"));
        Phone.call("triggerEvent");
        assertEquals(8, (int) Phone.get("eventIndex"));
        assertEquals(1512, (int) Phone.get("money"));
    }

    @Test
    public void staffLeaveOnlyWhenHired() {
        // With no staff hired, draws 10 and 20 end at event 21.
        draws(10, 20);
        Phone.call("triggerEvent");
        assertEquals(21, (int) Phone.get("eventIndex"));

        byte[] staff = (byte[]) Phone.get("staffFlags");
        staff[1] = 1;
        staff[3] = 1;
        // With staff 1 and 3 hired, draws 11 and 1 give event 12 with staffIndex 3, and only staff
        // 3 is cleared.
        draws(11, 1);
        Phone.call("triggerEvent");
        assertEquals(12, (int) Phone.get("eventIndex"));
        assertEquals(3, (int) Phone.get("staffIndex"));
        assertEquals("[0, 1, 0, 0]", Arrays.toString(staff));

        Arrays.fill(staff, (byte) 1);
        // With all four staff hired, draws 13, 0, 0 and 12 end at event 13.
        draws(13, 0, 0, 12);
        Phone.call("triggerEvent");
        assertEquals(13, (int) Phone.get("eventIndex"));
    }

    @Test
    public void capacityStartingMoneyAndScore() {
        byte[] built = (byte[]) Phone.get("buildingFlags");
        // Buildings 0, 5 and 11 together give capacity 450.
        built[0] = built[5] = built[11] = 1;
        assertEquals(450, (int) Phone.call("getCapacity"));

        int[] startMoney = {5000, 1500, 1000};
        for (int level = 0; level < 3; level++) {
            // Building 3 is set before each resetGame, yet capacity afterwards is 150. Starting
            // money follows difficulty 0, 1 and 2 as 5000, 1500 and 1000, and rating, traffic and
            // ticks reset to 100, 6000 and 0.
            built[3] = 1;
            Phone.set("difficulty", level);
            Phone.set("playTicks", 9);
            Phone.call("resetGame");
            assertEquals(startMoney[level], (int) Phone.get("money"));
            assertEquals(100, (int) Phone.get("rating"));
            assertEquals(6000, (int) Phone.get("traffic"));
            assertEquals(0, (int) Phone.get("playTicks"));
            assertEquals(150, (int) Phone.call("getCapacity"));
        }
        // Difficulty 3 also starts with 1000.
        Phone.set("difficulty", 3);
        Phone.call("resetGame");
        assertEquals(1000, (int) Phone.get("money"));

        // calcScore gives 49800 at 1000 ticks and 1 at 250000 ticks.
        Phone.set("playTicks", 1000);
        assertEquals(49800, (int) Phone.call("calcScore"));
        Phone.set("playTicks", 250000);
        assertEquals(1, (int) Phone.call("calcScore"));
    }

    @Test
    public void recordsRoundTripAndOtherLengthsAreRefused() throws Exception {
        // Negative money, ticks beyond 16 bits and set flags are saved, then cleared by newShop
        // and by setting difficulty to 0, so the asserts after loadGame show only what was read
        // back.
        Phone.set("money", -70);
        Phone.set("difficulty", 2);
        Phone.set("playTicks", 123456);
        ((byte[]) Phone.get("staffFlags"))[2] = 1;
        ((byte[]) Phone.get("adFlags"))[3] = 17;
        assertTrue((boolean) Phone.call("saveGame"));
        newShop();
        Phone.set("difficulty", 0);
        assertTrue((boolean) Phone.call("loadGame"));
        assertEquals(-70, (int) Phone.get("money"));
        assertEquals(2, (int) Phone.get("difficulty"));
        assertEquals(123456, (int) Phone.get("playTicks"));
        assertEquals(1, ((byte[]) Phone.get("staffFlags"))[2]);
        assertEquals(17, ((byte[]) Phone.get("adFlags"))[3]);
        assertEquals("Zed", Phone.get("playerName"));

        // A record of 117 bytes, one short of the 118 that Phone.save lays out, is refused and
        // leaves money at -70.
        Phone.record("game", new byte[117]);
        assertFalse((boolean) Phone.call("loadGame"));
        assertEquals(-70, (int) Phone.get("money"));

        Phone.set("optionSound", false);
        Phone.set("optionMusic", true);
        Phone.set("optionVibrate", false);
        Phone.set("score", 49800);
        Phone.set("phoneNumber", "13800138000");
        // saveParams and loadParams round-trip the options, score, name and phone number, each of
        // which is blanked or flipped in between.
        Phone.call("saveParams");
        Phone.set("optionMusic", false);
        Phone.set("score", 0);
        Phone.set("playerName", "");
        Phone.set("phoneNumber", "");
        Phone.call("loadParams");
        assertEquals(true, Phone.get("optionMusic"));
        assertEquals(false, Phone.get("optionSound"));
        assertEquals(49800, (int) Phone.get("score"));
        assertEquals("Zed", Phone.get("playerName"));
        assertEquals("13800138000", Phone.get("phoneNumber"));
    }

    @Test
    public void textWrapsAtWidthAndNewlines() {
        Font font = Font.getFont(0, 0, 8);
        MarketGame.currentFont = font;
        // The width fits exactly three 'a': "aaa" needs no break (0), "aaaa" breaks at 3, and
        // "ab\ncd" breaks at 3, just past the newline.
        int width = 3 * font.charWidth('a');
        assertEquals(0, SMIDlet.findLineBreak("aaa", font, width, false));
        assertEquals(3, SMIDlet.findLineBreak("aaaa", font, width, false));
        assertEquals(3, SMIDlet.findLineBreak("ab\ncd", font, width, false));
        SMIDlet.wrapTextToWidth("aaaaaaa", width);
        assertEquals("[aaa, aaa, a]", MarketGame.messageLines.toString());
        // Leading and trailing newlines produce empty lines at both ends.
        SMIDlet.wrapTextToWidth("\nab\ncd\n", width);
        assertEquals("[, ab, cd, ]", MarketGame.messageLines.toString());
    }

    @Test
    public void bytesHoldTextAndIntsLowByteFirst() {
        byte[] bytes = new byte[10];
        // encodeUtf16 puts the low byte first, so 中 (U+4E2D) starts with 0x2D. decodeUtf16 stops
        // at the zero char in bytes 4 and 5, so "c" at 6 is not read.
        System.arraycopy(SMIDlet.encodeUtf16("中b"), 0, bytes, 0, 4);
        System.arraycopy(SMIDlet.encodeUtf16("c"), 0, bytes, 6, 2);
        assertEquals(0x2D, bytes[0]);
        assertEquals("中b", SMIDlet.decodeUtf16(bytes, 0, 9));
        assertEquals("中", SMIDlet.decodeUtf16(bytes, 0, 1));

        // writeInt is little-endian: -123456789 is 0xF8A432EB, so byte 2 holds 0xEB. 0x7F80FF01
        // checks that bytes with the high bit set round-trip.
        SMIDlet.writeInt(bytes, 2, -123456789);
        assertEquals((byte) 0xEB, bytes[2]);
        assertEquals(-123456789, SMIDlet.readInt(bytes, 2));
        SMIDlet.writeInt(bytes, 2, 0x7F80FF01);
        assertEquals(0x7F80FF01, SMIDlet.readInt(bytes, 2));
    }
}
