package com.welviro.ringtonesmotorola;

/** The attribute arrays the custom views read their XML attributes with. */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {

        private Styleable() {
        }

        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
