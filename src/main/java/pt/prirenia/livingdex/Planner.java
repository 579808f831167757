/*
 * Plans where each item in a PC storage of 30-slot boxes should go for a living dex, then turns
 * that plan into swaps. mapBoxes checks the settings and chooses the physical boxes that stand for
 * the logical dex boxes. plan then places items in passes: items that must stay keep their slots,
 * shinies fill the shiny range in dex order, each expected target takes one matching item, and the
 * rest go to the duplicates box or to free boxes, with a final check that every UUID is still
 * present exactly once. swaps replays a plan against the source one swap at a time, tracking each
 * item's slot by UUID. Every failure is thrown as a Messages.Problem key.
 */
package pt.prirenia.livingdex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class Planner {
	/**
	 * Inside dex boxes, an item with a karpKey may only sit in a slot plan marks for its species
	 * form.
	 */
	public record Item(UUID uuid, String speciesForm, boolean shiny, String karpKey) {
		public Item(UUID uuid, String speciesForm, boolean shiny) {
			this(uuid, speciesForm, shiny, null);
		}
	}

	/**
	 * logicalBox and slot are 1-based; plan subtracts one from each.
	 */
	public record Target(String speciesForm, int logicalBox, int slot) {
	}

	public record Settings(
			int livingStart,
			int intakeBox,
			int duplicatesBox,
			int shinyBox,
			Set<Integer> protectedBoxes,
			boolean excludeShinies,
			boolean countParty,
			boolean routeNewDeposits,
			boolean useIntake,
			boolean sortShinies,
			int shinyEndBox,
			boolean shareDex
	) {
		public static Settings defaults() {
			// Intake 40, duplicates 37, shiny range 38 to 39, and boxes 36 to 40 all protected, so
			// by default the dex is laid out from box 1 outside them.
			return new Settings(1, 40, 37, 38, Set.of(36, 37, 38, 39, 40), true, false, false, false, true, 39, false);
		}

		public Settings withSortShinies(boolean value) {
			return new Settings(livingStart, intakeBox, duplicatesBox, shinyBox, protectedBoxes, excludeShinies, countParty, routeNewDeposits, useIntake, value, shinyEndBox, shareDex);
		}

		public Settings withShareDex(boolean value) {
			return new Settings(livingStart, intakeBox, duplicatesBox, shinyBox, protectedBoxes, excludeShinies, countParty, routeNewDeposits, useIntake, sortShinies, shinyEndBox, value);
		}
	}

	/**
	 * positions is the full slot list in storage order; filled counts targets given an item,
	 * extras counts items moved off the dex, and shinies counts items placed in the shiny range.
	 */
	public record Plan(List<Item> positions, List<Integer> boxMapping, int filled, int extras, int shinies) {
		public Plan(List<Item> positions, List<Integer> boxMapping, int filled, int extras) {
			this(positions, boxMapping, filled, extras, 0);
		}
	}

	/**
	 * from and to are 0-based flat slot indexes; displaced is null when the destination slot was
	 * empty.
	 */
	public record Swap(int from, int to, UUID moving, UUID displaced) {
	}

	/**
	 * Checks reserved boxes, then start and intake, duplicates, and the shiny range, before
	 * choosing boxes. With defaults, 40 boxes, 4 dex boxes and none of boxes 1 to 4 reserved, the
	 * result is [1, 2, 3, 4].
	 */
	public static List<Integer> mapBoxes(int totalBoxes, int dexBoxes, Settings settings) {
		if (Karps.reserved(settings.livingStart) || Karps.reserved(settings.intakeBox)
				|| Karps.reserved(settings.duplicatesBox)
				|| Karps.reserved(settings.shinyBox)) {
			throw Messages.problem("error.reserved");
		}
		if (settings.livingStart < 1 || settings.intakeBox < 1 || settings.intakeBox > totalBoxes) {
			throw Messages.problem("error.start_intake");
		}
		// The duplicates box must be protected so neither the dex mapping nor the free-box pool
		// for extras uses it.
		if (settings.duplicatesBox < 1 || settings.duplicatesBox > totalBoxes || !settings.protectedBoxes.contains(settings.duplicatesBox)) {
			throw Messages.problem("error.duplicate_box");
		}
		// A shinyBox of 0 means no shiny range and is allowed only with shinyEndBox 0 and
		// sortShinies off.
		if (settings.shinyBox < 0 || settings.shinyBox > totalBoxes
				|| settings.shinyEndBox < settings.shinyBox || settings.shinyEndBox > totalBoxes
				|| (settings.shinyBox == 0 && settings.shinyEndBox != 0)
				|| (settings.sortShinies && settings.shinyBox == 0)) {
			throw Messages.problem("error.shiny_box");
		}
		if (settings.shinyBox > 0) {
			for (var box = settings.shinyBox; box <= settings.shinyEndBox; box++) {
				if (box == 36 || Karps.reserved(box) || box == settings.intakeBox
						|| box == settings.duplicatesBox || !settings.protectedBoxes.contains(box)) {
					throw Messages.problem("error.shiny_box");
				}
			}
		}
		var result = new ArrayList<Integer>();
		// Stops once dexBoxes boxes are found; the intake box is skipped even when it is not
		// protected.
		for (var box = settings.livingStart; box <= totalBoxes && result.size() < dexBoxes; box++) {
			if (box == 36 || Karps.reserved(box) || box == settings.intakeBox || settings.protectedBoxes.contains(box)) continue;
			result.add(box);
		}
		if (result.size() != dexBoxes) throw Messages.problem("error.dex_boxes", dexBoxes);
		return List.copyOf(result);
	}

	public static Plan plan(List<Item> source, List<Target> expected, Settings settings) {
		// source is one entry per slot, null for empty, so index i is box i / 30 + 1 and slot i %
		// 30.
		if (source.size() % 30 != 0) throw Messages.problem("error.pc_size");
		var totalBoxes = source.size() / 30;
		// The highest logicalBox sets the dex box count; an empty expected list throws
		// NoSuchElementException rather than a Problem.
		var logicalCount = expected.stream().mapToInt(Target::logicalBox).max().orElseThrow();
		var boxMap = mapBoxes(totalBoxes, logicalCount, settings);
		var logicalBoxes = new HashSet<>(boxMap);
		var karpPositions = new HashMap<Integer, String>();
		for (var target : expected) {
			if (target.speciesForm.equals("129|Normal") || target.speciesForm.equals("130|Normal")) {
				// With boxMap [1, 3] and a target in logical box 2, slot 5, the index is (3 - 1) *
				// 30 + 5 - 1 = 64.
				var index = (boxMap.get(target.logicalBox - 1) - 1) * 30 + target.slot - 1;
				karpPositions.put(index, target.speciesForm);
			}
		}
		// Captured before moving anything and also rejects duplicate UUIDs up front.
		var originalUuids = uuids(source);
		var result = new ArrayList<>(Collections.nCopies(source.size(), (Item)null));
		var extraQueues = new HashMap<String, List<Integer>>();
		var shinyQueue = new ArrayList<Integer>();
		var preserved = new HashSet<UUID>();
		var shinyLocked = true;
		// The first pass sends shinies outside box 36 and reserved boxes to shinyQueue when
		// sorting, writes items that must stay into result, and queues the rest per species form
		// in storage order.
		for (var index = 0; index < source.size(); index++) {
			var item = source.get(index);
			var box = index / 30 + 1;
			var shinyPlacement = item != null && item.shiny && settings.sortShinies && box != 36 && !Karps.reserved(box);
			if (shinyPlacement) {
				shinyQueue.add(index);
				continue;
			}
			var karp = item != null && item.speciesForm.equals(karpPositions.get(index));
			if (item != null && item.karpKey != null && !karp && logicalBoxes.contains(box)) throw Messages.problem("error.karps_first");
			if (item != null && shinyLocked && item.shiny && logicalBoxes.contains(box)) throw Messages.problem("error.manual_shinies");
			var lockedShiny = item != null && shinyLocked && item.shiny;
			// Items stay in place in box 36, reserved boxes, karp items away from their positions,
			// shinies not queued above, and protected boxes, except the intake box when useIntake
			// lets its contents move.
			if (box == 36 || Karps.reserved(box) || (item != null && item.karpKey != null && !karp) || lockedShiny
					|| (settings.protectedBoxes.contains(box) && !(settings.useIntake && box == settings.intakeBox))) {
				result.set(index, item);
				if (item != null) preserved.add(item.uuid);
			} else if (item != null && (!shinyLocked || !item.shiny)) {
				extraQueues.computeIfAbsent(item.speciesForm, key -> new ArrayList<>()).add(index);
			}
		}
		if (settings.sortShinies) {
			var order = new HashMap<String, Integer>();
			for (var index = 0; index < expected.size(); index++) order.putIfAbsent(expected.get(index).speciesForm, index);
			// Shinies follow the first expected index of their species form, with unknown forms
			// last; List.sort is stable, so ties keep storage order.
			shinyQueue.sort(Comparator.comparingInt(index -> order.getOrDefault(source.get(index).speciesForm, Integer.MAX_VALUE)));
			var shinySlots = new ArrayList<Integer>();
			for (var box = settings.shinyBox; box <= settings.shinyEndBox; box++) {
				for (var slot = 0; slot < 30; slot++) {
					var target = (box - 1) * 30 + slot;
					if (result.get(target) == null) shinySlots.add(target);
				}
			}
			if (shinyQueue.size() > shinySlots.size()) {
				throw Messages.problem("error.shinies_full", settings.shinyBox, settings.shinyEndBox, shinyQueue.size(), shinySlots.size());
			}
			for (var index = 0; index < shinyQueue.size(); index++) {
				var item = source.get(shinyQueue.get(index));
				result.set(shinySlots.get(index), item);
				preserved.add(item.uuid);
			}
		}
		var filled = 0;
		for (var target : expected) {
			var index = (boxMap.get(target.logicalBox - 1) - 1) * 30 + target.slot - 1;
			var queue = extraQueues.getOrDefault(target.speciesForm, List.of());
			var selected = -1;
			var item = source.get(index);
			// The item already in the target slot wins when it matches and is unused; otherwise
			// the first unused queued item of that species form is taken, and an empty queue
			// leaves the slot unfilled.
			if (item != null && item.speciesForm.equals(target.speciesForm) && (!shinyLocked || !item.shiny) && !preserved.contains(item.uuid)) selected = index;
			if (selected < 0) {
				for (var candidate : queue) {
					if (!preserved.contains(source.get(candidate).uuid)) {
						selected = candidate;
						break;
					}
				}
			}
			if (selected >= 0) {
				var moved = source.get(selected);
				result.set(index, moved);
				preserved.add(moved.uuid);
				filled++;
			}
		}
		// Free space for items whose species form no target asks for: unprotected boxes outside
		// the dex, plus the intake box when useIntake is on.
		var boxSlots = new ArrayList<Integer>();
		for (var box = 1; box <= totalBoxes; box++) {
			if (box == 36 || Karps.reserved(box) || logicalBoxes.contains(box)) continue;
			if (settings.protectedBoxes.contains(box) && !(settings.useIntake && box == settings.intakeBox)) continue;
			for (var slot = 0; slot < 30; slot++) boxSlots.add((box - 1) * 30 + slot);
		}
		var extras = 0;
		var logicalSpecies = new HashSet<String>();
		for (var target : expected) logicalSpecies.add(target.speciesForm);
		for (var index = 0; index < source.size(); index++) {
			var item = source.get(index);
			if (item == null || preserved.contains(item.uuid)) continue;
			// Species forms any target names go to the duplicates box as surplus; others go to the
			// free boxes.
			var duplicate = logicalSpecies.contains(item.speciesForm) ? settings.duplicatesBox : 0;
			var slots = new ArrayList<Integer>();
			if (duplicate > 0) for (var slot = 0; slot < 30; slot++) slots.add((duplicate - 1) * 30 + slot);
			else slots.addAll(boxSlots);
			// An item keeps its own slot when that slot is allowed for it and still empty, which
			// avoids needless moves.
			var destination = slots.contains(index) && result.get(index) == null ? index : -1;
			if (destination < 0) {
				for (var candidate : slots) {
					if (result.get(candidate) == null) {
						destination = candidate;
						break;
					}
				}
			}
			// The error names the duplicates box, or the intake box when the free-box pool ran
			// out.
			if (destination < 0) throw Messages.problem("error.no_space", duplicate > 0 ? duplicate : settings.intakeBox);
			result.set(destination, item);
			preserved.add(item.uuid);
			extras++;
		}
		// Any placement that overwrote an item loses its UUID, so the sets differ and the plan is
		// rejected.
		if (!originalUuids.equals(uuids(result))) throw Messages.problem("error.preservation");
		return new Plan(Collections.unmodifiableList(result), boxMap, filled, extras, shinyQueue.size());
	}

	public static Set<UUID> uuids(List<Item> items) {
		var result = new HashSet<UUID>();
		for (var item : items) if (item != null && !result.add(item.uuid)) throw Messages.problem("error.uuid_duplicates");
		return result;
	}

	/**
	 * Walks target slots in order, swapping each desired item in from its current slot and
	 * updating both positions in byUuid; slots already handled are never touched again. Source [A,
	 * B, null] and target [B, null, A] give Swap(1, 0, B, A), then Swap(1, 2, A, null).
	 */
	public static List<Swap> swaps(List<Item> source, List<Item> target) {
		if (source.size() != target.size() || !uuids(source).equals(uuids(target))) throw Messages.problem("error.preservation");
		var current = new ArrayList<>(source);
		var byUuid = new HashMap<UUID, Integer>();
		for (var index = 0; index < current.size(); index++) if (current.get(index) != null) byUuid.put(current.get(index).uuid, index);
		var result = new ArrayList<Swap>();
		for (var index = 0; index < target.size(); index++) {
			var desired = target.get(index);
			if (desired == null) continue;
			// Both lists hold the same UUID set, so every desired UUID has an entry here.
			int from = byUuid.get(desired.uuid);
			if (from == index) continue;
			var displaced = current.get(index);
			result.add(new Swap(from, index, desired.uuid, displaced == null ? null : displaced.uuid));
			Collections.swap(current, from, index);
			byUuid.put(desired.uuid, index);
			if (displaced != null) byUuid.put(displaced.uuid, from);
		}
		// Compares whole Item records, so species form, shiny and karpKey must match as well as
		// position.
		for (var index = 0; index < current.size(); index++) {
			if (!Objects.equals(current.get(index), target.get(index))) throw Messages.problem("error.plan_mismatch");
		}
		return List.copyOf(result);
	}
}
