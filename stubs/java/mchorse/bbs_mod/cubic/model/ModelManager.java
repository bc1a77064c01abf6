// Stand-in for the BBS mod: the registry of loaded models by id.
package mchorse.bbs_mod.cubic.model;

import java.util.HashMap;
import java.util.Map;

import mchorse.bbs_mod.cubic.ModelInstance;

public class ModelManager
{
    public static final ModelManager INSTANCE = new ModelManager();

    public final Map<String, ModelInstance> models = new HashMap<>();

    public ModelInstance getModel(String id)
    {
        return this.models.get(id);
    }

    /* No model loader here: the registered instances stay. */
    public void reload()
    {
    }
}
