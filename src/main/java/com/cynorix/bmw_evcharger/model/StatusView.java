/*
 * Draws a status ring over the view's image for one charger state. SetStatus stores the state and
 * picks the colour arrays and gradient shaders for it. onSizeChanged records the size and centre
 * and rebuilds those shaders against them. onDraw sends each state to its own draw method, which
 * paints a filled, blurred circle in an offscreen layer and then cuts a transparent centre or
 * wedges into it, leaving a ring. The fraction field, driven from 0 to 1 by the animator that
 * startAnimate creates, moves gradient stops, gap widths and ring thickness on every frame.
 */
package com.cynorix.bmw_evcharger.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cynorix.bmw_evcharger.R;

public class StatusView extends AppCompatImageView {

    /**
     * State codes passed to SetStatus and compared with curState in SetStatus, onSizeChanged and
     * onDraw; any other value makes onDraw log it and draw nothing but the image.
     */
    public static int  CHARGE_STATE_CHARGING     = 1;
    public static int  CHARGE_STATE_PREPARING    = 2;
    public static int  CHARGE_STATE_AVAILABLE    = 3;
    public static int  CHARGE_STATE_FAULT        = 4;
    public static int  CHARGE_STATE_FINISH       = 5;
    public static int  CHARGE_STATE_PREPARING2   = 6;
    public static int  CHARGE_STATE_CHARGING_ANIMATE  = 7;
    public static int  CHARGE_STATE_AVAILABLE_ANIMATE = 8;

    /**
     * Outer radius of the ring. The widths below are fixed fractions of it, so a radius of 30
     * gives 2.4, 1.5, 1.2 and 0.6; these initializers only see the default, and setRadius
     * recomputes them.
     */
    private float mRadius = 30.0f;

    /**
     * inner_width_bigger is the ring thickness in the available states and inner_width in the
     * others; halo_width insets the outer edge from mRadius and sets the blur radius at 1.5 times
     * its value; stroke_width is used only by drawFault.
     */
    float inner_width_bigger = mRadius*0.08f;
    float inner_width = mRadius*0.05f;
    float halo_width  = mRadius*0.04f;
    float stroke_width = mRadius*0.02f;

    /**
     * Animation progress from 0 to 1, written by the update listener in startAnimate and read by
     * the draw methods and by SetStatus for the preparing states; it keeps its last value after
     * the animator stops.
     */
    private float fraction = 0.0f;
    private int width;
    private int height;

    /**
     * Start out as the available-state colours; SetStatus overwrites all three for each state.
     */
    private int HaloColor = getResources().getColor(R.color.available_end);
    private int StrokeColorStart = getResources().getColor(R.color.available_start);
    private int StrokeColorEnd = getResources().getColor(R.color.available_end);

    /**
     * Preparing colours that SetStatus never changes; they are the first two colours of the
     * charging-animate gradient.
     */
    private int PreviousColorStart = getResources().getColor(R.color.preparing_start);
    private int PreviousColorEnd = getResources().getColor(R.color.preparing_end);
    private float circleX;
    private float circleY;
    private Paint mPaint;
    /**
     * Transparent up to 80% of the radius, peaking at HaloColor at 90% and transparent again at
     * the edge; circleX and circleY are still 0 when this initializer runs, and SetStatus or
     * onSizeChanged replaces the shader later.
     */
    private int[] halocolors    = {0, 0, HaloColor, 0};
    private float[] halostops   = {0.7f, 0.8f, 0.9f, 1.0f};
    private Shader HaloShader   = new RadialGradient(circleX, circleY, mRadius*1f,
                                                     halocolors, halostops, Shader.TileMode.REPEAT);
    private int[] strokecolors  = {StrokeColorStart, StrokeColorEnd};
    private float[] strokestops = {0f, 1.0f};
    /**
     * width and height are still 0 when this runs, so this gradient has no length until SetStatus,
     * or onSizeChanged with a known state, builds a new one.
     */
    private Shader StrokeShader = new LinearGradient(0, 0, width, height, strokecolors, strokestops,
                                                     Shader.TileMode.REPEAT);
    /**
     * 0 matches no state constant, so only the image is drawn until SetStatus runs.
     */
    private int curState = 0;
    /**
     * Replaced on each startAnimate; stopAnimate cancels it.
     */
    private ValueAnimator anim;
    /**
     * Set true in the animator's start callback and false in its end callback;
     * ValueAnimator.cancel also fires the end callback, so stopAnimate clears it as well.
     */
    public boolean bIsAnimate;

