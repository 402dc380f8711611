package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.csapi.cs.IpChargingManagerPOA;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

/**
 * Stand-in for a Parlay gateway: a GlassFish ORB with a naming service on namingPort, one
 * IpChargingManager bound under name, and its IOR text handed to each connection on iorPort.
 */
public class ParlayGateway {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]).run();
	}

	public static ORB start(int namingPort, int iorPort, String name) throws Exception {
		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBInitialPort", Integer.toString(namingPort));
		properties.put("com.sun.corba.ee.POA.ORBPersistentServerPort", Integer.toString(namingPort));
		ORB orb = ORB.init(new String[0], properties);
		NamingContextExt naming = NamingContextExtHelper.narrow(
				new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb).initialNamingContext());
		POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		rootPOA.the_POAManager().activate();
		org.omg.CORBA.Object manager = rootPOA.servant_to_reference(new IpChargingManagerPOA() {});
		naming.rebind(naming.to_name(name), manager);
		byte[] ior = (orb.object_to_string(manager) + "\n").getBytes(StandardCharsets.US_ASCII);
		ServerSocket server = new ServerSocket(iorPort);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					out.write(ior);
				}
				catch (IOException e) {
					System.err.println("IOR connection failed: " + e.getMessage());
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return orb;
	}
}
