package ir.evrario.ui;

import android.annotation.TargetApi;
import android.os.Build;

import ir.evrario.ui.sale.InvoicePdfPreviewView;

/** Keeps the outline shadow color setters apart from callers that run on older API levels. */
@TargetApi(Build.VERSION_CODES.P)
public final class ShadowColorApi {
    private ShadowColorApi() {}

    /**
     * Outline shadow colors exist only from API 28 (P), so callers must check the level before
     * calling either method.
     */
    public static void setAmbientShadow(InvoicePdfPreviewView view, int color) {
        view.setOutlineAmbientShadowColor(color);
    }

    public static void setSpotShadow(InvoicePdfPreviewView view, int color) {
        view.setOutlineSpotShadowColor(color);
    }
}
