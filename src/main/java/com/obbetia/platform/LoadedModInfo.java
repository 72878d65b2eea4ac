/*
 * Immutable record describing one loaded mod and the path it came from.
 */
package com.obbetia.platform;

import java.nio.file.Path;

public record LoadedModInfo(
        String id,
        String version,
        Path originPath,
        boolean userProvided
) {
}
