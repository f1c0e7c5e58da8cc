/*
 * Pairs a header with a string body as one plain, mutable message container.
 */
package app.model.envelope;

public final class Envelope {
    public Header   header;

    public String   body;
}
