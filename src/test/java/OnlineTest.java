import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** XMain's HTTP helpers, as a subclass calls them, against the game server stand-in. */
public class OnlineTest {

    static MainGame game;
    static GameServerStub server;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServerStub(0, "/stop");
        game = Phone.start();
        Phone.waitLanguageList();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void waitAnswer() {
        long end = System.currentTimeMillis() + 10000;
        while (!game.isHTTPTransSucceed() && game.getHttpError() == 0 && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
    }

    /** Reads an int, a long and a string, in that order. */
    static void assertValues() {
        assertEquals(4 + 8 + 2 + 5, game.getHTTPDataSize());
        assertEquals(1234567, game.bytesToInt(game.getHTTPData(4), 0));
        byte[] b = game.getHTTPData(8);
        assertEquals(0x0102030405060708L, ((long) game.bytesToInt(b, 0) << 32) | (game.bytesToInt(b, 4) & 0xFFFFFFFFL));
        assertEquals("score", game.getHTTPString());
    }

    @Test
    public void postedValuesComeBackAndAGetPollsTheLastBody() {
        game.startHTTPConnection();
        game.setURL(server.url("/exchange"));
        game.setConnectionType(0);
        game.addHTTPData(1234567);
        game.addHTTPData(0x0102030405060708L);
        game.addHTTPData("score");
        game.sendHTTPData();
        waitAnswer();
        assertTrue(game.isHTTPTransSucceed());
        assertValues();

        game.killHTTP();
        game.startHTTPConnection();
        game.setURL(server.url("/exchange"));
        game.setConnectionType(1);
        waitAnswer();
        assertTrue(game.isHTTPTransSucceed());
        assertValues();
        game.killHTTP();
    }

    @Test
    public void theStopByteEndsFurtherExchanges() {
        game.startHTTPConnection();
        game.setURL(server.url("/stop"));
        game.setConnectionType(0);
        game.addHTTPData(new byte[] {1, 2});
        game.sendHTTPData();
        waitAnswer();
        assertEquals(5, game.getHttpError());
        int requests = server.requests();
        game.addHTTPData(7);
        game.sendHTTPData();
        Phone.sleep(1500);
        assertEquals(requests, server.requests());
        assertArrayEquals(new byte[0], game.getHTTPData(0));
        game.killHTTP();
    }
}
