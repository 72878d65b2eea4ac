// Stand-in for Fabric Loader's Version API (no registry serves Fabric Loader here).
package net.fabricmc.loader.api;

public interface Version {
    /** The version as written in fabric.mod.json. */
    String getFriendlyString();
}
