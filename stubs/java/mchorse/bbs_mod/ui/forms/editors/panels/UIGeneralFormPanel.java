// Stand-in for the BBS mod (UIGeneralFormPanel, the form editor's General panel): a plain form panel, no general options of its own.
package mchorse.bbs_mod.ui.forms.editors.panels;

import mchorse.bbs_mod.forms.forms.Form;

public class UIGeneralFormPanel extends UIFormPanel<Form>
{
    public UIGeneralFormPanel()
    {
        super();
    }

    @Override
    public void startEdit(Form form)
    {
        super.startEdit(form);
    }
}
