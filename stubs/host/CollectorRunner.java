/*
 * STAND-IN: does the collector framework's part in a run and no more (the host program is not
 * available here). It creates the collector named by the first argument, hands it the
 * NAME=VALUE arguments that follow (a name may repeat), calls executeV2() and prints each
 * returned message's table name and rows, header first, columns separated by " | ".
 */
package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Vector;

public class CollectorRunner {

    public static void main(String[] args) throws Exception {
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            System.out.println("Table: " + messages[i].getTable());
            Vector rows = messages[i].getDataVector();
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = (Object[]) rows.elementAt(r);
                StringBuffer line = new StringBuffer();
                for (int c = 0; c < row.length; c++) {
                    if (c > 0)
                        line.append(" | ");
                    line.append(row[c]);
                }
                System.out.println(line);
            }
        }
    }
}
