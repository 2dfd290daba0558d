/*
 * Matches empty text or a positive integer without leading zeros; "0" fails.
 */
package com.hp.oo.utils;

public class RegEx {

    public static final String NUMERIC_OR_NULL = "^(?:[1-9][0-9]*|)$";
}
