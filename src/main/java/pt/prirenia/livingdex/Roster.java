/*
 * Loads the fixed living-dex roster from the classpath resource /livingdex/roster.json once, when
 * the class is first initialised, and exposes it as an immutable entry list, the matching planner
 * targets and the highest box number in use. TARGETS and BOXES are computed from ENTRIES, so
 * ENTRIES must stay declared first; a missing or unreadable roster aborts class initialisation.
 */
package pt.prirenia.livingdex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Roster {
    public record Entry(int dex, String name, String form, String kind, int box, int slot) {
        /**
         * Entries that share dex and form give the same key even when name or kind differ; dex 25
         * with form "f" gives "25|f".
         */
        String speciesForm() { return dex + "|" + form; }
        String websiteKey() { return dex + "|" + name + "|" + form + "|" + kind; }
        Planner.Target target() { return new Planner.Target(speciesForm(), box, slot); }
    }
    public static final List<Entry> ENTRIES = read();
    public static final List<Planner.Target> TARGETS = ENTRIES.stream().map(Entry::target).toList();
    /**
     * An empty roster makes orElseThrow fail here, during class initialisation.
     */
    public static final int BOXES = ENTRIES.stream().mapToInt(Entry::box).max().orElseThrow();

    private static List<Entry> read() {
        try (InputStream stream = Roster.class.getResourceAsStream("/livingdex/roster.json")) {
            if (stream == null) throw new IOException("Roster missing");
            JsonArray array = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("roster");
            List<Entry> entries = new ArrayList<>();
            for (var element : array) {
                JsonObject r = element.getAsJsonObject();
                entries.add(new Entry(r.get("dex").getAsInt(), r.get("name").getAsString(),
                    r.get("form").getAsString(), r.get("kind").getAsString(), r.get("box").getAsInt(),
                    r.get("slot").getAsInt()));
            }
            return List.copyOf(entries);
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }
}
