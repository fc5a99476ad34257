// Stand-in for the intro library's screen, which no registry serves.
package com.github.yonatankahana.xintro.b.a;

public class a {
    public final int image;
    public final String text;

    public a(int image, String text) {
        this.image = image;
        this.text = text;
    }
}
