/*
 * Renders an invoice as a PDF in the app's cache directory with Android's PdfDocument, laying out
 * right-to-left text through StaticLayout. generate runs PageRenderer twice over the same data.
 * The first pass records how much of each page the content fills, and the second draws again onto
 * pages cropped to those heights before the file is written. PageRenderer moves a shared vertical
 * cursor y through a fixed order: header, customer line, item table, totals, note and a closing
 * line. It starts continuation pages whenever InvoicePagePlanner reports that a block would not
 * fit above the bottom limit. Invoices with more than 12 items switch to a denser layout with row
 * numbers, at most 12 items per page and carry-forward subtotals.
 */
package ir.evrario.invoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.BidiFormatter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.evrario.R;
import ir.evrario.domain.sale.BalanceSnapshotLabels;
import ir.evrario.domain.sale.SignedBalance;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no instance state; each generate call builds fresh documents and renderers, so one
 * instance can serve repeated calls.
 */
public final class InvoicePdfGenerator {
    /**
     * 595 by 842 is the A4 page size in PDF points. The width stays fixed, while page heights can
     * shrink in the rendering pass.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    /**
     * PageRenderer declares instance fields named MARGIN, CONTENT_RIGHT and CONTENT_BOTTOM, so
     * code inside it uses those fields, not these constants.
     */
    private static final float MARGIN = 32f;
    private static final float CONTENT_RIGHT = 563f;
    private static final float CONTENT_BOTTOM = 800f;

    /**
     * Overload that always keeps the account balance rows and so always produces the -account.pdf
     * file.
     */
    @NonNull
    public File generate(@NonNull Context context, @NonNull InvoiceData data) throws IOException {
        return generate(context, data, true);
    }

