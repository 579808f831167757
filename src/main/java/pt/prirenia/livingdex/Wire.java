/*
 * Declares two payload records, Request and State, each carrying one JSON string, with an
 * identifier in the prirenia_livingdex namespace and a codec that reads and writes that string.
 */
package pt.prirenia.livingdex;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class Wire {
    public record Request(String json) implements class_8710 {
        public static final class_8710.class_9154<Request> ID = new class_8710.class_9154<>(class_2960.method_60655("prirenia_livingdex", "request"));
        public static final class_9139<class_9129, Request> CODEC = new class_9139<>() {
            // Decode and encode pass the same value, 4096, so both directions agree; State uses
            // 262144 in the same way.
            public Request decode(class_9129 b) { return new Request(b.method_10800(4096)); }
            public void encode(class_9129 b, Request r) { b.method_10788(r.json, 4096); }
        };
        /**
         * Returns the shared static ID, which is the same for every instance.
         */
        public class_8710.class_9154<Request> method_56479() { return ID; }
    }
    public record State(String json) implements class_8710 {
        public static final class_8710.class_9154<State> ID = new class_8710.class_9154<>(class_2960.method_60655("prirenia_livingdex", "state"));
        public static final class_9139<class_9129, State> CODEC = new class_9139<>() {
            public State decode(class_9129 b) { return new State(b.method_10800(262144)); }
            public void encode(class_9129 b, State s) { b.method_10788(s.json, 262144); }
        };
        public class_8710.class_9154<State> method_56479() { return ID; }
    }
}
