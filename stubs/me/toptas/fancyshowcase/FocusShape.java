/* Stand-in for the FancyShowCaseView library (not served here): the shape drawn round the focused view. */
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
