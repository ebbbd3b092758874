/*
 * Looks up a device's OpManagerObject row by exact NAME and wraps its AGENTTYPE in an
 * OpManagerObject, behind a shared singleton.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APIUtil {

    private static final Logger LOGGER = Logger.getLogger(APIUtil.class.getName());
    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The device's OpManagerObject row, or null when it is absent or the read fails.
     */
    public OpManagerObject getMO(String name) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("OpManagerObject"));
            // Selects every column, but only AGENTTYPE is carried into the result.
            sq.addSelectColumn(new Column("OpManagerObject", "*"));
            // The criteria is an exact EQUAL match on NAME, so a name that differs in spelling
            // finds no row and gives null.
            sq.setCriteria(new Criteria(new Column("OpManagerObject", "NAME"), name, QueryConstants.EQUAL));
            Row row = DataAccess.get(sq).getRow("OpManagerObject");
            return row == null ? null : new OpManagerObject((String) row.get("AGENTTYPE"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "APIUtil.getMO: unable to read " + name, e);
            return null;
        }
    }
}
