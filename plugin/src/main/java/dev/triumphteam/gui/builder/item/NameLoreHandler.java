/*
 * Declares how an Adventure Component name and lore are written onto a Bukkit ItemMeta, with lore
 * given either as a finished list or through a consumer that receives a list whose entries may be
 * null.
 */
package dev.triumphteam.gui.builder.item;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.shaded.net.kyori.adventure.text.Component;

public interface NameLoreHandler {
    void name(@NotNull ItemMeta meta, @NotNull Component name);

    void lore(@NotNull ItemMeta meta, @NotNull List<Component> lore);

    void lore(@NotNull ItemMeta meta, @NotNull Consumer<List<@Nullable Component>> loreConsumer);
}
