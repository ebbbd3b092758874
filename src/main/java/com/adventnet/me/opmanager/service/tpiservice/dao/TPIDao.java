/*
 * Stores and reads third-party integration data through the DataAccess persistence API. This
 * covers settings rows keyed by product name with their child property rows, layer-2 device
 * mappings, relationship sync and type mappings, backed-up queue tasks and OAuth ids. Callers
 * reach it through the shared instance from getInstance. Reads rebuild TPISettings and TPIProps
 * models from rows, and rowToTPISettings runs a second query per settings row to attach its props.
 * Settings writes go through tpiModeltoRow and then setTPIProps, which deletes and re-adds every
 * prop row for the settings ID, so the model's list replaces what was stored. Most readers print
 * exceptions and return an empty or null result, while the settings writers wrap failures in
 * TPIException.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIMETrackUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueConstants;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;
import com.adventnet.ncm.client.inventory.NCMPullCredentialsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.cp.CredentialProvider;
import com.me.cp.pojo.CPSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-call state: besides the two loggers, the only field is the shared instance, and
 * each method builds its own query or row objects.
 */
public class TPIDao{

	/**
	 * Success and progress messages go to TPILOGOUT, while caught failures in the settings, props
	 * and queue methods go to TPILOGERR.
	 */
	public static final Logger TPILOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
	public static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");
	/**
	 * Stays null until the first getInstance call assigns it.
	 */
	private static TPIDao handle = null;

	/**
	 * Creates the instance only when handle is still null and returns it afterwards;
	 * rowToTPISettings also goes through this method to load props.
	 */
	public static TPIDao getInstance() {
		if (handle == null) {
			synchronized (TPIDao.class) {
				handle = new TPIDao();
			}
		}
		return handle;
	}

