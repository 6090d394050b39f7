/*
 * Holds the NTS presence, STUN and TURN host names with int ports, plus a connect port kept as a
 * String. Only setters and toString are declared, so the values leave the object only as text.
 */
package uicommon.com.bridatix.asp.datamodel;

/**
 * The NTS servers (presence, STUN, TURN) and the connect port that the server info names.
 */
public class NTSSettings {

	private String ntsPresenceServer;
	private int ntsPresenceServerPort;
	private String ntsStunServer;
	private int ntsStunServerPort;
	private String ntsTurnServer;
	private int ntsTurnServerPort;
	/**
	 * Unlike the other ports, this one is a String.
	 */
	private String ntsConnectPort;

	public void setNtsPresenceServer(String ntsPresenceServer) {
		this.ntsPresenceServer = ntsPresenceServer;
	}

	public void setNtsPresenceServerPort(int ntsPresenceServerPort) {
		this.ntsPresenceServerPort = ntsPresenceServerPort;
	}

	public void setNtsStunServer(String ntsStunServer) {
		this.ntsStunServer = ntsStunServer;
	}

	public void setNtsStunServerPort(int ntsStunServerPort) {
		this.ntsStunServerPort = ntsStunServerPort;
	}

	public void setNtsTurnServer(String ntsTurnServer) {
		this.ntsTurnServer = ntsTurnServer;
	}

	public void setNtsTurnServerPort(int ntsTurnServerPort) {
		this.ntsTurnServerPort = ntsTurnServerPort;
	}

	public void setNtsConnectPort(String ntsConnectPort) {
		this.ntsConnectPort = ntsConnectPort;
	}

	@Override
	public String toString() {
		// Unset fields print as null or 0. For example, setting only presence to p and its port to
		// 1 gives presence=p:1 stun=null:0 turn=null:0 connectPort=null.
		return "presence=" + ntsPresenceServer + ":" + ntsPresenceServerPort + " stun=" + ntsStunServer + ":" + ntsStunServerPort + " turn="
				+ ntsTurnServer + ":" + ntsTurnServerPort + " connectPort=" + ntsConnectPort;
	}
}
