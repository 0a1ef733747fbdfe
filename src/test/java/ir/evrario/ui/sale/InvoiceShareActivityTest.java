/*
 * Opens the invoice screen for a sale posted through the ledger helpers and checks what each
 * output action hands to other apps. Share writes a file and starts a chooser that wraps an
 * ACTION_SEND, whose stream is a content uri from the app's FileProvider authority. Save asks for
 * a document location and writes the file there when the result comes back. SMS starts an
 * ACTION_SENDTO with the text in "sms_body". A sale that is cancelled or changed after loading
 * yields a message and no started activity, and seller details saved elsewhere redraw the preview
 * on resume.
 */
package ir.evrario.ui.sale;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.customer;
import static ir.evrario.LedgerTestSupport.database;
import static ir.evrario.LedgerTestSupport.offMain;
import static ir.evrario.LedgerTestSupport.sale;
import static ir.evrario.LedgerTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A saved sale's invoice shared or saved as image or PDF, or sent as SMS text. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceShareActivityTest {

    /**
     * Starts the screen for a sale id without waiting, for tests that expect a refusal or need the
     * controller for later lifecycle calls.
     */
    private static ActivityController<InvoiceShareActivity> start(long saleId) {
        return Robolectric.buildActivity(InvoiceShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvoiceShareActivity.class)
                        .putExtra("ir.evrario.extra.SALE_ID", saleId))
                .setup();
    }

    /**
     * Waits until share is enabled, which marks the preview as loaded and ready for output.
     */
    private static Activity ready(long saleId) throws Exception {
        Activity activity = start(saleId).get();
        await(() -> activity.findViewById(R.id.invoice_preview_share).isEnabled());
        return activity;
    }

    /**
     * Clicks share and unwraps the chooser. The asserts require the inner ACTION_SEND to grant
     * read access to its uri, without which the receiving app could not open the file.
     */
    private static Intent shared(Activity activity) throws Exception {
        activity.findViewById(R.id.invoice_preview_share).performClick();
        // Output is built in the background, so the started activity is polled with peek and taken
        // only once it exists.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    private static String head(Activity activity, Uri uri, int length) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to exactly one char, so leading bytes can be compared with
            // a file signature as a string.
            return new String(input.readNBytes(length), "ISO-8859-1");
        }
    }

    @Test
    public void sharesAndSavesAsImageOrPdfWithOrWithoutTheBalance() throws Exception {
        long saleId = sale(customer("Invoice share"), System.currentTimeMillis(), null, 30_000L,
                2, 25_000, 1, 50_000);
        Activity activity = ready(saleId);

        Intent image = shared(activity);
        assertEquals("image/png", image.getType());
        Uri png = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.evrario.fileprovider", png.getAuthority());
        // The leading bytes prove the shared file is a real PNG and not only labelled as one.
        assertEquals("\u0089PNG", head(activity, png, 4));

        // Switching the format to PDF changes both the MIME type and the file written.
        activity.findViewById(R.id.invoice_format_pdf).performClick();
        Intent pdf = shared(activity);
        assertEquals("application/pdf", pdf.getType());
        Uri plain = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("%PDF", head(activity, plain, 4));
        // Without the balance the file name ends in -invoice.pdf; with it, -account.pdf, as
        // checked below.
        assertTrue(plain.getPath().endsWith("-invoice.pdf"));

        CheckBox balance = activity.findViewById(R.id.invoice_show_balance);
        assertEquals(View.VISIBLE, balance.getVisibility());
        // Toggling the balance rebuilds the output, so the test waits again for share to be
        // enabled before sharing.
        balance.performClick();
        await(() -> activity.findViewById(R.id.invoice_preview_share).isEnabled());
        Uri withBalance = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(withBalance.getPath().endsWith("-account.pdf"));
        assertEquals("%PDF", head(activity, withBalance, 4));

        // Save starts a create-document request named like the current output. The test answers it
        // with a temp-file uri as if the user had picked that place, and the screen writes the PDF
        // there before its saved toast appears.
        activity.findViewById(R.id.invoice_preview_save).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/pdf", create.getType());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith("-account.pdf"));
        File chosen = File.createTempFile("chosen", ".pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        String saved = activity.getString(R.string.invoice_preview_saved);
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF", new String(Files.readAllBytes(chosen.toPath()), 0, 4, "ISO-8859-1"));
    }

    @Test
    public void smsTextHoldsNumberTotalPaidAndRemaining() throws Exception {
        long saleId = sale(customer("Invoice sms"), System.currentTimeMillis(), null, 30_000L,
                2, 25_000, 1, 50_000);
        // The invoice number is read from the database so the SMS body can be checked for it in
        // localized digits.
        SaleEntity sale = offMain(() -> database().saleDao().getById(saleId));
        Activity activity = ready(saleId);

        activity.findViewById(R.id.invoice_preview_sms).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // "smsto:" carries no number, so the recipient is left for the user to choose.
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body.contains(PersianDigits.localize(sale.invoiceNumber)));
        // The amounts are the total, the paid amount and the remainder (100,000 − 30,000 =
        // 70,000). Each is matched as formatRial renders it, minus the trailing text that the
        // replace strips.
        for (long amount : new long[]{100_000, 30_000, 70_000}) {
            assertTrue(body.contains(MoneyUtils.formatRial(amount).replace(" ریال", "")));
        }
    }

    @Test
    public void cancelledOrSinceChangedSalesGiveTheirOwnMessages() throws Exception {
        long cancelled = sale(customer("Invoice cancelled"), System.currentTimeMillis(), null,
                null, 1, 10_000);
        // The cancellation is written straight to the ledger before the screen opens, so the first
        // load already sees it.
        offMain(() -> { database().ledgerCorrectionDao().cancelSale(cancelled, 2_000L); return 0; });
        Activity refused = start(cancelled).get();
        String cancelledText = refused.getString(R.string.invoice_preview_cancelled);
        View refusedState = refused.findViewById(R.id.invoice_preview_state);
        // A cancelled sale shows its own message in the state view, and share stays disabled.
        await(() -> shows(refusedState, cancelledText));
        assertFalse(refused.findViewById(R.id.invoice_preview_share).isEnabled());

        long changed = sale(customer("Invoice changed"), System.currentTimeMillis(), null, null,
                1, 10_000);
        Activity activity = ready(changed);
        // A receipt against the sale is inserted behind the open screen, so the loaded preview no
        // longer matches the ledger.
        PaymentEntity later = new PaymentEntity();
        later.customerId = offMain(() -> database().saleDao().getById(changed)).customerId;
        later.saleId = changed;
        later.amountRial = 4_000;
        later.paymentDate = later.createdAt = later.updatedAt = System.currentTimeMillis();
        later.paymentMethod = "CASH";
        offMain(() -> database().paymentDao().insert(later));
        // Share re-reads the sale, finds it changed, shows the changed status and starts nothing.
        // The screen then reloads, and share becomes enabled again.
        activity.findViewById(R.id.invoice_preview_share).performClick();
        TextView status = activity.findViewById(R.id.invoice_output_status);
        String changedText = activity.getString(R.string.invoice_output_changed);
        await(() -> changedText.equals(status.getText().toString())
                && status.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        await(() -> activity.findViewById(R.id.invoice_preview_share).isEnabled());

        // Once the sale is cancelled, the SMS action is also refused with the cancelled message,
        // and no text is sent.
        offMain(() -> { database().ledgerCorrectionDao().cancelSale(changed, 3_000L); return 0; });
        activity.findViewById(R.id.invoice_preview_sms).performClick();
        View state = activity.findViewById(R.id.invoice_preview_state);
        await(() -> shows(state, cancelledText));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void sellerDetailsChangedElsewhereRedrawThePreview() throws Exception {
        long saleId = sale(customer("Invoice seller"), System.currentTimeMillis(), null, null,
                1, 10_000);
        ActivityController<InvoiceShareActivity> controller = start(saleId);
        Activity activity = controller.get();
        await(() -> activity.findViewById(R.id.invoice_preview_share).isEnabled()
                && firstPage(activity) != null);
        Bitmap before = firstPage(activity);

        // Seller name and phone are saved outside the screen; pausing and resuming is what makes
        // the preview pick them up.
        new BusinessSettingsStore(activity).save("Renamed shop", "09121112233");
        controller.pause().resume();
        // The redrawn first page must differ pixel by pixel from the capture taken before the
        // change.
        await(() -> {
            Bitmap now = firstPage(activity);
            return now != null && !before.sameAs(now);
        });
    }

    /** What the preview's first page shows, once it is laid out. */
    private static Bitmap firstPage(Activity activity) {
        // The page is found by its tag inside the preview container.
        View page = activity.findViewById(R.id.invoice_preview_page)
                .findViewWithTag("invoice-document-page-0");
        // Returns null until the page has been laid out, since a bitmap cannot be created at zero
        // width.
        if (page == null || page.getWidth() == 0) return null;
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        return drawn;
    }
}
