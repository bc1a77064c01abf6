// Stand-in for the BBS mod (UITrackpad, a draggable number field): a value clamped to its limits and a callback for the user's changes.
package mchorse.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UITrackpad extends UIElement
{
    public Consumer<Double> callback;

    private double value;
    private double min = Double.NEGATIVE_INFINITY;
    private double max = Double.POSITIVE_INFINITY;

    public UITrackpad(Consumer<Double> callback)
    {
        this.callback = callback;
    }

    /**
     * Sets the shown value without calling the callback, as code does; a user's change also calls it.
     */
    public void setValue(double value)
    {
        this.value = Math.max(this.min, Math.min(this.max, value));
    }

    public double getValue()
    {
        return this.value;
    }

    public UITrackpad limit(double min, double max)
    {
        this.min = min;
        this.max = max;
        this.setValue(this.value);

        return this;
    }

    /**
     * The drag steps only matter to a mouse, which the stand-in has none of.
     */
    public UITrackpad increment(double increment)
    {
        return this;
    }

    public UITrackpad values(double normal, double weak, double strong)
    {
        return this;
    }

    @Override
    public UITrackpad tooltip(IKey tooltip)
    {
        super.tooltip(tooltip);

        return this;
    }
}
