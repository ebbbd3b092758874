/*
 * Stand-in for the configuration manager's connection settings of the password manager it pulls
 * credentials from: the server name is the setting (system property) pmp.servername; with it
 * unset the map is empty, nothing configured.
 */
package com.adventnet.ncm.client.inventory;

import java.util.HashMap;

public class NCMPullCredentialsUtil {

    public static final String pmpConfig_SERVERNAME = "SERVERNAME";

    private static final NCMPullCredentialsUtil INSTANCE = new NCMPullCredentialsUtil();

    public static NCMPullCredentialsUtil getInstance() {
        return INSTANCE;
    }

    public HashMap getPMPConnMap() {
        HashMap<String, String> map = new HashMap<>();
        String serverName = System.getProperty("pmp.servername");
        if (serverName != null) {
            map.put(pmpConfig_SERVERNAME, serverName);
        }
        return map;
    }
}
