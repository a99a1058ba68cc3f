/*
 * Resource bundle for the netstat collector: getContents returns key/value pairs, and the only key
 * is "description".
 */
package unix.any;

import java.util.ListResourceBundle;

/**
 * NetstatV1Messages is the ResourceBundle class that
 * contains messages from the UNIX netstat class
 *
 */
public class NetstatV1Messages extends ListResourceBundle {

     private static final String COPYRIGHT ="Acme Confidential OCO Source Materials " +
            "5724-F82 (C) Copyright Acme Corp. 2003, 2004 The source code for this program is not " +
            "published or otherwise divested of its trade secrets, irrespective of what has been " +
            "deposited with the U.S. Copyright Office.";

    /**
     * The base name to pass when loading this bundle.
     */
    public static final String CLASS_NAME = "unix.any.NetstatV1Messages";

    public static final String description="description";

    /**
     * Each row is a key followed by its text; this text mirrors the DESCRIPTION string in
     * NetstatV1.
     */
    private static final Object[][] contents_ =
    {
       { description     ,"Description: Collects a list of the currently listening TCP and UDP ports.\n"+
                          "Command: netstat\n"+
                          "Default parameters: RESOLVE_ADDRESSES.\n"+
                          "Default values: 0.\n"},

    };


    /**************************************************
    * returns the message resource strings ..*/

    public Object[][] getContents()
    {
        return contents_;
    }
}
