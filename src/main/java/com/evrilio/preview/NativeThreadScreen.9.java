package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

final class NativeThreadScreen extends FrameLayout {
    private boolean active;
    private boolean backgroundReady;
    private boolean backgroundWaiting;
    private boolean closed;
    private boolean imeVisible;
    private boolean peerOnline;
    private boolean picking;
    private boolean returning;
    private boolean settling;
    private final int yellow = Color.rgb(252, 213, 53);
    private String tool = "";
    private boolean compactHead = true;
    private final Activity activity;
    final NativeThreadRoute route;
    private final int bg;
    private final int strong;
    private final int bodyInk;
    private final int muted;
    private final int panelColor;
    private final NativeThreadModel model;
    private final View backButton;
    private final View peerButton;
    private final LinearLayout transcriptRows;
    private final LinearLayout dock;
    private final EditText input;

    private String unit(String cjk){
        if(route.chinese)return cjk;
        if(cjk.equals("/ 月"))return "/ month";
        if(cjk.equals("/ 年"))return "/ year";
        if(cjk.equals("/ 项目"))return "/ project";
        if(cjk.equals("/ 件"))return "/ item";
        if(cjk.equals("按量报价"))return "By volume";
        // In English, any unit not listed maps to "", so the Chinese text is never shown.
        return "";
    }
    private View quote(NativeThreadData.Reply reply){
        LinearLayout layout=column(true);
        layout.setPadding(dp(10),dp(4),dp(8),dp(4));
        layout.setBackground(new Drawable(){
            Paint paint=new Paint();
            @Override public void draw(Canvas canvas){
                paint.setColor(yellow);
                // Draws only a 2dp yellow bar down the left edge; alpha and colour filter requests
                // are ignored.
                canvas.drawRect(0,0,dp(2),getBounds().height(),paint);
            }
            @Override public void setAlpha(int alpha){}
            @Override public void setColorFilter(ColorFilter filter){}
            @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        });
        layout.addView(text(replyAuthor(reply),12,650,muted,16.2f));
        TextView excerpt=text(replyExcerpt(reply),12,400,bodyInk,16.2f);
        excerpt.setMaxLines(2);excerpt.setEllipsize(TextUtils.TruncateAt.END);
        spaceAdd(layout,excerpt,2);
        layout.setFocusable(true);
        layout.setContentDescription(copy("定位引用的原消息 ","Find quoted message ")+replyLabel(reply));
        return layout;
    }
    private String replyAuthor(NativeThreadData.Reply reply){
        return reply.own?copy("引用你的消息","Your message"):copy("引用对方的消息","Other participant’s message");
    }
    private String replyExcerpt(NativeThreadData.Reply reply){
        return reply.kind.equals("text")?reply.text:reply.kind.equals("attachment")?copy("附件","Attachment"):(reply.available?copy("商品卡片","Product card"):copy("商品当前不可用","Product unavailable"));
    }
    private String replyLabel(NativeThreadData.Reply reply){
        return replyAuthor(reply)+"\n"+replyExcerpt(reply);
    }
    static String avatarMark(String avatar,String display){
        return "orbit".equals(avatar)?"◉":"spark".equals(avatar)?"✦":"wave".equals(avatar)?"≈":
            display==null||display.isEmpty()?"":display.substring(0,display.offsetByCodePoints(0,1)).toUpperCase(Locale.ROOT);
    }
    private View avatar(NativeThreadData.Peer peer,int size){
        String mark=avatarMark(peer.avatarId,peer.displayName);
        View face;
        if(mark.isEmpty()){
            FrameLayout fallback=new FrameLayout(activity);
            fallback.setBackground(shape(panelColor,999,false));
            fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            fallback.addView(glyph("user",muted),new FrameLayout.LayoutParams(dp(size==56?26:18),dp(size==56?26:18),Gravity.CENTER));
            face=fallback;
        }else{
            TextView fallback=text(mark,size==56?22:14,680,strong,size==56?28:20);
            fallback.setGravity(Gravity.CENTER);fallback.setBackground(shape(panelColor,999,false));
            fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            face=fallback;
        }
        FrameLayout wrap=new FrameLayout(activity);
        wrap.setClipChildren(false);
        wrap.addView(face,new FrameLayout.LayoutParams(-1,-1));
        if(peerOnline)wrap.addView(NativePresence.dot(activity,route.light,bg,2),new FrameLayout.LayoutParams(dp(9),dp(9),Gravity.BOTTOM|Gravity.RIGHT));
        return wrap;
    }
    private String country(String code){
        String name=new Locale("",code).getDisplayCountry(route.chinese?Locale.CHINA:Locale.ENGLISH);
        return name.isEmpty()?code:name;
    }
    private String fileSize(long bytes){
        // KB rounds up and MB keeps one decimal. For example 1025 → "2 KB", 1572864 → "1.5 MB",
        // and 1048575 → "1024 KB".
        return bytes<1024?bytes+" B":bytes<1048576?((bytes+1023)/1024)+" KB":String.format(Locale.ROOT,"%.1f MB",bytes/1048576.0);
    }
    private String time(long time){return new SimpleDateFormat(route.chinese?"HH:mm":"hh:mm a",route.chinese?Locale.CHINA:Locale.ENGLISH).format(new Date(time));}
    private String date(long time){return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,route.chinese?Locale.CHINA:Locale.ENGLISH).format(new Date(time));}
    private String expiryCopy(long expires){
        // Rounds up to whole minutes and never goes below zero. For example 61 s left → 2 → "0h
        // 2m"; a past deadline gives 0, which shows the status message.
        long minutes=Math.max(0,(long)Math.ceil((expires-System.currentTimeMillis())/60000.0));
        return minutes==0?copy("等待时间已到，正在核对状态。","The deadline has passed. Checking status."):
            copy("剩余 "+(minutes/60)+" 小时 "+(minutes%60)+" 分钟",(minutes/60)+"h "+(minutes%60)+"m remaining");
    }
    private Drawable fixedIcon(String name,int color){
        // mutate() keeps the tint from affecting other users of the same drawable resource.
        Drawable drawable=getResources().getDrawable(iconResource(name),activity.getTheme()).mutate();
        drawable.setTint(color);
        return drawable;
    }
    static int iconResource(String name){
        switch(name){
            case "main-back": return R.drawable.no1_thread_main_back;
            case "back": return R.drawable.no1_thread_back;
            case "close": return R.drawable.no1_thread_close;
            case "plus": return R.drawable.no1_thread_plus;
            case "more": return R.drawable.no1_thread_more;
            case "emoji": return R.drawable.no1_thread_emoji;
            case "keyboard": return R.drawable.no1_thread_keyboard;
            case "product": return R.drawable.no1_thread_product;
            case "attachment": return R.drawable.no1_thread_attachment;
            case "download": return R.drawable.no1_thread_download;
            case "image": return R.drawable.no1_thread_image;
            case "reply": return R.drawable.no1_thread_reply;
            case "search": return R.drawable.no1_thread_search;
            case "refresh": return R.drawable.no1_thread_refresh;
            case "user": return R.drawable.no1_thread_user;
            // Icon.onDraw reaches this, so an unlisted name throws while drawing.
            default: throw new IllegalArgumentException("Unknown fixed C19 icon: "+name);
        }
    }
    /**
     * Hit-tests whether the point, in this view's own coordinates, lands on something that
     * consumes touches: an EditText, a clickable or long-clickable view, or selectable text.
     * Hidden views and points outside the bounds never count.
     */
    private boolean interactive(View view,float x,float y){
        if(view.getVisibility()!=View.VISIBLE||x<0||y<0||x>=view.getWidth()||y>=view.getHeight())return false;
        if(view instanceof EditText||view.isClickable()||view.isLongClickable()||(view instanceof TextView&&((TextView)view).isTextSelectable()))
            return true;
        if(view instanceof ViewGroup){
            ViewGroup group=(ViewGroup)view;
            // Children are walked last to first so the one drawn on top is checked first. Each
            // point is shifted by the parent's scroll and the child's position and translation
            // into that child's coordinates.
            for(int index=group.getChildCount()-1;index>=0;index--){
                View child=group.getChildAt(index);
                if(interactive(child,x+group.getScrollX()-child.getLeft()-child.getTranslationX(),
                    y+group.getScrollY()-child.getTop()-child.getTranslationY()))return true;
            }
        }
        return false;
    }

    private static final class InlineImage{
        final NativeThreadData.Message message;
        Bitmap bitmap;
        NativeThreadData.Failure failure;
        boolean loading;
        InlineImage(NativeThreadData.Message message){this.message=message;}
    }
    interface Listener{void state(JSONObject value);void chooseAttachment();void returned(JSONObject result);void chooseAttachmentDestination(String id,String type,String time);}

    private final class DragPage extends LinearLayout{
        final boolean local;boolean candidate;boolean dragging;float startX,startY;int pointer;
        DragPage(boolean local){super(activity);this.local=local;setFocusable(true);setFocusableInTouchMode(true);}
        @Override public boolean dispatchTouchEvent(MotionEvent event){
            // Computed before super dispatch because onTouchEvent clears candidate on ACTION_UP,
            // so reading it afterwards would never see a tap. A tap is an up within 8dp of the
            // down on a non-interactive spot with no drag, and it dismisses the keyboard and any
            // open tool.
            boolean pureTap=event.getActionMasked()==MotionEvent.ACTION_UP&&candidate&&!dragging&&
                Math.abs(event.getRawX()-startX)<dp(8)&&Math.abs(event.getRawY()-startY)<dp(8);
            boolean result=super.dispatchTouchEvent(event);
            if(pureTap&&!closed){
                hideKeyboard();input.clearFocus();
                if(!tool.isEmpty())setTool("");
            }
            return result;
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent e){
            if(!isEnabled())return true;
            int action=e.getActionMasked();
            if(action==MotionEvent.ACTION_DOWN){
                animate().cancel();
                startX=e.getRawX();startY=e.getRawY();pointer=e.getPointerId(0);dragging=false;
                // A swipe may start only on empty space and only while no return or settle
                // animation is running. Returning false on ACTION_DOWN lets children still receive
                // the full gesture.
                candidate=!returning&&!settling&&!interactive(this,e.getX(),e.getY());
                // A non-local page asks the model to refresh the background once per wait. The
                // drag cannot begin until backgroundReady is set again.
                if(candidate&&!local&&active&&!backgroundWaiting){
                    backgroundReady=false;backgroundWaiting=true;model.requestReturn("refresh-background",null);
                }
                return false;
            }
            // A second finger or a change of pointer id drops the candidate for the rest of the
            // gesture.
            if(action==MotionEvent.ACTION_CANCEL||e.getPointerCount()!=1||e.getPointerId(0)!=pointer){
                candidate=false;return false;
            }
            if(action==MotionEvent.ACTION_MOVE&&candidate){
                float x=e.getRawX()-startX,y=Math.abs(e.getRawY()-startY);
                // Leftward movement past 10dp, or vertical movement past 10dp that is at least as
                // large as the horizontal, gives up the swipe.
                if(x<-dp(10)||(y>dp(10)&&y>=Math.abs(x))){candidate=false;return false;}
                // Intercepts once the finger is at least 12dp right and the horizontal is at least
                // 1.4 times the vertical. For example 14dp right and 9dp down qualifies, since 14
                // ≥ 12.6.
                if(x>=dp(12)&&x>=y*1.4f&&(local||backgroundReady)){dragging=true;getParent().requestDisallowInterceptTouchEvent(true);return true;}
            }
            return false;
        }
        @Override public boolean onTouchEvent(MotionEvent e){
            if(!isEnabled())return true;
            int action=e.getActionMasked();
            if(e.getPointerCount()!=1||e.getPointerId(0)!=pointer||action==MotionEvent.ACTION_CANCEL){reset();return true;}
            // The page follows the finger but stays between 0 and its own width.
            if(action==MotionEvent.ACTION_MOVE&&dragging){setTranslationX(Math.min(getWidth(),Math.max(0,e.getRawX()-startX)));return true;}
            if(action!=MotionEvent.ACTION_UP)return true;
            float x=e.getRawX()-startX,y=Math.abs(e.getRawY()-startY);
            // Release commits at 68dp or more to the right with a horizontal of at least 1.5 times
            // the vertical.
            if(dragging&&x>=dp(68)&&x>=y*1.5f){
                // When the keyboard, a tool or the picker is open, the swipe closes that first and
                // snaps the page back instead of navigating.
                if(local)dismissOverlay();else if(imeVisible||!tool.isEmpty()||picking){back();reset();}else navigate("back",null);
            }else if(!dragging&&candidate){hideKeyboard();input.clearFocus();if(!tool.isEmpty())setTool("");}
            else reset();
            dragging=candidate=false;
            return true;
        }
        private void reset(){
            dragging=candidate=false;animate().cancel();
            // Snaps back at once when motion() is false; otherwise it animates back over 190ms.
            if(!motion())setTranslationX(0);
            else animate().translationX(0).setDuration(190)
                .setInterpolator(new PathInterpolator(0.23f,1f,0.32f,1f)).start();
        }
    }

    private class BoundedColumn extends LinearLayout{
        BoundedColumn(){super(activity);}
        @Override protected void onMeasure(int width,int height){
            int mode=MeasureSpec.getMode(width),size=MeasureSpec.getSize(width);
            // Caps the width at 720dp and keeps the incoming mode. For example AT_MOST 1000dp
            // becomes AT_MOST 720dp; an UNSPECIFIED spec is passed through unchanged.
            int limit=mode!=MeasureSpec.UNSPECIFIED&&size>dp(720)?MeasureSpec.makeMeasureSpec(dp(720),mode):width;
            super.onMeasure(limit,height);
        }
    }

    private final class ThreadHead extends BoundedColumn{
        private boolean stacked;private int toolbarHeight,spacing;
        private ThreadHead(){super();}
        @Override protected void onMeasure(int width,int height){
            float widthDp=MeasureSpec.getSize(width)/getResources().getDisplayMetrics().density;
            // This writes the outer compactHead on every measure, so it follows the latest header
            // width: 390dp or less is compact.
            compactHead=widthDp<=390f;
            int gutter=widthDp>720f?24:compactHead?10:16;
            int gap=compactHead?4:8;
            setPadding(dp(gutter),dp(3),dp(gutter),dp(3));
            for(int index=0;index<getChildCount();index++)
                ((LayoutParams)getChildAt(index).getLayoutParams()).leftMargin=dp(index==0?-8:gap);
            if(transcriptRows!=null)transcriptRows.setPadding(dp(widthDp>720f?27:19),dp(12),
                dp(widthDp>720f?27:19),dp(12));
            if(dock!=null)dock.setPadding(dp(widthDp>720f?24:16),0,dp(widthDp>720f?24:16),0);
            // At a font scale of 1.5 or more the header uses two rows: the toolbar, at least 44dp
            // tall, and below it peerButton at full width.
            stacked=getResources().getConfiguration().fontScale>=1.5f;
            if(!stacked){super.onMeasure(width,height);return;}
            int limit=Math.min(MeasureSpec.getSize(width),dp(720));
            toolbarHeight=dp(44);spacing=dp(gap);
            for(int index=0;index<getChildCount();index++){
                View child=getChildAt(index);
                if(child!=peerButton&&child.getVisibility()!=GONE){
                    measureChildWithMargins(child,MeasureSpec.makeMeasureSpec(limit,MeasureSpec.EXACTLY),0,
                        MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),0);
                    toolbarHeight=Math.max(toolbarHeight,child.getMeasuredHeight());
                }
            }
            peerButton.measure(MeasureSpec.makeMeasureSpec(
                Math.max(0,limit-getPaddingLeft()-getPaddingRight()),MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(limit,resolveSize(getPaddingTop()+toolbarHeight+spacing+
                peerButton.getMeasuredHeight()+getPaddingBottom(),height));
        }
        @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
            if(!stacked){super.onLayout(changed,left,top,right,bottom);return;}
            int y=getPaddingTop();
            int startX=getPaddingLeft()-dp(8);
            int backY=y+(toolbarHeight-backButton.getMeasuredHeight())/2;
            backButton.layout(startX,backY,startX+backButton.getMeasuredWidth(),backY+backButton.getMeasuredHeight());
            int rightEdge=getWidth()-getPaddingRight();
            // Layout relies on children 0 and 1 being backButton and peerButton. Every later
            // visible child is placed right to left at the end of the toolbar row.
            for(int index=getChildCount()-1;index>=2;index--){
                View child=getChildAt(index);
                if(child.getVisibility()==GONE)continue;
                int childY=y+(toolbarHeight-child.getMeasuredHeight())/2;
                child.layout(rightEdge-child.getMeasuredWidth(),childY,rightEdge,childY+child.getMeasuredHeight());
                rightEdge-=child.getMeasuredWidth()+spacing;
            }
            int peerY=y+toolbarHeight+spacing;
            peerButton.layout(getPaddingLeft(),peerY,getWidth()-getPaddingRight(),peerY+peerButton.getMeasuredHeight());
        }
    }

    private final class Icon extends View{
        private Drawable vector;
        private int vectorInk;
        private String vectorName="";
        String name;int ink;float drawingSize=20;
        Icon(String name,int ink){
            super(activity);this.name=name;this.ink=ink;
            // Keeps a 44dp minimum touch target even though the glyph is 18 to 20dp.
            setMinimumWidth(dp(44));setMinimumHeight(dp(44));
            if(name.equals("more"))drawingSize=18;
        }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
            super.onInitializeAccessibilityNodeInfo(info);
            if(isClickable())info.setClassName(Button.class.getName());
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // name and ink are mutable, so the drawable is rebuilt when either differs from the
            // cached one.
            if(vector==null||!vectorName.equals(name)||vectorInk!=ink){
                vectorName=name;vectorInk=ink;vector=fixedIcon(name,ink);
            }
            if(vector==null)return;
            int size=dp(drawingSize);int x=(getWidth()-size)/2;int y=(getHeight()-size)/2;
            // A disabled icon draws at half alpha.
            vector.setBounds(x,y,x+size,y+size);vector.setAlpha(isEnabled()?255:128);
            vector.draw(canvas);
        }
    }
}
