/*
 * Stand-in for the credential provider's settings of the configured access manager service.
 */
package com.me.cp.pojo;

public class CPSettings {

    private final String serviceName;

    public CPSettings(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
