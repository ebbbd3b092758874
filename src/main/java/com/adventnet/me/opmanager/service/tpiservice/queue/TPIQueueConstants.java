/*
 * Builds, once when the class loads, the fixed map from each Integration to its queue ID.
 */
package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class TPIQueueConstants {

	/**
	 * The queue ID each integration's tasks are backed up under in TPIQueue.
	 */
	public static final Map<Integration, String> integrationVsQID;

	static {
		// EnumMap keeps entries in declaration order and covers only Integration keys.
		Map<Integration, String> ids = new EnumMap<>(Integration.class);
		for (Integration integration : Integration.values()) {
			// Example: WEBHOOK maps to "TPI_QUEUE_WEBHOOK". A new enum constant gets its own ID
			// without any edit here.
			ids.put(integration, "TPI_QUEUE_" + integration.name());
		}
		// Unmodifiable, so a put at run time throws UnsupportedOperationException.
		integrationVsQID = Collections.unmodifiableMap(ids);
	}
}
