// Stand-in for the BBS mod: what a model instance holds; here only the group ids.
package mchorse.bbs_mod.cubic;

import java.util.Collection;

public interface IModel
{
    Collection<String> getAllGroupKeys();
}