	/**
	 * Selects every TPISettings row with no criteria and maps each through rowToTPISettings, so n
	 * settings rows cost n extra props queries. On any failure it logs and returns the list built
	 * so far, which is never null but may be empty or partial.
	 */
	public List<TPISettings> getAllTPISerivces() {
		List<TPISettings> tpiSettingsList= new ArrayList<TPISettings>();

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
			sq.addSelectColumn(new Column("TPISettings", "*"));
			DataObject obj = DataAccess.get(sq);
			for (final Iterator rows = obj.getRows("TPISettings"); rows
					.hasNext();) {
				final Row row = (Row) rows.next();
				final TPISettings tpiSettings = rowToTPISettings(row);
				tpiSettingsList.add(tpiSettings);
			}
			TPILOGOUT.log(Level.INFO, "TPI :: RETRIEVEING VALUES FOR ALL CONFIGURED TPI SERVICES ");
		} catch (Exception ex) {
			TPILOGERR.log(Level.INFO, "TPI :: ERROR WHILE GETTING TPI SERVICES" + ex);
			ex.printStackTrace();
		}
		return tpiSettingsList;
	}

	/**
	 * Looks up settings by exact PRODUCTNAME match and returns null when nothing matches or the
	 * query fails. Only the row handed back by getRow is mapped, so callers get at most one
	 * settings object per name.
	 */
	public TPISettings getTPISerivce(final String productName) {
		TPISettings tpiSettings = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
			sq.addSelectColumn(new Column("TPISettings", "*"));
			sq.setCriteria(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL));
			DataObject obj = DataAccess.get(sq);
			Row row = obj.getRow("TPISettings");
			// The row is null when no settings match the name, and the ID check stops a keyless
			// row from being turned into a model.
			if(row!= null && row.get("ID")!= null) {
				tpiSettings = rowToTPISettings(row);
			}
			TPILOGOUT.log(Level.INFO,"TPI :: RETRIEVED VALUES FOR TPI SERVICE "+productName);
		} catch (final Exception e) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING TPI SERVICE "+productName+" "+e);
			e.printStackTrace();
		}
		return tpiSettings;
	}

	/**
	 * Returns the props whose TPIID equals the given settings ID. The list is empty when there are
	 * none or the query fails, and each element carries its TPIID, property and value.
	 */
	public List<TPIProps> getAllTPIProps(final Long tpi_id) {
		List<TPIProps> tpiPropsList = new ArrayList<TPIProps>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIProps"));
			sq.addSelectColumn(new Column("TPIProps", "*"));
			sq.setCriteria(new Criteria(new Column("TPIProps", "TPIID"), tpi_id, QueryConstants.EQUAL));
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("TPIProps"); rows.hasNext();) {
				final Row row = rows.next();
				final TPIProps tpiProps = rowToProps(row);
				tpiPropsList.add(tpiProps);
			}
			TPILOGOUT.log(Level.INFO, "TPI :: RECEIVED ALL VALUES FROM TPI PROPS SUCCESFULLY");
		} catch (final Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING ALL THE TPI PROPS"+ex);
			ex.printStackTrace();
		}
		return tpiPropsList;
	}

	/*
	 getTPIPropValue(String productName, String propName)
		Returns the TPIProps object itself rather than only the property value.
	 */
	public TPIProps getTPIPropValue(final String productName, final String propName)throws TPIException {
		TPIProps tpiProp = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIProps"));
			sq.addSelectColumn(new Column("TPIProps", "*"));
			// The inner join links each prop row to its settings row through TPIID = ID, so the
			// criteria can filter on the settings' product name while only TPIProps rows are read.
			sq.addJoin(new Join("TPIProps", "TPISettings", new String[] { "TPIID" }, new String[] { "ID" }, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("TPIProps", "PROPERTY"), propName, QueryConstants.EQUAL)
					.and(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL)));
			DataObject obj = DataAccess.get(sq);
			// If several rows carry the same property name, the loop keeps the last one it sees.
			// Errors are logged and null is returned, so the declared TPIException never comes out
			// of this method.
			for (final Iterator rows = obj.getRows("TPIProps"); rows.hasNext();) {
				final Row row = (Row) rows.next();
				final TPIProps tpiProps = rowToProps(row);
				if(tpiProps.getProperty().equals((propName))){
					tpiProp = tpiProps;
				}
			}
			TPILOGOUT.log(Level.INFO, "TPI :: RECEIVED "+ propName +" VALUE FROM TPI PROPS SUCCESFULLY FOR "+productName);
		} catch (final Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING THE TPI PROP:"+ propName +" FOR "+productName+ex);
			ex.printStackTrace();
		}
		return tpiProp;
    }

	/**
	 * Inserts a settings row only when no row exists for the model's product name. For a new
	 * product, the generated ID is read back from the added row, the props are written under that
	 * ID and the ID is set on the model. When the product already exists, nothing is written and
	 * the model is returned without its ID or props being touched. Any failure, including one from
	 * setTPIProps, ends in a TPIException built from the common_db_error code.
	 */
	public TPISettings addTPIService(final TPISettings tpiModel) throws TPIException{
		try {
			TPISettings dbTpiModel = getTPISerivce(tpiModel.getProductName());
			// The lookup yields null for an unknown product. A found model always has a name here,
			// because rowToTPISettings copies PRODUCTNAME into it.
			if ((dbTpiModel == null) || (dbTpiModel.getProductName() == null)) {
				final DataObject writeDO = DataAccess.constructDataObject();
				final Row row = new Row("TPISettings");
				writeDO.addRow(tpiModeltoRow(tpiModel, row));
				// The ID column is filled in by the add, so it is read from the returned
				// DataObject rather than from the row built above.
				DataObject addedObj = DataAccess.add(writeDO);
				Row addedRow = addedObj.getRow("TPISettings");
				// Props are replaced before setId, and both calls use the same ID taken from the
				// added row.
				tpiModel.setTpiProps(setTPIProps(tpiModel.getTpiProps(), (Long) addedRow.get("ID")));
				tpiModel.setId((Long) addedRow.get("ID"));
			}
			// The tracking entry is added on both paths, including when the product was already
			// configured.
			TPIMETrackUtil.getInstance().addMETrackEntry(tpiModel.getProductName());
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY CONFIGURED THE TPI SERVICE - "+tpiModel.getProductName());
			return tpiModel;
		} catch (final Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE CONFIGURING THE SERVICE - "+tpiModel.getProductName());
			ex.printStackTrace();
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"),
					6020);
		}
	}

	/**
	 * Overwrites the stored row for the model's product name with every model field, then replaces
	 * its props. With a null product name nothing is written and the model comes back unchanged.
	 * With a name that matches no row, getRow yields null, so tpiModeltoRow fails and the caller
	 * gets a TPIException.
	 */
	public TPISettings updateTPIService(final TPISettings tpiModel) throws TPIException {
		try {
			if(tpiModel.getProductName()!= null) {
				SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
				sq.addSelectColumn(new Column("TPISettings", "*"));
				sq.setCriteria(new Criteria(new Column("TPISettings", "PRODUCTNAME"), tpiModel.getProductName(), QueryConstants.EQUAL));
				DataObject obj = DataAccess.get(sq);
				Row row = obj.getRow("TPISettings");
				// updateRow marks the fetched row as changed inside obj, and DataAccess.update
				// then writes that DataObject back.
				obj.updateRow(tpiModeltoRow(tpiModel, row));
				DataObject updatedObj = DataAccess.update(obj);
				Row updatedRow = updatedObj.getRow("TPISettings");
				// The settings ID is read from the updated row because the incoming model is not
				// required to carry one.
				tpiModel.setTpiProps(setTPIProps(tpiModel.getTpiProps(), (Long) updatedRow.get("ID")));
			}
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY UPDATED THE SERVICE - "+tpiModel.getProductName());
			return tpiModel;
		} catch (final Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE UPDATING THE SERVICE - "+tpiModel.getProductName()+"\n"+ex);
			ex.printStackTrace();
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"),
					6020);
		}
	}
	/**
	 * Copies every settings field except ID onto the given row, serving both fresh rows for insert
	 * and fetched rows for update. The model's appinstanceid is stored in the OPMINSTANCEID
	 * column. rowToTPISettings reads the same columns back, so a new column has to be added in
	 * both methods.
	 */
	private Row tpiModeltoRow(final TPISettings model, final Row row) {
		row.set("PRODUCTNAME", model.getProductName());
		row.set("SERVERURL", model.getServerURL());
		row.set("USERNAME", model.getUserName());
		row.set("PASSWORD", model.getPassword());
		row.set("APIKEY", model.getApikey());
		row.set("OPMHOSTURL", model.getOpmHostURL());
		row.set("ASSET_PERMISSION", model.getAsset_permission());
		row.set("USER_PERMISSION", model.getUser_permission());
		row.set("INCIDENT_PERMISSION", model.getIncident_permission());
		row.set("OPMINSTANCEID", model.getAppinstanceid());
		row.set("STATUS", model.getStatus());
		row.set("LASTUPDATEDTIME", model.getLastUpdatedTime());
		row.set("CONSENTSTATUS", model.getConsentStatus());
		return row;
	}

	/**
	 * Gives replace semantics: all stored props for the ID are deleted before the model's list is
	 * inserted. For example, with {a, b} stored and {b, c} in the model, the table ends with b and
	 * c only. The same list is returned, with each element's tpi_id now set to tpiID. Any failure
	 * becomes a TPIException.
	 */
	private List<TPIProps> setTPIProps(final List<TPIProps> tpiProps,
			final Long tpiID) throws TPIException {
		try {
			this.removeTPIProps(tpiID);
			this.addTPIProps(tpiProps, tpiID);
			TPILOGOUT.log(Level.INFO, "SUCCESSFULLY SET PROPS FOR THE ID-"+tpiID);
		} catch (final Exception ex) {
			TPILOGERR.log(Level.WARNING, "ERROR WHILE SETTING PROPS FOR THE TPI WITH ID-"+tpiID+"\n"+ex);
			ex.printStackTrace();
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"),
					6020);
		}
		return tpiProps;
	}

	/**
	 * Deletes every TPIProps row whose TPIID equals the given ID, whatever property they hold.
	 */
	private void removeTPIProps(final Long tpiID) throws Exception {
		TPILOGOUT.log(Level.INFO,"REMOVING THE CONTENT OF THE TPIPROPS FOR THE TPI_ID "+tpiID);
		DataAccess.delete(new Criteria(new Column("TPIProps", "TPIID"), tpiID, QueryConstants.EQUAL));
	}

	/**
	 * A null or empty list inserts nothing, so after removeTPIProps the ID is left with no props.
	 * Otherwise all rows go in with a single DataAccess.add call. The caller's TPIProps objects
	 * are changed in place by setTpi_id.
	 */
	private void addTPIProps(final List<TPIProps> tpiProps, final Long tpiID) throws Exception {
		if (tpiProps != null && !tpiProps.isEmpty()) {
			final DataObject writeDO = DataAccess.constructDataObject();
			for (Iterator<TPIProps> tpiPropsItr = tpiProps.iterator(); tpiPropsItr.hasNext();) {
				final TPIProps currentProps = tpiPropsItr.next();
				currentProps.setTpi_id(tpiID);
				writeDO.addRow(tpiPropstoRow(currentProps));
			}
			DataAccess.add(writeDO);
		}
		TPILOGOUT.log(Level.WARNING,"TPI :: SUCCESSFULLY ADDED IN TPIPROPS TABLE TPI WITH ID-"+tpiID);
	}

	/**
	 * Builds a fresh TPIProps row from property, value and TPIID, so the tpi_id has to be set on
	 * the model before this call.
	 */
	private Row tpiPropstoRow(final TPIProps tpiProps) {
		final Row row = new Row("TPIProps");
		row.set("PROPERTY", tpiProps.getProperty());
		row.set("VALUE", tpiProps.getValue());
		row.set("TPIID", tpiProps.getTpi_id());
		return row;
	}

	/**
	 * Deletes TPISettings rows by exact product name; only that table is named in the criteria.
	 * Failures are logged and rethrown as TPIException.
	 */
	public void removeTPIService(final String productName) throws TPIException{
		try {
			DataAccess.delete(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL));
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY REMOVED THE SERVICE : "+ productName);
		}catch(final Exception ex){
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE REMOVING TPI SERVICE WITH NAME: "+ productName);
			ex.printStackTrace();
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"),
					6020);
		}
	}

	/**
	 * Passes the TPIID, PROPERTY and VALUE columns to the constructor in that order.
	 */
	private static TPIProps rowToProps(final Row row) {
		return new TPIProps((Long) row.get("TPIID"),(String) row.get("PROPERTY"), (String) row.get("VALUE"));
	}

	/**
	 * Fills both the product name and the product identifier from the PRODUCTNAME column. The
	 * casts expect STATUS as Integer, CONSENTSTATUS as Boolean and ID and LASTUPDATEDTIME as Long.
	 * Props are fetched with a separate query keyed by this row's ID.
	 */
	private TPISettings rowToTPISettings(final Row row) {
		TPISettings settings = new TPISettings((String) row.get("PRODUCTNAME"));
		settings.setId((Long) row.get("ID"));
		settings.setProductIdentifier((String) row.get("PRODUCTNAME"));
		settings.setServerURL((String) row.get("SERVERURL"));
		settings.setUserName((String) row.get("USERNAME"));
		settings.setPassword((String) row.get("PASSWORD"));
		settings.setApikey((String) row.get("APIKEY"));
		settings.setOpmHostURL((String) row.get("OPMHOSTURL"));
		settings.setAsset_permission((String) row.get("ASSET_PERMISSION"));
		settings.setUser_permission((String) row.get("USER_PERMISSION"));
		settings.setIncident_permission((String) row.get("INCIDENT_PERMISSION"));
		settings.setAppinstanceid((String) row.get("OPMINSTANCEID"));
		settings.setStatus((Integer) row.get("STATUS"));
		settings.setConsentStatus((Boolean) row.get("CONSENTSTATUS"));
		settings.setLastUpdatedTime((Long) row.get("LASTUPDATEDTIME"));
		settings.setTpiProps(getInstance().getAllTPIProps((Long) row.get("ID")));
		return settings;
	}

	/**
	 * Returns the L2DeviceName values mapped to the given integration. Errors are only printed, so
	 * a failed query looks the same as an integration with no devices.
	 */
	public List getSyncedNonMODevicesForTPI(long tpiID) {
		List nonMOlist = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
			sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
			Criteria selCrit = new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiID,
					QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping"); rows.hasNext();) {
				final Row row = rows.next();
				final String l2DeviceName = (String) row.get("L2DeviceName");
				nonMOlist.add(l2DeviceName);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return nonMOlist;
	}
	/**
	 * Starts every known integration key at false and flips a key to true when its check finds it
	 * configured. Each check has its own try block, so one failing check leaves the others'
	 * results in place. Values are Boolean objects rather than Strings, so Properties.getProperty
	 * returns null for these keys and callers must use get.
	 */
	public Properties getTpiConfigStatus() throws Exception {
	    Properties map = new Properties();
	    map.put("SLACK", false);
	    map.put("SDPRESTAPI", false);
	    map.put("SDPMSPRESTAPI", false);
	    map.put("SDPSERVLETAPI", false);
	    map.put("SDPOD", false);
	    map.put("SERVICENOW", false);
	    map.put("WEBHOOK", false);
	    map.put("JIRA", false);
	    map.put("MSTeams", false);
	    map.put("PAGERDUTY", false);
	    map.put("TPI_PAGERDUTY", false);
	    map.put("LOG360", false);
	    map.put("alarmsone", false);
	    map.put("LAMA", false);
	    map.put("Ansible", false);
	    map.put("TPI_FRESHDESK", false);
	    map.put("APPLICATIONMANAGER", false);
	    map.put("PAM360", false);
	    map.put("PMP", false);
	    map.put("TPI_SPLUNK", false);
	    map.put("TPI_JIRACLOUD", false);
	    map.put("TPI_TOPDESK", false);
	    map.put("TPI_SIEM", false);
	    map.put("TPI_LOG360CLOUD", false);
	    map.put("SDPMSPOD", false);
	    map.put("GENAI", false);
	    map.put("Kafka", false);
	    map.put("DEEPSEEK", false);
	    map.put("OLLAMA", false);
	    map.put("ASSETEXPLORER", false);
	    try {
	    	// The APPLICATIONMANAGER key depends only on AppManagerAuthUtil's installed check, not
	    	// on a TPISettings row.
	    	try {
	    		if (AppManagerAuthUtil.isAppManagerInstalled()) {
	    			map.put("APPLICATIONMANAGER", true);
	    		}
	    	} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE CHECKING IF APP MANAGER IS INSTALLED "+e);
					e.printStackTrace();
			}
			String serverName = null;
			try {
				// PMP counts as configured when the connection map's server name is non-null,
				// non-empty and not a single space.
				HashMap pmpMap = NCMPullCredentialsUtil.getInstance().getPMPConnMap();
				serverName = (String) pmpMap.get(NCMPullCredentialsUtil.pmpConfig_SERVERNAME);
				if (serverName != null && !serverName.isEmpty() && !serverName.equals(" ")) {
					map.put("PMP", true);
				}
			} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE GETTING PMP CONNECTION MAP "+e);
					e.printStackTrace();
			}
			try {
				// PAM360 is set only when a PAM is configured and its service name matches
				// ignoring case; any other service name leaves the key false.
				CredentialProvider cp = CredentialProvider.getInstance();
				if (cp.isPAMConfigured()) {
					CPSettings cp_settings = cp.getPAMSettings();
					if (cp_settings.getServiceName() != null && !cp_settings.getServiceName().isEmpty()) {
						if (cp_settings.getServiceName().equalsIgnoreCase("PAM360")) {
							map.put("PAM360", true);
						}
					}
				}
			} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE CHECKING PAM CONFIGURATION "+e);
					e.printStackTrace();	
			}
			try {
				// LOG360 turns true if any ADSProductDetails row names the expected product,
				// ignoring case. The containsKey test always passes because the key was preset
				// above. A null product name throws inside the loop, and the catch then skips the
				// remaining rows.
				SelectQuery sq1 = new SelectQueryImpl(new Table("ADSProductDetails"));
				sq1.addSelectColumn(new Column("ADSProductDetails", "*"));
				DataObject adsObj = DataAccess.get(sq1);
				for (final Iterator<Row> adsRows = adsObj.getRows("ADSProductDetails"); adsRows.hasNext();) {
					final Row row = adsRows.next();
					String productName = (String) row.get("INTEGRATED_PRODUCT_NAME");
					if (productName.equalsIgnoreCase("CalvoDex EventLog Analyzer") && map.containsKey("LOG360")) {
						map.put("LOG360", true);
					}
				}
			} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE CHECKING CALVODEX EVENTLOG ANALYZER "+e);	
					e.printStackTrace();
			}
			try {
				// LAMA turns true if any LAMACredential row has status "enabled" in any case. A
				// null status ends this check the same way a null name ends the one above.
				SelectQuery sq2 = new SelectQueryImpl(new Table("LAMACredential"));
				sq2.addSelectColumn(new Column("LAMACredential", "*"));
				DataObject lamaObj = DataAccess.get(sq2);
				for (final Iterator<Row> lamaRow = lamaObj.getRows("LAMACredential"); lamaRow.hasNext();) {
					final Row row = lamaRow.next();
					String status = (String) row.get("STATUS");
					if (status.equalsIgnoreCase("enabled") && map.containsKey("LAMA")) {
						map.put("LAMA", true);
					}
				}
			} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE CHECKING LAMA CREDENTIAL STATUS "+e);		
					e.printStackTrace();
			}
			try {
				// Only product names already preset as keys are flipped, and the match is
				// case-sensitive. For example, a row named "WEBHOOK" sets that key to true, while
				// "webhook" adds no key and leaves it false.
				SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
				sq.addSelectColumn(new Column("TPISettings", "*"));
				DataObject obj = DataAccess.get(sq);
				for (final Iterator<Row> rows = obj.getRows("TPISettings"); rows.hasNext();) {
					final Row row = rows.next();
					String productName = (String) row.get("PRODUCTNAME");
					if (map.containsKey(productName)) {
						map.put(productName, true);
					}
				}
			} catch (Exception e) {
					TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE CHECKING TPI SETTINGS "+e);		
					e.printStackTrace();
			}

		} catch (Exception ex) {
				TPILOGERR.log(Level.INFO,"TPI :: ERROR WHILE GETTING RESPONSE FROM CHECKFORADDON METHOD "+ex);		
				ex.printStackTrace();
	    }
	    return map;
	}

	/**
	 * Inserts one mapping row linking the integration, the CIID and the layer-2 device name. It
	 * does not look for an existing row first, and persistence errors propagate to the caller.
	 */
	public void addL2DeviceMapping(long tpiID, String CIID, String deviceName) throws DataAccessException {
		DataObject ciiDetails = DataAccess.constructDataObject();
		Row details = new Row("TPILayer2DeviceMapping");
		details.set("TPIID", tpiID);
		details.set("CIID", CIID);
		details.set("L2DeviceName", deviceName);
		ciiDetails.addRow(details);
		DataAccess.add(ciiDetails);
	}

	/**
	 * Returns one map per relationship-type row of the product, with REL_ID taken from the
	 * RELTYPE_ID column and both type names copied as stored. The list is empty on error.
	 */
	public List getAllOPMRelationshipTypes(String productName) {
		List retList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
			sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
			Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName,
					QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("OPMRelationshipTypes"); rows.hasNext();) {
				Map types = new HashMap();
				final Row row = rows.next();
				Long rel_id = (Long) row.get("RELTYPE_ID");
				String opmRelationshipType = (String) row.get("OPM_RELATIONSHIP_TYPE");
				String tpiRelationshipType = (String) row.get("TPIRELATIONSHIP_TYPE");
				types.put("REL_ID", rel_id);
				types.put("OPM_RELATIONSHIP_TYPE", opmRelationshipType);
				types.put("TPIRELATIONSHIP_TYPE", tpiRelationshipType);
				retList.add(types);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return retList;
	}

	/**
	 * If two rows share a TPI type name, the later row's RELTYPE_ID replaces the earlier one in
	 * the map.
	 */
	public Map getOPMRelationshipTypesForTPI(String productName) {
		Map retMap = new HashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
			sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
			Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName,
					QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("OPMRelationshipTypes"); rows.hasNext();) {
				final Row row = rows.next();
				Long opmRelationshipTypeID = (Long) row.get("RELTYPE_ID");
				String tpiRelationshipType = (String) row.get("TPIRELATIONSHIP_TYPE");
				// tpiRelID vs opmRelID
				retMap.put(tpiRelationshipType, opmRelationshipTypeID);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Returns the sync rows for one integration and source as maps keyed relId, parent_device,
	 * child_device, type, isInverse and updatedTime. The primitive casts throw on a null
	 * INVERSE_RELATIONSHIP or LASTUPDATEDTIME, which stops the loop and leaves only the rows read
	 * before it.
	 */
	public List getTPIRelationshipData(Long tpiid, String source) {
		List retList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
			sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
			Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "SOURCE"), source, QueryConstants.EQUAL);
			Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL)
					.and(selCrit1);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("TPIRelationshipSync"); rows.hasNext();) {
				Map rel = new HashMap();
				final Row row = rows.next();
				Long rel_id = (Long) row.get("REL_ID");
				String parent_device = (String) row.get("PARENT_DEVICE");
				String child_device = (String) row.get("CHILD_DEVICE");
				String type = (String) row.get("TPIRELATIONSHIP_TYPE_ID");
				boolean inverse_relationship = (boolean) row.get("INVERSE_RELATIONSHIP");
				long time = (long) row.get("LASTUPDATEDTIME");
				rel.put("relId", rel_id);
				rel.put("parent_device", parent_device);
				rel.put("child_device", child_device);
				rel.put("type", type);
				rel.put("isInverse", inverse_relationship);
				rel.put("updatedTime", time);
				retList.add(rel);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return retList;
	}

	/**
	 * Returns the REL_ID of the first sync row matching integration, parent and child, or -1 when
	 * none matches or the query fails. Source is not part of the criteria, so a row from any
	 * source can match. A null REL_ID fails on unboxing and also yields -1.
	 */
	public long getRelationshipID(Long tpiid, String parent, String child) {
		long rel_id = -1;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
			sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
			Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"), parent,
					QueryConstants.EQUAL);
			Criteria selCrit2 = new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), child,
					QueryConstants.EQUAL);
			Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL)
					.and(selCrit1).and(selCrit2);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			for (final Iterator<Row> rows = obj.getRows("TPIRelationshipSync"); rows.hasNext();) {
				final Row row = rows.next();
				rel_id = (Long) row.get("REL_ID");
				return rel_id;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return rel_id;
	}

	/**
	 * Inserts one sync row with the caller-supplied REL_ID and all given fields. It does not look
	 * for an existing row first, and persistence errors propagate.
	 */
	public void addTPIRelationshipMapping(long tpiid, Long id, String parent, String child, String type,
			long updatedTime, boolean isInverse, String source) throws DataAccessException {
		DataObject ciiDetails = DataAccess.constructDataObject();
		Row details = new Row("TPIRelationshipSync");
		details.set("TPIID", tpiid);
		details.set("REL_ID", id);
		details.set("PARENT_DEVICE", parent);
		details.set("CHILD_DEVICE", child);
		details.set("TPIRELATIONSHIP_TYPE_ID", type);
		details.set("INVERSE_RELATIONSHIP", isInverse);
		details.set("LASTUPDATEDTIME", updatedTime);
		details.set("SOURCE", source);
		ciiDetails.addRow(details);
		DataAccess.add(ciiDetails);
	}

	/**
	 * Adds one relationship type mapping row. Failures are printed and propagate to the caller.
	 */
	public void addTPIRelationshipTypeMapping(long opm_relID, String tpi_relID, String inverse_ID)
			throws DataAccessException {
		try {
			DataObject ciiDetails = DataAccess.constructDataObject();
			Row details = new Row("TPIRelationshipTypeMapping");
			details.set("OPM_RELATIONSHIP_TYPE_ID", opm_relID);
			details.set("TPIRELATIONSHIP_TYPE_ID", tpi_relID);
			details.set("TPI_INVERSE_ID", inverse_ID);
			ciiDetails.addRow(details);
			DataAccess.add(ciiDetails);
		} catch (final Exception e) {
			e.printStackTrace();
			// Rethrowing the caught Exception compiles with only DataAccessException declared,
			// because nothing else checked can be thrown inside the try block.
			throw e;
		}
	}

	/**
	 * Builds one map that works in both directions: each OPM type name points to its TPI type ID,
	 * and each TPI type ID points back to the OPM name. For example, OPM type "connects" with
	 * RELTYPE_ID 5 mapped to TPI ID "t7" adds "connects"->"t7" and "t7"->"connects". The inner
	 * join leaves out OPM types that have no mapping. When one OPM type has several TPI IDs, the
	 * name keeps the last one.
	 */
	public HashMap getOPMRelationshipTypeNameForTPI(String productName) throws DataAccessException {

		HashMap retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
		sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
		sq.addSelectColumn(new Column("TPIRelationshipTypeMapping", "*"));
		sq.addJoin(new Join("OPMRelationshipTypes", "TPIRelationshipTypeMapping", new String[] { "RELTYPE_ID" },
				new String[] { "OPM_RELATIONSHIP_TYPE_ID" }, Join.INNER_JOIN));
		Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName,
				QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(sq);
		if (dobj != null && !dobj.isEmpty()) {
			final Iterator iter = dobj.getRows("OPMRelationshipTypes");
			while (iter.hasNext()) {
				final Row opmTypeRow = (Row) iter.next();
				String opmRelTypeID = opmTypeRow.get("RELTYPE_ID").toString();
				String opmType = opmTypeRow.get("OPM_RELATIONSHIP_TYPE").toString();
				// Selects this OPM type's mapping rows from the already fetched DataObject, so no
				// further query is issued per type.
				final Iterator itr = dobj.getRows("TPIRelationshipTypeMapping",
						new Criteria(new Column("TPIRelationshipTypeMapping", "OPM_RELATIONSHIP_TYPE_ID"),
								opmRelTypeID, QueryConstants.EQUAL));
				while (itr.hasNext()) {
					final Row tpiReltypeRow = (Row) itr.next();
					String tpiTypeID = tpiReltypeRow.get("TPIRELATIONSHIP_TYPE_ID").toString();
					retMap.put(opmType, tpiTypeID);
					retMap.put(tpiTypeID, opmType);
				}
			}
		}
		return retMap;
	}

	/**
	 * Returns the OPM relationship type ID of every mapping row, keeping duplicates, in the order
	 * getRows yields them. Errors propagate to the caller.
	 */
	public List getAllTPIRelationshipTypeMapping() throws DataAccessException {
		List retList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipTypeMapping"));
		sq.addSelectColumn(new Column("TPIRelationshipTypeMapping", "*"));
		DataObject dobj = DataAccess.get(sq);
		if (dobj != null && !dobj.isEmpty()) {
			final Iterator iter = dobj.getRows("TPIRelationshipTypeMapping");
			while (iter.hasNext()) {
				final Row mappingRow = (Row) iter.next();
				Long opmRelTypeID = (Long) mappingRow.get("OPM_RELATIONSHIP_TYPE_ID");
				retList.add(opmRelTypeID);
			}
		}
		return retList;
	}

	/**
	 * Maps each layer-2 device name of the integration to its CIID, and a repeated name keeps the
	 * last CIID. A null column makes toString throw, and that exception reaches the caller.
	 */
	public Map getALLNonMODeviceCIID(long tpiid) throws DataAccessException {
		Map retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
		Criteria selCrit = new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiid, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
		sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
		DataObject obj = DataAccess.get(sq);
		for (final Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping"); rows.hasNext();) {
			final Row row = rows.next();
			retMap.put(row.get("L2DeviceName").toString(), row.get("CIID").toString());
		}
		return retMap;
	}

	/**
	 * Builds the reverse map, CIID to device name, across every integration because no TPIID
	 * criteria is set. A repeated CIID keeps the last name.
	 */
	public Map getCIIDVsL2Name() throws DataAccessException {
		Map retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
		sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
		DataObject obj = DataAccess.get(sq);
		for (final Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping"); rows.hasNext();) {
			final Row row = rows.next();
			retMap.put(row.get("CIID").toString(), row.get("L2DeviceName").toString());
		}
		return retMap;
	}

	/**
	 * Returns the integration's sync rows where the device appears as either parent or child, with
	 * REL_ID and both device columns converted to strings. On error it returns the rows collected
	 * so far.
	 */
	public ArrayList<Map<String, String>> getAllRelIDforDevice(long tpiid, String deviceDetail) {
		ArrayList<Map<String, String>> toRet = new ArrayList<>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
			sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
	
			// The OR is built on its own and then ANDed with TPIID, which gives (parent = d OR
			// child = d) AND TPIID = id, so rows of other integrations are not matched.
			Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"),deviceDetail,QueryConstants.EQUAL).or(new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"),deviceDetail,QueryConstants.EQUAL));
			Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"),tpiid, QueryConstants.EQUAL).and(selCrit1);
	
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
	
			for (final Iterator<Row> rows = obj.getRows("TPIRelationshipSync"); rows.hasNext();) {
				final Row row = rows.next();
				Map<String, String> details = new HashMap<>();
				details.put("REL_ID", row.get("REL_ID").toString());
				details.put("PARENT_DEVICE", row.get("PARENT_DEVICE").toString());
				details.put("CHILD_DEVICE", row.get("CHILD_DEVICE").toString());
				toRet.add(details);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Deletes every sync row whose REL_ID equals relID, with no integration filter. Errors are
	 * only printed.
	 */
	public void deleteSyncFromTable(String relID) {
		try {
			DeleteQuery del = new DeleteQueryImpl("TPIRelationshipSync");
			del.setCriteria(new Criteria(new Column("TPIRelationshipSync", "REL_ID"), relID, QueryConstants.EQUAL));
			DataAccess.delete(del);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the mapping for one device name within one integration; mappings with the same name
	 * under other integrations are kept.
	 */
	public void deleteNonMODeviceFromTable(long tpiid, String deviceName) {
		try {
			DeleteQuery del = new DeleteQueryImpl("TPILayer2DeviceMapping");
			del.setCriteria(new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiid, QueryConstants.EQUAL)
					.and(new Criteria(new Column("TPILayer2DeviceMapping", "L2DeviceName"), deviceName,
							QueryConstants.EQUAL)));
			DataAccess.delete(del);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parent-or-child criteria is nested inside the and, so only this integration's
	 * relationships that involve the MO are deleted.
	 */
	public void deleteMODeviceFromTable(long tpiid, String moid) {
		try {
			DeleteQuery del = new DeleteQueryImpl("TPIRelationshipSync");
			del.setCriteria(new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL).and(
					new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"), moid, QueryConstants.EQUAL).or(
					new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), moid, QueryConstants.EQUAL))));
			DataAccess.delete(del);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one TPIQueue row per entry: the queue ID as key, the serialized bytes as a stream and
	 * the current time. All rows go in a single add call, and existing rows are not cleared first.
	 * A failure is only printed, so nothing signals to the caller that the backup was lost.
	 */
	public void backUpQueuedTasks(Map<String, byte[]> taskList){
		try{
			DataObject object = DataAccess.constructDataObject();
			for (Map.Entry<String, byte[]> entry : taskList.entrySet()) {
				Row row = new Row("TPIQueue");
				row.set("QueueID", entry.getKey());
				row.set("Tasks", new ByteArrayInputStream(entry.getValue()));
				row.set("Updatedtime", System.currentTimeMillis());
				object.addRow(row);
			}
			DataAccess.add(object);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Deserializes each TPIQueue row's Tasks stream and returns the objects keyed by queue ID. The
	 * four class names are registered on the stream before readObject is called. A failure on one
	 * row stops the loop and returns the entries read so far. Rows are not removed here;
	 * removeBackedUpTaskForIntegration deletes them per integration.
	 */
	public Map<String, Object> retrieveBackedUpTasks(){
		Map<String, Object> tasks = new HashMap<>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIQueue"));
			selectQuery.addSelectColumn(new Column("TPIQueue", "*"));
			DataObject object = DataAccess.get(selectQuery);
			Iterator rows = object.getRows("TPIQueue");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				InputStream stream = (InputStream) row.get("Tasks");
				final ITOMObjectInputStream objectInputStream = new ITOMObjectInputStream(stream);
				objectInputStream.setClassName(TPIRequestQueueTask.class.getName());
				objectInputStream.setClassName(Integration.class.getName());
				objectInputStream.setClassName(Enum.class.getName());
				objectInputStream.setClassName(Webhook.class.getName());
				Object queueObject = objectInputStream.readObject();
				tasks.put((String) row.get("QueueID"), queueObject);
				TPILOGOUT.log(Level.INFO, "Retrieving backed up tasks. Queue ID "+ row.get("QueueID")+" Backed up time : "+row.get("Updatedtime"));
			}
		}catch (Exception e){
			TPILOGERR.log(Level.INFO, "Error while retrieving backed up tasks from DB " + e.getMessage());
			e.printStackTrace();
		}
		return tasks;
	}

	public void removeBackedUpTaskForIntegration(Integration integration){
		try{
			DeleteQuery deleteEntries = new DeleteQueryImpl("TPIQueue");
			// The queue ID is looked up from TPIQueueConstants.integrationVsQID for this
			// integration, and rows are deleted by that key.
			deleteEntries.setCriteria(new Criteria(new Column("TPIQueue", "QueueID"), TPIQueueConstants.integrationVsQID.get(integration), QueryConstants.EQUAL));
			DataAccess.delete(deleteEntries);
			TPILOGOUT.log(Level.INFO, "Flushed TPIQueue table after retrieving all backed up tasks from database for "+integration+ " integration");
		}catch (Exception e){
			TPILOGERR.log(Level.INFO, "Error while flushing Queue for this integration " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the integration has no OAuth mapping row or the lookup fails, so 0 also
	 * stands for "not found".
	 */
	public long getOAuthIDForTPI(long tpiID){
		long oAuthID = 0L;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIOAuthMapping"));
			selectQuery.addSelectColumn(new Column("TPIOAuthMapping","*"));
			selectQuery.setCriteria(new Criteria(new Column("TPIOAuthMapping","TPIID"),tpiID, QueryConstants.EQUAL));
			DataObject object = DataAccess.get(selectQuery);
			Row row = object.getRow("TPIOAuthMapping");
			if(row != null){
				oAuthID = (long) row.get("OAUTH_ID");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return oAuthID;
	}

	/**
	 * Acts as an upsert: it updates OAUTH_ID on the existing row for the integration, or inserts a
	 * new row when none exists. Exceptions go only to the debug logger and are not rethrown.
	 */
	public void updateOAuthMapping(long tpiID, long oAuthID){
		try {
			TPIConstants.getDebugLogger().debugLog("SDPMSPOD | tpi dao | updateOAuthMapping | Method starts: tpiId:" +
					tpiID + "; OauthID:" + oAuthID);
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIOAuthMapping"));
			selectQuery.addSelectColumn(new Column("TPIOAuthMapping", "*"));
			selectQuery.setCriteria(new Criteria(new Column("TPIOAuthMapping", "TPIID"), tpiID, QueryConstants.EQUAL));
			DataObject object = DataAccess.get(selectQuery);

			Row row = object.getRow("TPIOAuthMapping");
			if (row != null) {
				TPIConstants.getDebugLogger().debugLog("SDPMSPOD | tpi dao | updateOAuthMapping | entry already present. Hence updating..");
				row.set("OAUTH_ID", oAuthID);
				object.updateRow(row);
				DataAccess.update(object);
			} else{
				TPIConstants.getDebugLogger().debugLog("SDPMSPOD | tpi dao | updateOAuthMapping | entry not present. Hence adding..");
				DataObject writeDO = DataAccess.constructDataObject();
				Row addRow = new Row("TPIOAuthMapping");
				addRow.set("TPIID", tpiID);
				addRow.set("OAUTH_ID", oAuthID);
				writeDO.addRow(addRow);
				DataAccess.add(writeDO);
			}
		}catch (Exception e){
			TPIConstants.getDebugLogger().debugLog("SDPMSPOD | tpi dao | updateOAuthMapping | Exception while adding Oauth details in TPI table: "+ e.getMessage());
		}
		TPIConstants.getDebugLogger().debugLog("SDPMSPOD | tpi dao | updateOAuthMapping | Method ends");
	}
	/**
	 * Runs a plain SQL join through ConnectionPool and returns each MOID, as a string, mapped to
	 * its name, display name and category, with null columns stored as empty strings. The left
	 * join on parentcategory adds no selected column. A MOID returned on several rows keeps the
	 * values of the last one.
	 */
	public Map<String, Map<String, Object>> getMOIDVsOPMDeviceDetails() {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<String, Map<String, Object>> dataMap = new HashMap<>();
		try {
			String query = "select A.MOID as MOID, A.NAME as NAME, A.DISPLAYNAME as DISPLAYNAME, B.CATEGORY as CATEGORY from ManagedObject a inner join opmanagerobject b on a.name=b.name inner join categorydefinition c on b.category=c.categoryname left join parentcategory d on c.categoryid=d.categoryid";
			ps = ConnectionPool.getInstance()
					.getPreparedStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {
				String moId = String.valueOf(rs.getLong("MOID"));
				Map<String, Object> map = new HashMap<>();
				map.put("NAME", ((rs.getString("NAME") != null) ? rs.getString("NAME") : ""));
				map.put("DISPLAYNAME", ((rs.getString("DISPLAYNAME") != null) ? rs.getString("DISPLAYNAME") : ""));
				map.put("CATEGORY", ((rs.getString("CATEGORY") != null) ? rs.getString("CATEGORY") : ""));
				dataMap.put(moId, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The result set is closed before its statement, and a failure while closing is only
			// printed.
			try {
				if (rs != null){
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return dataMap;
	}
}
