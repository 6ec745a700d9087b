/*
 * Result of a write: a success flag that defaults to false and response bytes that default to
 * null.
 */
package com.cynorix.bmw_evcharger.model;

public class WriteReponse {
    public boolean result = false;
    public byte[] responseData = null;
}
