// Stand-in for the intro library's screen builder, which no registry serves.
package com.github.yonatankahana.xintro;

import com.github.yonatankahana.xintro.b.a.a;

public class c_2 {
    private int image;
    private String text;

    public static c_2 a() {
        return new c_2();
    }

    public c_2 a(int image) {
        this.image = image;
        return this;
    }

    public c_2 a(String text) {
        this.text = text;
        return this;
    }

    public a b() {
        return new a(image, text);
    }
}
