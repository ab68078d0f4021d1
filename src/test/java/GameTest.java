/*
 * Drives the game end to end inside MicroEmulator's headless host. host() runs once: it starts the
 * emulator, wraps its device to count vibrations and listens to every repaint. Each test then
 * feeds key codes through the current MIDlet's DisplayAccess. It polls with waitFor until screen
 * pixels, repaint counts or private canvas fields (read by reflection) reach the expected state.
 * Positions are compared as tile rows and columns through where(), and settings through the
 * decoded rec_bool record store. The repaint and vibration counters are written on host threads
 * and read on the test thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * Runs the MIDlet in MicroEmulator's headless host, presses keys the way the host does and reads
 * the screen, the record store and the canvases' state. Every test starts the MIDlet anew.
 */
public class GameTest {
    /**
     * Key codes as the host delivers them; moves() relies on UP, DOWN, LEFT and RIGHT being -1 to
     * -4 in that order, and HASH and ZERO are the character codes of '#' and '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, HASH = 35, ZERO = 48;
    // placeholder colours (src/main/resources)
    static final int INTRO = 0x6CA6D1, LOGO = 0x142878, PIECE12 = 0xE6781E, SPLASH = 0x781E1E, MENU = 0x1E5A28,
            FONT = 0xFAFAFA, CURSOR = 0xFFDC00, ON = 0x00C800, OFF = 0xC80000, YEAR = 0xB4B4FF, MARK = 0x00E6E6,
            RESULT1 = 0xC86400;

    /**
     * Emulator display component whose current image rgb(x, y) samples.
     */
    static DisplayComponent screen;
    /**
     * Volatile because the repaint listener and the device proxy update these on host threads
     * while tests read them; tests snapshot paints and wait for it to grow to know that frames
     * have passed.
     */
    static volatile int paints, vibrations;
    /**
     * Set by the repaint listener, reset by a test before the moves whose frames it must catch,
     * since the marks may be gone before the test can sample the screen.
     */
    static volatile boolean marksSeen;
    /**
     * Menu canvas of the MIDlet started last; start() replaces it on every restart.
     */
    static MenuCanvas menu;

