// Stand-in for the BBS mod: a pose, the transforms of named bones.
package mchorse.bbs_mod.utils.pose;

import java.util.LinkedHashMap;
import java.util.Map;

public class Pose
{
    public final Map<String, PoseTransform> transforms = new LinkedHashMap<>();

    public PoseTransform get(String name)
    {
        return this.transforms.computeIfAbsent(name, (key) -> new PoseTransform());
    }
}
