/*
 * Listener for a LicenseCounter's outcomes: accepted, rejected with an int reason, or released
 * with whether it had been accepted, each with a Date and long stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date date, long stamp);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date date, long stamp);
	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp);
}
