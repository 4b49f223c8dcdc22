// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
// of reaching Play services. The stand-in services are always there.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
