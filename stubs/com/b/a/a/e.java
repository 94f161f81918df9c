// Stand-in for the obfuscated image-chooser listener (image-chooser-library's ImageChooserListener): told the picked
// image, or an error message.
package com.b.a.a;

public interface e {
    void a(b image);

    void a(String reason);
}
