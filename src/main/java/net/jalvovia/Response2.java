package net.jalvovia;

public final class Response2 {
    public int statusCode;
    public String body;
}
