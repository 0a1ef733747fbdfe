// Stand-in for the pages of the device's native PDF renderer (android.graphics.pdf.PdfRenderer
// .Page) under Robolectric: PDFBox draws the page into an image whose pixels are copied into the
// Android bitmap.
package ir.evrario.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
        this.box = document.pdf.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box.getHeight();
    }

    /** Whole-page rendering only (no clip, no transform): the page is scaled to the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (destClip != null || transform != null) {
            throw new UnsupportedOperationException("Only whole-page rendering is stood in for");
        }
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        // PDFBox clears the page area with the background colour first: transparent here.
        graphics.setBackground(new Color(0, 0, 0, 0));
        try {
            document.renderer.renderPageToGraphics(index, graphics,
                    width / box.getWidth(), height / box.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        // Drawn over the bitmap's pixels, as the device renders over what is there.
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = result.createGraphics();
        over.drawImage(page, 0, 0, null);
        over.dispose();
        result.getRGB(0, 0, width, height, pixels, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        // Nothing is held per page.
    }
}
