/*
 * Client side of the mod: exchanges JSON messages with the server, keeps the newest server state
 * in latest, publishes it to a LocalSite, and adds action buttons to the PC screen and an options
 * screen. Buttons send action requests through send. The server answers on the State channel,
 * whose handler updates latest, the rename cooldown and pending deadline, reports messages in chat
 * and opens the site if a sync asked for it. Joining and leaving a server reset the state and
 * naming timers and take the site offline, and a tick check republishes the state when the game
 * language changes.
 */
package pt.prirenia.livingdex;

import com.cobblemon.mod.common.client.gui.pc.PCGUI;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

public final class LivingDexClient implements ClientModInitializer {
    /**
     * Shared by the network handler, the tick check and OptionsScreen; replaced by each good
     * update, then extended with the language by updateSite.
     */
    static JsonObject latest = new JsonObject();
    private static final LocalSite SITE = new LocalSite();
    /**
     * Set by the sync button and used by the next successful state update to open the site; any
     * error reply clears it.
     */
    private static boolean openAfterSync;
    private static String lastLanguage = "";
    /**
     * Both naming deadlines are compared against System.nanoTime, not wall-clock time.
     */
    private static long namingReadyAt;
    private static long namingPendingUntil;

    @Override
    public void onInitializeClient() {
        // The payload is handled inside context.client().execute rather than directly in the
        // receiver.
        ClientPlayNetworking.registerGlobalReceiver(Wire.State.ID, (payload, context) -> context.client().execute(() -> {
            try {
                JsonObject json = JsonParser.parseString(payload.json()).getAsJsonObject();
                if (json.has("renameCooldownMs"))
                    namingReadyAt = System.nanoTime() + Math.max(0, Math.min(BoxNames.COOLDOWN_MS,
                            json.get("renameCooldownMs").getAsLong())) * 1_000_000;
                // The key's presence alone ends the pending wait, whatever its value.
                if (json.has("namingFinished")) namingPendingUntil = 0;
                // Error replies leave latest unchanged and cancel a requested site opening.
                if (json.has("errorKey")) {
                    say(Messages.from(json, "error"));
                    openAfterSync = false;
                    return;
                }
                if (json.has("error")) {
                    say(json.get("error").getAsString());
                    openAfterSync = false;
                    return;
                }
                latest = json;
                updateSite();
                if (json.has("messageKey")) say(Messages.from(json, "message"));
                else if (json.has("message")) say(json.get("message").getAsString());
                if (openAfterSync) {
                    openAfterSync = false;
                    openSite();
                }
            } catch (RuntimeException e) {
                say(Messages.text("error.read_update", e.getMessage()));
            }
        }));
        // On join, stale state from a previous server is cleared and a fresh sync is requested.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            latest = new JsonObject();
            namingReadyAt = 0;
            namingPendingUntil = 0;
            SITE.offline();
            send("sync");
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            openAfterSync = false;
            namingReadyAt = 0;
            namingPendingUntil = 0;
            SITE.offline();
            latest = new JsonObject();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Only once a state with sessionKey has arrived does a language change republish the
            // state with the new language.
            if (latest.has("sessionKey") && !language().equals(lastLanguage)) updateSite();
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof PCGUI pc)) return;
            // Width is split into two columns of width small, at most 112, plus two 52-wide
            // buttons; e.g. screen width 400 gives small 112 and startX (400 - 334) / 2 = 33.
            int small = Math.min(112, (width - 120) / 2);
            int startX = Math.max(2, (width - (small * 2 + 110)) / 2);
            class_4185 organize = button("button.organize", startX, 3, small, pressed -> {
                if (canAct(pc)) send("organize");
            });
            class_4185 karps = button("button.karps", startX, 25, small, pressed -> {
                if (canAct(pc)) send("organize_karps");
            });
            class_4185 sync = button("button.sync", startX + small + 4, 3, small, pressed -> {
                openAfterSync = true;
                if (!send("sync")) openAfterSync = false;
            });
            class_4185 options = button("button.options", startX + small * 2 + 8, 3, 52, pressed -> {
                if (!canAct(pc)) return;
                pc.closeNormally(true);
                client.method_1507(new OptionsScreen());
            });
            class_4185 undo = button("button.undo", startX + small * 2 + 64, 3, 52, pressed -> {
                if (canAct(pc)) send("undo");
            });
            // All five buttons get field_22763 set to usable, which is whether the server accepts
            // Request packets; when it does, opening the PC also asks for a sync.
            boolean usable = ClientPlayNetworking.canSend(Wire.Request.ID);
            for (class_4185 button : new class_4185[] {organize, karps, sync, options, undo}) {
                button.field_22763 = usable;
                Screens.getButtons(screen).add(button);
            }
            if (usable) send("sync");
        });
    }

    static String language() {
        return class_310.method_1551().method_1526().method_4669();
    }

    private static void updateSite() {
        lastLanguage = language();
        // The language travels inside latest, so the site receives it with the state.
        latest.addProperty("language", lastLanguage);
        SITE.update(latest.toString());
    }

    static class_4185 button(String key, int x, int y, int width, class_4185.class_4241 action) {
        return class_4185.method_46430(Messages.text(key), action).method_46434(x, y, width, 20).method_46431();
    }

    private static boolean canAct(PCGUI pc) {
        // Refuses actions while the PC storage has a grabbed slot holding a Pokémon.
        if (pc.getStorage().getGrabbedSlot() != null && pc.getStorage().getGrabbedSlot().getPokemon() != null) {
            say(Messages.text("error.dragging"));
            return false;
        }
        return true;
    }

    static void say(String message) {
        say(class_2561.method_43470(message));
    }

    static void say(class_2561 message) {
        class_310 client = class_310.method_1551();
        // Messages are dropped when client.field_1724 is null.
        if (client.field_1724 != null) client.field_1724.method_7353(message, false);
    }

    static boolean send(String action) {
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        return send(json);
    }

    static boolean send(JsonObject json) {
        // Returns false after reporting error.host_mod when the server has no Request channel;
        // callers use this to undo flags they set before sending.
        if (!ClientPlayNetworking.canSend(Wire.Request.ID)) {
            say(Messages.text("error.host_mod"));
            return false;
        }
        ClientPlayNetworking.send(new Wire.Request(json.toString()));
        return true;
    }

    /**
     * Starts the site, posts its URL in chat with a click action attached, and also opens it in
     * the system browser where supported; any failure is reported in chat.
     */
    private static void openSite() {
        try {
            SITE.start();
            String url = SITE.url().toString();
            class_5250 link = class_2561.method_43470(url)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11749, url))
                    .method_10978(true));
            say(Messages.text("message.open_site").method_10852(link));
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(SITE.url());
        } catch (Exception e) {
            say(Messages.text("error.open_site", e.getMessage()));
        }
    }

    /**
     * initialized guards the settings read, so toggles changed on this screen survive repeated
     * calls of method_25426.
     */
    static final class OptionsScreen extends class_437 {
        private boolean sortShinies;
        private boolean shareDex;
        private boolean initialized;
        private class_4185 gameNames;
        private class_4185 dexNames;

        OptionsScreen() {
            super(Messages.text("options.title"));
        }

        @Override
        protected void method_25426() {
            if (!initialized) {
                JsonObject settings = latest.has("settings") ? latest.getAsJsonObject("settings")
                        : SettingsIO.json(Planner.Settings.defaults());
                // sortShinies defaults to true when absent, shareDex to false.
                sortShinies = !settings.has("sortShinies") || settings.get("sortShinies").getAsBoolean();
                shareDex = settings.has("shareDex") && settings.get("shareDex").getAsBoolean();
                initialized = true;
            }
            int x = field_22789 / 2 - 155;
            toggle("options.sort_shinies", x, 65, sortShinies, button -> {
                sortShinies = !sortShinies;
                label(button, "options.sort_shinies", sortShinies);
            });
            class_4185 share = toggle("options.share_dex", x, 89, shareDex, button -> {
                shareDex = !shareDex;
                label(button, "options.share_dex", shareDex);
            });
            // Without privacyVersion in the state, the share toggle is disabled and relabelled.
            if (!latest.has("privacyVersion")) {
                share.field_22763 = false;
                share.method_25355(Messages.text("options.share_unavailable"));
            }
            gameNames = button("button.game_names", x, 132, 310, button -> rename("reset_names_game"));
            method_37063(gameNames);
            dexNames = button("button.dex_names", x, 156, 310, button -> rename("reset_names_dex"));
            method_37063(dexNames);
            method_37063(button("button.save", x, 190, 152, button -> save()));
            method_37063(button("button.close", x + 158, 190, 152, button -> method_25419()));
            refreshNamingButtons();
        }

        private void label(class_4185 button, String key, boolean value) {
            button.method_25355(Messages.text(key, Messages.text(value ? "yes" : "no")));
        }

        private class_4185 toggle(String key, int x, int y, boolean selected, class_4185.class_4241 action) {
            class_4185 button = button(key, x, y, 310, action);
            label(button, key, selected);
            method_37063(button);
            return button;
        }

        private void rename(String action) {
            long now = System.nanoTime();
            // Requests are ignored during the cooldown, while a previous request is pending, or
            // when the server sent no namingVersion; pending lasts at most 5 s unless
            // namingFinished arrives, and a failed send clears it at once.
            if (now < namingReadyAt || now < namingPendingUntil || !latest.has("namingVersion")) return;
            namingPendingUntil = now + 5_000_000_000L;
            if (!send(action)) namingPendingUntil = 0;
            refreshNamingButtons();
        }

        private void refreshNamingButtons() {
            long now = System.nanoTime();
            boolean status = latest.has("namingVersion") && ClientPlayNetworking.canSend(Wire.Request.ID);
            boolean pending = now < namingPendingUntil;
            // Remaining seconds round up, e.g. 1.2 s left shows 2; past the deadline the division
            // gives 0 or a negative that max turns into 0.
            long seconds = Math.max(0, (namingReadyAt - now + 999_999_999) / 1_000_000_000);
            class_4185[] buttons = {gameNames, dexNames};
            String[] keys = {"button.game_names", "button.dex_names"};
            for (int i = 0; i < buttons.length; i++) {
                // Skips buttons not yet created by method_25426.
                if (buttons[i] == null) continue;
                // Enabled only with naming support, a usable channel, nothing pending and no
                // cooldown left; the label shows pending first, then the wait.
                buttons[i].field_22763 = status && !pending && seconds == 0;
                buttons[i].method_25355(pending ? Messages.text("button.names_pending", Messages.text(keys[i]))
                        : seconds > 0 ? Messages.text("button.names_wait", Messages.text(keys[i]), seconds)
                        : Messages.text(keys[i]));
            }
        }

        @Override
        public void method_25393() {
            super.method_25393();
            // Runs every tick so the countdown and pending labels stay current.
            refreshNamingButtons();
        }

        private void save() {
            // Only the two toggles come from this screen; every other setting is taken from
            // Planner.Settings.defaults, not from the server's current settings.
            JsonObject settings = SettingsIO.json(Planner.Settings.defaults().withSortShinies(sortShinies)
                    .withShareDex(shareDex));
            JsonObject json = new JsonObject();
            json.addProperty("action", "settings");
            json.add("settings", settings);
            // The screen closes only when the request was actually sent.
            if (send(json)) {
                say(Messages.text("message.reopen_pc"));
                method_25419();
            }
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float timeDelta) {
            method_25420(graphics, mouseX, mouseY, timeDelta);
            int x = field_22789 / 2 - 155;
            graphics.method_25303(field_22793, Messages.text("options.heading").getString(), x, 14, 0xd6efb1);
            graphics.method_25303(field_22793, Messages.text("options.layout_dex").getString(), x, 34, 0xb7c5b5);
            graphics.method_25303(field_22793, Messages.text("options.layout_protected").getString(), x, 46, 0xb7c5b5);
            graphics.method_25303(field_22793, Messages.text(
                    latest.has("namingVersion") ? "options.names_hint" : "options.names_unavailable").getString(),
                    x, 117, 0xb7c5b5);
            super.method_25394(graphics, mouseX, mouseY, timeDelta);
        }
    }
}
