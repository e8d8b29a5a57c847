/*
 * Runs a Python script from stubs/ as a separate process, listening on a free local port, and
 * waits until it accepts connections before the constructor returns.
 */
package org.galnelia.hiro7216.telandpc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts one of the server stand-ins in stubs/ on a free port of this machine. */
class StubServer implements AutoCloseable {
	final int port;
	private final Process process;

	StubServer(String script) throws IOException, InterruptedException {
		// Binding port 0 lets the system choose a free port; the socket is closed so the script
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// inheritIO sends the script's output to the test's console.
		process = new ProcessBuilder("python3", "stubs/" + script, String.valueOf(port)).inheritIO().start();
		// Polls for up to 100 × 50 ms; the first successful connection means the script is
		// listening, and otherwise an IOException is thrown.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IOException(script + " did not start");
	}

	String url() {
		// The URL ends in a slash so callers append a script path directly.
		return "http://127.0.0.1:" + port + "/";
	}

	@Override
	public void close() {
		process.destroy();
	}
}
