package com.zallador.nextbikecardemulation.services;

import android.app.IntentService;
import android.content.Intent;

import timber.log.Timber;

/**
 * Placeholder service that only logs the intents it receives.
 */
public class MifareClassicService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public MifareClassicService() {
        super("MifareClassicService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d(intent.toString());
    }
}
