package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the collectors against sockets opened on this machine.
 */
public class NetstatV1CollectorTest {

    private ServerSocket listener;
    private DatagramSocket datagrams;

    @Before
    public void openSockets() throws Exception {
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        datagrams = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    }

    @After
    public void closeSockets() throws Exception {
        // Closing both frees the ports, so each test starts with its own fresh sockets.
        listener.close();
        datagrams.close();
    }

    /** the rows of the message for the protocol and port on 127.0.0.1 */
    private static List rowsOf(Message message, String protocol, int port) {
        List found = new ArrayList();
        Vector rows = message.getDataVector();
        // Row 0 is the header row, so the search starts at 1. Columns are matched by position (0
        // protocol, 3 local address, 5 local port) and compared as strings, so for port 5000 a row
        // matches only when row[5] equals "5000".
        for (int r = 1; r < rows.size(); r++) {
            Object[] row = (Object[]) rows.elementAt(r);
            if (protocol.equals(row[0]) && "127.0.0.1".equals(row[3]) && String.valueOf(port).equals(row[5]))
                found.add(row);
        }
        return found;
    }

    /** the key of the one ERROR_LOG message a run returns */
    private static String errorKey(NetstatV1 collector) {
        Message[] result = collector.executeV2();
        assertEquals(1, result.length);
        assertEquals("ERROR_LOG", result[0].getTable());
        // Row 1 is the first data row under the MESSAGE_KEY and MESSAGE_TEXT header, and its first
        // cell is the key.
        return (String) ((Object[]) result[0].getDataVector().elementAt(1))[0];
    }

    @Test
    public void collectsTheListeningPortUnderEachTableName() {
        Message[] result = new NetstatV1().executeV2();
        assertEquals(1, result.length);
        assertEquals("UNIX_NETSTAT_V1", result[0].getTable());
        assertEquals("PROTOCOL", ((String[]) result[0].getDataVector().elementAt(0))[0]);
        // The listener must appear exactly once, with LISTEN held in column 9.
        List rows = rowsOf(result[0], "tcp", listener.getLocalPort());
        assertEquals(1, rows.size());
        assertEquals("LISTEN", ((Object[]) rows.get(0))[9]);

        // The subclass must report the same socket under its own table name.
        result = new NetstatV1test().executeV2();
        assertEquals("UNIX_NETSTAT_T1", result[0].getTable());
        assertEquals(1, rowsOf(result[0], "tcp", listener.getLocalPort()).size());
    }

    @Test
    public void rejectsBadParameterValues() {
        NetstatV1 collector = new NetstatV1();
        // Two values for RESOLVE_ADDRESSES are rejected with HCVHC0010E, and the value "yes" with
        // HCVHC0009E. The subclass rejects PROTOCOL icmp with HCVHC0030E.
        collector.addParameterValue("RESOLVE_ADDRESSES", "1");
        collector.addParameterValue("RESOLVE_ADDRESSES", "0");
        assertEquals("HCVHC0010E", errorKey(collector));

        collector = new NetstatV1();
        collector.addParameterValue("RESOLVE_ADDRESSES", "yes");
        assertEquals("HCVHC0009E", errorKey(collector));

        collector = new NetstatV1test();
        collector.addParameterValue("PROTOCOL", "icmp");
        assertEquals("HCVHC0030E", errorKey(collector));
    }

    @Test
    public void filtersByStateAndProtocol() {
        NetstatV1 collector = new NetstatV1();
        // The test expects the same state given in two cases to yield the listener once, not
        // twice. The UDP socket, which is not listening, must be filtered out.
        collector.addParameterValue("STATE", "listen");
        collector.addParameterValue("STATE", "LISTEN");
        Message table = collector.executeV2()[0];
        assertEquals(1, rowsOf(table, "tcp", listener.getLocalPort()).size());
        assertEquals(0, rowsOf(table, "udp", datagrams.getLocalPort()).size());

        collector = new NetstatV1();
        // Upper-case UDP must still select the lower-case "udp" rows and drop the TCP listener.
        collector.addParameterValue("PROTOCOL", "UDP");
        table = collector.executeV2()[0];
        assertEquals(0, rowsOf(table, "tcp", listener.getLocalPort()).size());
        assertEquals(1, rowsOf(table, "udp", datagrams.getLocalPort()).size());
    }

    @Test
    public void reportsAFailingCommandAndReturnsTheHeaders() {
        final List keys = new ArrayList();
        // Overriding logMessage records each key instead of printing it, so the test can check
        // which keys were logged and which came last.
        NetstatV1 collector = new NetstatV1() {
            public void logMessage(String key, String bundle, String text, Object[] args) {
                keys.add(key);
            }
        };
        // Linux netstat does not take the other systems' "-f inet": it writes to stderr and exits 1
        String osName = System.getProperty("os.name");
        // Reporting the OS as AIX makes the collector run the form that fails on Linux. The
        // finally block restores the property even if executeV2 throws.
        System.setProperty("os.name", "AIX");
        Message[] result;
        try {
            result = collector.executeV2();
        } finally {
            System.setProperty("os.name", osName);
        }
        assertEquals("UNIX_NETSTAT_V1", result[0].getTable());
        // Only the header row remains. HCVHC0033W must have been logged at some point, and
        // HCVHC0014E must be the last key logged.
        assertEquals(1, result[0].getDataVector().size());
        assertTrue(keys.toString(), keys.contains("HCVHC0033W"));
        assertEquals("HCVHC0014E", keys.get(keys.size() - 1));
    }

    @Test
    public void logsTheEntryAndExitInformation() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // An autoflushing stream over a buffer captures what the collector logs; the original
        // stream is restored in finally.
        System.setErr(new PrintStream(buffer, true));
        try {
            new NetstatV1().executeV2();
        } finally {
            System.setErr(stderr);
        }
        String log = buffer.toString();
        // The log must hold the entry banner, each parameter's name, and the table headers joined
        // with " | ".
        assertTrue(log, log.contains("Collector entry information BEGINS"));
        assertTrue(log, log.contains("name: RESOLVE_ADDRESSES"));
        assertTrue(log, log.contains("name: STATE"));
        assertTrue(log, log.contains("Table headers: PROTOCOL | RECV_QUEUE | SEND_QUEUE"));
    }
}
