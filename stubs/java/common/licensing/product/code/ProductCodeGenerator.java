/*
 * Stand-in for the outside product code generator (the maker's own library, which can't be had
 * here). It issues no code: without the maker's key none can be made.
 */
package common.licensing.product.code;

import java.util.Date;

public class ProductCodeGenerator {

	/** Returns the product code for the number and expiry date: none (null) here. */
	public String generate(String phoneNumber, Date expiryDate) {
		return null;
	}
}
