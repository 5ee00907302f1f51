import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1 (GameLevel): a normal round to its end, a hard round that ends on a crash, the pause menu. */
public class RunJumpTest {

    /** Steps the round, jumping on the ideal step up to jumps times, until it shows its result. */
    static int play(Object level, int jumps) {
        // Gives up after 6000 steps, so a round that never ends fails rather than hangs.
        for (int i = 0; i < 6000; i++) {
            int state = Phone.intField(level, "state");
            // 8 and 9 both mean the round has ended; the hard round's check below tells them apart
            // by rank.
            if (state == 8 || state == 9) {
                return state;
            }
            if (state == 0 && (Boolean) Phone.field(level, "introDone")) {
                Phone.press(Phone.OK);
            } else if (state == 3 && jumps > 0 && Phone.intField(level, "frame") == 4
                    && Phone.intField(level, "playerFrame") == 3 && !(Boolean) Phone.field(level, "jumping")) {
                // Presses only on the ideal step and never in the air; each press spends one of
                // the jumps.
                Phone.press(Phone.OK);
                jumps--;
            } else {
                Phone.tick(1);
            }
        }
        throw new AssertionError("the round did not end");
    }

    @Test
    public void normalRoundUnlocksHardAndHardRoundEndsOnACrash() {
        MainGame game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.state);
        Object level = Phone.field(game, "gameLevelObj");

        // pause in the run, then resume: the round goes on where it was
        while (!(Boolean) Phone.field(level, "introDone")) {
            Phone.tick(1);
        }
        Phone.press(Phone.OK);
        while (Phone.intField(level, "state") != 3) {
            Phone.tick(1);
        }
        int worldX = Phone.intField(level, "worldX");
        // BACK in the run opens the pause menu (11); OK there goes back to the game (7).
        Phone.press(Phone.BACK);
        assertEquals(11, game.state);
        Phone.press(Phone.OK);
        assertEquals(7, game.state);
        assertEquals(3, Phone.intField(level, "state"));
        // the resuming cycle runs one step of the same round
        assertEquals(level, Phone.field(game, "gameLevelObj"));
        assertEquals(worldX + 10, Phone.intField(level, "worldX"));

        assertEquals(8, play(level, 1000));
        assertEquals(0, Phone.intField(level, "rank"));
        assertTrue(game.hardUnlocked1);
        assertTrue(game.isUnlocked(0));
        assertEquals(game.spareCount, game.loadScores(0)[0]);

        // records menu, back to the game choice, one step right to the hard button
        Phone.press(Phone.OK);
        assertEquals(9, Phone.intField(level, "state"));
        Phone.toGameChoice();
        Phone.press(Phone.RIGHT);
        Phone.tick(10);
        Phone.press(Phone.FIRE);
        level = Phone.field(game, "gameLevelObj");
        assertTrue((Boolean) Phone.field(level, "hardMode"));
        // With only three jumps the runner hits a hurdle, and sprite 12 is the crash.
        int end = play(level, 3);
        assertEquals(12, Phone.intField(level, "playerSprite"));
        // A score that ranks nowhere (negative rank) ends in state 9, one that ranks in 8.
        int rank = MainGame.findRank(new int[] {320, 240, 160, 100}, game.score);
        assertEquals(rank < 0 ? 9 : 8, end);
    }
}
