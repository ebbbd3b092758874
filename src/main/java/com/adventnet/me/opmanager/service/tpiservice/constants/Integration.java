/*
 * Lists the integrations that have queues, one queue ID per constant.
 */
package com.adventnet.me.opmanager.service.tpiservice.constants;

/**
 * The integrations that queue requests.
 */
public enum Integration {
	SERVICENOW, SDPOD, JIRA, SLACK, MSTEAMS, PAGERDUTY, WEBHOOK
}
