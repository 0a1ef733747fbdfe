/*
 * Shows a generated invoice PDF as a vertical stack of page views inside a scroll view, followed
 * by an optional options view. showDocument builds one slot per page, pre-sized to the page's
 * ratio, and shows the supplied first-page bitmap. Other pages are rendered lazily by
 * renderVisible on one background thread, which is triggered by scrolling, width changes and each
 * rebuild. The render window runs from half a screen above the viewport to half a screen below it.
 * For example, with height 1000 and scrollY 2000 it covers 1500 to 3500. A revision counter
 * discards results that arrive after a rebuild or detach.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.util.PersianDigits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All view fields are read and written on the UI thread. The executor task uses only the captured
 * file and page index, and hands its bitmap back through post.
 */
public final class InvoiceDocumentPreview extends ScrollView {
    /**
     * slots and pending are parallel lists indexed by page. pending marks a queued render so a
     * page isn't queued twice. A failed render clears its flag and leaves the slot empty, so a
     * later pass retries it.
     */
    private final LinearLayout paper; private final ArrayList<InvoicePdfPreviewView> slots=new ArrayList<>(); private final ArrayList<Boolean> pending=new ArrayList<>(); private final ExecutorService renderer=Executors.newSingleThreadExecutor(); private File document; private Bitmap first; private View options; private int revision; private boolean closed;
    /**
     * paper is the single child a ScrollView allows. The 24dp side padding is what showDocument
     * subtracts twice when it sizes the slots.
     */
    public InvoiceDocumentPreview(Context context, AttributeSet attrs){super(context,attrs); setFillViewport(false); setClipToPadding(false); setPadding(dp(24),dp(10),dp(24),dp(12)); paper=new LinearLayout(context); paper.setOrientation(LinearLayout.VERTICAL); paper.setClipChildren(false); paper.setClipToPadding(false); addView(paper,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    /**
     * The options view is moved from its layout parent into the stack. Each rebuild in
     * showDocument re-adds it after the pages.
     */
    public void setOptions(View value){options=value; ((ViewGroup)value.getParent()).removeView(value); paper.addView(value,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * The same file with the same first page is ignored; a file generated again under the same
     * name comes with a new first page and is shown. The revision bump makes in-flight renders for
     * the old file discard their result. Each slot is sized from its page ratio before rendering
     * so the scroll height is right at once. The width matches the 24dp side padding.
     */
    public void showDocument(File file, Bitmap firstPage, int pageCount){if(document!=null&&document.equals(file)&&first==firstPage)return; document=file; first=firstPage; revision++; paper.removeAllViews(); slots.clear(); pending.clear(); if(file==null){if(options!=null)paper.addView(options,new LinearLayout.LayoutParams(-1,-2));return;} for(int i=0;i<pageCount;i++){if(pageCount>1){TextView label=new TextView(getContext());SourceSaleStyle.weight(label,700);label.setTextSize(11);label.setTextColor(0xFF4A505C);label.setGravity(Gravity.CENTER);label.setText(getContext().getString(R.string.invoice_preview_page,PersianDigits.localize(Integer.toString(i+1)),PersianDigits.localize(Integer.toString(pageCount))));LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(-1,-2);labelParams.topMargin=i==0?0:dp(16);labelParams.bottomMargin=dp(6);paper.addView(label,labelParams);}InvoicePdfPreviewView view=new InvoicePdfPreviewView(getContext(),null);view.setTag("invoice-document-page-"+i);view.setContentDescription(getContext().getString(R.string.invoice_preview_page,PersianDigits.localize(Integer.toString(i+1)),PersianDigits.localize(Integer.toString(pageCount))));int width=Math.max(1,getResources().getDisplayMetrics().widthPixels-dp(24)*2);float ratio=i==0&&firstPage!=null?(float)firstPage.getHeight()/firstPage.getWidth():pageRatio(file,i);paper.addView(view,new LinearLayout.LayoutParams(-1,Math.round(width*ratio)));slots.add(view);pending.add(false);if(i==0)view.setPage(firstPage);} if(options!=null)paper.addView(options,new LinearLayout.LayoutParams(-1,-2)); scrollTo(0,0); post(this::renderVisible);}
    // Height/width of the given page, or a fallback ratio when the file can't be read
    private float pageRatio(File file,int index){try(ParcelFileDescriptor d=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer r=new PdfRenderer(d);PdfRenderer.Page p=r.openPage(index)){return (float)p.getHeight()/p.getWidth();}catch(IOException ignored){return 1.4151261f;}}
    /**
     * Out-of-range indexes are ignored. The scroll is posted so a freshly rebuilt stack has its
     * positions laid out, and it leaves 24dp above the page. For example, a top of 900px at
     * density 2 scrolls to 852, clamped at 0.
     */
    public void scrollToPage(int index){if(index>=0&&index<slots.size())post(()->smoothScrollTo(0,Math.max(0,slots.get(index).getTop()-dp(24))));}
    /**
     * Runs on every scroll step; the hasPage and pending checks stop pages from being queued
     * again.
     */
    @Override protected void onScrollChanged(int l,int t,int ol,int ot){super.onScrollChanged(l,t,ol,ot); renderVisible();}
    /**
     * A height-only change schedules no pass here. The pass is posted so it sees the new layout.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight); if(width!=oldWidth&&document!=null)post(this::renderVisible);}
    // Renders pages within half a screen of the viewport and drops bitmaps of pages outside it
    private void renderVisible(){if(document==null||closed||getHeight()==0)return;int visibleTop=getScrollY()-getHeight()/2;int visibleBottom=getScrollY()+getHeight()*3/2;for(int i=0;i<slots.size();i++){InvoicePdfPreviewView view=slots.get(i);if(view.getBottom()<visibleTop||view.getTop()>visibleBottom){view.setPage(null);continue;}if(view.hasPage()||pending.get(i))continue;pending.set(i,true);int expected=revision;File file=document;int index=i;renderer.execute(()->{Bitmap page=null;try(ParcelFileDescriptor d=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer r=new PdfRenderer(d);PdfRenderer.Page p=r.openPage(index)){page=Bitmap.createBitmap(1000,Math.round(1000f*p.getHeight()/p.getWidth()),Bitmap.Config.ARGB_8888);page.eraseColor(Color.WHITE);p.render(page,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);}catch(Exception ignored){}final Bitmap rendered=page;post(()->{if(closed||expected!=revision)return;pending.set(index,false);if(rendered==null)return;int width=Math.max(1,getWidth()-getPaddingLeft()-getPaddingRight());view.getLayoutParams().height=Math.round(width*(float)rendered.getHeight()/rendered.getWidth());view.requestLayout();if(view.getBottom()>=getScrollY()-getHeight()/2&&view.getTop()<=getScrollY()+getHeight()*3/2)view.setPage(rendered);});});}}
    /**
     * closed and the revision bump make any queued UI callback return early. closed is never
     * cleared, so renderVisible returns before reaching the shut-down executor.
     */
    @Override protected void onDetachedFromWindow(){closed=true;revision++;renderer.shutdownNow();super.onDetachedFromWindow();}
    /**
     * Rounds to whole pixels. For example, 24dp at density 2.625 gives 63px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
