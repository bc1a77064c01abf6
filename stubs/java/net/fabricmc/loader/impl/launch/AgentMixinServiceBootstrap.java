// Stand-in for the Fabric loader (its Mixin service bootstrap): names the agent's Mixin service; nothing to prepare.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class AgentMixinServiceBootstrap implements IMixinServiceBootstrap
{
    @Override
    public String getName()
    {
        return "BBSIK stand-in agent";
    }

    @Override
    public String getServiceClassName()
    {
        return AgentMixinService.class.getName();
    }

    @Override
    public void bootstrap()
    {
    }
}
