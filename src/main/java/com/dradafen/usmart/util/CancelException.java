/*
 * Checked exception with no fields or extra behaviour, used to signal cancellation.
 */
package com.dradafen.usmart.util;

@SuppressWarnings("serial")
public class CancelException extends Exception {
	
}
