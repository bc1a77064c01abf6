// Stand-in for the BBS mod: a model group (bone) with its rest and current transforms.
package mchorse.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.utils.pose.Transform;

public class ModelGroup
{
    public String id;
    public final Transform initial = new Transform();
    public final Transform current = new Transform();
    public final List<ModelGroup> children = new ArrayList<>();

    public ModelGroup(String id)
    {
        this.id = id;
    }
}
