// Stand-in for net.minecraft.ResourceLocationException (Minecraft 1.21.1): what parsing a malformed id throws.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
