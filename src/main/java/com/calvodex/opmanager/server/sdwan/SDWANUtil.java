/*
 * Looks up single rows of the SDWANEntity and SDWANDevice tables and turns each into a value
 * object or a yes/no answer through a single instance. Every public method goes through getRow,
 * which selects all columns with one equality criterion and keeps the first matching row. A null
 * id therefore gives null or false without a query.
 */
package com.calvodex.opmanager.server.sdwan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Reads the SD-WAN controllers (SDWANEntity) and the devices under them (SDWANDevice).
 */
public class SDWANUtil {

    private static final SDWANUtil INSTANCE = new SDWANUtil();

    private SDWANUtil() {}

    public static SDWANUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when no entity has this ID.
     */
    public SDWANEntity getSDWANEntity(Long sdwanId) throws DataAccessException {
        Row row = getRow("SDWANEntity", "SDWANID", sdwanId);
        return row != null ? new SDWANEntity((Long) row.get("SDWANID"), (String) row.get("SDWANNAME"), (String) row.get("OUTBANDDNSNAME")) : null;
    }

    public boolean isSDWANEntity(Long moId) throws DataAccessException {
        // The MO id is matched against the SDWANID column, so this is true when a controller's id
        // equals the given id.
        return getRow("SDWANEntity", "SDWANID", moId) != null;
    }

    public boolean isSDWANDevice(Long moId) throws DataAccessException {
        return getRow("SDWANDevice", "MOID", moId) != null;
    }

    /**
     * Returns null when no device has this MOID.
     */
    public SDWANDevice getSDWANDevice(Long moId) throws DataAccessException {
        Row row = getRow("SDWANDevice", "MOID", moId);
        // Only the controller id is kept from the device row.
        return row != null ? new SDWANDevice((Long) row.get("SDWANID")) : null;
    }

    private Row getRow(String tableName, String keyColumn, Long id) throws DataAccessException {
        if (id == null) {
            return null;
        }
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, keyColumn), id, QueryConstants.EQUAL));
        // The callers treat a null result as no match.
        return DataAccess.get(sq).getFirstRow(tableName);
    }
}
