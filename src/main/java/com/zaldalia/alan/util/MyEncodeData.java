/*
 * Declares an empty class with no fields or methods.
 */
package com.zaldalia.alan.util;

public class MyEncodeData {
}
