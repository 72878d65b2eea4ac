// Stand-in for Fabric Loader's ModOrigin API (no registry serves Fabric Loader here).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    /** The mod's jar; empty for builtin mods. */
    List<Path> getPaths();
}
