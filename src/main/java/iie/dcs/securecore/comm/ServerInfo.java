/*
 * A mutable IP and port pair for one server, defaulting to an empty IP and port 0; ServerAuthInfo
 * builds these from text and formats them back.
 */
package iie.dcs.securecore.comm;

/**
 * 服务器
 */
public final class ServerInfo
{
    private String mIP = "";
    private int mPort = 0;

    public ServerInfo() {
    }

    public ServerInfo(String IP, int port) {
        mIP = IP;
        mPort = port;
    }

    public final String getIP() {
        return mIP;
    }

    public final int getPort() {
        return mPort;
    }

    public final void setIP(String serverIP) {
        mIP = serverIP;
    }

    public final void setPort(int serverPort) {
        mPort = serverPort;
    }
}
