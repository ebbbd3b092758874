package com.adventnet.me.opmanager.topodb;

/**
 * A managed device, as its OpManagerObject row describes it.
 */
public class OpManagerObject {

    private final String name;
    private final String agentType;

    public OpManagerObject(String name, String agentType) {
        this.name = name;
        this.agentType = agentType;
    }

    public String getName() {
        return name;
    }

    public String getAgentType() {
        return agentType;
    }
}
