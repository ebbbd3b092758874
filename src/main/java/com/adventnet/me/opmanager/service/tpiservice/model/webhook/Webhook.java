/*
 * Carries a webhook's target URL in an immutable, serializable form for queued tasks.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.io.Serializable;

/**
 * The target of a webhook request; queued tasks carry it and are backed up serialized.
 */
public class Webhook implements Serializable {

	/**
	 * A fixed serialVersionUID keeps backed-up tasks readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private final String url;

	public Webhook(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
