/*
 * Represents one queued integration request as an immutable, serializable pair of an integration
 * and an optional webhook target. Both fields are set once by the constructor and only read
 * afterwards.
 */
package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;

import java.io.Serializable;

/**
 * A request waiting in an integration's queue. Tasks are backed up serialized in TPIQueue, so
 * they hold only the classes the restore allows: the integration and, for a webhook, its target.
 */
public class TPIRequestQueueTask implements Serializable {

	/**
	 * A fixed serialVersionUID keeps backed-up tasks readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private final Integration integration;
	/**
	 * The constructor does no checks, so this may be null, as it is for integrations that are not
	 * webhooks.
	 */
	private final Webhook webhook;

	public TPIRequestQueueTask(Integration integration, Webhook webhook) {
		this.integration = integration;
		this.webhook = webhook;
	}

	public Integration getIntegration() {
		return integration;
	}

	public Webhook getWebhook() {
		return webhook;
	}
}
