package com.zallador.nextbikecardemulation.backend;

import com.zallador.nextbikecardemulation.backend.entity.PridaRiaRentalEntity;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * Both endpoints answer with pridaria XML, which is parsed into PridaRiaRentalEntity. The keys
 * travel as query parameters.
 */
public interface LockCodeRequest {
	@GET("/api2/rent.xml")
    Observable<PridaRiaRentalEntity> getLockCode(@Query("apikey") final String apikey, @Query("loginkey") final String loginkey, @Query("boardcomputer") final String boardcomputer);

    /**
     * Returns the bike to the place it was rented from, using the values LockCodeRepo cached.
     */
    @GET("/api/return.xml")
    Observable<PridaRiaRentalEntity> cancelLending
                        (@Query("apikey") final String apikey,
                         @Query("loginkey") final String loginkey,
                         @Query("bike") final String bike,
                         @Query("place") final String place);
}
