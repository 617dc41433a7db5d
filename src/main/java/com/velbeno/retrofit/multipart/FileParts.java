package com.velbeno.retrofit.multipart;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Builds multipart file parts whose body streams the file from disk and reports upload progress.
 */
public class FileParts {

    /** Extra object for parts that have none of their own. */
    public static final Object NO_EXTRA = new Object();

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * A part named name carrying the whole file; listener (may be null) gets the file as its
     * extra object.
     */
    public static MultipartBody.Part create(String name, File file, ProgressListener listener) {
        return create(name, file, 0, (int) file.length(), listener, file);
    }

    /**
     * A part named name carrying length bytes of the file from offset; listener (may be null)
     * gets extra with each progress report.
     */
    public static MultipartBody.Part create(String name, File file, int offset, int length, ProgressListener listener, Object extra) {
        return MultipartBody.Part.createFormData(name, file.getName(), new FileRangeBody(file, offset, length, listener, extra));
    }

    private static class FileRangeBody extends RequestBody {
        private final File file;
        private final int offset;
        private final int length;
        private final ProgressListener listener;
        private final Object extra;

        FileRangeBody(File file, int offset, int length, ProgressListener listener, Object extra) {
            this.file = file;
            this.offset = offset;
            this.length = length;
            this.listener = listener;
            this.extra = extra;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (length == 0) {
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(offset);
                byte[] buffer = new byte[64 * 1024];
                int written = 0;
                while (written < length) {
                    int n = in.read(buffer, 0, Math.min(buffer.length, length - written));
                    if (n < 0) {
                        throw new IOException("unexpected end of " + file);
                    }
                    sink.write(buffer, 0, n);
                    written += n;
                    if (listener != null && listener.onProgress(written, length, extra)) {
                        throw new IOException("upload cancelled");
                    }
                }
            }
        }
    }
}
