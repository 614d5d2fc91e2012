// 替身：Android 的 pdf 引擎（pdfium）在 Robolectric 中没有，这个 Robolectric shadow
// 代替隐藏类 android.graphics.pdf.PdfProcessor，交给 PDFBox 读页数、页面尺寸并绘制页面。
// PdfRenderer 与 PdfRenderer.Page 仍是 Android 自己的。只用于测试与启动示例。
package org.cocos2dx.cpp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LoadParams is ignored in create, so no password is applied, unlike the real processor.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ensurePdfDestroyed();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        document = Loader.loadPDF(in.readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    //页面尺寸，单位为点
    @Implementation
    protected int getPageWidth(int pageNum) {
        return (int) document.getPage(pageNum).getCropBox().getWidth();
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return (int) document.getPage(pageNum).getCropBox().getHeight();
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    //整页缩放绘制到 bitmap
    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform,
            RenderParams params, boolean renderFormFields) throws IOException {
        // Clip, transform, params and renderFormFields are ignored, unlike the real processor; the
        // page is scaled by bitmap width, so a 612-point page on a 1224-pixel bitmap renders at
        // 144 DPI.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) width / getPageWidth(pageNum);
        BufferedImage image = new PDFRenderer(document).renderImageWithDPI(pageNum, 72 * scale);
        int[] pixels = new int[width * height];
        image.getRGB(0, 0, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()), pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) {
            document.close();
            document = null;
        }
    }
}
