/*
 * Contract for keeping the user's login key: check it, set it, read it, and reload it from
 * storage.
 */
package com.zallador.nextbikecardemulation.data;

public interface ILoginDataSource {
	boolean loginkeyIsPresent();

	void setLoginKey(String loginKey);

	String getLoginKey();

	void refreshLoginData();
}
