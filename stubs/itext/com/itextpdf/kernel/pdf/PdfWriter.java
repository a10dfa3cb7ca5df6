// Stand-in for iText's com.itextpdf.kernel.pdf.PdfWriter (iText is not served here): the stream the
// PDF is written to.
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {

    private final OutputStream outputStream;

    public PdfWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
