// Stand-in for the Bukkit API (not Minecraft): the item types that the plug-in, its catalogue and its menus name.
package org.bukkit;

import java.util.Locale;

/**
 * Only the types listed here exist, so matchMaterial gives null for many names that Bukkit knows.
 */
public enum Material {
    AIR(0),
    // catalogue and common items
    COAL, CHARCOAL, RAW_IRON, RAW_GOLD, RAW_COPPER, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, NETHERITE_INGOT,
    NETHERITE_SCRAP, DIAMOND, EMERALD, LAPIS_LAZULI, REDSTONE, QUARTZ, AMETHYST_SHARD, FLINT, IRON_NUGGET, GOLD_NUGGET,
    COBBLESTONE, STONE, DEEPSLATE, COBBLED_DEEPSLATE, GRANITE, DIORITE, ANDESITE, DIRT, GRASS_BLOCK, SAND, RED_SAND,
    GRAVEL, CLAY_BALL, CLAY, BRICK, BRICKS, STONE_BRICKS, GLASS, TERRACOTTA, OBSIDIAN, NETHERRACK, END_STONE,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, OAK_PLANKS,
    SPRUCE_PLANKS, BIRCH_PLANKS, STICK, WHITE_WOOL, SANDSTONE, QUARTZ_BLOCK, PRISMARINE_SHARD,
    WHEAT, WHEAT_SEEDS, CARROT, POTATO, BEETROOT, BEETROOT_SEEDS, MELON_SLICE, PUMPKIN, MELON, SUGAR_CANE, SUGAR,
    CACTUS, BAMBOO, KELP, APPLE, COCOA_BEANS, NETHER_WART, SWEET_BERRIES, BREAD, EGG(16), MILK_BUCKET(1), HONEY_BOTTLE(16),
    HONEYCOMB, BEEF, PORKCHOP, CHICKEN, MUTTON, COD, SALMON, LEATHER, FEATHER, WHITE_DYE, BONE_MEAL, BONE,
    STRING, ROTTEN_FLESH, SPIDER_EYE, GUNPOWDER, SLIME_BALL, ARROW, INK_SAC, SNOWBALL(16), ENDER_PEARL(16),
    ENDER_EYE, BLAZE_ROD, BLAZE_POWDER, GHAST_TEAR, MAGMA_CREAM, GLOWSTONE_DUST, GLISTERING_MELON_SLICE,
    FERMENTED_SPIDER_EYE, PHANTOM_MEMBRANE, RABBIT_FOOT, GLASS_BOTTLE, EXPERIENCE_BOTTLE, BOOK, PAPER,
    BOOKSHELF, LAPIS_BLOCK, SHULKER_SHELL, NETHER_STAR, DRAGON_BREATH, TORCH, CHEST, LADDER, FLOWER_POT,
    // menu icons
    BARRIER, COMPASS, CLOCK, HOPPER, GRAY_DYE, RED_DYE, LIME_DYE, SPECTRAL_ARROW, WRITABLE_BOOK(1), BUNDLE(1),
    IRON_PICKAXE(1), BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    // named by the GUI library
    FIREWORK_ROCKET, FIREWORK_STAR, LEATHER_BOOTS(1), LEATHER_CHESTPLATE(1), LEATHER_HELMET(1), LEATHER_LEGGINGS(1),
    MAP, PLAYER_HEAD, WHITE_BANNER(16), WRITTEN_BOOK(16);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Finds a type by its name, case and a "minecraft:" prefix ignored; null when there is none. */
    public static Material matchMaterial(String name) {
        // Bukkit rejects a null name with an exception; this stub returns null.
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
