/*
 * Supplies shared code with the current platform target, a constant name returned on every call.
 */
package architectury_inject_MultiPlatformJava_common_dfa81dca86664a5483f7cf621a34d56d_dc540fd3885edbe2c964f3dac045757e9e8e8c64537c39ead64269bd5f62b7d5common21devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