    public StatusView(Context context) {
        super(context);
        init();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Log.d("Ray","StatusView, init");
        // One anti-aliased Paint is shared by all draw methods, which is why each one resets
        // shader, alpha and transfer mode before restoring its layer.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        // A software layer lets the BlurMaskFilter used by every draw method take effect, since
        // hardware-accelerated canvases do not apply mask filters.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Integer division happens before the float assignment, so an odd width of 101 gives a
        // centre of 50.0.
        circleX = width / 2;
        circleY = height / 2;
        // Rebuilds both shaders from the colour and stop arrays SetStatus last stored so that they
        // span the new size: the available states use a diagonal gradient from the top-left to the
        // bottom-right corner, the other states a vertical one from top to bottom. With curState 0
        // the shaders stay as they were.
        if(curState == CHARGE_STATE_AVAILABLE){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, width, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);
        }
        if(curState == CHARGE_STATE_AVAILABLE_ANIMATE){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, width, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_PREPARING){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        else if(curState == CHARGE_STATE_PREPARING2){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        else if(curState == CHARGE_STATE_CHARGING){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        else if(curState == CHARGE_STATE_CHARGING_ANIMATE){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        else if(curState == CHARGE_STATE_FINISH){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            // Finish and fault use the two-colour constructor with the end colour at the top and
            // the start colour at the bottom, the same as SetStatus builds for them.
            StrokeShader = new LinearGradient(0, 0, 0, height, StrokeColorEnd, StrokeColorStart,
                    Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_FAULT){
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeShader = new LinearGradient(0, 0, 0, height, StrokeColorEnd, StrokeColorStart,
                    Shader.TileMode.REPEAT);
        }
        Log.d("Ray","StatusView, onSizeChanged, circleX: "+circleX + " (w: "+w+"), circleY: "+circleY + " (h: "+h +")");
    }
    /**
     * Stores the state, reloads its colours from resources and rebuilds the halo and stroke
     * shaders from the current centre and size; invalidate then schedules onDraw. If this runs
     * before layout, width and height are 0, and onSizeChanged rebuilds the shaders once the size
     * is known. An unknown code is still stored, and onDraw only logs it.
     */
    public void SetStatus(int status){
        curState = status;
        if(curState == CHARGE_STATE_AVAILABLE){
            Log.d("Ray","Set Status available");
            HaloColor = getResources().getColor(R.color.available_end);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.available_start);
            StrokeColorEnd = getResources().getColor(R.color.available_end);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            strokestops = new float[]{0f, 1.0f};
            StrokeShader = new LinearGradient(0, 0, width, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        if(curState == CHARGE_STATE_AVAILABLE_ANIMATE){
            Log.d("Ray","Set Status available with animate");
            HaloColor = getResources().getColor(R.color.available_end);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.available_start);
            StrokeColorEnd = getResources().getColor(R.color.available_end);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            strokestops = new float[]{0f, 1.0f};
            StrokeShader = new LinearGradient(0, 0, width, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);

        }
        else if(curState == CHARGE_STATE_PREPARING){
            Log.d("Ray","Set Status preparing");
            HaloColor = getResources().getColor(R.color.preparing_end);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                                        halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.preparing_start);
            StrokeColorEnd = getResources().getColor(R.color.preparing_end);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            // Start colour at the top and end colour from fraction of the height downward; at
            // fraction 0 both stops sit at 0.
            strokestops = new float[]{0f, fraction};
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                                                Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_PREPARING2){
            Log.d("Ray","Set Status preparing2");
            HaloColor = getResources().getColor(R.color.preparing_end);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.preparing_start);
            StrokeColorEnd = getResources().getColor(R.color.preparing_end);
            // Three colours with the end colour between two start stops; drawPreparing2 builds
            // three stops of its own for this array, so it must keep three entries.
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd, StrokeColorStart};
            strokestops = new float[]{0f, 1.0f-fraction, 1.0f};
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_CHARGING){
            Log.d("Ray","Set Status charging");
            HaloColor = getResources().getColor(R.color.charging_start);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.charging_start);
            StrokeColorEnd = getResources().getColor(R.color.charging_end);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            strokestops = new float[]{0f, 1.0f};
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_CHARGING_ANIMATE){
            Log.d("Ray","Set Status charging with animate");
            HaloColor = getResources().getColor(R.color.charging_start);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.charging_start);
            StrokeColorEnd = getResources().getColor(R.color.charging_end);
            // Four colours, preparing first and then charging end and charging start.
            // drawChargingAnimate pairs this array with four stops, and LinearGradient throws
            // IllegalArgumentException when the colour and stop arrays differ in length, so the
            // two must change together.
            strokecolors = new int[]{PreviousColorStart, PreviousColorEnd, StrokeColorEnd, StrokeColorStart};
            strokestops = new float[]{0f, 0.3f, 0.6f, 1.0f};
            StrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, strokestops,
                    Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_FINISH){
            Log.d("Ray","Set Status finish");
            HaloColor = getResources().getColor(R.color.finish_start);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.finish_start);
            StrokeColorEnd = getResources().getColor(R.color.finish_end);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            strokestops = new float[]{0f, 1.0f};
            // The two-colour constructor takes no arrays, so strokecolors and strokestops set just
            // above do not shape this shader.
            StrokeShader = new LinearGradient(0, 0, 0, height, StrokeColorEnd, StrokeColorStart,
                                                Shader.TileMode.REPEAT);
        }
        else if(curState == CHARGE_STATE_FAULT){
            Log.d("Ray","Set Status fault");
            HaloColor = getResources().getColor(R.color.fault);
            halocolors = new int[]{0, 0, HaloColor, 0};
            halostops = new float[]{0.7f, 0.8f, 0.9f, 1.0f};
            HaloShader = new RadialGradient(circleX, circleY, mRadius*1f, halocolors,
                    halostops, Shader.TileMode.REPEAT);
            StrokeColorStart = getResources().getColor(R.color.fault);
            // In the fault state StrokeColorEnd becomes the inner band colour that drawFault
            // paints.
            StrokeColorEnd = getResources().getColor(R.color.fault_inner);
            strokecolors = new int[]{StrokeColorStart, StrokeColorEnd};
            strokestops = new float[]{0f, 1.0f};
            StrokeShader = new LinearGradient(0, 0, 0, height, StrokeColorEnd, StrokeColorStart,
                    Shader.TileMode.REPEAT);
        }
        invalidate();
    }
    public void setRadius(float mRadius){
        Log.d("Ray","StatusView, setRadius");
        this.mRadius = mRadius;
        inner_width_bigger = this.mRadius*0.08f;
        inner_width = this.mRadius*0.05f;
        halo_width  = this.mRadius*0.04f;
        stroke_width = this.mRadius*0.02f;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw paints the image first; each draw method works in its own layer, so its
        // ring is laid over that image.
        super.onDraw(canvas);
        if(curState == CHARGE_STATE_AVAILABLE){
            drawAvailable(canvas);
        }
        else if(curState == CHARGE_STATE_AVAILABLE_ANIMATE){
            drawAvailableAnimate(canvas);
        }
        else if(curState == CHARGE_STATE_PREPARING){
            drawPreparing(canvas);
        }
        else if(curState == CHARGE_STATE_PREPARING2){
            drawPreparing2(canvas);
        }
        else if(curState == CHARGE_STATE_CHARGING){
            drawCharging(canvas);
        }
        else if(curState == CHARGE_STATE_CHARGING_ANIMATE){
            drawChargingAnimate(canvas);
        }
        else if(curState == CHARGE_STATE_FINISH){
            drawFinish(canvas);
        }
        else if(curState == CHARGE_STATE_FAULT){

            drawFault(canvas);
        }
        else
            Log.d("Ray","StatusView, error state: "+ curState);
    }

    /**
     * Builds a two-tone ring: a blurred disc in the halo colour, recoloured inside with
     * StrokeColorEnd, then a transparent centre. With mRadius 30 the disc reaches 28.8, the
     * recoloured part 28.32 and the hole 26.7, leaving a thin halo-coloured rim around a band
     * about 1.6 wide.
     */
    private void drawFault(Canvas canvas) {
        // As in every draw method, the new layer starts transparent, so the SRC_IN and CLEAR draws
        // that follow only change pixels of this ring and never the image already on the canvas.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        mPaint.setShader(null);
        mPaint.setXfermode(null);
        mPaint.setColor(HaloColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);
        // SRC_IN keeps the layer's alpha and takes the source colour, so this disc only recolours
        // pixels that the first circle already covered.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mPaint.setColor(StrokeColorEnd);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width*0.9f-stroke_width, mPaint);

        mPaint.setShader(null);
        // With alpha 0, SRC_IN writes source alpha times destination alpha, which is zero, so this
        // disc clears the centre and leaves a ring.
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-stroke_width-inner_width, mPaint);

        // Resets the shared paint for the next draw; restoreToCount then composites the layer onto
        // the view's canvas.
        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }

    /**
     * A solid ring inner_width thick, filled with the vertical finish gradient from StrokeShader,
     * built with the same disc-then-hole steps as drawFault.
     */
    private void drawFinish(Canvas canvas) {
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);

        mPaint.setXfermode(null);
        mPaint.setStrokeWidth(inner_width);
        mPaint.setShader(StrokeShader);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-inner_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }

    /**
     * Same steps as drawFinish, using the charging gradient that SetStatus or onSizeChanged built;
     * fraction is not read here.
     */
    private void drawCharging(Canvas canvas) {
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);

        mPaint.setXfermode(null);
        mPaint.setShader(StrokeShader);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-inner_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }

    /**
     * Builds four stops from fraction on every frame and pairs them with the four colours
     * SetStatus stores for this state.
     */
    private void drawChargingAnimate(Canvas canvas) {
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);

        LinearGradient mStrokeShader;
        float[] strokestopsAnimate = new float[]{0f, fraction, fraction, 1.0f};
        float[] mStrokestops;
        // The second stop is 1-2*fraction while fraction*1.2 is below 1 (fraction under about
        // 0.833) and is fixed at 0 above that. At 0.25 the stops are 0, 0.5, 0.75 and 1, so the
        // preparing colours fill the top half and the charging colours take the lower part, moving
        // upward as fraction grows; at 0.9 they are 0, 0, 0.1 and 1.
        if(fraction*1.2 < 1.0){
            mStrokestops = new float[]{0f, 1f-fraction*2f, 1f-fraction, 1.0f};
        }
        else{
            mStrokestops = new float[]{0f, 0f, 1f-fraction, 1.0f};
        }
        mStrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, mStrokestops,
                Shader.TileMode.REPEAT);


        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mStrokeShader);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-inner_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }
    /**
     * The end colour's peak sits at 1-fraction of the height between two start-colour stops, so it
     * moves from the bottom edge at fraction 0 to the top edge at 1; at 0.25 it is three quarters
     * of the way down. Needs the three-colour strokecolors that SetStatus stores for this state.
     */
    private void drawPreparing2(Canvas canvas) {

        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);

        LinearGradient mStrokeShader;

        float[] mStrokestops = new float[]{0f, 1f-fraction, 1.0f};
        mStrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, mStrokestops,
                Shader.TileMode.REPEAT);


        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mStrokeShader);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-inner_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }

    /**
     * With stops 0 and fraction, the top shades from start to end colour over the first fraction
     * of the height and everything lower is the end colour; at 0.5 the blend fills the top half,
     * and it widens as fraction rises. Needs a two-colour strokecolors.
     */
    private void drawPreparing(Canvas canvas) {

        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);

        LinearGradient mStrokeShader;

        float[] mStrokestops = new float[]{0f, fraction};
        mStrokeShader = new LinearGradient(0, 0, 0, height, strokecolors, mStrokestops,
                Shader.TileMode.REPEAT);


        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mStrokeShader);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-inner_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        canvas.restoreToCount(count);
    }

    /**
     * Draws the ring as thirteen segments, since the loop runs sides+1 times: average_angle is
     * 360/13, about 27.69 degrees, and each CLEAR wedge ends on a segment boundary and erases
     * sweep_degree of that segment. At fraction 0 arc_fraction is 0.9, so about 24.92 degrees are
     * erased and 2.77 remain; at fraction 1 it is 0.3, erasing 8.31 and leaving 19.38, so the
     * segments lengthen as fraction rises.
     */
    private void drawAvailable(Canvas canvas) {
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        int sides = 12;
        float average_angle = 360.0f / (sides+1);
        float arc_fraction_max = 0.9f;
        float arc_fraction = arc_fraction_max - fraction * 0.6f;
        float sweep_degree = average_angle * arc_fraction;


        float offset = inner_width_bigger;
        // arcleft and arcright are used as both the horizontal and the vertical bounds, giving a
        // square centred at (width/2, width/2) whose inscribed circle matches the ring's outer
        // edge.
        float arcleft = width/2-mRadius+halo_width;
        float arcright = width/2+mRadius-halo_width;

        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        // The diagonal gradient is built here from the current size and colours instead of being
        // taken from StrokeShader.
        LinearGradient mStrokeShader = new LinearGradient(0, 0, width, height, StrokeColorStart,
                StrokeColorEnd, Shader.TileMode.REPEAT);
        mPaint.setShader(mStrokeShader);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Here the ring is inner_width_bigger thick, 2.4 with radius 30.
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width-offset, mPaint);

        RectF rectF = new RectF(arcleft, arcleft, arcright, arcright);
        mPaint.setShader(null);
        mPaint.setAlpha(0);
        // CLEAR zeroes every pixel under the wedge whatever the paint colour; useCenter true makes
        // each arc a pie slice reaching the centre, which is already transparent.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(offset);
        // cut one gap per segment around the full ring
        for(int i=0;i<sides+1;i++){
            canvas.drawArc(rectF, average_angle*i+average_angle-sweep_degree, sweep_degree, true, mPaint);
        }
        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        // Stroke width is put back to 0 because the paint is shared with the other draw methods.
        mPaint.setStrokeWidth(0);
        canvas.restoreToCount(count);
    }
    /**
     * Runs in two phases split at fraction 0.5. In the first, arc_fraction falls from 0.3 to 0, so
     * each gap shrinks from about 8.31 degrees to nothing and the ring closes; in the second no
     * gaps are cut and the hole grows, thinning the ring from inner_width_bigger toward
     * inner_width.
     */
    private void drawAvailableAnimate(Canvas canvas) {
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        int sides = 12;
        float average_angle = 360.0f / (sides+1);
        float arc_fraction_max = 0.3f;
        float arc_fraction = arc_fraction_max - fraction * (arc_fraction_max) * 2f;
        float sweep_degree = average_angle * arc_fraction;


        float offset = inner_width_bigger;
        float arcleft = width/2-mRadius+halo_width;
        float arcright = width/2+mRadius-halo_width;

        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        LinearGradient mStrokeShader = new LinearGradient(0, 0, width, height, StrokeColorStart,
                StrokeColorEnd, Shader.TileMode.REPEAT);
        mPaint.setShader(mStrokeShader);
        mPaint.setMaskFilter(new BlurMaskFilter(halo_width*1.5f, BlurMaskFilter.Blur.SOLID));
        canvas.drawCircle(circleX, circleY,  mRadius-halo_width, mPaint);

        mPaint.setShader(null);
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if(fraction >= 0.5f){
            // scaleUp runs from 0 at fraction 0.5 to offset-inner_width at 1; with radius 30 that
            // is 0 to 0.9, moving the hole edge from 26.4 to 27.3 inside an outer edge of 28.8.
            float scaleUp = (offset-inner_width)*(fraction-0.5f)*2f;
            canvas.drawCircle(circleX, circleY,  mRadius-halo_width-offset+scaleUp, mPaint);
        }
        else
            canvas.drawCircle(circleX, circleY,  mRadius-halo_width-offset, mPaint);

        // Above 0.5 arc_fraction would be negative, so no wedges are cut; at exactly 0.5 the sweep
        // is 0 and the wedges erase nothing.
        if(fraction <= 0.5f) {
            RectF rectF = new RectF(arcleft, arcleft, arcright, arcright);
            mPaint.setShader(null);
            mPaint.setAlpha(0);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(offset);
            for (int i = 0; i < sides + 1; i++) {
                canvas.drawArc(rectF, average_angle * i + average_angle - sweep_degree, sweep_degree, true, mPaint);
            }
        }
        mPaint.setShader(null);
        mPaint.setAlpha(255);
        mPaint.setXfermode(null);
        mPaint.setStrokeWidth(0);
        canvas.restoreToCount(count);
    }
    /**
     * A new animator is created on every call, after the running one is stopped. repeatcount is
     * passed to ValueAnimator.setRepeatCount, where ValueAnimator.INFINITE (-1) repeats forever.
     */
    public void startAnimate(int duration, int repeatcount){
        // Cancelling first leaves a single animator writing fraction.
        stopAnimate();
        // No interpolator is set, so the ValueAnimator default applies, which accelerates and then
        // decelerates; fraction therefore does not rise linearly with time.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the value and invalidates, and the draw methods read the
                // stored field; the local variable shadows the field, hence StatusView.this.
                float fraction = (Float) animation.getAnimatedValue();
                StatusView.this.fraction = fraction;
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                bIsAnimate = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bIsAnimate = false;
            }
        });
        // Each repeat starts again from 0 under the default RESTART mode, so the drawing jumps
        // back at the start of every cycle.
        anim.setRepeatCount(repeatcount);
        anim.setDuration(duration);
        anim.start();
    }
    public void stopAnimate(){

        // anim is null until the first startAnimate. Cancelling leaves fraction at its last value,
        // so the ring keeps that look until the next state or animation.
        if(anim != null){
            anim.cancel();
        }

    }
}
