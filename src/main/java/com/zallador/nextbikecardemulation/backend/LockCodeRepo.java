/*
 * Supplies lock codes for a board computer ID, either from a cache in the default shared
 * preferences or by renting through the pridaria rent endpoint with Retrofit and RxJava. Each
 * fresh rental is stored as a "code|startPlace|bikeName" string keyed by the board computer ID. A
 * later getCodeForBike for the same ID is answered from that entry without a request.
 * codeNotCorrect reads that entry, deletes it and sends a return request, so the next lookup for
 * that ID goes to the server again.
 */
package com.zallador.nextbikecardemulation.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallador.nextbikecardemulation.backend.entity.PridaRiaRentalEntity;
import com.zallador.nextbikecardemulation.backend.entity.RentalEntity;
import com.zallador.nextbikecardemulation.data.CodeResponse;
import com.zallador.nextbikecardemulation.data.ILockDataSource;
import com.zallador.nextbikecardemulation.logging.LoggingInterceptor;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;
import retrofit.SimpleXmlConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LockCodeRepo implements ILockDataSource {

    private static final String BIKE_NAME_STORE = "pridaria codes";
    private final SharedPreferences defaultSharedPreferences;
    private final LockCodeRequest api;

    /**
     * Builds the HTTP stack once per instance: OkHttp with LoggingInterceptor as a network
     * interceptor, XML bodies parsed by Simple, and calls returned as Observables.
     */
    public LockCodeRepo(Context context) {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new LoggingInterceptor());

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiSettings.BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        api = retrofit.create(LockCodeRequest.class);
    }

    @Override
    public Observable<CodeResponse> getCodeForBike(final String loginKey, final String boardcomputerId) {
        Observable<CodeResponse> result;

        // A hit emits at once with newRental false, and the stored value must be the three-part
        // string written in the map below; for example "1234|5|B7" gives code 1234, start place 5
        // and bike B7.
        if (defaultSharedPreferences.contains(boardcomputerId)) { // simulate effect of a cached answer from web

            String[] storedTripleAsArray = defaultSharedPreferences.getString(boardcomputerId, "").split("\\|");
            String code = storedTripleAsArray[0];
            String startPlace = storedTripleAsArray[1];
            String bikeName = storedTripleAsArray[2];

            result = Observable.just(new CodeResponse(false, code, startPlace, bikeName));
        }
        else {
            // The request is only sent once the Observable is subscribed. Both subscribing and
            // observing use the io scheduler, so the map, the preference write and the
            // subscriber's callbacks all run off the calling thread.
            result = api.getLockCode("YOUR_RENTAL_API_KEY", loginKey, boardcomputerId)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(new Func1<PridaRiaRentalEntity, CodeResponse>() {
                        @Override
                        public CodeResponse call(PridaRiaRentalEntity pridaRiaRentalEntity) {
                            final RentalEntity rental = pridaRiaRentalEntity.getRental();
                            final String code = rental.getLockCode();
                            final String startPlace = rental.getStartPlace();
                            final String bikeName = rental.getBikeName();
                            final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            // Fields are joined with '|' so that the cache branch and
                            // codeNotCorrect can split them back by position: code first, then
                            // start place, then bike name.
                            String valueToStore = String.format("%s|%s|%s", code, startPlace, bikeName);
                            edit.putString(boardcomputerId, valueToStore);
                            // apply writes to disk in the background, but the in-memory
                            // preferences hold the entry at once, so an immediate second lookup
                            // already hits the cache.
                            edit.apply();
                            return new CodeResponse(true, code, startPlace, bikeName);
                        }
                    });
        }
        return result;
    }

    @Override
    public void codeNotCorrect(String loginKey, String boardcomputerId) {
        // The stored triple has to be read before the entry is removed below, because the return
        // request needs its bike name and start place.
        String[] storedTripleAsArray = defaultSharedPreferences.getString(boardcomputerId, "").split("\\|");
        String code = storedTripleAsArray[0];
        String startPlace = storedTripleAsArray[1];
        String bikeName = storedTripleAsArray[2];

        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        // Removing the entry makes the next getCodeForBike for this ID request a new rental
        // instead of replaying the rejected code.
        edit.remove(boardcomputerId);
        edit.apply();

        // Subscribing here is what fires the return request; its outcome is only logged and never
        // reaches the caller.
        api.cancelLending("YOUR_RENTAL_API_KEY", loginKey, bikeName, startPlace)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<PridaRiaRentalEntity>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("cancellation ok");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "cancellation failed");
                    }

                    @Override
                    public void onNext(PridaRiaRentalEntity pridaRiaRentalEntity) {

                    }
                });
    }
}
