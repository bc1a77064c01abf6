// Stand-in for the BBS mod: the picking stencil map; only named in signatures, so empty.
package mchorse.bbs_mod.ui.framework.elements.utils;

public class StencilMap
{
}
