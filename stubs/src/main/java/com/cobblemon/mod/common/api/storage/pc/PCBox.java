// Stand-in for Cobblemon's PCBox: 30 slots and a name (null for the game's own).
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import net.minecraft.class_3222;

public class PCBox implements Iterable<Pokemon> {
	public final Pokemon[] slots = new Pokemon[30];
	private String name;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void initialize() {}

	public void sendTo(class_3222 player) {}

	@Override
	public Iterator<Pokemon> iterator() { return Arrays.stream(slots).filter(Objects::nonNull).iterator(); }
}
