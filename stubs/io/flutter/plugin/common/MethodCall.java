package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodCall: a method name and its arguments, as a channel hands them to
 * its handler.
 */
public final class MethodCall {
    /** The method's name. */
    public final String method;
    /** The arguments: null, a boolean, number or String, or a List or Map of these. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
