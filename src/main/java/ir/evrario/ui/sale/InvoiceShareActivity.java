/*
 * Shows a preview of one sale's invoice and lets the user pick image or PDF output, show or hide
 * an account balance, move between pages, share, save to a chosen document, or send an SMS. The
 * work is done by InvoiceShareModel, a ViewModel. The activity listens to it from onStart to
 * onStop and redraws the whole screen in show() on each state change. A save first opens the
 * system document picker; the returned Uri waits in pendingDestination until show() sees a ready
 * document and idle output, and only then goes to the model. Feedback, scroll offset, pending
 * destination, format and balance choice are kept in the saved instance state so they survive
 * recreation.
 */
package ir.evrario.ui.sale;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.text.SpannableString;
import android.text.TextDirectionHeuristics;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.util.PersianDigits;

import java.util.ArrayList;

public final class InvoiceShareActivity extends DesignSystemActivity {
    private InvoiceShareModel model;
    private long saleId;
    /**
     * Page the preview was last scrolled to; -1 means none yet, so the first ready document always
     * scrolls to its current page.
     */
    private int displayedPage = -1;
    /**
     * Vertical scroll offset restored from saved state; applied once on the next ready document,
     * then reset to -1.
     */
    private int restoredScroll = -1;
    /**
     * String resource id shown in the status line, or 0 for no message.
     */
    private int feedback;
    /**
     * Output format at the moment Save was pressed, so the pending save uses the format the user
     * saw then.
     */
    private boolean pendingSaveImages;
    /**
     * Document chosen in the picker but not yet written; cleared once it is passed to the model.
     */
    private Uri pendingDestination;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> saveDocument = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker or a result with no Uri leaves nothing pending.
                if (result.getResultCode() != RESULT_OK || result.getData() == null
                        || result.getData().getData() == null) {
                    return;
                }
                pendingDestination = result.getData().getData();
                // Redraw at once so the destination is used now if a document is ready; otherwise
                // a later show() picks it up.
                if (model != null) show(model.state());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_share_reference);
        // With no saved state, feedback starts at 0, scroll at -1 and no save is pending.
        feedback = savedInstanceState == null ? 0
                : savedInstanceState.getInt("feedback", 0);
        restoredScroll = savedInstanceState == null ? -1
                : savedInstanceState.getInt("document_scroll", -1);
        pendingSaveImages = savedInstanceState != null
                && savedInstanceState.getBoolean("save_images");
        if (savedInstanceState != null && savedInstanceState.getString("destination") != null) {
            pendingDestination = Uri.parse(savedInstanceState.getString("destination"));
        }
        InvoiceDocumentPreview preview = findViewById(R.id.invoice_preview_page);
        preview.setOptions(findViewById(R.id.invoice_preview_options));
        // Falls back to 0 when the extra is absent.
        saleId = getIntent().getLongExtra("ir.evrario.extra.SALE_ID", 0L);
        LedgerPageHeaderView header = findViewById(R.id.invoice_preview_header);
        header.setTitleAppearance(R.style.TextAppearance_InvoiceReference_Title);
        ((android.widget.TextView) header.getChildAt(1)).setMaxLines(Integer.MAX_VALUE);
        header.setOnBackClickListener(view -> finish());
        // System back also finishes, the same as the header's back button.
        BackNavigation.register(this, this::finish);
        ((LedgerActionButton) findViewById(R.id.invoice_preview_share))
                .setActionIcon(R.drawable.sale_saved_share, true);
        ((LedgerActionButton) findViewById(R.id.invoice_preview_save))
                .setActionIcon(R.drawable.sabt_ic_receive_payment, false);
        ((android.widget.TextView) findViewById(R.id.invoice_preview_save))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((LedgerActionButton) findViewById(R.id.invoice_preview_sms))
                .setActionIcon(R.drawable.invoice_message, false);
        ((android.widget.TextView) findViewById(R.id.invoice_preview_sms))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        model = new ViewModelProvider(this).get(InvoiceShareModel.class);
        // Format defaults to image when the key is missing; these are applied before the first
        // load so it uses the restored choices.
        if (savedInstanceState != null) model.restorePresentation(
                savedInstanceState.getBoolean("image_format", true),
                savedInstanceState.getBoolean("account_balance"));
        findViewById(R.id.invoice_format_image).setOnClickListener(
                view -> model.format(true));
        findViewById(R.id.invoice_format_pdf).setOnClickListener(
                view -> model.format(false));
        ((CheckBox) findViewById(R.id.invoice_show_balance)).setOnCheckedChangeListener(
                (button, checked) -> {
                    // show() calls setChecked with the model's value, which fires this listener;
                    // the comparison stops that echo from sending a second balance request.
                    if (checked != model.showBalance()) model.balance(this, saleId, checked);
                });
        findViewById(R.id.invoice_preview_sms).setOnClickListener(
                view -> model.composeSms(this, saleId));
        // Bounds are not checked here; show() disables Previous on the first page and Next on the
        // last.
        findViewById(R.id.invoice_preview_previous)
                .setOnClickListener(view -> model.page(model.state().page - 1));
        findViewById(R.id.invoice_preview_next)
                .setOnClickListener(view -> model.page(model.state().page + 1));
        // A null destination asks the model to share rather than save.
        findViewById(R.id.invoice_preview_share)
                .setOnClickListener(view -> model.output(this, saleId, null));
        findViewById(R.id.invoice_preview_save).setOnClickListener(view -> {
            // Save does nothing until a generated file exists.
            if (model.state().file == null) return;
            pendingSaveImages = model.images();
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType(model.saveType())
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, model.saveName());
            try {
                saveDocument.launch(intent);
            } catch (ActivityNotFoundException ignored) {
                toast(R.string.invoice_preview_save_failed);
            }
        });
        // First load passes false; the retry action in the error state passes true.
        model.load(this, saleId, false);
    }

    /**
     * Rebuilds every control from the state and the model, then handles at most one pending
     * one-shot event from the model.
     */
    private void show(InvoiceShareModel.State state) {
        LedgerStateView stateView = findViewById(R.id.invoice_preview_state);
        InvoiceDocumentPreview preview = findViewById(R.id.invoice_preview_page);
        // A document counts as ready only when loading is done and both the file and the
        // first-page bitmap exist.
        boolean hasDocument = !state.loading && state.file != null && state.bitmap != null;
        if (hasDocument) {
            // The bitmap is passed only when the current page is 0; other pages are shown from the
            // file.
            preview.showDocument(state.file, state.page == 0 ? state.bitmap : null, state.pages);
            // A restored offset wins over page scrolling; displayedPage is set too so a later
            // redraw does not jump back to the page top. The scroll is posted so it runs after
            // layout.
            if (restoredScroll >= 0) {
                int scroll = restoredScroll;
                restoredScroll = -1;
                displayedPage = state.page;
                preview.post(() -> preview.scrollTo(0, scroll));
            } else if (displayedPage != state.page) {
                displayedPage = state.page;
                preview.scrollToPage(state.page);
            }
        } else if (!state.loading) {
            // When loading has finished without a document, the preview is cleared.
            preview.showDocument(null, null, 0);
        }
        for (int id : new int[]{R.id.invoice_format_image, R.id.invoice_format_pdf,
                R.id.invoice_preview_sms}) {
            findViewById(id).setEnabled(hasDocument && !model.isOutputBusy());
        }
        for (int id : new int[]{R.id.invoice_format_image, R.id.invoice_format_pdf}) {
            android.widget.TextView option = findViewById(id);
            // The image option is selected when images() is true and the PDF option when it is
            // false, so exactly one is selected.
            boolean selected = (id == R.id.invoice_format_image) == model.images();
            option.setSelected(selected);
            option.setBackgroundResource(selected
                    ? R.drawable.fidelity_format_selected
                    : android.R.color.transparent);
            option.setTextColor(getColor(selected
                    ? R.color.ds_color_text_primary
                    : R.color.ds_color_text_secondary));
        }
        ((android.widget.TextView) findViewById(R.id.invoice_preview_share))
                .setText(model.images() ? R.string.flow_share_image : R.string.invoice_preview_share);
        ((android.widget.TextView) findViewById(R.id.invoice_preview_save))
                .setText(model.images() && state.pages > 1
                        ? R.string.flow_save_images : R.string.invoice_preview_save);
        findViewById(R.id.invoice_preview_sms).setVisibility(
                model.images() ? View.VISIBLE : View.GONE);
        CheckBox balance = findViewById(R.id.invoice_show_balance);
        balance.setVisibility(hasDocument && model.hasBalance() ? View.VISIBLE : View.GONE);
        findViewById(R.id.invoice_balance_card).setVisibility(balance.getVisibility());
        balance.setEnabled(hasDocument && !model.isOutputBusy());
        balance.setChecked(model.showBalance());
        findViewById(R.id.invoice_images_hint).setVisibility(
                hasDocument && model.images() && state.pages > 1
                        ? View.VISIBLE : View.GONE);
        findViewById(R.id.invoice_preview_share).setEnabled(hasDocument && !model.isOutputBusy());
        findViewById(R.id.invoice_preview_save).setEnabled(hasDocument && !model.isOutputBusy());
        findViewById(R.id.invoice_preview_share).setAlpha(hasDocument && !model.isOutputBusy()
                ? 1f : 0.4f);
        findViewById(R.id.invoice_preview_save).setAlpha(hasDocument && !model.isOutputBusy()
                ? 1f : 0.4f);
        // The pagination row stays hidden; the page label below is still updated for
        // accessibility.
        findViewById(R.id.invoice_preview_pagination).setVisibility(View.GONE);
        if (state.loading) {
            stateView.showLoading();
        } else if (hasDocument) {
            stateView.hide();
            // Pages are 0-based in state and 1-based on screen: page 0 of 3 reads as 1 of 3.
            String page = getString(R.string.invoice_preview_page,
                    PersianDigits.localize(Integer.toString(state.page + 1)),
                    PersianDigits.localize(Integer.toString(state.pages)));
            ((android.widget.TextView) findViewById(R.id.invoice_preview_page_number)).setText(page);
            preview.setContentDescription(page);
            String title = getString(R.string.invoice_preview_title);
            // The invoice number is wrapped as left-to-right so its digits keep their order inside
            // right-to-left text.
            String number = getString(R.string.invoice_reference_title,
                    BidiFormatter.getInstance(true).unicodeWrap(
                            PersianDigits.localize(state.number), TextDirectionHeuristics.LTR));
            // PDF output, or images spanning more than one page, add item and page counts to the
            // subtitle.
            if (state.pages > 1 || !model.images()) number = getString(
                    R.string.invoice_output_metadata, number,
                    PersianDigits.localize(Integer.toString(model.itemCount())),
                    PersianDigits.localize(Integer.toString(state.pages)));
            // A single-page image shows only the title, with no subtitle.
            if (model.images() && state.pages == 1) number = "";
            // The subtitle spans start at title.length() + 1, just after the newline, so only the
            // second line is resized, restyled and recoloured.
            SpannableString headline = new SpannableString(title
                    + (number.isEmpty() ? "" : "\n" + number));
            if (!number.isEmpty()) {
                headline.setSpan(new RelativeSizeSpan(0.6f), title.length() + 1,
                        headline.length(), 0);
                headline.setSpan(SourceSaleStyle.span(this, 400),
                        title.length() + 1, headline.length(), 0);
            }
            if (!number.isEmpty()) headline.setSpan(new ForegroundColorSpan(
                    getColor(R.color.ds_color_text_secondary)), title.length() + 1,
                    headline.length(), 0);
            ((LedgerPageHeaderView) findViewById(R.id.invoice_preview_header))
                    .setTitle(headline);
            findViewById(R.id.invoice_preview_previous).setEnabled(state.page > 0);
            findViewById(R.id.invoice_preview_next).setEnabled(state.page + 1 < state.pages);
        } else {
            // The error text depends on whether loading was cancelled; Retry reloads with the flag
            // set to true.
            stateView.showError(getString(state.cancelled
                            ? R.string.invoice_preview_cancelled
                            : R.string.invoice_preview_failed),
                    null, view -> model.load(this, saleId, true));
        }
        // A pending save runs only when the document is ready and no output is running. It is
        // cleared before the call so a redraw during output does not start it again.
        if (hasDocument && !model.isOutputBusy() && pendingDestination != null) {
            Uri destination = pendingDestination;
            pendingDestination = null;
            model.output(this, saleId, destination, pendingSaveImages);
        }
        SourceSaleStyle.apply(findViewById(android.R.id.content));
        SourceSaleStyle.weight((android.widget.TextView)
                ((LedgerPageHeaderView) findViewById(R.id.invoice_preview_header)).getChildAt(1),
                800);
        for (int id : new int[]{R.id.invoice_preview_share, R.id.invoice_preview_save,
                R.id.invoice_preview_sms}) {
            SourceSaleStyle.weight(findViewById(id),
                    700);
        }
        SourceSaleStyle.weight(balance, 600);
        SourceSaleStyle.weight(findViewById(R.id.invoice_format_image),
                model.images() ? 700 : 600);
        SourceSaleStyle.weight(findViewById(R.id.invoice_format_pdf),
                model.images() ? 600 : 700);
        // Each event is taken once from the model. Case 1 opens the share chooser, 5 opens an SMS
        // composer, and the other cases set feedback, some of them with a toast as well.
        switch (model.consumeEvent()) {
            case 1: {
                feedback = 0;
                ArrayList<Uri> documents = model.sharedPages();
                // More than one page goes out as ACTION_SEND_MULTIPLE with a list of streams; a
                // single page uses ACTION_SEND with the model's share Uri.
                Intent intent = new Intent(documents.size() > 1
                        ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                        .setType(model.outgoingType())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (documents.size() > 1) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, documents);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, model.shareUri());
                }
                // Every page Uri is also placed in the ClipData, so the read-permission flag
                // covers all of them for the receiving app.
                ClipData data = ClipData.newUri(getContentResolver(), "invoice", documents.get(0));
                for (int i = 1; i < documents.size(); i++) {
                    data.addItem(new ClipData.Item(documents.get(i)));
                }
                intent.setClipData(data);
                try {
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.invoice_share_title)));
                } catch (ActivityNotFoundException ignored) {
                    toast(R.string.invoice_share_unavailable);
                }
                break;
            }
            case 3:
                // The assignment keeps the message in the status line after the toast is gone.
                toast(feedback = R.string.invoice_generation_error);
                break;
            case 2:
                toast(feedback = R.string.invoice_preview_saved);
                break;
            case 4:
                toast(feedback = R.string.invoice_preview_save_failed);
                break;
            case 5: {
                // Clears any earlier message before handing off to the SMS app.
                feedback = 0;
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:"))
                        .putExtra("sms_body", model.smsBody());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    toast(R.string.invoice_share_unavailable);
                }
                break;
            }
            case 6:
                // Set without a toast; the change is shown in the status line only.
                feedback = R.string.invoice_output_changed;
                break;
        }
        android.widget.TextView status = findViewById(R.id.invoice_output_status);
        // While output is running, the busy message replaces any feedback.
        int message = model.isOutputBusy() ? R.string.invoice_output_busy : feedback;
        status.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
        if (message != 0) status.setText(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("feedback", feedback);
        // Stores the preview's current scroll so onCreate can restore it through restoredScroll.
        outState.putInt("document_scroll",
                findViewById(R.id.invoice_preview_page).getScrollY());
        // The destination is stored only when a picked document is still waiting to be written.
        outState.putBoolean("save_images", pendingSaveImages);
        outState.putBoolean("image_format", model.images());
        outState.putBoolean("account_balance", model.showBalance());
        if (pendingDestination != null) {
            outState.putString("destination", pendingDestination.toString());
        }
        super.onSaveInstanceState(outState);
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The seller data is refreshed on each resume.
        if (model != null) model.refreshSeller(this, saleId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing from onStart to onStop means show() runs only while the activity is visible.
        model.observe(this::show);
    }

    @Override
    protected void onStop() {
        model.detach();
        super.onStop();
    }
}
