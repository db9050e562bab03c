/*
 * Builds the app's screens in code. Colors and dp conversion feed small factories that make text
 * views, vertical and horizontal layouts, padded white cards, spacers and tappable buttons.
 * Buttons pair a ripple over a rounded shape with an optional Icon, a View that strokes one of
 * several named line glyphs onto a fixed grid. Every size argument is in dp and is converted using
 * the density of the Context passed in.
 */
package ru.wellevex.tsd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int WHITE = 0xffffffff;
    /**
     * Colors are ARGB ints with an opaque ff alpha byte.
     */
    static final int BG = 0xfff3f6fb, INK = 0xff1c2b36, MUTED = 0xff697986;
    static final int PRIMARY = 0xff156ace, TINT = 0xffeaf2fc, LINE = 0xffe1eaf5, ERROR = 0xffab3636;

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so 18 dp at density 1.5
     * gives 27 px and 0 stays 0.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp, and all four corners get the same rounding; the result serves both as a
     * card background and as a ripple's content layer.
     */
    static GradientDrawable shape(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /**
     * The single-argument setTextSize reads sp as scaled pixels. Bold picks the medium sans-serif
     * family rather than a bold style, and dropping font padding keeps the text tight against
     * nearby gaps.
     */
    static TextView text(Context c, String value, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        t.setIncludeFontPadding(false);
        return t;
    }

    static ImageView brand(Context c) {
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.wellevex_logo);
        // FIT_START keeps the image's aspect ratio and aligns it to the top-left of the view.
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("Vendor");
        // The logo spans the width and is pinned to the start at a fixed 48 dp height.
        logo.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 48)));
        return logo;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * LinearLayout's default orientation is horizontal, so this gives a horizontal row with its
     * children centered vertically.
     */
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Applies the same dp padding to all four sides and replaces any padding set earlier.
     */
    static void pad(View v, int p) {
        int d = dp(v.getContext(), p);
        v.setPadding(d, d, d, d);
    }

    /**
     * Appends an empty view 1 px wide at the given dp height. In a vertical column this acts as a
     * fixed vertical spacer, while in a horizontal row it can only raise the row's height.
     */
    static void gap(LinearLayout l, int height) {
        View v = new View(l.getContext());
        l.addView(v, new LinearLayout.LayoutParams(1, dp(l.getContext(), height)));
    }

    /**
     * A vertical column with 18 dp of inner padding on a white shape rounded by 18 dp.
     */
    static LinearLayout card(Context c) {
        LinearLayout card = column(c);
        pad(card, 18);
        card.setBackground(shape(c, WHITE, 18));
        return card;
    }

    /**
     * The glyph fills a 46 dp square, so under Icon's scaling its 24-unit grid is drawn at 46/36
     * of 24, about 31 dp. The tinted shape is the ripple's content layer and LINE is the press
     * color. The label is only the content description, because no text is shown.
     */
    static View iconButton(Context c, String name, String label,
                           Runnable action) {
        Icon button = new Icon(c, name, PRIMARY);
        button.setContentDescription(label);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(LINE),
                shape(c, TINT, 14), null));
        button.setOnClickListener(v -> action.run());
        button.setFocusable(true);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                dp(c, 46), dp(c, 46)));
        return button;
    }

    /**
     * primary selects the filled style, with a PRIMARY fill, a white label and glyph and a
     * translucent-white ripple. Otherwise the tinted style is used, with a TINT fill, a PRIMARY
     * label and glyph and a LINE ripple. A null icon leaves out both the glyph and its 10 dp
     * spacer, so the label sits centered alone.
     */
    static LinearLayout button(Context c, String label, String icon,
                               boolean primary, Runnable action) {
        LinearLayout b = row(c);
        b.setGravity(Gravity.CENTER);
        // 54 dp is only a minimum, so long labels or larger fonts can still make the button
        // taller.
        b.setMinimumHeight(dp(c, 54));
        pad(b, 12);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x33ffffff : LINE),
                shape(c, primary ? PRIMARY : TINT, 15), null));
        if (icon != null) {
            Icon glyph = new Icon(c, icon, primary ? WHITE : PRIMARY);
            b.addView(glyph, new LinearLayout.LayoutParams(
                    dp(c, 24), dp(c, 24)));
            View space = new View(c);
            b.addView(space, new LinearLayout.LayoutParams(
                    dp(c, 10), 1));
        }
        b.addView(text(c, label, 16,
                primary ? WHITE : PRIMARY, true));
        b.setOnClickListener(v -> action.run());
        b.setFocusable(true);
        b.setContentDescription(label);
        return b;
    }

    /**
     * The paint style is STROKE, so every shape is outlined rather than filled, and drawPoint dots
     * come out as round stroke-width spots because of the round cap.
     */
    static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final String name;

        Icon(Context c, String value, int color) {
            super(c);
            name = value;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units and is scaled with the glyph in onDraw, so 1.8 units at
            // scale 4/3 gives 2.4 px.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // This save is matched by the restore at the end, so the translate and scale do not
            // carry over to later drawing on this canvas.
            canvas.save();
            // Glyphs are drawn on a 24-unit grid centered in the view.
            float scale = Math.min(getWidth(), getHeight()) / 36f;
            // For a 48x48 px view the scale is 48/36 = 1.33, so the 24-unit glyph spans 32 px and
            // is offset by (48 - 32) / 2 = 8 px on each axis. A view that is not square uses its
            // shorter side.
            canvas.translate((getWidth() - 24f * scale) / 2f,
                    (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            // Unrecognized names fall through to the default glyph, so an unknown name still draws
            // something.
            switch (name) {
                case "company": {
                    canvas.drawRoundRect(new RectF(5, 3, 19, 22), 2, 2, paint);
                    // Draws a three-by-three grid of dots at columns 8, 12 and 16 and rows 7, 11
                    // and 15.
                    for (int column = 8; column <= 16; column += 4) {
                        for (int row = 7; row <= 15; row += 4) {
                            canvas.drawPoint(column, row, paint);
                        }
                    }
                    break;
                }
                case "home": {
                    // path is shared by all glyphs, so each case that builds a path resets it
                    // first.
                    path.reset();
                    path.moveTo(3, 10);
                    path.lineTo(12, 3);
                    path.lineTo(21, 10);
                    // moveTo starts a separate subpath, so the walls are not joined to the roof
                    // line.
                    path.moveTo(5, 9);
                    path.lineTo(5, 21);
                    path.lineTo(19, 21);
                    path.lineTo(19, 9);
                    canvas.drawPath(path, paint);
                    break;
                }
                case "camera": {
                    canvas.drawRoundRect(new RectF(2, 6, 22, 21), 3, 3, paint);
                    canvas.drawCircle(12, 13, 4, paint);
                    canvas.drawLine(7, 6, 9, 3, paint);
                    canvas.drawLine(9, 3, 15, 3, paint);
                    canvas.drawLine(15, 3, 17, 6, paint);
                    break;
                }
                case "menu": {
                    canvas.drawLine(3, 6, 21, 6, paint);
                    canvas.drawLine(3, 12, 21, 12, paint);
                    canvas.drawLine(3, 18, 16, 18, paint);
                    break;
                }
                case "check": {
                    path.reset();
                    path.moveTo(5, 12);
                    path.lineTo(10, 17);
                    path.lineTo(20, 6);
                    canvas.drawPath(path, paint);
                    break;
                }
                case "update":
                case "refresh": {
                    RectF arc = new RectF(4, 4, 20, 20);
                    // Android measures angles clockwise from three o'clock. Starting at 45 degrees
                    // and sweeping 285 therefore leaves a 75-degree gap on the right side, next to
                    // the arrowhead drawn in the top-right corner.
                    canvas.drawArc(arc, 45, 285, false, paint);
                    path.reset();
                    path.moveTo(16, 3);
                    path.lineTo(20, 3);
                    path.lineTo(20, 7);
                    canvas.drawPath(path, paint);
                    break;
                }
                case "logout": {
                    canvas.drawLine(10, 3, 4, 3, paint);
                    canvas.drawLine(4, 3, 4, 21, paint);
                    canvas.drawLine(4, 21, 10, 21, paint);
                    canvas.drawLine(10, 12, 21, 12, paint);
                    canvas.drawLine(17, 8, 21, 12, paint);
                    canvas.drawLine(17, 16, 21, 12, paint);
                    break;
                }
                case "settings": {
                    canvas.drawCircle(12, 12, 7, paint);
                    canvas.drawCircle(12, 12, 2.5f, paint);
                    for (int angle = 0; angle < 8; angle++) {
                        // Each tick is drawn at twelve o'clock after a rotation about the center.
                        // The per-tick save and restore stop the rotations from adding up, which
                        // gives eight ticks 45 degrees apart.
                        canvas.save();
                        canvas.rotate(angle * 45, 12, 12);
                        canvas.drawLine(12, 2, 12, 5, paint);
                        canvas.restore();
                    }
                    break;
                }
                default: {
                    // The default glyph is three rounded squares plus an open corner and a dot in
                    // the lower-right quadrant.
                    canvas.drawRoundRect(new RectF(3, 3, 10, 10), 1, 1, paint);
                    canvas.drawRoundRect(new RectF(14, 3, 21, 10), 1, 1, paint);
                    canvas.drawRoundRect(new RectF(3, 14, 10, 21), 1, 1, paint);
                    canvas.drawLine(15, 14, 21, 14, paint);
                    canvas.drawLine(15, 14, 15, 21, paint);
                    canvas.drawPoint(21, 21, paint);
                    break;
                }
            }
            canvas.restore();
        }
    }
}
