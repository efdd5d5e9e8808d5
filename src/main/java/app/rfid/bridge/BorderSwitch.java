/*
 * Draws a one-pixel rectangular outline behind a switch that uses the app's own thumb and track
 * drawables; the outline shows only when drawBorder is set to true.
 */
package app.rfid.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

import com.JOINRF.PSTK.R;

public class BorderSwitch extends Switch {

    Paint borderPaint =new Paint();
    boolean drawBorder=false;

    public BorderSwitch(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        //styling
        setThumbResource(R.drawable.switch_thumb);
        setTrackResource(R.drawable.switch_bg);
        setThumbTextPadding(5);

    }


    @Override
    protected void onDraw(Canvas canvas) {

        // The outline is drawn before super.onDraw so the switch paints over it; subtracting 1
        // keeps the right and bottom edges inside the view.
        if (drawBorder) canvas.drawRect(0,0,getWidth()-1, getHeight()-1,borderPaint);
        super.onDraw(canvas);
    }
}
