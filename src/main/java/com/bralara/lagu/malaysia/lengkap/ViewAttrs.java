package com.bralara.lagu.malaysia.lengkap;

/** Hands the app's declared view attributes on to the custom views. */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
