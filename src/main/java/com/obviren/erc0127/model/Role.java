/*
 * Holds a role in a book, with a thumbnail kept as URL-safe Base64 text that getThumbImage turns
 * into an Android Bitmap.
 */
package com.obviren.erc0127.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import lombok.Getter;
import lombok.Setter;

public class Role {
    @Getter
    @Setter
    private Long rid;

    @Setter
    @Getter
    private Long bookId;


    @Setter
    @Getter
    private String name;

    @Setter
    @Getter
    private String talkingRole;

    @Setter
    @Getter
    private String thumb;

    /**
     * Returns null when thumb is unset. BitmapFactory also returns null when the decoded bytes are
     * not an image.
     */
    public Bitmap getThumbImage() {
        if (this.thumb != null) {
            byte[] decodeByte = Base64.decode(this.thumb, Base64.URL_SAFE);
            return BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
        } else {
            return null;
        }
    }
}
