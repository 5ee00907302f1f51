/*
 * Checks the portal and demo builds, each in a JVM of its own. A lang resource is written into a
 * temporary folder that goes ahead of the game's classpath, and the lines printed by the Variant
 * main class are then matched.
 */
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Portal link and demo build, each from a /lang of the test's own in a JVM of its own. */
public class PortalTest {

    /**
     * The lang file holds a short count of 2, the codes en and pt as UTF strings, then each given
     * key as a further UTF string in the order passed; callers alternate names and values.
     */
    static String run(String mode, String... keys) throws Exception {
        File folder = Files.createTempDirectory("lang").toFile();
        try (DataOutputStream lang = new DataOutputStream(new FileOutputStream(new File(folder, "lang")))) {
            lang.writeShort(2);
            lang.writeUTF("en");
            lang.writeUTF("pt");
            for (String key : keys) {
                lang.writeUTF(key);
            }
        }
        // a first start, with records of its own
        Phone.home = Files.createTempDirectory("phone").toString();
        return Phone.child(folder.getPath(), "Variant", mode);
    }

    @Test
    public void portalEntryFromTheJadOpensTheLinkAndEnds() throws Exception {
        // The portal key points at the JAD's info URL. The build must show a more games entry,
        // reach state 99 with the portal text, and hand the platform the portal link with the info
        // URL appended as an encoded url parameter before it ends.
        String out = run("portal", "portalJadURL", "jad:MIDlet-Info-URL|http://localhost/games?id=7");
        assertTrue(out, out.contains("entries=play,more games,high scores"));
        assertTrue(out, out.contains("state=99"));
        assertTrue(out, out.contains("text=visit the portal"));
        assertTrue(out, out.contains("handle the following URL: http://localhost/games?id=7&url=http%3A%2F%2Flocalhost%2Finfo"));
        assertTrue(out, out.contains("ended=true"));
    }

    @Test
    public void demoBuildShowsItsMarkAndItsMessageOnALockedButton() throws Exception {
        // The demo keys carry the __en suffix. The build must show its mark, reach state 100 with
        // the English message on the locked button, and open the buy link.
        String out = run("demo", "demo", "demoMsg__en", "this is a demo: buy the full game.",
                "demoURL__en", "http://localhost/buy");
        assertTrue(out, out.contains("demo=true"));
        assertTrue(out, out.contains("mark=true"));
        assertTrue(out, out.contains("state=100"));
        assertTrue(out, out.contains("text=this is a demo: buy the full game."));
        assertTrue(out, out.contains("handle the following URL: http://localhost/buy"));
        assertTrue(out, out.contains("ended=true"));
    }
}
