/*
 * Plays the rows game through a parked loop, pressing OK once a row reaches the line and ticking
 * otherwise. The normal round must clear every row for 300 and unlock the hard mode. The hard
 * round plays 300 cycles, then moves the clock past its forty seconds and checks the end state
 * against the hard ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 3 (OptionsScreen): a normal round of 20 rows, a hard round against the countdown. */
public class RowsTest {

    /** Steps play, pressing OK once a row lies on the line, for the given cycles or to the end. */
    static void play(Object round, int cycles) {
        for (int i = 0; i < cycles && Phone.intField(round, "state") <= 1; i++) {
            int state = Phone.intField(round, "state");
            // The distance is travel minus the row's place, row times rowPitch. For example, row 3
            // with rowPitch 20 sits at 60, so a travel of 57 with speed 4 gives |-3| <= 4 and
            // presses OK.
            int distance = Phone.intField(round, "travel")
                    - Phone.intField(round, "row") * Phone.intField(round, "rowPitch");
            // rowTried limits the presses to one per row, and play stops as soon as the state
            // rises above 1.
            if (state == 1 && !(Boolean) Phone.field(round, "rowTried")
                    && Math.abs(distance) <= Phone.intField(round, "speed")) {
                Phone.press(Phone.OK);
            } else {
                Phone.tick(1);
            }
        }
    }

    @Test
    public void normalRoundRanksAndUnlocksAndHardRoundEndsWithTheCountdown() {
        MainGame game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        Object round = Phone.startGame(4);
        assertEquals(9, game.state);
        play(round, 5000);
        assertEquals(2, Phone.intField(round, "state"));
        assertEquals(0, Phone.intField(round, "rowsLeft"));
        assertEquals(300, game.score);
        assertTrue(game.hardUnlocked3);
        assertTrue(game.isUnlocked(2));
        assertEquals(300, game.loadScores(2)[0]);

        Phone.press(Phone.OK);
        assertEquals(7, Phone.intField(round, "state"));
        Phone.toGameChoice();
        round = Phone.startGame(5);
        assertTrue((Boolean) Phone.field(round, "hard"));
        play(round, 300);
        assertTrue(game.score > 0);
        // the forty seconds run out
        game.addTime(40000L);
        play(round, 2);
        assertEquals(0L, game.elapsedTime);
        int score = game.score;
        // findRank against the hard table decides the ending: a negative rank expects state 7,
        // otherwise 2. The top of slot 6 must be the larger of the score and 100.
        int rank = MainGame.findRank(new int[] {100, 90, 75, 60}, score);
        assertEquals(rank < 0 ? 7 : 2, Phone.intField(round, "state"));
        assertEquals(Math.max(score, 100), game.loadScores(6)[0]);
    }
}
