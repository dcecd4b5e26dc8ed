/*
 * Unchecked exception that carries an integer code in a public, mutable field.
 */
package com.fenlerel.layout;

public class CodedException extends RuntimeException {

	public int code;

	public CodedException(int code) {
		this.code = code;
	}
}
