package com.welvaren.lagurepvblikoffline;

/**
 * Names for the app's generated resources.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
