// Stand-in for Minecraft's StreamCodec: reads a value from and writes it to a buffer.
package net.minecraft.network.codec;

import java.util.Objects;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec for a single value: nothing is written, decoding gives the value back. */
    static <B, V> StreamCodec<B, V> unit(V expected) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return expected;
            }

            @Override
            public void encode(B buffer, V value) {
                if (!Objects.equals(value, expected)) {
                    throw new IllegalStateException("Can't encode '" + value + "', expected '" + expected + "'");
                }
            }
        };
    }
}
