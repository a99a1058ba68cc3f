/*
 * STAND-IN: a plain stand-in for the collector framework's CollectorV2, the base class of every
 * collector (the host program is not available here). It holds only the members the project's
 * files and the runner in stubs/host call; the host's message bundles are not here, so the
 * text a collector gives is used as it is.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class CollectorV2 {

    /**
     * A table definition: its name and its columns.
     */
    public static class CollectorTable {

        private String tableName;
        private Vector columns = new Vector();

        public CollectorTable(String tableName) {
            this.tableName = tableName;
        }

        public void addColumn(Column column) {
            columns.addElement(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * A column definition; only its name is used here.
         */
        public static class Column {

            private String name;

            public Column(String name, int sqlType, int length) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }
    }

    /** parameter name to a Vector of the values handed in under it */
    private Map parameters = new HashMap();

    public abstract Message[] executeV2();

    public abstract Vector getParameters();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    /**
     * Hands in one more value for a parameter; a name may be given several values.
     */
    public void addParameterValue(String name, String value) {
        Vector values = (Vector) parameters.get(name);
        if (values == null) {
            values = new Vector();
            parameters.put(name, values);
        }
        values.addElement(value);
    }

    /**
     * Returns a new Vector of the values handed in under the name, empty when there are none.
     */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameters.get(name);
        return values == null ? new Vector() : new Vector(values);
    }

    public void entry(Object caller, String method) {
        System.err.println("TRACE entry " + caller.getClass().getName() + "." + method);
    }

    public void exit(Object caller, String method) {
        System.err.println("TRACE exit " + caller.getClass().getName() + "." + method);
    }

    public void stackTrace(Throwable t, Object caller, String method) {
        System.err.println("TRACE exception in " + caller.getClass().getName() + "." + method);
        t.printStackTrace();
    }

    /**
     * Returns an ERROR_LOG message holding the key and the formatted text.
     */
    public Message errorMessage(String key, String bundle, String text, Object[] args) {
        Message message = new Message("ERROR_LOG");
        message.getDataVector().addElement(new String[] { "MESSAGE_KEY", "MESSAGE_TEXT" });
        message.getDataVector().addElement(new Object[] { key, MessageFormat.format(text, args) });
        return message;
    }

    /**
     * Writes the key and the formatted text to the host's log, here stderr.
     */
    public void logMessage(String key, String bundle, String text, Object[] args) {
        System.err.println(key + ": " + MessageFormat.format(text, args));
    }
}
