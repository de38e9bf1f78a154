// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework.server;

import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.Channel;

/** The server side of the runtime process: the same channel as TFProcess. */
public class ServerProcess {
	private static final ServerProcess serverProcess = new ServerProcess();

	public static ServerProcess getServerProcess() {
		return serverProcess;
	}

	public Channel getChannel() {
		return TFProcess.getProcess().getChannel();
	}
}
