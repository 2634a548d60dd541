// Stand-in for Fabric API's ClientCommandRegistrationCallback (the game is not served by any registry).
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;

/** Fired once when the client's command dispatcher is built, after all entrypoints ran. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
            listeners -> (dispatcher, access) -> {
                for (ClientCommandRegistrationCallback listener : listeners) listener.register(dispatcher, access);
            });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext access);
}
