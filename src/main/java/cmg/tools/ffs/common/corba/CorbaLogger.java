package cmg.tools.ffs.common.corba;

/**
 * Logger interface for the FFS's Corba client.
 * <br>
 * The implementation of this interface is passed to the client in its constructor.
 */
public interface CorbaLogger {
	
	/**
	 * Logs warning messages.
     * 
     * @param objects an object, a String, or an array of Objects and Strings for the messages to log.
	 */
	void logWarning(Object... objects);

	/**
	 * Logs info/debug messages.
     * 
     * @param objects an object, a String, or an array of Objects and Strings for the messages to log.
	 */
    void logDebug(Object... objects);

}
