import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The phone for the tests: MicroEmulator's headless host with a 128 x 128 screen unless told,
 * record stores in memory and the MIDlet's classes on the system class loader, so that a test
 * reads the state of the same MarketGame that the MIDlet runs. One MIDlet run per JVM: the game keeps its state in
 * static fields.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private static Common emulator;

    private Phone() {
    }

    /** Sets the host up as Headless.main does, with these lines as the MIDlet's properties. */
    static void boot(String... properties) throws Exception {
        boot(128, 128, properties);
    }

    /** Boots the host on a screen of this size. */
    static void boot(int width, int height, String... properties) throws Exception {
        File jad = File.createTempFile("market", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), (String.join("\n", properties) + "\n").getBytes(StandardCharsets.UTF_8));
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "" + width, "" + height, "--propertiesjad", jad.getPath(), "SMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Swaps the record stores for new ones in which nothing fits, as on a full phone. */
    static void fillStorage() {
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
    }

    /** Starts the MIDlet as a player does and waits for the title menu. */
    static void start() {
        emulator.initMIDlet(true);
        waitFor("the title menu", () -> MarketGame.gameState == 3);
    }

    /** Presses and releases a key on the canvas, through the host's event thread. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Presses a key, then waits until it has acted and the frame that took it has ended: the game
     * drops the keys pressed before then.
     */
    static void press(int key, String what, BooleanSupplier done) {
        press(key);
        waitFor(what, done);
        endFrame();
    }

    /** Presses a key in the shop scene once its tile reveal is over and the keys count again. */
    static void pressInScene(int key, String what, BooleanSupplier done) {
        waitFor("the end of the reveal", () -> (int) get("revealTimer") == 0);
        endFrame();
        press(key, what, done);
    }

    private static void endFrame() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the message on the screen with a key once it waits for one, page by page until done. */
    static void dismiss(int key, String what, BooleanSupplier done) {
        while (true) {
            waitFor("the message to wait for a key", () -> done.getAsBoolean() || (boolean) get("waitingInput"));
            if (done.getAsBoolean())
                return;
            int page = (int) get("scrollOffset");
            press(key, what, () -> done.getAsBoolean() || (int) get("scrollOffset") != page);
        }
    }

    /** Answers the text box on the screen with OK. */
    static void answer(String text) {
        TextBox box = (TextBox) SMIDlet.display.getCurrent();
        box.setString(text);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get("okCommand"), box);
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " in state " + MarketGame.gameState + "/" + get("subState") + " " + get("statusText") + " " + get("menuCursor"));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves a menu's cursor down to a row, wrapping through the title menu's items or the list's. */
    static void cursorTo(int row) {
        while ((int) get("menuCursor") != row) {
            int rows = MarketGame.gameState == 3 ? ((String[]) get("mainMenuItems")).length : (int) get("menuCount");
            int next = ((int) get("menuCursor") + 1) % rows;
            pressInScene(DOWN, "row " + next, () -> (int) get("menuCursor") == next);
        }
    }

    /** Loads the save in record store "game" from the title menu and waits for the shop scene. */
    static void loadFromTitle() {
        cursorTo(1);
        press(FIRE, "the shop scene", () -> MarketGame.gameState == 40);
    }

    /** Starts the MIDlet on this save, loaded from the title menu. */
    static void startSaved(byte[] save) throws Exception {
        startSaved(128, 128, save);
    }

    /** Starts the MIDlet on this save on a screen of this size. */
    static void startSaved(int width, int height, byte[] save) throws Exception {
        boot(width, height);
        record("game", save);
        start();
        loadFromTitle();
    }

    /** From the scene: the shop, then its row 0 超市设备, 1 超市代言人, 2 工作人员 or 3 宣传广告. */
    static void openShop(int row) {
        pressInScene(FIRE, "the shop", () -> (int) get("subState") == 10);
        cursorTo(row);
        pressInScene(FIRE, "the list", () -> (int) get("subState") == 11 + row);
    }

    /** Waits for the next economy tick of the scene. */
    static void waitTick() {
        int ticks = (int) get("playTicks");
        int money = (int) get("money");
        waitFor("an economy tick", () -> (int) get("playTicks") != ticks || (int) get("money") != money
                || MarketGame.gameState != 40);
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of MarketGame's static methods that take no arguments. */
    static Object call(String name) {
        try {
            Method method = MarketGame.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = MarketGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The messages on the screen, one string. */
    static String message() {
        return String.join("", MarketGame.messageLines);
    }

    /** A "game" record as saveGame lays it out: money, customers, traffic, difficulty, name, ticks. */
    static byte[] save(int money, int rating, int traffic, int difficulty, String name, int ticks) {
        byte[] data = new byte[118];
        SMIDlet.writeInt(data, 0, money);
        SMIDlet.writeInt(data, 4, rating);
        SMIDlet.writeInt(data, 20, traffic);
        data[74] = (byte) difficulty;
        byte[] text = SMIDlet.encodeUtf16(name);
        System.arraycopy(text, 0, data, 90, text.length);
        SMIDlet.writeInt(data, 114, ticks);
        return data;
    }

    /** Writes record 1 of a store, as the game would have left it. */
    static void record(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
        else
            rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
