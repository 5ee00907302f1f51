import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, as the phone starts it, and presses its keys.
 * Records are files under a fresh home folder, so a second start in the same JVM finds them.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, OK = -21, BACK = -22;

    static MainGame game;

    /**
     * child passes phone.home, so a child JVM uses the same records folder.
     */
    static String home = System.getProperty("phone.home");

    static {
        try {
            if (home == null) {
                home = Files.createTempDirectory("phone").toString();
            }
            // user.home is set in the static block, before any start, so the emulator's file
            // records go under this folder.
            System.setProperty("user.home", home);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the game again in a new JVM on the same records, as a phone restarts it. */
    static String restart() {
        // Empty resources leave only a path separator before the class path.
        return child("", "Restart");
    }

    /**
     * Runs a main class of the tests in a new JVM on the same records, with a folder of resources
     * before the game's own, and returns what it printed.
     */
    static String child(String resources, String main, String... args) {
        try {
            java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    resources + File.pathSeparator + System.getProperty("java.class.path"),
                    "-Djava.awt.headless=true", "-Dphone.home=" + home, main));
            command.addAll(java.util.Arrays.asList(args));
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // the child ends itself; one that hangs is stopped, and what it printed is returned
            Timer stopper = new Timer(true);
            stopper.schedule(new TimerTask() {
                public void run() {
                    p.destroyForcibly();
                }
            }, 120000);
            // This reads until the child's output closes, when it ends or is stopped after 120 s.
            String out = new String(p.getInputStream().readAllBytes());
            stopper.cancel();
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts GMIDlet through the emulator; extra arguments go before the MIDlet name. */
    static MainGame start(String... extra) {
        // 7 fixed arguments, the extras, then the MIDlet name last: 8 + extra.length.
        String[] args = new String[8 + extra.length];
        String[] base = {"--usesystemclassloader", "--device", "device/device.xml", "--propertiesjad",
                new File("GMIDlet.jad").getAbsolutePath(), "--rms", "file"};
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "GMIDlet";
        Headless.main(args);
        game = XMain.getInstance();
        return game;
    }

    /** Waits, with the game's own loop running, until it reaches a state. */
    static void waitState(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + game.state + " instead of " + state);
            }
            sleep(20);
        }
    }

    /** Waits until the start shows its language list. */
    static void waitLanguageList() {
        long end = System.currentTimeMillis() + 20000;
        while (!Integer.valueOf(1).equals(field(StartupMenu.class, "phase"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no language list");
            }
            sleep(20);
        }
    }

    /** Waits until the MIDlet has ended and the emulator is back at its launcher. */
    static boolean waitEnded() {
        long end = System.currentTimeMillis() + 10000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GMIDlet && System.currentTimeMillis() < end) {
            sleep(50);
        }
        return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    }

    /** Presses and releases a key while the game's loop runs, and waits until it is taken. */
    static void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
        long end = System.currentTimeMillis() + 5000;
        // The loop clears inputPressed once it has taken the key, for up to 5 s. The 300 ms after
        // lets the resulting state settle.
        while (game.inputPressed != XMain.INPUT_NONE && System.currentTimeMillis() < end) {
            sleep(5);
        }
        sleep(300);
    }

    /** Parks the game's loop, so that the test steps it with tick and press. */
    static void freeze() {
        // An interval of 2^40 ms keeps the loop waiting. The 600 ms lets a cycle already running
        // finish before the test steps the game.
        game.interval = 1L << 40;
        sleep(600);
    }

    /** Lets the game's own loop run again. */
    static void unfreeze() {
        game.interval = 125;
        // Threads inside XMain.run are interrupted, so a wait begun with the long interval ends
        // now.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("XMain") && e.getMethodName().equals("run")) {
                    t.interrupt();
                }
            }
        }
    }

    /** One cycle of the game's loop: input if a key came, then logic. */
    static void tick(int cycles) {
        for (int i = 0; i < cycles; i++) {
            // gameInput runs only when a key is pending. Pressed and released are cleared
            // afterwards, but repeated is kept so a held key repeats on later ticks.
            if (game.inputPressed != XMain.INPUT_NONE || game.inputReleased != XMain.INPUT_NONE
                    || game.inputRepeated != XMain.INPUT_NONE) {
                game.gameInput();
                game.inputPressed = XMain.INPUT_NONE;
                game.inputReleased = XMain.INPUT_NONE;
            }
            game.gameLogic();
        }
    }

    /** Presses and releases a key in a parked game, then runs one cycle. */
    static void press(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
        tick(1);
    }

    /** Reads a field of a game object, as the test cannot see its private state otherwise. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // Superclasses are searched up to the one declaring the name. An unknown name runs off
            // the top and fails as IllegalStateException.
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(d -> d.getName().equals(name))) {
                type = type.getSuperclass();
            }
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A Class as owner reads a static field.
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    /** From a fresh start: English, sound off, title skipped, main menu; the loop is then parked. */
    static MainGame toMenu() {
        start();
        waitLanguageList();
        // The first key is taken at the language list, then the game waits for states 2, 3 and 4
        // in turn.
        key(FIRE);
        waitState(2);
        key(BACK);
        waitState(3);
        key(FIRE);
        waitState(4);
        sleep(300);
        freeze();
        return game;
    }

    static Object menu() {
        return field(game, "menuScreenObj");
    }

    /** Moves the main menu's selection to an entry and opens it. */
    static void open(int entry) {
        RotatingList list = (RotatingList) field(menu(), "mainList");
        // DOWN is pressed until countEnabled equals the entry, giving up after count presses.
        for (int i = 0; list.countEnabled() != entry; i++) {
            if (i == list.count) {
                throw new AssertionError("menu entry " + entry + " not reached");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From a game's records menu, its second entry back to the game choice. */
    static void toGameChoice() {
        press(DOWN);
        press(OK);
        tick(3);
    }

    /** From the game choice, steps right to a button and starts it; returns the game's screen. */
    static Object startGame(int button) {
        for (int i = 0; i < button; i++) {
            press(RIGHT);
            tick(10);
        }
        press(FIRE);
        String[] screens = {"gameLevelObj", "scrollGameObj", "optionsScreenObj", "recordsScreenObj"};
        // Each game has two buttons, normal then hard, so button / 2 picks its screen; for example
        // 5 gives optionsScreenObj.
        return field(game, screens[button / 2]);
    }

    /** Holds a key down for some cycles of a parked game, then lets it go. */
    static void hold(int code, int cycles) {
        game.keyPressed(code);
        // The key stays down for all the cycles, then one more cycle takes the release.
        tick(cycles);
        game.keyReleased(code);
        tick(1);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
