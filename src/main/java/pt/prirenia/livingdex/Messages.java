/*
 * Builds message objects from keys under the "prirenia_livingdex." prefix and carries keys with
 * their arguments through exceptions and JSON. Problem is an IllegalArgumentException whose
 * message is the bare key, with the arguments kept for a later text call. put and from are a pair:
 * put writes base+"Key" and base+"Args" into a JSON object and from reads them back into a
 * message.
 */
package pt.prirenia.livingdex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

final class Messages {
	static final String PREFIX = "prirenia_livingdex.";

	static class_5250 text(String key, Object... args) {
		return class_2561.method_43469(PREFIX + key, args);
	}

	static Problem problem(String key, Object... args) {
		return new Problem(key, args);
	}

	static final class Problem extends IllegalArgumentException {
		final String key;
		final Object[] args;

		Problem(String key, Object... args) {
			super(key);
			this.key = key;
			this.args = args;
		}
	}

	static void put(JsonObject json, String base, String key, Object... args) {
		json.addProperty(base + "Key", key);
		var values = new JsonArray();
		// Each argument is stored through String.valueOf, so numbers become text and null becomes
		// "null"; from always gets strings back.
		for (var arg : args) values.add(String.valueOf(arg));
		json.add(base + "Args", values);
	}

	static class_5250 from(JsonObject json, String base) {
		// A missing Args array means no arguments, but a missing Key makes get return null and the
		// call below throw.
		var values = json.has(base + "Args") ? json.getAsJsonArray(base + "Args") : new JsonArray();
		var args = new Object[values.size()];
		for (var index = 0; index < args.length; index++) args[index] = values.get(index).getAsString();
		return text(json.get(base + "Key").getAsString(), args);
	}
}
