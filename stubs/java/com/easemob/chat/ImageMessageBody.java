package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for Easemob's image body (Easemob chat is not served).
 */
public class ImageMessageBody extends MessageBody {
    private final File file;

    public ImageMessageBody(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
