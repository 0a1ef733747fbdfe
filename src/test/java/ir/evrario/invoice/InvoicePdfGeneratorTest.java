/*
 * Saves a sale through SaleSubmission, loads it back through SaleDetailLoader, and turns the
 * loaded detail into invoice data using the stored business settings. It then checks the generated
 * PDF and its page images. The database work runs inside offMain and hands the invoice data out.
 * The PDF is read back with PDFBox text extraction, and the exporter's first image is decoded with
 * BitmapFactory. Every amount asserted below follows from the two items and the one payment built
 * here.
 */
package ir.evrario.invoice;

import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.SaleSubmission;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.ui.sale.SaleDetailLoader;
import ir.evrario.util.PersianDigits;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The invoice of a saved sale, as a PDF and as page images. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePdfGeneratorTest {
    @Test
    public void savedSaleGivesPdfOfItsDataAndOnePngPerPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase database = AppDatabase.getInstance(app);
        // Room refuses the main thread; the app also saves and reads sales off it.
        InvoiceData data = offMain(() -> {
            long now = System.currentTimeMillis();
            CustomerEntity customer = new CustomerEntity();
            customer.customerCode = "C-1";
            customer.name = "علی رضایی";
            customer.createdAt = customer.updatedAt = now;
            SaleEntity sale = new SaleEntity();
            sale.invoiceNumber = "";
            sale.saleDate = now;
            sale.createdAt = sale.updatedAt = now;
            PaymentEntity payment = new PaymentEntity();
            payment.amountRial = 1_000_000L;
            payment.paymentDate = now;
            payment.createdAt = payment.updatedAt = now;
            // The item amounts are 2 × 1,250,000 = 2,500,000 and 3 × 400,000 = 1,200,000, so the
            // sale totals 3,700,000. The single payment of 1,000,000 leaves 3,700,000 − 1,000,000
            // = 2,700,000. These are the five figures the PDF text is searched for below.
            long saleId = new SaleSubmission(database).post("request-1", customer, sale,
                    Arrays.asList(item("برنج هاشمی", 2, 1_250_000L), item("روغن زیتون", 3, 400_000L)),
                    payment);
            // The data source wires the loader straight to the three DAO queries it asks for, so
            // the loaded detail carries the linked payment total read from the payment DAO.
            SaleDetailLoader.Result saved = new SaleDetailLoader(new SaleDetailLoader.DataSource() {
                @Override public SaleWithItems getSaleWithItems(long id) {
                    return database.saleDao().getSaleWithItemsById(id);
                }
                @Override public CustomerEntity getCustomer(long customerId) {
                    return database.customerDao().getById(customerId);
                }
                @Override public long getLinkedPaymentTotal(long id) {
                    return database.paymentDao().getTotalPaymentsForSale(id);
                }
            }).load(saleId);
            // Conversion takes the business settings as the store currently holds them, since
            // nothing in this test saves settings first.
            return saved.data.toInvoiceData(new BusinessSettingsStore(app).load());
        });

        File pdf = new InvoicePdfGenerator().generate(app, data, true);
        int pageCount;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            pageCount = document.getNumberOfPages();
            assertEquals(1, pageCount);
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting makes the extracted text follow the page layout rather than
            // content-stream order, so each name and amount comes out as a run that contains() can
            // find.
            stripper.setSortByPosition(true);
            String text = stripper.getText(document);
            // The invoice number is taken from the converted data rather than from the sale built
            // above, and is localized like the amounts. The amounts are expected in Persian digits
            // with comma grouping.
            for (String expected : new String[] {"علی رضایی", PersianDigits.localize(data.invoiceNumber),
                    "برنج هاشمی", "۲,۵۰۰,۰۰۰", "روغن زیتون", "۱,۲۰۰,۰۰۰",
                    "۳,۷۰۰,۰۰۰", "۱,۰۰۰,۰۰۰", "۲,۷۰۰,۰۰۰"}) {
                assertTrue(expected + " in:\n" + text, text.contains(expected));
            }
        }

        // One image is expected per PDF page, so the page count from the PDF check above is
        // reused.
        List<File> pages = InvoiceImageExporter.pages(pdf);
        assertEquals(pageCount, pages.size());
        Bitmap image = BitmapFactory.decodeFile(pages.get(0).getPath());
        // Only the width is pinned; the height is used just to size the pixel buffer.
        assertEquals(1200, image.getWidth());
        // Something of the invoice is drawn on the white page.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Alpha is masked off and the 24-bit RGB value is compared as one number. Black, 0x000000,
        // passes and white, 0xFFFFFF, fails, so at least one dark pixel must have been drawn.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xFFFFFF) < 0x404040));
    }

    /**
     * Only description, quantity and unit price are set. The line amount is left for the path
     * above to work out, yet the PDF must still show 2,500,000 for the first line.
     */
    private static SaleItemEntity item(String description, long quantity, long unitPriceRial) {
        SaleItemEntity item = new SaleItemEntity();
        item.description = description;
        item.quantity = quantity;
        item.unitPriceRial = unitPriceRial;
        return item;
    }
}
