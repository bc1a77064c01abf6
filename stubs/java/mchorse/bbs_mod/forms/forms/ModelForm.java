// Stand-in for the BBS mod: a form that shows a model by id, with its animated pose.
package mchorse.bbs_mod.forms.forms;

import mchorse.bbs_mod.settings.values.ValueString;
import mchorse.bbs_mod.utils.pose.Pose;

public class ModelForm extends Form
{
    public final ValueString model = new ValueString();
    public final Pose pose = new Pose();
}
