/*
 * Immutable value holding only the controller id of a device, built by SDWANUtil.getSDWANDevice
 * from one row.
 */
package com.calvodex.opmanager.server.sdwan;

/**
 * A device managed through an SD-WAN controller, as stored in SDWANDevice.
 */
public class SDWANDevice {

    private final Long sdwanID;

    public SDWANDevice(Long sdwanID) {
        this.sdwanID = sdwanID;
    }

    public Long getSDWANID() {
        return sdwanID;
    }
}
