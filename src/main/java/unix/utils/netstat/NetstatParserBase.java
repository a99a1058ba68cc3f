/*
 * Gives every netstat output parser one shared logger from the Logger singleton.
 */
package unix.utils.netstat;

import any.common.Logger;

public abstract class NetstatParserBase implements NetstatOutputParser{

	Logger log = Logger.getInstance();

}
