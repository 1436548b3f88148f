package io.flutter.c.a;

/**
 * Stand-in for a listener type of Flutter's plugin registry (n.d); nothing in the app registers one.
 */
public interface o {
}
