package example;

import org.csapi.cs.IpChargingManager;
import org.csapi.cs.IpChargingManagerHelper;

import cmg.tools.ffs.common.corba.Corba;
import cmg.tools.ffs.common.corba.CorbaLogger;

/**
 * Looks the charging manager up, given host port [serviceName [nameRoot]]: by raw IOR without a
 * serviceName, by the naming service with one, by the naming root with both.
 */
public class ChargingLookup implements CorbaLogger {

	public static void main(String[] args) throws Exception {
		String serviceName = args.length > 2 ? args[2] : null;
		String nameRoot = args.length > 3 ? args[3] : null;
		Corba corba = new Corba(new ChargingLookup());
		corba.init(args[0], Integer.valueOf(args[1]), null == nameRoot ? null : serviceName, nameRoot);
		try {
			IpChargingManager manager = null == serviceName ? corba.getChargingManager() : corba.getChargingManager(serviceName);
			String id = IpChargingManagerHelper.id();
			System.out.println("Reached " + id + ": " + manager._is_a(id) + "; non-existent: " + manager._non_existent());
		}
		finally {
			corba.terminate(true);
		}
	}

	public void logWarning(Object... objects) {
		print("WARNING ", objects);
	}

	public void logDebug(Object... objects) {
		print("DEBUG ", objects);
	}

	private static void print(String level, Object[] objects) {
		StringBuilder line = new StringBuilder(level);
		for (Object object : objects) {
			line.append(object);
		}
		System.out.println(line);
	}
}
