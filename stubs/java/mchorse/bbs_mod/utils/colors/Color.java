// Stand-in for the BBS mod: a colour; only named in signatures, so empty.
package mchorse.bbs_mod.utils.colors;

public class Color
{
}
