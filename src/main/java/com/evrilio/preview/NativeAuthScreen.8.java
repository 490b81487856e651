package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
 interface Listener { void returned(JSONObject settings); void state(JSONObject marker); }

 private static final class Reply { final JSONObject json; final String cookie; Reply(JSONObject json,String cookie){this.json=json;this.cookie=cookie;} }
 private static final class FormPosition { final String view; final String focus; final double scroll; FormPosition(String view,String focus,double scroll){this.view=view;this.focus=focus;this.scroll=scroll;} }
 private interface AuthDone { void done(AuthReply reply) throws JSONException; }
 private static final class AuthReply { final JSONObject json; final String flowCookie; final String sessionCookie; AuthReply(JSONObject json,String flowCookie,String sessionCookie){this.json=json;this.flowCookie=flowCookie;this.sessionCookie=sessionCookie;} }

 private final Activity activity; final NativeAuthRoute route; private final Memory memory;
 private final DragPage page; private final Typeface font; private final int background; private final int strong;
 private final int yellow=Color.rgb(252,213,53);
 private ScrollView scroll; private LinearLayout body; private TextView status; private Map<String,View> controls=new LinkedHashMap<>(); private Map<String,EditText> inputs=new LinkedHashMap<>();
 private String focus=""; private boolean busy, restoring, painting, backgroundReady, settling;
 /**
  * Volatile so that reads on other threads see close and return at once.
  */
 private volatile boolean closed, returning;
 private int formMotion;

 // Places two views side by side with equal weight.
 private void pair(View first,View second){LinearLayout row=new LinearLayout(activity);row.setGravity(48);row.addView(first,new LinearLayout.LayoutParams(0,-2,1f));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1f);params.setMarginStart(dp(12f));row.addView(second,params);add(body,row,12);}

 // Registers a control under a key and remembers it as the focused control when used.
 private void bind(View view,String key,String description,Runnable action){
  controls.put(key,view);view.setClickable(true);view.setFocusable(true);view.setContentDescription(description);
  // Clicks are ignored while closed, busy, returning, settling or dragging. A real click ends
  // restoring, so later focus changes are recorded again.
  view.setOnClickListener(v->{if(!closed&&!busy&&!returning&&!settling&&!page.dragging){memory.focus=key;this.focus=key;restoring=false;publishState();action.run();}});
  // Focus gained during painting or restoring is not stored, so restoring focus in code keeps the
  // saved key.
  view.setOnFocusChangeListener((v,hasFocus)->{if(hasFocus&&!painting&&!restoring){memory.focus=key;this.focus=key;publishState();}});
  TypedValue value=new TypedValue();activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,value,true);if(value.resourceId!=0)view.setForeground(activity.getDrawable(value.resourceId));
 }

 /**
  * On API 28 and above the numeric weight is used directly. Below that, weights of 600 or more
  * become bold and the rest normal.
  */
 private TextView text(String value,float size,int weight,int color,float lineHeight){NativeAccountScreen.FontText text=new NativeAccountScreen.FontText(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);text.setIncludeFontPadding(false);if(Build.VERSION.SDK_INT>=28)text.setFallbackLineSpacing(false);text.setTypeface(Build.VERSION.SDK_INT>=28?Typeface.create(font,weight,false):Typeface.create(font,weight>=600?Typeface.BOLD:Typeface.NORMAL));text.lineHeight(lineHeight);text.setTextDirection(1);return text;}

 /**
  * A missing drawable name leaves the icon empty instead of failing.
  */
 private FrameLayout iconButton(String name){FrameLayout frame=new FrameLayout(activity);ImageView icon=new ImageView(activity);int id=getResources().getIdentifier(name,"drawable",activity.getPackageName());if(id!=0)icon.setImageResource(id);icon.setColorFilter(strong);frame.addView(icon,new FrameLayout.LayoutParams(dp(22f),dp(22f),17));return frame;}

 /**
  * A stroke of 0 means no border, so fully transparent black cannot be used as a border color.
  */
 private GradientDrawable shape(int fill,int stroke,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(radius));if(stroke!=0)drawable.setStroke(dp(1f),stroke);return drawable;}

 private void add(LinearLayout parent,View view,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(top);parent.addView(view,params);}

 // Applies the enabled state to the view and all of its descendants.
 private void enabled(View view,boolean value){view.setEnabled(value);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)enabled(group.getChildAt(i),value);}}

 /**
  * Rounds to whole pixels, for example 12dp at density 2.625 gives 31.5, which becomes 32.
  */
 private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

 private String copy(String chinese,String english){return !route.chinese?english:chinese;}

 private boolean motion(){return ValueAnimator.areAnimatorsEnabled();}

 // Throws a checked exception without declaring it.
 @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T{throw (T)thrown;}

 /**
  * Draws a check mark through (0.2,0.5), (0.42,0.72) and (0.82,0.28) of the view size, so it
  * scales with the view.
  */
 private final class RegionCheck extends View { RegionCheck(){super(activity);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(yellow);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1.8f));p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);Path path=new Path();path.moveTo(getWidth()*.2f,getHeight()*.5f);path.lineTo(getWidth()*.42f,getHeight()*.72f);path.lineTo(getWidth()*.82f,getHeight()*.28f);canvas.drawPath(path,p);} }

 // Frozen snapshot of the current form, kept while a parent form is shown.
 private final class FormLayer extends LinearLayout {
  private final String scope; private final FormPosition position; private final ScrollView savedScroll; private final LinearLayout savedBody; private final TextView savedStatus; private final Map<String,View> savedControls; private final Map<String,EditText> savedInputs;
  /**
   * Revealed password fields are masked again and their toggles reset to "Show" before the form is
   * frozen. Children are always taken from index 0 so their order is kept while they move into
   * this layer.
   */
  FormLayer(FormPosition position){super(activity);this.position=position;scope=memory.ownerScope;savedScroll=scroll;savedBody=body;savedStatus=status;savedControls=controls;savedInputs=inputs;page.clearFocus();for(Map.Entry<String,EditText>entry:inputs.entrySet()){if(controls.containsKey("reveal:"+entry.getKey())){entry.getValue().setTransformationMethod(PasswordTransformationMethod.getInstance());View reveal=controls.get("reveal:"+entry.getKey());if(reveal instanceof TextView)((TextView)reveal).setText(copy("显示","Show"));reveal.setContentDescription(copy("显示密码","Show password"));}}setOrientation(VERTICAL);setBackgroundColor(background);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);while(page.getChildCount()>0){View child=page.getChildAt(0);page.removeViewAt(0);addView(child);}}
  /**
   * Swallows every touch so the frozen form cannot be used while it sits under a parent.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event){return true;}
 }

 // Page that can be dragged to the right to go back.
 private final class DragPage extends LinearLayout {
  private boolean dragging, blocked; private float downX, downY;
  DragPage(){super(activity);}
  /**
   * A drag starts only for a rightward move past 12dp that beats the vertical move by 1.25x. For
   * example, dx=20dp with dy=15dp passes because 20 > 18.75. A touch that starts on a clickable
   * view or text field, or any second pointer, blocks dragging until the next ACTION_DOWN. With
   * history present, the drag is refused if prepareParent() yields null.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event){int action=event.getActionMasked();if(action==MotionEvent.ACTION_DOWN){downX=event.getRawX();downY=event.getRawY();dragging=false;blocked=interactive(this,event.getX(),event.getY());}if(event.getPointerCount()>1){blocked=true;}else{if(blocked||busy||returning||settling||!localOwnerReady()||(memory.history.isEmpty()&&!backgroundReady))return false;if(action==MotionEvent.ACTION_MOVE){float dx=event.getRawX()-downX,dy=event.getRawY()-downY;if(dx>dp(12)&&dx>Math.abs(dy)*1.25f){if(!memory.history.isEmpty()&&prepareParent()==null)return false;dragging=true;hideKeyboard();getParent().requestDisallowInterceptTouchEvent(true);return true;}}}return dragging;}
  /**
   * The offset is clamped to 0..width, so a leftward drag never moves the page. A release at 68dp
   * or more goes back, while a shorter release or a cancel springs back. A second pointer aborts
   * the drag, and losing the local owner mid-drag clears private state instead of navigating.
   */
  @Override public boolean onTouchEvent(MotionEvent event){if(!dragging)return super.onTouchEvent(event);if(event.getPointerCount()>1||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){dragging=false;blocked=true;rebound();return true;}if(!localOwnerReady()){dragging=false;clearPrivate();readIdentity();return true;}float distance=Math.min(getWidth(),Math.max(0,event.getRawX()-downX));if(event.getActionMasked()==MotionEvent.ACTION_MOVE){setTranslationX(distance);return true;}if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){dragging=false;if(event.getActionMasked()==MotionEvent.ACTION_UP&&distance>=dp(68))back();else rebound();return true;}return true;}
  /**
   * Each rebound takes a new formMotion token, and the end action runs only if no later motion
   * replaced it. The duration drops to 0 when system animations are off, so settling still clears.
   */
  private void rebound(){settling=true;int token=++formMotion;animate().translationX(0).setDuration(motion()?190:0).setInterpolator(new PathInterpolator(.2f,.7f,.3f,1f)).withEndAction(()->{if(!closed&&token==formMotion){settling=false;exposeBackground();publishState();}}).start();}
  // True when the point hits a visible clickable view or text field.
  private boolean interactive(View view,float x,float y){if(view.getVisibility()!=VISIBLE)return false;if(view instanceof EditText||view.isClickable())return true;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=group.getChildCount()-1;i>=0;i--){View child=group.getChildAt(i);float localX=x+group.getScrollX()-child.getLeft(),localY=y+group.getScrollY()-child.getTop();if(localX>=0&&localY>=0&&localX<child.getWidth()&&localY<child.getHeight()&&interactive(child,localX,localY))return true;}}return false;}
 }

 static final class OAuthFlow { final NativeAuthData.OAuthStart start; final NativeContactScreen.Identity owner; final String authFlow; boolean policyRequired, uncertain, sessionChecked, checking, cancelRequested; volatile boolean retired; String status="pending", completeBody="";
  OAuthFlow(NativeAuthData.OAuthStart start,NativeContactScreen.Identity owner,String authFlow){this.start=start;this.owner=owner;this.authFlow=authFlow;}
  /**
   * A retired flow never matches, even for the same owner and flow string.
   */
  boolean matches(NativeContactScreen.Identity identity,String flow){return !retired&&identity!=null&&owner.same(identity)&&authFlow.equals(flow);}
  /**
   * An uncertain flow must prove its session again on every status check.
   */
  void beginStatus(){checking=true;if(uncertain)sessionChecked=false;}
  /**
   * Returns true only for "ready" with no policy step, no uncertainty and no completeBody. When
   * uncertain, sessionChecked instead records whether the status was "ready".
   */
  boolean acceptStatus(NativeAuthData.OAuthStatus value){status=value.status;policyRequired=value.policyRequired;if(uncertain)sessionChecked=status.equals("ready");return status.equals("ready")&&!uncertain&&!policyRequired&&completeBody.isEmpty();}
 }

 // Caps the measured width at 480dp.
 private final class Bounded extends LinearLayout { Bounded(){super(activity);} @Override protected void onMeasure(int width,int height){super.onMeasure(MeasureSpec.getSize(width)>dp(480)?MeasureSpec.makeMeasureSpec(dp(480),MeasureSpec.getMode(width)):width,height);} }

 static final class Memory {
  String ownerScope="", page="", view="methods", focus="";
  double scroll;
  NativeAuthData.Referral referral; JSONObject referralReceipt;
  final Map<String,String> values=new LinkedHashMap<>(); final List<FormPosition> history=new ArrayList<>(); final Map<String,Bitmap> logos=new LinkedHashMap<>();
  volatile OAuthFlow oauth; boolean uncertain, recovered, accepted; long retryAt; NativeAuthData.Challenge challenge; NativeAuthData.Grant grant;
  String flow="", privacyVersion="", termsVersion="";
  /**
   * Only a live, non-retired flow for this exact provider counts.
   */
  boolean hasOAuthFlow(String providerId){return oauth!=null&&!oauth.retired&&oauth.start.id.equals(providerId);}
  void clearVerification(){challenge=null;grant=null;retryAt=0;}
  /**
   * The old flow is marked retired before the reference is dropped, so anyone still holding it
   * sees it as dead.
   */
  void clear(){if(oauth!=null)oauth.retired=true;oauth=null;ownerScope="";page="";view="methods";focus="";scroll=0;referral=null;referralReceipt=null;values.clear();history.clear();logos.clear();uncertain=false;recovered=false;accepted=false;flow="";privacyVersion="";termsVersion="";clearVerification();}
 }

 private static final class Failure extends IOException { final int status; final String code; Failure(int status,String code){this.status=status;this.code=code;} } }
