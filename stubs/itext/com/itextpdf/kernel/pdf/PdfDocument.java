// Stand-in for iText's com.itextpdf.kernel.pdf.PdfDocument (iText is not served here): holds the writer
// and the page size that HtmlConverter lays the HTML out on.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;

public class PdfDocument {

    private final PdfWriter writer;
    private PageSize defaultPageSize = PageSize.A4;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        this.defaultPageSize = pageSize;
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public PdfWriter getWriter() {
        return writer;
    }
}
