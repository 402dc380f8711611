package cmg.tools.ffs.common.corba;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.csapi.cs.IpChargingManagerPOA;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

import gateway.ParlayGateway;

public class CorbaTest {

	private static int namingPort;
	private static int iorPort;

	private final List<String> warnings = new ArrayList<>();
	private final Corba corba = new Corba(new CorbaLogger() {
		public void logWarning(Object... objects) {
			// Only the first argument is kept; String.valueOf turns a null first argument into
			// "null" rather than throwing.
			warnings.add(String.valueOf(objects[0]));
		}

		public void logDebug(Object... objects) {
		}
	});

	@BeforeClass
	public static void startGateway() throws Exception {
		namingPort = freePort();
		iorPort = freePort();
		ParlayGateway.start(namingPort, iorPort, "Charging");
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed on return so the gateway can
	 * bind that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void initStartsOrbWithRootPOA() throws Exception {
		corba.init("localhost", namingPort, null, null);
		POA poa = corba.getRootPOA();
		assertEquals("RootPOA", poa.the_name());
		poa.the_POAManager().activate();
		assertNotNull(poa.servant_to_reference(new IpChargingManagerPOA() {}));
	}

	/**
	 * Once the ORB has been shut down, asking it for the root POA must throw BAD_INV_ORDER.
	 */
	@Test(expected = BAD_INV_ORDER.class)
	public void terminateShutsOrbDown() throws Exception {
		corba.init("localhost", namingPort, null, null);
		corba.terminate(true);
		corba.getRootPOA();
	}

	@Test
	public void getServiceFailsBeforeInitAndWithoutListener() throws Exception {
		// Called before init, getService must throw, and its message must also appear as the first
		// logged warning.
		assertEquals("Host not set. Run the init() method.", assertThrows(Exception.class, corba::getService).getMessage());
		assertEquals("Host not set. Run the init() method.", warnings.get(0));
		// Nothing listens on this fresh port, so reading the IOR fails, and the message joins a
		// prefix with the host and port.
		int port = freePort();
		corba.init("localhost", port, null, null);
		assertEquals("Failed to get IOR; Error reading IOR from localhost:" + port,
				assertThrows(Exception.class, corba::getService).getMessage());
	}

	@Test
	public void looksUpByRawIOR() throws Exception {
		// With no service name, the lookup reads the raw IOR that the gateway writes on iorPort.
		corba.init("localhost", iorPort, null, null);
		assertFalse(corba.getChargingManager()._non_existent());
	}

	@Test
	public void looksUpByNamingService() throws Exception {
		corba.init("localhost", namingPort, null, null);
		assertFalse(corba.getChargingManager("Charging")._non_existent());
	}

	@Test
	public void looksUpByNamingRoot() throws Exception {
		corba.init("localhost", namingPort, "Charging", "NameService");
		assertFalse(corba.getChargingManager("Charging")._non_existent());
	}

	@Test
	public void unknownNameRethrowsNotFound() throws Exception {
		corba.init("localhost", namingPort, null, null);
		assertThrows(NotFound.class, () -> corba.getService("Nobody"));
		// The warning logged before the rethrow names the service that was looked up.
		assertTrue(warnings.get(0).contains("serviceName:Nobody"));
	}

	@Test
	public void textThatIsNoIORFailsAndSocketIsClosed() throws Exception {
		// Carries the byte the server side reads back from the client.
		CompletableFuture<Integer> clientEnd = new CompletableFuture<>();
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("no IOR\n".getBytes());
					// Ends the text with end of stream so the client's read of the IOR can finish.
					socket.shutdownOutput();
					// The timeout stops a hung client from blocking the test forever; a timeout
					// completes the future exceptionally, so get would throw.
					socket.setSoTimeout(5000);
					clientEnd.complete(socket.getInputStream().read());
				}
				catch (Exception e) {
					clientEnd.completeExceptionally(e);
				}
			}).start();
			corba.init("localhost", server.getLocalPort(), null, null);
			assertEquals("Failed to convert the IOR to an object!", assertThrows(Exception.class, corba::getService).getMessage());
			// A value of -1 means the client closed its end of the socket after the failure.
			assertEquals(-1, (int) clientEnd.get());
		}
	}
}
