// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext
package net.neoforged.neoforge.client.settings;

/** When a key binding is live, so bindings in different contexts may share a key. */
public interface IKeyConflictContext {
    /**
     * NeoForge's interface also declares conflicts(other), which this stub does not.
     */
    boolean isActive();
}
