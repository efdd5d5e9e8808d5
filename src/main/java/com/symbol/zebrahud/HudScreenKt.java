/*
 * Builds HUD screens as Android views and sends them. The public methods inflate a layout through
 * Hud.createHudView, fill it in and return what Hud.sendHudView returns; the image and message
 * screens clear the display instead when given nothing to show. hudDrawJim is the data-driven
 * path: it parses one or two JSON layouts into ScreenData and adds percentage guidelines to a
 * ConstraintLayout. It then adds text and image widgets pinned to those guidelines by index, after
 * an optional splash image.
 */
package com.symbol.zebrahud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.symbol.zebrahudservice.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

public final class HudScreenKt {

    // Returns the view ID of the guideline at the given index, or 0 if there is none.
    private static final int getGuidelineViewID(int tableIndex, List<Integer> idList) {
        int ID;

        // For example, with two guidelines, index 2 or -1 gives 0, which is ConstraintLayout's
        // parent id, so that widget edge attaches to the layout's own edge.
        if (-1 == tableIndex || tableIndex >= idList.size())
            ID = 0;
        else
            ID = idList.get(tableIndex);

        return ID;
    }


    // Parse color string
    private static final int parseColor(Activity activity, String colorString, int fall) {
        int color;
        try {
            // Any parse failure, including null or empty text, falls back to the color resource id
            // in fall, resolved through the activity.
            color = Color.parseColor(colorString);
        } catch (Exception e) {
            color = ContextCompat.getColor(activity, fall);
        }

        return color;
    }

    // Draw a widgetized screen from a layoutFile.
    public static final byte[] hudDrawJim(Activity activity, final Hud hud,
                                          String layoutFile, String fileDir, String splashImage, String optLayoutFile)
                                          throws RemoteException, IOException {

        // Init the layouts from an external file source.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(hud, "hud");

        ScreenData jimLayout = null;
        // The optional layout is parsed first and passed as parent to the main one. A blank main
        // layout leaves the optional layout alone in use, and a main layout that fails to parse
        // leaves jimLayout null.
        if (optLayoutFile != null && !StringsKt.isBlank(optLayoutFile))
            jimLayout = ScreenDataKt.createScreenData(optLayoutFile, null);

        if (layoutFile != null && !StringsKt.isBlank(layoutFile))
            jimLayout = ScreenDataKt.createScreenData(layoutFile, jimLayout);

        // Inflate the HUD view from the jim layout.
        View hudView = hud.createHudView(R.layout.hud_jim);
        // If no view could be inflated, nothing is sent and null is returned.
        if (hudView == null) return null;

        View linearView = hudView.findViewById(R.id.constraint);
        Intrinsics.checkNotNullExpressionValue(linearView, "hudView.findViewById(R.id.constraint)");
        ConstraintLayout linearLayout = (ConstraintLayout) linearView;

        // set the background frame color
        if (Intrinsics.areEqual(true, (jimLayout != null ? jimLayout.getShowFrame() : null))
            && (jimLayout.getFrameColor() != null && !StringsKt.isBlank(jimLayout.getFrameColor()))) {

            String color = jimLayout.getFrameColor();
            linearLayout.setBackgroundColor(parseColor(
                activity, (color == null) ? "" : color, android.R.color.black));

        }
        else if (Intrinsics.areEqual(false, (jimLayout != null ? jimLayout.getShowFrame() : null))) {

            // Remove paddings
            linearLayout.setPadding(0,0,0,0);
        }

        // redisplay the startup splash image if any
        boolean splashModified = false;
        // A blank fileDir falls back to the home directory, which may itself be "". new File("")
        // then resolves to the process's working directory.
        if (fileDir == null || StringsKt.isBlank(fileDir))
            fileDir = FileUtil.getHomeDirectory(activity);

        String filePath = new File(fileDir).getAbsolutePath();
        if (filePath == null || StringsKt.isBlank(filePath))
            filePath = ".";

        if (splashImage != null && !StringsKt.isBlank(splashImage)) {

            ImageView imageView = new ImageView(activity);
            imageView.setId(View.generateViewId());
            imageView.setLayoutParams(
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.0f));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The splash is added only if the file loads; splashModified records that for the
            // no-layout case below.
            if(FileUtil.loadImageToView(imageView, filePath+"/"+splashImage)) {
                linearLayout.addView(imageView);
                splashModified = true;
            }
        }

