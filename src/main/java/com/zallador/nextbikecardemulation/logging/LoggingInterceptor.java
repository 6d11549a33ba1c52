/*
 * OkHttp interceptor that logs each request's path, connection and headers, then the response
 * path, the elapsed wall-clock time and the headers. It passes the response on unchanged.
 */
package com.zallador.nextbikecardemulation.logging;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import timber.log.Timber;

public class LoggingInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		final Request request = chain.request();

		// The timing brackets chain.proceed, so it covers the network exchange as seen from this
		// interceptor.
		final long startTime = System.currentTimeMillis();

		// only the path is logged, the query holds the api and login keys
		Timber.i("Sending request %s on %s %n %s", request.url().getPath(), chain.connection(), request.headers());

		final Response response = chain.proceed(request);

		final long endTime = System.currentTimeMillis();

		Timber.i("Received response for %s in %d ms %n%s", response.request().url().getPath(), (endTime - startTime), response.headers());

		if (response.body() != null) {
			// Logs the body object's toString at debug level.
			Timber.d(response.body().toString());
		}
		return response;
	}
}
