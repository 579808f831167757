// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the save code only passes it on.
package net.minecraft;

public final class class_5455 {}
