/*
 * Holds the invoice preview screen's state. load reads the sale inside a database transaction on
 * one background thread, builds a PDF, renders one page to a bitmap and posts a State back to the
 * main thread, where publish stores it and passes it to the current observer. output and
 * composeSms re-read the sale and compare a content fingerprint taken at load time. A mismatch
 * sets event 6 and reloads; a cancelled or missing sale resets the state. The outputBusy and
 * loading flags block most actions while background work runs, and results posted after onCleared
 * are dropped.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.ViewModel;

import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.invoice.InvoiceContentFingerprint;
import ir.evrario.invoice.InvoiceData;
import ir.evrario.invoice.InvoiceFileProvider;
import ir.evrario.invoice.InvoiceImageExporter;
import ir.evrario.invoice.InvoicePdfGenerator;
import ir.evrario.invoice.InvoiceSmsText;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.util.JalaliDateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InvoiceShareModel extends ViewModel {
    /**
     * Receives each published State; publish calls it on whatever thread publish runs on, which is
     * the main thread for results posted from background work.
     */
    interface Observer { void accept(State state); }

    /**
     * Immutable snapshot for the screen: file and bitmap are null when nothing is rendered, page
     * is zero-based and pages is the renderer's page count.
     */
    static final class State {
        final boolean loading;
        final boolean cancelled;
        final File file;
        final Bitmap bitmap;
        final int page;
        final int pages;
        final String number;

        State(boolean loading, boolean cancelled, File file, Bitmap bitmap, int page, int pages, String number) {
            this.loading = loading;
            this.cancelled = cancelled;
            this.file = file;
            this.bitmap = bitmap;
            this.page = page;
            this.pages = pages;
            this.number = number;
        }
    }

    /**
     * A single thread runs loading, page rendering and output strictly in submission order, so two
     * jobs never run at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Observer observer;
    /**
     * Starts as loading so the screen shows progress before load has been called.
     */
    private State state = new State(true, false, null, null, 0, 0, "");
    private boolean started;
    /**
     * Once set, every result posted back from background work is discarded instead of published.
     */
    private volatile boolean cleared;
    private boolean showBalance;
    private boolean hasBalance;
    private String sellerSignature;
    /**
     * Fingerprint of the InvoiceData the current PDF was built from; requireSameContent compares
     * fresh data against it.
     */
    private String contentFingerprint;
    private int itemCount;
    private boolean outputBusy;
    /**
     * Result code of the last output or composeSms run; 0 means nothing pending, and consumeEvent
     * clears it.
     */
    private int event;
    private boolean images = true;
    private Uri shareUri;
    private ArrayList<Uri> sharedPages = new ArrayList<>();
    private String outgoingType = "application/pdf";
    private String smsBody = "";
    int itemCount() { return itemCount; }
    private static final class ChangedInvoice extends Exception {}

    /**
     * Rebuilds InvoiceData from fresh sale detail and the current business settings, so a settings
     * change also counts as a changed invoice.
     */
    private void requireSameContent(Context context, SaleDetailData detail) throws ChangedInvoice {
        BusinessSettings settings = new BusinessSettingsStore(context).load();
        InvoiceData data = detail.toInvoiceData(settings);
        if (!InvoiceContentFingerprint.of(data).equals(contentFingerprint)) throw new ChangedInvoice();
    }

    /**
     * Runs the loader inside one database transaction so the sale, customer and payment total come
     * from the same read.
     */
    static SaleDetailLoader.Result read(Context context, long saleId) {
        return AppDatabase.getInstance(context).runInTransaction(() -> loader(context).load(saleId));
    }

    /**
     * Applies saved choices only before the first load, so a restore can't overwrite choices
     * already in use.
     */
    void restorePresentation(boolean savedImages, boolean savedShowBalance) {
        if (!started) { images = savedImages; showBalance = savedShowBalance; }
    }

    boolean images() { return images; }
    boolean showBalance() { return showBalance; }
    boolean hasBalance() { return hasBalance; }

    String outgoingType() { return outgoingType; }
    /**
     * Returns a copy so callers can't change the model's list.
     */
    ArrayList<Uri> sharedPages() { return new ArrayList<>(sharedPages); }

    String smsBody() { return smsBody; }

    /**
     * Example: images on with 3 rendered pages gives a zip, with 1 page a png; images off always
     * gives a PDF.
     */
    String saveType() {
        if (!images) return "application/pdf";
        return state.pages > 1 ? "application/zip" : "image/png";
    }

    /**
     * Needs a rendered file. For example, invoice.pdf with images on and 1 page becomes
     * invoice.png; replace changes every ".pdf" in the name.
     */
    String saveName() {
        return state.file.getName().replace(".pdf", images ? (state.pages > 1 ? ".zip" : ".png") : ".pdf");
    }

    /**
     * Only republishes, because conversion to images happens later, in output.
     */
    void format(boolean asImages) {
        if (outputBusy || state.loading) return;
        images = asImages;
        publish(state);
    }

    /**
     * Regenerates the PDF because load passes the balance flag to the generator; a repeated value
     * is ignored.
     */
    void balance(Context context, long saleId, boolean visible) {
        if (outputBusy || state.loading || showBalance == visible) return;
        showBalance = visible;
        load(context, saleId, true);
    }
    boolean isOutputBusy() { return outputBusy; }

    int consumeEvent() { int result = event; event = 0; return result; }
    Uri shareUri() { return shareUri; }

    void output(Context context, long saleId, Uri destination) {
        output(context, saleId, destination, images);
    }

    /**
     * Marks busy and publishes first so the screen can disable controls, and captures the file now
     * because state may be replaced while the job waits.
     */
    void output(Context context, long saleId, Uri destination, boolean outputImages) {
        if (outputBusy || state.loading || state.file == null) return;
        outputBusy = true;
        File source = state.file;
        publish(state);
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            Uri result = null;
            ArrayList<Uri> shared = new ArrayList<>();
            String type = outputImages ? "image/png" : "application/pdf";
            int resultEvent;
            boolean cancelled = false;
            boolean reload = false;
            try {
                // The cached preview may have been deleted since rendering.
                if (!source.isFile()) throw new IOException("Preview cache is missing");
                SaleDetailLoader.Result check = read(app, saleId);
                if (!check.isSuccess() || check.data.cancelled) {
                    cancelled = true;
                    throw new IllegalStateException("Invoice unavailable");
                }
                requireSameContent(app, check.data);
                // Exporting can take time, so the sale is read and checked a second time
                // afterwards; both reads must match the fingerprint.
                List<File> pages = outputImages
                        ? InvoiceImageExporter.pages(source)
                        : Collections.singletonList(source);
                SaleDetailLoader.Result second = read(app, saleId);
                if (!second.isSuccess() || second.data.cancelled) {
                    cancelled = true; throw new IllegalStateException("Invoice unavailable");
                }
                requireSameContent(app, second.data);
                // A null destination means sharing: one URI per page, with the first kept as the
                // main share URI.
                if (destination == null) {
                    for (File page : pages) shared.add(InvoiceFileProvider.getUriForFile(app, page));
                    result = shared.get(0);
                    resultEvent = 1;
                } else {
                    // A single file is copied directly; several page images are archived into one
                    // file first.
                    File data = pages.size() == 1 ? pages.get(0) : InvoiceImageExporter.archive(source, pages);
                    try (FileInputStream input = new FileInputStream(data);
                         OutputStream output = app.getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException("Destination unavailable");
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    resultEvent = 2;
                }
            } catch (ChangedInvoice stale) {
                resultEvent = 6;
                reload = true;
            } catch (Exception ignored) {
                // Every other failure, including an unavailable or cancelled invoice, becomes 3
                // when sharing and 4 when saving.
                resultEvent = destination == null ? 3 : 4;
            }
            // Effectively final copies so the main-thread lambda can capture them.
            int finalEvent = resultEvent;
            Uri finalUri = result;
            boolean finalCancelled = cancelled;
            boolean finalReload = reload;
            main.post(() -> {
                if (cleared) return;
                outputBusy = false;
                event = finalEvent;
                shareUri = finalUri;
                sharedPages = shared;
                outgoingType = type;
                // Drops the preview when the sale was cancelled or the cache file vanished, so
                // later actions can't reuse a missing file.
                if (finalCancelled || !source.isFile()) {
                    state = new State(false, finalCancelled, null, null, 0, 0, "");
                }
                publish(state);
                // The reload starts after publishing, so the observer sees the result state before
                // the loading state.
                if (finalReload) load(app, saleId, true);
            });
        });
    }

    /**
     * Only checks that the sale still exists unchanged, because smsBody was built at load; 5 means
     * ready, 3 failure and 6 stale.
     */
    void composeSms(Context context, long saleId) {
        if (outputBusy || state.loading || state.file == null) return;
        outputBusy = true;
        publish(state);
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            int resultEvent = 3;
            boolean reset = false;
            boolean cancelled = false;
            boolean reload = false;
            try {
                SaleDetailLoader.Result check = read(app, saleId);
                if (check.isSuccess() && !check.data.cancelled) {
                    requireSameContent(app, check.data);
                    resultEvent = 5;
                } else {
                    reset = true;
                    // The cancelled flag is set only when the read succeeded; a missing sale
                    // resets without it.
                    cancelled = check.isSuccess() && check.data.cancelled;
                }
            } catch (ChangedInvoice stale) {
                resultEvent = 6;
                reload = true;
            } catch (Exception ignored) { }
            int result = resultEvent;
            boolean finalReset = reset;
            boolean finalCancelled = cancelled;
            boolean finalReload = reload;
            main.post(() -> {
                if (cleared) return;
                outputBusy = false;
                event = result;
                if (finalReset)
                    state = new State(false, finalCancelled, null, null, 0, 0, "");
                publish(state);
                if (finalReload) load(app, saleId, true);
            });
        });
    }

    /**
     * Pushes the current state at once so a new observer starts in sync.
     */
    void observe(Observer next) { observer = next; next.accept(state); }
    void detach() { observer = null; }
    State state() { return state; }

    /**
     * The first call always proceeds even though the initial state is loading; after that only a
     * refresh runs, and never while a load is in progress.
     */
    void load(Context context, long saleId, boolean refresh) {
        if (started && !refresh || state.loading && started) return;
        started = true;
        publish(new State(true, false, null, null, 0, 0, ""));
        Context app = context.getApplicationContext();
        // Captured on the calling thread so the job uses the value at call time.
        boolean balance = showBalance;
        executor.execute(() -> {
            try {
                SaleDetailLoader.Result result = read(app, saleId);
                if (!result.isSuccess()) throw new IllegalStateException("Missing invoice");
                if (result.data.cancelled) {
                    post(new State(false, true, null, null, 0, 0, "")); return;
                }
                // True when either balance amount is present.
                hasBalance = result.data.previousBalanceRial != null
                        || result.data.balanceAfterSaleRial != null;
                BusinessSettings settings = new BusinessSettingsStore(app).load();
                // Stored so refreshSeller can tell whether the seller details changed since this
                // load.
                sellerSignature = signature(settings);
                InvoiceData data = result.data.toInvoiceData(settings);
                contentFingerprint = InvoiceContentFingerprint.of(data);
                itemCount = data.items.size();
                smsBody = InvoiceSmsText.create(result.data.invoiceNumber,
                        JalaliDateUtils.format(result.data.saleDate), result.data.totalAmountRial,
                        result.data.paidAmountRial, result.data.remainingAmountRial);
                File file = new InvoicePdfGenerator().generate(app, data, balance);
                render(file, 0, result.data.invoiceNumber);
            } catch (Exception ignored) {
                // Any failure, including a missing sale, posts an empty state that is neither
                // loading nor cancelled.
                post(new State(false, false, null, null, 0, 0, ""));
            }
        });
    }

    void page(int page) {
        State current = state;
        // Out-of-range pages are ignored. The loading state keeps the current bitmap so the old
        // page stays visible while the new one renders.
        if (current.loading || current.file == null || page < 0 || page >= current.pages) return;
        publish(new State(true, false, current.file, current.bitmap, current.page, current.pages, current.number));
        executor.execute(() -> {
            // Uses the captured snapshot, not whatever state holds when the job runs.
            try { render(current.file, page, current.number); }
            catch (Exception ignored) { post(new State(false, false, null, null, 0, 0, "")); }
        });
    }

    /**
     * Renders at a fixed width of 1200 px with height from the page's aspect ratio; a 595 by 842
     * page gives 1200 × 842 / 595 = 1698.15, rounded to 1698.
     */
    private void render(File file, int page, String number) throws Exception {
        try (ParcelFileDescriptor handle = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(handle);
             PdfRenderer.Page pdfPage = renderer.openPage(page)) {
            int width = 1200;
            int height = Math.round(width * ((float) pdfPage.getHeight() / pdfPage.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Fills the bitmap with white first so areas the page doesn't paint aren't left
            // transparent.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            post(new State(false, false, file, bitmap, page, renderer.getPageCount(), number));
        }
    }

    /**
     * The NUL separators keep field boundaries distinct, so a name "ab" with phone "c" differs
     * from "a" with "bc".
     */
    private String signature(BusinessSettings settings) {
        return settings.businessName + '\0' + settings.sellerPhone + '\0'
                + settings.sellerAddress;
    }

    /**
     * Reloads only when a preview exists, nothing is busy, and the seller fields differ from those
     * used at the last load.
     */
    void refreshSeller(Context context, long saleId) {
        if (state.loading || outputBusy || state.file == null) return;
        if (signature(new BusinessSettingsStore(context).load()).equals(sellerSignature)) return;
        load(context, saleId, true);
    }

    /**
     * Backs the loader with three queries: sale with items, customer by id and linked payment
     * total.
     */
    static SaleDetailLoader loader(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        return new SaleDetailLoader(new SaleDetailLoader.DataSource() {
            @Override public SaleWithItems getSaleWithItems(long id) { return db.saleDao().getSaleWithItemsById(id); }
            @Override public CustomerEntity getCustomer(long customerId) { return db.customerDao().getById(customerId); }
            @Override public long getLinkedPaymentTotal(long saleId) { return db.paymentDao().getTotalPaymentsForSale(saleId); }
        });
    }

    /**
     * Moves a background result to the main thread and drops it if the model was cleared
     * meanwhile.
     */
    private void post(State next) { main.post(() -> { if (!cleared) publish(next); }); }

    private void publish(State next) {
        state = next;
        // Reads the observer once so a detach during the call can't cause a null call.
        Observer current = observer;
        if (current != null) current.accept(next);
    }

    /**
     * shutdown lets queued jobs finish, but the cleared flag keeps their results from being
     * published.
     */
    @Override protected void onCleared() {
        cleared = true;
        observer = null;
        executor.shutdown();
    }
}
