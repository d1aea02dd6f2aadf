/*
 * Records one pending prompt per player UUID, closes the player's inventory and sends the
 * question. The player's next chat line is taken by onChat, which cancels the chat event and moves
 * to the player's scheduler via Tasks.entity to run either the answer or the cancel callback. A
 * prompt's expiry is checked only when a message arrives, and quitting drops the prompt without
 * running cancel.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.util.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Collects one line of chat text as the answer to an editor prompt.
 */
public final class ChatInput implements Listener {

    private static final class Prompt {
        final Consumer<String> answer;
        final Runnable cancel;
        /**
         * Absolute deadline in epoch milliseconds.
         */
        final long expires;

        Prompt(Consumer<String> answer, Runnable cancel, long expires) {
            this.answer = answer;
            this.cancel = cancel;
            this.expires = expires;
        }
    }

    private final GokilCrates plugin;
    /**
     * A concurrent map, because AsyncPlayerChatEvent can fire off the main thread while prompts
     * are added elsewhere.
     */
    private final Map<UUID, Prompt> pending = new ConcurrentHashMap<>();

    public ChatInput(GokilCrates plugin) {
        this.plugin = plugin;
    }

    public void ask(Player player, String question, Consumer<String> answer, Runnable cancel) {
        // The timeout is configured in seconds; the default 60 becomes 60000 ms. A second ask for
        // the same player replaces the first prompt without running its cancel.
        long ttl = plugin.getConfig().getLong("editor.chat-timeout-seconds", 60) * 1000L;
        pending.put(player.getUniqueId(), new Prompt(answer, cancel, System.currentTimeMillis() + ttl));
        player.closeInventory();
        plugin.msg().send(player, "editor.chat-prompt",
                "question", question, "cancel", plugin.getConfig().getString("editor.chat-cancel-word", "cancel"));
    }

    public boolean waiting(Player player) {
        return pending.containsKey(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removing rather than reading means one message answers a prompt only once; an expired
        // prompt is removed here too.
        Prompt prompt = pending.remove(event.getPlayer().getUniqueId());
        if (prompt == null) {
            return;
        }
        // Cancelling keeps the answer out of public chat, and LOWEST priority lets later listeners
        // already see the event cancelled.
        event.setCancelled(true);
        String message = event.getMessage().trim();
        Tasks.entity(event.getPlayer(), () -> {
            // An expired prompt is not answered, even though its message was captured.
            if (System.currentTimeMillis() > prompt.expires) {
                plugin.msg().send(event.getPlayer(), "editor.chat-timeout");
                if (prompt.cancel != null) {
                    prompt.cancel.run();
                }
                return;
            }
            // The message was trimmed earlier and is compared ignoring case, so " Cancel " matches
            // the default cancel word.
            if (message.equalsIgnoreCase(plugin.getConfig().getString("editor.chat-cancel-word", "cancel"))) {
                plugin.msg().send(event.getPlayer(), "editor.chat-cancelled");
                if (prompt.cancel != null) {
                    prompt.cancel.run();
                }
                return;
            }
            prompt.answer.accept(message);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops any pending prompt so it cannot fire for a later session; cancel is not run.
        pending.remove(event.getPlayer().getUniqueId());
    }
}
