/*
 * Exposes a generated styleable array under a fixed name.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/** The app's custom view attributes (declared in res/values/attrs.xml). */
public class ViewAttributes {

    /**
     * The array's indices follow the order in the comment below, so widthRatio is read at index 3.
     */
    public static class Styleable {
        /** aspectFit, heightRatio, referenceView, widthRatio, in that order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
