/*
 * Holds fixed colors as four-element float arrays with components from 0 to 1 and the last
 * component always 1. The numeric suffix in a name gives the level of its non-zero channels, so
 * gray70 is {.7, .7, .7, 1} and magenta60 is {.6, 0, .6, 1}. The channel order follows the names:
 * red sets the first, green the second and blue the third.
 */
package app.windows;

public final class ColorPalette {

    /**
     * Only these two are public; final fixes the array reference but not its contents, so a caller
     * writing into blue or red changes that color for every other caller, and both must be treated
     * as read-only.
     */
    public final static float[]
        blue = new float[]{0f, 0f, 1f, 1f},
        red = new float[]{1f, 0f, 0f, 1f};

    /**
     * Grouped by hue from full strength down in steps of 0.1; cyan, teal, yellow and magenta use
     * two channels, and teal is cyan at half strength.
     */
    private final static float[]
        white = new float[]{1f, 1f, 1f, 1f},
        gray90 = new float[]{.9f, .9f, .9f, 1f},
        gray80 = new float[]{.8f, .8f, .8f, 1f},
        gray70 = new float[]{.7f, .7f, .7f, 1f},
        gray60 = new float[]{.6f, .6f, .6f, 1f},
        gray50 = new float[]{.5f, .5f, .5f, 1f},
        gray40 = new float[]{.4f, .4f, .4f, 1f},
        gray30 = new float[]{.3f, .3f, .3f, 1f},
        gray20 = new float[]{.2f, .2f, .2f, 1f},
        gray10 = new float[]{.1f, .1f, .1f, 1f},
        black = new float[]{0f, 0f, 0f, 1f},

        blue90 = new float[]{0f, 0f, .9f, 1f},
        blue80 = new float[]{0f, 0f, .8f, 1f},
        blue70 = new float[]{0f, 0f, .7f, 1f},
        blue60 = new float[]{0f, 0f, .6f, 1f},
        blue50 = new float[]{0f, 0f, .5f, 1f},
        blue40 = new float[]{0f, 0f, .4f, 1f},
        blue30 = new float[]{0f, 0f, .3f, 1f},
        blue20 = new float[]{0f, 0f, .2f, 1f},
        blue10 = new float[]{0f, 0f, .1f, 1f},

        cyan = new float[]{0f, 1f, 1f, 1f},
        
        teal = new float[]{0f, .5f, .5f, 1f},

        yellow = new float[]{1f, 1f, 0f, 1f},
        yellow90 = new float[]{.9f, .9f, 0f, 1f},
        yellow80 = new float[]{.8f, .8f, 0f, 1f},
        yellow70 = new float[]{.7f, .7f, 0f, 1f},
        yellow60 = new float[]{.6f, .6f, 0f, 1f},
        yellow50 = new float[]{.5f, .5f, 0f, 1f},
       
        red90 = new float[]{.9f, 0f, 0f, 1f},
        red80 = new float[]{.8f, 0f, 0f, 1f},
        red70 = new float[]{.7f, 0f, 0f, 1f},
        red60 = new float[]{.6f, 0f, 0f, 1f},
        red50 = new float[]{.5f, 0f, 0f, 1f},
        red40 = new float[]{.4f, 0f, 0f, 1f},
        red30 = new float[]{.3f, 0f, 0f, 1f},
        red20 = new float[]{.2f, 0f, 0f, 1f},
        red10 = new float[]{.1f, 0f, 0f, 1f},
        
        green = new float[]{0f, 1f, 0f, 1f},
        green90 = new float[]{0f, .9f, 0f, 1f},
        green80 = new float[]{0f, .8f, 0f, 1f},
        green70 = new float[]{0f, .7f, 0f, 1f},
        green60 = new float[]{0f, .6f, 0f, 1f},
        green50 = new float[]{0f, .5f, 0f, 1f},
        green40 = new float[]{0f, .4f, 0f, 1f},
        green30 = new float[]{0f, .3f, 0f, 1f},
        green20 = new float[]{0f, .2f, 0f, 1f},
        green10 = new float[]{0f, .1f, 0f, 1f},
        
        magenta = new float[]{1f, 0f, 1f, 1f},
        magenta90 = new float[]{.9f, 0f, .9f, 1f},
        magenta80 = new float[]{.8f, 0f, .8f, 1f},
        magenta70 = new float[]{.7f, 0f, .7f, 1f},
        magenta60 = new float[]{.6f, 0f, .6f, 1f},
        magenta50 = new float[]{.5f, 0f, .5f, 1f};
        
}
