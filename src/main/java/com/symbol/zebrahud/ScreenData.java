/*
 * Gson fills the exposed fields from a layout's JSON. Keys left out keep their initializer values,
 * since the class has a no-argument constructor. Gson skips the transient lists, which hold the
 * resolved layout only after init. init copies a parent's resolved lists first, so a parent must
 * be initialised before its child. Widgets then carry their guideline names as indexes into
 * getListGuidelines, with unset or unknown names mapped to GUIDELINE_MATCH_PARENT.
 */
package com.symbol.zebrahud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON model of a widget screen: guidelines at a percentage of the display, and text and image
 * widgets placed between them by guideline name. init resolves the names onto a parent layout.
 */
public final class ScreenData {
    /**
     * Boxed so that null means unset and init can take the parent's value.
     */
    @Expose
    @SerializedName("show_frame")
    private Boolean showFrame = null;

    @Expose
    @SerializedName("frame_color")
    private String frameColor = null;

    @Expose
    @SerializedName("guidelines")
    private List<Guideline> guidelines = null;

    @Expose
    @SerializedName("widgets")
    private List<Widget> widgets = null;

    private transient List<Guideline> listGuidelines = new ArrayList<>();
    private transient List<WidgetParsed> listWidgets = new ArrayList<>();

    public Boolean getShowFrame() {
        return showFrame;
    }

    public String getFrameColor() {
        return frameColor;
    }

    public List<Guideline> getListGuidelines() {
        return listGuidelines;
    }

    public List<WidgetParsed> getListWidgets() {
        return listWidgets;
    }

    /**
     * The parent's guidelines and widgets come first, then this layout's; a widget's guideline
     * names become indexes of the last guideline of that name, or GUIDELINE_MATCH_PARENT.
     */
    public void init(ScreenData parent) {
        // Fresh lists make a second init call rebuild the lists rather than append to them twice.
        listGuidelines = new ArrayList<>();
        listWidgets = new ArrayList<>();
        if (parent != null) {
            // Parent guidelines come first, so this layout's own indexes are shifted by the
            // parent's count: with two parent guidelines, a first own guideline named split gets
            // index 2.
            listGuidelines.addAll(parent.listGuidelines);
            listWidgets.addAll(parent.listWidgets);
            if (showFrame == null) showFrame = parent.showFrame;
            if (frameColor == null) frameColor = parent.frameColor;
        }
        if (guidelines != null) listGuidelines.addAll(guidelines);
        if (widgets != null) {
            for (Widget widget : widgets) {
                // Names are resolved after all own guidelines are added, so a widget may name a
                // guideline listed after it; arguments go top, bottom, right, left as WidgetParsed
                // expects. With one guideline split, a widget with only bottom split gets top
                // MATCH_PARENT and bottom 0.
                listWidgets.add(new WidgetParsed(widget, indexOf(widget.top), indexOf(widget.bottom),
                    indexOf(widget.right), indexOf(widget.left)));
            }
        }
    }

    private int indexOf(String name) {
        // Searching from the end lets a later guideline win over an earlier one of the same name,
        // so a child can override a parent's; a null name matches nothing.
        for (int index = listGuidelines.size() - 1; index >= 0; index--) {
            if (name != null && name.equals(listGuidelines.get(index).name)) return index;
        }
        return ScreenDataKt.GUIDELINE_MATCH_PARENT;
    }

    public enum Gravity {
        LEFT, CENTER, RIGHT
    }

    public enum ImageScale {
        FIT_XY, MATRIX, CENTER, FIT_END, FIT_START, CENTER_CROP, CENTER_INSIDE, FIT_CENTER
    }

    public static final class Guideline {
        @Expose
        @SerializedName("name")
        private String name = null;

        @Expose
        @SerializedName("vertical")
        private boolean vertical = false;

        @Expose
        @SerializedName("percent")
        private float percent = 0f;

        /**
         * Destructuring accessors: component2 is vertical and component3 the percent; the name has
         * no getter and is read by indexOf.
         */
        public boolean component2() {
            return vertical;
        }

        public float component3() {
            return percent;
        }
    }

    public static final class Widget {
        @Expose
        @SerializedName("type")
        private WidgetType type = null;

        @Expose
        @SerializedName("data")
        private String data = "";

        @Expose
        @SerializedName("color")
        private String color = null;

        /**
         * Unlike color, which defaults to null, a missing color_back defaults to an empty string.
         */
        @Expose
        @SerializedName("color_back")
        private String colorBack = "";

        @Expose
        @SerializedName("gravity")
        private Gravity gravity = Gravity.CENTER;

        @Expose
        @SerializedName("bold")
        private boolean bold = false;

        @Expose
        @SerializedName("lines")
        private int lines = 0;

        @Expose
        @SerializedName("image_scale")
        private ImageScale imageScale = ImageScale.FIT_CENTER;

        @Expose
        @SerializedName("top")
        private String top = null;

        @Expose
        @SerializedName("bottom")
        private String bottom = null;

        @Expose
        @SerializedName("right")
        private String right = null;

        @Expose
        @SerializedName("left")
        private String left = null;

        public WidgetType getType() {
            return type;
        }

        public String getData() {
            return data;
        }

        public String getColor() {
            return color;
        }

        public String getColorBack() {
            return colorBack;
        }

        public Gravity getGravity() {
            return gravity;
        }

        public boolean getBold() {
            return bold;
        }

        public int getLines() {
            return lines;
        }

        public ImageScale getImageScale() {
            return imageScale;
        }
    }

    /** a widget with its top, bottom, right and left guideline indexes */
    public static final class WidgetParsed {
        private final Widget widget;
        private final int top;
        private final int bot;
        private final int right;
        private final int left;

        WidgetParsed(Widget widget, int top, int bot, int right, int left) {
            this.widget = widget;
            this.top = top;
            this.bot = bot;
            this.right = right;
            this.left = left;
        }

        /**
         * component1 to component5 return widget, top, bottom, right and left in that order.
         */
        public Widget component1() {
            return widget;
        }

        public int component2() {
            return top;
        }

        public int component3() {
            return bot;
        }

        public int component4() {
            return right;
        }

        public int component5() {
            return left;
        }
    }
}
