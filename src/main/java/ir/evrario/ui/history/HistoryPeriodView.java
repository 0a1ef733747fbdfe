/*
 * Builds a history header: a horizontally scrolling row of period chips above a summary card of
 * totals. The constructor creates one chip per HistoryPeriod.Kind and only forwards taps to the
 * Listener, so the caller must call select to restyle the chips. bind rebuilds the card from a
 * HistorySummary according to the current filter selection, and receiptBreakdown appends one more
 * line to whatever bind left. The card container and the optional details bottom panel are shared
 * state; bind, clear and detaching from the window all dismiss the panel before it can outlive its
 * contents.
 */
package ir.evrario.ui.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.domain.history.HistorySummary;
import ir.evrario.domain.history.ReceiptHistoryScope;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.PersianDigits;

import java.util.EnumMap;

public final class HistoryPeriodView extends LinearLayout {
    /**
     * A tap only reports the kind; the view does not restyle itself, so the receiver is expected
     * to call select with the chosen kind.
     */
    public interface Listener { void select(HistoryPeriod.Kind kind); }
    /**
     * EnumMap iterates in enum declaration order, so select visits the chips in the same order
     * they were added to the row.
     */
    private final EnumMap<HistoryPeriod.Kind, TextView> chips=new EnumMap<>(HistoryPeriod.Kind.class);
    private final LinearLayout summary;
    /**
     * Holds the last details panel that was shown, or null before the first tap; the view
     * dismisses it but never clears the reference.
     */
    private LedgerBottomPanel detailsPanel;

