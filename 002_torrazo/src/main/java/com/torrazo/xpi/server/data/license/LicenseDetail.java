/*
 * Holds one license record (serial number, count, vendor string, checksum and expiry) as a
 * serializable space class, with plain getters and setters and no checks linking the fields.
 */
package com.torrazo.xpi.server.data.license;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class LicenseDetail implements Serializable {
	private String serialNumber;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Integer licenseCount;
	private String vendorString;
	private String checkSum;
	/**
	 * The expiry is kept as raw text; nothing here parses or compares it.
	 */
	private String expDate;

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setLicenseCount(Integer licenseCount) {
		this.licenseCount = licenseCount;
	}

	public Integer getLicenseCount() {
		return licenseCount;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setVendorString(String vendorString) {
		this.vendorString = vendorString;
	}

	public String getVendorString() {
		return vendorString;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getCheckSum() {
		return checkSum;
	}

}
