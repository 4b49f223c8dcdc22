package standins;

import backend.Backend;
import outside.Outside;

/**
 * Starts every stand-in server on this machine: the app's own back end (port 8082) and the
 * outside services (port 80). The app's host names reach them through stubs/hosts.
 */
public class StandIns {

	public static void start() {
		Backend.start();
		Outside.start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-ins listening on ports 8082 and 80");
		Thread.currentThread().join();
	}
}
