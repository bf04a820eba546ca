/*
 * Signals badly formatted input as an IOException carrying the given message.
 */
package com.zaldalia.alan.util;

import java.io.IOException;

public class CEFormatException extends IOException {
	private static final long serialVersionUID = -248532139242675604L;

	public CEFormatException(String se) {
		super(se);
	}
}
