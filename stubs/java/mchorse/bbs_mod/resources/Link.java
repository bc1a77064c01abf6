// Stand-in for the BBS mod: an asset address, a source plus a path inside it.
package mchorse.bbs_mod.resources;

public class Link
{
    public final String source;
    public final String path;

    public Link(String source, String path)
    {
        this.source = source;
        this.path = path;
    }

    public static Link assets(String path)
    {
        return new Link("assets", path);
    }

    public Link combine(String name)
    {
        return new Link(this.source, this.path + "/" + name);
    }
}
