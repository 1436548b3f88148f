/*
 * Lists three response-time levels; reordering them would change the values stored.
 */
package app.conversation.data.types;

/**
 * How soon the consumer asks to be answered. The database keeps the ordinal.
 */
public enum TtrType {
    NORMAL,
    URGENT,
    PRIORITIZED
}
