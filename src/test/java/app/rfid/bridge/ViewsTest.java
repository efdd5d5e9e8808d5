/*
 * Robolectric tests that render real views into bitmaps and check single pixels. The first test
 * writes a small green PNG to the cache directory and builds the project list adapter from two
 * arrays that line up by position: icon URIs and names. It then checks each row's text and icon,
 * including the fallback used for an empty URI. The second test draws the switch through render in
 * three states: off, checked, and with a border. After each render, has looks for exact colours in
 * the result.
 */
package app.rfid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.JOINRF.PSTK.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed so that createBitmap, compress, decoding and draw produce real
 * pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void projectListShowsNameAndIconOrTheDefaultIcon() throws Exception {
        // The icon is stored as a real PNG file, so the adapter has to load and decode it from a
        // file URI.
        File icon = new File(ctx.getCacheDir(), "project.png");
        Bitmap green = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Row 0 gets the file URI and "Stock"; row 1 gets an empty URI and "Audit".
        ProjectListAdapter adapter = new ProjectListAdapter(ctx,
                new String[] {Uri.fromFile(icon).toString(), ""}, new String[] {"Stock", "Audit"});
        FrameLayout parent = new FrameLayout(ctx);

        // Passing a null convertView makes each call build a fresh row.
        View row = adapter.getView(0, null, parent);
        assertEquals("Stock", ((TextView) row.findViewById(R.id.projectNameTextView)).getText().toString());
        Bitmap shown = bitmapOf((ImageView) row.findViewById(R.id.projectIconImageView));
        // A width of 5 shows the decoded file itself is displayed, and pixel (2, 3) lies inside
        // its 5x7 area.
        assertEquals(5, shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(2, 3));

        row = adapter.getView(1, null, parent);
        assertEquals("Audit", ((TextView) row.findViewById(R.id.projectNameTextView)).getText().toString());
        Bitmap fallback = bitmapOf((ImageView) row.findViewById(R.id.projectIconImageView));
        // With an empty URI the row shows the default icon, checked by one fixed opaque colour at
        // (4, 4).
        assertEquals(0xFF1565C0, fallback.getPixel(4, 4));
        // getItem returns the name for a position, not its icon URI.
        assertEquals("Audit", adapter.getItem(1));
    }

    @Test
    public void borderSwitchDrawsThumbTrackAndOptionalBorder() {
        BorderSwitch sw = new BorderSwitch(ctx);
        Bitmap off = render(sw);
        assertTrue(has(off, 0xFF9E9E9E));
        assertTrue(has(off, 0xFFC62828));
        assertFalse(has(off, 0xFF2E7D32));
        // With no border, the top-left corner stays fully transparent, that is ARGB 0.
        assertEquals(0, off.getPixel(0, 0));

        sw.setChecked(true);
        assertTrue(has(render(sw), 0xFF2E7D32));

        // drawBorder is a plain field, so render has to lay out and draw again to show the change.
        sw.drawBorder = true;
        Bitmap framed = render(sw);
        // Masking with 0xFFFFFF drops alpha: the corner must be black in RGB and more than half
        // opaque, which allows some anti-aliasing.
        assertEquals(0, framed.getPixel(0, 0) & 0xFFFFFF);
        assertTrue(Color.alpha(framed.getPixel(0, 0)) > 0x80);
    }

    /**
     * Throws ClassCastException if the view's drawable is not a BitmapDrawable.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * UNSPECIFIED lets the view pick its natural size; layout then adds 20 px to each side length,
     * and the bitmap matches the laid-out size.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth() + 20, view.getMeasuredHeight() + 20);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Compares full ARGB values, so only an exact match counts and blended edge pixels are
     * ignored; returns at the first hit.
     */
    private static boolean has(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
