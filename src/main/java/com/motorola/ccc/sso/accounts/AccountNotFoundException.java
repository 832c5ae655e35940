/*
 * Signals a missing account; the no-argument form uses a fixed default message.
 */
package com.motorola.ccc.sso.accounts;

public class AccountNotFoundException extends AccountException {
	public AccountNotFoundException(String msg) {
		super(msg);
	}

	public AccountNotFoundException() {
		this("account does not exist");
	}
}
