// Stand-in for the BBS mod (UIButton, a labelled push button): its label and the callback a click calls.
package mchorse.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIButton extends UIElement
{
    public IKey label;
    public Consumer<UIButton> callback;

    public UIButton(IKey label, Consumer<UIButton> callback)
    {
        this.label = label;
        this.callback = callback;
    }
}
