package com.obbetia.platform;

/**
 * The mod loader the server runs on, with the id Modrinth files it under.
 */
public enum LoaderType {
    FABRIC("fabric");

    private final String modrinthLoaderId;

    LoaderType(String modrinthLoaderId) {
        this.modrinthLoaderId = modrinthLoaderId;
    }

    public String modrinthLoaderId() {
        return modrinthLoaderId;
    }
}
