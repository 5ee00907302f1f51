/*
 * Exercises XMain's HTTP exchange from a running game against a local server on a free port. Each
 * exchange begins with startHTTPConnection, then takes a URL and a connection type: type 0 sends
 * the queued data with sendHTTPData, and type 1 reads without sending. waitAnswer polls until
 * success, a nonzero error or ten seconds, and the answer is read back in order with getHTTPData
 * and getHTTPString. The tests cover a round trip, sends of only new data, a retry after a refused
 * connection, a body split across two writes, and the stop answer.
 */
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
        // Port 0 lets the system pick a free port; the "/stop" path is the one the last test
        // expects to end the exchanges.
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
        // The size is 4 bytes for the int and 8 for the long, plus 2 for the string's length and 5
        // for "score".
        assertEquals(4 + 8 + 2 + 5, game.getHTTPDataSize());
        assertEquals(1234567, game.bytesToInt(game.getHTTPData(4), 0));
        byte[] b = game.getHTTPData(8);
        // The long arrives as two ints, high one first. Masking the low one with 0xFFFFFFFFL keeps
        // its sign from filling the upper 32 bits.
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

        // After killHTTP, a type 1 connection to the same path must read back the same values the
        // send left there.
        game.killHTTP();
        game.startHTTPConnection();
        game.setURL(server.url("/exchange"));
        game.setConnectionType(1);
        waitAnswer();
        assertTrue(game.isHTTPTransSucceed());
        assertValues();

        // each later send carries only what was written since the one before
        game.setConnectionType(0);
        // Each answer must hold just the 4 bytes added since the previous send: 7, then 8.
        for (int value = 7; value <= 8; value++) {
            game.startHTTPConnection();
            game.addHTTPData(value);
            game.sendHTTPData();
            waitAnswer();
            assertEquals(4, game.getHTTPDataSize());
            assertEquals(value, game.bytesToInt(game.getHTTPData(4), 0));
        }
        game.killHTTP();
    }

    @Test
    public void afterAFailedSendOnlyWhatIsSentGoesOut() throws Exception {
        // Binding a socket and closing it leaves a port that refuses connections, so the send must
        // fail with error 8.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        game.startHTTPConnection();
        game.setURL("http://localhost:" + closed.getLocalPort() + "/");
        game.setConnectionType(0);
        game.addHTTPData(1);
        game.sendHTTPData();
        waitAnswer();
        assertEquals(8, game.getHttpError());
        // the batch is sent again once the server answers
        game.setURL(server.url("/exchange"));
        long end = System.currentTimeMillis() + 10000;
        while (!game.isHTTPTransSucceed() && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        assertEquals(1, game.bytesToInt(game.getHTTPData(4), 0));
        int requests = server.requests();
        // A value added without sendHTTPData must not go out, so the request count must stay the
        // same over six seconds.
        game.addHTTPData(2);
        Phone.sleep(6000);
        assertEquals(requests, server.requests());
        game.killHTTP();
    }

    @Test
    public void aResponseThatArrivesInTwoPartsIsReadWhole() throws Exception {
        // The server announces a Content-Length of 8 but writes the second 4 bytes 300 ms later,
        // so both ints can be read only if the reader waits for the whole body.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = socket.accept()) {
                java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                // Lines are read up to the empty one so that the request headers are consumed
                // before the answer is written.
                while (!request.readLine().isEmpty()) {
                }
                java.io.OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\n".getBytes());
                out.write(new byte[] {0, 0, 0, 1});
                out.flush();
                Thread.sleep(300);
                out.write(new byte[] {0, 0, 0, 2});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        game.startHTTPConnection();
        game.setURL("http://localhost:" + socket.getLocalPort() + "/");
        game.setConnectionType(1);
        waitAnswer();
        socket.close();
        assertTrue(game.isHTTPTransSucceed());
        assertEquals(1, game.bytesToInt(game.getHTTPData(4), 0));
        assertEquals(2, game.bytesToInt(game.getHTTPData(4), 0));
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
        // The stop answer gives error 5. After it, a further send makes no request and nothing is
        // left to read.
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