    @BeforeClass
    public static void host() throws Exception {
        // The headless host runs on its own thread with an in-memory record store and the system
        // class loader, naming the MIDlet class to launch.
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Stripmaze"})).start();
        waitFor(() -> DeviceFactory.getDevice() != null && Stripmaze.display != null, "host start");
        // counts Display.vibrate calls, which reach the device
        Device device = DeviceFactory.getDevice();
        // Swaps DeviceFactory's static device for a proxy, so later device calls that go through
        // DeviceFactory reach the counter.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) vibrations++;
            // Every call, vibrate included, is forwarded to the original device, so the emulator
            // behaves as before.
            return m.invoke(device, a);
        }));
        screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
        screen.addDisplayRepaintListener(image -> {
            paints++;
            // Both pixels in the top row must show the mark colour in the same repaint image to
            // count as the marks being shown.
            if (rgb(image, 55, 14) == MARK && rgb(image, 111, 14) == MARK) marksSeen = true;
        });
    }

    /** Ends the running MIDlet with its own keys, then starts it again and waits for the menu. */
    @Before
    public void restart() throws Exception {
        exit();
        start();
        waitFor(() -> num(menu, "menuState") == 0, "intro end");
        // Cleared after the intro so each test counts only its own vibrations.
        vibrations = 0;
    }

    static void exit() throws Exception {
        // The loop gives up silently after 20 s instead of failing; the following start() then
        // waits for a new menu anyway.
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() instanceof Stripmaze && System.currentTimeMillis() < end) {
            // ZERO leaves the game for the menu and HASH backs out of menu screens and ends the
            // MIDlet from the main menu, so repeated presses walk out from any screen.
            press(Stripmaze.display.getCurrent() instanceof MazeCanvas ? ZERO : HASH);
            Thread.sleep(300);
        }
    }

    static void start() throws Exception {
        MenuCanvas old = menu;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Comparing with the previous menu keeps the old MenuCanvas, possibly still current for a
        // moment, from being taken as the new one.
        waitFor(() -> Stripmaze.display.getCurrent() instanceof MenuCanvas && Stripmaze.display.getCurrent() != old,
                "new menu");
        menu = (MenuCanvas) Stripmaze.display.getCurrent();
    }

    @Test
    public void startShowsIntroThenMenuAndStartsTune() throws Exception {
        // Uses exit and start directly instead of relying on restart() alone, which waits past the
        // intro, so the intro frames can be seen from the beginning.
        exit();
        start();
        waitFor(() -> rgb(0, 0) == INTRO && rgb(36, 82) == LOGO, "blue fill and logo");
        waitFor(() -> rgb(66, 112) == PIECE12, "twelfth logo piece");
        waitFor(() -> rgb(0, 0) == SPLASH, "splash");
        waitFor(() -> num(menu, "menuState") == 0, "menu");
        Thread.sleep(300);
        assertEquals(MENU, rgb(0, 0));
        assertEquals(CURSOR, rgb(57, 116));
        // Menu rows are 12 pixels apart starting at y 116, so the five rows are sampled at 116,
        // 128, 140, 152 and 164.
        for (int row = 0; row < 5; row++) assertEquals(FONT, rgb(71, 116 + 12 * row));
        assertEquals(Player.STARTED, ((Player) get(menu, "music")).getState());
    }

    @Test
    public void menuCursorStopsAtFirstAndLastRowAndSelectOpensRow() throws Exception {
        keys(UP);
        assertEquals(CURSOR, rgb(57, 116));
        // Six presses from row 0 would pass row 4; the cursor must stop on row 4 at y 164 while
        // row 3 at y 152 shows the plain menu colour.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(CURSOR, rgb(57, 116 + 48));
        assertEquals(MENU, rgb(57, 116 + 36));
        keys(UP);
        assertEquals(CURSOR, rgb(57, 116 + 36));
        keys(DOWN, FIRE);
        assertEquals(YEAR, rgb(55, 168));
    }

    // also: the three records that carry the level
    @Test
    public void settingsToggleAreSavedAtOnceAndLoadedOnNextStart() throws Exception {
        // Stores level 4 first, so each of the three setting records written by the toggles
        // carries 4.
        menu.saveSettings(4);
        Player tune = (Player) get(menu, "music");
        keys(DOWN, FIRE);
        assertMarks(ON, ON, ON);
        keys(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertMarks(OFF, OFF, OFF);
        assertEquals(Player.PREFETCHED, tune.getState());
        // Decoded as setting, level per record: all three settings off, each record still holding
        // level 4.
        assertArrayEquals(new int[] {0, 4, 0, 4, 0, 4}, records());
        restart();
        keys(DOWN, FIRE);
        assertMarks(OFF, OFF, OFF);
        keys(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertMarks(ON, ON, ON);
        assertArrayEquals(new int[] {1, 4, 1, 4, 1, 4}, records());
    }

    @Test
    public void controlsHelpAndInfoDrawTextAndGoBackToFirstRow() throws Exception {
        // Each entry: rows to move down from row 0, x of a text pixel at y 105 on that screen, and
        // the key that goes back.
        int[][] screens = {{2, 55, HASH}, {3, 61, SOFT_RIGHT}, {4, 55, HASH}};
        for (int[] s : screens) {
            // The DOWN count can be absolute because each back key returns the cursor to row 0, as
            // checked below.
            for (int i = 0; i < s[0]; i++) keys(DOWN);
            keys(FIRE);
            assertEquals(FONT, rgb(s[1], 105));
            assertEquals(FONT, rgb(138, 199));
            keys(s[2]);
            assertEquals(0, num(menu, "menuState"));
            assertEquals(0, num(menu, "menuIndex"));
            assertEquals(CURSOR, rgb(57, 116));
        }
    }

    @Test
    public void playShowsLoadingThenGameAtSavedLevel() throws Exception {
        menu.saveSettings(2);
        press(FIRE);
        waitFor(() -> rgb(65, 141) == FONT && Stripmaze.display.getCurrent() == menu, "loading caption");
        MazeCanvas game = game();
        assertEquals(2, num(game, "level"));
        // The expected colour works out to 0xF03C3C, since 20 * 3 << 8 is 60 << 8 = 0x3C00 added
        // to 0xF0003C.
        waitFor(() -> rgb(85, 181) == 0xF0003C + (20 * 3 << 8), "digit 3");
        assertEquals(FONT, rgb(57, 193));
        assertArrayEquals(new int[] {3, 2, 4, 10}, where(game));
    }

    @Test
    public void oneKeyMovesBothAndAHeldKeyKeepsMovingToWallAndEdge() throws Exception {
        MazeCanvas game = play(0);
        move(game, LEFT);
        assertArrayEquals(new int[] {3, 0, 3, 10}, where(game));
        access().keyPressed(RIGHT);
        // The key is held rather than pressed, so the player keeps stepping until column 14.
        waitFor(() -> num(game, "playerTileX") == 14, "player at the edge");
        int p = paints;
        // Twenty more repaints while still held show that neither figure moves past the edge or
        // the wall.
        waitFor(() -> paints > p + 20, "frames");
        access().keyReleased(RIGHT);
        assertArrayEquals(new int[] {3, 1, 3, 14}, where(game));
        move(game, LEFT);
        assertArrayEquals(new int[] {3, 0, 3, 13}, where(game));
    }

    // rule: a wall stops one figure while the other moves, in each direction, on this or the next cell
    @Test
    public void wallsStopOneFigureInEachDirection() throws Exception {
        MazeCanvas game = play(0);
        move(game, RIGHT);
        assertArrayEquals(new int[] {3, 1, 3, 12}, where(game));
        move(game, DOWN);
        assertArrayEquals(new int[] {4, 1, 3, 12}, where(game));
        move(game, LEFT);
        assertArrayEquals(new int[] {4, 1, 3, 11}, where(game));
        move(game, UP);
        assertArrayEquals(new int[] {3, 1, 3, 11}, where(game));
    }

    // also: a fall of both figures at once vibrates once
    @Test
    public void fallPlaysFramesVibratesOnceAndPutsBothBack() throws Exception {
        MazeCanvas game = play(0);
        move(game, LEFT);
        move(game, LEFT);
        assertArrayEquals(new int[] {3, 0, 3, 9}, where(game));
        // A one-element array so the lambda can keep the highest playerFrame seen across polls;
        // the wait ends only after frame 3 was seen and the frame is back at 0.
        int[] frame = {0};
        press(LEFT);
        waitFor(() -> {
            frame[0] = Math.max(frame[0], num(game, "playerFrame"));
            return frame[0] == 3 && num(game, "playerFrame") == 0;
        }, "fall frames");
        assertArrayEquals(new int[] {3, 1, 3, 11}, where(game));
        assertEquals(1, vibrations);
        moves(game, "RUU");
        assertArrayEquals(new int[] {3, 1, 3, 11}, where(game));
        assertEquals(2, vibrations);
    }

    @Test
    public void bothOnGoalsShowsMarksAndLoadsNextMap() throws Exception {
        MazeCanvas game = play(0);
        marksSeen = false;
        moves(game, "RDDR");
        assertTrue(marksSeen);
        assertEquals(1, num(game, "level"));
        assertArrayEquals(new int[] {2, 2, 4, 10}, where(game));
    }

    // also: a key on the result screen waits for the image to settle
    @Test
    public void resultImageSlidesPlaysTuneAndAKeyGoesOnOnceSettled() throws Exception {
        MazeCanvas game = play(1);
        Player tune = (Player) get(game, "resultMusic");
        moves(game, "LDRRDR");
        waitFor(() -> rgb(0, 206) == RESULT1, "result image");
        // Pressed before the image reaches the top; the level still being 1 afterwards shows this
        // key did not advance.
        press(FIRE);
        waitFor(() -> rgb(0, 0) == RESULT1, "result settled");
        assertEquals(1, num(game, "level"));
        waitFor(() -> (Boolean) get(game, "canAdvance"), "result ready");
        assertEquals(Player.STARTED, tune.getState());
        // Once canAdvance is set, FIRE moves on to the next level.
        move(game, FIRE);
        assertEquals(2, num(game, "level"));
        assertArrayEquals(new int[] {3, 2, 4, 10}, where(game));
    }

    // rule: after level 12 play goes back to level 1, and leaving is refused while a result shows
    @Test
    public void lastLevelGoesBackToFirstAndLeavingDuringResultIsRefused() throws Exception {
        MazeCanvas game = play(11);
        moves(game, "LDRRRRLDRDL");
        waitFor(() -> (Boolean) get(game, "showingResult"), "result");
        // keys() rather than move(), because no step follows and the screen must stay on the game.
        keys(ZERO);
        assertSame(game, Stripmaze.display.getCurrent());
        waitFor(() -> (Boolean) get(game, "canAdvance"), "result ready");
        // Once the result is ready, ZERO moves on instead of leaving, and level 11 wraps to level
        // 0.
        move(game, ZERO);
        assertSame(game, Stripmaze.display.getCurrent());
        assertEquals(0, num(game, "level"));
        assertArrayEquals(new int[] {3, 1, 3, 11}, where(game));
    }

    // also: leaving mid-step puts the figures back on their start cells
    @Test
    public void leavingSavesLevelForPlayAndForNextStart() throws Exception {
        MazeCanvas game = play(0);
        moves(game, "RDDR");
        press(LEFT);
        // ZERO is pressed while playerStep shows a step in progress.
        waitFor(() -> num(game, "playerStep") > 0, "a step under way");
        keys(ZERO);
        assertSame(menu, Stripmaze.display.getCurrent());
        // The first record's level field must hold 1, the level reached by the solved map.
        assertEquals(1, records()[1]);
        press(FIRE);
        assertEquals(1, num(game(), "level"));
        int p = paints;
        waitFor(() -> paints > p + 16, "frames");
        assertArrayEquals(new int[] {2, 2, 4, 10}, where(game));
        assertTrue(resting(game));
        // SOFT_RIGHT also returns from the game to the menu.
        keys(SOFT_RIGHT);
        assertSame(menu, Stripmaze.display.getCurrent());
        restart();
        // play(-1) saves nothing, so level 1 here can only have been loaded from the record store
        // on the new start.
        assertEquals(1, num(play(-1), "level"));
    }

    @Test
    public void hashOnMainMenuEndsMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        keys(HASH);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Saves the level (unless negative) as the game does, selects Play and waits for the game. */
    static MazeCanvas play(int level) throws Exception {
        // A negative level skips saving, leaving whatever the record store already holds.
        if (level >= 0) menu.saveSettings(level);
        press(FIRE);
        return game();
    }

    static MazeCanvas game() throws Exception {
        waitFor(() -> Stripmaze.display.getCurrent() instanceof MazeCanvas, "game screen");
        MazeCanvas game = (MazeCanvas) Stripmaze.display.getCurrent();
        // gameState 1 means the level has loaded and play has begun.
        waitFor(() -> num(game, "gameState") == 1, "level loaded");
        return game;
    }

    static void moves(MazeCanvas game, String keys) throws Exception {
        // Maps each letter to a key code: 'U' gives -1 - 0 = -1 (UP) and 'R' gives -1 - 3 = -4
        // (RIGHT); any other letter gives -1 - (-1) = 0.
        for (char c : keys.toCharArray()) move(game, -1 - "UDLR".indexOf(c));
    }

    /** One key, then the frames of one step (and of a fall), until both figures rest on cells. */
    static void move(MazeCanvas game, int key) throws Exception {
        int p = paints;
        press(key);
        // Requires more than 16 repaints before testing resting(), so the test does not pass
        // before the step even starts.
        waitFor(() -> paints > p + 16 && resting(game), "move");
    }

    static boolean resting(MazeCanvas game) {
        // A figure rests when its pixel position equals its tile mapped to the screen: column 11
        // gives x = 11 * 12 - 1 = 131 and row 3 gives y = 3 * 12 + 58 = 94.
        return num(game, "playerX") == num(game, "playerTileX") * 12 - 1
                && num(game, "playerY") == num(game, "playerTileY") * 12 + 58
                && num(game, "partnerX") == num(game, "partnerTileX") * 12 - 1
                && num(game, "partnerY") == num(game, "partnerTileY") * 12 + 58;
    }

    /** partner row, partner column, player row, player column */
    static int[] where(MazeCanvas game) {
        return new int[] {num(game, "partnerTileY"), num(game, "partnerTileX"), num(game, "playerTileY"),
                num(game, "playerTileX")};
    }

    static void assertMarks(int music, int sound, int vibration) {
        // The music, sound and vibration marks are 12 pixels apart in one column.
        assertEquals(music, rgb(115, 126));
        assertEquals(sound, rgb(115, 138));
        assertEquals(vibration, rgb(115, 150));
    }

    /** rec_bool as setting, level, setting, level, ... (1 for on) */
    static int[] records() throws Exception {
        // Opened without create, so the store must already exist; record ids start at 1.
        RecordStore store = RecordStore.openRecordStore("rec_bool", false);
        int[] values = new int[store.getNumRecords() * 2];
        for (int id = 1; id <= store.getNumRecords(); id++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // Record id 2 fills indexes 2 and 3: its boolean first, then its int.
            values[id * 2 - 2] = in.readBoolean() ? 1 : 0;
            values[id * 2 - 1] = in.readInt();
        }
        store.closeRecordStore();
        return values;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static void press(int key) {
        DisplayAccess access = access();
        // Press and release are sent back to back, so the canvas sees a single tap with no hold.
        access.keyPressed(key);
        access.keyReleased(key);
    }

    static void keys(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            // The pause gives the canvas time to act on the key and repaint before the next key or
            // check.
            Thread.sleep(300);
        }
    }

    static int rgb(int x, int y) {
        return rgb(screen.getDisplayImage(), x, y);
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Reads one pixel and drops the alpha byte, so results compare directly with the 0xRRGGBB
        // constants.
        return pixel[0] & 0xFFFFFF;
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Polls every 2 ms and fails after 30 s with the name of the awaited state.
            Thread.sleep(2);
        }
    }

    static Object get(Object owner, String name) {
        try {
            // Looks only at fields declared on the object's own class, not inherited ones; a
            // missing name becomes an IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object owner, String name) {
        // Unboxes, so it suits int fields only.
        return (Integer) get(owner, name);
    }

}
