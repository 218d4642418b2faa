package app.galvarix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TvLink.find against an SSDP responder on 127.0.0.1:1900 that answers from two addresses. */
@RunWith(RobolectricTestRunner.class)
public class TvFindTest {
    static final String ANSWER = "HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:1\r\n"
            + "LOCATION: http://%s:8008/dd.xml\r\n\r\n";

    /**
     * Written by the responder thread and read by the test thread, hence a concurrent list.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    DatagramSocket listen, first, second;

    @Before
    public void startResponder() throws Exception {
        // The test relies on this to bring find's search to the loopback responder, while the HOST
        // header checked below still names the multicast group.
        System.setProperty("tvfind.address", "127.0.0.1");
        listen = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
        first = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // Port 0 lets the system pick free ports; only the two addresses matter here.
        second = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    // Blocks until a search arrives; closing listen in stopResponder makes it
                    // throw, which ends the loop.
                    listen.receive(p);
                    received.add(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII));
                    for (DatagramSocket s : new DatagramSocket[] { first, second }) {
                        byte[] a = String.format(ANSWER, s.getLocalAddress().getHostAddress())
                                .getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
                // The test is over.
            }
        }).start();
    }

    @After
    public void stopResponder() {
        listen.close();
        first.close();
        second.close();
        System.clearProperty("tvfind.address");
    }

    @Test
    public void findResolvesEachAnswerWithItsAddress() throws Exception {
        JSONArray answers = new Page().call("find", "{\"st\":\"ssdp:all\",\"seconds\":1}").data.getJSONArray("answers");

        assertFalse(received.isEmpty());
        assertTrue(received.get(0).contains("\r\nST: ssdp:all\r\n"));
        assertTrue(received.get(0).contains("\r\nMX: 1\r\n"));
        assertTrue(received.get(0).contains("\r\nHOST: 239.255.255.250:1900\r\n"));
        // Two answers per search received, however many times find sent its search within the
        // second.
        assertEquals(2 * received.size(), answers.length());
        int fromSecond = 0;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            assertEquals(String.format(ANSWER, a.getString("address")), a.getString("text"));
            if (a.getString("address").equals("127.0.0.2")) fromSecond++;
        }
        assertEquals(received.size(), fromSecond);
    }

    @Test
    public void searchTargetWithASpaceRejectsAndSendsNothing() throws Exception {
        Page.Answer a = new Page().call("find", "{\"st\":\"ssdp all\",\"seconds\":1}");

        assertEquals("bad_address", a.code);
        // Gives the responder thread time to record a packet, had one been sent.
        Thread.sleep(300);
        assertTrue(received.isEmpty());
    }
}
