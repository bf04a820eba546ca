package com.zaldalia.alan.util;

import java.io.IOException;

/**
 * <p>
 * This exception indicates that, the buffer reaches the end, but more data is
 * expected that is provided
 */
public class CEStreamExhausted extends IOException {
	/**
	 * A fixed serial id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -4799006755138620166L;
}
