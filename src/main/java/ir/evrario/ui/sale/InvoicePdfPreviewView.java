/*
 * Draws one page bitmap scaled to fit the view, clipped to rounded corners, and lets the user
 * pinch-zoom between 1x and 4x and drag to pan within the page edges. Setting a different bitmap
 * resets zoom and pan. While zoomed in, ancestors are asked not to intercept touches, so a drag
 * pans the page instead of scrolling the list.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class InvoicePdfPreviewView extends View {
    /**
     * panX and panY are pixel offsets from the centered position. lastX and lastY hold the
     * previous pointer position for drag deltas.
     */
    private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG); private final ScaleGestureDetector gesture; private Bitmap page; private float zoom=1f, panX, panY, lastX, lastY;
    /**
     * The scale factor multiplies the zoom and is clamped. For example, 3.5 × 1.2 = 4.2 becomes 4.
     * Back at 1x, interception is allowed again.
     */
    public InvoicePdfPreviewView(Context context, AttributeSet attrs){super(context,attrs); gesture=new ScaleGestureDetector(context,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){zoom=Math.max(1f,Math.min(4f,zoom*d.getScaleFactor()));getParent().requestDisallowInterceptTouchEvent(zoom>1f);constrain();invalidate();return true;}});
        // Shadow colors can only be set from API 28.
        setBackground(SourceSaleStyle.surface(context,-1,0,6)); setElevation(SourceSaleStyle.dp(context,8)); if(Build.VERSION.SDK_INT>=28){setOutlineSpotShadowColor(0x24111318);setOutlineAmbientShadowColor(0x24111318);} setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);}
    boolean hasPage(){return page!=null;}
    /**
     * Passing the same bitmap keeps the current zoom and pan and only redraws.
     */
    public void setPage(Bitmap value){if(page!=value){page=value;zoom=1f;panX=panY=0f;}invalidate();}
    /**
     * fit is the smaller ratio, so the whole page fits. For a 1000×1400 view and a 1000×1415 page,
     * fit is about 0.989, giving a width of about 989 and left of about 5.5. At 1x the page is
     * top-aligned with no pan, since constrain allows 0. When zoomed, it is centered plus pan.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(page==null)return;float fit=Math.min(getWidth()/(float)page.getWidth(),getHeight()/(float)page.getHeight());float width=page.getWidth()*fit*zoom,height=page.getHeight()*fit*zoom;float left=(getWidth()-width)/2f+panX,top=zoom==1f?0:(getHeight()-height)/2f+panY;Path clip=new Path();float radius=6f*getResources().getDisplayMetrics().density;clip.addRoundRect(new RectF(left,top,left+width,top+height),radius,radius,Path.Direction.CW);canvas.save();canvas.clipPath(clip);canvas.drawBitmap(page,null,new RectF(left,top,left+width,top+height),paint);canvas.restore();}
    /**
     * With no page it returns false so touches pass through. When a finger lifts, the drag anchor
     * moves to the remaining finger to avoid a jump. A lift ends with performClick for
     * accessibility.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(page==null)return false;gesture.onTouchEvent(event);if(event.getActionMasked()==MotionEvent.ACTION_DOWN){lastX=event.getX();lastY=event.getY();}else if(event.getActionMasked()==MotionEvent.ACTION_POINTER_UP){int keep=event.getActionIndex()==0?1:0;lastX=event.getX(keep);lastY=event.getY(keep);}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&!gesture.isInProgress()&&event.getPointerCount()==1){panX+=event.getX()-lastX;panY+=event.getY()-lastY;lastX=event.getX();lastY=event.getY();constrain();invalidate();}else if(event.getActionMasked()==MotionEvent.ACTION_UP)performClick();return true;}
    /**
     * Returns true to report the click as handled.
     */
    @Override public boolean performClick(){super.performClick();return true;}
    // Keeps the panned page from moving past its edges at the current zoom
    private void constrain(){if(page==null)return;float fit=Math.min(getWidth()/(float)page.getWidth(),getHeight()/(float)page.getHeight());float maxX=Math.max(0,(page.getWidth()*fit*zoom-getWidth())/2f),maxY=Math.max(0,(page.getHeight()*fit*zoom-getHeight())/2f);panX=Math.max(-maxX,Math.min(maxX,panX));panY=Math.max(-maxY,Math.min(maxY,panY));}
}
