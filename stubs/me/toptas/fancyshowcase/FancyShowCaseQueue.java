/* Stand-in for the FancyShowCaseView library (not served here): shows its overlays one after another. */
package me.toptas.fancyshowcase;

import java.util.LinkedList;

public class FancyShowCaseQueue {
    private final LinkedList<FancyShowCaseView> queue = new LinkedList<>();

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        queue.add(view);
        return this;
    }

    /** Shows the next overlay; tapping it shows the one after. */
    public void show() {
        if (!queue.isEmpty())
            queue.poll().show(this);
    }
}
