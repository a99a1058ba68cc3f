package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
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

    @Before
    public void openSockets() throws Exception {
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void closeSockets() throws Exception {
        listener.close();
    }

    /** the rows of the message whose local address and port are the given ones */
    private static List rowsOf(Message message, String address, int port) {
        List found = new ArrayList();
        Vector rows = message.getDataVector();
        for (int r = 1; r < rows.size(); r++) {
            Object[] row = (Object[]) rows.elementAt(r);
            if (address.equals(row[3]) && String.valueOf(port).equals(row[5]))
                found.add(row);
        }
        return found;
    }

    @Test
    public void collectsTheListeningPortUnderEachTableName() {
        Message[] result = new NetstatV1().executeV2();
        assertEquals(1, result.length);
        assertEquals("UNIX_NETSTAT_V1", result[0].getTable());
        assertEquals("PROTOCOL", ((String[]) result[0].getDataVector().elementAt(0))[0]);
        List rows = rowsOf(result[0], "127.0.0.1", listener.getLocalPort());
        assertEquals(1, rows.size());
        Object[] row = (Object[]) rows.get(0);
        assertEquals("tcp", row[0]);
        assertEquals("LISTEN", row[9]);

        result = new NetstatV1test().executeV2();
        assertEquals("UNIX_NETSTAT_T1", result[0].getTable());
        assertEquals(1, rowsOf(result[0], "127.0.0.1", listener.getLocalPort()).size());
    }

    @Test
    public void logsTheEntryAndExitInformation() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(buffer, true));
        try {
            new NetstatV1().executeV2();
        } finally {
            System.setErr(stderr);
        }
        String log = buffer.toString();
        assertTrue(log, log.contains("Collector entry information BEGINS"));
        assertTrue(log, log.contains("name: RESOLVE_ADDRESSES"));
        assertTrue(log, log.contains("name: STATE"));
        assertTrue(log, log.contains("Table headers: PROTOCOL | RECV_QUEUE | SEND_QUEUE"));
    }
}
