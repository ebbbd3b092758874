/*
 * Immutable value built by SDWANUtil.getSDWANEntity from the SDWANID, SDWANNAME and OUTBANDDNSNAME
 * columns of one row. The getters return the values as stored, which may be null.
 */
package com.calvodex.opmanager.server.sdwan;

/**
 * An SD-WAN controller as stored in SDWANEntity.
 */
public class SDWANEntity {

    private final Long sdwanID;
    private final String sdwanName;
    private final String outBandDNSName;

    public SDWANEntity(Long sdwanID, String sdwanName, String outBandDNSName) {
        this.sdwanID = sdwanID;
        this.sdwanName = sdwanName;
        this.outBandDNSName = outBandDNSName;
    }

    public Long getSDWANID() {
        return sdwanID;
    }

    public String getSDWANName() {
        return sdwanName;
    }

    public String getOutBandDNSName() {
        return outBandDNSName;
    }
}
