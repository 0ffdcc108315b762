/*
 * Holds what is needed to authenticate against servers: an app identifier and secret, a key
 * identifier, a device identifier and a list of ServerInfo entries. The server list can be set
 * directly or parsed from comma-separated "ip:port" text, and setServerListString and
 * getServerListString use the same text form. The getter also appends a trailing comma, which the
 * parser then reads as an empty entry and skips.
 */
package iie.dcs.securecore.comm;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器信息数据结构体
 */
public class ServerAuthInfo
{
    private List mServerList = new ArrayList();
    private String mAppID = "";
    private String mAppSecret = "";
    private String mKeyID = "";
    private String mDeviceID = "";

    public String getAppID() {
        return mAppID;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public List getServerList() {
        return mServerList;
    }

    public String getServerListString() {
        String sServerList = "";
        if (null != mServerList) {
            for (int iIndex = 0; iIndex < mServerList.size(); iIndex++) {
                ServerInfo server = (ServerInfo)mServerList.get(iIndex);
                sServerList += server.getIP() + ":" + server.getPort() + ",";
            }
        }
        return sServerList;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public void setKeyID(String keyID) {
        mKeyID = keyID;
    }

    public void setServerList(List serverList) {
        mServerList = serverList;
    }

    public void setServerListString(@NonNull String serverList) {
        List infoList = new ArrayList();

        serverList = serverList.trim();
        String[] sServerGroup = serverList.split(",");

        // 解析用户输入的服务器IP列表
        for (int iIndex = 0; iIndex < sServerGroup.length; iIndex++) {
            int iPortStart = 0;    // 端口起始位置
            int iPort = 0;         // 端口号
            String sInfo = sServerGroup[iIndex];
            ServerInfo info = new ServerInfo();

            int iPos = sInfo.indexOf(":");
            if (-1 != iPos) {
                iPortStart = iPos + 1;
                try {
                    iPort = Integer.parseInt(sInfo.substring(iPortStart));
                }
                catch (Exception e) {
                    continue;
                }
                info.setIP(sInfo.substring(0, iPos));
                info.setPort(iPort);
                infoList.add(info);
            }
        }

        mServerList = infoList;
    }
}
