/*
 * Drives the balance game through a parked game loop, stepping it cycle by cycle with Phone's
 * tick, press and hold and reading its private fields by reflection. The normal round steers the
 * pointer back toward the centre and presses OK once the drag is long enough and the pointer is
 * close to centre, until spareCount passes 200. The clock is then pushed past its minute, and the
 * round must end with the hard mode unlocked and the score recorded. The hard round types each
 * word it shows, checks that the score grew by whole words, and then ends the run with a wrong
 * digit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 2 (ScrollGame): the normal round's countdown, the hard mode's typed words. */
public class BalanceTest {

    /** One cycle of play that keeps the pointer near the centre by turning it back. */
    static void steer(Object round) {
        // The sign of offset gives the side of centre and movingLeft gives the direction of
        // travel. The opposite key is held for two cycles only while the pointer moves away from
        // centre; otherwise one plain cycle passes. For example, offset 5 with movingLeft false
        // holds LEFT.
        int offset = Phone.intField(round, "offset");
        boolean left = (Boolean) Phone.field(round, "movingLeft");
        if (offset > 0 && !left) {
            Phone.hold(Phone.LEFT, 2);
        } else if (offset < 0 && left) {
            Phone.hold(Phone.RIGHT, 2);
        } else {
            Phone.tick(1);
        }
    }

    @Test
    public void normalRoundEndsWithTheCountdownAndHardWordsScoreOrEndTheRun() {
        MainGame game = Phone.toMenu();
        // the countdown's font (3) draws the milliseconds' letters as digits of one width
        game.startCountdown(59111L);
        // The texts for 59111 and 59999 ms differ only in their digits, so equal measured widths
        // show that every digit takes the same space.
        String ones = (String) Phone.field(game, "timeText");
        game.startCountdown(59999L);
        assertEquals(BitmapFont.measureText(3, ones), BitmapFont.measureText(3, (String) Phone.field(game, "timeText")));
        // FIRE and three cycles leave the main menu for the game choice; startGame(2) then steps
        // right twice and reads screens[2 / 2], the scrollGameObj field.
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        Object round = Phone.startGame(2);
        assertEquals(8, game.state);
        // OK is pressed only in state 1 with a drag of at least 60 and an offset within 11 of
        // centre. Every other cycle steers, so the loop stops once spareCount exceeds 200.
        while (game.spareCount <= 200) {
            int state = Phone.intField(round, "state");
            if (state == 1 && Phone.intField(round, "dragDistance") >= 60
                    && Math.abs(Phone.intField(round, "offset")) < 12) {
                Phone.press(Phone.OK);
            } else {
                steer(round);
            }
        }
        // the rest of the minute passes
        game.addTime(60000L);
        // Steering goes on until state 4. After that the timer must be back at zero and the top
        // score in slot 1 must equal spareCount.
        while (Phone.intField(round, "state") != 4) {
            steer(round);
        }
        assertEquals(0L, game.elapsedTime);
        assertTrue(game.hardUnlocked2);
        assertTrue(game.isUnlocked(1));
        assertEquals(game.spareCount, game.loadScores(1)[0]);

        // OK on the finished round must move it to state 5 before toGameChoice goes back to the
        // buttons.
        Phone.press(Phone.OK);
        assertEquals(5, Phone.intField(round, "state"));
        Phone.toGameChoice();
        round = Phone.startGame(3);
        assertTrue((Boolean) Phone.field(round, "hard"));
        // Steering until dragDistance reaches trackLimit makes the round show a word, held as
        // digits in wordSequence and typed as the characters '0' plus each digit.
        int limit = Phone.intField(round, "trackLimit");
        while (Phone.intField(round, "dragDistance") < limit) {
            steer(round);
        }
        short[] word = (short[]) Phone.field(round, "wordSequence");
        assertNotNull(word);
        for (int i = 0; i < word.length; i++) {
            Phone.press('0' + word[i]);
        }
        assertEquals(2, Phone.intField(round, "state"));
        while (Phone.intField(round, "state") == 2) {
            Phone.tick(1);
        }
        int total = game.spareCount;
        // The score must be a positive multiple of the word length, so a five-digit word allows 5,
        // 10, 15 and so on.
        assertTrue(total > 0 && total % word.length == 0);

        while (Phone.intField(round, "dragDistance") < limit) {
            steer(round);
        }
        word = (short[]) Phone.field(round, "wordSequence");
        // The key always differs from the first digit ('3' when that digit is 1, '1' otherwise),
        // so the word is wrong and the round enters state 3.
        Phone.press(word[0] == 1 ? '3' : '1');
        assertEquals(3, Phone.intField(round, "state"));
        while (Phone.intField(round, "state") == 3) {
            Phone.tick(1);
        }
        // findRank against the hard table decides the ending: a negative rank expects state 5, any
        // other rank state 4.
        int rank = MainGame.findRank(new int[] {200, 145, 100, 70}, total);
        assertEquals(rank < 0 ? 5 : 4, Phone.intField(round, "state"));
    }
}
