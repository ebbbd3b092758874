/*
 * Wraps one device's agent type, fixed at construction.
 */
package com.adventnet.me.opmanager.topodb;

/**
 * A managed device, as its OpManagerObject row describes it.
 */
public class OpManagerObject {

    private final String agentType;

    public OpManagerObject(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentType() {
        return agentType;
    }
}
