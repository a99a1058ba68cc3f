/*
 * Feeds fixed netstat and ss output to the three parsers and checks the NetstatLine objects they
 * return, then checks NetstatLine's rules for splitting an address from its port. The lines helper
 * wraps the sample text in an ArrayList, the type the parsers take. assertLine compares protocol,
 * both addresses, both ports and state in one call, with null meaning no value. The samples mix
 * real rows with titles, headers and incomplete lines, so each expected array length counts only
 * the kept rows.
 */
package unix.utils.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The parsers and NetstatLine's address rules, on command output held here.
 */
public class NetstatParsersTest {

    private static ArrayList lines(String[] output) {
        // Copying gives a resizable ArrayList rather than the fixed-size list Arrays.asList
        // returns.
        return new ArrayList(Arrays.asList(output));
    }

    private static void assertLine(NetstatLine line, String proto, String localAddr, String localPort,
            String remoteAddr, String remotePort, String state) {
        assertEquals(proto, line.getProtocol());
        assertEquals(localAddr, line.getLocalAddr());
        assertEquals(localPort, line.getLocalPort());
        assertEquals(remoteAddr, line.getRemoteAddr());
        assertEquals(remotePort, line.getRemotePort());
        assertEquals(state, line.getState());
    }

    @Test
    public void parsesLinuxAndAixNetstatLines() {
        // Seven lines yield four connections. The title and column header are skipped, and so is
        // the last tcp line, which has no foreign address or state. tcp6 and tcp4 come back as
        // tcp. ":::22" splits at its last colon into "::" and "22", and the AIX form
        // "192.0.2.7.4109" splits at its last dot. The UDP line without a state gets a null state.
        NetstatLine[] parsed = new UnixNetstatParser().parseNetstatOutput(lines(new String[] {
                "Active Internet connections (servers and established)",
                "Proto Recv-Q Send-Q Local Address           Foreign Address         State",
                "tcp        0      0 0.0.0.0:22              0.0.0.0:*               LISTEN",
                "tcp6       0      0 :::22                   :::*                    LISTEN",
                "udp        0      0 0.0.0.0:68              0.0.0.0:*",
                "tcp4      24      0  192.0.2.7.4109          203.0.113.17.80        ESTABLISHED",
                "tcp        0      0 0.0.0.0:80",
        }));
        assertEquals(4, parsed.length);
        assertLine(parsed[0], "tcp", "0.0.0.0", "22", "0.0.0.0", "*", "LISTEN");
        assertLine(parsed[1], "tcp", "::", "22", "::", "*", "LISTEN");
        assertLine(parsed[2], "udp", "0.0.0.0", "68", "0.0.0.0", "*", null);
        assertLine(parsed[3], "tcp", "192.0.2.7", "4109", "203.0.113.17", "80", "ESTABLISHED");
        // On the AIX line the first number, 24, is the receive queue and the second, 0, the send
        // queue.
        assertEquals(Integer.valueOf(24), parsed[3].getRecvq());
        assertEquals(Integer.valueOf(0), parsed[3].getSendq());
    }

