// Stand-in for the BBS mod: form helpers; here only the form a property belongs to.
package mchorse.bbs_mod.forms;

import mchorse.bbs_mod.forms.forms.Form;
import mchorse.bbs_mod.forms.properties.IFormProperty;

public class FormUtils
{
    public static Form getForm(IFormProperty property)
    {
        return property == null ? null : property.getForm();
    }
}
