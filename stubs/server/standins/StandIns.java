package standins;

import backend.Backend;
import outside.Outside;

/**
 * Starts every stand-in server on this machine: the app's own back end (port 8082, TLS) and the
 * outside services (port 80, and 443 with TLS). The app's host names reach them through
 * stubs/hosts; the TLS is a self-signed certificate (stubs/standins.p12) that the test JVM trusts.
 */
public class StandIns {

	public static void start() {
		Backend.start();
		Outside.start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-ins listening on ports 8082, 80 and 443");
		Thread.currentThread().join();
	}
}
