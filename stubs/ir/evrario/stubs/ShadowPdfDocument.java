// Stand-in for the device's native PDF writer (android.graphics.pdf.PdfDocument) under
// Robolectric, which has none. Each page's canvas draws into a bitmap (real pixels in
// Robolectric's native graphics mode) and records the text drawn on it; finishing the page puts
// that picture on a PDF page, with the text laid over it as invisible, extractable text. PDFBox
// writes the PDF.
package ir.evrario.stubs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the platform writer, which records drawing as vector content, this one turns each page
 * into a single raster image at SCALE pixels per point, with any text copied into an invisible
 * layer above it.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Bitmap pixels per PDF point. */
    private static final int SCALE = 2;
    private static byte[] fontBytes;

    @RealObject
    private PdfDocument realDocument;
    private final PDDocument pdf = new PDDocument();
    private PdfDocument.Page currentPage;
    private PageCanvas currentCanvas;
    private PDType0Font font;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        // The PageInfo's content rect is not applied, so drawing starts at the page corner. A null
        // PageInfo fails with NullPointerException, where the platform throws
        // IllegalArgumentException.
        currentCanvas = new PageCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight());
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, currentCanvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        // A null page throws IllegalStateException here, where the platform throws
        // IllegalArgumentException.
        if (page == null || page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        try {
            addPage(page.getInfo(), currentCanvas);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The page is not marked finished and getPages gets no entry, unlike the platform, so
        // getPages stays empty and the page's canvas is still usable after finishing.
        currentPage = null;
        currentCanvas = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        // A null stream is not rejected here as it is by the platform, which throws
        // IllegalArgumentException for it.
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        // PDFBox closes the stream it saves to; the device's writer leaves that to the caller.
        pdf.save(new FilterOutputStream(out) {
            @Override public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override public void close() throws IOException {
                flush();
            }
        });
    }

    @Implementation
    protected void close() {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (!closed) {
            closed = true;
            // The native writer's close would release this guard; the real close skips it here.
            ReflectionHelpers.<CloseGuard>getField(realDocument, "mCloseGuard").close();
            try {
                pdf.close();
            } catch (IOException ignored) {
                // Nothing was written to a file; the pages are dropped either way.
            }
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private void addPage(PdfDocument.PageInfo info, PageCanvas canvas) throws IOException {
        int width = canvas.bitmap.getWidth();
        int height = canvas.bitmap.getHeight();
        int[] pixels = new int[width * height];
        canvas.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        float pageHeight = info.getPageHeight();
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), pageHeight));
        pdf.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
            content.drawImage(LosslessFactory.createFromImage(pdf, image),
                    0, 0, info.getPageWidth(), pageHeight);
            if (canvas.texts.isEmpty()) {
                return;
            }
            content.beginText();
            content.setRenderingMode(RenderingMode.NEITHER);
            for (DrawnText text : canvas.texts) {
                String shown = encodable(text.visual);
                float natural = font().getStringWidth(shown) / 1000f * text.size;
                if (shown.isEmpty() || natural <= 0f) {
                    continue;
                }
                content.setFont(font(), text.size);
                content.setHorizontalScaling(100f * text.width / natural);
                content.setTextMatrix(org.apache.pdfbox.util.Matrix.getTranslateInstance(
                        text.x, pageHeight - text.y));
                content.showText(shown);
            }
            content.endText();
        }
    }

    /** A font the app ships in assets/fonts; the device embeds the paint's own typeface. */
    private PDType0Font font() throws IOException {
        if (font == null) {
            synchronized (ShadowPdfDocument.class) {
                if (fontBytes == null) {
                    AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
                    String[] names = assets.list("fonts");
                    Arrays.sort(names);
                    for (String name : names) {
                        if (name.endsWith(".ttf")) {
                            try (InputStream in = assets.open("fonts/" + name)) {
                                fontBytes = in.readAllBytes();
                            }
                            break;
                        }
                    }
                    if (fontBytes == null) {
                        throw new IOException("No font in assets/fonts for the PDF text");
                    }
                }
            }
            font = PDType0Font.load(pdf, new ByteArrayInputStream(fontBytes), true);
        }
        return font;
    }

    /** Drops format characters (bidi controls draw nothing) and those the font has no glyph for. */
    private String encodable(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(codePoint -> {
            String character = new String(Character.toChars(codePoint));
            try {
                if (Character.getType(codePoint) != Character.FORMAT) {
                    font().encode(character);
                    out.append(character);
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // No glyph: left out of the text layer.
            }
        });
        return out.toString();
    }

    /** One text run in PDF page units: left end of the baseline, advance width and size. */
    private static final class DrawnText {
        final String visual;
        final float x;
        final float y;
        final float width;
        final float size;

        DrawnText(String visual, float x, float y, float width, float size) {
            this.visual = visual;
            this.x = x;
            this.y = y;
            this.width = width;
            this.size = size;
        }
    }

    /** The page's canvas: draws into a white bitmap and notes the text drawn inside the clip. */
    private static final class PageCanvas extends Canvas {
        final Bitmap bitmap;
        final List<DrawnText> texts = new ArrayList<>();
        private final Matrix matrix = new Matrix();
        private final Rect clip = new Rect();
        private int depth;

        PageCanvas(int width, int height) {
            this(Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888));
        }

        private PageCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
            bitmap.eraseColor(Color.WHITE);
            scale(SCALE, SCALE);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            try {
                note(new String(text, index, count), x, y, null, paint);
                super.drawText(text, index, count, x, y, paint);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            try {
                note(text, x, y, null, paint);
                super.drawText(text, x, y, paint);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            try {
                note(text.substring(start, end), x, y, null, paint);
                super.drawText(text, start, end, x, y, paint);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            try {
                note(text.subSequence(start, end).toString(), x, y, null, paint);
                super.drawText(text, start, end, x, y, paint);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex,
                                int contextCount, float x, float y, boolean isRtl, Paint paint) {
            try {
                note(new String(text, index, count), x, y, isRtl, paint);
                super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl,
                        paint);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                                int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            try {
                note(text.subSequence(start, end).toString(), x, y, isRtl, paint);
                super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            } finally {
                depth--;
            }
        }

        /**
         * Notes the outermost text call (the framework's own drawText forms call each other) when
         * the middle of its line lies inside the clip, in visual order as the PDF lays glyphs out.
         */
        private void note(String text, float x, float y, Boolean isRtl, Paint paint) {
            if (depth++ > 0 || text.isEmpty()) {
                return;
            }
            float width = paint.measureText(text);
            if (paint.getTextAlign() == Paint.Align.CENTER) {
                x -= width / 2f;
            } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
                x -= width;
            }
            float middle = y - paint.getTextSize() / 3f;
            if (!getClipBounds(clip) || middle < clip.top || middle > clip.bottom
                    || x + width < clip.left || x > clip.right) {
                return;
            }
            getMatrix(matrix);
            float[] points = {x, y, x + width, y};
            matrix.mapPoints(points);
            texts.add(new DrawnText(visual(text, isRtl), points[0] / SCALE, points[1] / SCALE,
                    (points[2] - points[0]) / SCALE,
                    matrix.mapRadius(paint.getTextSize()) / SCALE));
        }

        /** Logical to visual order: right-to-left runs reversed, with mirrored brackets. */
        private static String visual(String text, Boolean isRtl) {
            Bidi bidi = new Bidi(text, isRtl == null ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT
                    : isRtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
            int count = bidi.getRunCount();
            byte[] levels = new byte[count];
            String[] runs = new String[count];
            for (int i = 0; i < count; i++) {
                levels[i] = (byte) bidi.getRunLevel(i);
                String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
                if ((levels[i] & 1) == 0) {
                    runs[i] = run;
                    continue;
                }
                StringBuilder reversed = new StringBuilder(run).reverse();
                for (int j = 0; j < reversed.length(); j++) {
                    int pair = "()[]{}<>«»".indexOf(reversed.charAt(j));
                    if (pair >= 0) {
                        reversed.setCharAt(j, "()[]{}<>«»".charAt(pair ^ 1));
                    }
                }
                runs[i] = reversed.toString();
            }
            Bidi.reorderVisually(levels, 0, runs, 0, count);
            return String.join("", runs);
        }
    }
}
