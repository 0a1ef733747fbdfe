/*
 * Renders each page of a PDF into a 1200-pixel-wide PNG next to it, and can pack such PNGs into a
 * zip next to the PDF. `pages` returns the written files in page order, and `archive` takes that
 * list and copies each file into its own entry. Both methods delete what they wrote when they
 * fail, then rethrow.
 */
package ir.evrario.invoice;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class InvoiceImageExporter {
    private static final int WIDTH_PX = 1200;
    private static final int ARCHIVE_BUFFER_SIZE = 16 * 1024;

    private InvoiceImageExporter() {
    }

    public static List<File> pages(File pdf) throws IOException {
        List<File> pages = new ArrayList<>();
        // Only a lowercase trailing ".pdf" is stripped, so "invoice.PDF" yields
        // "invoice.PDF-1.png".
        String baseName = pdf.getName().replaceFirst("\\.pdf$", "");
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf,
                ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int index = 0; index < renderer.getPageCount(); index++) {
                // Page numbers in file names start at 1, and an existing file with the same name
                // is overwritten.
                File target = new File(pdf.getParentFile(), baseName + "-" + (index + 1) + ".png");
                // The file is listed before it is written, so a failure on this page still deletes
                // its partial output.
                pages.add(target);
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    // Height keeps the page's aspect ratio; for example, a 595 by 842 page gives
                    // 842 * 1200 / 595 = 1698.15, which rounds to 1698.
                    int height = Math.round((float) (page.getHeight() * WIDTH_PX) / page.getWidth());
                    Bitmap bitmap = Bitmap.createBitmap(WIDTH_PX, height, Bitmap.Config.ARGB_8888);
                    try (OutputStream stream = new FileOutputStream(target)) {
                        // Areas the page does not paint would otherwise stay transparent in the
                        // PNG.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IOException("PNG encoding failed");
                        }
                    } finally {
                        // Pixel memory is freed on both success and failure.
                        bitmap.recycle();
                    }
                }
            }
            return pages;
        } catch (IOException | RuntimeException exception) {
            // Every page written so far is removed, including pages that completed, so a failed
            // call leaves no PNGs.
            for (File page : pages) {
                //noinspection ResultOfMethodCallIgnored
                page.delete();
            }
            throw exception;
        }
    }

    public static File archive(File pdf, List<File> pages) throws IOException {
        File target = new File(pdf.getParentFile(), pdf.getName()
                .replaceFirst("\\.pdf$", "") + ".zip");
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[ARCHIVE_BUFFER_SIZE];
            for (File page : pages) {
                // Entries use bare file names, so two pages with the same name cause a
                // duplicate-entry ZipException.
                stream.putNextEntry(new ZipEntry(page.getName()));
                try (InputStream input = new FileInputStream(page)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                    }
                }
                stream.closeEntry();
            }
        } catch (IOException exception) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            // Only the partial zip is removed; the page files passed in are kept.
            throw exception;
        }
        return target;
    }
}
