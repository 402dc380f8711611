package cmg.tools.ffs.common.corba;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.csapi.cs.IpChargingManagerPOA;
import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.PortableServer.POA;

public class CorbaTest {

	private final List<String> warnings = new ArrayList<>();
	private final Corba corba = new Corba(new CorbaLogger() {
		public void logWarning(Object... objects) {
			warnings.add(String.valueOf(objects[0]));
		}

		public void logDebug(Object... objects) {
		}
	});

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void initStartsOrbWithRootPOA() throws Exception {
		corba.init("localhost", freePort(), null, null);
		POA poa = corba.getRootPOA();
		assertEquals("RootPOA", poa.the_name());
		poa.the_POAManager().activate();
		assertNotNull(poa.servant_to_reference(new IpChargingManagerPOA() {}));
	}

	@Test(expected = BAD_INV_ORDER.class)
	public void terminateShutsOrbDown() throws Exception {
		corba.init("localhost", freePort(), null, null);
		corba.terminate(true);
		corba.getRootPOA();
	}

	@Test
	public void getServiceFailsBeforeInitAndWithoutListener() throws Exception {
		assertEquals("Host not set. Run the init() method.", assertThrows(Exception.class, corba::getService).getMessage());
		assertEquals("Host not set. Run the init() method.", warnings.get(0));
		int port = freePort();
		corba.init("localhost", port, null, null);
		assertEquals("Failed to get IOR; Error reading IOR from localhost:" + port,
				assertThrows(Exception.class, corba::getService).getMessage());
	}
}
