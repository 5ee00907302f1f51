import java.util.Arrays;

/**
 * Run by Phone.restart in a JVM of its own: starts the game on the records of an earlier run and
 * prints what the start shows and what the records hold.
 */
public final class Restart {
    public static void main(String[] args) {
        try {
            MainGame game = Phone.start();
            long end = System.currentTimeMillis() + 10000;
            // Up to 10 s for state 2. A run that finds saved records prints "prompt"; otherwise it
            // prints "language list".
            while (game.state != 2 && System.currentTimeMillis() < end) {
                Phone.sleep(20);
            }
            System.out.println(game.state == 2 ? "prompt" : "language list");
            if (game.state == 2) {
                Phone.key(Phone.OK);
                Phone.waitState(4);
                System.out.println("language=" + StartupMenu.languages[StartupMenu.languageIndex]);
                // Eight score tables, two per game, and four unlock flags.
                for (int i = 0; i < 8; i++) {
                    System.out.println("scores" + i + "=" + Arrays.toString(game.loadScores(i)));
                }
                for (int i = 0; i < 4; i++) {
                    System.out.println("unlocked" + i + "=" + game.isUnlocked(i));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            // Exiting in finally ends the child even after a failure, so Phone.child does not wait
            // out its 120 s.
            System.exit(0);
        }
    }
}
