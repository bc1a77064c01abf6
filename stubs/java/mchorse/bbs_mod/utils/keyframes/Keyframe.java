// Stand-in for the BBS mod: a keyframe holding one value.
package mchorse.bbs_mod.utils.keyframes;

public class Keyframe<T>
{
    private final T value;

    public Keyframe(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return this.value;
    }
}
