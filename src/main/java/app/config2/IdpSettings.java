package app.config2;

/**
 * Holds no state; IdpConfigLoader only declares fields of this type.
 */
public final class IdpSettings {
}
