// Stand-in for the Bukkit API (not Minecraft): the type of a value kept in an item's data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);

    Class<C> getComplexType();

    record Simple<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
