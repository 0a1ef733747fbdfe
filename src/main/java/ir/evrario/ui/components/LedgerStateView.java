/*
 * A right-to-left FrameLayout that shows one of three things centred: an indeterminate progress
 * bar, a message column (title, optional message, optional retry button), or nothing at all. The
 * state field records which of these the last show or hide call chose. The constructor builds
 * every child and ends with hide(), so the view starts gone. applyHistorySourceAppearance,
 * setSourceMessageRhythm, setSecondaryAction and setSourceActionWrap restyle the message column or
 * add children to it. setSourceNoticeIcon does nothing until applyHistorySourceAppearance has
 * created the notice icon.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;

/** Shows loading, empty and error states. */
public final class LedgerStateView extends FrameLayout {
    /**
     * Mirrors the last of showLoading, showEmpty, showError or hide that ran, and getState returns
     * it.
     */
    public enum State { HIDDEN, LOADING, EMPTY, ERROR }
    private final ProgressBar progress;
    private final LinearLayout messageContainer;
    private final TextView titleView;
    private final TextView messageView;
    private final Button retryButton;
    /**
     * Starts as HIDDEN, which matches the hide() call at the end of the constructor.
     */
    private State state = State.HIDDEN;
    /**
     * Stays null until the first setSecondaryAction call creates it. That view is then reused for
     * every later call.
     */
    private TextView secondaryAction;
    /**
     * Created only by applyHistorySourceAppearance. Until then setSourceNoticeIcon skips its work.
     */
    private ImageView sourceNotice;
    /**
     * Remembered so that a secondary action created later gets the 10dp top margin instead of 0.
     */
    private boolean sourceMessageRhythm;

