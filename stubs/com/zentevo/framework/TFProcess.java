// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.framework;

import com.zentevo.orb.space.Channel;

/** The runtime process: its devices and its channel. */
public class TFProcess {
	private static final TFProcess process = new TFProcess();
	private final Finder finder = new Finder();
	private final Channel channel = new Channel();

	public static TFProcess getProcess() {
		return process;
	}

	public Finder getFinder() {
		return finder;
	}

	public Channel getChannel() {
		return channel;
	}
}
