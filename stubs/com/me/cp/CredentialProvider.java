/*
 * Stand-in for the credential provider's privileged access manager settings: configured when the
 * setting (system property) pam.servicename names a service; unset by default.
 */
package com.me.cp;

import com.me.cp.pojo.CPSettings;

public class CredentialProvider {

    private static final CredentialProvider INSTANCE = new CredentialProvider();

    public static CredentialProvider getInstance() {
        return INSTANCE;
    }

    public boolean isPAMConfigured() {
        String serviceName = System.getProperty("pam.servicename");
        return serviceName != null && !serviceName.isEmpty();
    }

    public CPSettings getPAMSettings() {
        return new CPSettings(System.getProperty("pam.servicename"));
    }
}
