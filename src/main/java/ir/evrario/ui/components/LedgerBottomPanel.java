/*
 * Builds a bottom-sheet dialog in code. A full-window scrim holds a right-to-left column pinned to
 * the bottom, made of a drag handle, a header with a title and a close button, a scrolling body
 * and a footer. Subclasses fill the body and footer through the protected helpers and may call
 * fitPanelToContent or setPanelHeightFraction. Tall panels get a fixed height that a global-layout
 * listener recomputes against the space between the system bars and the keyboard; other panels
 * wrap their content. Tapping the scrim or the close button cancels the dialog.
 */
package ir.evrario.ui.components;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

public class LedgerBottomPanel extends Dialog {
    protected final LinearLayout panelHeader;
    protected final TextView panelTitle;
    protected final LinearLayout body;
    protected final LinearLayout footer;
    private final LinearLayout root;
    private int normalHeight;
    private boolean fitContent;

    /**
     * Rounds value times density, so 16 at density 2.75 gives 44 pixels.
     */
    protected int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

    public LedgerBottomPanel(Activity activity, int title, boolean tall) {
        this(activity, title, tall, 0.86f);
    }

    public LedgerBottomPanel(Activity activity, int title, boolean tall,
                             float heightRatio) {
        super(activity, R.style.Theme_Ds_SalePanel);
        // This must run before setContentView, since window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.setBackgroundResource(R.drawable.ds_bottom_sheet_background);
        root.setPadding(dp(16), dp(8), dp(16), dp(12));

        View handle = new View(activity);
        handle.setBackgroundResource(R.drawable.ds_sheet_handle);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(handle, handleParams);

        panelHeader = new LinearLayout(activity);
        panelHeader.setGravity(Gravity.CENTER_VERTICAL);
        panelTitle = new TextView(activity);
        panelTitle.setText(title);
        DesignSystemTypography.apply(panelTitle, R.style.TextAppearance_Ds_Sale_Title);
        // This is an exact float comparison: only the default ratio 0.86 keeps the style's title
        // size, and any other ratio sets 20sp.
        if (heightRatio != 0.86f) panelTitle.setTextSize(20);
        panelHeader.addView(panelTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.sabt_ic_close);
        close.setPadding(dp(12), dp(12), dp(12), dp(12));
        close.setContentDescription(activity.getString(R.string.sale_panel_close));
        close.setBackgroundResource(R.drawable.ds_flat_touch);
        close.setOnClickListener(view -> this.cancel());
        panelHeader.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(panelHeader);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // In a tall panel the scroll view gets height 0 and weight 1, so it fills whatever the
        // fixed root height leaves after the header and footer.
        root.addView(scroll, tall
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, dp(8), 0, 0);
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout scrim = new FrameLayout(activity);
        scrim.setOnClickListener(view -> this.cancel());
        // The clickable root absorbs taps on the panel, so they do not reach the scrim's listener
        // and cancel the dialog.
        root.setClickable(true);
        // Target height for tall panels: 2400 screen pixels at 0.86 gives 2064.
        normalHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels
                * heightRatio);
        scrim.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tall
                ? normalHeight : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(scrim);
        setCanceledOnTouchOutside(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Padding the scrim top by the status bar and its bottom by the larger of the
            // navigation bar and the keyboard keeps the bottom-pinned root clear of both.
            scrim.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                scrim.setPadding(0, bars.top, 0, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        }
        if (tall) {
            scrim.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Runs after every layout pass. With normalHeight 2064 and 1200px available while
                // the keyboard is up, the height becomes 1200; the 160dp floor can exceed a very
                // small available space.
                int available = scrim.getHeight() - scrim.getPaddingTop() - scrim.getPaddingBottom();
                int height = Math.min(normalHeight, Math.max(dp(160), available));
                if (fitContent && available > 0) {
                    // Grow to fit the content, but never past the space left between
                    // the system bars and the keyboard.
                    int content = root.getPaddingTop() + root.getPaddingBottom()
                            + root.getChildAt(0).getMeasuredHeight() + panelHeader.getMeasuredHeight()
                            + body.getMeasuredHeight() + footer.getMeasuredHeight();
                    // With normalHeight 2064, content 2300 and 2250 available, the height becomes
                    // 2250.
                    height = Math.min(available, Math.max(normalHeight, content));
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
                // Changing the layout params triggers another layout and this listener again, so
                // the update happens only when the height differs.
                if (params.height != height) {
                    params.height = height;
                    root.setLayoutParams(params);
                    // Posted so it runs after the resize is laid out, scrolling the focused field
                    // back into view immediately.
                    root.post(() -> {
                        View focused = getCurrentFocus();
                        if (focused != null) focused.requestRectangleOnScreen(
                                new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
                    });
                }
            });
        }
        setOnShowListener(dialog -> {
            Window window = getWindow();
            if (window == null) return;
            // A transparent window background leaves the root's sheet drawable as the only visible
            // surface.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lets the window draw behind the system bars, so their sizes arrive as insets for
                // the scrim listener.
                window.setDecorFitsSystemWindows(false);
            }
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Asks for insets again now that the window size and flags have changed.
            scrim.requestApplyInsets();

            // Apply compact typography to every view in the panel.
            DesignSystemTypography.applyCompact(root);
        });
    }

    /**
     * Takes effect only for tall panels, because the listener that reads this flag is registered
     * only when tall is true.
     */
    protected void fitPanelToContent() { fitContent = true; }

    /** Sets the panel height to the given screen fraction, capped by the space available. */
    protected void setPanelHeightFraction(float fraction) {
        normalHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels
                * fraction);
        View scrim = (View) root.getParent();
        // Before the first layout the scrim height is 0, so the uncapped height is used; for tall
        // panels the layout listener then caps it using the new normalHeight.
        int available = scrim.getHeight() - scrim.getPaddingTop() - scrim.getPaddingBottom();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
        params.height = available > 0 ? Math.min(normalHeight, available) : normalHeight;
        root.setLayoutParams(params);
    }

    protected TextView text(int appearance, CharSequence value) {
        final TextView view = new TextView(getContext());
        DesignSystemTypography.apply(view, appearance);
        view.setText(value);
        // START resolves to the right side here, since the panel is laid out right to left.
        view.setGravity(Gravity.START);
        return view;
    }

    protected void gap(LinearLayout parent, int height) {
        // A 1px-wide empty view serves as vertical spacing of the given dp height.
        parent.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(height)));
    }

    protected LedgerActionButton action(int label, boolean filled) {
        final LedgerActionButton action = new LedgerActionButton(getContext(), null);
        action.setText(label);
        action.setAllCaps(false);
        // Removing the state list animator and the elevation drops the platform button's default
        // raised press shadow.
        action.setStateListAnimator(null);
        action.setElevation(0);
        action.setMinHeight(dp(48));
        action.setTextSize(14);
        // The text color is set here, so a later setActionIcon tints the icon to match it.
        action.setTextColor(getContext().getColor(filled
                ? R.color.ds_color_surface : R.color.ds_color_text_primary));
        action.setBackgroundResource(filled
                ? R.drawable.ds_warm_primary_button : R.drawable.ds_sale_confirm_capsule);
        // LedgerActionButton records this padding as its base padding on the first setActionIcon
        // call.
        action.setPaddingRelative(dp(16), dp(8), dp(16), dp(8));
        return action;
    }
}
