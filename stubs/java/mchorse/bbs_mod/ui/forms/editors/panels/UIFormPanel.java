// Stand-in for the BBS mod (UIFormPanel, a panel of the form editor): its options column and the form being edited.
package mchorse.bbs_mod.ui.forms.editors.panels;

import mchorse.bbs_mod.forms.forms.Form;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIFormPanel<T extends Form> extends UIElement
{
    public UIElement options = new UIElement();

    protected T form;

    public UIFormPanel()
    {
        this.add(this.options);
    }

    public void startEdit(T form)
    {
        this.form = form;
    }
}
