/*
 * Builds image request URLs with width, height and scaleup=false query parameters, and escapes
 * three characters in a string. The ratio overload derives a height from the width and feeds both
 * into the size overload, which scales them down on screens denser than 2.0.
 */
package com.drarivex.shared.engine;

public class ParamStringUtils {

    public static String createParamUrl(String paramUrl, int width, int height) {
        // Example at density 3.0: width 300 becomes round(300 * 2 / 3) = 200; at density 2.0 or
        // below sizes pass through unchanged.
        final float density = AppContextProvider.getContext().getResources().getDisplayMetrics().density;

        if (density > 2.0f) {
            // Cap the requested size at density 2.0 on screens with a very high DPI.
            width = Math.round(width * 2.0f / density);
            height = Math.round(height * 2.0f / density);
        }

        return paramUrl + "?width=" + width + "&height=" + height + "&scaleup=false";
    }

    /**
     * Calculates the height from the width by the given ratio, for instance 16:9.
     */
    public static String createParamUrl(String paramUrl, int width, ImageRatio ratio) {
        // Examples: width 320 at 16:9 gives 180, width 444 at 2.22:1 gives 200; RATIO_1TO1 or null
        // falls to the square branch.
        if (ratio == ImageRatio.RATIO_16BY9) {
            return createParamUrl(paramUrl, width, calculateHeightRatio(width, 9, 16));

        } else if (ratio == ImageRatio.RATIO_9BY4) {
            return createParamUrl(paramUrl, width, calculateHeightRatio(width, 4, 9));

        } else if (ratio == ImageRatio.RATIO_2_22TO1) {
            return createParamUrl(paramUrl, width, calculateHeightRatio(width, 1, 2.22f));

        } else {
            return createParamUrl(paramUrl, width, width);
        }
    }

    private static int calculateHeightRatio(int width, float ratioHeight, float ratioWidth) {
        return Math.round((width * ratioHeight) / ratioWidth);
    }

    public static enum ImageRatio {
        RATIO_16BY9,
        RATIO_9BY4,
        RATIO_2_22TO1,
        RATIO_1TO1
    }

    /**
     * Only double quote, space and apostrophe are percent-encoded; every other character is left
     * as is.
     */
    public static String getEscapedString(String unescapedJson) {
        //RFC3986
        return unescapedJson
                .replace("\"", "%22")
                .replace(" ", "%20")
                .replace("'", "%27");

    }
}
