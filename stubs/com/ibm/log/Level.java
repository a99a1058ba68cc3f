/*
 * STAND-IN: a plain stand-in for the collector framework's log level (the host program is not
 * available here). It holds only the constants that any.common.Logger passes.
 */
package com.ibm.log;

public class Level {

    public static final Level DEBUG_MAX = new Level();
    public static final Level DEBUG_MIN = new Level();
    public static final Level INFO = new Level();
    public static final Level WARN = new Level();
    public static final Level ERROR = new Level();
    public static final Level FATAL = new Level();

    private Level() {
    }
}
