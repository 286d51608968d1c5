package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO skeleton.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
