// Stand-in for the BBS mod (UICirculate, a button cycling through labels): the labels, the picked index and the callback a click calls.
package mchorse.bbs_mod.ui.framework.elements.buttons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UICirculate extends UIElement
{
    public Consumer<UICirculate> callback;

    private final List<IKey> labels = new ArrayList<>();
    private int value;

    public UICirculate(Consumer<UICirculate> callback)
    {
        this.callback = callback;
    }

    public UICirculate addLabel(IKey label)
    {
        this.labels.add(label);

        return this;
    }

    /**
     * Kept within the labels' indices (0 while there are none).
     */
    public void setValue(int value)
    {
        this.value = Math.max(0, Math.min(this.labels.size() - 1, value));
    }

    public int getValue()
    {
        return this.value;
    }

    public List<IKey> getLabels()
    {
        return Collections.unmodifiableList(this.labels);
    }
}
