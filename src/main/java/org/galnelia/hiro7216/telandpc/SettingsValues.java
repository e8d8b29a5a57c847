/*
 * Holds every saved setting as plain public fields, so one object can travel inside an Intent as a
 * Serializable extra. Booleans and ints are already converted; everything else stays as the string
 * read from preferences.
 */
package org.galnelia.hiro7216.telandpc;

import java.io.Serializable;

/**
 * The saved settings as TelAndPc.loadSettings reads them. The connection service receives them
 * in its start intent (extra "preference_values").
 */
public class SettingsValues implements Serializable {
	/**
	 * A fixed value keeps the class's serialized form identified the same way after fields are
	 * added or removed, so an object put into the intent reads back without an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public String bluetoothDeviceAddress;
	public String selectDevice;
	public String udpMulticastPortNo;
	public String ipAddressFromUdp;
	public String wifiIpAddress;
	public String wifiPortNo;
	public String productType;
	public String productCode;
	public String webAuthUrl;
	public String webProductCode;
	public boolean telInfoAccess;
	public String telInfoAccessUrl;
	public String telInfoAccessAuthIdParam;
	public String telInfoAccessAuthIdValue;
	public String telInfoAccessIncomParam;
	public String telInfoAccessCallerParam;
	public int telInfoAccessTimeout;
	public String telInfoAccessPosition;
	public int telInfoAccessHeight;
	public String telInfoAccessAutoClose;
	public boolean telInfoAccessNoDataNoView;
	public boolean smsDeliveryNoCheck;
	public boolean smsReceiveNoNotice;
	public String logcatTag;
	public String logLevel;
	public String logcatPhoneActive;
	public String logcatPhoneDisconnected;
}
