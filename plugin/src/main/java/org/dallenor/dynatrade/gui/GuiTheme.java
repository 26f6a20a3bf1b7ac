/*
 * Builds the inventory GUI items: a blank filler pane, clickable action items and inert info
 * items. Names and lore all go through one conversion that turns '&'-coded strings into Adventure
 * components.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.shaded.net.kyori.adventure.text.Component;
import org.dallenor.dynatrade.shaded.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class GuiTheme {
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();

    private GuiTheme() {
    }

    @NotNull
    static GuiItem filler() {
        // The name is a single-space component, so the pane shows a blank name.
        return ItemBuilder.from(Material.BLACK_STAINED_GLASS_PANE)
            .name(Component.text(" "))
            .asGuiItem();
    }

    @NotNull
    static GuiItem actionItem(
        @NotNull final Material material,
        @NotNull final String name,
        @NotNull final List<String> lore,
        @NotNull final Runnable clickAction
    ) {
        // Adapts a plain Runnable to the event-consuming overload by discarding the click event.
        return actionItem(material, name, lore, ignored -> clickAction.run());
    }

    @NotNull
    static GuiItem actionItem(
        @NotNull final Material material,
        @NotNull final String name,
        @NotNull final List<String> lore,
        @NotNull final Consumer<InventoryClickEvent> clickAction
    ) {
        // The click handler receives the InventoryClickEvent directly from the built GUI item.
        return ItemBuilder.from(material)
            .name(toComponent(name))
            .lore(toComponents(lore))
            .asGuiItem(clickAction::accept);
    }

    @NotNull
    static GuiItem infoItem(
        @NotNull final Material material,
        @NotNull final String name,
        @NotNull final List<String> lore
    ) {
        // Name and lore are handled as for action items, but the item is built with no click
        // action.
        return ItemBuilder.from(material)
            .name(toComponent(name))
            .lore(toComponents(lore))
            .asGuiItem();
    }

    @NotNull
    private static List<Component> toComponents(@NotNull final List<String> lines) {
        // Presized to the input, with one component per line in the same order, so an empty list
        // gives empty lore.
        final List<Component> components = new ArrayList<>(lines.size());
        for (final String line : lines) {
            components.add(toComponent(line));
        }
        return components;
    }

    @NotNull
    static Component toComponent(@NotNull final String text) {
        // '&' codes are first rewritten to section-sign codes, since the serializer reads only
        // that form; for example "&aBuy" becomes green "Buy".
        return LEGACY_SERIALIZER.deserialize(ChatColor.translateAlternateColorCodes('&', text));
    }
}
