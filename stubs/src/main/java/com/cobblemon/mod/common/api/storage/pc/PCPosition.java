// Stand-in for Cobblemon's PCPosition: a box and a slot, counted from 0.
package com.cobblemon.mod.common.api.storage.pc;

public record PCPosition(int box, int slot) {}
