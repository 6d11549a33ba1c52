/*
 * Contract for getting a bike's lock code by login key and board computer ID, and for reporting
 * that a code was wrong.
 */
package com.zallador.nextbikecardemulation.data;

import rx.Observable;

public interface ILockDataSource {
	Observable<CodeResponse> getCodeForBike(String loginkey, String boardcomputerId);

    void codeNotCorrect(String loginKey, String boardcomputerId);
}
