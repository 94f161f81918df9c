// Stand-in for the obfuscated image-chooser result (image-chooser-library's ChosenImage): the local copy of a picked image.
package com.b.a.a;

public class b {
    private final String path;

    b(String path) {
        this.path = path;
    }

    public String a() {
        return path;
    }
}