        // If no layout is given, return the splashimage. If none, just return.
        if (jimLayout == null)
            return (splashModified) ? hud.sendHudView(hudView) : null;

        // Create the guidelines and store their view IDs in the guideLineTable
        // in the same order as in the layout data.
        List<Integer> guideLineTable = new ArrayList<>();

        for (ScreenData.Guideline guideline : jimLayout.getListGuidelines()) {

            boolean isVertical = guideline.component2();

            // set the %percentage % of the guideline
            float index = guideline.component3();

            // A vertical guideline gets width 0 and height MATCH_PARENT (-1), and a horizontal one
            // the reverse.
            ConstraintLayout.LayoutParams guidelineParams = new ConstraintLayout.LayoutParams(
                (isVertical) ? 0 : -1, (isVertical) ? -1 : 0);

            // In ConstraintLayout orientation 1 is vertical and 0 horizontal. guidePercent is a
            // fraction of the parent, so 0.25 places the line a quarter of the way across.
            guidelineParams.orientation = isVertical ? 1 : 0;
            guidelineParams.guidePercent = index;
            View guidelineView = new Guideline(activity);
            guidelineView.setId(View.generateViewId());
            guidelineView.setLayoutParams(guidelineParams);

            linearLayout.addView(guidelineView);
            // Table position matches the guideline's order in the layout data, which is how
            // widgets refer to it.
            guideLineTable.add(guidelineView.getId());
        }

