package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO skeleton.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
