/* Stand-in for Minecraft's client world (class_638): a world the client is in. */
package net.minecraft;

public class class_638 {
}