    public LedgerStateView(Context context) { this(context, null); }
    public LedgerStateView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    /**
     * Forces RTL layout and text direction on this view whatever the locale. The progress bar is
     * added first, and the message column is added over it at the end. Both are centred, and the
     * show methods keep only one of them visible.
     */
    public LedgerStateView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setTextDirection(View.TEXT_DIRECTION_RTL); progress = new ProgressBar(context); progress.setIndeterminateTintList(context.getColorStateList(R.color.ds_color_primary)); addView(progress, centeredWrapParams());
        messageContainer = new LinearLayout(context);
        messageContainer.setOrientation(LinearLayout.VERTICAL);
        messageContainer.setGravity(android.view.Gravity.CENTER);
        // 20dp of padding on both sides and 16dp above and below.
        int horizontal=DsViewUtils.dp(context,20); messageContainer.setPadding(horizontal,DsViewUtils.dp(context,16),horizontal,DsViewUtils.dp(context,16));
        titleView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Section);
        titleView.setTypeface(DesignSystemTypography.bold(context));
        titleView.setGravity(android.view.Gravity.CENTER);
        messageContainer.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        messageView.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 4dp gap under the title. setSourceMessageRhythm switches it between 10dp and 4dp.
        messageParams.topMargin = DsViewUtils.dp(context,4); messageContainer.addView(messageView,messageParams);
        retryButton = new Button(context);
        retryButton.setText(context.getString(R.string.history_retry));
        // Min height and width are zeroed so the ds_touch_target height in retryParams sets the
        // size. The column is the last child added, and hide() runs last so a new view is
        // invisible until a show call.
        retryButton.setTextColor(context.getColor(R.color.ds_color_text_primary)); retryButton.setTextSize(14f); retryButton.setTypeface(DesignSystemTypography.bold(context)); retryButton.setAllCaps(false); retryButton.setBackgroundResource(R.drawable.ds_surface_clickable); retryButton.setMinHeight(0); retryButton.setMinWidth(0); LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.ds_touch_target)); retryParams.topMargin = DsViewUtils.dp(context,12); retryButton.setPadding(DsViewUtils.dp(context,18),0,DsViewUtils.dp(context,18),0); messageContainer.addView(retryButton, retryParams); addView(messageContainer, centeredMatchWidthParams()); hide(); }

    /**
     * Each argument is a colour or drawable resource id, resolved through the context. The retry
     * background is replaced outright.
     */
    public void setAppearance(int foregroundColorRes, int secondaryColorRes, int retryBackgroundRes) { progress.setIndeterminateTintList(getContext().getColorStateList(foregroundColorRes)); titleView.setTextColor(getContext().getColor(foregroundColorRes)); messageView.setTextColor(getContext().getColor(secondaryColorRes)); retryButton.setTextColor(getContext().getColor(foregroundColorRes)); retryButton.setBackgroundResource(retryBackgroundRes); }
    /**
     * Hiding the message column also hides the secondary action, because it lives inside that
     * column.
     */
    public void showLoading() { state = State.LOADING; setVisibility(VISIBLE); progress.setVisibility(VISIBLE); messageContainer.setVisibility(GONE); setContentDescription(getContext().getString(R.string.ds_accessibility_loading)); }
    public void showEmpty(CharSequence title, CharSequence message) { showMessage(State.EMPTY, title, message, null); }
    /**
     * The action label is set after showMessage and nothing resets it. A later showError without
     * setRetryText therefore keeps this label.
     */
    public void showEmpty(CharSequence title, CharSequence message, CharSequence action, OnClickListener listener) { showMessage(State.EMPTY, title, message, listener); setRetryText(action); }
    /**
     * A null retry listener hides the button, which leaves only the title and message.
     */
    public void showError(CharSequence title, CharSequence message, OnClickListener retry) { showMessage(State.ERROR, title, message, retry); }
    public void setRetryText(CharSequence text) { retryButton.setText(text); }
    /**
     * Clears the content description so a hidden view announces nothing.
     */
    public void hide() { state = State.HIDDEN; setVisibility(GONE); progress.setVisibility(GONE); messageContainer.setVisibility(GONE); setContentDescription(null); }

    private void showMessage(State nextState, CharSequence title, CharSequence message, OnClickListener retry) {
        // Each message state hides the secondary action, so setSecondaryAction must be called
        // after showEmpty or showError for it to appear.
        state = nextState; if (secondaryAction!=null) secondaryAction.setVisibility(GONE); setVisibility(VISIBLE); progress.setVisibility(GONE); messageContainer.setVisibility(VISIBLE);
        // A null or zero-length message collapses the message line entirely.
        titleView.setText(title); messageView.setText(message); messageView.setVisibility(message == null || message.length() == 0 ? GONE : VISIBLE);
        // For example, title "No sales" and message "Try later" give the description "No sales،
        // Try later", joined with an Arabic comma. An empty message gives just the title.
        retryButton.setOnClickListener(retry); retryButton.setVisibility(retry == null ? GONE : VISIBLE); setContentDescription(message == null || message.length() == 0 ? String.valueOf(title) : String.valueOf(title)+"، "+message);
    }

    /**
     * The icon gets a fixed grey tint and is excluded from accessibility.
     */
    public void setSourceNoticeIcon(int icon) { if (sourceNotice!=null) { sourceNotice.setImageResource(icon); sourceNotice.setImageTintList(ColorStateList.valueOf(0xFF5B616E)); sourceNotice.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); } }
    /**
     * Each call inserts another notice icon at index 0, so it is meant to run once per view.
     */
    public void applyHistorySourceAppearance() {
        SourceSaleStyle.weight(titleView, 600); titleView.setTextSize(16); SourceSaleStyle.weight(messageView, 400); messageView.setTextSize(13);
        // The elevation and press animator are removed so the button sits flat, and it gets a dark
        // SourceSaleStyle surface with white text.
        SourceSaleStyle.weight(retryButton, 700); retryButton.setTextSize(14); retryButton.setElevation(0); retryButton.setStateListAnimator(null); retryButton.setPadding(DsViewUtils.dp(getContext(),20),0,DsViewUtils.dp(getContext(),20),0); retryButton.setBackground(SourceSaleStyle.surface(getContext(), 0xFF111318, 0, 14)); retryButton.setTextColor(0xFFFFFFFF);
        // A 56dp square icon with 15dp inner padding and 10dp below it. Index 0 places it above
        // the title.
        sourceNotice=new ImageView(getContext()); sourceNotice.setImageResource(R.drawable.history_state_notice); sourceNotice.setPadding(DsViewUtils.dp(getContext(),15),DsViewUtils.dp(getContext(),15),DsViewUtils.dp(getContext(),15),DsViewUtils.dp(getContext(),15)); sourceNotice.setBackground(SourceSaleStyle.surface(getContext(), 0xFFFFFFFF, 0, 28)); LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(DsViewUtils.dp(getContext(),56),DsViewUtils.dp(getContext(),56)); iconParams.bottomMargin=DsViewUtils.dp(getContext(),10); messageContainer.addView(sourceNotice,0,iconParams);
        // LayoutParams here is FrameLayout.LayoutParams, since the column's parent is this
        // FrameLayout. This adds 16dp of margin on each side.
        LayoutParams containerParams=(LayoutParams)messageContainer.getLayoutParams(); containerParams.setMargins(DsViewUtils.dp(getContext(),16),0,DsViewUtils.dp(getContext(),16),0); messageContainer.setLayoutParams(containerParams);
    }
    /**
     * On its first creation the view is appended last in the column, below the retry button. Its
     * top margin comes from sourceMessageRhythm at that moment. A null listener hides it, while
     * the text is still updated.
     */
    public void setSecondaryAction(CharSequence text, OnClickListener listener) { if (secondaryAction==null) { secondaryAction=new TextView(getContext()); secondaryAction.setGravity(android.view.Gravity.CENTER); secondaryAction.setMinHeight(DsViewUtils.dp(getContext(),48)); secondaryAction.setTextSize(13f); secondaryAction.setTextColor(0xFF4A505C); SourceSaleStyle.weight(secondaryAction, 700); secondaryAction.setBackgroundResource(R.drawable.ds_flat_touch); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin=sourceMessageRhythm ? DsViewUtils.dp(getContext(),10) : 0; messageContainer.addView(secondaryAction,p);} secondaryAction.setText(text); secondaryAction.setOnClickListener(listener); secondaryAction.setVisibility(listener==null?GONE:VISIBLE); }
    /**
     * Minimum heights follow font scaling. For example, at a scaledDensity of 2.0 the title gets
     * 48px and the message 40px. Enabling it also widens the margins: message 4→10dp, retry
     * 12→16dp, secondary action 0→10dp.
     */
    public void setSourceMessageRhythm(boolean enabled) { sourceMessageRhythm=enabled; titleView.setMinHeight(enabled ? Math.round(24*getResources().getDisplayMetrics().scaledDensity) : 0); messageView.setMinHeight(enabled ? Math.round(20*getResources().getDisplayMetrics().scaledDensity) : 0); LinearLayout.LayoutParams messageParams=(LinearLayout.LayoutParams)messageView.getLayoutParams(); messageParams.topMargin=DsViewUtils.dp(getContext(),enabled?10:4); messageView.setLayoutParams(messageParams); LinearLayout.LayoutParams retryParams=(LinearLayout.LayoutParams)retryButton.getLayoutParams(); retryParams.topMargin=DsViewUtils.dp(getContext(),enabled?16:12); retryButton.setLayoutParams(retryParams); if(secondaryAction!=null){LinearLayout.LayoutParams actionParams=(LinearLayout.LayoutParams)secondaryAction.getLayoutParams(); actionParams.topMargin=enabled?DsViewUtils.dp(getContext(),10):0; secondaryAction.setLayoutParams(actionParams);} }
    public void setSourceTitleWeight(int weight) { SourceSaleStyle.weight(titleView, weight); }
    public State getState() { return state; }
    /**
     * With wrap, the height follows the text (at least 48dp), lines are unlimited and there is
     * 10dp of vertical padding. Without it, the height is fixed at 48dp with at most two lines and
     * no vertical padding. Either way this replaces the ds_touch_target height.
     */
    public void setSourceActionWrap(boolean wrap){LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)retryButton.getLayoutParams();p.height=wrap?ViewGroup.LayoutParams.WRAP_CONTENT:DsViewUtils.dp(getContext(),48);retryButton.setLayoutParams(p);retryButton.setMinHeight(DsViewUtils.dp(getContext(),48));retryButton.setSingleLine(false);retryButton.setMaxLines(wrap?Integer.MAX_VALUE:2);retryButton.setPadding(DsViewUtils.dp(getContext(),18),wrap?DsViewUtils.dp(getContext(),10):0,DsViewUtils.dp(getContext(),18),wrap?DsViewUtils.dp(getContext(),10):0);}
    private static FrameLayout.LayoutParams centeredWrapParams(){FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);params.gravity=android.view.Gravity.CENTER;return params;}
    /**
     * Full width lets the column's centred text wrap within the view's width rather than at its
     * content width.
     */
    private static FrameLayout.LayoutParams centeredMatchWidthParams(){FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);params.gravity=android.view.Gravity.CENTER;return params;}
}
