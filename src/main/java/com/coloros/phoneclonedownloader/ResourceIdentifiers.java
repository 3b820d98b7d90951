/*
 * Maps each colorLoadingView attribute to its position in the attribute array, so styled values
 * can be read by index from a TypedArray.
 */
package com.coloros.phoneclonedownloader;

/**
 * Convenience class that offers access to the id's initialized by build-tools
 */
public final class ResourceIdentifiers {

    public static final class Styleable {
        public static final int colorLoadingView_colorLoadingViewColor = 0;
        public static final int colorLoadingView_colorLoadingViewHeight = 1;
        public static final int colorLoadingView_colorLoadingViewType = 2;
        public static final int colorLoadingView_colorLoadingViewWidth = 3;
        /**
         * Entry order must match the index constants above: position 0 is color, 1 height, 2 type,
         * 3 width.
         */
        public static final int[] colorLoadingView = {R.attr.colorLoadingViewColor,
                R.attr.colorLoadingViewHeight, R.attr.colorLoadingViewType, R.attr.colorLoadingViewWidth};
    }
}
