/*
 * Loads a fixed layout of Magikarp and Gyarados variants from a bundled JSON resource and plans
 * moves that give each listed variant its own slot in boxes 41 to 45. ENTRIES is read once at
 * class load, and the static block then builds KEYS from it, so key can match a Pokémon to an
 * entry id by dex number, aspect and shininess. plan works on a flat list of 30-slot boxes. It
 * lifts out every movable Karp, refills each entry slot with the Karp already there or a copy, and
 * sends leftovers to the duplicates box. Finally it checks that no UUID was lost.
 */
package pt.prirenia.livingdex;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Karps {
    public record Entry(String id, int dex, String aspect, boolean shiny, int box, int slot) {}

    /**
     * Declared before KEYS and the static block, so Java's textual initialization order fills it
     * first; a missing or malformed resource fails class initialization.
     */
    public static final List<Entry> ENTRIES = read();

    public static final int FIRST_BOX = 41;
    public static final int LAST_BOX = 45;

    public static boolean reserved(int box) {
        return box >= FIRST_BOX && box <= LAST_BOX;
    }

    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        // Keys have the form dex|aspect|shiny, e.g. dex 129, aspect a, shiny true give 129|a|true;
        // entries sharing a key keep the last id.
        for (Entry entry : ENTRIES) KEYS.put(entry.dex + "|" + entry.aspect + "|" + entry.shiny, entry.id);
    }

    static String key(Pokemon pokemon) {
        int dex = pokemon.getSpecies().getNationalPokedexNumber();
        // Only dex 129 and 130 can have a key; the first aspect that matches wins, so aspect order
        // decides between two matching entries.
        if (dex != 129 && dex != 130) return null;
        for (String aspect : pokemon.getAspects()) {
            String key = KEYS.get(dex + "|" + aspect + "|" + pokemon.getShiny());
            if (key != null) return key;
        }
        return null;
    }

    private static List<Entry> read() {
        try (InputStream input = Karps.class.getResourceAsStream("/livingdex/karps.json")) {
            if (input == null) throw new IOException("Missing karps.json");
            JsonArray array = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonArray();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement raw : array) {
                JsonObject json = raw.getAsJsonObject();
                entries.add(new Entry(json.get("id").getAsString(), json.get("dex").getAsInt(),
                        json.get("aspect").getAsString(), json.get("shiny").getAsBoolean(),
                        json.get("box").getAsInt(), json.get("slot").getAsInt()));
            }
            return List.copyOf(entries);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Planner.Plan plan(List<Planner.Item> source, Planner.Settings settings) {
        // Needs whole 30-slot boxes and at least 45 of them because boxes 41 to 45 are addressed
        // directly; 1 349 items fail the first test and 1 320 (44 boxes) the second.
        if (source.size() % 30 != 0 || source.size() / 30 < LAST_BOX) throw Messages.problem("error.karp_boxes");
        List<Integer> boxMapping = Planner.mapBoxes(source.size() / 30, Roster.BOXES, settings);
        // Normal Magikarp/Gyarados already in their LivingDex slots are left where they are.
        Set<UUID> claimed = new HashSet<>();
        for (Roster.Entry entry : Roster.ENTRIES)
            if ((entry.dex() == 129 || entry.dex() == 130) && entry.form().equals("Normal")) {
                // Index is (box - 1) * 30 + slot - 1 with 1-based box and slot, e.g. mapped box 5
                // slot 3 gives 122.
                Planner.Item item = source.get((boxMapping.get(entry.box() - 1) - 1) * 30 + entry.slot() - 1);
                if (item != null && item.speciesForm().equals(entry.speciesForm())) claimed.add(item.uuid());
            }

        Set<UUID> expected = Planner.uuids(source);
        Set<UUID> placed = new HashSet<>();
        List<Planner.Item> output = new ArrayList<>(source);
        Map<String, List<Integer>> duplicates = new HashMap<>();
        for (int i = 0; i < source.size(); i++) {
            Planner.Item item = source.get(i);
            int box = i / 30 + 1;
            // Reserved boxes may hold only Pokémon that have a Karp key; anything else stops
            // planning.
            if (reserved(box) && item != null && item.karpKey() == null)
                throw Messages.problem("error.non_karp", box);
            // Box 36 is never movable. A Karp is movable in reserved boxes, in unprotected boxes,
            // or in the intake box when intake is on. Movable, unclaimed Karps are cleared from
            // output and grouped by key with their source indices in ascending order.
            boolean movable = box != 36
                    && (reserved(box) || !settings.protectedBoxes().contains(box)
                            || settings.useIntake() && box == settings.intakeBox());
            if (item != null && item.karpKey() != null && movable && !claimed.contains(item.uuid())) {
                duplicates.computeIfAbsent(item.karpKey(), key -> new ArrayList<>()).add(i);
                output.set(i, null);
            }
        }

        int placedCount = 0;
        int duplicateCount = 0;
        for (Entry entry : ENTRIES) {
            int index = (entry.box - 1) * 30 + entry.slot - 1;
            int chosen = -1;
            Planner.Item owner = source.get(index);
            // The Karp already in an entry's slot keeps it when its key matches and it is not
            // placed yet; otherwise the first unplaced copy of that key is moved in, its old
            // position already being null in output.
            if (owner != null && entry.id.equals(owner.karpKey()) && !placed.contains(owner.uuid())) chosen = index;
            for (int copy : duplicates.getOrDefault(entry.id, List.of())) {
                if (chosen >= 0) break;
                if (!placed.contains(source.get(copy).uuid())) chosen = copy;
            }
            if (chosen >= 0) {
                Planner.Item item = source.get(chosen);
                output.set(index, item);
                placed.add(item.uuid());
                placedCount++;
            }
        }

        // Each copy still unplaced goes to the first empty slot of the duplicates box, scanned
        // from its first slot; a full box throws. HashMap order decides which keys get the lower
        // slots.
        for (List<Integer> duplicate : duplicates.values())
            for (int index : duplicate) {
                Planner.Item item = source.get(index);
                if (placed.contains(item.uuid())) continue;
                int target = -1;
                for (int slot = 0; slot < 30; slot++)
                    if (output.get((settings.duplicatesBox() - 1) * 30 + slot) == null) {
                        target = (settings.duplicatesBox() - 1) * 30 + slot;
                        break;
                    }
                if (target < 0) throw Messages.problem("error.duplicates_full", settings.duplicatesBox());
                output.set(target, item);
                placed.add(item.uuid());
                duplicateCount++;
            }
        // A Karp cleared from output but never put back makes the UUID sets differ, so the plan is
        // rejected.
        if (!expected.equals(Planner.uuids(output))) throw Messages.problem("error.preservation");
        // Boxes 41 to 45 are passed as the plan's box list, with the counts of placed Karps and
        // Karps sent to the duplicates box.
        return new Planner.Plan(Collections.unmodifiableList(output), List.of(41, 42, 43, 44, 45), placedCount,
                duplicateCount);
    }
}
