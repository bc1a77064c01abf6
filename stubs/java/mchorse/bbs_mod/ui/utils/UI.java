// Stand-in for the BBS mod (UI, widget factory helpers): only the label factory.
package mchorse.bbs_mod.ui.utils;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.utils.UILabel;

public final class UI
{
    private UI()
    {
    }

    public static UILabel label(IKey label)
    {
        return new UILabel(label);
    }
}
