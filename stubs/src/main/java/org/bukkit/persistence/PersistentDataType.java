// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.persistence;

/** How a value of complex type C is kept as primitive type P. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();
}

/** A type stored as itself. */
final class Primitive<T> implements PersistentDataType<T, T> {

    private final Class<T> type;

    Primitive(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getPrimitiveType() {
        return type;
    }

    @Override
    public Class<T> getComplexType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getSimpleName().toUpperCase(java.util.Locale.ROOT);
    }
}
