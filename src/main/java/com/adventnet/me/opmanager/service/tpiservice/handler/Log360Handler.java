/*
 * Clears the log analyzer integration rows from ADSProductDetails through a shared singleton.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class Log360Handler {

	private static final Log360Handler INSTANCE = new Log360Handler();

	public static Log360Handler getInstance() {
		return INSTANCE;
	}

	/**
	 * Removes the stored log analyzer details, under either product name Log360Dao reads, so
	 * that new ones can be added.
	 */
	public void resetLog360Details() throws Exception {
		// One delete with an OR of two EQUAL criteria removes the rows for both names together.
		// Rows with any other name are kept.
		DataAccess.delete(new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), "CalvoDex EventLog Analyzer", QueryConstants.EQUAL)
				.or(new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), "CalvoDex Log360", QueryConstants.EQUAL)));
	}
}
