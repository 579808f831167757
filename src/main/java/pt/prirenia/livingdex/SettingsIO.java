/*
 * Reads, migrates and writes the planner settings file as pretty-printed JSON. load returns
 * defaults for a missing file; otherwise it parses the file and, when the layout version is absent
 * or below 2, backs up the old text and rewrites the file through json and write. forPC builds
 * fixed settings for a given box count, keeping only the two shared preferences.
 */
package pt.prirenia.livingdex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;

public final class SettingsIO {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static Planner.Settings parse(JsonObject o) {
        // Only these two keys are read: sortShinies is true and shareDex false when absent, and
        // every other value comes from the defaults.
        boolean sortShinies = !o.has("sortShinies") || o.get("sortShinies").getAsBoolean();
        boolean shareDex = o.has("shareDex") && o.get("shareDex").getAsBoolean();
        return Planner.Settings.defaults().withSortShinies(sortShinies).withShareDex(shareDex);
    }
    // Boxes 36-40 and every box from 46 up to the PC's box count are protected.
    static Planner.Settings forPC(Planner.Settings settings, int boxes) {
        Set<Integer> protectedBoxes = new TreeSet<>(Set.of(36, 37, 38, 39, 40));
        // With 48 boxes this adds 46, 47 and 48; below 46 the loop adds nothing.
        for (int box = 46; box <= boxes; box++) protectedBoxes.add(box);
        return new Planner.Settings(1, 40, 37, 38, Set.copyOf(protectedBoxes), true,
            false, false, false, settings.sortShinies(), 39, settings.shareDex());
    }
    static JsonObject json(Planner.Settings s) {
        JsonObject o = new JsonObject();
        o.addProperty("livingStart", s.livingStart());
        o.addProperty("intakeBox", s.intakeBox());
        o.addProperty("layoutVersion", 2);
        o.addProperty("duplicatesBox", s.duplicatesBox());
        o.addProperty("shinyBox", s.shinyBox());
        o.addProperty("shinyEndBox", s.shinyEndBox());
        o.addProperty("sortShinies", s.sortShinies());
        o.addProperty("shareDex", s.shareDex());
        // Stored as one sorted comma-joined string, so {38, 36} becomes "36,38" and an empty set
        // becomes an empty string.
        o.addProperty("protectedBoxes", s.protectedBoxes().stream().sorted().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse(""));
        o.addProperty("excludeShinies", s.excludeShinies());
        o.addProperty("countParty", s.countParty());
        o.addProperty("routeNewDeposits", s.routeNewDeposits());
        o.addProperty("useIntake", s.useIntake());
        return o;
    }
    static Planner.Settings load(Path path) throws IOException {
        // A missing file is not created here.
        if (!Files.exists(path)) return Planner.Settings.defaults();
        // Malformed JSON, a non-object root or wrongly typed values raise RuntimeExceptions that
        // are rethrown as IOException; IOExceptions from write pass through unwrapped.
        try {
            String text = Files.readString(path);
            JsonObject object = JsonParser.parseString(text).getAsJsonObject();
            Planner.Settings settings = parse(object);
            if (!object.has("layoutVersion") || object.get("layoutVersion").getAsInt() < 2) {
                // The backup is written before the overwrite so the original text survives it.
                Path backup = path.resolveSibling(path.getFileName() + ".before-layout-2.bak");
                // Keep an existing backup rather than overwriting it.
                if (!Files.exists(backup)) write(backup, text);
                // The rewrite holds only what parse read, so stored values other than sortShinies
                // and shareDex fall back to defaults.
                write(path, GSON.toJson(json(settings)));
            }
            return settings;
        } catch (RuntimeException e) { throw new IOException("Configuração inválida: " + path, e); }
    }
    static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, text);
        try {
            // Because the text goes to a sibling temp file first, an atomic move lets readers see
            // either the whole old file or the whole new one; the fallback still replaces it
            // without that guarantee.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
