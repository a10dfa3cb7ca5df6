// Stand-in for iText's com.itextpdf.html2pdf.HtmlConverter (iText is not served here): parses the HTML
// (UTF-8) with jsoup and hands the layout to openhtmltopdf (on PDFBox), on the document's page size.
package com.itextpdf.html2pdf;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.PageSizeUnits;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class HtmlConverter {

    private static final float MM_POR_PONTO = 25.4f / 72f;

    public static void convertToPdf(InputStream htmlStream, PdfDocument pdfDocument) throws IOException {
        org.jsoup.nodes.Document html = Jsoup.parse(htmlStream, StandardCharsets.UTF_8.name(), "");
        PageSize pagina = pdfDocument.getDefaultPageSize();

        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.withW3cDocument(new W3CDom().fromJsoup(html), null);
        builder.useDefaultPageSize(pagina.getWidth() * MM_POR_PONTO, pagina.getHeight() * MM_POR_PONTO, PageSizeUnits.MM);
        builder.toStream(pdfDocument.getWriter().getOutputStream());
        // Unlike iText, which closes the PdfDocument after converting, this stub never closes it.
        builder.run();
    }
}
