/*
 * Stores and reads the connection details (protocol, host, port, user name, password, product ID)
 * of one integrated product in the ADSProductDetails table, and looks up product IDs and
 * log-forwarding settings. updateLog360Details finds the stored row through
 * getLog360DetailsObject. It then updates that row in place, or resets and re-adds it when the
 * product ID has changed, or adds a new row when none exists. getLog360Details turns the same row
 * into Properties with lower-camel keys. getAccessAndDebugLogValues relies on getConfigID, which
 * like getProductIDForLog360 reads through the shared getRow helper.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.handler.Log360Handler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

import org.json.JSONObject;

public class Log360Dao {
	
	 private static Log360Dao handle = null;
	 
	 /**
	  * Creates the shared instance on first call and returns that same instance afterwards; the
	  * class keeps no other state.
	  */
	 public static Log360Dao getInstance() {
	        if (handle == null) {
	            synchronized (Log360Dao.class) {
	                handle = new Log360Dao();
	            }
	        }
	        return handle;
	    }
	 
	 /**
	  * PRODUCT_ID must be present and numeric, or Long.valueOf throws. The name written here is
	  * the one getLog360DetailsObject searches for first.
	  */
	 public void addLog360Details(Properties props) throws Exception {
		 DataObject data = DataAccess.constructDataObject();
	 	 Row row = new Row("ADSProductDetails");
		 row.set("PRODUCT_ID", Long.valueOf(props.getProperty("PRODUCT_ID")));
		 row.set("INTEGRATED_PRODUCT_NAME", "CalvoDex EventLog Analyzer");
		 // propertiesToRow fills the connection columns on the new row before it is added, so the
		 // row is written in a single add call.
		 data.addRow(propertiesToRow(props, row));
		 DataAccess.add(data);
	 }
	 
	 public void updateLog360Details(Properties props) throws Exception {
	        // check if log360 add operation has been performed previously
	        // if yes then update is performed else add operation is performed
	        try {
	            DataObject obj = getLog360DetailsObject();
	            if(obj != null && !obj.isEmpty()) {
	            		Row row = obj.getRow("ADSProductDetails");
	            		if (row != null) {
	            			// The stored details are replaced only when the row has a PRODUCT_ID
	            			// and props carries a different one. Both values are compared as
	            			// strings, so a stored Long 7 and a property "7" count as equal and
	            			// lead to the update branch.
	            			if((row.getColumns().contains("PRODUCT_ID")) && (props != null && props.get("PRODUCT_ID") != null) && !String.valueOf(row.get("PRODUCT_ID")).equals(String.valueOf(props.get("PRODUCT_ID")))){
	            				Log360Handler.getInstance().resetLog360Details();
	            				addLog360Details(props);
	            			}else{
	            				row = obj.getRow("ADSProductDetails");
	            				obj.updateRow(propertiesToRow(props, row));
	            				DataAccess.update(obj);
	            			}
	            		}
	            }
	            else {
	            		// Nothing is stored under either product name, so a first add is done,
	            		// which needs PRODUCT_ID in props.
	            		addLog360Details(props);
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	            // Any failure, including one from the add or reset paths, is printed and rethrown
	            // as a new Exception that carries only the localized message.
	            throw new Exception(NmsUtil.GetString("webclient.log360.dbupdatedetailsfailed"));
	        }
	    }

	    /**
	     * Copies the five connection properties onto the given row and returns that same row, so
	     * it can be passed straight to addRow or updateRow. A missing key sets the column to null.
	     */
	    private Row propertiesToRow(Properties props, Row row) {
	        row.set("PROTOCOL", props.get("PROTOCOL"));
	        row.set("HOST", props.get("HOST"));
	        row.set("PORT", props.get("PORT"));
	        row.set("USERNAME", props.get("USERNAME"));
	        row.set("PASSWORD", props.get("PASSWORD"));
	        return row;
	    }

	 public Properties getLog360Details() throws Exception {
	        Properties details = new Properties();
	        try {
	            DataObject obj = getLog360DetailsObject();
	            // When no row is found, an empty Properties is returned rather than an exception.
	            // Protocol, host, port and product ID are converted with toString directly, while
	            // user name and password fall back to "".
	            if (!obj.isEmpty()) {
	                Row row = obj.getRow("ADSProductDetails");
	                details.put("protocol", row.get("PROTOCOL").toString());
	                details.put("host", row.get("HOST").toString());
	                details.put("port", row.get("PORT").toString());
	                details.put("productId", row.get("PRODUCT_ID").toString());
	                details.put("userName", row.get("USERNAME") != null ? row.get("USERNAME").toString() : "");
	                details.put("password", row.get("PASSWORD") != null ? row.get("PASSWORD").toString() : "");
	            }
	            return details;
	        } catch(Exception e) {
	        	e.printStackTrace();
	            throw new Exception(NmsUtil.GetString("webclient.log360.dbgetdetailsfailed"));    
	        }
	    }
	 /**
	  * Returns the PRODUCT_ID of the first ADSProducts row whose TAG_NAME equals tagName. It
	  * returns null when there is no match or the query fails.
	  */
	 public Long getProductIDForLog360(String tagName) {
			Long productID = null;
			try {
				Row row = getRow("ADSProducts", "TAG_NAME", tagName);
				if (row != null) {
					productID = (Long) row.get("PRODUCT_ID");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return productID;
	 }
		
	    public JSONObject getAccessAndDebugLogValues() {
	    		TPIConstants.getDebugLogger().debugLog("Log360Dao | getAccessAndDebugLogValues() | Fetching access and debug log values from DB");
		    JSONObject params = null;
		    try {
		    		Long configID = getConfigID();
		    		if (configID != null) {
		    			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSLogForwardConfigParams")); 
		    			selectQuery.addSelectColumn(new Column("ADSLogForwardConfigParams", "*"));
		    			Criteria configCriteria = new Criteria(new Column("ADSLogForwardConfigParams", "CONFIG_ID"), configID, QueryConstants.EQUAL);
		    			// Only the CATEGORIES parameter of the forwarding config is read; its
		    			// PARAM_VALUE holds a JSON object.
		    			Criteria paramCriteria = new Criteria(new Column("ADSLogForwardConfigParams", "PARAM_NAME"), "CATEGORIES", QueryConstants.EQUAL);
		    			selectQuery.setCriteria(configCriteria.and(paramCriteria));
		    			DataObject dataObj = DataAccess.get(selectQuery);
		    			if (!dataObj.isEmpty()) {
		    				Row row = dataObj.getFirstRow("ADSLogForwardConfigParams");
		    				String value = (String) row.get("PARAM_VALUE");
		    				// If parsing throws, the catch below runs before the defaults are
		    				// filled in, so the method returns null in that case.
		    				params = new JSONObject(value);
		    			}
		    		}
		    		
		    		// With no config ID or no CATEGORIES row, both flags default to the string
		    		// "false" rather than a boolean.
		    		if (params == null) {
		    			params = new JSONObject();
		    			params.put("ACCESS_LOGS", "false");
		    			params.put("DEBUG_LOGS", "false");
		    		}
		    } catch(Exception e) {
		    		TPIConstants.getDebugLogger().log("Log360Dao | getAccessAndDebugLogValues() | Exception occurred while fetching access and debug log values from DB : "+e.getMessage());
		        e.printStackTrace();
		    }
		    return params;
	    }
	    
	    public Long getConfigID() {
			Long configID = null;
			try {
				// The config is found by the fixed forwarder name ELAForward; the method returns
				// null when that forwarder has no row.
				Row row = getRow("ADSLogForwardConfig", "FORWARDER_NAME", "ELAForward");
				if (row != null) {
					configID = (Long) row.get("CONFIG_ID");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			TPIConstants.getDebugLogger().debugLog("Log360Dao | getConfigID() | configID : "+configID);
			return configID;
		}
	    
	    /**
	     * Builds a SELECT * query with one equality criterion on the given column and returns only
	     * the first matching row, or null when nothing matches.
	     */
	    private Row getRow(String tableName, String column, String criteria)
				throws Exception {
			Row row = null;
			SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName)); 
			selectQuery.addSelectColumn(new Column(tableName, "*"));
			selectQuery.setCriteria(new Criteria(new Column(tableName, column),criteria, QueryConstants.EQUAL));
			DataObject dataObj = DataAccess.get(selectQuery);
			if (!dataObj.isEmpty()) {
				row = dataObj.getFirstRow(tableName);
			}
			return row;
		}
	    
	    /**
	     * Searches first by the EventLog Analyzer product name, the same name that
	     * addLog360Details writes. The Log360 name is queried only when the first search finds
	     * nothing, and the result of the last query is returned as is, which may be empty.
	     */
	    private DataObject getLog360DetailsObject() throws Exception {
	    		SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
	        sq.addSelectColumn(new Column("ADSProductDetails","*"));
	        Criteria productNameCriteria = new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),"CalvoDex EventLog Analyzer",  QueryConstants.EQUAL);
	        sq.setCriteria(productNameCriteria);
	        DataObject obj = DataAccess.get(sq);
	        // fall back to an entry stored under the Log360 product name
	        if (obj.isEmpty()) {
	        		productNameCriteria = new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),"CalvoDex Log360",  QueryConstants.EQUAL);
	        		sq.setCriteria(productNameCriteria);
	        		obj =DataAccess.get(sq);	
	        }
	        return obj;
	    }	
}
