package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO skeleton.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
