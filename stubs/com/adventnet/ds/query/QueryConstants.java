/*
 * Stand-in for the persistence framework's comparator codes. Only EQUAL is used.
 */
package com.adventnet.ds.query;

public final class QueryConstants {

    public static final int EQUAL = 0;

    private QueryConstants() {
    }
}
