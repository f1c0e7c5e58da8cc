/*
 * Interface that declares no methods, so implementing it requires nothing.
 */
package sca.client.store;

public interface KeyStoreSource{
}