        // Create and parametrize widgets
        for (ScreenData.WidgetParsed widgetParsed : jimLayout.getListWidgets()) {

            ScreenData.Widget widget = widgetParsed.component1();

            // Guideline indices the widget is constrained to.
            int top = widgetParsed.component2();
            int bot = widgetParsed.component3();
            int right = widgetParsed.component4();
            int left = widgetParsed.component5();

            // layout_constraint* attributes.
            ConstraintLayout.LayoutParams lp =
                new ConstraintLayout.LayoutParams(0, 0);

            lp.topToTop = getGuidelineViewID(top, guideLineTable);
            lp.bottomToBottom = getGuidelineViewID(bot, guideLineTable);
            lp.rightToRight = getGuidelineViewID(right, guideLineTable);
            lp.leftToLeft = getGuidelineViewID(left, guideLineTable);

            // Create a text UI element.
            AppCompatTextView textview =
                (WidgetType.TEXT == widget.getType()) ? new AppCompatTextView(activity) : null;

            // Create an image UI element.
            ImageView imageView =
                (WidgetType.IMAGE == widget.getType()) ? new ImageView(activity) : null;

            // Create common View parameters.
            View view = (textview != null) ? textview : imageView;

            // A widget type other than TEXT or IMAGE produces no view and is skipped.
            if (view != null) {

                view.setId(View.generateViewId());
                view.setLayoutParams(lp);

                if (!StringsKt.isBlank(widget.getColorBack())) {
                    String colorBack = widget.getColorBack();
                    view.setBackgroundColor(parseColor(
                        activity, colorBack, android.R.color.black));
                }

                // Set textview parameters
                if (textview != null) {
                    // Type 1 is uniform auto-size, so the text scales to fit the constrained box.
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(textview, 1);

                    int gravity = 0;
                    // LEFT maps to START, RIGHT to END, and any other value to horizontal center;
                    // the text is always centered vertically.
                    switch (widget.getGravity()) {
                        case LEFT:
                            gravity = Gravity.START;
                            break;
                        case RIGHT:
                            gravity = Gravity.END;
                            break;
                        default:
                            gravity = Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                    textview.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    textview.setText(widget.getData());

                    if (widget.getBold())
                        textview.setTypeface(Typeface.DEFAULT_BOLD);

                    // A missing or invalid text color falls back to white.
                    textview.setTextColor(parseColor(
                        activity, widget.getColor(), android.R.color.white));

                    // A line count of zero or less leaves the line limit untouched.
                    if (widget.getLines() > 0)
                        textview.setLines(widget.getLines());
                }

                // Set image view parameters.
                if (imageView != null) {

                    String[] bitmapExtensions = {
                        ".jpg", ".jpeg", ".png", ".bmp", ".gif",
                        ".webp", ".heic", ".heif"
                    };

                    // Init the image content from a file.
                    String extension = null;
                    for (String ext : bitmapExtensions) {
                        // The match is case-sensitive, so "logo.PNG" is not treated as a file and
                        // goes down the Base64 path.
                        if (StringsKt.endsWith(widget.getData(), ext, false)) {
                            extension = ext;
                            break;
                        }
                    }

                    if (extension != null) {
                        // The file path is relative to filePath; if loading fails the view stays
                        // empty.
                        FileUtil.loadImageToView(imageView, filePath+"/"+widget.getData());
                    }
                    else {
                        // Init the image content from a base encoded image data.
                        try {
                            // Bad Base64 throws and is caught. Bytes that are not an image make
                            // decodeByteArray return null, which leaves the view with no bitmap.
                            byte[] byteCode = Base64.decode(widget.getData(), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                byteCode, 0, byteCode.length);

                            imageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Set image color filter. This applies only for monochrome images.
                    imageView.setColorFilter(
                        parseColor(activity, widget.getColor(), android.R.color.white),
                        PorterDuff.Mode.MULTIPLY);

                    // Set the image scale type.
                    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                    // Any scale value not listed falls back to FIT_CENTER.
                    switch (widget.getImageScale()) {
                        case FIT_XY:        scaleType = ImageView.ScaleType.FIT_XY; break;
                        case MATRIX:        scaleType = ImageView.ScaleType.MATRIX; break;
                        case CENTER:        scaleType = ImageView.ScaleType.CENTER; break;
                        case FIT_END:       scaleType = ImageView.ScaleType.FIT_END; break;
                        case FIT_START:     scaleType = ImageView.ScaleType.FIT_START; break;
                        case CENTER_CROP:   scaleType = ImageView.ScaleType.CENTER_CROP; break;
                        case CENTER_INSIDE: scaleType = ImageView.ScaleType.CENTER_INSIDE; break;
                        default:            scaleType = ImageView.ScaleType.FIT_CENTER; break;
                    }
                    imageView.setScaleType(scaleType);
                }

                linearLayout.addView(view);
            }
        }

        // Show the hudView.
        return hud.sendHudView(hudView);
    }



    // Draws an image from bitmap.
    public static final byte[] hudScreenImage(final Hud hud, Bitmap imagebitmap) throws RemoteException, IOException {
        Intrinsics.checkNotNullParameter(hud, "hud");

        // A null bitmap clears the display instead of drawing.
        if (imagebitmap == null) {
            //clear
            hud.clearHudDisplay();
            return null;
        }

        final View hudView = hud.createHudView(R.layout.hud_image);
        // If the layout has no image view, the layout is still sent as inflated.
        if (hudView != null) {
            ImageView image = hudView.findViewById(R.id.image);
            if (image != null) {
                image.setImageBitmap(imagebitmap);
            }

            return hud.sendHudView(hudView);
        }

        return null;
    }

    // Draws a message layout.
    public static final byte[] hudScreenMessage(final Hud hud, String title, String message) throws RemoteException, IOException {
        Intrinsics.checkNotNullParameter(hud, "hud");

        // Only both being null clears the display. A single null or blank value leaves that text
        // view as inflated.
        if (title == null && message == null) {
            //clear
            hud.clearHudDisplay();
            return null;
        }

        final View hudView = hud.createHudView(R.layout.hud_message);
        if (hudView != null) {
            if (title != null && !StringsKt.isBlank(title)) {
                TextView titleView = hudView.findViewById(R.id.header_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
            }

            if (message != null && !StringsKt.isBlank(message)) {
                TextView msgView = hudView.findViewById(R.id.message_text);
                if (msgView != null) {
                    msgView.setText(message);
                }
            }

            return hud.sendHudView(hudView);
        }

        return null;
    }

    // App interrupted screen.
    public static final byte[] hudScreenAppInterrupted(Hud hud) throws RemoteException, IOException {
        Intrinsics.checkNotNullParameter(hud, "hud");

        return hudScreenStatic(hud, R.layout.hud_app_interrupted);
    }

    /**
     * Unlike the other screens, the inflated view is sent without a null check or any changes.
     */
    public static final byte[] hudScreenStatic(Hud hud, int id) throws RemoteException, IOException {
        Intrinsics.checkNotNullParameter(hud, "hud");
        final View hudView = hud.createHudView(id);

        return hud.sendHudView(hudView);
    }
}