    @Test
    public void parsesSolarisSections() {
        // Only rows inside a section count, so the leading "*.*" row before "TCP: IPv4" is
        // dropped. Section titles, column headers, dashes and blank lines are skipped, leaving six
        // rows. The protocol comes from the section title in lower case, and a "*" address becomes
        // 0.0.0.0.
        NetstatLine[] parsed = new SolarisNetstatParser().parseNetstatOutput(lines(new String[] {
                "*.*                  *.*                      0      0  49152      0 IDLE",
                "TCP: IPv4",
                "   Local Address        Remote Address    Swind Send-Q Rwind Recv-Q    State",
                "-------------------- -------------------- ----- ------ ----- ------ -----------",
                "*.631                *.*                      0      0  49152      0 LISTEN",
                "      127.0.0.1.2936       127.0.0.1.2936  49152      7 49152      3 TIME_WAIT",
                "",
                "UDP: IPv4",
                "   Local Address        Remote Address      State",
                "      *.sunrpc                              Idle",
                "      127.0.0.1.18602      127.0.0.1.18601  Connected",
                "      127.0.0.1.68              127.0.0.1.1023   1024   1024      0      0 Idle",
                "SCTP: IPv4",
                "127.0.0.1.33010      203.0.113.11.35302       0      0  65536      0 10 ESTABLISHED",
        }));
        assertEquals(6, parsed.length);
        assertLine(parsed[0], "tcp", "0.0.0.0", "631", "0.0.0.0", "*", "LISTEN");
        // In the TCP section Send-Q is the fourth column and Recv-Q the sixth, so the TIME_WAIT
        // row gives a send queue of 7 and a receive queue of 3.
        assertLine(parsed[1], "tcp", "127.0.0.1", "2936", "127.0.0.1", "2936", "TIME_WAIT");
        assertEquals(Integer.valueOf(7), parsed[1].getSendq());
        assertEquals(Integer.valueOf(3), parsed[1].getRecvq());
        // A UDP row with no remote field leaves the remote address and port null, and a service
        // name such as sunrpc is kept as the port.
        assertLine(parsed[2], "udp", "0.0.0.0", "sunrpc", null, null, "Idle");
        assertLine(parsed[3], "udp", "127.0.0.1", "18602", "127.0.0.1", "18601", "Connected");
        // Extra numeric columns on a UDP row must not shift the fields: the state is still Idle.
        assertLine(parsed[4], "udp", "127.0.0.1", "68", "127.0.0.1", "1023", "Idle");
        // The SCTP section yields protocol "sctp", and its extra column before the state is passed
        // over.
        assertLine(parsed[5], "sctp", "127.0.0.1", "33010", "203.0.113.11", "35302", "ESTABLISHED");
    }

    @Test
    public void parsesSsLines() {
        // ss gives the protocol in the Netid column and the state second. The header is skipped,
        // and the last line, which ends in a users field, is left out too, so five lines yield
        // three. State names stay as ss prints them, such as UNCONN and ESTAB.
        NetstatLine[] parsed = new SSCommandParser().parseNetstatOutput(lines(new String[] {
                "Netid State  Recv-Q Send-Q Local Address:Port  Peer Address:Port",
                "tcp   LISTEN 0      128          0.0.0.0:22        0.0.0.0:*",
                "udp   UNCONN 0      0          127.0.0.1:323       0.0.0.0:*",
                "tcp   ESTAB  5      36         192.0.2.5:22   198.51.100.9:50912",
                "tcp   LISTEN 0      128          0.0.0.0:25        0.0.0.0:*     users:((\"smtpd\"))",
        }));
        assertEquals(3, parsed.length);
        assertLine(parsed[0], "tcp", "0.0.0.0", "22", "0.0.0.0", "*", "LISTEN");
        assertLine(parsed[1], "udp", "127.0.0.1", "323", "0.0.0.0", "*", "UNCONN");
        assertLine(parsed[2], "tcp", "192.0.2.5", "22", "198.51.100.9", "50912", "ESTAB");
        // ss lists Recv-Q before Send-Q, giving 5 and 36 on the ESTAB row.
        assertEquals(Integer.valueOf(5), parsed[2].getRecvq());
        assertEquals(Integer.valueOf(36), parsed[2].getSendq());
    }

    @Test
    public void splitsAddressesAndPorts() {
        // A bare IPv4 address is kept whole with a null port, not split at its last dot into
        // "192.0.2" and "1".
        NetstatLine line = new NetstatLine();
        line.setLocalAddrPort("192.0.2.1");
        assertEquals("192.0.2.1", line.getLocalAddr());
        assertNull(line.getLocalPort());

        line = new NetstatLine();
        // The colon decides the split here, so the dotted service name after it becomes the port.
        line.setLocalAddrPort("server:site.name");
        assertEquals("server", line.getLocalAddr());
        assertEquals("site.name", line.getLocalPort());

        line = new NetstatLine();
        line.setRemoteAddrPort("::ffff:192.0.2.1.8080");
        assertEquals("::ffff:192.0.2.1", line.getRemoteAddr());
        assertEquals("8080", line.getRemotePort());

        line = new NetstatLine();
        line.setRemoteAddrPort("*:*");
        assertEquals("0.0.0.0", line.getRemoteAddr());
        assertEquals("*", line.getRemotePort());

        try {
            // "22" has neither a colon nor a dot, so the setter must throw
            // IllegalArgumentException; fail is reached only if it does not.
            new NetstatLine().setLocalAddrPort("22");
            fail("a value with no separator is not an address and port");
        } catch (IllegalArgumentException expected) {
        }
    }
}
