// Stand-in for the BBS mod: model shape keys; only named in signatures, so empty.
package mchorse.bbs_mod.obj.shapes;

public class ShapeKeys
{
}
