/*
 * Drives SMIDlet's reader methods directly on in-memory streams once the MIDlet is running: open
 * with an encoding name, then readLine, readAll, read into a char array, and close. It covers
 * UTF-8 with and without a byte order mark, and UTF-16 marked little-endian, marked big-endian or
 * unmarked. It also covers an unknown encoding name, which open rejects with the name as its
 * message, and streams that end inside a character.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: the MIDlet's text reader, on UTF-8 and UTF-16 streams, whole, empty or cut off. */
public class ReaderTest {

    @Test
    public void readerReadsLinesAllAndCharsInEitherEncoding() throws Exception {
        Phone.boot();
        Phone.start();
        SMIDlet reader = (SMIDlet) MIDletBridge.getCurrentMIDlet();

        boolean[] closed = {false};
        // Overriding close records whether reader.close closes the underlying stream.
        reader.open(new ByteArrayInputStream("one\r\ntwo\n\n\nthree\n".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }, "UTF8");
        assertEquals("one", reader.readLine());
        assertEquals("two", reader.readLine());
        // The two empty lines after "two" do not appear in what readAll returns; once the stream
        // is used up, both readLine and readAll give null.
        assertEquals("three\n", reader.readAll());
        assertNull(reader.readLine());
        assertNull(reader.readAll());
        reader.close();
        assertTrue(closed[0]);

        // EF BB BF is the UTF-8 byte order mark and yields no char; C3 A9 decodes to é.
        reader.open(stream(0xEF, 0xBB, 0xBF, 'a', 0xC3, 0xA9, 'b', 'c'), "UTF8");
        char[] chars = new char[4];
        // Two chars at offset 1 fill slots 1 and 2 only, so slots 0 and 3 stay zero.
        assertEquals(2, reader.read(chars, 1, 2));
        assertArrayEquals(new char[] {0, 'a', 'é', 0}, chars);
        // Only b and c remain, so asking for 4 returns 2; at the end, read returns 0.
        assertEquals(2, reader.read(chars, 0, 4));
        assertEquals('b', chars[0]);
        assertEquals(0, reader.read(chars, 0, 4));

        String text = "中a\nb";
        // FF FE marks little-endian and FE FF big-endian; unmarked bytes are read big-endian, so
        // 4E 2D gives 中 each time.
        assertEquals(text, twoLines(stream(0xFF, 0xFE, 0x2D, 0x4E, 'a', 0, '\n', 0, 'b', 0), reader));
        assertEquals(text, twoLines(stream(0xFE, 0xFF, 0x4E, 0x2D, 0, 'a', 0, '\n', 0, 'b'), reader));
        assertEquals(text, twoLines(stream(0x4E, 0x2D, 0, 'a', 0, '\n', 0, 'b'), reader));

        try {
            reader.open(stream('a'), "ASCII");
            fail("ASCII is not read");
        } catch (UnsupportedEncodingException e) {
            assertEquals("ASCII", e.getMessage());
        }

        reader.open(stream(), "UTF8");
        assertNull(reader.readLine());
        // A lone C3 lead byte in UTF-8, or a single byte in UTF-16, leaves a character unfinished.
        assertUnreadable(stream('a', 0xC3), "UTF8", reader);
        assertUnreadable(stream('a'), "Unicode", reader);
    }

    /** A stream cut off inside a character is reported as an IOException. */
    private static void assertUnreadable(InputStream in, String encoding, SMIDlet reader) throws IOException {
        reader.open(in, encoding);
        try {
            reader.readLine();
            fail("read a cut-off " + encoding + " stream");
        } catch (IOException e) {
        }
    }

    private static String twoLines(InputStream in, SMIDlet reader) throws IOException {
        reader.open(in, "Unicode");
        return reader.readLine() + "\n" + reader.readLine();
    }

    private static InputStream stream(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return new ByteArrayInputStream(data);
    }
}
