import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs, each from the main menu back to it; the game ends last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Shared by every test and set once by toMenu before any of them runs.
     */
    static MainGame game;

    @BeforeClass
    public static void toMenu() {
        game = Phone.toMenu();
    }

    static Object menu() {
        return Phone.menu();
    }

    static int menuState() {
        return Phone.intField(menu(), "state");
    }

    static void open(int entry) {
        Phone.open(entry);
    }

    @Test
    public void a_carouselMovesAndALockedHardButtonDoesNothing() {
        // Entry 0 opens the game choice. RIGHT with ten cycles moves the carousel one button, so
        // countEnabled must read 1, and FIRE on that locked hard button must leave game.state at
        // 4. LEFT must bring the count back to 0.
        open(0);
        assertEquals(2, menuState());
        RotatingList buttons = (RotatingList) Phone.field(menu(), "buttonList");
        Phone.press(Phone.RIGHT);
        Phone.tick(10);
        assertEquals(1, buttons.countEnabled());
        Phone.press(Phone.FIRE);
        assertEquals(4, game.state);
        Phone.press(Phone.LEFT);
        Phone.tick(10);
        assertEquals(0, buttons.countEnabled());
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());
        // a 176 px screen has buttons 24 px wide, and a step of 48 px is reached exactly by the
        // slide's speeds 8, 16, 24
        int width = XMain.width;
        // The width is changed only while open builds the carousel and is then restored, so the
        // list keeps the 176 px layout. The two steps to the right must land exactly on button 2,
        // since 8 + 16 + 24 make the 48 px step.
        XMain.width = 176;
        open(0);
        XMain.width = width;
        buttons = (RotatingList) Phone.field(menu(), "buttonList");
        Phone.press(Phone.RIGHT);
        Phone.tick(10);
        Phone.press(Phone.RIGHT);
        Phone.tick(10);
        assertEquals(2, buttons.countEnabled());
        Phone.press(Phone.BACK);
    }

    @Test
    public void b_highScoresWalkTheGamesOfBothCategories() {
        // Entry 1 leads to the high scores. OK enters the first category, LEFT moves from the
        // first game to memory, and BACK, DOWN and OK open the second category.
        open(1);
        assertEquals(21, menuState());
        Phone.press(Phone.OK);
        assertEquals(8, menuState());
        assertEquals("run and jump", Phone.field(menu(), "title"));
        assertEquals(200, ((int[]) Phone.field(menu(), "scores"))[0]);
        assertEquals("Ana", ((String[]) Phone.field(menu(), "labels"))[0]);
        Phone.press(Phone.LEFT);
        assertEquals("memory", Phone.field(menu(), "title"));
        assertEquals(120, ((int[]) Phone.field(menu(), "scores"))[3]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(320, ((int[]) Phone.field(menu(), "scores"))[0]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());
    }

    @Test
    public void c_helpCyclesTheGamesAndScrolls() {
        open(3);
        assertEquals(9, menuState());
        assertEquals("run and jump", Phone.field(menu(), "title"));
        Phone.press(Phone.RIGHT);
        assertEquals("balance", Phone.field(menu(), "title"));
        Object text = Phone.field(menu(), "dialog");
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.intField(text, "firstLine"));
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());

        // an empty text that is not the literal, and scrolling it, show nothing and do not fail
        ScrollableTextPanel panel = new ScrollableTextPanel(0, 0, 100, 50, false);
        // new String() gives an empty text that is a separate object, so the panel is checked on
        // emptiness rather than on identity with the literal. lines must stay null even after
        // scrolling.
        panel.setText(new String(), 0, -1);
        panel.scrollBy(1);
        assertEquals(null, Phone.field(panel, "lines"));
        // new text starts the ticker again from the bottom edge
        String words = String.join(" ", java.util.Collections.nCopies(30, "word"));
        panel.setText(words, 0, -1);
        panel.scrollTick();
        panel.scrollTick();
        // Two ticks move the text, and setting the same text again must put textY back at the
        // panel's height of 50.
        panel.setText(words, 0, -1);
        assertEquals(50, Phone.intField(panel, "textY"));
    }

    @Test
    public void d_aboutShowsTheVersion() {
        open(4);
        assertEquals(7, menuState());
        String about = (String) Phone.field(menu(), "selectedLabel");
        assertTrue(about, about.startsWith("version 1.0.0"));
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());
    }

    @Test
    public void e_cheatUnlocksEveryHardMode() {
        // The key sequence toggles: the first time it sets bUnlockLevels and unlocks slot 3, and
        // the second time locks slot 3 again.
        for (int key : new int[] {'#', '2', '2', '*'}) {
            Phone.press(key);
        }
        assertTrue(XMain.bUnlockLevels);
        assertTrue(game.isUnlocked(3));
        // the game choice reads the unlocks when the menus are loaded again, after a game
        open(0);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.state);
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.tick(3);
        assertEquals(23, menuState());
        Phone.press(Phone.RIGHT);
        Phone.tick(10);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.state);
        assertTrue((Boolean) Phone.field(Phone.field(game, "gameLevelObj"), "hardMode"));
        for (int key : new int[] {'#', '2', '2', '*'}) {
            Phone.press(key);
        }
        assertFalse(game.isUnlocked(3));
        // pause menu, main menu, confirm
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.tick(3);
        assertEquals(1, menuState());
    }

    @Test
    public void f_hiddenScreenStopsTheMusicAndDropsHeldKeys() {
        // With music looping, hideNotify must set loopSound to -1 and showNotify must set it back
        // to 1. A key held before hiding must be cleared from both inputRepeated and inputPressed.
        game.setSoundOn(true);
        game.setMusicOn(true);
        game.loopMusic();
        assertEquals(1, Phone.field(SoundPlayer.class, "loopSound"));
        game.keyPressed(Phone.DOWN);
        game.hideNotify();
        assertEquals(-1, Phone.field(SoundPlayer.class, "loopSound"));
        game.showNotify();
        assertEquals(1, Phone.field(SoundPlayer.class, "loopSound"));
        assertEquals(XMain.INPUT_NONE, game.inputRepeated);
        assertEquals(XMain.INPUT_NONE, game.inputPressed);
        // hidden in a game: the pause menu
        open(0);
        Phone.press(Phone.FIRE);
        Phone.tick(20);
        game.hideNotify();
        assertEquals(11, game.state);
        game.showNotify();
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.tick(3);
        assertEquals(1, menuState());
        // Sound and music are switched off again so that later tests start silent.
        game.setSoundOn(false);
        game.setMusicOn(false);
    }

    @Test
    public void g_settingsSwitchSoundAndLanguage() {
        open(2);
        assertEquals(5, menuState());
        assertEquals("settings", Phone.field(menu(), "title"));
        RotatingList rows = (RotatingList) Phone.field(menu(), "settingsList");
        // On row 0, the first RIGHT turns music on and a second RIGHT turns it off. DOWN then
        // RIGHT changes the language, after which the title, the row labels and, after BACK, the
        // main list come back in Portuguese.
        Phone.press(Phone.RIGHT);
        assertTrue(game.getMusicOn());
        assertEquals(0, rows.selected);
        Phone.press(Phone.RIGHT);
        assertFalse(game.getMusicOn());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("opções", Phone.field(menu(), "title"));
        assertEquals("idioma", rows.labels[2]);
        Phone.press(Phone.BACK);
        assertEquals("jogar", ((RotatingList) Phone.field(menu(), "mainList")).labels[0]);
    }

    @Test
    public void h_scoresUnlocksAndLanguageSurviveARestart() {
        open(0);
        // A normal memory game to 210 writes the records. The restarted JVM must then print the
        // language, the slot 3 scores with 210 on top, and the slot 3 unlock.
        Object round = Phone.startGame(6);
        MemoryTest.play(round, 200);
        String restarted = Phone.restart();
        assertTrue(restarted, restarted.contains("language=pt"));
        assertTrue(restarted, restarted.contains("scores3=[210, 200, 180, 160]"));
        assertTrue(restarted, restarted.contains("unlocked3=true"));
        Phone.press(Phone.OK);
        Phone.toGameChoice();
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());
    }

    @Test
    public void i_moveUpPastDisabledItemsWrapsTheWindowToTheEnd() {
        // Row 0 is added disabled, so moving up from row 1 must skip it and wrap to row 3, and
        // windowStart must move to 2.
        RotatingList list = new RotatingList(0, 20, 10, 0, -1, -1, 4);
        for (int i = 0; i < 4; i++) {
            list.addLabel("" + i, i > 0);
        }
        list.selected = 1;
        list.moveUp();
        assertEquals(3, list.selected);
        assertEquals(2, list.windowStart);
    }

    @Test
    public void z_exitAsksThenEndsTheGame() {
        // Entry 5 asks first, and BACK returns to state 1. The second time, the loop runs again,
        // so OK goes through the real key path, must clear isRunning, and leaves GMIDlet.
        open(5);
        assertEquals(10, menuState());
        Phone.press(Phone.BACK);
        assertEquals(1, menuState());
        open(5);
        Phone.unfreeze();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
        Phone.key(Phone.OK);
        assertFalse((Boolean) Phone.field(game, "isRunning"));
        // the emulator is back at its launcher
        assertTrue(Phone.waitEnded());
    }
}
