package io.flutter.c.a;

/**
 * Stand-in for Flutter's MethodCall: a method name and its arguments, as a channel hands them to
 * its handler.
 */
public final class i_2 {
    /** The method's name. */
    public final String a;
    /** The arguments: null, a boolean, number or String, or a List or Map of these. */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}
