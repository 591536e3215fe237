// Stand-in for the JDK's old internal JPEG codec (gone since JDK 7): hands on to javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public final class JPEGCodec {
    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
