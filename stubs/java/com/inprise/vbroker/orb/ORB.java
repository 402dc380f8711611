package com.inprise.vbroker.orb;

import java.util.Arrays;
import java.util.Properties;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * Stand-in for VisiBroker's ORB: the GlassFish ORB does the work. When SVCnameroot is set, the
 * Smart Agent at vbroker.agent.addr:vbroker.agent.port is taken to be the naming service itself,
 * under the object key that SVCnameroot names.
 */
public class ORB extends ORBImpl {

	@Override
	protected void set_parameters(String[] args, Properties props) {
		String nameRoot = props.getProperty("SVCnameroot");
		if (null != nameRoot) {
			args = Arrays.copyOf(args, args.length + 2);
			args[args.length - 2] = "-ORBInitRef";
			args[args.length - 1] = "NameService=corbaloc::" + props.getProperty("vbroker.agent.addr") + ":"
					+ props.getProperty("vbroker.agent.port") + "/" + nameRoot;
		}
		super.set_parameters(args, props);
	}
}
