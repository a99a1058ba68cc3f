/*
 * STAND-IN: a plain stand-in for the collector framework's Message (the host program is not
 * available here). It holds only the members the project's files call.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * One returned table: its name and its rows, the header row first.
 */
public class Message {

    private String table;
    private Vector dataVector = new Vector();

    public Message(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Vector getDataVector() {
        return dataVector;
    }
}
