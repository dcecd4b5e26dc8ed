// Stand-in for Google Mobile Vision's com.google.android.gms.vision.Frame (play-services-vision is
// not served): an image handed to a Detector. Only the members the app uses.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer data;

    private Frame() {
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            frame.data = data;
            return this;
        }

        /**
         * Id, timestamp and rotation are ignored here, while the library keeps them, with width
         * and height, in the frame's metadata.
         */
        public Builder setId(int id) {
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public Frame build() {
            if (frame.data == null) {
                throw new IllegalStateException("Missing image data. Call setImageData to specify the image");
            }
            return frame;
        }
    }
}
