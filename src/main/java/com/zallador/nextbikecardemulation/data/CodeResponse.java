/*
 * Immutable result of a lock code lookup: the code, the start place and the bike name. It also
 * records whether the code came from a new rental on the server (true) or from the preference
 * cache (false), as LockCodeRepo sets it.
 */
package com.zallador.nextbikecardemulation.data;

public class CodeResponse {
	private final boolean newRental;
    private final String lockCode;
    private final String startPlace;
    private final String bikeName;

	public CodeResponse(boolean newRental, String lockCode, String startPlace, String bikeName){

		this.newRental = newRental;
		this.lockCode = lockCode;
        this.startPlace = startPlace;
        this.bikeName = bikeName;
    }


	public boolean isNewRental() {
		return newRental;
	}

	public String getLockCode() {
		return lockCode;
	}

	public String getStartPlace() {
		return startPlace;
	}

	public String getBikeName() {
		return bikeName;
	}
}
