package app.galvarix.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Finds TVs on the local network with an SSDP M-SEARCH sent to the
 * multicast group, collecting every answer until the time is up. */
public final class TvFind {
    /** Largest answer read; longer ones are cut off. */
    public static final int MAX_ANSWER_BYTES = 2048;
    public static final int MAX_ANSWERS = 64;

    /** One answer, verbatim: the address it came from and its text. */
    public static final class Answer {
        public final String address;
        public final String text;

        Answer(String address, String text) {
            this.address = address;
            this.text = text;
        }
    }

    private TvFind() {}

    /** Sends an M-SEARCH for the given search target and returns the
     * answers heard within the given number of seconds (1 to 5). */
    public static List<Answer> search(String st, double seconds) throws TvLink.Failure {
        // Only printable ASCII from 0x21 to 0x7e, 1 to 200 characters. Spaces, CR and LF cannot
        // appear, so the target cannot add header lines.
        if (st == null || !st.matches("[\\x21-\\x7e]{1,200}")) {
            throw new TvLink.Failure("bad_address", "bad search");
        }
        // Clamped to 1..5 seconds: 0.2 becomes 1, and 10 becomes 5.
        double timeout = Math.min(Math.max(seconds, 1), 5);
        String search = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + (int) Math.min(timeout, 3) + "\r\n"
                + "ST: " + st + "\r\n\r\n";
        byte[] msg = search.getBytes(StandardCharsets.US_ASCII);
        List<Answer> out = new ArrayList<>();
        try (DatagramSocket sock = new DatagramSocket()) {
            // The short receive timeout lets the loop check the deadline and the resend time about
            // every 100 ms.
            sock.setSoTimeout(100);
            // The search goes out up to three times, 300 ms apart; the tvfind.address setting can
            // point it at another address.
            DatagramPacket outPacket = new DatagramPacket(msg, msg.length,
                    InetAddress.getByName(System.getProperty("tvfind.address", "239.255.255.250")), 1900);
            byte[] buf = new byte[MAX_ANSWER_BYTES];
            int sent = 0, tries = 0;
            String sendTrouble = "";
            long nextSend = System.currentTimeMillis();
            long end = nextSend + (long) (timeout * 1000);
            while (System.currentTimeMillis() < end) {
                if (tries < 3 && System.currentTimeMillis() >= nextSend) {
                    try {
                        sock.send(outPacket);
                        sent++;
                    } catch (IOException e) {
                        sendTrouble = String.valueOf(e.getMessage());
                    }
                    tries++;
                    nextSend = System.currentTimeMillis() + 300;
                    // Raised only after all three tries have failed. One successful send is enough
                    // to keep listening.
                    if (tries == 3 && sent == 0) {
                        // Every send failed: no point waiting for answers.
                        throw new TvLink.Failure("not_allowed",
                                "this phone can't search the network ("
                                        + sendTrouble + ")");
                    }
                }
                DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(inPacket);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Answers past MAX_ANSWERS are still read and dropped, until the time runs out.
                if (out.size() < MAX_ANSWERS && inPacket.getAddress() != null) {
                    out.add(new Answer(
                            inPacket.getAddress().getHostAddress(),
                            new String(inPacket.getData(), 0,
                                    inPacket.getLength(), StandardCharsets.UTF_8)));
                }
            }
        } catch (TvLink.Failure fail) {
            // Passed on as is, rather than turned into an "unreachable" failure.
            throw fail;
        } catch (IOException e) {
            throw new TvLink.Failure("unreachable", "couldn't search: " + e.getMessage());
        }
        return out;
    }
}
