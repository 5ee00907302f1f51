/*
 * Plays the memory game in both modes through a parked loop. play waits for state 2, repeats the
 * shown order key by key, and once the score passes its target presses the lamp after the first
 * one, which ends the round. The normal game must end on 210 with hard mode unlocked and that
 * score first in slot 3. The hard game must end on 120, fourth in slot 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 4 (RecordsScreen): orders repeated until a wrong key, in both modes. */
public class MemoryTest {

    /**
     * Order value i picks KEYS[i], so (order[0] + 1) % 4 always names a different lamp than the
     * first of the order.
     */
    static final int[] KEYS = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};

    /** Repeats orders right until the score passes target, then presses a wrong lamp. */
    static void play(Object round, int target) {
        MainGame game = Phone.game;
        while (true) {
            while (Phone.intField(round, "state") != 2) {
                Phone.tick(1);
            }
            int[] order = (int[]) Phone.field(round, "order");
            int length = Phone.intField(round, "length");
            // The score is checked only when a new order is waiting, so each order is finished
            // before the target is tested; a target of 200 therefore stops at 210.
            if (game.score > target) {
                Phone.press(KEYS[(order[0] + 1) % 4]);
                return;
            }
            for (int i = 0; i < length; i++) {
                Phone.press(KEYS[order[i]]);
            }
        }
    }

    @Test
    public void normalGameRanksAndUnlocksAndHardGameEndsOnAWrongKey() {
        MainGame game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        Object round = Phone.startGame(6);
        assertEquals(10, game.state);
        play(round, 200);
        assertEquals(210, game.score);
        assertEquals(3, Phone.intField(round, "state"));
        assertTrue(game.hardUnlocked4);
        assertTrue(game.isUnlocked(3));
        assertEquals(210, game.loadScores(3)[0]);

        Phone.press(Phone.OK);
        assertEquals(8, Phone.intField(round, "state"));
        Phone.toGameChoice();
        round = Phone.startGame(7);
        assertTrue((Boolean) Phone.field(round, "hard"));
        play(round, 100);
        // orders of 3, 4 and 5 lamps: 120 points, fourth place in hard mode
        assertEquals(120, game.score);
        assertEquals(3, Phone.intField(round, "state"));
        assertEquals(120, game.loadScores(7)[3]);
    }
}
