/*
 * Manages the box layout of one PC: a small JSON record ties the PC's UUID to whether its boxes
 * were set up and when renaming is next allowed. It also builds a default name for every box,
 * writes names into the PC, backs up the current names and grows the PC to at least MIN_BOXES
 * boxes. defaults produces the list that apply consumes. apply throws if the PC's box count
 * differs from the list's length, so a list built for one box count only fits a PC with exactly
 * that many boxes.
 */
package pt.prirenia.livingdex;

import com.cobblemon.mod.common.api.storage.pc.PCBox;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_3222;

final class BoxNames {
    /**
     * Equals Karps.LAST_BOX, so after ensureSize the reserved Karp boxes 41 to 45 exist.
     */
    static final int MIN_BOXES = 45;
    /**
     * load caps stored timestamps by this many milliseconds, and the client clamps the server's
     * reported remaining time to it.
     */
    static final long COOLDOWN_MS = 10_000;

    /**
     * renameReadyAt is a wall-clock millisecond timestamp; load uses 0 when nothing applicable is
     * stored.
     */
    record Setup(UUID pc, boolean initialized, long renameReadyAt) {}

    static Setup load(Path path, PCStore pc) throws IOException {
        // No file, or a record stored for a different PC UUID, yields an uninitialized Setup for
        // this PC instead of reusing another PC's metadata.
        if (!Files.exists(path)) return new Setup(pc.getUuid(), false, 0);
        try {
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            if (!pc.getUuid().toString().equals(json.get("pc").getAsString()))
                return new Setup(pc.getUuid(), false, 0);
            // A missing renameReadyAt reads as 0 and a missing initialized as false; with the cap
            // below, a stored 50 000 while the clock reads 1 000 becomes 11 000.
            long readyAt = json.has("renameReadyAt") ? json.get("renameReadyAt").getAsLong() : 0;
            // A stored timestamp never delays renaming by more than one cooldown from now.
            return new Setup(pc.getUuid(), json.has("initialized") && json.get("initialized").getAsBoolean(),
                    Math.min(readyAt, System.currentTimeMillis() + COOLDOWN_MS));
        } catch (RuntimeException e) {
            // Malformed JSON, a non-object root or a missing pc field raise runtime exceptions,
            // rethrown here as one IOException type.
            throw new IOException("Invalid PC setup metadata", e);
        }
    }

    static void save(Path path, Setup setup) throws IOException {
        JsonObject json = new JsonObject();
        // Writes the same keys load reads; renameReadyAt is stored as given, without the cap load
        // applies.
        json.addProperty("format", 1);
        json.addProperty("pc", setup.pc().toString());
        json.addProperty("initialized", setup.initialized());
        json.addProperty("renameReadyAt", setup.renameReadyAt());
        SettingsIO.write(path, SettingsIO.GSON.toJson(json));
    }

    /**
     * Slot index is box minus one. Layers are written in order: LivingDex boxes where
     * Planner.mapBoxes places them, then Karp boxes, then shiny boxes, a later layer overwriting
     * an earlier one on overlap; boxes still null become numbered Protected Boxes.
     */
    static List<String> defaults(int total, Planner.Settings settings) {
        List<String> names = new ArrayList<>(Collections.nCopies(total, null));
        List<Integer> boxMapping = Planner.mapBoxes(total, Roster.BOXES, settings);
        for (int box = 1; box <= Roster.BOXES; box++) {
            // Each LivingDex box is named by the lowest and highest dex number among its roster
            // entries, e.g. entries 1 to 30 give "LivingDex 1 - 30"; a box with no entries keeps
            // MAX_VALUE and 0.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (Roster.Entry entry : Roster.ENTRIES)
                if (entry.box() == box) {
                    min = Math.min(min, entry.dex());
                    max = Math.max(max, entry.dex());
                }
            names.set(boxMapping.get(box - 1) - 1, "LivingDex " + min + " - " + max);
        }
        // Karp boxes are numbered from 1, so box 41 becomes Karp Box 1 and box 45 Karp Box 5.
        for (int box = Karps.FIRST_BOX; box <= Karps.LAST_BOX; box++)
            names.set(box - 1, "Karp Box " + (box - Karps.FIRST_BOX + 1));
        for (int box = settings.shinyBox(); box <= settings.shinyEndBox(); box++)
            names.set(box - 1, "Shiny Box " + (box - settings.shinyBox() + 1));
        // The counter advances only on leftover boxes, so if boxes 3 and 7 are still unnamed they
        // become Protected Box 1 and 2.
        int protectedIndex = 0;
        for (int box = 1; box <= total; box++)
            if (names.get(box - 1) == null) names.set(box - 1, "Protected Box " + ++protectedIndex);
        return names;
    }

    /**
     * Renames only boxes whose stored name differs and sends just those to the player, returning
     * how many changed; a size mismatch throws before any box is touched.
     */
    static int apply(PCStore pc, List<String> names, class_3222 player) {
        if (pc.getBoxes().size() != names.size()) throw Messages.problem("error.pc_changed");
        List<PCBox> changed = new ArrayList<>();
        for (int box = 0; box < names.size(); box++) {
            PCBox stored = pc.getBoxes().get(box);
            String name = names.get(box);
            if (!Objects.equals(stored.getName(), name)) {
                stored.setName(name);
                changed.add(stored);
            }
        }
        for (PCBox box : changed) box.sendTo(player);
        return changed.size();
    }

    /**
     * Saves every current name in box order, together with the PC UUID, box count and save time.
     */
    static void backupNames(Path path, PCStore pc) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("format", "livingdex-box-names-1");
        json.addProperty("pc", pc.getUuid().toString());
        json.addProperty("boxCount", pc.getBoxes().size());
        json.addProperty("savedAt", System.currentTimeMillis());
        JsonArray names = new JsonArray();
        for (PCBox box : pc.getBoxes()) names.add(box.getName());
        json.add("names", names);
        SettingsIO.write(path, SettingsIO.GSON.toJson(json));
    }

    /**
     * Grows the PC to MIN_BOXES when smaller; with initializeNew it resizes even when already
     * large enough, keeping a count above 45. Only boxes past the old count are initialized, then
     * the whole PC is sent.
     */
    static void ensureSize(PCStore pc, boolean initializeNew, class_3222 player) {
        int before = pc.getBoxes().size();
        if (before >= MIN_BOXES && !initializeNew) return;
        // Any Pokémon handed back by the resize aborts the operation.
        pc.resize(Math.max(MIN_BOXES, before), true, pokemon -> {
            throw Messages.problem("error.pc_changed");
        });
        for (int box = before; box < pc.getBoxes().size(); box++) pc.getBoxes().get(box).initialize();
        pc.sendTo(player);
    }
}
