import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet {
	
	public static Display display = null;
	
	private static MarketGame game;
	
	static {
		System.gc();
	}
	public SMIDlet() {
		display = Display.getDisplay(this);
		game = new MarketGame(this);
	}
	protected void pauseApp() {}
	
	protected void startApp()
	{

	}
	
	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
	
	
	public static void wrapText(String message) {
		wrapTextToWidth(message, 113);
	}
	
	public static void wrapTextToWidth(String message, int width) {
		MarketGame.messageLines = null;
		MarketGame.messageLines = new Vector<String>();

		while (true) {
			int lineBreak = findLineBreak(message, MarketGame.currentFont, width, false);

			// The rest of the text, possibly empty after a trailing newline, always becomes the
			// last line.
			if (lineBreak == 0) { //no more lineBreaks, add last message
				MarketGame.messageLines.addElement(message);
				return;
			}

			String line;
			// A break that ends on '\n' drops that char from the line.
			if (message.charAt(lineBreak - 1) == '\n') {
				line = message.substring(0, lineBreak - 1);
			} else {
				line = message.substring(0, lineBreak);
			}
			MarketGame.messageLines.addElement(line);
			message = message.substring(lineBreak, message.length());
		}
	}
	
	/**
	 * @return - 0 if no line break is required, otherwise returns
	 *         where message must be broken to reach newline (not including line break character)
	 */
	public static int findLineBreak(String message, Font f, int width,boolean wordWrap) {
		int lastGood = 0;
		int size = 0;
		// Returns the index just past the newline, so the caller can drop it at lineBreak - 1.
		for (int x = 0; x < message.length(); x++) {
			//look for a newline
			if (message.charAt(x) == '\n') {
				if (x == 0) {
					return lastGood + 1;
				} else {
					return lastGood + 2;
				}
			}

			//newline not present yet, add to size and compare
			size += f.charWidth(message.charAt(x));

			//is this new size too big?
			if (size > width) {
				//we had a good section, so we need to find spacing
				if(wordWrap) {
					// Scans back for a char below '0' or at 0x80 or above and breaks just after
					// it.
					for (int y = lastGood; y >= 0; y--) {
						if (message.charAt(y) < '0' || message.charAt(y) >= 0x80) {
							lastGood = y;
							break;
						}
					}
				}
				//otherwise, just split it after the last fitting char
				return lastGood + 1;
			}

			lastGood = x;
		}

		return 0;
	}
	
	/**
	 * returns the little-endian utf16 String stored in bytes from offset up to end,
	 * stopping early at a zero char.
	 */
	public static String decodeUtf16(byte[] bytes, int offset, int end) {
		StringBuffer b = new StringBuffer();

		// end is the inclusive index of a char's low byte, and bytes[end + 1] is read too.
		for (int i = offset; i <= end; i += 2) {
			// The sign-extended high byte only sets bits that the char cast drops.
			int ch = (bytes[i] & 0xFF) | (bytes[i + 1] << 8);

			if ((ch == 0) && (bytes[i + 1] == 0)) { //terminator
				break;
			}

			b.append((char) ch);
		}

		return b.toString();
	}

	/**
	 * Low byte first, with no terminator or byte order mark; the result is twice the length.
	 */
	public static byte[] encodeUtf16(String str) {
		int length = str.length();
		byte bytes[] = new byte[length << 1];
		int j = 0;

		for (int i = 0; i < length; i++) {
			int ch = str.charAt(i);
			bytes[j++] = (byte) (ch & 0xFF);
			bytes[j++] = (byte) (ch >> 8);
		}

		return bytes;
	}
	
	/**
	 * Stores little-endian; readInt reverses it.
	 */
	public static void writeInt(byte[] store, int offset, int data) {
		store[offset + 0] = (byte) (data & 0xff);
		store[offset + 1] = (byte) ((data >> 8) & 0xff);
		store[offset + 2] = (byte) ((data >> 16) & 0xff);
		store[offset + 3] = (byte) (data >> 24);
	}

	public static int readInt(byte[] bytes, int offset) {
		int value;

		// Each byte is taken as unsigned before being shifted into place.
		if (bytes[offset + 0] < 0) {
			value = 256 + bytes[offset + 0];
		} else {
			value = bytes[offset + 0];
		}

		value += ((bytes[offset + 1] < 0) ? (256 + bytes[offset + 1]) : bytes[offset + 1]) << 8;
		value += ((bytes[offset + 2] < 0) ? (256 + bytes[offset + 2]) : bytes[offset + 2]) << 16;
		value += ((bytes[offset + 3] < 0) ? (256 + bytes[offset + 3]) : bytes[offset + 3]) << 24;
		return value;
	}

	private static final int CHAR_SIZE = 2;
	private static final int UTF16_ENCODING = 20;
	private static final int UTF8_ENCODING = 10;
	// text reader state
	private int encoding;
	private InputStream input;
	public String text;
	private int position;
	
	/**
	 * Opens the provided stream in the provided encoding, "UTF8" or "Unicode".
	 *
	 * @param	inputStream	The input stream
	 * @param	encoding	The stream's encoding format.
	 * @throws	UnsupportedEncodingException	If the encoding type is unknown.
	 */
	public void open(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
		input = inputStream;
		text = null;
		position = 0;

		if ("UTF8".equals(encoding)) {
			this.encoding = UTF8_ENCODING;
		} else if ("Unicode".equals(encoding)) {
			this.encoding = UTF16_ENCODING;
		} else {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Returns the next line read in from the stream until the end is reached, the line ends with \r\n (\r cut out) or only \n otherwise.
	 *
	 * @return	The next line, or null at the end.
	 * @throws	IOException	If an I/O error occurs.
	 */
	public String readLine() throws IOException {
		if (text == null) {
			loadContent();
		}

		if (position >= text.length()) {
			return null;
		}

		int nl = text.indexOf('\n', position);
		
		if (nl == -1) {
			String line = text.substring(position);
			position = text.length();
			return line;
		}

		String line = text.substring(position, nl);
		position = nl + 1;

		// Strips the '\r' of a "\r\n" line ending.
		if (line.endsWith("\r")) {
			return line.substring(0, line.length() - 1);
		}
		
		return line;
	}

	/**
	 * @return	The remaining non-empty lines, each followed by '\n', or null at the end.
	 * @throws	IOException	If an I/O error occurs.
	 */
	public String readAll() throws IOException {
		if (text == null) {
			loadContent();
		}

		if (position >= text.length()) {
			return null;
		}
		
		StringBuffer buff = new StringBuffer();
		String line;

		while ((line = readLine()) != null) {
			// Empty lines are skipped.
			if (!line.equals("")) {
				buff.append(line);
				buff.append('\n');
			}
		}
		System.out.println(buff.toString());
		return buff.toString();
	}

	/**
	 * Reads a number of characters and stores them in an array.
	 *
	 * @param	buffer	The array to store the chars in.
	 * @param	offset	Where to start writing.
	 * @param	count	The number of chars to read.
	 * @return	The number of chars read.
	 * @throws	IOException	If an I/O error occurs.
	 */
	public int read(char[] buffer, int offset, int count) throws IOException {
		if (text == null) {
			loadContent();
		}

		// Clamped so that reading past the end returns fewer chars, or 0.
		if (count > (text.length() - position)) {
			count = text.length() - position;
		}
		
		text.getChars(position, position + count, buffer, offset);
		position += count;

		return count;
	}

	/**
	 * Closes the underlying InputStream.
	 */
	public void close() throws IOException {
		input.close();
	}


	/**
	 * Loads the content of the file, converting to utf16 if needed. The file could be UTF8 or UTF16 encoded.
	 */
	public void loadContent() throws IOException {
		try {
			byte[] data = new byte[0x1000];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// room for the length prefix readUTF expects
			bos.write(0);
			bos.write(0);

			for (int read = input.read(data); read > 0; read = input.read(data)) {
				bos.write(data, 0, read);
			}

			bos.close();
			byte[] content = bos.toByteArray();

			// add the length of the string so DataInputStream.readUTF will accept the string.
			content[0] = (byte) (((content.length - CHAR_SIZE) & 0xFF00) >> 8);
			content[1] = (byte) (content.length - CHAR_SIZE);

			switch (encoding) {
				case UTF8_ENCODING:

					DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(content));
					text = dataInput.readUTF();
					dataInput.close();
					break;
				case UTF16_ENCODING:

					StringBuffer sb = new StringBuffer();
					int offset = 0;
					int byteOffset = 1;

					// The first two file bytes, after the prefix, are read high byte first to
					// check for a byte order mark.
					char lead = (char) (((content[2] << 8) & 0xFF00) | (content[2 + byteOffset] & 0xFF));

					switch (lead) {
						case 0xFFFE:
							// hmm little-endian then
							offset = 1;
							byteOffset = 0;
							break;
						case 0xFEFF: // big-endian byte order --> nothing changes
							break;
						default: // no byte order mark --> append the leading char ;)
							// Without a mark these two bytes are already the first char, so it is
							// kept.
							sb.append(lead);
							break;
					}

					// Starts past the prefix and the first char, which was handled above.
					for (int i = 2 + CHAR_SIZE; i < content.length; i += CHAR_SIZE) {
						sb.append((char) (((content[i + offset] << 8) & 0xFF00) | (content[i + byteOffset] & 0xFF)));
					}

					text = sb.toString();
					System.out.println("str is "+text);
					break;
			}

			// remove the U+FEFF byte order mark if the file was UTF8-BOM-encoded
			if (text.length() > 0 && 0xFEFF == text.charAt(0)) {
				text = text.substring(1);
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

}
