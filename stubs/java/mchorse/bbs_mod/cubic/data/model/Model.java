// Stand-in for the BBS mod: a cubic (Blockbench) model as a tree of groups.
package mchorse.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mchorse.bbs_mod.cubic.IModel;

public class Model implements IModel
{
    public final List<ModelGroup> topGroups = new ArrayList<>();

    public ModelGroup getGroup(String id)
    {
        return find(this.topGroups, id);
    }

    @Override
    public Collection<String> getAllGroupKeys()
    {
        List<String> keys = new ArrayList<>();

        collect(this.topGroups, keys);

        return keys;
    }

    private static ModelGroup find(List<ModelGroup> groups, String id)
    {
        for (ModelGroup group : groups)
        {
            ModelGroup found = group.id.equals(id) ? group : find(group.children, id);

            if (found != null)
            {
                return found;
            }
        }

        return null;
    }

    private static void collect(List<ModelGroup> groups, List<String> keys)
    {
        for (ModelGroup group : groups)
        {
            keys.add(group.id);
            collect(group.children, keys);
        }
    }
}
