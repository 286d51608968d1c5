package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar title, tells the screen its
 * toolbar colours and when to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme features this device can show.
     */
    public static class ThemeHelper {
        public boolean isAllowed(final Context context, final String feature) {
            return !"material".equals(feature) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        }
    }

    private final Handler adHandler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if ((getSupportActionBar() != null) && !isToolbarEnabled()) {
            getSupportActionBar().hide();
        }
    }

    /**
     * No swatch is taken from an image here, so the screen gets -1 for both colours and falls back
     * to its toolbar theme. The ad loads once the screen has been laid out.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        adHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(final int toolbarDetailTextColor, final int overflowIconColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The screen has inflated its own menu; showMenu false leaves it as it is.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        return super.onCreateOptionsMenu(menu);
    }
}
