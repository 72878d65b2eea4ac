package com.obbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obbetia.McdrCompatibilityService.CompatibilityHost;

import org.junit.jupiter.api.Test;

class McdrCompatibilityServiceTest {
    @Test
    void detectsEachKnownHostAndNoneForAnOrdinaryServer() {
        assertEquals(CompatibilityHost.MCDR, McdrCompatibilityService.detectKnownHost("python3 -m mcdreforged start"));
        assertEquals(CompatibilityHost.MCSMANAGER, McdrCompatibilityService.detectKnownHost("MCSManager"));
        assertEquals(CompatibilityHost.PTERODACTYL, McdrCompatibilityService.detectKnownHost("sudo wings --config x"));
        assertEquals(CompatibilityHost.MULTICRAFT, McdrCompatibilityService.detectKnownHost("multicraft daemon"));
        assertEquals(CompatibilityHost.AMP, McdrCompatibilityService.detectKnownHost("cubecoders ampinstmgr"));
        assertEquals(CompatibilityHost.NONE, McdrCompatibilityService.detectKnownHost("java -Xmx4G -jar server.jar nogui"));
        assertEquals(CompatibilityHost.NONE, McdrCompatibilityService.detectKnownHost(" "));
    }
}
