package unix.any;

import com.ibm.jac.Message;

/**
 * The UNIX netstat collector lists the listening Unix network ports.
 * It is split into <code>NetstatV1</code> and <code>NetstatV1test</code>.
 * <ul>V1 is for deployment and V1test is for testing.</ul>
 */

public class NetstatV1test extends NetstatV1 {

    /**
     * tableNames - array of table names, specifically designed for testing.
     */
	private String []tableNames;

	/**
	 * Method utility to decorate an existing table name in a specific (transformed) way.
	 *
	 * @param tableName Original table name string
	 *
	 * @return Transformed table name.
	 */
	private String modifyTableName(String tableName) {
        // For "UNIX_NETSTAT_V1", idx is 11 and the result is "UNIX_NETSTAT_T1": the "V" after the
        // underscore becomes "T".
        int idx = tableName.lastIndexOf("_V");
        if (idx == -1) {
            // Without "_V", the first character is replaced by "$", so "ABC" becomes "$BC"; an
            // empty name throws StringIndexOutOfBoundsException.
            return "$"+tableName.substring(1);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(tableName.substring(0,idx+1));
        sb.append("T");
        sb.append(tableName.substring(idx+2));
        return sb.toString();
    }

    /**
     * Constructor
     */
    public NetstatV1test() {
    	// retrieves the stock collector table.
        CollectorTable[] stockTables = super.getTables();
        this.tableNames = new String[stockTables.length];
        for (int i = 0; i < stockTables.length; i++)
            this.tableNames[i] = modifyTableName(stockTables[i].getTableName());
    }

    public CollectorTable[] getTables() {
    	CollectorTable[] stockTables = super.getTables();
        CollectorTable[] newTables =
        	new CollectorTable[stockTables.length];
        for (int i = 0; i < newTables.length; i++) {
        	// Same columns as the parent table under the renamed table name; the Column objects
        	// are shared, not copied.
        	newTables[i] = new CollectorTable(this.tableNames[i]);
            for (int j = 0; j < stockTables[i].getColumns().size(); j++)
                newTables[i].addColumn((CollectorTable.Column) stockTables[i].getColumns().get(j));
        }
        return newTables;
    }

    public Message[] executeV2() {

    	Message[] stockMessages = super.executeV2();

        for (int i = 0; i < stockMessages.length; i++) {
            // Error messages keep their "ERROR_LOG" table; the other messages are renamed by
            // index, which assumes they come in the same order as tableNames.
            if (!stockMessages[i].getTable().equals("ERROR_LOG"))
                stockMessages[i].setTable(this.tableNames[i]);
        }
        return stockMessages;
    }
}
