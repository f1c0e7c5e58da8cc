package app.callback;

/**
 * Marker interface with no methods.
 */
public interface KeyStoreSource{
}
