/*
 * Empty type used as the declared type of IdpConfigLoader's settings fields.
 */
package sca.client.config;

public final class IdpSettings {
}
