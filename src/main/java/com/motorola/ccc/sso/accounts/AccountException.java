/*
 * Base checked exception for account failures, carrying only a message.
 */
package com.motorola.ccc.sso.accounts;

public class AccountException extends Exception {

	public AccountException(String message) {
		super(message);
	}
}
