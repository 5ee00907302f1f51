import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, language list on the first run, sound prompt, title and main menu. */
public class StartTest {

    @Test
    public void firstStartAsksLanguageThenSoundAndASecondStartSkipsTheList() {
        MainGame game = Phone.start();
        Phone.waitLanguageList();
        assertEquals(XMain.STATE_INIT, game.state);
        // the language list: down to the second language, then fire
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(2);
        assertEquals("ligar o som?", StartupMenu.getMenuText(0, 0));
        Phone.key(Phone.OK);
        assertTrue(game.getMusicOn());
        Phone.waitState(4);
        Phone.sleep(500);
        assertEquals("jogar", ImageBank.getStrings(0)[0]);

        // The second start must skip the list and keep pt.
        String second = Phone.restart();
        assertTrue(second, second.contains("prompt") && !second.contains("language list"));
        assertTrue(second, second.contains("language=pt"));
    }
}
