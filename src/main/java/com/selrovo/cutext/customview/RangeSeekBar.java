package com.selrovo.cutext.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.selrovo.cutext.R;
import com.selrovo.cutext.Styleables;
import com.selrovo.cutext.util.AnimationExporter;

import java.math.BigDecimal;

/**
 * Range selector with a label at each end showing the selected min and max. Thumb positions are
 * kept as normalized 0..1 values and converted to T only when read, so the absolute range can
 * change without moving the thumbs.
 */
public class RangeSeekBar<T extends Number> extends AppCompatImageView {
    public static final Integer defaultMinValue = 0;
    public static final Integer defaultMaxValue = 100;
    public static final int activeColor = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    public boolean enforceCrop = false;
    float maxLabelWidth = 0;
    private final int paintFlags = Paint.ANTI_ALIAS_FLAG;
    private final Paint paint = new Paint(paintFlags);
    private T absoluteMin;
    private T absoluteMax;
    private final Bitmap thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    private final Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    private final Bitmap thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);
    private final float thumbWidth = thumbNormal.getWidth();
    private final float thumbHalfWidth = 0.5f * thumbWidth;
    private final float thumbHalfHeight = 0.5f * thumbNormal.getHeight();
    private float barStartX = 0;
    private double absoluteMinDouble = 0., absoluteMaxDouble = 0.;
    private NumberType numberType;
    private double normalizedMin = 0.d;
    private double normalizedMax = 1.d;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private RangeChangeListener<T> rangeChangeListener;
    private LabelClickListener labelClickListener;
    private float edgeMargin;
    private float touchDownX;
    private int touchSlop;
    private boolean isDragging;
    private int thumbY;
    private int labelTextSize;
    private int labelPadding;
    private RectF barRect;
    private boolean singleThumb;
    private int cropMin;
    private int cropMax;
    private int activePointerId = 255;
    private String minLabel = "";
    private String maxLabel = "";

    @SuppressWarnings("UnusedDeclaration")
    public RangeSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * A value written as a float in XML yields a Float, anything else an Integer, and an absent
     * attribute the fallback. This decides T's runtime type for the whole bar.
     */
    private static Number readNumberAttr(TypedArray typedArray, int index, int fallback) {
        TypedValue value = typedArray.peekValue(index);
        return value == null ? Integer.valueOf(fallback) :
                value.type == TypedValue.TYPE_FLOAT
                        ? (Number) Float.valueOf(typedArray.getFloat(index, fallback))
                        : Integer.valueOf(typedArray.getInteger(index, fallback));
    }

    /**
     * Hours wrap at 24 and the fraction is truncated to tenths, e.g. 3723456 ms gives
     * "01:02:03.4".
     */
    private static String formatTime(int millis) {
        // get ms
        int ms = millis % 1000;
        // get seconds
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;
        ms = ms / 100;

        return String.format("%02d:%02d:%02d.%01d", hours, minutes, seconds, ms);
    }

    /**
     * Must run after every change of absoluteMin or absoluteMax. The runtime type of absoluteMin
     * alone fixes the type of every value returned.
     */
    private void syncRange() {
        absoluteMinDouble = absoluteMin.doubleValue();
        absoluteMaxDouble = absoluteMax.doubleValue();
        numberType = NumberType.typeOf(absoluteMin);
    }

    private void drawThumb(float x, boolean pressed, Canvas canvas, boolean disabled) {
        canvas.drawBitmap(disabled ? thumbDisabled : pressed ? thumbPressed : thumbNormal, x - thumbHalfWidth, thumbY, paint);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            absoluteMin = (T) defaultMinValue;
            absoluteMax = (T) defaultMaxValue;
            syncRange();
        } else {
            // attribute indices: absolute min, absolute max, single thumb
            TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.StyleableGroup.RangeSeekBar, 0, 0);
            setAbsoluteRange((T) readNumberAttr(array, R.styleable.RangeSeekBar_absoluteMinValue, defaultMinValue.intValue()),
                    (T) readNumberAttr(array, R.styleable.RangeSeekBar_absoluteMaxValue, defaultMaxValue.intValue()));
            singleThumb = array.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
            array.recycle();
        }

        syncRange();

        // 8dp
        edgeMargin = AnimationExporter.dpToPx(8, context);
        labelTextSize = AnimationExporter.dpToPx(14, context);
        labelPadding = AnimationExporter.dpToPx(0, context);
        // The thumb sits below a row of label-text height, and the bar is centered on the thumb.
        thumbY = labelTextSize + AnimationExporter.dpToPx(0, context) + labelPadding;
        float barThickness = AnimationExporter.dpToPx(1, context);
        // getWidth() is still 0 here. Only top and bottom of this rect are kept, since onDraw
        // overwrites left and right on every draw.
        barRect = new RectF(barStartX, thumbY + thumbHalfHeight - (barThickness / 2.f),
                getWidth() - barStartX, thumbY + thumbHalfHeight + (barThickness / 2.f));
        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;

        boolean handled = true;

        int pointerIndex;

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                pointerIndex = ev.findPointerIndex(activePointerId);
                touchDownX = ev.getX(pointerIndex);

                // Touches within maxLabelWidth of either edge count as label taps and do not pick
                // a thumb. maxLabelWidth is 0 until the first draw, so no label zone exists before
                // then.
                if (0 < touchDownX && touchDownX < maxLabelWidth) {
                    if (null != labelClickListener) {
                        try {
                            labelClickListener.onMinLabelClicked();
                        } catch (Exception e) {

                        }
                    }
                } else if (getWidth() > touchDownX && (getWidth() - maxLabelWidth) < touchDownX) {
                    if (null != labelClickListener)
                        labelClickListener.onMaxLabelClicked();
                } else {
                    // When the thumbs overlap, a touch on the right half grabs MIN and one on the
                    // left half grabs MAX, so the chosen thumb has room to move away from the
                    // nearer end.
                    if (isNearThumb(touchDownX, normalizedMin) && isNearThumb(touchDownX, normalizedMax)) {
                        pressedThumb = touchDownX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
                    } else if (isNearThumb(touchDownX, normalizedMin)) {
                        pressedThumb = Thumb.MIN;
                    } else if (isNearThumb(touchDownX, normalizedMax)) {
                        pressedThumb = Thumb.MAX;
                    } else {
                        pressedThumb = null;
                    }
                    // Label taps fall through and return true; a touch that misses both thumbs is
                    // left to the base class.
                    if (pressedThumb == null) {
                        // Didn't hit either thumb, so give up on touch
                        return super.onTouchEvent(ev);
                    }

                    // We have pressed the thumb
                    setPressed(true);
                    invalidate();
                    isDragging = true;
                    updateFromTouch(ev);
                    disallowParentIntercept();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (isDragging) {
                        updateFromTouch(ev);
                    } else {
                        pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);

                        // Movement only becomes a drag once it exceeds touch slop from touchDownX.
                        if (Math.abs(x - touchDownX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            isDragging = true;
                            updateFromTouch(ev);
                            disallowParentIntercept();
                        }
                    }

                    // Fires on every move event while a thumb is held, whether or not the values
                    // changed.
                    if (notifyWhileDragging && rangeChangeListener != null)
                        rangeChangeListener.onRangeChanged(getSelectedMinValue(), getSelectedMaxValue());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    updateFromTouch(ev);
                    isDragging = false;
                    setPressed(false);
                } else {
                    isDragging = true;
                    updateFromTouch(ev);
                    isDragging = false;
                }
                pressedThumb = null;
                invalidate();

                // Fires on every up event that reaches this view, including label taps where the
                // range did not change.
                if (rangeChangeListener != null)
                    rangeChangeListener.onRangeChanged(getSelectedMinValue(), getSelectedMaxValue());
                break;
            // The newest pointer becomes the active one, and its x the new reference for slop.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getPointerCount() - 1;
                touchDownX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                // If the active pointer lifts, tracking moves to pointer 1 when pointer 0 lifted,
                // otherwise to pointer 0.
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    touchDownX = ev.getX(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    setPressed(false);
                }
                invalidate();
                break;
            default:
                break;
        }

        return handled;
    }

    private final void updateFromTouch(MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        final float screenX = ev.getX(pointerIndex);
        // In single-thumb mode MIN is never moved by touch, so only the max value can be dragged.
        if (Thumb.MIN.equals(pressedThumb) && !singleThumb) {
            setNormalizedMinValue(xToNormalized(screenX));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(xToNormalized(screenX));
        }
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb x-coordinate.
     *
     * @param x               The x-coordinate in screen space to check.
     * @param normalizedThumb The normalized x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isNearThumb(float x, double normalizedThumb) {
        float screenThumbValue = normalizedToX(normalizedThumb);
        float diff = Math.abs(x - screenThumbValue);
        return diff <= thumbHalfWidth;
    }

    /**
     * Converts a normalized value to a Number object in the value space of absolute minimum and maximum.
     */
    private T normalizedToValue(double normalized) {
        double v = absoluteMinDouble + (absoluteMaxDouble - absoluteMinDouble) * normalized;
        // Rounded to two decimals before narrowing, e.g. range 0..100 at 0.12345 gives 12.345,
        // which rounds to 12.35, and an Integer bar returns 12.
        return (T) numberType.toNumber(Math.round(v * 100) / 100d);
    }

    private double valueToNormalized(T value) {
        // A zero-width range maps every value to the start.
        if (0d == absoluteMaxDouble - absoluteMinDouble) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float normalizedToX(double normalizedCoord) {
        // 0 maps to barStartX and 1 to width - barStartX, e.g. width 500 and barStartX 50 put 0.5
        // at 250.
        return (float) (barStartX + normalizedCoord * (getWidth() - (2 * barStartX)));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double xToNormalized(float screenCoord) {
        int width = getWidth();
        if (width <= 2 * barStartX) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Clamped so touches outside the bar pin the thumb to an end.
        return Math.min(1d, Math.max(0d, (screenCoord - barStartX) / (width - (2 * barStartX))));
    }

    /**
     * Tries to make the parent view not intercept the touch event.
     */
    private void disallowParentIntercept() {
        if (null != getParent()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    private void setNormalizedMaxValue(double value) {
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    private void setNormalizedMinValue(double value) {
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Gets absolute maximum value
     *
     * @return the absolute maximum value
     */
    public T getAbsoluteMaxValue() {
        return absoluteMax;
    }

    /**
     * Gets absolute minimum value
     *
     * @return the absolute minimum value
     */
    public T getAbsoluteMinValue() {
        return absoluteMin;
    }

    /**
     * Returns the currently selected max value.
     *
     * @return The currently selected max value.
     */
    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * Returns the currently selected min value.
     *
     * @return The currently selected min value.
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * Registers given listener callback to notify about range changed events.
     *
     * @param listener The listener to notify about changed range.
     */
    public void setOnRangeSeekBarChangeListener(RangeChangeListener<T> listener) {
        this.rangeChangeListener = listener;
    }

    /**
     * Sets the absolute minimum and maximum values the user can select.
     *
     * @param minValue The new absolute minimum value to set.
     * @param maxValue The new absolute maximum value to set.
     */
    public final void setAbsoluteRange(T minValue, T maxValue) {
        // Normalized thumb positions are kept, so the selected values rescale into the new range
        // rather than staying fixed.
        this.absoluteMin = minValue;
        this.absoluteMax = maxValue;
        syncRange();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setTextSize(labelTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        // Time mode needs values whose string form is a plain integer, i.e. an integral T. A Float
        // or Double prints as "12.0", which parseInt rejects.
        if (showValueAsTime) {
            minLabel = formatTime(Integer.parseInt(String.valueOf(getSelectedMinValue())));
            maxLabel = formatTime(Integer.parseInt(String.valueOf(getSelectedMaxValue())));
        } else {
            minLabel = String.valueOf(getSelectedMinValue());
            maxLabel = String.valueOf(getSelectedMaxValue());
        }

        // The wider of the two labels sets both the right label's position and the width of both
        // tap zones.
        maxLabelWidth = Math.max(paint.measureText(minLabel), paint.measureText(maxLabel));

        float labelHeight = thumbY + thumbHalfHeight + (labelTextSize / 3);
        canvas.drawText(minLabel, 0, labelHeight, paint);
        canvas.drawText(maxLabel, getWidth() - maxLabelWidth, labelHeight, paint);

        // barStartX is fixed on the first draw from the label width at that moment, so later,
        // wider labels do not move the bar. Before the first draw it is 0, so conversions use the
        // full width.
        if (0 == barStartX)
            barStartX = edgeMargin + maxLabelWidth + thumbHalfWidth;

        //draw seek bar background line
        paint.setColor(Color.GRAY);
        barRect.left = barStartX;
        barRect.right = getWidth() - barStartX;
        canvas.drawRect(barRect, paint);

        //draw shadows
        paint.setColor(0x66FF0000);
        // Crop bounds are in absolute units scaled against absoluteMax alone, e.g. width 500,
        // barStartX 50, max 1000 and cropMin 250 give x = 50 + 400 * 250 / 1000 = 150.
        int xmin = (int) (barStartX + (double) (getWidth() - 2 * barStartX) * cropMin / getAbsoluteMaxValue().intValue());
        int xmax = (int) (barStartX + (double) (getWidth() - 2 * barStartX) * cropMax / getAbsoluteMaxValue().intValue());
        // Shades the parts of the bar outside cropMin..cropMax.
        canvas.drawRect(barStartX, 0, xmin, getHeight(), paint);
        canvas.drawRect(xmax, 0, getWidth() - barStartX, getHeight(), paint);
        // draw seek bar active range line
        boolean disabled = getSelectedMinValue().equals(getAbsoluteMinValue())
                && getSelectedMaxValue().equals(getAbsoluteMaxValue());
        int color = disabled ? Color.GRAY : activeColor;
        float x1 = normalizedToX(normalizedMin);
        float x2 = normalizedToX(normalizedMax);
        // Clamps only what is drawn; the stored selection can still lie outside the crop.
        if (enforceCrop) {
            x1 = x1 < xmin ? xmin : x1;
            x2 = x2 > xmax ? xmax : x2;
        }
        barRect.left = x1;
        barRect.right = x2;
        paint.setColor(color);
        canvas.drawRect(barRect, paint);

        // draw min thumb
        if (!singleThumb) {
            drawThumb(x1, Thumb.MIN.equals(pressedThumb), canvas, disabled);
        }

        // draw max thumb
        drawThumb(x2, Thumb.MAX.equals(pressedThumb), canvas, disabled);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 px is the fallback width when the parent gives no constraint. Height is the thumb
        // plus 30dp, capped by the parent's size.
        int width = 200;

        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = thumbNormal.getHeight() + AnimationExporter.dpToPx(30, getContext());

        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle built by onSaveInstanceState. Only thumb positions are stored, so the
        // restored values depend on the absolute range set at that time.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));

        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    private boolean showValueAsTime;
    public void setShowValueAsTime(boolean show) {
        showValueAsTime = show;
    }

    /**
     * Sets value of the left thumb of this seekbar.
     *
     * @param value New value of the thumb.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Sets value of the right thumb of this seekbar.
     *
     * @param value New value of the thumb.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setOnLabelClickedListener(LabelClickListener listener) {
        this.labelClickListener = listener;
    }

    /**
     * Crop values are in absolute units. No redraw is requested, so they take effect on the next
     * draw.
     */
    public void setCropMin(int cropM) {
        cropMin = cropM;
    }

    public void setCropMax(int cropM) {
        cropMax = cropM;
    }

    /**
     * Sets if this seekbar should notify the {@link RangeChangeListener} registered via {@link #setOnRangeSeekBarChangeListener(RangeChangeListener)} while the user is pressing one of the thumbs.
     * <p/>
     * In addition to calling the aforementioned {@link RangeChangeListener} when a thumb is released, it will also be called during dragging if this method is called with <code>true</code> as value.
     *
     * @param notifyWhileDragging <code>true</code> if this seekbar should call the {@link RangeChangeListener} while a thumb is pressed, <code>false</code> otherwise.
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    private enum Thumb {
        MIN, MAX;
    }

    private static enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType typeOf(E number) {
            if (number instanceof Long) {
                return LONG;
            } else if (number instanceof Double) {
                return DOUBLE;
            } else if (number instanceof Integer) {
                return INTEGER;
            } else if (number instanceof Float) {
                return FLOAT;
            } else if (number instanceof Short) {
                return SHORT;
            } else if (number instanceof Byte) {
                return BYTE;
            } else if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            } else {
                throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
            }
        }

        /**
         * Integral types truncate toward zero, e.g. 12.99 becomes 12 as INTEGER. BYTE and SHORT
         * also wrap values outside their range.
         */
        public Number toNumber(double value) {
            Number number;
            switch (this) {
                case LONG:
                    number = (long) value;
                    break;
                case DOUBLE:
                    number = value;
                    break;
                case INTEGER:
                    number = (int) value;
                    break;
                case FLOAT:
                    number = (float) value;
                    break;
                case SHORT:
                    number = (short) value;
                    break;
                case BYTE:
                    number = (byte) value;
                    break;
                case BIG_DECIMAL:
                    number = BigDecimal.valueOf(value);
                    break;
                default:
                    throw new InstantiationError("can't convert " + this + " to a Number object");
            }
            return number;
        }
    }

    /**
     * Callback listener interface to notify about changed range values.
     *
     * @param <T> The Number type the RangeSeekBar has been declared with.
     */
    public interface RangeChangeListener<T> {
        /**
         * Notifies observers that the selected range values have changed.
         */
        void onRangeChanged(T minValue, T maxValue);
    }

    public static interface LabelClickListener {
        public void onMinLabelClicked();

        public void onMaxLabelClicked();
    }
}
