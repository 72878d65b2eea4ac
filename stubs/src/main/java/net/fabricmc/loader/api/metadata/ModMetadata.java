// Stand-in for Fabric Loader's ModMetadata API (no registry serves Fabric Loader here).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();

    /** "builtin" for minecraft, java and fabricloader; "fabric" for jars in mods/. */
    String getType();
}
