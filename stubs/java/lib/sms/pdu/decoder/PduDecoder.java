/*
 * Stand-in for the outside SMS PDU library: decodes the address field (GSM 03.40) of an SMS PDU
 * that starts with the service centre address, as the delivery report's "pdu" extra does.
 */
package lib.sms.pdu.decoder;

public class PduDecoder {

	public static class Pdu {
		private final String address;

		Pdu(String address) {
			this.address = address;
		}

		/** The originating (SMS-DELIVER), destination (SMS-SUBMIT) or recipient (SMS-STATUS-REPORT) address. */
		public String getAddress() {
			return address;
		}
	}

	public Pdu decode(byte[] pdu) {
		int index = 1 + (pdu[0] & 0xff);	// skips the service centre address
		int messageType = pdu[index++] & 0x03;
		if (messageType == 1 || messageType == 2) {
			index++;	// TP-MR of an SMS-SUBMIT or SMS-STATUS-REPORT
		}
		int digits = pdu[index++] & 0xff;
		int typeOfAddress = pdu[index++] & 0xff;
		StringBuilder address = new StringBuilder();
		if ((typeOfAddress & 0x70) == 0x10) {
			address.append('+');	// international number
		}
		for (int i = 0; i < digits; i++) {
			int octet = pdu[index + i / 2] & 0xff;
			int digit = (i % 2 == 0) ? (octet & 0x0f) : (octet >> 4);
			address.append("0123456789*#abc".charAt(digit));
		}
		return new Pdu(address.toString());
	}
}
