/*
 * Reads one device's vendor name by exact NAME match from OpManagerObject. Any failure is turned
 * into a logged warning and a null result.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(OpManagerUtil.class.getName());

    /**
     * The device's vendor from its OpManagerObject row, or null when it is absent or the read
     * fails.
     */
    public static String getVendorName(String name) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("OpManagerObject"));
            // Selects only VENDORNAME, the one column returned.
            sq.addSelectColumn(new Column("OpManagerObject", "VENDORNAME"));
            sq.setCriteria(new Criteria(new Column("OpManagerObject", "NAME"), name, QueryConstants.EQUAL));
            Row row = DataAccess.get(sq).getRow("OpManagerObject");
            // A row whose VENDORNAME is null also gives null, so callers cannot tell it apart from
            // an absent device.
            return row == null ? null : (String) row.get("VENDORNAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "OpManagerUtil.getVendorName: unable to read " + name, e);
            return null;
        }
    }
}
