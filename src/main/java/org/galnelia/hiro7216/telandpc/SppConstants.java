/*
 * Holds the standard Bluetooth Serial Port Profile service UUID used to open an RFCOMM serial
 * link.
 */
package org.galnelia.hiro7216.telandpc;

import java.util.UUID;

public class SppConstants {

	// SPPのUUID
	public static final UUID SPP_UUID
		= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
