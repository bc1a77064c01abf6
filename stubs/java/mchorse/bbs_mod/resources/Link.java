// Stand-in for the BBS mod: an asset address, a source plus a path inside it.
package mchorse.bbs_mod.resources;

import java.util.Objects;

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

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Link link && this.source.equals(link.source) && this.path.equals(link.path);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.source, this.path);
    }

    @Override
    public String toString()
    {
        return this.source + ":" + this.path;
    }
}
