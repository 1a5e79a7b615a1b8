/* Stand-in for Minecraft's command registry access (class_7157), which the command callback passes on. */
package net.minecraft;

public interface class_7157 {
}
