// Stand-in for Minecraft's DrawContext (class_332): draws text by printing it.
package net.minecraft;

import java.io.PrintStream;

public record class_332(PrintStream out) {
	public void method_25303(class_327 renderer, String text, int x, int y, int color) { out.println(text); }
}
