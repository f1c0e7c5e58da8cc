package app.network;

/** Interfaccia per la trasformazione di stringhe. */
public interface StringMapper {
    /**
     * Implementations may throw any exception, and callers must handle it.
     */
    String map(String formatString) throws Exception;
}
