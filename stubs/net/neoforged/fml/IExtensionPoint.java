// Stand-in for NeoForge's IExtensionPoint: marker for extensions a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
