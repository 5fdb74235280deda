/*
 * Test page that paints a blue grid of numbered 100-unit cells for both page interfaces, and
 * records each draw request so tests can assert where it went. draw keeps a copy of the output
 * rectangle in a volatile field; drawPatch appends a text entry under the list's lock, which
 * readers take too.
 */
package net.norrorio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import net.norrorio.widget.PageView;
import net.norrorio.widget.PatchPageView;

/** A drawn test page: a grid of numbered 100-unit cells. Records where it was asked to draw. */
public class GridPage implements PageView.Page, PatchPageView.Page {
    private final int mWidth;
    private final int mHeight;
    public volatile Rect lastOutRect;
    /** each drawPatch call as "fullWxfullH@x,y patchWxpatchH" */
    public final List<String> patches = new ArrayList<>();

    public GridPage(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public float getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public float getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void draw(Bitmap bitmap, Rect viewRect, Rect outRect) {
        // Copied, so later changes to the caller's Rect don't alter the record.
        lastOutRect = new Rect(outRect);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(outRect.left, outRect.top);
        // Maps page units onto the out rectangle; a 600-wide page drawn into a 300-wide rect gets
        // scale 0.5.
        canvas.scale(outRect.width() / (float) mWidth, outRect.height() / (float) mHeight);
        drawGrid(canvas);
    }

    @Override
    public void drawPatch(Bitmap bitmap, int fullWidth, int fullHeight, int patchX, int patchY, int patchWidth, int patchHeight) {
        synchronized (patches) {
            patches.add(fullWidth + "x" + fullHeight + "@" + patchX + "," + patchY + " " + patchWidth + "x" + patchHeight);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Shifts the patch's corner to the bitmap origin, then scales the page to the full size; a
        // patch at 0,-50 draws the page 50 px down.
        canvas.translate(-patchX, -patchY);
        canvas.scale(fullWidth / (float) mWidth, fullHeight / (float) mHeight);
        drawGrid(canvas);
    }

    private void drawGrid(Canvas canvas) {
        Paint line = new Paint();
        line.setColor(Color.rgb(40, 90, 160));
        line.setStrokeWidth(3);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(40);
        for (int x = 0; x <= mWidth; x += 100) canvas.drawLine(x, 0, x, mHeight, line);
        for (int y = 0; y <= mHeight; y += 100) canvas.drawLine(0, y, mWidth, y, line);
        // Cells are numbered row by row from 1 at the top left; a 600-wide page has 6 per row, so
        // the second row starts at 7.
        for (int y = 0, n = 1; y < mHeight; y += 100) {
            for (int x = 0; x < mWidth; x += 100, n++) canvas.drawText(String.valueOf(n), x + 25, y + 65, text);
        }
    }
}
