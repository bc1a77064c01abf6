// Stand-in for the BBS mod (UILabel, a text label): holds its text; the anchor is layout only.
package mchorse.bbs_mod.ui.framework.elements.utils;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UILabel extends UIElement
{
    public IKey label;

    public UILabel(IKey label)
    {
        this.label = label;
    }

    public UILabel labelAnchor(float x, float y)
    {
        return this;
    }
}
