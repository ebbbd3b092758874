/*
 * Stand-in for the persistence framework's delete query: a table and the criteria of the rows
 * to delete. DataAccess.delete runs it.
 */
package com.adventnet.ds.query;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    String getTableName();

    Criteria getCriteria();
}
