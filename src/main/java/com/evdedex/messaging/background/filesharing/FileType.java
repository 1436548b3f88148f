/*
 * Maps file name extensions to the shareable file kinds and their categories. fromExtension scans
 * the constants in declaration order and returns UNKNOWN when nothing matches.
 */
package com.evdedex.messaging.background.filesharing;

/**
 * The kinds of files the consumer can share, by file name extension.
 */
public enum FileType {
    JPG(Category.IMAGE, "jpg"),
    JPEG(Category.IMAGE, "jpeg"),
    PNG(Category.IMAGE, "png"),
    GIF(Category.IMAGE, "gif"),
    PDF(Category.DOCUMENT, "pdf"),
    DOCX(Category.DOCUMENT, "docx"),
    PPTX(Category.DOCUMENT, "pptx"),
    XLSX(Category.DOCUMENT, "xlsx"),
    VOICE(Category.VOICE, "m4a"),
    UNKNOWN(Category.UNKNOWN, "");

    public enum Category {
        IMAGE,
        DOCUMENT,
        VOICE,
        UNKNOWN
    }

    private final Category category;
    private final String extension;

    FileType(Category category, String extension) {
        this.category = category;
        this.extension = extension;
    }

    public Category getCategory() {
        return category;
    }

    public String getExtension() {
        return extension;
    }

    /** The type of that extension (case ignored), or UNKNOWN. */
    public static FileType fromExtension(String extension) {
        for (FileType type : values()) {
            // UNKNOWN is skipped in the scan, so it is returned only through the fallback below. A
            // null extension never matches, because equalsIgnoreCase returns false for null. For
            // example, "JPG" gives JPG and "Jpeg" gives JPEG.
            if (type != UNKNOWN && type.extension.equalsIgnoreCase(extension)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
