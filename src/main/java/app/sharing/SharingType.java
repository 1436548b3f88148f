package app.sharing;

/**
 * Kinds of sharing reported through onSharingState and onSharingStarted.
 */
public enum SharingType {
    PHOTO_SHARING,
    DOCUMENT_SHARING,
    VOICE_RECORDING
}
