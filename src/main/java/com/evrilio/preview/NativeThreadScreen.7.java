package com.evrilio.preview;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeThreadScreen extends FrameLayout {
    private static final class InlineImage {
        final NativeThreadData.Message message;
        Bitmap bitmap; boolean loading; NativeThreadData.Failure failure;
        InlineImage(NativeThreadData.Message message) { this.message=message; }
    }
    // Caps the preview height at 65% of the screen (or of the display while the screen is not laid out yet).
    private final class PreviewImage extends ImageView {
        PreviewImage() { super(NativeThreadScreen.this.activity); }
        @Override protected void onMeasure(int width,int height) {
            int viewport=(int)(NativeThreadScreen.this.getHeight()*.65f); if(viewport<=0) viewport=(int)(getResources().getDisplayMetrics().heightPixels*.65f);
            // When the parent gives no height limit, only the 65% cap applies.
            int limit=View.MeasureSpec.getMode(height)==View.MeasureSpec.UNSPECIFIED?viewport:Math.min(viewport,View.MeasureSpec.getSize(height));
            super.onMeasure(width,View.MeasureSpec.makeMeasureSpec(limit,View.MeasureSpec.AT_MOST));
        }
    }
    private final Activity activity; final NativeThreadRoute route; private final NativeThreadModel model;private final DragPage page;private final ScrollView transcript; private final LinearLayout transcriptRows;
    private final Map<String,View> messageViews=new LinkedHashMap<>();private final ImageView attachmentThumb; private final int bg,strong,muted,line;
    private final ExecutorService images=Executors.newSingleThreadExecutor();private Bitmap draftBitmap,previewBitmap;private boolean restoring,active,closed,returning,profileRestoring;
    /**
     * The map is in access order, so any get() counts as a use and moves that entry to the end.
     * Eviction relies on this order. Calling get() on this map while iterating it would throw
     * ConcurrentModificationException.
     */
    private final Map<String,InlineImage> inlineImages=new LinkedHashMap<>(16,.75f,true); private final Map<String,ImageBubble> inlineViews=new LinkedHashMap<>();
    private Object inlineOwner; private int inlineGeneration,draftImageVersion; private long inlineImageBytes; private String identityKey="",draftImageId="";private int closingLayers,renderVersion,inlineLayoutVersion,overlayVersion,viewportVersion,profileRender;
    private FrameLayout overlay;private DragPage overlayPage;private LinearLayout overlayBody,searchResults,peerProductsView;private ScrollView overlayScroll;private EditText searchInput;private List<NativeThreadData.Message> paintedSearch;
    private NativeThreadData.Failure paintedPeerFailure;private TextView settingsStatus;private NativeThreadData.Products paintedPeerProducts;private String overlayKind="";private Toggle bilingualSwitch,muteSwitch;
    private final Runnable loadInlineImages=this::loadVisibleImages;

    /**
     * Mime, size and name are part of the key, so a message whose attachment changes under the
     * same id gets a new entry.
     */
    static String imageKey(NativeThreadData.Message m){ return m.id+'\0'+m.attachment.mime+'\0'+m.attachment.size+'\0'+m.attachment.name; }

    /**
     * The scale is capped at 1, so images are never enlarged, and each side is clamped to between
     * 1 and its maximum. Example: 4000x3000 into 400x400 uses scale 0.1 and gives 400x300. Any
     * non-positive input gives {0,0}.
     */
    static int[] thumbnailSize(int width,int height,int maxWidth,int maxHeight){
        if(width<1||height<1||maxWidth<1||maxHeight<1) return new int[]{0,0};
        double scale=Math.min(1D,Math.min(maxWidth/(double)width,maxHeight/(double)height));
        int w=Math.max(1,Math.min(maxWidth,(int)Math.round(width*scale)));
        int h=Math.max(1,Math.min(maxHeight,(int)Math.round(height*scale)));
        return new int[]{w,h};
    }

    // Smallest power-of-two sample that fits both sides into maxSide; 0 when there is none.
    static int thumbnailSample(int width,int height,int maxSide){
        if(width<1||height<1||maxSide<1) return 0;
        int size=1;
        while((long)width/size>maxSide||(long)height/size>maxSide){
            if(size>Integer.MAX_VALUE/2) return 0;
            size*=2;
        }
        return size;
    }

    /**
     * The first pass reads only the bounds. A failed bounds decode leaves the size non-positive,
     * which makes the sample 0 and returns null. The caller's byte array is always zeroed in
     * finally, so it must not be used after this call.
     */
    private Bitmap decodeThumbnail(byte[] bytes){
        try{
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
            int maxVisual=Math.min(dp(420),768);
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize=thumbnailSample(bounds.outWidth,bounds.outHeight,maxVisual);
            return options.inSampleSize==0?null:BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        }catch(RuntimeException|OutOfMemoryError ignored){
            return null;
        }finally{
            Arrays.fill(bytes,(byte)0);
        }
    }

    private View imageBubble(NativeThreadData.Message m){
        String key=imageKey(m);InlineImage state=inlineImages.get(key);
        if(state==null){state=new InlineImage(m);inlineImages.put(key,state);}
        ImageBubble bubble=new ImageBubble(key,state);inlineViews.put(key,bubble);
        return bubble;
    }

    private void detachInlineViews(){for(ImageBubble view:inlineViews.values())view.image.setImageDrawable(null);inlineViews.clear();}
    private void releaseInlineImage(InlineImage state){
        if(state.bitmap==null) return;
        // This subtracts the same bitmap's count that was added on load and reads it before
        // recycling.
        inlineImageBytes-=state.bitmap.getAllocationByteCount();
        if(!state.bitmap.isRecycled()) state.bitmap.recycle();
        state.bitmap=null;
    }

    private void pauseInlineImages(){
        // Bumping the generation makes every in-flight read or decode fail currentInline and
        // discard its bytes or bitmap. The loading flags are reset so those images can be
        // requested again later.
        inlineGeneration++;inlineLayoutVersion++;removeCallbacks(loadInlineImages);
        for(InlineImage state:inlineImages.values()) state.loading=false;
    }

    /**
     * Pausing first makes pending callbacks discard their results. Views are detached before
     * bitmaps are recycled so no view keeps drawing a recycled bitmap.
     */
    private void clearInlineImages(){
        pauseInlineImages();detachInlineViews();
        for(InlineImage state:inlineImages.values()) releaseInlineImage(state);
        inlineImages.clear();inlineImageBytes=0;inlineOwner=null;
    }

    private void pruneInlineImages(NativeThreadData.Snapshot snapshot){
        Set<String> keep=new HashSet<>();
        for(NativeThreadData.Message m:snapshot.messages) if(m.attachment!=null&&m.attachment.image()) keep.add(imageKey(m));
        Iterator<Map.Entry<String,InlineImage>> iterator=inlineImages.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String,InlineImage> entry=iterator.next();
            if(!keep.contains(entry.getKey())){releaseInlineImage(entry.getValue());iterator.remove();}
        }
    }

    /**
     * Both checks are needed. The reference comparison rejects a result for an entry that was
     * pruned and then re-created under the same key, even when generation and owner still match.
     */
    private boolean currentInline(String key,InlineImage state,Object owner,int generation){
        if(closed||!active||returning||generation!=inlineGeneration||owner!=inlineOwner||!model.currentImage(owner,state.message)) return false;
        return inlineImages.get(key)==state;
    }

    // Starts loads for visible bubbles, at most two at a time.
    private void loadVisibleImages(){
        // No inline loads start while an overlay is open, while restoring, or without an owner.
        if(closed||!active||returning||restoring||!overlayKind.isEmpty()||inlineOwner==null) return;
        // In-flight loads are counted across all entries, not just visible ones, so the limit of
        // two holds overall.
        int loading=0;for(InlineImage state:inlineImages.values()) if(state.loading) loading++;
        // A copy is iterated so changes to inlineViews during a request cannot break the loop.
        for(Map.Entry<String,ImageBubble> view:new ArrayList<>(inlineViews.entrySet())){
            if(loading>=2) return;
            InlineImage state=inlineImages.get(view.getKey());Rect visible=new Rect();
            // getGlobalVisibleRect is false for off-screen bubbles. Loaded or failed entries are
            // skipped.
            if(state==null||state.loading||state.bitmap!=null||state.failure!=null||!view.getValue().getGlobalVisibleRect(visible)) continue;
            requestInlineImage(view.getKey(),state);loading++;
        }
    }

    private void requestInlineImage(String key,InlineImage state){
        Object owner=inlineOwner;int generation=inlineGeneration;if(owner==null||closed||!active||returning||state.loading||!model.currentImage(owner,state.message)) return;
        state.loading=true;state.failure=null;updateInlineView(key);
        model.readImageBytes(owner,state.message,(bytes,failure)->{
            if(!currentInline(key,state,owner,generation)){if(bytes!=null)Arrays.fill(bytes,(byte)0);return;}
            if(failure!=null){state.loading=false;state.failure=failure;updateInlineView(key);scheduleRead();return;}
            // Decoding runs on the single image thread. The result is posted back, and
            // currentInline is checked again because state may have changed during the decode.
            images.execute(()->{
                Bitmap bitmap=decodeThumbnail(bytes);
                post(()->{
                    if(!currentInline(key,state,owner,generation)){if(bitmap!=null)bitmap.recycle();return;}
                    state.loading=false;
                    // A null decode becomes failure code 0 "image_unavailable", so the bubble is
                    // not requested again by loadVisibleImages.
                    if(bitmap==null){state.failure=new NativeThreadData.Failure(0,"image_unavailable");updateInlineView(key);}
                    else{state.bitmap=bitmap;inlineImageBytes+=bitmap.getAllocationByteCount();trimInlineImages(key);updateInlineView(key);}
                    scheduleRead();
                });
            });
        });
    }

    // Evicts least recently used bitmaps, other than the given one, until the cache is within 8 MiB.
    private void trimInlineImages(String active){
        // The entry just loaded is skipped, so it stays even if it alone exceeds 8 MiB. When no
        // other bitmap is left, the loop returns with the total still over budget.
        while(inlineImageBytes>8388608L){
            String candidate=null;
            // The first entry with a bitmap in access order is the least recently used one.
            for(Map.Entry<String,InlineImage> entry:inlineImages.entrySet()) if(!entry.getKey().equals(active)&&entry.getValue().bitmap!=null){candidate=entry.getKey();break;}
            if(candidate==null) return;
            InlineImage state=inlineImages.get(candidate);ImageBubble view=inlineViews.get(candidate);
            if(view!=null) view.image.setImageDrawable(null);releaseInlineImage(state);if(view!=null)updateInlineView(candidate);
        }
    }

    // Rebinds a bubble and keeps the transcript anchored to the bottom or to the first visible message.
    private void updateInlineView(String key){
        ImageBubble image=inlineViews.get(key);if(image==null) return;
        int position=transcript.getScrollY();int viewport=viewportVersion,layoutToken=renderVersion,inlineToken=++inlineLayoutVersion;
        // In "latest" mode, a transcript within 60dp of its end counts as attached and is kept
        // pinned to the bottom.
        boolean latest=model.snapshot().historyMode.equals("latest"),bottomAttached=latest&&(transcriptRows.getHeight()-transcript.getHeight()-position)<dp(60);
        String anchorId="";int anchorOffset=0;
        // The anchor is the first message whose bottom is below the scroll top. The offset is the
        // distance from that message's top to the scroll position.
        for(Map.Entry<String,View> message:messageViews.entrySet()) if(message.getValue().getBottom()>position){anchorId=message.getKey();anchorOffset=position-message.getValue().getTop();break;}
        boolean wasRestoring=restoring;image.bind();
        final String finalAnchorId=anchorId;final boolean finalBottom=bottomAttached;final int finalAnchorOffset=anchorOffset;
        // The two posts let the relayout caused by bind() finish before the scroll position is
        // restored.
        post(()->post(()->{
            // The restore is dropped if the user scrolled meanwhile, if a newer render, viewport
            // or inline update happened, or if the snapshot was taken while restoring.
            if(closed||!active||returning||wasRestoring||layoutToken!=renderVersion||viewport!=viewportVersion||inlineToken!=inlineLayoutVersion||transcript.getScrollY()!=position) return;
            View anchor=messageViews.get(finalAnchorId);if(finalBottom) transcript.scrollTo(0,transcriptRows.getHeight());else if(anchor!=null) transcript.scrollTo(0,anchor.getTop()+finalAnchorOffset);modelPosition();scheduleRead();
        }));
    }

    private void openImage(NativeThreadData.Message m){
        hideKeyboard();setTool("");openOverlay("attachment",copy("图片附件","Image attachment"));overlayBody.addView(attachmentWords(m.attachment));
        ImageView preview=new PreviewImage();preview.setAdjustViewBounds(true);preview.setScaleType(ImageView.ScaleType.FIT_CENTER);preview.setContentDescription(m.attachment.name);preview.setVisibility(GONE);spaceAdd(overlayBody,preview,20);
        TextView note=note(copy("正在读取图片…","Loading image…"));spaceAdd(overlayBody,note,20);TextView retry=button(copy("重试","Retry"),false,()->openImage(m));retry.setVisibility(GONE);LinearLayout.LayoutParams retryParams=new LinearLayout.LayoutParams(-2,-2);retryParams.topMargin=dp(20);overlayBody.addView(retry,retryParams);TextView download=button(copy("下载","Download"),false,()->saveAttachment(m));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);params.topMargin=dp(20);overlayBody.addView(download,params);
        // The overlay version and identity key are captured here. A result arriving after the
        // overlay changed or the identity switched is dropped.
        int version=overlayVersion;String key=identityKey;model.readAttachment(m,(file,failure)->{
            if(!validOverlay(version,"attachment",key)) return;if(failure!=null){note.setText(errorCopy(failure));retry.setVisibility(VISIBLE);return;}
            // The old preview is recycled only once a new bitmap has decoded. A failed decode
            // keeps the overlay usable through retry or download.
            images.execute(()->{Bitmap bitmap=decodeImage(file,2048);post(()->{if(!validOverlay(version,"attachment",key)){if(bitmap!=null)bitmap.recycle();return;}if(bitmap==null){note.setText(copy("图片暂时无法显示，请重试或下载。","Could not display this image. Retry or download it."));retry.setVisibility(VISIBLE);return;}recyclePreview();previewBitmap=bitmap;preview.setImageBitmap(bitmap);preview.setVisibility(VISIBLE);note.setText("");note.setVisibility(GONE);});});
        });
    }
    private LinearLayout attachmentWords(NativeThreadData.Attachment attachment){LinearLayout words=column(true);words.addView(text(attachment.name,14,700,strong,18.9f));spaceAdd(words,text(fileSize(attachment.size),12,400,muted,16.2f),2);return words;}
    /**
     * Example: 5000x3000 with limit 2048 tries samples 1, 2 and 4 and decodes at 1250x750.
     */
    private Bitmap decodeImage(File file,int limit){try{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);BitmapFactory.Options options=new BitmapFactory.Options();int sample=1;while(bounds.outWidth/sample>limit||bounds.outHeight/sample>limit)sample*=2;options.inSampleSize=sample;return BitmapFactory.decodeFile(file.getAbsolutePath(),options);}catch(RuntimeException|OutOfMemoryError ignored){return null;}}
    private void clearDraftBitmap(){attachmentThumb.setImageDrawable(null);if(draftBitmap!=null&&!draftBitmap.isRecycled())draftBitmap.recycle();draftBitmap=null;}
    private void paintDraftImage(NativeThreadData.AttachmentDraft draft){
        boolean show=draft!=null&&draft.file!=null&&draft.mime.startsWith("image/")&&draft.stage.equals("ready");
        attachmentThumb.setVisibility(show?VISIBLE:GONE);
        // This assumes the thumbnail's parent is a LinearLayout whose second child holds the
        // words. The margin is reassigned only when it changes.
        LinearLayout words=(LinearLayout)((LinearLayout)attachmentThumb.getParent()).getChildAt(1);LinearLayout.LayoutParams wordParams=(LinearLayout.LayoutParams)words.getLayoutParams();
        int desiredMargin=show?dp(8):0;if(wordParams.leftMargin!=desiredMargin){wordParams.leftMargin=desiredMargin;words.setLayoutParams(wordParams);}
        // The same draft id is not decoded again. An empty id means no thumbnail is shown.
        String requested=show?draft.id:"";if(requested.equals(draftImageId))return;
        // Bumping the version invalidates any earlier decode still running, and the old bitmap is
        // released before the new decode starts.
        draftImageId=requested;int request=++draftImageVersion;clearDraftBitmap();if(!show)return;String key=identityKey;File file=draft.file;
        images.execute(()->{Bitmap bitmap=decodeImage(file,dp(76));post(()->{if(closed||request!=draftImageVersion||!key.equals(identityKey)||!requested.equals(draftImageId)){if(bitmap!=null)bitmap.recycle();return;}
        draftBitmap=bitmap;attachmentThumb.setImageBitmap(bitmap);});});
    }
    private boolean validOverlay(int version,String kind,String key){return !closed&&active&&!returning&&version==overlayVersion&&overlayKind.equals(kind)&&identityKey.equals(key);}
    private void recyclePreview(){if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}}

    private void openOverlay(String kind,String title){
        // Any existing overlay is closed immediately first. The version bump invalidates callbacks
        // started for earlier overlays.
        dismissMore();closeOverlay(true);paintedSearch=null;overlayKind=kind;overlayVersion++;model.visibleIncoming("",false,true);page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        overlay=new FrameLayout(activity);overlay.setBackgroundColor(color(route.light?"#471e2329":"#99000000"));overlay.setClickable(true);
        // The panel is at most 440dp wide and anchored to the right edge.
        overlayPage=new DragPage(true);overlayPage.setOrientation(LinearLayout.VERTICAL);overlayPage.setBackgroundColor(bg);overlay.addView(overlayPage,new FrameLayout.LayoutParams(Math.min(getWidth(),dp(440)),-1,Gravity.RIGHT));
        LinearLayout row=column(false);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(dp(52));row.setPadding(dp(16),dp(3),dp(16),dp(3));LinearLayout.LayoutParams backParams=square();backParams.leftMargin=-dp(8);row.addView(icon(overlayKind.equals("peer")?"main-back":"back",copy("返回聊天","Back to chat"),()->back()),backParams);TextView label=text(title,17,700,strong,22.1f);label.setAccessibilityHeading(true);LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,-2,1f);labelParams.leftMargin=dp(8);row.addView(label,labelParams);
        bounded(overlayPage,row);View rule=new View(activity);rule.setBackgroundColor(line);overlayPage.addView(rule,new LinearLayout.LayoutParams(-1,dp(1)));
        overlayScroll=new ScrollView(activity);overlayBody=column(true);overlayBody.setPadding(dp(16),dp(20),dp(16),dp(20));FrameLayout.LayoutParams bodyParams=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER_HORIZONTAL);overlayScroll.addView(overlayBody,bodyParams);overlayScroll.setOnScrollChangeListener((v,x,y,ox,oy)->{if(overlayKind.equals("peer")&&!profileRestoring)rememberProfilePosition();});overlayPage.addView(overlayScroll,new LinearLayout.LayoutParams(-1,0,1f));
        addView(overlay,new FrameLayout.LayoutParams(-1,-1));if(motion()&&active){overlayPage.setTranslationX(Math.min(getWidth(),dp(440)));overlayPage.animate().translationX(0).setDuration(220).setInterpolator(new PathInterpolator(.2f,.7f,.3f,1f)).start();}if(active)overlayPage.requestFocus();
    }
    /**
     * Fields are cleared right away so a new overlay can open while the old one animates out.
     * closingLayers counts layers still on screen. The main page is returned to accessibility only
     * when none remain. The preview bitmap is recycled only after its view is removed.
     */
    private void closeOverlay(boolean immediate){if(overlay==null)return;rememberProfilePosition();FrameLayout target=overlay;DragPage targetPage=overlayPage;Bitmap preview=previewBitmap;previewBitmap=null;paintedSearch=null;closingLayers++;target.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);disableTree(target);overlayVersion++;profileRender++;overlayKind="";overlay=null;overlayPage=null;overlayBody=null;overlayScroll=null;peerProductsView=null;paintedPeerProducts=null;paintedPeerFailure=null;profileRestoring=false;searchInput=null;searchResults=null;settingsStatus=null;bilingualSwitch=null;muteSwitch=null;hideKeyboard();Runnable remove=()->{removeView(target);closingLayers=Math.max(0,closingLayers-1);if(overlay==null&&closingLayers==0)page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);if(preview!=null&&!preview.isRecycled())preview.recycle();scheduleRead();};targetPage.animate().cancel();if(!immediate&&motion())targetPage.animate().translationX(targetPage.getWidth()).setDuration(220).setInterpolator(new PathInterpolator(.4f,0f,.68f,1f)).withEndAction(remove).start();else remove.run();}
    private void disableTree(View view){view.setEnabled(false);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)disableTree(group.getChildAt(i));}}
}
