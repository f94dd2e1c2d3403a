/*
 * Names LaunchMixinService to Mixin, and refuses with ServiceInitialisationException to boot while
 * MixinLaunch has no game loader.
 */
package com.melnevex.example.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.ServiceInitialisationException;

/** Boots {@link LaunchMixinService}, only when the launcher has made its class loader. */
public final class LaunchMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "MelneVex example launcher";
    }

    @Override
    public String getServiceClassName() {
        return LaunchMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        if (MixinLaunch.loader() == null) throw new ServiceInitialisationException("The example launcher is not running");
    }
}
