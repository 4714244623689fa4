/*
 * Package-private callbacks for a touched button and a completed password.
 */
package com.cyvatro.android.misc.lockpattern;

interface PasswordListener{
	void onPasswordButtonTouched(PasswordButton mPasswordButton);
	void onPasswordComplete(String password);	
}
