/*
 * Builds a CORBA client around one shared ORB, finds remote objects through it and narrows them to
 * IpChargingManager. init must run first: it stores host and port and creates the ORB, either with
 * initial-host arguments or, when a service name is given, with agent properties and a naming
 * root. getService() then reads a stringified IOR over a plain socket from the stored host and
 * port and converts it, while getService(String) resolves a name through the NameService.
 * terminate shuts the ORB down.
 */
package cmg.tools.ffs.common.corba;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import org.csapi.cs.IpChargingManager;
import org.csapi.cs.IpChargingManagerHelper;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class Corba {
	
	private final CorbaLogger logger;
	
	private ORB orb;
	
	/**
	 * Both stay null until init runs; getService() checks them and throws if either is unset.
	 */
	private String host = null;
	private Integer port = null;

	public Corba(CorbaLogger logger) {
		this.logger = logger;
	}

	public void init(String host, Integer port, String serviceName, String nameServiceName) {
		this.host = host;
		this.port = port;
		String[] arguments = null;
		Properties properties = getOrbProperties(this.logger);
		// Only the nullness of serviceName picks the branch; its value is not passed to the ORB.
		// Port is unboxed in both branches, so a null port throws NullPointerException here.
		if (null == serviceName) {
			arguments = new String[] { "-ORBInitialHost", host, "-ORBInitialPort", Integer.toString(port.intValue()) };
		}
		else {
			properties.put("vbroker.agent.addr", host);
			properties.put("vbroker.agent.port", Integer.toString(port.intValue()));
			properties.put("SVCnameroot", nameServiceName);
			arguments = new String[] { "-SVCnameroot", nameServiceName };
		}
		// The orb field is replaced on every call, so later lookups use the most recent
		// configuration.
		this.orb = ORB.init(arguments, properties);
		if (null == orb) {
            this.logger.logWarning("Failed to initialize ORB with , ");
        } else {
        	this.logger.logDebug("ORB initialized, {vbroker.agent.addr="+host+"} {vbroker.agent.port="+port+"} "+nameServiceName);
        }
	}

	/**
	 * Sets the ORB class and singleton class properties so that ORB.init loads that implementation
	 * instead of the JDK default ORB.
	 */
	private static Properties getOrbProperties(CorbaLogger logger) {
		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBClass", "com.inprise.vbroker.orb.ORB");
		properties.put("org.omg.CORBA.ORBSingletonClass", "com.inprise.vbroker.orb.ORB");
		return properties;
	}

	/**
	 * Requires init to have run first. Passing true blocks until in-progress requests finish.
	 */
	public void terminate(boolean wait_for_completion) {
		orb.shutdown(wait_for_completion);
    }

	public IpChargingManager getChargingManager(String serviceName) throws Exception {
		return IpChargingManagerHelper.narrow(getService(serviceName));
	}

	public IpChargingManager getChargingManager() throws Exception {
		return IpChargingManagerHelper.narrow(getService());
	}

	/**
	 * Reads characters until the peer closes the stream or 1024 have been read. For example, a
	 * 300-character IOR followed by close yields 300 characters, and longer data is cut at 1024.
	 * Socket errors are rethrown as plain Exceptions that carry only the host and port text.
	 */
	private String fetchIOR(String aHost, int aPort) throws Exception {
		int IORLENGTHLIMIT = 1024;
		try (Socket s = new Socket(aHost, aPort); InputStreamReader in = new InputStreamReader(s.getInputStream())) {
			char[] buffer = new char[IORLENGTHLIMIT];
			char c;
			int length = 0;
			boolean atEnd = false;

			while (length < IORLENGTHLIMIT && !atEnd) {
				// end of stream (-1) shows up as '\uffff' once cast to char
				c = (char) in.read();
				if (c == '\uffff') {
					atEnd = true;
				}
				else {
					buffer[length] = c;
					length++;
				}
			}
			return new String(buffer, 0, length);
		}
		catch (UnknownHostException unknownHostException) {
			throw new Exception("Host " + aHost + " unknown.");

		}
		catch (IOException ioException) {
			throw new Exception("Error reading IOR from " + aHost + ":" + aPort);
		}
	}

    public POA getRootPOA() throws InvalidName {
        try {
            // Resolving RootPOA only works with an ORB that registers it, which is why the warning
            // below points at the endorsed library path.
            final org.omg.CORBA.Object poa_obj = this.orb.resolve_initial_references("RootPOA");
            return POAHelper.narrow(poa_obj);
        } catch (final InvalidName invalidName) {
            final StringBuilder message = new StringBuilder("Invalid Name exception when trying to getRootPOA:");
            message.append("\nHave you provided the endorsed path when running the FFS?");
            message.append("\n-Djava.endorsed.dirs=../lib/endorsed");
            this.logger.logWarning(message.toString());
            throw invalidName;
        }
    }

	public org.omg.CORBA.Object getService() throws Exception {
		if ((host == null)) {
			String message = "Host not set. Run the init() method.";
			this.logger.logWarning(message);
			throw new Exception(message);
		}

		if ((port == null)) {
			String message = "Port not set. Run the init() method.";
			this.logger.logWarning(message);
			throw new Exception(message);
		}

		String IOR_address = null;
		org.omg.CORBA.Object objRef = null;

		try {
			this.logger.logDebug("Retrieving IOR address from " + host + ":" + port);
			// Trimming keeps surrounding spaces and line ends sent with the IOR out of
			// string_to_object.
			IOR_address = fetchIOR(host, port).trim();
			this.logger.logDebug("IOR address retrieved!\nIOR_address:\n" + IOR_address);
		}
		catch (Exception e) {
			String message = "Failed to get IOR; " + e.getMessage();
			this.logger.logWarning(message);
			throw new Exception(message);
		}

		try {
			this.logger.logDebug("Converting IOR to an object...");
			objRef = orb.string_to_object(IOR_address);
			this.logger.logDebug("IOR converted!");
			return objRef;
		}
		catch (Exception e) {
			String message = "Failed to convert the IOR to an object!";
			this.logger.logWarning(message);
			throw new Exception(message);
		}
	}

	public org.omg.CORBA.Object getService(String serviceName) throws Exception {
		try {
			// resolve_str takes a slash-separated stringified name. Only NotFound is logged before
			// it is rethrown; other naming exceptions propagate without logging.
			final org.omg.CORBA.Object objRef = orb.resolve_initial_references("NameService");
			final NamingContextExt ncRef = NamingContextExtHelper.narrow(objRef);
			return ncRef.resolve_str(serviceName);
		} catch (NotFound notFoundException) {
			final StringBuilder message = new StringBuilder("NotFound exception when trying to getService for serviceName:");
			message.append(serviceName);
            message.append("\nHave you provided the endorsed path when running the FFS?");
            message.append("\n-Djava.endorsed.dirs=../lib/endorsed");
            this.logger.logWarning(message.toString());
			throw notFoundException;
		}
	}
	
}
