// Stand-in for the BBS mod: a keyframed property that belongs to a form.
package mchorse.bbs_mod.forms.properties;

import mchorse.bbs_mod.forms.forms.Form;

public interface IFormProperty
{
    Form getForm();
}