    public HistoryPeriodView(Context context,Listener listener){
        super(context);
        setOrientation(VERTICAL);
        // With RTL the first chip sits at the right edge of the row, which is why the scroll at
        // the end of the constructor jumps right.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        HorizontalScrollView scroll=new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row=new LinearLayout(context);
        row.setPadding(dp(16),dp(6),dp(16),dp(6));
        scroll.addView(row);
        addView(scroll,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        for(HistoryPeriod.Kind kind:HistoryPeriod.Kind.values()){
            // Tags follow the enum name, e.g. "history-period-WEEK", and the 48dp minimum keeps
            // the touch target full size even though the painted pill is inset.
            TextView chip=text(context.getString(title(kind)),13,600,0xff111318);chip.setTag("history-period-"+kind.name());chip.setMinHeight(dp(48));
            chip.setGravity(Gravity.CENTER);chip.setPadding(dp(14),dp(6),dp(14),dp(6));
            LayoutParams item=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);item.setMarginEnd(dp(8));row.addView(chip,item);
            if(kind==HistoryPeriod.Kind.CUSTOM){
                // mutate() gives this chip its own drawable state, so the tint set in select does
                // not leak to other users of the same calendar resource.
                Drawable icon=context.getDrawable(R.drawable.sabt_ic_calendar).mutate();
                icon.setBounds(0,0,dp(16),dp(16));chip.setCompoundDrawablePadding(dp(6));
                chip.setCompoundDrawablesRelative(icon,null,null,null);
            }
            chips.put(kind,chip);chip.setOnClickListener(view->listener.select(kind));
        }
        // Posted so it runs after layout, when the row's width is known; scrolling fully right
        // shows the start of the RTL row.
        scroll.post(()->scroll.fullScroll(View.FOCUS_RIGHT));
        summary=new LinearLayout(context);summary.setOrientation(VERTICAL);
        summary.setPadding(dp(18),dp(14),dp(18),dp(14));
        LayoutParams box=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);box.setMargins(dp(16),0,dp(16),dp(8));
        // The card starts hidden and empty until bind; chips have no background until select is
        // first called.
        addView(summary,box);clear();
    }
    private int dp(int v){return SourceSaleStyle.dp(getContext(),v);}
    private TextView text(CharSequence value,int size,int weight,int color){TextView t=new TextView(getContext());t.setText(value);t.setTextSize(size);t.setTextColor(color);SourceSaleStyle.weight(t,weight);t.setGravity(Gravity.START);return t;}
    /**
     * Every kind not listed, including the today period, falls to the default label.
     */
    public static int title(HistoryPeriod.Kind kind){
        switch(kind){
            case WEEK:return R.string.history_period_week;
            case MONTH:return R.string.history_period_month;
            case ALL:return R.string.history_period_all;
            case CUSTOM:return R.string.history_custom_period;
            default:return R.string.history_period_today;
        }
    }
    public void select(HistoryPeriod.Kind selected){
        for(HistoryPeriod.Kind kind:chips.keySet()){
            TextView chip=chips.get(kind);boolean active=kind==selected;
            // Posted so width and height are measured; the request makes the scroll view bring the
            // active chip into view.
            if(active)chip.post(()->chip.requestRectangleOnScreen(new Rect(0,0,chip.getWidth(),chip.getHeight()),false));
            // Only the custom chip has a start drawable, so indexing [0] on the other chips would
            // dereference null.
            if(kind==HistoryPeriod.Kind.CUSTOM)chip.getCompoundDrawablesRelative()[0].setTint(active?0xffffffff:0xff111318);
            chip.setSelected(active);chip.setTextColor(active?0xffffffff:0xff111318);
            SourceSaleStyle.weight(chip,active?700:600);
            Drawable background=SourceSaleStyle.surface(getContext(),active?0xff111318:0xffffffff,active?0:0xffd5d8de,18);
            // The 6dp vertical inset makes the pill shorter than the 48dp touch area; padding is
            // set again because setBackground can replace it with the drawable's own padding,
            // which here includes the insets.
            chip.setBackground(new InsetDrawable(background,0,dp(6),0,dp(6)));chip.setPadding(dp(14),dp(6),dp(14),dp(6));
        }
    }
    public void clear(){
        if(detailsPanel!=null)detailsPanel.dismiss();summary.removeAllViews();summary.setVisibility(GONE);
    }
    /**
     * Dismissing here keeps the panel's window from staying open after this view leaves the
     * screen.
     */
    @Override protected void onDetachedFromWindow(){
        if(detailsPanel!=null)detailsPanel.dismiss();
        super.onDetachedFromWindow();
    }
    public void bind(HistorySummary totals,ActivityHistoryFilter.Selection selection,String period){
        if(detailsPanel!=null)detailsPanel.dismiss();
        summary.removeAllViews();summary.setVisibility(VISIBLE);
        // True for every selection except PAYMENTS, so ALL also gets the dark sales card with
        // white text.
        boolean sales=selection!=ActivityHistoryFilter.Selection.PAYMENTS;
        int primary=sales?0xffffffff:0xff1a56b8;int muted=sales?0xffc9ccd3:0xff5b616e;
        summary.setBackground(SourceSaleStyle.surface(getContext(),sales?0xff111318:0xffffffff,sales?0:0xffd5d8de,20));
        // This caption is always child 0 of the card; the inline SALES branch attaches its click
        // handler to it.
        caption(sales?R.string.history_summary_sales:R.string.history_summary_receipts,period,
                sales?totals.salesCount:totals.receiptsCount,muted);
        amount(sales?totals.salesRial:totals.receiptsRial,26,primary,"history-summary-total");
        // Narrow screens with large fonts get the breakdown in a bottom panel instead of inline metrics
        if(selection==ActivityHistoryFilter.Selection.SALES&&getResources().getConfiguration().screenWidthDp<360
                &&getResources().getConfiguration().fontScale>1.15f){
            // This path only runs for SALES: e.g. 320dp width at font scale 1.3 uses the panel,
            // while scale exactly 1.15 stays inline because the check is strict.
            TextView details=text(getContext().getString(R.string.history_summary_details),13,600,0xffffffff);
            details.setTag("history-summary-details");details.setMinHeight(dp(48));details.setGravity(Gravity.CENTER_VERTICAL);
            summary.addView(details,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            // The panel is an anonymous subclass whose initializer fills body and footer; the cast
            // needs the view's context to be an Activity.
            details.setOnClickListener(view->{(detailsPanel=new LedgerBottomPanel((Activity)getContext(),
                    R.string.history_summary_details,true,0.65f){{int[]titles={R.string.history_summary_linked,R.string.history_summary_remaining};
                    for(int title:titles){TextView label=text(R.style.TextAppearance_Ds_Body,getContext().getString(title));label.setTextSize(14);body.addView(label);
                    // The label's resource id picks which total is shown, so linked and remaining
                    // share one loop; a null total renders the unavailable text.
                    gap(body,8);Long value=title==R.string.history_summary_linked?totals.linkedRial:totals.remainingRial;
                    TextView item=text(R.style.TextAppearance_Ds_Body,value==null?getContext().getString(R.string.history_summary_unavailable)
                    :SourceSaleStyle.rial(getContext(),value,14,500));item.setTextSize(20);SourceSaleStyle.weight(item,700);
                    item.setTag(title==R.string.history_summary_linked?"history-summary-linked":"history-summary-remaining");body.addView(item);gap(body,20);}
                    TextView note=text(R.style.TextAppearance_Ds_Body,getContext().getString(R.string.history_summary_current_note));note.setTextSize(13);
                    body.addView(note);TextView close=action(R.string.sale_panel_close,true);footer.addView(close);close.setOnClickListener(done->dismiss());}})
                    .show();SourceSaleStyle.apply(detailsPanel.getWindow().getDecorView());});
            // Returning skips the inline metrics, which would repeat what the panel shows.
            return;
        }
        // Two equal-weight boxes split the row; remaining uses an orange value colour to stand
        // apart from linked.
        if(selection==ActivityHistoryFilter.Selection.SALES){
            LinearLayout metrics=new LinearLayout(getContext());
            metrics.addView(metric(R.string.history_summary_linked,totals.linkedRial,0xffffffff,
                    "history-summary-linked"),new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
            LayoutParams remainingParams=new LayoutParams(0,LayoutParams.MATCH_PARENT,1);remainingParams.setMarginStart(dp(8));
            metrics.addView(metric(R.string.history_summary_remaining,totals.remainingRial,0xffffb46b,
                    "history-summary-remaining"),remainingParams);
            LayoutParams metricsParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);metricsParams.topMargin=dp(10);
            summary.addView(metrics,metricsParams);
            TextView note=text(getContext().getString(R.string.history_summary_current_note),12,400,muted);
            LayoutParams noteParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);noteParams.topMargin=dp(8);
            // The note is added but kept hidden; its text is reached through the dialog on the
            // caption instead.
            note.setVisibility(GONE);summary.addView(note,noteParams);
            summary.getChildAt(0).setOnClickListener(view->new AlertDialog.Builder(getContext())
                    .setMessage(R.string.history_summary_current_note).setPositiveButton("بستن",null).show());
            summary.getChildAt(0).setContentDescription("توضیح خلاصه: "+getContext().getString(R.string.history_summary_current_note));
        }else if(selection==ActivityHistoryFilter.Selection.ALL){
            // ALL stacks a receipts caption and a smaller receipts total under the sales total.
            caption(R.string.history_summary_receipts,period,totals.receiptsCount,muted);
            amount(totals.receiptsRial,18,primary,"history-summary-receipts");
        }
    }
    /**
     * Appends to the card as bind left it, so it has to follow bind; null related or other parts
     * each show the unavailable text.
     */
    public void receiptBreakdown(ReceiptHistoryScope split,String period){
        TextView breakdown=text((split.related==null?getContext().getString(R.string.history_summary_unavailable)
                :SourceSaleStyle.number(split.related))+" مرتبط با فروش\u200cهای "+period
                +" + "+(split.other==null?getContext().getString(R.string.history_summary_unavailable)
                :SourceSaleStyle.number(split.other))+" بابت حساب\u200cها و فاکتورهای خارج از بازه",
                12,400,0xff4a505c);LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);params.topMargin=dp(8);
        summary.addView(breakdown,params);
    }
    /**
     * A null value shows the unavailable text rather than zero, so a missing total is not read as
     * nothing owed.
     */
    private LinearLayout metric(int title,Long value,int color,String tag){LinearLayout box=new LinearLayout(getContext());
        box.setOrientation(VERTICAL);box.setPadding(dp(12),dp(8),dp(12),dp(8));box.setBackground(SourceSaleStyle.surface(getContext(),0xff23262d,0,12));
        box.addView(text(getContext().getString(title),12,400,0xffc9ccd3));
        TextView item=text(value==null?getContext().getString(R.string.history_summary_unavailable):SourceSaleStyle.number(value),15,700,color);
        item.setTag(tag);LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);param.topMargin=dp(2);box.addView(item,param);return box;}
    /**
     * The format string takes the period first, then the count converted to Persian digits.
     */
    private void caption(int format,String period,long count,int color){summary.addView(text(getContext().getString(format,period,PersianDigits.localize(String.valueOf(count))),13,400,color));}
    private void amount(Long value,int size,int colour,String tag){Context c=getContext();TextView item=text(value==null?c.getString(R.string.history_summary_unavailable):SourceSaleStyle.rial(c,value,14,500),size,800,colour);
        // Only the first "ریال" (4 chars) is recoloured; if the formatted text lacks it, no span
        // is set. The blue colour marks the payments card, which gets a grey unit, otherwise light
        // grey.
        if(value!=null){SpannableString unit=new SpannableString(item.getText());String text=unit.toString();int index=text.indexOf("ریال");if(index>=0)unit.setSpan(new ForegroundColorSpan(colour==0xff1a56b8?0xff5b616e:0xffc9ccd3),index,index+4,0);item.setText(unit);}item.setTag(tag);
        // The payments card's total sits 8dp below the caption, the dark card's 10dp.
        LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);params.topMargin=dp(colour==0xff1a56b8?8:10);summary.addView(item,params);}
}
