/*
 * Stand-in for the persistence framework's select query: a table, the columns read, joins and
 * criteria. DataAccess.get runs it.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    Table getTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();
}
