package com.welvavex.mobile.android.astrolib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elsato.AstroLib.AstroDate;
import com.elsato.AstroLib.Lunar;
import com.elsato.AstroLib.LunarCalc;
import com.welvavex.outdoors.astrolib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A moon-phase viewer that can response to a set of predetermined-phase types
 */
public class MoonPhaseView extends LinearLayout {
    // The +X-axis on the widget points to the RIGHT.
    // While waxing, the lit part grows from the right side: Waxing Crescent, then the
    // first quarter with the right half lit, then Waxing Gibbous until Full.
    // After the full, Waning Gibbous to Quarter Three, with the left half lit, then to
    // Waning Crescent, and around to the New Moon again as the start of the cycle.

    /**
     * New Moon (Phase == 0)
     */
    public final static int PHASE_NEW = 0;
    /**
     * Waxing Crescent (Phase == 1)
     */
    public final static int PHASE_WAX_CRES = 1;
    /**
     * First-Quarter Moon (Phase == 2)
     */
    public final static int PHASE_Q1 = 2;
    /**
     * Waxing Gibbous (Phase == 3)
     */
    public static final int PHASE_WAX_GIB = 3;
    /**
     * Full Moon (Phase == 4)
     */
    public final static int PHASE_FULL = 4;
    /**
     * Waning Gibbous (Phase == 5)
     */
    public static final int PHASE_WAN_GIB = 5;
    /**
     * Third-Quarter Moon (Phase == 6)
     */
    public final static int PHASE_Q3 = 6;
    /**
     * Waning Crescent (Phase == 7)
     */
    public static final int PHASE_WAN_CRES = 7;
    /**
     * Phase derived from the date and the illuminated fraction (Phase == 8)
     */
    public static final int CURRENT = 8;

    /**
     * The preloaded set of phases that we understand and can display for this widget.
     */
    public static final int[] LUNAR_PHASES = new int[] {
            PHASE_NEW,
            PHASE_WAX_CRES,
            PHASE_Q1,
            PHASE_WAX_GIB,
            PHASE_FULL,
            PHASE_WAN_GIB,
            PHASE_Q3,
            PHASE_WAN_CRES
    };


    /**
     * internalPhase is the value drawn and named; phase may also hold CURRENT, which
     * getInternalPhase resolves.
     */
    private int internalPhase;
    private int phase;

    private Calendar date;

    private double illuminatedFraction;
    private double julianDate;

    /**
     * Basic constructor.
     *
     * @param context The context or owning activity.
     */
    public MoonPhaseView(Context context) {
        super(context);
        setWillNotDraw(false); // a layout skips onDraw unless told otherwise
    }


