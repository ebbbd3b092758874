/*
 * Holds one integration property as an immutable name and value under a changeable integration ID.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * One property of a third-party integration, stored in TPIProps under the integration's ID.
 */
public class TPIProps {

	/**
	 * The only field that can change after construction; property and value are final.
	 */
	private Long tpi_id;
	private final String property;
	private final String value;

	public TPIProps(Long tpiId, String property, String value) {
		this.tpi_id = tpiId;
		this.property = property;
		this.value = value;
	}

	public Long getTpi_id() {
		return tpi_id;
	}

	public void setTpi_id(Long tpi_id) {
		this.tpi_id = tpi_id;
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}
}
