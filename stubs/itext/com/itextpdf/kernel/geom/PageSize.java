// Stand-in for iText's com.itextpdf.kernel.geom.PageSize (iText is not served here): a page size in
// points, with only the members ProcessoPed calls.
package com.itextpdf.kernel.geom;

public class PageSize {

    public static final PageSize A4 = new PageSize(595.0f, 842.0f);

    private float width;
    private float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    // Nova página com largura e altura trocadas (paisagem)
    public PageSize rotate() {
        return new PageSize(height, width);
    }

    public PageSize setWidth(float width) {
        this.width = width;
        return this;
    }

    public PageSize setHeight(float height) {
        this.height = height;
        return this;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
