/*
 * Stand-in for the outside licence decoder (the maker's own library, which can't be had here).
 * It knows no key, so it refuses every code: no expiry date for any phone number and code.
 */
package lib.license.code.validator;

import java.util.Date;

public class LicenseValidator {

	/** Returns the code's expiry date, or null when the code is not valid: always null here. */
	public Date getExpiryDate(String phoneNumber, String code) {
		return null;
	}
}