    /**
     * XML Constructor.
     *
     * @param context The context or owning activity.
     * @param attrs The attributes from the XML layout.
     */
    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
    }

    /**
     * Get the phase being displayed.
     * @return  An integer of the phase, as defined by the constants of this class.
     */
    public int getFullPhase() {
        return internalPhase;
    }


    /**
     * Get a string for the phase being displayed.
     * @return The String or null if the current state is invalid.
     */
    public String getPhaseName() {
        String phaseName = null;

        // Values outside PHASE_NEW to PHASE_WAN_CRES, such as an unresolved -1, yield null; keep in
        // step with the static overload.
        switch (internalPhase) {
            case PHASE_NEW:
                phaseName = getContext().getString(R.string.moon_phase_new);
                break;
            case PHASE_WAX_CRES:
                phaseName = getContext().getString(R.string.moon_phase_wax_cres);
                break;
            case PHASE_Q1:
                phaseName = getContext().getString(R.string.moon_phase_q1);
                break;
            case PHASE_WAX_GIB:
                phaseName = getContext().getString(R.string.moon_phase_wax_gib);
                break;
            case PHASE_FULL:
                phaseName = getContext().getString(R.string.moon_phase_full);
                break;
            case PHASE_WAN_GIB:
                phaseName = getContext().getString(R.string.moon_phase_wan_gib);
                break;
            case PHASE_Q3:
                phaseName = getContext().getString(R.string.moon_phase_q3);
                break;
            case PHASE_WAN_CRES:
                phaseName = getContext().getString(R.string.moon_phase_wan_cres);
                break;
            default:
                break;
        }

        return(phaseName);
    }


    /**
     * Get a string for the given phase
     * @param context  The application Context object
     * @param phase    An integer value of a lunar phase
     * @return The String or null if the phase is invalid.
     */
    public static String getPhaseName(Context context, int phase) {
        String phaseName = null;

        switch (phase) {
            case PHASE_NEW:
                phaseName = context.getString(R.string.moon_phase_new);
                break;
            case PHASE_WAX_CRES:
                phaseName = context.getString(R.string.moon_phase_wax_cres);
                break;
            case PHASE_Q1:
                phaseName = context.getString(R.string.moon_phase_q1);
                break;
            case PHASE_WAX_GIB:
                phaseName = context.getString(R.string.moon_phase_wax_gib);
                break;
            case PHASE_FULL:
                phaseName = context.getString(R.string.moon_phase_full);
                break;
            case PHASE_WAN_GIB:
                phaseName = context.getString(R.string.moon_phase_wan_gib);
                break;
            case PHASE_Q3:
                phaseName = context.getString(R.string.moon_phase_q3);
                break;
            case PHASE_WAN_CRES:
                phaseName = context.getString(R.string.moon_phase_wan_cres);
                break;
            default:
                break;
        }

        return(phaseName);
    }
    
    
    /**
	 * Measures this widget at its suggested minimum size; the given specs are ignored.
	 * 
	 * @param  widthMeasureSpec  The width desired by the caller
	 * @param  heightMeasureSpec The height desired by the caller
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are ignored, so without a minimum size or background the view measures 0 by 0
		// and draws nothing.
		int minW = getSuggestedMinimumWidth();
		int minH = getSuggestedMinimumHeight();

		setMeasuredDimension(minW, minH);
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawPhaseImage(canvas);
	}


	/**
	 * Only the dark side is painted, in black at alpha 128; the lit part is whatever shows
	 * through. Angles run clockwise from +X, so a 180-degree sweep from 90 fills the left half
	 * disc and from 270 the right half, closed by the chord.
	 */
	private void drawPhaseImage(final Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(128);

		Paint secondFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		secondFillPaint.setColor(0xFF000000);
		secondFillPaint.setStyle(Paint.Style.FILL);

        Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		erasePaint.setColor(0xFFFFFFFF);
		erasePaint.setStyle(Paint.Style.FILL);

        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        erasePaint.setXfermode(mode);

		// paint the dark side of the moon
		switch (internalPhase) {
			case PHASE_NEW:							// new moon, make a dark circle
                // Shrinking by 2 and shifting the center by 1 keeps the antialiased edge inside
                // the view: for w = 100 the circle has center 50, radius 49 and spans x 1 to 99.
                h -= 2;
                w -= 2;
				canvas.drawCircle(w/2+1, h/2+1, w/2, fillPaint);
				break;
			case PHASE_WAX_CRES:                    // waxing crescent, less than Q1
                // dark left half plus a dark inner half-oval on the right
                RectF oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 90.0f, 180.0f, false, fillPaint);
                RectF halfOval = new RectF(w/4.0f, 0, w/4.0f + w/2.0f, h);
                // For w = 100 the inner oval spans x 25 to 75; its right half darkens 50 to 75,
                // leaving 75 to 100 lit. The halves meet at the center line without overlap, so
                // the shade is even.
                canvas.drawArc(halfOval, 270.0f, 180.0f, false, fillPaint);
				break;
			case PHASE_Q1:                          // first quarter, paint the left half.
                oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 90.0f, 180.0f, false, fillPaint);
				break;
			case PHASE_WAX_GIB:						// waxing gibbous, more than Q1, less than full

                // create a new layer
                canvas.saveLayer(new RectF(0, 0, w, h), fillPaint, Canvas.ALL_SAVE_FLAG);

                // CLEAR removes only pixels of this offscreen layer, not the content below. The
                // layer is blended at fillPaint's alpha on restore, so shapes inside are drawn
                // opaque with secondFillPaint.
                oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 90.0f, 180.0f, false, secondFillPaint);

                // Clear the inner part so only a crescent stays dark.
                halfOval = new RectF(w/4.0f, 0, w/4.0f + w/2.0f, h);
                // For w = 100 this clears x 25 to 50 of the dark left half, leaving a dark
                // crescent from 0 to 25.
                canvas.drawArc(halfOval, 90.0f, 180.0f, false, erasePaint);

                // Must pair with saveLayer; this composites the layer at alpha 128.
                canvas.restore();
				break;
			case PHASE_FULL:
				// nothing to do, it is completely lit
				break;
			case PHASE_WAN_GIB:
                // Mirror of PHASE_WAX_GIB: for w = 100 only x 75 to 100 stays dark.
                canvas.saveLayer(new RectF(0, 0, w, h), fillPaint, Canvas.ALL_SAVE_FLAG);

                oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 270.0f, 180.0f, false, secondFillPaint);

                halfOval = new RectF(w/4.0f, 0, w/4.0f + w/2.0f, h);
                canvas.drawArc(halfOval, 270.0f, 180.0f, false, erasePaint);

                canvas.restore();
				break;
            case PHASE_Q3:
                oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 270.0f, 180.0f, false, fillPaint);
				break;
			case PHASE_WAN_CRES:
                // dark right half plus a dark inner half-oval on the left
                oval = new RectF(0, 0, w, h);
                canvas.drawArc(oval, 270.0f, 180.0f, false, fillPaint);

                halfOval = new RectF(w/4.0f, 0, w/4.0f + w/2.0f, h);
                // Mirror of PHASE_WAX_CRES: for w = 100 the lit part is x 0 to 25.
                canvas.drawArc(halfOval, 90.0f, 180.0f, false, fillPaint);
				break;
			// Unknown values, such as a CURRENT that resolved to -1, draw nothing and so look like a
			// full moon.
			default:
				break;
		}
	}


    private int getInternalPhase() {
        switch (phase) {
            case PHASE_NEW:
            case PHASE_WAX_CRES:
            case PHASE_Q1:
            case PHASE_WAX_GIB:
            case PHASE_FULL:
            case PHASE_WAN_GIB:
            case PHASE_Q3:
            case PHASE_WAN_CRES:
                return phase;
            case CURRENT:
                // derive the phase from the illuminated fraction and the dates of the principal phases
                int phaseToSet = -1;
                // The casts drop the fractional day of julianDate before it reaches
                // Lunar.getPhase.
                double newMoonphaseJulianDate = Lunar.getPhase((long)julianDate, 0, date);
                double q1MoonphaseJulianDate = Lunar.getPhase((long)julianDate, 1, date);
                double fullMoonphaseJulianDate = Lunar.getPhase((long)julianDate, 2, date);
                double q3MoonphaseJulianDate = Lunar.getPhase((long)julianDate, 3, date);
                // Branch order matters: exact 0.0 and 1.0 win over the date windows. A fraction of
                // exactly 0.5 outside both quarter windows, or any case no branch covers, returns
                // -1.
                if(illuminatedFraction == 0.0) {
                    phaseToSet = PHASE_NEW;
                }
                else if((illuminatedFraction == 0.5)
                        && (julianDate > newMoonphaseJulianDate)
                        && (julianDate < fullMoonphaseJulianDate)) {
                    phaseToSet = PHASE_Q1;
                }
                else if(illuminatedFraction == 1.0) {
                    phaseToSet = PHASE_FULL;
                }
                else if((illuminatedFraction == 0.5)
                        && (julianDate > fullMoonphaseJulianDate)
                        && (julianDate < newMoonphaseJulianDate)) {
                    phaseToSet = PHASE_Q3;
                }
                else if((illuminatedFraction < 0.5)
                        && (julianDate > newMoonphaseJulianDate)
                        && (julianDate < q1MoonphaseJulianDate)) {
                    phaseToSet = PHASE_WAX_CRES;
                }
                else if((illuminatedFraction > 0.5)
                        && (julianDate > q1MoonphaseJulianDate)
                        && (julianDate < fullMoonphaseJulianDate)) {
                    phaseToSet = PHASE_WAX_GIB;
                }
                else if((illuminatedFraction > 0.5)
                        && (julianDate > fullMoonphaseJulianDate)
                        && (julianDate < q3MoonphaseJulianDate)) {
                    phaseToSet = PHASE_WAN_GIB;
                }
                else if((illuminatedFraction < 0.5)
                        && ((julianDate > q3MoonphaseJulianDate)
                            ||(julianDate < newMoonphaseJulianDate))) {
                    // Either side of the new-moon date counts, so this window wraps across the end
                    // of the cycle.
                    phaseToSet = PHASE_WAN_CRES;
                }

                return phaseToSet;
            default:
                return phase;
        }
    }
    
    
    /**
     * The phase is stored as given, without a check against LUNAR_PHASES; CURRENT is resolved from
     * the date's Julian date and the moon's illuminated fraction, taken from its age.
     */
    public void setPhaseData(final Calendar date, final int phase) {
        this.phase = phase;
        this.date = date;
        julianDate = new AstroDate((Calendar) date.clone()).jd();
        illuminatedFraction = (1 - Math.cos(2 * Math.PI * LunarCalc.ageOfMoonInDays(julianDate) / Lunar.SYNODIC)) / 2;
        this.internalPhase = getInternalPhase();
        invalidate();
    }

    public CharSequence getDateString() {
        // date must have been set by setPhaseData first; the format is the default locale's short
        // date style, on the date's own time zone.
        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        df.setTimeZone(date.getTimeZone());

        return df.format(date.getTime());
    }
}
