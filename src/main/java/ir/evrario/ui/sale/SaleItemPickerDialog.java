/*
 * Runs a two-stage bottom panel for adding or editing one sale line. The search stage matches the
 * typed name against sales history and lists rows, and the detail stage collects quantity and unit
 * price and shows the line total. A tapped row fills selection and moves to the detail stage. The
 * setting flag marks programmatic text writes so the text watchers skip their user-edit side
 * effects. confirm validates the line, calls the Confirmation once and dismisses. workingState
 * produces a Bundle with the same keys the constructor reads, so a new panel can resume the same
 * input.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.ReplacementTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.domain.sale.SaleMoneyCalculator;
import ir.evrario.domain.sale.autocomplete.HistoricalItemName;
import ir.evrario.domain.sale.autocomplete.ItemNameNormalizer;
import ir.evrario.domain.sale.autocomplete.ItemNameSuggestion;
import ir.evrario.domain.sale.autocomplete.ItemNameSuggestionEngine;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyInputFormatter;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;
import ir.evrario.util.PersianNumberWords;

import java.util.List;

/**
 * The edit flag switches labels, the footer buttons, the starting stage and whether the
 * previous-price shortcut stays visible after it has been used.
 */
public final class SaleItemPickerDialog extends LedgerBottomPanel {
    /**
     * Receives the chosen name and the quantity and price texts exactly as they are in the inputs,
     * unparsed.
     */
    public interface Confirmation { void apply(String name, String qty, String price); }
    private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT, MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * setting is true only while code writes into the name or price input, confirmed blocks a
     * second confirmation, detail records which stage is shown, and priceFromSuggestion records
     * whether the current price came from history rather than from typing.
     */
    private final boolean edit; private final Confirmation confirmation; private final LedgerFieldView name; private final LedgerFieldView quantity; private final LedgerFieldView price; private final LinearLayout results; private final LinearLayout searchBody; private final LinearLayout detailBody; private final LinearLayout summary; private final TextView total; private final TextView searchCaption; private final TextView selected; private final TextView change; private final TextView previousPrice; private final TextView caption; private final ImageButton minus; private final ImageButton plus; private final LinearLayout actions; private final MoneyInputFormatter.Binding formatter; private List<HistoricalItemName> history; private String selection = ""; private boolean setting, confirmed, detail, priceFromSuggestion; private Runnable removal;

