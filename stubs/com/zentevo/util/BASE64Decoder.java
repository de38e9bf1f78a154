// Stand-in for the SCADA/HMI runtime that loads the RecipeDB service (the host cannot be had here).
package com.zentevo.util;

import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
