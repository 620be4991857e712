/*
 * Immutable record of one VAST MediaFile: its type attribute, its width (0 when absent or not
 * numeric as VASTProcessor reads it) and its trimmed URL text.
 */
package com.elvivia.app.models.vast;

public class VASTMediaFile {
    private final String type;
    private final int width;
    private final String value;

    public VASTMediaFile(String type, int width, String value) {
        this.type = type;
        this.width = width;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The media URL.
     */
    public String getValue() {
        return value;
    }
}
