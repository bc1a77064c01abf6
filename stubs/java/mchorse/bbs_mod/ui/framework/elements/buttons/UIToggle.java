// Stand-in for the BBS mod (UIToggle, a labelled on/off switch): a boolean value and a callback for the user's clicks.
package mchorse.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIToggle extends UIElement
{
    public IKey label;
    public Consumer<UIToggle> callback;

    private boolean value;

    public UIToggle(IKey label, Consumer<UIToggle> callback)
    {
        this.label = label;
        this.callback = callback;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return this.value;
    }
}
