package com.dormeria.layangdungorestu;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A track's tag info, from the ID3v1 tag in the last 128 bytes of its file: "TAG", then the title
 * (30 bytes), artist (30), album (30), year (4), comment (30) and genre (1).
 */
public class TrackInfo {
    private static final int TAG_SIZE = 128;

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the track's tag; call it off the main thread.
     *
     * @return the tag info, or null when the file has no tag
     */
    static TrackInfo read(Context context, AudioItem item) throws IOException {
        try (AssetFileDescriptor descriptor = new ResolvedItem(item.fileName).openFd(context);
             DataInputStream in = new DataInputStream(descriptor.createInputStream())) {
            long length = descriptor.getLength();
            // A file shorter than a tag cannot hold one.
            if (length < TAG_SIZE) {
                return null;
            }
            // For a 5000-byte file, 4872 bytes are skipped and the last 128 are read.
            long remaining = length - TAG_SIZE;
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    // skip may stop early; one read tells a short file from a slow stream
                    if (in.read() < 0) {
                        throw new EOFException(item.fileName);
                    }
                    // The byte read stands in for one skipped byte.
                    skipped = 1;
                }
                remaining -= skipped;
            }
            byte[] tag = new byte[TAG_SIZE];
            in.readFully(tag);
            // Without the "TAG" marker the file has no ID3v1 tag.
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            // Offsets follow the layout: artist at 3+30=33, album at 63, year at 93. The title at
            // 3 is not read.
            return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
        }
    }

    private static String field(byte[] tag, int offset, int length) {
        // Latin-1 maps each byte to one char. Zero padding becomes spaces, and trim removes them.
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }
}
