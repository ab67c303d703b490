/*
 * Stores one licensed feature under its name, with a count, an encrypted value, an expiry string
 * and a list of LicenseDetail records that addLicenseDetail appends to.
 */
package com.torrazo.xpi.server.data.license;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.gigaspaces.annotation.pojo.SpaceStorageType;
import com.gigaspaces.metadata.StorageType;

import java.util.ArrayList;

public class LicenseFeature {
	private String licenseFeature;
	private Integer licenseCount;
	private String encryptedValue;
	private ArrayList<LicenseDetail> licenseDetails;
	private String expDate;

	/**
	 * The feature name serves at once as the space id, the routing key that picks the partition,
	 * and an indexed field.
	 */
	@SpaceRouting
	@SpaceIndex
	@SpaceId
	public String getLicenseFeature() {
		return licenseFeature;
	}

	public void setLicenseFeature(String licenseFeature) {
		this.licenseFeature = licenseFeature;
	}

	public Integer getLicenseCount() {
		return licenseCount;
	}

	public void setLicenseCount(Integer licenseCount) {
		this.licenseCount = licenseCount;
	}

	public void setEncryptedValue(String encryptedValue) {
		this.encryptedValue = encryptedValue;
	}

	/**
	 * Kept in the space as an object rather than in a serialized binary form.
	 */
	@SpaceStorageType(storageType = StorageType.OBJECT)
	public String getEncryptedValue() {
		return encryptedValue;
	}

	public void setLicenseDetails(ArrayList<LicenseDetail> licenseDetails) {
		this.licenseDetails = licenseDetails;
	}

	public ArrayList<LicenseDetail> getLicenseDetails() {
		return licenseDetails;
	}

	/**
	 * setLicenseDetails must be called first: the list field has no initializer, so adding before
	 * then throws NullPointerException.
	 */
	public void addLicenseDetail(LicenseDetail licenseDetail) {
		 licenseDetails.add(licenseDetail);
	}

	public void setExpDate(String Date) {
		this.expDate = Date;
	}

	public String getExpDate() {
		return this.expDate;
	}
}
