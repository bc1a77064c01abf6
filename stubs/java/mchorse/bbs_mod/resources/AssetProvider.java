// Stand-in for the BBS mod: resolves asset links to files under one folder.
package mchorse.bbs_mod.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class AssetProvider
{
    private final File folder;

    public AssetProvider(File folder)
    {
        this.folder = folder;
    }

    public File getFile(Link link)
    {
        return new File(this.folder, link.path);
    }

    /* The files under the folder (all depths when recursive) as links of the folder's source; empty when missing. */
    public Collection<Link> getLinksFromPath(Link folder, boolean recursive)
    {
        List<Link> links = new ArrayList<>();
        Path root = this.getFile(folder).toPath();

        if (!Files.isDirectory(root))
        {
            return links;
        }

        try (Stream<Path> paths = recursive ? Files.walk(root) : Files.list(root))
        {
            paths.filter(Files::isRegularFile).sorted().forEach((path) ->
            {
                String relative = root.relativize(path).toString().replace(File.separatorChar, '/');

                links.add(folder.combine(relative));
            });
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        return links;
    }
}
