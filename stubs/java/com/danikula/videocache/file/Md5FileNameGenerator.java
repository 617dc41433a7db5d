// Stands in for AndroidVideoCache 2.7.x (com.danikula.videocache.file.Md5FileNameGenerator).
package com.danikula.videocache.file;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a URL's cache file: the URL's MD5 in hex, plus the URL's extension when it has one of at
 * most 4 characters, e.g. "…/a.mp4" gives "<md5>.mp4".
 */
public class Md5FileNameGenerator {

    public String generate(String url) {
        int dot = url.lastIndexOf('.');
        int slash = url.lastIndexOf('/');
        String extension = dot != -1 && dot > slash && dot + 2 + 4 > url.length() ? url.substring(dot + 1) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            String md5 = String.format("%032x", new BigInteger(1, digest));
            return extension.isEmpty() ? md5 : md5 + "." + extension;
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
