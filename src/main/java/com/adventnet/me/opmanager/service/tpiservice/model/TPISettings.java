/*
 * Holds one integration's stored settings as mutable fields. productName is fixed at construction
 * and every other field starts null until its setter is called.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.List;

/**
 * The settings of one configured third-party integration, as stored in TPISettings, with its
 * props.
 */
public class TPISettings {

	/**
	 * Final and set only by the constructor, so it is the one field always supplied.
	 */
	private final String productName;
	/**
	 * Null until setId is called.
	 */
	private Long id;
	private String productIdentifier;
	private String serverURL;
	private String userName;
	private String password;
	/**
	 * Credential fields are kept as plain strings exactly as set.
	 */
	private String apikey;
	private String opmHostURL;
	/**
	 * The three permission fields are independent strings; nothing here checks their values.
	 */
	private String asset_permission;
	private String user_permission;
	private String incident_permission;
	private String appinstanceid;
	/**
	 * Boxed, so null means no status was set, as distinct from any number.
	 */
	private Integer status;
	private Long lastUpdatedTime;
	/**
	 * Boolean has three states: true, false, or null when no consent value was set.
	 */
	private Boolean consentStatus;
	/**
	 * The caller's list is stored as given, not copied.
	 */
	private List<TPIProps> tpiProps;

	public TPISettings(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getOpmHostURL() {
		return opmHostURL;
	}

	public void setOpmHostURL(String opmHostURL) {
		this.opmHostURL = opmHostURL;
	}

	public String getAsset_permission() {
		return asset_permission;
	}

	public void setAsset_permission(String asset_permission) {
		this.asset_permission = asset_permission;
	}

	public String getUser_permission() {
		return user_permission;
	}

	public void setUser_permission(String user_permission) {
		this.user_permission = user_permission;
	}

	public String getIncident_permission() {
		return incident_permission;
	}

	public void setIncident_permission(String incident_permission) {
		this.incident_permission = incident_permission;
	}

	public String getAppinstanceid() {
		return appinstanceid;
	}

	public void setAppinstanceid(String appinstanceid) {
		this.appinstanceid = appinstanceid;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(Long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public Boolean getConsentStatus() {
		return consentStatus;
	}

	public void setConsentStatus(Boolean consentStatus) {
		this.consentStatus = consentStatus;
	}

	public List<TPIProps> getTpiProps() {
		return tpiProps;
	}

	public void setTpiProps(List<TPIProps> tpiProps) {
		this.tpiProps = tpiProps;
	}
}