    @NonNull
    public File generate(
            @NonNull Context context,
            @NonNull InvoiceData fullData,
            boolean includeAccountBalance
    ) throws IOException {
        // Without the account balance, every field is copied into a new InvoiceData except the two
        // argument slots between settled and note, which get null; the caller's object is not
        // modified.
        InvoiceData data = includeAccountBalance
                ? fullData
                : new InvoiceData(fullData.saleId, fullData.invoiceNumber, fullData.saleDate,
                fullData.customerName, fullData.sellerName, fullData.sellerPhone, fullData.items,
                fullData.totalAmountRial, fullData.paidAmountRial, fullData.remainingAmountRial,
                fullData.settled, null, null, fullData.note, fullData.sellerAddress,
                fullData.invoiceDiscountRial);
        // Output goes under cache/invoices; a missing directory that mkdirs cannot create aborts
        // before any rendering.
        File directory = new File(context.getCacheDir(), "invoices");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create invoice cache directory.");
        }
        // String.replace swaps every ".pdf" in the generated name, so the two variants of one
        // invoice get distinct files: a name ending in .pdf becomes ...-account.pdf or
        // ...-invoice.pdf.
        String suffix = includeAccountBalance ? "-account.pdf" : "-invoice.pdf";
        File output = new File(directory, InvoiceFileNames.create(data.invoiceNumber, data.saleId)
                .replace(".pdf", suffix));
        PdfDocument document = new PdfDocument();
        try {
            Typeface regular = loadTypeface(context);
            Typeface bold = SourceSaleStyle.face(context, 700);
            // Measuring pass: draws everything onto full-height pages only to collect one used
            // height per finished page, then discards this document.
            PageRenderer measuring = new PageRenderer(context, document, regular, bold);
            measuring.render(data);
            List<Integer> pageHeights = new ArrayList<>(measuring.measuredHeights);
            document.close();

            // Rendering pass: page breaks depend on CONTENT_BOTTOM, which comes from the full
            // paper height and not from the planned heights, so breaks fall at the same points and
            // page N gets the Nth measured height.
            document = new PdfDocument();
            PageRenderer rendering = new PageRenderer(context, document, regular, bold);
            rendering.plannedHeights = pageHeights;
            rendering.render(data);
            // Opened with append false, so an earlier file with the same name is overwritten.
            try (FileOutputStream stream = new FileOutputStream(output, false)) {
                document.writeTo(stream);
            }
        } catch (Throwable error) {
            document.close();
            if (output.exists()) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
            throw error;
        }
        document.close();
        return output;
    }

    @NonNull
    private Typeface loadTypeface(@NonNull Context context) {
        return SourceSaleStyle.face(context, 400);
    }

    /**
     * Single-use renderer: render mutates its layout fields, and its page counter, row number and
     * printed total only grow, so each pass needs a new instance.
     */
    private static final class PageRenderer {
        private final Context context;
        private final PdfDocument document;
        private final Typeface regularTypeface;
        private final Typeface boldTypeface;
        /**
         * Height of every page while measuring, and the basis for all page-break decisions in both
         * passes.
         */
        private final int paperHeight;

        PageRenderer(@NonNull Context context, @NonNull PdfDocument document,
                     @NonNull Typeface regularTypeface, @NonNull Typeface boldTypeface) {
            this(context, document, regularTypeface, boldTypeface, PAGE_HEIGHT);
        }

        PageRenderer(@NonNull Context context, @NonNull PdfDocument document,
                     @NonNull Typeface regularTypeface, @NonNull Typeface boldTypeface, int paperHeight) {
            this.context = context;
            this.document = document;
            this.regularTypeface = regularTypeface;
            this.boldTypeface = boldTypeface;
            this.paperHeight = paperHeight;
            // With the default 842, the bottom limit is 800, leaving 42 below the last block.
            CONTENT_BOTTOM = paperHeight - 42f;
            // linePaint is shared by every divider and table rule. Its default is light grey, and
            // header code briefly switches it to near-black.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(0.8f);
            linePaint.setColor(Color.rgb(238, 240, 242));
            fillPaint.setStyle(Paint.Style.FILL);
        }

        private PdfDocument.Page page;
        private Canvas canvas;
        /**
         * Vertical cursor in page coordinates; each draw method places its block at y and then
         * advances it.
         */
        private float y;
        private int pageNumber;
        private InvoiceData data;
        /**
         * Normal-layout geometry, which render overwrites for dense invoices. CONTENT_RIGHT is
         * computed from MARGIN at construction, mirroring the left margin: 595 - 31.32 = 563.68.
         */
        private float MARGIN = 31.31579f;
        private float CONTENT_RIGHT = PAGE_WIDTH - MARGIN;
        private float COLUMN_GAP = 10.438597f;
        private boolean dense;
        private float TABLE_HEADER_HEIGHT = 38f;
        private float ROW_PADDING = 6f;
        private float MIN_ROW_HEIGHT = 40f;
        private final float CONTENT_BOTTOM;
        /**
         * The numeric columns sit left to right from MARGIN: amount, unit price, quantity. The
         * description takes the rest up to CONTENT_RIGHT; normally 31.32 + 132.22 + 121.78 + 66.11
         * puts it at about 351.43, leaving about 212.25 of width.
         */
        private float QUANTITY_COLUMN_WIDTH = 66.111115f;
        private float UNIT_PRICE_COLUMN_WIDTH = 121.78362f;
        private float TOTAL_COLUMN_WIDTH = 132.22223f;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One entry per finished page, filled in both passes but read only after the measuring
         * pass.
         */
        private final List<Integer> measuredHeights = new ArrayList<>();
        /**
         * Null while measuring, so pages use paperHeight; while rendering it supplies each page's
         * height by page number.
         */
        private List<Integer> plannedHeights;
        /**
         * Sum of amountRial over items whose first row has been drawn; it feeds the carry-forward
         * lines and the subtotal.
         */
        private BigInteger printedItemTotal = BigInteger.ZERO;
        /**
         * Running item number across all pages, starting at 1, shown in the dense layout's #
         * column.
         */
        private int rowNumber;
        /**
         * Items begun on the current page; startPage resets it, and the dense layout caps it at
         * 12.
         */
        private int itemsOnPage;

        /**
         * Draws the whole invoice in a fixed order and finishes the last page. drawTotals relies
         * on printedItemTotal, which drawItems has already filled.
         */
        void render(InvoiceData invoiceData) {
            data = invoiceData;
            // Dense mode is chosen once per render: 13 or more items switch to smaller headers,
            // rows, margins and columns, while 12 or fewer keep the normal geometry.
            dense = invoiceData.items.size() > 12;
            if (dense) {
                TABLE_HEADER_HEIGHT = 30f;
                ROW_PADDING = 6f;
                MIN_ROW_HEIGHT = 32f;
                // Dense geometry: CONTENT_RIGHT becomes 595 - 24.36 = 570.64 and the description
                // starts at about 288.80. After the 31.32 held back for the row-number column, it
                // is about 250.53 wide.
                MARGIN = 24.356726f;
                CONTENT_RIGHT = PAGE_WIDTH - MARGIN;
                COLUMN_GAP = 6.9590645f;
                QUANTITY_COLUMN_WIDTH = 45.233917f;
                UNIT_PRICE_COLUMN_WIDTH = 104.38596f;
                TOTAL_COLUMN_WIDTH = 114.82456f;
            }
            startPage();
            drawMainHeader();
            drawCustomerSection();
            drawItems();
            drawTotals();
            drawNote();
            // The closing line is added only when more than 32 remain above the bottom limit; it
            // never starts a page of its own.
            if (y + 32f < CONTENT_BOTTOM) {
                y += 12f;
                StaticLayout thanks = layout(context.getString(R.string.fidelity_pdf_thanks),
                        textPaint(19f, Color.rgb(91, 97, 110), false), (int) (CONTENT_RIGHT - MARGIN),
                        Layout.Alignment.ALIGN_CENTER, true);
                drawLayout(thanks, MARGIN, y);
                y += thanks.getHeight();
            }
            finishPage();
        }

        /**
         * Pages are numbered from 1. Indexing plannedHeights with pageNumber - 1 assumes both
         * passes produce the same page count.
         */
        private void startPage() {
            pageNumber++;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH,
                    plannedHeights == null ? paperHeight : plannedHeights.get(pageNumber - 1),
                    pageNumber
            ).create();
            page = document.startPage(pageInfo);
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            // The starting y equals the bottom padding added in finishPage: 20 × 595 / 342 ≈ 34.80
            // normally, or 16 × 595 / 342 ≈ 27.84 when dense.
            y = dense ? 27.836258f : 34.795322f;
            itemsOnPage = 0;
        }

        private void finishPage() {
            // Used height is the cursor plus bottom padding, rounded up and kept between 100 and
            // paperHeight. A normal page ending at y = 500 records ceil(534.80) = 535.
            measuredHeights.add(Math.min(paperHeight,
                    Math.max(100, (int) Math.ceil(y + (dense ? 16f : 20f) * PAGE_WIDTH / 342f))));
            document.finishPage(page);
            // Clearing these means no drawing call can reach a finished page before the next
            // startPage.
            page = null;
            canvas = null;
        }

        /**
         * Ends the current page and begins the next with a title band. Only item rows pass true:
         * in dense mode that prints the carry-forward total at the bottom of the old page, and in
         * normal mode it redraws the column headers; dense continuation pages get no column
         * headers.
         */
        private void startContinuationPage(boolean repeatTableHeader) {
            if (dense && repeatTableHeader) {
                drawCarryForward();
            }
            finishPage();
            startPage();

            TextPaint title = textPaint(15f, Color.rgb(17, 19, 24), true);
            final String titleText;
            // A dense title repeats the invoice reference plus a continuation word, and its side
            // text shows the carried-over item total. Normal pages show the generic title and the
            // raw invoice number.
            if (dense) {
                titleText =
                        context.getString(R.string.invoice_reference_title, displayInvoiceNumber())
                                + " · " + "ادامه";
            } else {
                titleText = context.getString(R.string.invoice_pdf_title);
            }
            // The title is a 230-wide block against CONTENT_RIGHT; the side text starts at MARGIN,
            // 4 lower.
            StaticLayout titleLayout = layout(titleText, title, 230, Layout.Alignment.ALIGN_NORMAL, true);
            drawLayout(titleLayout, CONTENT_RIGHT - 230f, y);

            TextPaint reference = textPaint(dense ? 17f : 10f, Color.rgb(88, 97, 109), false);
            String referenceText = dense ? context.getString(R.string.flow_carry_from, formattedPrintedItems())
                    : context.getString(R.string.sale_invoice_label) + ": " + data.invoiceNumber;
            StaticLayout referenceLayout =
                    layout(referenceText, reference, 250, Layout.Alignment.ALIGN_NORMAL, true);
            drawLayout(referenceLayout, MARGIN, y + 4f);
            y += Math.max(titleLayout.getHeight(), referenceLayout.getHeight()) + 14f;
            drawDivider();
            y += 12f;
            if (repeatTableHeader && !dense) {
                drawTableHeader();
            }
        }

        /**
         * Dense: seller name and contact stack in a 320-wide block on the right, with reference
         * and date in a 190-wide block on the left. Normal: centered seller name and contact, a
         * dark rule, then a row with the reference on the right and the date on the left.
         */
        private void drawMainHeader() {
            if (dense) {
                // A missing seller name falls back to the generic invoice title string.
                StaticLayout right = layout(data.sellerName == null ? context.getString(R.string.invoice_pdf_title) : data.sellerName, textPaint(22f, Color.rgb(17, 19, 24), true), 320, Layout.Alignment.ALIGN_NORMAL, true);
                drawLayout(right, CONTENT_RIGHT - 320f, y);
                StaticLayout contact = layout(sellerContact(), textPaint(17f, Color.rgb(91, 97, 110), false), 320, Layout.Alignment.ALIGN_NORMAL, true);
                drawLayout(contact, CONTENT_RIGHT - 320f, y + right.getHeight() + 4f);
                StaticLayout left = layout(
                        context.getString(R.string.invoice_reference_title, displayInvoiceNumber()) + "\n" + invoiceDate(),
                        textPaint(17f, Color.rgb(17, 19, 24), false), 190,
                        Layout.Alignment.ALIGN_OPPOSITE, true);
                drawLayout(left, MARGIN, y);
                y += Math.max(right.getHeight() + contact.getHeight() + 4f, left.getHeight()) + 10f;
                // The header rule is drawn near-black, then linePaint goes back to the light grey
                // every later rule expects.
                linePaint.setColor(Color.rgb(17, 19, 24));
                drawDivider();
                linePaint.setColor(Color.rgb(238, 240, 242));
                y += 12f;
                return;
            }
            final int centeredWidth = (int) (CONTENT_RIGHT - MARGIN);
            StaticLayout title = layout(
                    data.sellerName == null ? context.getString(R.string.invoice_pdf_title) : data.sellerName,
                    textPaint(30f, Color.rgb(17, 19, 24), true),
                    centeredWidth, Layout.Alignment.ALIGN_CENTER, true);
            drawLayout(title, MARGIN, y);
            y += title.getHeight() + 6f;
            // The contact line is skipped when both address and phone are absent, so no empty gap
            // appears.
            if (!sellerContact().isEmpty()) {
                StaticLayout contact = layout(sellerContact(),
                        textPaint(19f, Color.rgb(91, 97, 110), false), centeredWidth,
                        Layout.Alignment.ALIGN_CENTER, true);
                drawLayout(contact, MARGIN, y);
                y += contact.getHeight() + 6f;
            }
            y += 8f;
            linePaint.setColor(Color.rgb(17, 19, 24));
            drawDivider();
            linePaint.setColor(Color.rgb(238, 240, 242));
            y += 12f;

            // The reference, 300 wide at the right edge, and the date, 190 wide at the left, start
            // at the same y; the cursor moves below the taller one.
            StaticLayout invoice = layout(
                    context.getString(R.string.invoice_reference_title, displayInvoiceNumber()),
                    textPaint(21f, Color.rgb(17, 19, 24), true),
                    300, Layout.Alignment.ALIGN_NORMAL, true);
            StaticLayout date = layout(invoiceDate(), textPaint(21f, Color.rgb(17, 19, 24), false),
                    190, Layout.Alignment.ALIGN_OPPOSITE, true);
            drawLayout(invoice, CONTENT_RIGHT - 300f, y);
            drawLayout(date, MARGIN, y);
            y += Math.max(invoice.getHeight(), date.getHeight()) + 12f;
        }

        private void drawCustomerSection() {
            // Spans the full content width and may wrap; the cursor moves past however many lines
            // it takes.
            StaticLayout customer = layout(
                    context.getString(R.string.fidelity_pdf_buyer) + ": " + data.customerName,
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), true),
                    (int) (CONTENT_RIGHT - MARGIN), Layout.Alignment.ALIGN_NORMAL, true);
            drawLayout(customer, MARGIN, y);
            y += customer.getHeight() + 14f;
        }

        private void drawItems() {
            drawTableHeader();
            // rowNumber is incremented before drawItem, so the first item is numbered 1.
            for (InvoiceData.Item item : data.items) {
                rowNumber++;
                drawItem(item);
            }
            drawDivider();
            y += 14f;
        }

        private void drawTableHeader() {
            // Passing false stops startContinuationPage from drawing a header itself, since this
            // method draws it right after.
            if (InvoicePagePlanner.needsNewPage(y, TABLE_HEADER_HEIGHT, CONTENT_BOTTOM)) {
                startContinuationPage(false);
            }
            drawTableBorders(y, TABLE_HEADER_HEIGHT);
            // Column x positions run left to right: amount at MARGIN, then unit price, quantity
            // and description. In right-to-left reading, the description comes first.
            float amount = MARGIN;
            float unitPrice = amount + TOTAL_COLUMN_WIDTH;
            float quantity = unitPrice + UNIT_PRICE_COLUMN_WIDTH;
            float description = quantity + QUANTITY_COLUMN_WIDTH;
            drawCellText("مبلغ", amount, y, TOTAL_COLUMN_WIDTH, TABLE_HEADER_HEIGHT, true, true);
            drawCellText("فی", unitPrice, y, UNIT_PRICE_COLUMN_WIDTH, TABLE_HEADER_HEIGHT, true, true);
            drawCellText(context.getString(R.string.invoice_pdf_quantity), quantity, y,
                    QUANTITY_COLUMN_WIDTH, TABLE_HEADER_HEIGHT, true, true);
            TextPaint headerPaint = textPaint(dense ? 17f : 19f, Color.rgb(91, 97, 110), false);
            // In dense mode, 31.32 is held back at the right for the # header drawn below.
            float descriptionWidth = CONTENT_RIGHT - description - (dense ? 31.31579f : 0f);
            StaticLayout headerDescription =
                    layout(context.getString(R.string.invoice_pdf_description), headerPaint,
                            (int) descriptionWidth, Layout.Alignment.ALIGN_NORMAL, true);
            drawLayout(headerDescription, description,
                    y + (TABLE_HEADER_HEIGHT - headerDescription.getHeight()) / 2f);
            if (dense) {
                StaticLayout rowHeader = layout("#", textPaint(17f, Color.rgb(91, 97, 110), false),
                        24, Layout.Alignment.ALIGN_NORMAL, true);
                drawLayout(rowHeader, CONTENT_RIGHT - 24f,
                        y + (TABLE_HEADER_HEIGHT - rowHeader.getHeight()) / 2f);
            }
            y += TABLE_HEADER_HEIGHT;
        }

        /**
         * Draws one item as one or more rows. The description is laid out once, then cut into line
         * ranges that fit above itemBottom, each on its own page; quantity, prices and the dense
         * row number appear only with the first range.
         */
        private void drawItem(InvoiceData.Item item) {
            // Dense pages hold at most 12 items; the 13th starts a new page after a carry-forward
            // line.
            if (dense && itemsOnPage >= 12) {
                startContinuationPage(true);
            }
            float total = MARGIN;
            float unit = total + TOTAL_COLUMN_WIDTH;
            float quantity = unit + UNIT_PRICE_COLUMN_WIDTH;
            float description = quantity + QUANTITY_COLUMN_WIDTH;
            int descriptionWidth = (int) (CONTENT_RIGHT - description - (dense ? 31.31579f : 0f));
            StaticLayout descLayout = layout(item.description,
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), false),
                    descriptionWidth, Layout.Alignment.ALIGN_NORMAL, true);
            StaticLayout qtyLayout = layout(toPersianDigits(item.quantity),
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), false),
                    (int) (QUANTITY_COLUMN_WIDTH - COLUMN_GAP), Layout.Alignment.ALIGN_NORMAL, true);
            // The " ریال" suffix from formatRial is removed, so price cells show only the number.
            StaticLayout unitLayout = layout(
                    MoneyUtils.formatRial(item.unitPriceRial)
                            .replace(" ریال", ""),
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), false),
                    (int) (UNIT_PRICE_COLUMN_WIDTH - COLUMN_GAP), Layout.Alignment.ALIGN_NORMAL, true);
            StaticLayout totalLayout = layout(
                    MoneyUtils.formatRial(item.amountRial)
                            .replace(" ریال", ""),
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), false),
                    (int) (TOTAL_COLUMN_WIDTH - COLUMN_GAP), Layout.Alignment.ALIGN_NORMAL, true);

            int descriptionLine = 0;
            boolean firstSegment = true;
            // Dense rows stop 32 above the bottom limit, leaving that space for the carry-forward
            // block that startContinuationPage adds.
            float itemBottom = dense ? CONTENT_BOTTOM - 32f : CONTENT_BOTTOM;
            while (descriptionLine < descLayout.getLineCount()) {
                if (InvoicePagePlanner.needsNewPage(y, MIN_ROW_HEIGHT, itemBottom)) {
                    startContinuationPage(true);
                }
                float availableHeight = itemBottom - y - ROW_PADDING * 2f;
                // nextLine is the exclusive end of the lines that fit. If it equals
                // descriptionLine, not even one line fits, so the loop retries on a new page.
                int nextLine = findLastFittingLine(descLayout, descriptionLine, availableHeight);
                if (nextLine == descriptionLine) {
                    startContinuationPage(true);
                    continue;
                }
                float sliceHeight =
                        descLayout.getLineTop(nextLine) - descLayout.getLineTop(descriptionLine);
                // A slice plus padding, at least MIN_ROW_HEIGHT; in the normal layout, a 50-tall
                // slice gives max(40, 62) = 62.
                float rowHeight = Math.max(MIN_ROW_HEIGHT, sliceHeight + ROW_PADDING * 2f);
                if (firstSegment) {
                    // The first row must also fit the tallest numeric cell, since those cells are
                    // drawn only there.
                    rowHeight = Math.max(
                            rowHeight,
                            Math.max(Math.max(qtyLayout.getHeight(), unitLayout.getHeight()),
                                    totalLayout.getHeight()) + ROW_PADDING * 2f);
                }
                // If the enlarged row no longer fits, the slice is recomputed on a new page.
                if (InvoicePagePlanner.needsNewPage(y, rowHeight, itemBottom)) {
                    startContinuationPage(true);
                    continue;
                }
                drawLayoutSlice(descLayout, descriptionLine, nextLine,
                        description, y + ROW_PADDING, descriptionWidth, sliceHeight);
                if (firstSegment) {
                    if (dense) {
                        StaticLayout rowNumberLayout = layout(toPersianDigits(rowNumber),
                                textPaint(17f, Color.rgb(17, 19, 24), false),
                                24, Layout.Alignment.ALIGN_NORMAL, true);
                        drawLayout(rowNumberLayout, CONTENT_RIGHT - 24f, y + ROW_PADDING);
                    }
                    // The page count and the printed total change once per item, on the page that
                    // shows its first row.
                    itemsOnPage++;
                    printedItemTotal = printedItemTotal.add(BigInteger.valueOf(item.amountRial));
                    drawLayout(totalLayout, MARGIN, y + ROW_PADDING);
                    drawLayout(unitLayout, total + TOTAL_COLUMN_WIDTH, y + ROW_PADDING);
                    drawLayout(qtyLayout, total + TOTAL_COLUMN_WIDTH + UNIT_PRICE_COLUMN_WIDTH, y + ROW_PADDING);
                }
                y += rowHeight;
                descriptionLine = nextLine;
                firstSegment = false;
                // Remaining description lines go to the next page, which repeats the header or
                // carry-forward through startContinuationPage(true).
                if (descriptionLine < descLayout.getLineCount()) {
                    startContinuationPage(true);
                }
            }
        }

        /**
         * Long date format using Jalali month names read from resources.
         */
        private String invoiceDate() {
            return JalaliDateUtils.formatLong(
                    data.saleDate,
                    context.getResources().getStringArray(R.array.jalali_month_names)
            );
        }

        @NonNull
        private String sellerContact() {
            // Joins address and phone with a middle dot only when both exist, and returns empty
            // when both are missing. The phone is wrapped as a left-to-right run so its digits
            // keep their order inside right-to-left text.
            String address = data.sellerAddress == null ? "" : data.sellerAddress;
            String phone = data.sellerPhone == null ? "" : BidiFormatter.getInstance(true)
                    .unicodeWrap(PersianDigits.localize(data.sellerPhone), TextDirectionHeuristics.LTR);
            return address
                    + (address.isEmpty() || phone.isEmpty() ? "" : " · ")
                    + phone;
        }

        @NonNull
        private String displayInvoiceNumber() {
            // Wrapped as a left-to-right run so a mixed invoice number keeps its order in
            // right-to-left lines.
            return BidiFormatter.getInstance(true).unicodeWrap(
                    PersianDigits.localize(data.invoiceNumber), TextDirectionHeuristics.LTR);
        }

        @NonNull
        private String formattedPrintedItems() {
            // Locale.US fixes comma grouping regardless of the device locale: 1250000 becomes
            // "1,250,000" before PersianDigits.localize.
            return PersianDigits.localize(
                    String.format(Locale.US, "%,d", printedItemTotal));
        }

        /**
         * Only dense pages call this, just before they finish. Below a rule it prints the running
         * total of items shown so far: the label fills the area right of a 120-wide strip, and the
         * value sits in that strip at MARGIN.
         */
        private void drawCarryForward() {
            y += 6f;
            drawDivider();
            y += 6f;
            StaticLayout label = layout(context.getString(R.string.flow_carry_to),
                    textPaint(17f, Color.rgb(91, 97, 110), false), (int) (CONTENT_RIGHT - MARGIN - 120f),
                    Layout.Alignment.ALIGN_NORMAL, true);
            // Built with hasStrongBidi false, so the number is laid out left-to-right and aligned
            // to the left of its 110-wide box.
            StaticLayout value = layout(formattedPrintedItems(),
                    textPaint(17f, Color.rgb(17, 19, 24), true), 110,
                    Layout.Alignment.ALIGN_NORMAL, false);
            drawLayout(label, MARGIN + 120f, y);
            drawLayout(value, MARGIN, y);
            y += Math.max(label.getHeight(), value.getHeight());
        }

        /**
         * Subtotal and discount rows appear only when the invoice discount is positive. The
         * subtotal is printedItemTotal, the sum of drawn item amounts, not a stored field.
         */
        private void drawTotals() {
            if (data.invoiceDiscountRial > 0) {
                drawFlowTotal(context.getString(R.string.invoice_items_subtotal),
                        formattedPrintedItems() + " " + context.getString(R.string.transaction_currency_rial), false);
                drawFlowTotal(context.getString(R.string.invoice_applied_discount),
                        MoneyUtils.formatRial(data.invoiceDiscountRial), false);
            }
            // The total and remaining rows are emphasized, which gives their amount 24-size text
            // and, through textPaint, the 800-weight face.
            drawFlowTotal(context.getString(R.string.fidelity_pdf_total),
                    MoneyUtils.formatRial(data.totalAmountRial), true);
            drawFlowTotal(context.getString(R.string.fidelity_pdf_paid),
                    SourceSaleStyle.number(data.paidAmountRial), false);
            drawFlowTotal(context.getString(R.string.sale_saved_remaining_label),
                    SourceSaleStyle.number(data.remainingAmountRial), true);
            if (data.settled) {
                // A settled invoice adds its label row with an empty value.
                drawFlowTotal(context.getString(R.string.customer_settled), "", false);
            }
            // The balance block and its rule appear only when at least one balance value is
            // non-null; each row then checks its own space inside drawFlowTotal.
            if (data.previousBalanceRial != null || data.balanceAfterSaleRial != null) {
                ensureSectionSpace(18f);
                y += 6f;
                drawDivider();
                y += 8f;
                if (data.previousBalanceRial != null) {
                    drawBalanceRow(data.previousBalanceRial, true);
                }
                if (data.balanceAfterSaleRial != null) {
                    drawBalanceRow(data.balanceAfterSaleRial, false);
                }
            }
            y += 12f;
        }

        /**
         * The label sits in a 230-wide block at the right edge and the value in a 260-wide block
         * at the left edge, since ALIGN_OPPOSITE in right-to-left text means left. The height is
         * measured before ensureSectionSpace, so a whole row moves to the next page instead of
         * splitting.
         */
        private void drawFlowTotal(String label, String value, boolean emphasized) {
            StaticLayout labelLayout = layout(label,
                    textPaint(dense ? 17f : 21f, Color.rgb(17, 19, 24), false),
                    230, Layout.Alignment.ALIGN_NORMAL, true);
            StaticLayout amountLayout = layout(value,
                    textPaint(emphasized ? 24f : 21f, Color.rgb(17, 19, 24), emphasized),
                    260, Layout.Alignment.ALIGN_OPPOSITE, true);
            float height = Math.max(labelLayout.getHeight(), amountLayout.getHeight()) + 8f;
            ensureSectionSpace(height);
            drawLayout(labelLayout, CONTENT_RIGHT - 230f, y);
            drawLayout(amountLayout, MARGIN, y);
            y += height;
        }

        /**
         * The label depends on both the balance state and the previous flag. A settled balance
         * shows its label with no amount; otherwise magnitudeRial is printed.
         */
        private void drawBalanceRow(long balanceRial, boolean previous) {
            SignedBalance balance = SignedBalance.from(balanceRial);
            String value = balance.state == SignedBalance.State.SETTLED
                    ? "" : SourceSaleStyle.number(balance.magnitudeRial);
            drawFlowTotal(context.getString(BalanceSnapshotLabels.labelResource(balance.state, previous)),
                    value, false);
        }

        /**
         * Skipped when there is no note. The labelled note is laid out once, 34 narrower than the
         * content, and drawn in slices, each on a light rounded background reaching 14 above and
         * below the text, continuing on pages without table headers.
         */
        private void drawNote() {
            if (data.note == null) {
                return;
            }
            TextPaint noteLabelPaint = textPaint(dense ? 17f : 19f, Color.rgb(17, 19, 24), false);
            int noteWidth = (int) (CONTENT_RIGHT - MARGIN - 34f);
            StaticLayout noteLayout = layout(context.getString(R.string.invoice_pdf_note) + ": " + data.note,
                    noteLabelPaint,
                    noteWidth, Layout.Alignment.ALIGN_NORMAL, true);
            // Needs room for one text-size line plus 16 before the box starts; otherwise a new
            // page comes first.
            ensureSectionSpace(noteLabelPaint.getTextSize() + 16f);
            y += 8f;

            int index = 0;
            while (index < noteLayout.getLineCount()) {
                // Takes as many lines as end within CONTENT_BOTTOM; if none fit, it retries on a
                // new page.
                int next = findLastFittingLine(noteLayout, index, CONTENT_BOTTOM - y);
                if (next == index) {
                    startContinuationPage(false);
                    continue;
                }
                float height = noteLayout.getLineTop(next) - noteLayout.getLineTop(index);
                fillPaint.setColor(Color.rgb(243, 244, 246));
                canvas.drawRoundRect(MARGIN, y - 14f, CONTENT_RIGHT, y + height + 14f, 10f, 10f, fillPaint);
                drawLayoutSlice(noteLayout, index, next, MARGIN + 17f, y, noteWidth, height);
                y += height + 14f;
                index = next;
                if (index < noteLayout.getLineCount()) {
                    startContinuationPage(false);
                }
            }
        }

        /**
         * Starts a plain continuation page, with no table header or carry-forward, when a block of
         * the given height would not fit.
         */
        private void ensureSectionSpace(float height) {
            if (InvoicePagePlanner.needsNewPage(y, height, CONTENT_BOTTOM)) {
                startContinuationPage(false);
            }
        }

        /**
         * Draws only the bottom rule of the given band; cells have no vertical borders.
         */
        private void drawTableBorders(float top, float height) {
            canvas.drawLine(MARGIN, top + height, CONTENT_RIGHT, top + height, linePaint);
        }

        private void drawCellText(String text, float cellLeft, float cellTop,
                                  float width, float height, boolean bold, boolean rtl) {
            // The text sits in a 1000-wide right-to-left box whose normal alignment is its right
            // edge. That edge is shifted to lie COLUMN_GAP inside the cell; for the normal amount
            // header, 31.32 + 132.22 - 10.44 = 153.10. It is then centered vertically in the band.
            StaticLayout layout = layout(text,
                    textPaint(dense ? 17f : 19f, Color.rgb(91, 97, 110), false),
                    1000, Layout.Alignment.ALIGN_NORMAL, true);
            drawLayout(layout, cellLeft + width - COLUMN_GAP - 1000f,
                    cellTop + (height - layout.getHeight()) / 2f);
        }

        private void drawDivider() {
            canvas.drawLine(MARGIN, y, CONTENT_RIGHT, y, linePaint);
        }

        @NonNull
        private TextPaint textPaint(float sizePx, int color, boolean bold) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
            paint.setColor(color);
            paint.setTextSize(sizePx);
            paint.setTypeface(bold && sizePx >= 24f ? SourceSaleStyle.face(context, 800)
                    : bold ? boldTypeface : regularTypeface);
            return paint;
        }

        @NonNull
        private StaticLayout layout(@Nullable String text, @NonNull TextPaint paint, int width,
                                    @NonNull Layout.Alignment alignment, boolean hasStrongBidi) {
            CharSequence safeText = text == null ? "" : text;
            return StaticLayout.Builder
                    .obtain(safeText, 0, safeText.length(), paint, Math.max(1, width))
                    .setAlignment(alignment).setIncludePad(false)
                    .setLineSpacing(1f, 1.12f)
                    .setTextDirection(
                            hasStrongBidi
                                    ? TextDirectionHeuristics.RTL
                                    : TextDirectionHeuristics.LTR
                    )
                    .build();
        }

        private void drawLayout(@NonNull StaticLayout layout, float left, float top) {
            // save and restore keep each translate local to one layout.
            canvas.save();
            canvas.translate(left, top);
            layout.draw(canvas);
            canvas.restore();
        }

        /**
         * Shows lines firstLine up to nextLine exclusive: the clip hides other lines, and the
         * translation moves firstLine's top to the given top.
         */
        private void drawLayoutSlice(@NonNull StaticLayout layout, int firstLine, int nextLine,
                                     float left, float top, float width, float height) {
            canvas.save();
            canvas.clipRect(left, top, left + width, top + height);
            canvas.translate(left, top - layout.getLineTop(firstLine));
            layout.draw(canvas);
            canvas.restore();
        }

        /**
         * Returns the exclusive end of the lines from firstLine whose bottoms stay within
         * available of firstLine's top. That is firstLine when none fit and the line count when
         * all fit; with bottoms 20, 42 and 64 and 50 available, it returns firstLine + 2.
         */
        private int findLastFittingLine(@NonNull StaticLayout layout, int firstLine, float available) {
            int lineTop = layout.getLineTop(firstLine);
            int line = firstLine;
            while (line < layout.getLineCount()
                    && layout.getLineBottom(line) - lineTop <= available) {
                line++;
            }
            return line;
        }

        /**
         * Shifts each decimal digit to the character at the same offset from '۰', so 25 becomes
         * ۲۵.
         */
        private String toPersianDigits(long value) {
            String source = String.valueOf(value);
            StringBuilder output = new StringBuilder(source.length());
            for (int index = 0; index < source.length(); index++) {
                char character = source.charAt(index);
                output.append((char) ('۰' + character - '0'));
            }
            return output.toString();
        }
    }
}
