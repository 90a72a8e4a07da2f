// Stand-in for NeoForge's IConfigSpec: a config schema that the host loads from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    // Host-facing: reads the file (creating or correcting it as needed).
    void load(Path file);
}
