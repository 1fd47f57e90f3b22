// Stand-in for the Usercentrics consent SDK (not served): how the first layer is laid out.
package com.usercentrics.sdk;

public abstract class UsercentricsLayout {
    public static final class Sheet extends UsercentricsLayout {
        public static final Sheet INSTANCE = new Sheet();

        private Sheet() {
        }
    }
}