    /**
     * Builds a vertical header with the caption above the moved panelTitle and the change link
     * below it, and inserts it first in panelHeader with weight 1. The change link hides the
     * keyboard and returns to the search stage. The 0.92f passed to super matches the height
     * showStage uses for the search stage.
     */
    public SaleItemPickerDialog(Activity activity, boolean edit, List<HistoricalItemName> items, Bundle initial, Confirmation confirmation) { super(activity, R.string.sale_picker_title, true, 0.92f); this.edit=edit; history=items; this.confirmation=confirmation; LinearLayout header=new LinearLayout(activity); header.setOrientation(LinearLayout.VERTICAL); panelHeader.removeView(panelTitle); caption=label(12,false,""); header.addView(caption); header.addView(panelTitle, new LinearLayout.LayoutParams(MATCH,WC)); panelTitle.setTextSize(20.0f); change=label(13,true,activity.getString(R.string.sale_item_change)); change.setTextColor(activity.getColor(R.color.ds_color_text_secondary)); change.setMinHeight(dp(48)); change.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); change.setOnClickListener(v -> { hideKeyboard(); showStage(false); }); header.addView(change); panelHeader.addView(header,0,new LinearLayout.LayoutParams(0,WC,1f));
        // searchBody and detailBody both live in body, and showStage keeps exactly one of them
        // visible.
        searchBody=new LinearLayout(activity); searchBody.setOrientation(LinearLayout.VERTICAL); body.addView(searchBody);
        // The query input gets a fixed id so the field can be found by id.
        name=field(R.string.sale_entry_item_name, LedgerFieldView.Variant.TEXT); name.setCompactSearchAppearance(); name.setStartIcon(R.drawable.sabt_ic_search, R.color.ds_color_text_secondary); name.getInput().setId(R.id.sale_picker_query); searchBody.addView(name); gap(searchBody,8); searchCaption=label(13,true,activity.getString(R.string.sale_item_from_history)); searchBody.addView(searchCaption);
        // results holds only generated rows, and refresh clears and rebuilds it on every call.
        results=new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL); searchBody.addView(results);
        // The quantity transformation only changes how ASCII digits are displayed (as Persian
        // digits), not the stored text. The price input is pulled out of its LedgerFieldView and
        // placed in priceBox next to the Rial unit, and priceBox is put back at index 1, after the
        // label at child 0. The formatter bound to that input is detached when the panel is
        // dismissed. Tapping previousPrice copies the historical price into the field.
        detailBody=new LinearLayout(activity); detailBody.setOrientation(LinearLayout.VERTICAL); body.addView(detailBody); selected=label(20,true,""); selected.setId(R.id.sale_picker_selection); selected.setVisibility(View.GONE); detailBody.addView(selected); LinearLayout quantityRow=new LinearLayout(activity); quantityRow.setGravity(Gravity.CENTER_VERTICAL); quantityRow.addView(label(15,true,activity.getString(R.string.sale_item_quantity_hint)),new LinearLayout.LayoutParams(0,WC,1f)); LinearLayout stepper=new LinearLayout(activity); stepper.setGravity(Gravity.CENTER_VERTICAL); stepper.setPadding(dp(4),dp(4),dp(4),dp(4)); stepper.setBackgroundResource(R.drawable.sale_item_stepper); plus=icon(R.drawable.sabt_ic_add,R.string.sale_item_increase); plus.setId(R.id.sale_item_increase); stepper.addView(plus,new LinearLayout.LayoutParams(dp(48),dp(48))); quantity=field(R.string.sale_item_quantity_hint, LedgerFieldView.Variant.NUMBER); quantity.setCompactSelectorAppearance(); quantity.getInput().setId(R.id.sale_picker_quantity); quantity.getInput().setTransformationMethod(new ReplacementTransformationMethod(){ @Override protected char[] getOriginal(){return new char[]{'0','1','2','3','4','5','6','7','8','9'};} @Override protected char[] getReplacement(){return new char[]{'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'};}}); quantity.getInput().setBackgroundResource(android.R.color.transparent); quantity.getInput().setGravity(Gravity.CENTER); quantity.getInput().setTextSize(20.0f); quantity.getInput().setMinHeight(dp(48)); quantity.getInput().setPadding(dp(2),0,dp(2),0); stepper.addView(quantity,new LinearLayout.LayoutParams(dp(64),WC)); minus=icon(R.drawable.sale_item_minus,R.string.sale_item_decrease); minus.setId(R.id.sale_item_decrease); stepper.addView(minus,new LinearLayout.LayoutParams(dp(48),dp(48))); quantityRow.addView(stepper,new LinearLayout.LayoutParams(WC,WC)); detailBody.addView(quantityRow); gap(detailBody,18); price=field(R.string.sale_item_unit_price_label, LedgerFieldView.Variant.MONEY); price.getInput().setId(R.id.sale_picker_price); ((TextView)price.getChildAt(0)).setTextSize(15.0f); ((TextView)price.getChildAt(0)).setTextColor(activity.getColor(R.color.ds_color_text_primary)); ((TextView)price.getChildAt(0)).setTypeface(DesignSystemTypography.bold(activity)); price.getInput().setTextSize(20.0f); price.getInput().setTypeface(DesignSystemTypography.bold(activity)); EditText priceInput=price.getInput(); price.removeView(priceInput); LinearLayout priceBox=new LinearLayout(activity); priceBox.setGravity(Gravity.CENTER_VERTICAL); priceBox.setAddStatesFromChildren(true); priceBox.setBackgroundResource(R.drawable.sale_item_price_field); priceInput.setBackgroundResource(android.R.color.transparent); priceInput.setHint("۰"); priceBox.addView(priceInput,new LinearLayout.LayoutParams(0,WC,1f)); TextView unit=label(13,false,activity.getString(R.string.sale_item_rial)); unit.setPadding(dp(12),0,dp(12),0); priceBox.addView(unit); LinearLayout.LayoutParams priceBoxParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,WC); priceBoxParams.topMargin=dp(6); price.addView(priceBox,1,priceBoxParams); detailBody.addView(price); formatter=MoneyInputFormatter.attach(priceInput,null); price.setHelperId(R.id.sale_picker_price_words); price.getHelperView().setTextSize(12.0f); previousPrice=label(12,false,""); previousPrice.setId(R.id.sale_picker_previous_price); previousPrice.setMinHeight(dp(48)); previousPrice.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); previousPrice.setBackgroundResource(R.drawable.ds_flat_touch); previousPrice.setOnClickListener(v -> applyPreviousPrice()); detailBody.addView(previousPrice,new LinearLayout.LayoutParams(MATCH,WC)); gap(detailBody,8); total=label(20,true,""); total.setId(R.id.sale_picker_total); total.setGravity(Gravity.END);
        // Stacks the label above the total and shrinks the total's text when it is too wide for one row.
        summary=new LinearLayout(activity){@Override protected void onMeasure(int w,int h){float available=MeasureSpec.getSize(w)-dp(32);TextPaint paint=new TextPaint(total.getPaint());float base=20.0f*getResources().getDisplayMetrics().scaledDensity;paint.setTextSize(base);float needed=Layout.getDesiredWidth(total.getText(),paint);boolean stack=needed>available*.55f;float size=base;if(stack)size=Math.max(14.0f*getResources().getDisplayMetrics().scaledDensity,Math.min(base,base*available/Math.max(1f,needed)));if(Math.abs(total.getTextSize()-size)>.5f)total.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);if(getOrientation()!=(stack?VERTICAL:HORIZONTAL)){setOrientation(stack?VERTICAL:HORIZONTAL);getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(stack?MATCH:0,WC,stack?0:1f));total.setLayoutParams(new LinearLayout.LayoutParams(stack?MATCH:0,WC,stack?0:1.2f));}super.onMeasure(w,h);}}; summary.setPadding(dp(16),dp(14),dp(16),dp(14)); summary.setGravity(Gravity.CENTER_VERTICAL); summary.setBackgroundResource(R.drawable.sale_item_summary); summary.addView(label(14,false,activity.getString(R.string.sale_item_row_total)),new LinearLayout.LayoutParams(0,WC,1f)); summary.addView(total,new LinearLayout.LayoutParams(0,WC,1.2f)); detailBody.addView(summary);
        // Only confirm is added in edit mode; in add mode a cancel button follows it, and
        // setRemoval may append a delete button later.
        actions=new LinearLayout(activity); actions.setGravity(Gravity.CENTER_VERTICAL); footer.addView(actions,new LinearLayout.LayoutParams(MATCH,WC)); LedgerActionButton confirm=action(edit?R.string.sale_item_save_changes:R.string.sale_item_add_invoice,true); confirm.setId(R.id.sale_picker_confirm); confirm.setActionIcon(edit?R.drawable.sabt_ic_check:R.drawable.sabt_ic_add,true); confirm.setOnClickListener(v->confirm()); actions.addView(confirm,new LinearLayout.LayoutParams(0,WC,1f)); if(!edit){LedgerActionButton cancel=action(R.string.payment_cancel,false); cancel.setOnClickListener(v->cancel()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WC,WC); p.setMarginStart(dp(10)); actions.addView(cancel,p);} plus.setOnClickListener(v->step(1)); minus.setOnClickListener(v->step(-1));
        // Reads the flag before the price text is restored, and the price watcher is attached only
        // afterwards, so restoring the text cannot clear it.
        priceFromSuggestion=initial.getBoolean("price_from_suggestion",false);
        // selection falls back to the name text when the Bundle has no selection key, and quantity
        // defaults to one in Persian digits. All of these writes happen before the watchers exist,
        // so they start no refresh and set no errors.
        selection=initial.getString("selection",initial.getString("name","")); name.getInput().setText(initial.getString("name","")); name.getInput().setSelection(name.getInput().length()); quantity.getInput().setText(initial.getString("quantity","۱")); price.getInput().setText(initial.getString("price","")); quantity.getInput().setSelection(quantity.getInput().length()); priceInput.setSelection(priceInput.length());
        // A user edit of the price clears priceFromSuggestion. A write done under setting keeps
        // it, so applyPreviousPrice can mark the price as suggested.
        name.getInput().addTextChangedListener(new SimpleTextWatcher(){public void afterTextChanged(Editable value){if(!setting){name.setFieldError(null); refresh();}}}); quantity.getInput().addTextChangedListener(new SimpleTextWatcher(){public void afterTextChanged(Editable value){quantity.setFieldError(null); updateTotal();}}); priceInput.addTextChangedListener(new SimpleTextWatcher(){public void afterTextChanged(Editable value){if(!setting)priceFromSuggestion=false;price.setFieldError(null); updateTotal(); updatePriceHelp();}});
        // The stage comes from the saved detail flag. Without one, edit mode with a non-blank
        // selection opens on details, and every other case opens on search.
        refresh();showStage(initial.getBoolean("detail",edit&&!selection.trim().isEmpty()));setOnDismissListener(d->formatter.detach());}

    /**
     * The delete button is added only in edit mode with a non-null action. Its click runs whatever
     * removal holds at that moment.
     */
    public void setRemoval(Runnable action){removal=action; if(edit&&action!=null){ImageButton remove=icon(R.drawable.sabt_ic_delete_item,R.string.sale_remove_item_description); remove.setBackgroundResource(R.drawable.sale_item_delete); remove.setColorFilter(getContext().getColor(R.color.ds_color_error)); remove.setId(R.id.sale_item_delete); remove.setOnClickListener(v->removal.run()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(54),dp(54)); p.setMarginStart(dp(10)); actions.addView(remove,p);}}
    /**
     * The same string resource is passed for both label arguments of configureSale.
     */
    private LedgerFieldView field(int label, LedgerFieldView.Variant variant){LedgerFieldView view=new LedgerFieldView(getContext()); view.configureSale(variant,label,label); return view;}
    /**
     * Bold labels get the primary text color and regular labels the secondary one.
     */
    private TextView label(int sp,boolean bold,String text){TextView view=text(R.style.TextAppearance_Ds_Caption,text); view.setTextSize(sp); view.setTypeface(bold?DesignSystemTypography.bold(getContext()):DesignSystemTypography.regular(getContext())); view.setTextColor(getContext().getColor(bold?R.color.ds_color_text_primary:R.color.ds_color_text_secondary)); return view;}
    /**
     * The 14dp padding keeps the icon small inside the 48dp buttons the stepper gives it.
     */
    private ImageButton icon(int source,int description){ImageButton button=new ImageButton(getContext()); button.setImageResource(source); button.setContentDescription(getContext().getString(description)); button.setPadding(dp(14),dp(14),dp(14),dp(14)); button.setBackgroundResource(R.drawable.sale_item_step_button); return button;}
    /**
     * Uses the name input's window token. If the system returns no InputMethodManager, nothing
     * happens.
     */
    private void hideKeyboard(){InputMethodManager manager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if(manager!=null)manager.hideSoftInputFromWindow(name.getInput().getWindowToken(),0);}
    /**
     * The footer is hidden in the search stage, so confirm can only be tapped from details. The
     * panel shrinks to 0.76 of the height in details, and the title shows the selected name there.
     */
    private void showStage(boolean value){detail=value; searchBody.setVisibility(value?View.GONE:View.VISIBLE); detailBody.setVisibility(value?View.VISIBLE:View.GONE); footer.setVisibility(value?View.VISIBLE:View.GONE); caption.setVisibility(value?View.VISIBLE:View.GONE); caption.setText(edit?R.string.sale_item_edit_draft_notice:R.string.sale_picker_title); panelTitle.setText(value?selection:getContext().getString(R.string.sale_picker_title)); change.setVisibility(value?View.VISIBLE:View.GONE); setPanelHeightFraction(value?.76f:.92f);}
    /**
     * Replaces the list and rebuilds the rows, so results and price hints follow the new history.
     */
    public void updateHistory(List<HistoricalItemName> items){history=items; refresh();}
    /**
     * The keys written here are the ones the constructor reads back.
     */
    public Bundle workingState(){Bundle b=new Bundle(); b.putString("name",name.getInput().getText().toString()); b.putString("selection",selection); b.putString("quantity",quantity.getInput().getText().toString()); b.putString("price",price.getInput().getText().toString()); b.putBoolean("detail",detail); b.putBoolean("price_from_suggestion",priceFromSuggestion); return b;}
    /**
     * Takes up to 8 suggestions for the trimmed query. exact is set when a suggestion's normalized
     * name equals the normalized query. A non-empty query with no matches shows the empty-state
     * block and then a create row. A non-empty query with matches but no exact one shows a divider
     * and then a create row. An empty query with no matches shows only the search hint. It always
     * re-syncs the selection labels, the total and the price help.
     */
    private void refresh(){results.removeAllViews(); String query=name.getInput().getText().toString().trim(); String key=ItemNameNormalizer.normalize(query); List<ItemNameSuggestion> matches=ItemNameSuggestionEngine.suggest(history,query,8); boolean exact=false; for(ItemNameSuggestion item:matches){result(item.displayName,item.suggestedPriceRial==null?getContext().getString(R.string.sale_item_from_history):getContext().getString(R.string.sale_item_last_price,MoneyUtils.formatRial(item.suggestedPriceRial)),false); exact|=item.normalizedName.equals(key);} searchCaption.setVisibility(matches.isEmpty()?View.GONE:View.VISIBLE); if(!query.isEmpty()&&matches.isEmpty()){LinearLayout empty=new LinearLayout(getContext()); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(12),dp(48),dp(12),dp(20)); android.widget.ImageView search=new android.widget.ImageView(getContext()); search.setImageResource(R.drawable.sabt_ic_search); search.setColorFilter(getContext().getColor(R.color.ds_color_text_secondary)); search.setPadding(dp(12),dp(12),dp(12),dp(12)); search.setBackgroundResource(R.drawable.account_avatar_background); search.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); empty.addView(search,new LinearLayout.LayoutParams(dp(48),dp(48))); TextView message=label(15,true,getContext().getString(R.string.sale_item_no_history)); message.setGravity(Gravity.CENTER); empty.addView(message); gap(empty,8); TextView hint=label(13,false,getContext().getString(R.string.sale_item_no_history_hint)); hint.setGravity(Gravity.CENTER); empty.addView(hint); results.addView(empty);} if(!query.isEmpty()&&!exact){if(!matches.isEmpty()){View separator=new View(getContext()); separator.setBackgroundColor(getContext().getColor(R.color.ds_color_divider)); results.addView(separator,new LinearLayout.LayoutParams(MATCH,dp(1)));} result(query,getContext().getString(R.string.sale_item_use_name),true);} if(query.isEmpty()&&matches.isEmpty()){TextView hint=label(14,false,getContext().getString(R.string.sale_item_search_empty)); hint.setPadding(0,dp(16),0,dp(16)); results.addView(hint);} selected.setText(selection); if(detail)panelTitle.setText(selection); updateTotal(); updatePriceHelp();}
    /**
     * Runs the engine again for the selected name and returns only a suggestion whose normalized
     * name equals it. It returns null when no such suggestion is among the first 8.
     */
    private ItemNameSuggestion selectedSuggestion(){String key=ItemNameNormalizer.normalize(selection); for(ItemNameSuggestion item:ItemNameSuggestionEngine.suggest(history,selection,8)) if(item.normalizedName.equals(key)) return item; return null;}
    /**
     * Does nothing without a suggested price. setting stays true during the write so the watcher
     * keeps priceFromSuggestion true, and the finally block resets it even if setText throws.
     */
    private void applyPreviousPrice(){ItemNameSuggestion item=selectedSuggestion(); if(item==null||item.suggestedPriceRial==null)return; setting=true; try{priceFromSuggestion=true;price.getInput().setText(Long.toString(item.suggestedPriceRial)); price.getInput().setSelection(price.getInput().length());}finally{setting=false;} updatePriceHelp();}
    /**
     * The helper shows the price in words, or nothing when the text is blank or cannot be parsed.
     * In add mode the reuse link hides once the suggested price is in use. In edit mode it always
     * shows while a suggestion with a price exists. When the current price came from history, the
     * sale date is appended after a " · " separator.
     */
    private void updatePriceHelp(){ItemNameSuggestion item=selectedSuggestion(); String help=""; try{if(!price.getInput().getText().toString().trim().isEmpty())help=PersianNumberWords.rial(MoneyUtils.parseRial(price.getInput().getText().toString()));}catch(IllegalArgumentException ignored){} if(item!=null&&item.suggestedPriceRial!=null){String date=JalaliDateUtils.formatLong(item.saleDate,getContext().getResources().getStringArray(R.array.jalali_month_names)); previousPrice.setText(getContext().getString(R.string.sale_item_reuse_price,MoneyUtils.formatRial(item.suggestedPriceRial),date)); previousPrice.setVisibility(edit||!priceFromSuggestion?View.VISIBLE:View.GONE); if(priceFromSuggestion&&!help.isEmpty())help+=" · "+getContext().getString(R.string.sale_item_suggested_date,date);}else previousPrice.setVisibility(View.GONE); price.setHelper(help);}
    /**
     * A create row shows the typed name with a leading icon, and other rows end in a chevron. A
     * create row with no suggestions at all becomes a filled add button, and its icon is child 0,
     * which only create rows have. A click selects clean and writes it under setting so no refresh
     * starts mid-click. In add mode it fills the previous price only when the price is empty, then
     * rebuilds and opens details.
     */
    private void result(String clean,String subtitle,boolean create){LinearLayout row=new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(8),0,dp(8)); row.setMinimumHeight(dp(64)); if(create){row.setPadding(0,dp(12),0,dp(8));android.widget.ImageView initial=new android.widget.ImageView(getContext());initial.setImageResource(R.drawable.sale_customer_new_icon);row.addView(initial,new LinearLayout.LayoutParams(dp(44),dp(44)));} LinearLayout text=new LinearLayout(getContext()); text.setOrientation(LinearLayout.VERTICAL); TextView title=label(15,create,create?getContext().getString(R.string.sale_item_new_named,clean):clean); title.setTextColor(getContext().getColor(R.color.ds_color_text_primary)); text.addView(title); text.addView(label(12,false,subtitle)); LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,WC,1f); if(create)textParams.setMarginStart(dp(12)); row.addView(text,textParams); if(!create){android.widget.ImageView chevron=new android.widget.ImageView(getContext()); chevron.setImageResource(R.drawable.sabt_ic_chevron_left); chevron.setPadding(dp(14),dp(14),dp(14),dp(14)); row.addView(chevron,new LinearLayout.LayoutParams(dp(48),dp(48)));} if(create&&ItemNameSuggestionEngine.suggest(history,name.getInput().getText().toString().trim(),8).isEmpty()){row.setPadding(dp(16),dp(8),dp(16),dp(8)); row.setBackgroundResource(R.drawable.ds_warm_primary_button); title.setText(getContext().getString(R.string.sale_item_add_named,clean)); title.setTextColor(getContext().getColor(R.color.ds_color_surface)); title.setGravity(Gravity.CENTER); text.getChildAt(1).setVisibility(View.GONE); android.widget.ImageView icon=(android.widget.ImageView)row.getChildAt(0); icon.setImageResource(R.drawable.sabt_ic_add); icon.setPadding(dp(12),dp(12),dp(12),dp(12)); icon.setColorFilter(getContext().getColor(R.color.ds_color_surface));}else row.setBackgroundResource(R.drawable.ds_flat_touch); row.setContentDescription(clean+"، "+subtitle); row.setOnClickListener(v->{selection=clean; priceFromSuggestion=false; setting=true; name.getInput().setText(clean); name.getInput().setSelection(name.getInput().length()); setting=false; name.setFieldError(null); if(!edit&&price.getInput().getText().toString().trim().isEmpty())applyPreviousPrice(); refresh(); hideKeyboard(); showStage(true);}); results.addView(row,new LinearLayout.LayoutParams(MATCH,WC));}
    /**
     * Adds delta with overflow checks and ignores results below 1, so minus at 1 does nothing. For
     * example, "۳" with delta -1 becomes "2", which is written back in Persian digits as "۲". A
     * parse failure or an overflow shows the quantity error instead.
     */
    private void step(int delta){try{long value=MoneyUtils.parseWholeNumber(quantity.getInput().getText().toString());long next=Math.addExact(value,delta);if(next<1)return;quantity.getInput().setText(PersianDigits.localize(Long.toString(next)));quantity.getInput().setSelection(quantity.getInput().length());}catch(IllegalArgumentException|ArithmeticException ignored){quantity.setFieldError(getContext().getString(R.string.sale_picker_quantity_error));}}
    /**
     * Throws IllegalArgumentException when either text does not parse or when the calculator
     * rejects the pair.
     */
    private long amount(){return SaleMoneyCalculator.calculateLineTotalRial(MoneyUtils.parseWholeNumber(quantity.getInput().getText().toString()),MoneyUtils.parseRial(price.getInput().getText().toString()));}
    /**
     * A line that cannot be computed shows a formatted zero. Minus is enabled only above 1 and
     * plus only below Long.MAX_VALUE. An unparseable quantity disables both buttons but leaves
     * their alpha as it was.
     */
    private void updateTotal(){try{total.setText(DesignSystemTypography.compactAmount(getContext(),MoneyUtils.formatRial(amount())));}catch(IllegalArgumentException ignored){total.setText(MoneyUtils.formatRial(0));}try{long value=MoneyUtils.parseWholeNumber(quantity.getInput().getText().toString());minus.setEnabled(value>1L);plus.setEnabled(value<Long.MAX_VALUE);minus.setAlpha(value>1L?1f:.35f);plus.setAlpha(value<Long.MAX_VALUE?1f:.35f);}catch(IllegalArgumentException ignored){minus.setEnabled(false);plus.setEnabled(false);}}
    /**
     * A blank selection sends the user back to search with a name error. When amount fails, the
     * price field is blamed unless the quantity does not parse or is below 1, and an overflow
     * changes only the message, not the field. For example, quantity "0" puts the error on
     * quantity. confirmed is set before apply, so a repeat tap during dismissal is ignored.
     */
    private void confirm(){if(confirmed)return;if(selection.trim().isEmpty()){showStage(false);name.setFieldError(getContext().getString(R.string.sale_picker_name_error));return;}try{amount();}catch(IllegalArgumentException e){int message=R.string.sale_picker_price_error;LedgerFieldView target=price;try{if(MoneyUtils.parseWholeNumber(quantity.getInput().getText().toString())<1L){message=R.string.sale_picker_quantity_error;target=quantity;}}catch(IllegalArgumentException ignored){message=R.string.sale_picker_quantity_error;target=quantity;}if(e instanceof SaleMoneyCalculator.CalculationException&&((SaleMoneyCalculator.CalculationException)e).error==SaleMoneyCalculator.Error.LINE_TOTAL_OVERFLOW)message=R.string.sale_picker_overflow;target.setFieldError(getContext().getString(message));target.getInput().requestFocus();return;}confirmed=true;confirmation.apply(selection,quantity.getInput().getText().toString(),price.getInput().getText().toString());dismiss();}
    /**
     * Gives the text watchers empty before and on-change methods, so each anonymous watcher only
     * defines afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher{public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}}
}
