/*
 * Builds the app's views in code: shared colour constants, a dp converter, and static factories
 * for text, layouts, cards, buttons, tabs, chips, inputs and dividers. Larger factories build on
 * smaller ones: card uses column and pad, textButton restyles button's result, searchInput extends
 * input, and iconButton and iconDrawable both draw through the Icon view. Three custom View
 * classes paint vector-style artwork straight onto a Canvas in a fixed coordinate grid scaled to
 * the view size. No state is shared between calls beyond these constants.
 */
package com.briveren.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.tabs.TabLayout;

import java.util.function.IntConsumer;

public final class Ui {
    /**
     * Colours are opaque ARGB ints. card compares its argument against WHITE, so only an exact
     * WHITE value gets the visible LINE border.
     */
    static final int INK=0xFF242923,MUTED=0xFF6B716B,LINE=0xFFE5E5DD,BG=0xFFFAF9F6,ACCENT=0xFFB65331;
    static final int GREEN=0xFF476858,LINEN=0xFFF8EEE6,MINT=0xFFEFF4EF,CORAL=0xFFFAE6D6,WHITE=Color.WHITE;
    /**
     * Multiplies by screen density and adds .5 before the int cast, rounding to the nearest pixel.
     * For example 18dp at density 2.75 gives 49.5 + .5 = 50. Negative inputs truncate toward zero
     * instead.
     */
    public static int dp(Context c, float v) { return (int)(v * c.getResources().getDisplayMetrics().density + .5f); }
    public static GradientDrawable shape(Context c, int color, float radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(c,radius));return d;}
    /**
     * The float setTextSize is in sp. Line spacing adds 4dp on top of the font's own spacing. bold
     * swaps to the medium sans family instead of using a bold style.
     */
    public static TextView text(Context c,String s,float size,int color,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setFontFeatureSettings("kern");t.setIncludeFontPadding(false);t.setLineSpacing(dp(c,4),1f);if(bold)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return t;}
    public static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}
    public static LinearLayout row(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    /**
     * Adds an empty 1px-wide view h dp tall, so it only spaces children vertically in a column.
     */
    public static void gap(LinearLayout p,int h){View v=new View(p.getContext());p.addView(v,new LinearLayout.LayoutParams(1,dp(p.getContext(),h)));}
    public static void add(LinearLayout p,View v){p.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    public static void pad(View v,int n){int d=dp(v.getContext(),n);v.setPadding(d,d,d,d);}
    /**
     * The stroke takes the fill colour unless the fill is WHITE, so tinted cards get a 1dp edge
     * that blends in. Padding and corner radius are both 18dp.
     */
    public static LinearLayout card(Context c,int color){LinearLayout l=column(c);pad(l,18);ShapeAppearanceModel shape=ShapeAppearanceModel.builder().setAllCornerSizes(dp(c,18)).build();MaterialShapeDrawable d=new MaterialShapeDrawable(shape);d.setFillColor(ColorStateList.valueOf(color));d.setStroke(dp(c,1),ColorStateList.valueOf(color==WHITE?LINE:color));l.setBackground(d);return l;}
    /**
     * In each ColorStateList the first entry, the negated state_enabled, matches disabled buttons
     * and the empty set matches everything else. Order matters because the first match wins. Only
     * secondary buttons get the 1dp LINE stroke.
     */
    public static TextView button(Context c,String s,boolean primary,Runnable r){MaterialButton t=new MaterialButton(c);t.setText(s);t.setTextSize(14);t.setAllCaps(false);t.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{0xFF888D86,primary?WHITE:INK}));t.setMaxLines(2);t.setEllipsize(TextUtils.TruncateAt.END);t.setGravity(Gravity.CENTER);t.setMinHeight(dp(c,48));t.setInsetTop(dp(c,2));t.setInsetBottom(dp(c,2));t.setCornerRadius(dp(c,12));t.setPadding(dp(c,14),dp(c,10),dp(c,14),dp(c,10));t.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{0xFFEEEFE9,primary?ACCENT:WHITE}));if(!primary){t.setStrokeWidth(dp(c,1));t.setStrokeColor(ColorStateList.valueOf(LINE));}t.setRippleColor(ColorStateList.valueOf(0x22B65331));t.setElevation(0);t.setOnClickListener(v->r.run());return t;}
    /**
     * The listener is attached after the tabs are added, so the initial selection does not call
     * onSelected. Re-tapping the current tab is ignored, and later selections report the tab's
     * index.
     */
    public static TabLayout tabs(Context c,String[] labels,int selected,IntConsumer onSelected){TabLayout tabs=new TabLayout(c);tabs.setTabMode(TabLayout.MODE_FIXED);tabs.setTabGravity(TabLayout.GRAVITY_FILL);tabs.setBackgroundColor(BG);tabs.setTabTextColors(MUTED,ACCENT);tabs.setSelectedTabIndicatorColor(ACCENT);tabs.setTabIndicatorFullWidth(false);tabs.setTabRippleColor(ColorStateList.valueOf(0x22B65331));tabs.setTabIndicatorAnimationMode(TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC);for(int i=0;i<labels.length;i++)tabs.addTab(tabs.newTab().setText(labels[i]),i==selected);tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){public void onTabSelected(TabLayout.Tab tab){onSelected.accept(tab.getPosition());}public void onTabUnselected(TabLayout.Tab tab){}public void onTabReselected(TabLayout.Tab tab){}});return tabs;}
    public static EditText input(Context c,String hint){EditText e=new EditText(c);e.setTextSize(16);e.setTextColor(INK);e.setHintTextColor(MUTED);e.setHint(hint);e.setPadding(dp(c,15),dp(c,14),dp(c,15),dp(c,14));GradientDrawable d=shape(c,WHITE,12);d.setStroke(dp(c,1),LINE);e.setBackground(d);return e;}   
    /**
     * Zero width with weight 1 splits the row's free width evenly among children added this way.
     * The 3dp side margins leave 6dp between neighbours.
     */
    public static void equal(LinearLayout row,View v){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);lp.setMargins(dp(row.getContext(),3),0,dp(row.getContext(),3),0);row.addView(v,lp);}
    /**
     * Paints a round play control: a filled disc, thin concentric rings, a white centre and a
     * triangle. It carries a fixed content description.
     */
    static final class Record extends View {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path play=new Path();
        Record(Context c){super(c);setContentDescription("开始听力练习");}
        @Override protected void onDraw(Canvas canvas){
            // The radius is half the smaller side minus 3dp. A 100x80 px view at density 1 gives
            // cx 50, cy 40, r 37.
            float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(cx,cy)-dp(getContext(),3);
            paint.setStyle(Paint.Style.FILL);paint.setColor(ACCENT);canvas.drawCircle(cx,cy,r,paint);
            paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(getContext(),.6f));paint.setColor(0xFF7884F5);
            // Rings start at 0.56r and step 4dp until they reach 0.95r. With r = 37 at density 1
            // this draws radii 20.72, 24.72, 28.72 and 32.72; the next, 36.72, passes 35.15, so
            // there are four rings.
            for(float i=.56f*r;i<.95f*r;i+=dp(getContext(),4))canvas.drawCircle(cx,cy,i,paint);
            paint.setStyle(Paint.Style.FILL);paint.setColor(WHITE);canvas.drawCircle(cx,cy,.39f*r,paint);
            // The triangle spans from -0.09r to +0.17r horizontally and ±0.15r vertically, so it
            // stays inside the 0.39r white disc.
            paint.setColor(INK);play.reset();play.moveTo(cx-.09f*r,cy-.15f*r);play.lineTo(cx+.17f*r,cy);play.lineTo(cx-.09f*r,cy+.15f*r);play.close();canvas.drawPath(play,paint);
        }
    }
    /**
     * Paints a small paper illustration and is excluded from the accessibility tree.
     */
    static final class PaperMark extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);private final Path mark=new Path();private final Typeface serif=Typeface.create("serif",Typeface.NORMAL);
        PaperMark(Context c){super(c);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){
            // Drawing uses a 100x100 unit grid. The scale is non-uniform when the view is not
            // square, which stretches the shapes and the "Aa" text.
            canvas.save();canvas.scale(getWidth()/100f,getHeight()/100f);p.setStyle(Paint.Style.FILL);
            // The nested save and restore limit the -9 degree rotation about (50,50) to the back
            // sheet.
            p.setColor(0xFFECD7C5);canvas.save();canvas.rotate(-9,50,50);canvas.drawRoundRect(18,16,80,87,9,9,p);canvas.restore();
            p.setColor(WHITE);canvas.drawRoundRect(24,10,85,82,8,8,p);
            // Text size 31 is in grid units, so it scales with the view.
            p.setColor(ACCENT);p.setTypeface(serif);p.setTextSize(31);canvas.drawText("Aa",33,51,p);
            p.setColor(LINE);canvas.drawRoundRect(34,60,72,62,1,1,p);canvas.drawRoundRect(34,67,59,69,1,1,p);
            // The five-point path forms a tab whose bottom edge is notched up to (72.5,27).
            p.setColor(GREEN);mark.reset();mark.moveTo(68,9);mark.lineTo(77,9);mark.lineTo(77,31);mark.lineTo(72.5f,27);mark.lineTo(68,31);mark.close();canvas.drawPath(mark,p);
            canvas.restore();
        }
    }
    

    static View icon(Context c,String type,int color,int size){return new Icon(c,type,color,size);}
    /**
     * Same as text but in serif, with a 1.12 line multiplier plus the extra 4dp.
     */
    public static TextView reading(Context c,String s,float size){TextView t=text(c,s,size,INK,false);t.setTypeface(Typeface.create("serif",Typeface.NORMAL));t.setLineSpacing(dp(c,4),1.12f);return t;}
    /**
     * This relies on button always returning a MaterialButton. The single ACCENT text colour
     * replaces the enabled/disabled list that button sets.
     */
    public static TextView textButton(Context c,String s,Runnable action){MaterialButton t=(MaterialButton)button(c,s,false,action);t.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));t.setStrokeWidth(0);t.setTextColor(ACCENT);t.setPadding(dp(c,6),dp(c,8),dp(c,6),dp(c,8));return t;}
    /**
     * Colours are fixed ColorStateLists chosen from selected at creation, so they do not follow
     * later checked changes.
     */
    public static com.google.android.material.chip.Chip filter(Context c,String label,boolean selected,Runnable action){com.google.android.material.chip.Chip chip=new com.google.android.material.chip.Chip(c);chip.setText(label);chip.setTextSize(12);chip.setCheckable(true);chip.setChecked(selected);chip.setCheckedIconVisible(false);chip.setChipBackgroundColor(ColorStateList.valueOf(selected?LINEN:Color.TRANSPARENT));chip.setChipStrokeColor(ColorStateList.valueOf(selected?LINEN:LINE));chip.setChipStrokeWidth(dp(c,1));chip.setTextColor(selected?ACCENT:MUTED);chip.setEnsureMinTouchTargetSize(true);chip.setOnClickListener(v->action.run());return chip;}
    /**
     * With single and required selection, the group keeps exactly one checked chip. Chips wrap
     * onto more lines with 6dp between them horizontally.
     */
    public static com.google.android.material.chip.ChipGroup filters(Context c){com.google.android.material.chip.ChipGroup group=new com.google.android.material.chip.ChipGroup(c);group.setSingleSelection(true);group.setSelectionRequired(true);group.setSingleLine(false);group.setChipSpacingHorizontal(dp(c,6));group.setChipSpacingVertical(0);return group;}
    /**
     * The box is at least 48dp square and centres a 22dp ACCENT icon. The icon is hidden from
     * accessibility so the label is what gets read. With null content, the white rounded shape
     * only acts as the ripple mask, clipping the ripple to 12dp corners.
     */
    static View iconButton(Context c,String type,String label,Runnable action){FrameLayout box=new FrameLayout(c);box.setMinimumWidth(dp(c,48));box.setMinimumHeight(dp(c,48));View icon=icon(c,type,ACCENT,22);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);box.addView(icon,new FrameLayout.LayoutParams(dp(c,22),dp(c,22),Gravity.CENTER));box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22B65331),null,shape(c,WHITE,12)));box.setContentDescription(label);box.setOnClickListener(v->action.run());return box;}
    /**
     * The icon is rendered in INK, then tinted MUTED, and placed at the start of the field.
     */
    public static EditText searchInput(Context c,String hint){EditText e=input(c,hint);Drawable icon=iconDrawable(c,"search");icon.setTint(MUTED);e.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);e.setCompoundDrawablePadding(dp(c,12));e.setTextSize(14);return e;}
    static void divider(LinearLayout parent){View line=new View(parent.getContext());line.setBackgroundColor(LINE);parent.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(parent.getContext(),1)));}
    /**
     * Renders a detached Icon into a 24dp bitmap. The manual layout call sets its width and
     * height; without it both are 0, onDraw scales by zero and the bitmap stays blank.
     */
    static Drawable iconDrawable(Context c,String type){int size=dp(c,24);Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Icon icon=new Icon(c,type,INK,24);icon.layout(0,0,size,size);icon.draw(new Canvas(bitmap));return new android.graphics.drawable.BitmapDrawable(c.getResources(),bitmap);}

    /**
     * Strokes icons by name on a 24-unit grid with a 1.6-unit round-capped line. Each type string
     * is matched exactly.
     */
    static final class Icon extends View {
        /**
         * Defaults to the "scan" artwork in the GREEN value at 24dp.
         */
        public Icon(Context c){this(c,"scan",0xFF476858,24);}
        private final String type;private final int color,size;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final Path path=new Path();
        /**
         * size is stored in pixels. The content description is simply the type string.
         */
        Icon(Context c,String t,int with,int s){super(c);type=t;color=with;size=dp(c,s);setContentDescription(t);setLayoutParams(new LinearLayout.LayoutParams(size,size));}
        /**
         * Always reports size by size, ignoring what the parent offers.
         */
        @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){setMeasuredDimension(size,size);}
        /**
         * The shared path is reset before every draw so shapes from earlier frames do not build
         * up.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/24f,getHeight()/24f);p.setColor(color);p.setStrokeWidth(1.6f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setStyle(Paint.Style.STROKE);path.reset();switch(type){
        case"scan":canvas.drawLine(3,8,3,3,p);canvas.drawLine(3,3,8,3,p);canvas.drawLine(16,3,21,3,p);canvas.drawLine(21,3,21,8,p);canvas.drawLine(3,16,3,21,p);canvas.drawLine(3,21,8,21,p);canvas.drawLine(16,21,21,21,p);canvas.drawLine(21,21,21,16,p);path.moveTo(8,16);path.lineTo(12,7);path.lineTo(16,16);canvas.drawPath(path,p);canvas.drawLine(10,13,14,13,p);break;
        case"camera":canvas.drawRoundRect(2,7,22,21,2,2,p);path.moveTo(7,7);path.lineTo(9,3);path.lineTo(15,3);path.lineTo(17,7);canvas.drawPath(path,p);canvas.drawCircle(12,14,4,p);break;
        case"image":canvas.drawRoundRect(3,3,21,21,2,2,p);canvas.drawCircle(8,8,1.5f,p);path.moveTo(3,18);path.lineTo(9,12);path.lineTo(13,16);path.lineTo(17,11);path.lineTo(21,15);canvas.drawPath(path,p);break;
        // Several simple shapes share this line, each ending with its own break.
        case"search":canvas.drawCircle(10,10,7,p);canvas.drawLine(15,15,22,22,p);break;case"menu":canvas.drawLine(4,6,20,6,p);canvas.drawLine(4,12,20,12,p);canvas.drawLine(4,18,20,18,p);break;case"chevron":canvas.drawLine(9,6,15,12,p);canvas.drawLine(15,12,9,18,p);break;case"previous":canvas.drawLine(15,6,9,12,p);canvas.drawLine(9,12,15,18,p);break;
        case"speaker":path.moveTo(3,9);path.lineTo(7,9);path.lineTo(12,5);path.lineTo(12,19);path.lineTo(7,15);path.lineTo(3,15);path.close();canvas.drawPath(path,p);canvas.drawArc(10,5,22,19,-55,110,false,p);break;
        case"upload":canvas.drawLine(12,17,12,3,p);canvas.drawLine(7,8,12,3,p);canvas.drawLine(17,8,12,3,p);path.moveTo(4,15);path.lineTo(4,21);path.lineTo(20,21);path.lineTo(20,15);canvas.drawPath(path,p);break;
        case"download":canvas.drawLine(12,3,12,16,p);canvas.drawLine(7,11,12,16,p);canvas.drawLine(17,11,12,16,p);path.moveTo(4,15);path.lineTo(4,21);path.lineTo(20,21);path.lineTo(20,15);canvas.drawPath(path,p);break;
        case"home":path.moveTo(3,11);path.lineTo(12,3);path.lineTo(21,11);path.moveTo(6,9);path.lineTo(6,21);path.lineTo(18,21);path.lineTo(18,9);canvas.drawPath(path,p);break;
        case"book":canvas.drawRoundRect(4,3,20,21,2,2,p);canvas.drawLine(8,3,8,21,p);canvas.drawLine(12,8,17,8,p);canvas.drawLine(12,12,17,12,p);break;
        case"audio":canvas.drawArc(4,3,20,19,180,180,false,p);canvas.drawRoundRect(3,11,7,20,2,2,p);canvas.drawRoundRect(17,11,21,20,2,2,p);break;
        // Eight ticks run every 45 degrees from radius 8 to 10. For i = 2, a is π/2, giving a line
        // from (12,20) to (12,22).
        case"settings":canvas.drawCircle(12,12,8,p);canvas.drawCircle(12,12,3,p);for(int i=0;i<8;i++){double a=i*Math.PI/4;canvas.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,p);}break;
        case"arrow":canvas.drawLine(4,12,20,12,p);canvas.drawLine(15,7,20,12,p);canvas.drawLine(15,17,20,12,p);break;
        case"mic":canvas.drawRoundRect(9,3,15,15,3,3,p);canvas.drawArc(6,8,18,18,0,180,false,p);canvas.drawLine(12,18,12,22,p);break;
        // Any unmatched type, including a misspelt one, draws a circle with a triangle instead of
        // failing.
        default:canvas.drawCircle(12,12,9,p);canvas.drawLine(9,8,16,12,p);canvas.drawLine(16,12,9,16,p);canvas.drawLine(9,16,9,8,p);
        }canvas.restore();}}

}
