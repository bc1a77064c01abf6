// Stand-in for the BBS mod: the entity a form renders for; only named in signatures, so empty.
package mchorse.bbs_mod.forms.entities;

public interface IEntity
{
}
