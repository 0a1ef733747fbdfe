/*
 * Shows one stored customer, found by the id extra, on a read-only screen with call, copy-code and
 * edit actions. onResume calls loadCustomer, which puts the screen into its loading state and
 * reads the row on a worker thread while holding a lease from the application's ledger operation
 * gate. The result is posted back to the UI thread and dropped unless its generation token is
 * still current. bind then fills the header, rebuilds the detail card in code and shows or hides
 * the opening-balance block. The main-looper handler and the hideFeedback runnable share the copy
 * banner, which copyCode shows and loadCustomer and onStop hide.
 */
package ir.evrario.ui.customer;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;
import ir.evrario.util.PhoneDisplay;

import java.util.GregorianCalendar;

public final class CustomerInformationActivity extends DesignSystemActivity {
    /**
     * Key under which the customer id is read as a long, and also reused as the id key when
     * opening CustomerEditActivity.
     */
    public static final String EXTRA_CUSTOMER_ID = "ir.evrario.extra.CUSTOMER_ID";
    /**
     * Bound to the main looper, so the delayed banner hide runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reads the feedback field when it runs, not when it is built, because the lambda exists
     * before onCreate assigns the view; the null check makes it a no-op until then.
     */
    private final Runnable hideFeedback = () -> { View current = this.feedback; if (current != null) current.setVisibility(View.GONE); };
    private AppDatabase database;
    private LedgerStateView state;
    private View scroll;
    private View feedback;
    private TextView feedbackText;
    private Button editButton;
    /**
     * Last bound customer; null while loading or when none was found, and dial, copyCode and the
     * edit click all do nothing while it is null.
     */
    private CustomerEntity customer;
    // Incremented on every load and on stop so that stale background results are ignored.
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call below, or those lookups return
        // null.
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_customer_information);
        database = AppDatabase.getInstance(this); BackNavigation.register(this, this::finish);
        LedgerPageHeaderView header = findViewById(R.id.customer_information_header);
        header.setBackButtonId(R.id.button_top_back); header.setOnBackClickListener(v -> finish());
        ImageButton back = header.findViewById(R.id.button_top_back); back.setImageResource(R.drawable.account_source_back); back.setContentDescription(getString(R.string.customer_information_back));
        // Styles each TextView child of the header. The cast to LinearLayout.LayoutParams relies
        // on the header's children carrying LinearLayout params, as the edit button added below
        // does.
        for (int i = 0; i < header.getChildCount(); i++) { View child = header.getChildAt(i); if (child instanceof TextView) { style((TextView) child, 20, 800, R.color.ds_color_text_primary); ((LinearLayout.LayoutParams) child.getLayoutParams()).setMarginStart(dp(4)); } }
        // The edit button is built in code and appended after the existing header children. It
        // starts disabled and only bind enables it, so it cannot open the editor before a row
        // loads. The click passes the id and also the customer code as it was at bind time, under
        // "customer.edit.expectedCode".
        editButton = new Button(this); editButton.setId(R.id.customer_information_edit); editButton.setText(R.string.customer_edit_action); editButton.setAllCaps(false); style(editButton, 14, 700, R.color.ds_color_text_primary); editButton.setMinHeight(dp(48)); editButton.setMinimumHeight(dp(48)); editButton.setMinWidth(0); editButton.setMinimumWidth(0); editButton.setBackgroundTintList(null); editButton.setBackground(new InsetDrawable(new RippleDrawable(ColorStateList.valueOf(getColor(R.color.ds_color_ripple)), SourceSaleStyle.surface(this, getColor(R.color.ds_color_surface), getColor(R.color.customer_create_border), 20), null), 0, dp(4), 0, dp(4))); editButton.setPadding(dp(14), 0, dp(14), 0); editButton.setElevation(0); editButton.setStateListAnimator(null); Drawable edit = getDrawable(R.drawable.sabt_ic_edit).mutate(); edit.setTint(getColor(R.color.ds_color_text_primary)); edit.setBounds(0,0,dp(16),dp(16)); editButton.setCompoundDrawablesRelative(edit,null,null,null); editButton.setCompoundDrawablePadding(dp(6)); header.addView(editButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); editButton.setEnabled(false); editButton.setOnClickListener(v -> { if (customer != null) startActivity(new Intent(this, CustomerEditActivity.class).putExtra(EXTRA_CUSTOMER_ID, customer.id).putExtra("customer.edit.expectedCode", customer.customerCode)); });
        style(findViewById(R.id.customer_information_avatar), 26, 700, R.color.ds_color_surface); style(findViewById(R.id.customer_information_name), 22, 800, R.color.ds_color_text_primary); style(findViewById(R.id.customer_information_since), 13, 500, R.color.customer_information_muted);
        // The scroll content and the state view take turns: loadCustomer hides the scroll and
        // shows loading, and bind hides the state view and shows the scroll.
        scroll = findViewById(R.id.customer_information_scroll); state = findViewById(R.id.customer_information_state); state.setSourceTitleWeight(700); feedback = findViewById(R.id.customer_information_feedback); feedbackText = findViewById(R.id.customer_information_feedback_text); style(feedbackText, 14, 600, R.color.ds_color_surface);
    }
    /**
     * Reloads on every resume, so coming back from the edit screen shows the row as it is now
     * stored.
     */
    @Override protected void onResume() { super.onResume(); loadCustomer(); }
    /**
     * Bumping generation invalidates any load still running, so its result is dropped even if the
     * activity resumes later. The pending hide is removed and run at once, so the banner is not
     * still showing on return.
     */
    @Override protected void onStop() { generation++; handler.removeCallbacks(hideFeedback); hideFeedback.run(); super.onStop(); }
    private void loadCustomer() {
        // Example: with generation at 3 the token is 4; if onStop raises generation to 5 before
        // the read ends, current(4) fails and the result is ignored. A missing or non-positive id
        // (the default is 0) shows not-found without starting a thread.
        final int token = ++generation; customer=null; editButton.setEnabled(false); scroll.setVisibility(View.GONE); hideFeedback.run(); state.showLoading(); long id=getIntent().getLongExtra(EXTRA_CUSTOMER_ID,0L); if(id<=0) {notFound(); return;}
        // The lease is closed by try-with-resources once getById returns and the UI work has been
        // posted. A RuntimeException from acquire or the query shows an error state whose retry
        // calls loadCustomer again under a new token.
        new Thread(()->{ LedgerOperationGate gate=((SabtItApplication)getApplication()).getLedgerOperationGate(); try(LedgerOperationGate.Lease lease=gate.acquire()){ CustomerEntity loaded=database.customerDao().getById(id); runOnUiThread(()->{ if(!current(token)) return; if(loaded==null) notFound(); else bind(loaded); }); } catch(RuntimeException e){ runOnUiThread(()->{ if(current(token)) state.showError(getString(R.string.customer_information_load_failed), "", v->loadCustomer()); }); } }, "customer-information").start();
    }
    /**
     * A result applies only if no later load or stop has happened and the activity is neither
     * finishing nor destroyed.
     */
    private boolean current(int token){return token==generation&&!isFinishing()&&!isDestroyed();} private void notFound(){state.showEmpty(getString(R.string.customer_not_found), "");}
    /**
     * The card is cleared first, so binding again on each resume does not stack duplicate rows.
     * The avatar takes the first code point of the trimmed name, so a leading surrogate pair stays
     * whole, and a blank name leaves it empty. Phone and code rows are always added, with a
     * placeholder and a disabled action when the value is missing; address and note blocks appear
     * only when not blank. A balance of Long.MIN_VALUE must be caught before Math.abs, which would
     * leave it negative. Example: -50000 shows the amount 50000 with the credit label.
     */
    private void bind(CustomerEntity c){ customer=c; editButton.setEnabled(true); ((TextView)findViewById(R.id.customer_information_name)).setText(c.name); String initial=c.name==null?"":c.name.trim(); ((TextView)findViewById(R.id.customer_information_avatar)).setText(initial.isEmpty()?"":initial.substring(0,initial.offsetByCodePoints(0,1))); TextView since=findViewById(R.id.customer_information_since); String date=creationDateText(c.createdAt); since.setVisibility(date.isEmpty()?View.GONE:View.VISIBLE); since.setText(date.isEmpty()?"":getString(R.string.customer_information_since,date)); LinearLayout card=findViewById(R.id.customer_information_card); card.removeAllViews(); boolean hasPhone=!CustomerContactPresentation.dialNumber(c.phone).isEmpty(); boolean hasCode=c.customerCode!=null&&!c.customerCode.trim().isEmpty(); addFact(card, R.string.customer_information_mobile, hasPhone?PhoneDisplay.format(c.phone):getString(R.string.account_phone_missing), R.id.customer_information_phone, R.id.customer_information_call, R.string.customer_information_call, R.drawable.account_source_phone, hasPhone,true,v->dial()); divider(card); addFact(card,R.string.customer_code_label,hasCode?PersianDigits.localize(c.customerCode):getString(R.string.account_phone_missing),R.id.customer_information_code,R.id.customer_information_copy,R.string.customer_information_copy,R.drawable.sabt_ic_copy,hasCode,false,v->copyCode()); if(c.address!=null&&!c.address.trim().isEmpty()){ divider(card); LinearLayout block=new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(dp(16),dp(12),dp(16),dp(12)); block.addView(label(getString(R.string.customer_create_address)),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView address=text(c.address,14,400,R.color.ds_color_text_primary); address.setId(R.id.customer_information_address); address.setTextIsSelectable(true); SourceSaleStyle.lineHeight(address,25f); block.addView(address,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); card.addView(block,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); } if(c.note!=null&&!c.note.trim().isEmpty()){ divider(card); LinearLayout block=new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(dp(16),dp(12),dp(16),dp(12)); block.addView(label(getString(R.string.customer_note_label)),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView note=text(c.note,15,400,R.color.ds_color_text_primary); note.setId(R.id.customer_information_note); note.setTextIsSelectable(true); SourceSaleStyle.lineHeight(note,27f); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(1); block.addView(note,params); card.addView(block,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); } findViewById(R.id.customer_information_opening).setVisibility(c.openingBalanceRial==0?View.GONE:View.VISIBLE); if(c.openingBalanceRial!=0){ TextView openingTitle=findViewById(R.id.customer_information_opening_title); TextView value=findViewById(R.id.customer_information_opening_amount); TextView recorded=findViewById(R.id.customer_information_opening_recorded); style(openingTitle,12,400,R.color.customer_information_muted); style(value,16,600,R.color.ds_color_text_primary); style(recorded,12,400,R.color.customer_information_muted); if(c.openingBalanceRial==Long.MIN_VALUE) value.setText(R.string.customer_opening_unreadable); else value.setText(MoneyUtils.formatRial(Math.abs(c.openingBalanceRial))+" · "+getString(c.openingBalanceRial>0?R.string.balance_owes:R.string.balance_credit)); String openingDate=c.openingRecordedAt==null?"":creationDateText(c.openingRecordedAt); recorded.setVisibility(openingDate.isEmpty()?View.GONE:View.VISIBLE); recorded.setText(openingDate.isEmpty()?"":getString(R.string.customer_opening_recorded,openingDate)); } state.hide(); scroll.setVisibility(View.VISIBLE); }
    /**
     * Returns "" for non-positive millis, a Gregorian year above 9999, Jalali parts out of range
     * or any RuntimeException, and callers hide the view when they get "". The month name comes
     * from the resource array at index month-1, so month 1 uses entry 0. The day, month and year
     * are joined with spaces before the digits are localized.
     */
    private String creationDateText(long millis){ if(millis<=0) return ""; try{ GregorianCalendar c=new GregorianCalendar(); c.setTimeInMillis(millis); if(c.get(GregorianCalendar.YEAR)>9999) return ""; JalaliDateUtils.JalaliDate date=JalaliDateUtils.fromEpochMillis(millis); String[] months=getResources().getStringArray(R.array.jalali_month_names); return date.year<=0||date.month<1||date.month>months.length||date.day<1||date.day>31?"":PersianDigits.localize(date.day+" "+months[date.month-1]+" "+date.year); } catch(RuntimeException e){ return ""; } }
    /**
     * The row is forced right-to-left, while the value uses left-to-right text direction with
     * right gravity, so digits read in order but still line up with the row's right edge. A
     * primary action gets a filled primary-colour surface with no border, and the others get an
     * outlined surface. The icon is tinted from the button's current text colour, so style must
     * run first. A disabled action stays visible at 40% alpha.
     */
    private void addFact(LinearLayout card,int labelRes,String value,int valueId,int actionId,int actionRes,int iconRes,boolean enabled,boolean primary,View.OnClickListener action){ LinearLayout row=new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(64)); row.setPadding(dp(12),dp(8),dp(16),dp(8)); LinearLayout text=new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.addView(label(getString(labelRes)),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView valueView=text(value,16,600,R.color.ds_color_text_primary); valueView.setId(valueId); valueView.setTextDirection(View.TEXT_DIRECTION_LTR); valueView.setGravity(Gravity.RIGHT); valueView.setTextIsSelectable(true); LinearLayout.LayoutParams valueParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); valueParams.topMargin=dp(1); text.addView(valueView,valueParams); LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); textParams.setMarginEnd(dp(12)); row.addView(text,textParams); Button button=new Button(this); button.setId(actionId); button.setText(actionRes); button.setAllCaps(false); style(button,13,700,primary?R.color.ds_color_surface:R.color.ds_color_text_primary); button.setBackgroundTintList(null); button.setBackground(new InsetDrawable(new RippleDrawable(ColorStateList.valueOf(getColor(primary?R.color.customer_information_primary_ripple:R.color.ds_color_ripple)), SourceSaleStyle.surface(this,getColor(primary?R.color.ds_color_primary:R.color.ds_color_surface),primary?0:getColor(R.color.account_source_outline),12), null), 0,dp(2),0,dp(2))); button.setPadding(dp(14),0,dp(14),0); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setMinWidth(0); button.setMinimumWidth(0); button.setElevation(0); button.setStateListAnimator(null); Drawable icon=getDrawable(iconRes).mutate(); icon.setTint(button.getCurrentTextColor()); icon.setBounds(0,0,dp(16),dp(16)); button.setCompoundDrawablesRelative(icon,null,null,null); button.setCompoundDrawablePadding(dp(6)); button.setEnabled(enabled); button.setAlpha(enabled?1f:.4f); button.setOnClickListener(action); row.addView(button,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); card.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
    /**
     * A 1dp full-width separator placed between rows of the card.
     */
    private void divider(LinearLayout card){View d=new View(this); d.setBackgroundColor(getColor(R.color.customer_information_separator)); card.addView(d,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));}
    /**
     * label makes the muted 12sp caption shown above each value; text builds a styled,
     * start-aligned TextView for a value.
     */
    private TextView label(String s){return text(s,12,500,R.color.customer_information_muted);} private TextView text(String s,int sp,int weight,int color){TextView t=new TextView(this); style(t,sp,weight,color); t.setText(s); t.setGravity(Gravity.START); return t;}
    /**
     * Font weight is applied through SourceSaleStyle, and dp converts through the same helper so
     * all sizes here agree.
     */
    private void style(TextView t,int sp,int weight,int color){t.setTextSize(sp); t.setTextColor(getColor(color)); SourceSaleStyle.weight(t,weight);} private int dp(int value){return SourceSaleStyle.dp(this,value);}
    /**
     * Reads the number again from the current customer. ACTION_DIAL only opens the dialer with the
     * number filled in, and a missing dialer app or a SecurityException falls back to a short
     * toast.
     */
    private void dial(){ if(customer==null) return; String phone=CustomerContactPresentation.dialNumber(customer.phone); if(phone.isEmpty()) return; try{startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));}catch(ActivityNotFoundException | SecurityException e){Toast.makeText(this,R.string.account_dialer_unavailable,Toast.LENGTH_SHORT).show();}}
    /**
     * Any earlier banner and its timer are cleared first, so a second copy restarts the countdown.
     * The clipboard gets the raw code, while the banner shows the localized code only if it has at
     * most 24 chars and a generic message otherwise. The banner stays 4000 ms, or on API 29 and up
     * the accessibility service's recommended timeout for text and icons, which can be longer.
     */
    private void copyCode(){ if(customer==null||customer.customerCode==null||customer.customerCode.trim().isEmpty()) return; handler.removeCallbacks(hideFeedback); hideFeedback.run(); ClipboardManager manager=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(manager==null){Toast.makeText(this,R.string.account_copy_unavailable,Toast.LENGTH_SHORT).show();return;} try{manager.setPrimaryClip(ClipData.newPlainText(getString(R.string.customer_code_label),customer.customerCode)); feedbackText.setText(customer.customerCode.length()<=24?getString(R.string.customer_information_copied,PersianDigits.localize(customer.customerCode)):getString(R.string.customer_code_copied)); feedback.setVisibility(View.VISIBLE); handler.removeCallbacks(hideFeedback); AccessibilityManager accessibility=(AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE); long delay=Build.VERSION.SDK_INT>=29&&accessibility!=null?accessibility.getRecommendedTimeoutMillis(4000,AccessibilityManager.FLAG_CONTENT_ICONS|AccessibilityManager.FLAG_CONTENT_TEXT):4000; handler.postDelayed(hideFeedback,delay);}catch(SecurityException e){Toast.makeText(this,R.string.account_copy_unavailable,Toast.LENGTH_SHORT).show();}}
}
