/*
 * Prepares the HTML for one MRAID ad, taken either from inline markup or from a URL that is
 * fetched with an HTTP GET on an executor. Callers register completion blocks through load. Only
 * the first call that finds the content unloaded starts the work. When the data arrives,
 * onReceivedData rewrites it and runs every queued block once. The rewrite wraps bare fragments in
 * an html skeleton and replaces script tags for mraid.js, mraid_internal.js and mraid_ext.js with
 * inline JavaScript. That script defines window.mraidbridge, window.mraid, window.mraid_internal
 * and window.mraid_ext, which talk to native code by setting window.location to scheme URLs.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Carries a single creative through loading: where it comes from, its prepared markup, and the
 * callbacks waiting for it. Loading happens at most once per instance, and later load calls reuse
 * the stored result.
 */
public class MRAIDContent {
    /**
     * Returned unchanged by getMimeType, because the prepared markup is HTML text whatever the
     * source was.
     */
    private static final String MIME_TYPE = "text/html";
    /**
     * Returned unchanged by getEncoding for the prepared markup.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Source that load fetches when no markup was given. When markup was supplied inline, this
     * holds the base URL that went along with it.
     */
    private String mURL;
    /**
     * Rewritten markup from replaceMRAIDJavascript. It stays null before loading, and also after
     * loading when the source was null or empty.
     */
    private String mData;
    /**
     * Set once by onReceivedData and never cleared. Once true, load answers at once instead of
     * queueing.
     */
    private boolean mIsLoaded = false;
    /**
     * Set by the first load that finds the content unloaded and never reset. Further calls before
     * completion therefore only queue their block and do not fetch again.
     */
    private boolean mIsLoading = false;
    /**
     * Result of the last non-empty rewrite. If the received data was null or empty, it keeps its
     * earlier value, which starts as false.
     */
    private boolean mIsUsingMRAIDExtensions = false;
    private Context mContext;
    /**
     * Blocks queued by load while the content is not ready. onReceivedData runs them in insertion
     * order and then empties the list.
     */
    private final List<CompletionBlock<MRAIDContent>> mLoadCompletionBlocks
            = new ArrayList<CompletionBlock<MRAIDContent>>(1);

    /**
     * With non-null data the instance is loaded before the constructor returns. With null data the
     * URL is fetched on the first load.
     */
    public MRAIDContent(String url, String data, Context context) {
        this.mURL = url;
        this.mContext = context;

        // No blocks can be queued yet at this point, so onReceivedData only rewrites the markup
        // and sets the loaded flag. Even an empty string counts as data here and marks the content
        // loaded.
        if (data != null)
            onReceivedData(data, context);
    }

    public static MRAIDContent createFromAdContent(AdContent content, Context context) {
        // URLUtil.isValidUrl checks only for a known scheme prefix, so markup that happens to
        // start with a scheme prefix would be treated as a URL.
        if (URLUtil.isValidUrl(content.getPayload()))
            return new MRAIDContent(content.getPayload(), null, context);
        else
            return new MRAIDContent(content.getPayloadBaseUrl(), content.getPayload(), context);
    }

    public MRAIDContent(String url, String base_url, String data, Context context) {
        this(!TextUtils.isEmpty(url) ? url : base_url, data, context);
    }

    public String getURL() {
        return mURL;
    }

    public String getData() {
        return mData;
    }

    public String getEncoding() {
        return ENCODING;
    }

    public String getMimeType() {
        return MIME_TYPE;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isUsingMRAIDExtensions() {
        return mIsUsingMRAIDExtensions;
    }

    /**
     * Uses the shared service pool as the executor for a possible fetch.
     */
    public void load(CompletionBlock<MRAIDContent> completionBlock) {
        load(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }

    /**
     * The block runs synchronously on the caller's thread when the content is already loaded.
     * Otherwise it runs when onReceivedData fires, which after a fetch happens inside the HTTP
     * completion callback.
     */
    public void load(Executor executor, CompletionBlock<MRAIDContent> completionBlock) {
        // This branch is taken for instances built with data and for any call after loading has
        // finished.
        if (mIsLoaded) {
            completionBlock.onComplete(this);
        } else {
            // Queued before the fetch starts, so a fetch that completes quickly still finds this
            // block in the list.
            mLoadCompletionBlocks.add(completionBlock);
            // Only the first call on an unloaded instance gets past this check. Concurrent callers
            // before completion only wait in the queue.
            if (!mIsLoading) {
                mIsLoading = true;
                // A non-empty URL is fetched even though nothing checks that it parses.
                if (!TextUtils.isEmpty(mURL)) {
                    fetchData(executor, mURL);
                } else {
                    // Reached only when the instance was built with null data and an empty URL.
                    // Loading then completes immediately with null markup, and every queued block
                    // still runs.
                    onReceivedData(null, mContext);
                }
            }
        }
    }

    /**
     * Issues a GET for the URL on the given executor and passes the response body, rewritten, to
     * onReceivedData.
     */
    void fetchData(Executor executor, String url) {
        SimpleHttpRequest request = new SimpleHttpRequest(url, "GET");
        request.execute(executor, new CompletionBlock<SimpleHttpResponse>() {
            @Override
            public void onComplete(SimpleHttpResponse result) {
                // The body is rewritten as text whatever its status or type. A null or empty body
                // ends up as null mData.
                String data = result.getBodyAsString();
                onReceivedData(data, mContext);
            }
        });
    }

    /**
     * Ends loading. The markup is stored first, then the flag is set, and then the waiting blocks
     * run, so each block sees getData and isLoaded already final.
     */
    void onReceivedData(String data, Context context) {
        // The rewrite also updates mIsUsingMRAIDExtensions before any block runs.
        mData = replaceMRAIDJavascript(data);

        // Set before the callbacks run, so a block that calls load again gets an immediate answer.
        // Such a call is not appended to the list that is being iterated.
        mIsLoaded = true;

        // The loop goes by index and reads size on every pass, which preserves registration order.
        for (int i = 0; i < mLoadCompletionBlocks.size(); i++)
            mLoadCompletionBlocks.get(i).onComplete(this);

        // Clearing the list keeps a later path from running these blocks a second time.
        mLoadCompletionBlocks.clear();
    }

    /**
     * Returns null for null or empty input. Otherwise it returns the markup with an html skeleton
     * added if needed and the three known script tags replaced inline. Tags that do not match a
     * pattern are left untouched, and for those the page gets no injected API.
     */
    String replaceMRAIDJavascript(String data) {
        String returned_data = null;
        // The empty check leaves both the output (null) and mIsUsingMRAIDExtensions unchanged.
        if (!TextUtils.isEmpty(data)) {
            // Only the exact text "<html>" or "<HTML>" counts. Markup such as "<html lang=\"en\">"
            // or "<Html>" still gets wrapped, so a fragment like "<div>ad</div>" becomes
            // "<html><head></head><body><div>ad</div></body></html>".
            if (!data.contains("<html>") && !data.contains("<HTML>"))
                data = "<html><head></head><body>" + data + "</body></html>";

            data = data
                    .replaceAll("<script\\s+[^>]*src=['\"]mraid.js['\"][^>]*>[^<>]*</script>",
                        "<script type=\"text/javascript\">\n" +
                        "console.log(\"Loading mraid.js\");" +
                        "var stringify=function(c){if(typeof c===\"object\"){var b,a=[];if(c.push){for(b in c){a.push(c[b])}return\"[\"+a.join(\",\")+\"]\"}else{for(b in c){a.push(\"'\"+b+\"': \"+c[b])}return\"{\"+a.join(\",\")+\"}\"}}else{return String(c)}};"+
                        "(function(){var a=(/iphone|ipad|ipod/i).test(window.navigator.userAgent.toLowerCase());if(a){console={};console.log=function(c){var b=document.createElement(\"iframe\");b.setAttribute(\"src\",\"ios-log: \"+c);document.documentElement.appendChild(b);b.parentNode.removeChild(b);b=null};"+
                        "console.debug=console.info=console.warn=console.error=console.log}}());"+
                        "(function(){"+
                        "var a=window.mraidbridge={};"+
                        "var b={};"+
                        "var d=[];var c=false;"+
                        "a.fireReadyEvent=function(){console.log(\"mraid.js - firing ready event!\");a.fireEvent(\"ready\")};"+
                        "a.fireChangeEvent=function(e){console.log(\"mraid.js - change event: \"+stringify(e));a.fireEvent(\"change\",e)};"+
                        "a.fireErrorEvent=function(e,f){console.log(\"mraid.js - error: \"+e);a.fireEvent(\"error\",e,f)};"+
                        "a.fireVideoCompletedEvent=function(e){console.log(\"mraid.js - videoCompleted event: \"+stringify(e));a.fireEvent(\"videoCompleted\",e)};"+
                        "a.fireEvent=function(j){"+
                        "console.log(\"mraid.js - fire event \"+j);var f=b[j];"+
                        "console.log(\"listeners: \"+b);if(f){"+
                        "var g=Array.prototype.slice.call(arguments);console.log(\"arguments: \"+arguments);"+
                        "g.shift();var e=f.length;"+
                        "for(var h=0;h<e;h++){f[h].apply(null,g)}}};"+
                        "a.nativeCallComplete=function(e){if(d.length===0){c=false;return}var f=d[0];"+
                        "d.splice(0,1);console.log(\"setting window.location to \"+f);window.location=f};"+
                        "a.executeNativeCall=function(f){var e=\"mraid://\"+f;a.executeNativeCallWithParameters(e,arguments,1)};"+
                        "a.executeNativeCallWithScheme=function(e,g){var f=e+\"://\"+g;a.executeNativeCallWithParameters(f,arguments,2)};"+
                        "a.executeNativeCallWithParameters=function(j,e,l){"+
                        "console.log(\"native call: \"+j);"+
                        "var h,k;var g=true;"+
                        "for(var f=l;f<e.length;f+=2){h=e[f];k=e[f+1];if(k===null){continue}"+
                        "if(g){j+=\"?\";g=false}else{j+=\"&\"}j+=h+\"=\"+encodeURIComponent(k)}"+
                        "if(c){console.log(\"pushing call to queue: \"+j);d.push(j)}else{c=true;console.log(\"setting window.location to \"+j);window.location=j}"+
                        "};"+
                        "a.addEventListener=function(f,g){var h;b[f]=b[f]||[];h=b[f];"+
                        "for(var e in h){if(g===e){return}}console.log(\"Added event listener for: \"+f+\" - \"+Object.keys(b).length);"+
                        "h.push(g)};"+
                        "a.removeEventListener=function(f,g){if(b.hasOwnProperty(f)){"+
                        "var h=b[f];if(h){"+
                        "var e=h.indexOf(g);"+
                        "if(e!==-1){"+
                        "h.splice(e,1)"+
                        "}}}}"+
                        "}());" +
                        "(function(){"+
                        "var q=window.mraid={};"+
                        "var f=window.mraidbridge;"+
                        "var z=q.VERSION=\"1.0\";"+
                        "var w=q.STATES={LOADING:\"loading\",DEFAULT:\"default\",EXPANDED:\"expanded\",RESIZED:\"resized\",HIDDEN:\"hidden\"};"+
                        "var c=q.EVENTS={ERROR:\"error\",INFO:\"info\",READY:\"ready\",STATECHANGE:\"stateChange\",VIEWABLECHANGE:\"viewableChange\",VIDEOCOMPLETED:\"videoCompleted\",MESSAGECOMPOSERESULT:\"messageComposeResult\",SIZECHANGE:\"sizeChange\"};"+
                        "var b=q.PLACEMENT_TYPES={UNKNOWN:\"unknown\",INLINE:\"inline\",INTERSTITIAL:\"interstitial\"};"+
                        "var B=q.MESSAGE_COMPOSE_RESULT={SENT:\"sent\",FAILED:\"failed\",CANCELLED:\"cancelled\"};"+
                        "var e={width:-1,height:-1,useCustomClose:false,isModal:true,lockOrientation:false};"+
                        "var x={width:false,height:false,offsetX:false,offsetY:false,customClosePosition:\"top-right\",allowOffscreen:true};"+
                        "var n={allowOrientationChange:true,forceOrientation:\"none\"};"+
                        "var d={};var v={};var r={};var h={};"+
                        "var y=false;var l=false;"+
                        "var u={};"+
                        "var i=w.LOADING;"+
                        "var p=false;var v={width:-1,height:-1};var t=b.UNKNOWN;var g={};"+
                        "f.setExpandProperties=function(D,F,E){console.log(\"mraid.js - set expand properties : height = \"+D+\", width = \"+F+\", useCustomClose = \"+E);e.height=D;e.width=F;e.useCustomClose=E"+
                        "};f.setMaxSize=function(D,E){console.log(\"mraid.js - set max size : height = \"+D+\", width = \"+E);d.height=D;d.width=E};"+
                        "f.setCurrentPosition=function(E,G,F,D){"+
                        "r={x:E,y:G,width:F,height:D};"+
                        "o(c.INFO,\"Set current position to \"+stringify(r))};"+
                        "f.setDefaultPosition=function(E,G,F,D){"+
                        "h={x:E,y:G,width:F,height:D};"+
                        "o(c.INFO,\"Set default position to \"+stringify(h))};"+
                        "f.setScreenSize=function(E,D){"+
                        "v={width:E,height:D};"+
                        "o(c.INFO,\"Set screen size to \"+stringify(v))};"+
                        "var j=function(E){"+
                        "this.event=E;this.count=0;var D={};"+
                        "this.add=function(F){"+
                        "var G=String(F);"+
                        "if(!D[G]){D[G]=F;this.count++}};"+
                        "this.remove=function(F){"+
                        "var G=String(F);if(D[G]){D[G]=null;delete D[G];this.count--;return true}else{return false}};"+
                        "this.removeAll=function(){for(var F in D){if(D.hasOwnProperty(F)){this.remove(D[F])}}};this.broadcast=function(F){for(var G in D){if(D.hasOwnProperty(G)){D[G].apply({},F)}}};this.toString=function(){var F=[E,\":\"];for(var G in D){if(D.hasOwnProperty(G)){F.push(\"|\",G,\"|\")}}return F.join(\"\")}};"+
                        "var o=function(){var E=new Array(arguments.length);var D=arguments.length;"+
                        "for(var F=0;F<D;F++){E[F]=arguments[F]}var G=E.shift();"+
                        "if(u[G]){u[G].broadcast(E)}};"+
                        "var m=function(E,F){for(var D in F){if(F[D]===E){return true}}return false};"+
                        "var A=function(E){if(E===null){return null}var D=function(){};"+
                        "D.prototype=E;return new D()};"+
                        "var C={state:function(D){console.log(\"mraid.js - setting state\");"+
                        "if(i===w.LOADING){o(c.INFO,\"Native SDK initialized.\")}"+
                        "i=D;o(c.INFO,\"Set state to \"+stringify(D));o(c.STATECHANGE,i);console.log(\"mraid.js - set state to \"+stringify(D))}," +
                        "viewable:function(D){console.log(\"mraid.js - setting viewable\");p=D;o(c.INFO,\"Set isViewable to \"+stringify(D));o(c.VIEWABLECHANGE,p);console.log(\"mraid.js - set viewable to \"+stringify(D))},"+
                        "placementType:function(D){console.log(\"mraid.js - setting placementType\");o(c.INFO,\"Set placementType to \"+stringify(D));t=D;console.log(\"mraid.js - set placementType to \"+stringify(D))}," +
                        "supportedFeatures:function(D){console.log(\"mraid.js - setting supportedFeatures\");o(c.INFO,\"Set supportedFeatures to \"+stringify(D));g=D;console.log(\"mraid.js - set supportedFeatures to \"+stringify(D))}," +
                        "sizeChange:function(E){"+
                        "o(c.INFO,\"Set screenSize to \"+stringify(E));"+
                        "for(var D in E){if(E.hasOwnProperty(D)){v[D]=E[D]}}},"+
                        "screenSize:function(E){console.log(\"mraid.js - setting screenSize\");"+
                        "o(c.INFO,\"Set screenSize to \"+stringify(E));"+
                        "for(var D in E){if(E.hasOwnProperty(D)){v[D]=E[D]}}"+
                        "if(!y){e.width=v.width;e.height=v.height}"+
                        "console.log(\"mraid.js - set screenSize to \"+stringify(E))}};"+
                        "var s=function(I,D,H,K){if(!K){"+
                        "if(I===null){o(c.ERROR,\"Required object not provided.\",H);return false}else{"+
                        "for(var F in D){"+
                        "if(D.hasOwnProperty(F)&&I[F]===undefined){"+
                        "o(c.ERROR,\"Object is missing required property: \"+F,H);return false}}}}for(var J in I){"+
                        "var E=D[J];var G=I[J];"+
                        "if(E&&!E(G)){"+
                        "o(c.ERROR,\"Value of property \"+J+\" is invalid: \"+G,H);return false}}return true};"+
                        "var k={width:function(D){return !isNaN(D)&&D>=0},height:function(D){return !isNaN(D)&&D>=0},useCustomClose:function(D){return(typeof D===\"boolean\")},lockOrientation:function(D){return(typeof D===\"boolean\")}};"+
                        "f.addEventListener(\"change\",function(D){"+
                        "for(var F in D){if(D.hasOwnProperty(F)){var E=C[F];E(D[F])}}});"+
                        "f.addEventListener(\"error\",function(D,E){o(c.ERROR,D,E)});"+
                        "f.addEventListener(\"ready\",function(){o(c.READY)});"+
                        "f.addEventListener(\"videoCompleted\",function(){o(c.VIDEOCOMPLETED)});"+
                        "f.addEventListener(\"messageComposeResult\",function(D){o(c.MESSAGECOMPOSERESULT,D)});"+
                        "q.addEventListener=function(D,E){" +
                            "console.log(\"mraid.js - mraid.addEventListener: \"+D);" +
                            "if(!D||!E){console.log(\"Both event and listener are required.\");o(c.ERROR,\"Both event and listener are required.\",\"addEventListener\")}"+
                            "else{" +
                                "if(!m(D,c)){console.log(\"Unknown MRAID event: \"+D);o(c.ERROR,\"Unknown MRAID event: \"+D,\"addEventListener\")}"+
                                "else{if(!u[D]){u[D]=new j(D)}u[D].add(E)}}};"+
                        "q.createCalendarEvent=function(D){f.executeNativeCall(\"createCalendarEvent\",\"calendarEvent\",JSON.stringify(D))};"+
                        "q.close=function(){" +
                            "console.log(\"mraid.close\");" +
                            "if(i===w.HIDDEN){o(c.ERROR,\"Ad cannot be closed when it is already hidden.\",\"close\")}"+
                            "else{f.executeNativeCall(\"close\")}};"+
                        "q.expand=function(D){" +
                            "console.log(\"mraid.expand\");" +
                            "if(i!==w.DEFAULT){o(c.ERROR,\"Ad can only be expanded from the default state.\",\"expand\")}"+
                            "else{var E=[\"expand\"];"+
                            "if(l){E=E.concat([\"shouldUseCustomClose\",e.useCustomClose?\"true\":\"false\"])}"+
                            "if(y){if(e.width>=0&&e.height>=0){E=E.concat([\"w\",e.width,\"h\",e.height])}}"+
                            "if(typeof e.lockOrientation!==\"undefined\"){E=E.concat([\"lockOrientation\",e.lockOrientation])}"+
                            "if(D){E=E.concat([\"url\",D])}"+
                            "f.executeNativeCall.apply(this,E)}};"+
                        "q.setOrientationProperties=function(E){"+
                            "if(E.hasOwnProperty(\"allowOrientationChange\")){n.allowOrientationChange=E.allowOrientationChange}"+
                            "if(E.hasOwnProperty(\"forceOrientation\")){n.forceOrientation=E.forceOrientation}"+
                            "var D={allowOrientationChange:n.allowOrientationChange,forceOrientation:n.forceOrientation};"+
                            "f.executeNativeCall(\"setOrientationProperties\",\"orientationParams\",JSON.stringify(D))};"+
                        "q.getOrientationProperties=function(){"+
                            "return{allowOrientationChange:n.allowOrientationChange,forceOrientation:n.forceOrientation}};"+
                        "q.resize=function(){" +
                            "console.log(\"resize\");" +
                            "console.log(this.getState());" +
                            "if(!(this.getState()===w.DEFAULT||this.getState()===w.RESIZED)){o(c.ERROR,\"Ad can only be resized from the default or resized state.\",\"resize\");" +
                                "console.log(\"Ad can only be resized from the default or resized state.\")}"+
                            "else{" +
                                "if(!x.width||!x.height){" +
                                    "console.log(\"Must set resize properties before calling resize()\");" +
                                    "o(c.ERROR,\"Must set resize properties before calling resize()\",\"resize\")}" +
                                "else{" +
                                    "console.log(\"resize args success\");" +
                                    "var D={width:x.width,height:x.height,offsetX:x.offsetX,offsetY:x.offsetY,customClosePosition:x.customClosePosition,allowOffscreen:!!x.allowOffscreen};" +
                                    "console.log(\"ResizeArgs\"+JSON.stringify(D));" +
                                    "f.executeNativeCall(\"resize\",\"resizeParams\",JSON.stringify(D))}}};" +
                        "q.getExpandProperties=function(){" +
                            "var D={width:e.width,height:e.height,useCustomClose:e.useCustomClose,isModal:e.isModal};" +
                            "console.log(\"getExpandProperties returned: \"+stringify(D));" +
                            "return D};"+
                        "q.getResizeProperties=function(){" +
                            "var D={width:x.width,height:x.height,offsetX:x.offsetX,offsetY:x.offsetY,customClosePosition:x.customClosePosition,allowOffscreen:x.allowOffscreen};" +
                            "return D};"+
                        "q.setResizeProperties=function(F){" +
                            "console.log(\"setResizeProperties\"+JSON.stringify(F));" +
                            "if(s(F,a,\"setResizeProperties\",true)){" +
                                "var E=[\"width\",\"height\",\"offsetX\",\"offsetY\",\"customClosePosition\",\"allowOffscreen\"];" +
                                "var G=E.length;" +
                                    "for(var D=0;D<G;D++){" +
                                        "var H=E[D];" +
                                        "if(F.hasOwnProperty(H)){x[H]=F[H]}}}};"+
                        "q.getMaxSize=function(){" +
                            "var D={width:d.width,height:d.height};" +
                            "console.log(\"getMaxSize returned: \"+stringify(D));" +
                            "return D};"+
                        "q.getScreenSize=function(){return{width:v.width,height:v.height}};"+
                        "q.getCurrentPosition=function(){return{x:r.x,y:r.y,width:r.width,height:r.height}};"+
                        "q.getDefaultPosition=function(){return{x:h.x,y:h.y,width:h.width,height:h.height}};"+
                        "q.getPlacementType=function(){" +
                            "console.log(\"getPlacementType returned: \"+stringify(t));" +
                            "return t};"+
                        "q.getState=function(){" +
                            "console.log(\"getState returned: \"+i);" +
                            "return i};"+
                        "q.getVersion=function(){" +
                            "console.log(\"getVersion returned: \"+q.VERSION);" +
                            "return q.VERSION};"+
                        "q.isViewable=function(){" +
                            "console.log(\"isViewable returned: \"+p);" +
                            "return p};"+
                        "q.open=function(D){" +
                            "if(!D){" +
                            "o(c.ERROR,\"URL is required.\",\"open\")" +
                            "}else{" +
                            "f.executeNativeCall(\"open\",\"url\",D)" +
                            "}" +
                            "};" +
                        "q.removeEventListener=function(D,E){"+
                            "if(!D){o(c.ERROR,\"Event is required.\",\"removeEventListener\");return}"+
                            "else{if(!E&&u[D]){u[D].removeAll()}"+
                            "else{if(E){"+
                                "if(!u[D]){"+
                                    "o(c.ERROR,\"No listeners are currently registered for event.\",\"removeEventListener\")" +
                                "}else{"+
                                    "if(!u[D].remove(E)){"+
                                        "o(c.ERROR,\"Listener not currently registered for event.\",\"removeEventListener\")"+
                                    "}"+
                                "}"+
                            "}}}if(u[D]&&u[D].count===0){u[D]=null;delete u[D]}};"+
                        "q.setExpandProperties=function(F){" +
                            "console.log(\"setExpandProperties: \"+stringify(F));" +
                            "if(s(F,k,\"setExpandProperties\",true)){" +
                                "if(F.hasOwnProperty(\"width\")||F.hasOwnProperty(\"height\")){y=true}" +
                                "if(F.hasOwnProperty(\"useCustomClose\")){l=true}" +
                                "var E=[\"width\",\"height\",\"useCustomClose\",\"lockOrientation\"];" +
                                "var G=E.length;" +
                                "for(var D=0;D<G;D++){" +
                                    "var H=E[D];" +
                                    "if(F.hasOwnProperty(H)){e[H]=F[H]}" +
                                "}" +
                            "}" +
                        "};" +
                        "q.useCustomClose=function(D){" +
                            "l=true;" +
                            "e.useCustomClose=D;" +
                            "f.executeNativeCall(\"usecustomclose\",\"shouldUseCustomClose\",D)" +
                        "};" +
                        "q.playVideo=function(D){" +
                            "console.log(\"playVideo called \"+D);" +
                            "if(!D){" +
                            "o(c.ERROR,\"URL is required.\",\"playVideo\")}" +
                            "else{" +
                            "f.executeNativeCall(\"playvideo\",\"url\",D)" +
                            "}" +
                        "};" +
                        "var a={width:function(D){return !isNaN(D)&&D>0},height:function(D){return !isNaN(D)&&D>0},offsetX:function(D){return !isNaN(D)},offsetY:function(D){return !isNaN(D)},customClosePosition:function(D){return(typeof D===\"string\"&&[\"top-right\",\"bottom-right\",\"top-left\",\"bottom-left\",\"center\",\"top-center\",\"bottom-center\"].indexOf(D)>-1)},allowOffscreen:function(D){return(typeof D===\"boolean\")}};"+
                        "q.supports=function(D){return !!g[D]}}());\n" +
                        "</script>")
                    .replaceAll("<script(.*?)src=['\"]mraid_internal.js['\"](.*?)></script>",
                        "<script type=\"text/javascript\">\n" +
                        "\"use strict\";" +
                        "console.log(\"Loading mraid_internal.js\");" +
                        "(function(){" +
                        "var a=window.mraid_internal={},e=window.mraidbridge,b=0,c={},d=function(f){" +
                        "if(!f){return}var g=f.callbackId;console.log(\"mraidinternal handleNativeEvent listener - callbackId=\"+g);" +
                        "if(c[g]){c[g](f.data)}else{console.log(\"mraidinternal - missing native handler event for callbackId: \"+g)}};" +
                        "e.addEventListener(\"cacheGetCompletedEvent\",function(f){console.log(\"mraidbridge.cacheGetCompletedEvent - json=\"+JSON.stringify(f));d(f)});" +
                        "a.cacheGet=function(f,h){" +
                        "var g=b++;c[g]=h;console.log(\"mraidinternal.cacheGet - key=\"+f+\", callbackId=\"+g);" +
                        "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheGet\",\"key\",f,\"callbackId\",g)};" +
                        "a.cacheSet=function(f,g){" +
                        "console.log(\"mraidinternal.cacheSet - key=\"+f+\", value=\"+g);" +
                        "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheSet\",\"key\",f,\"value\",g)};" +
                        "a.cacheRemove=function(f){" +
                        "console.log(\"mraidinternal.cacheRemove - key=\"+f);" +
                        "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheRemove\",\"key\",f)};"+
                        "e.addEventListener(\"showFacebookRequestDialogCompleted\",function(f){console.log(\"mraidbridge.showFacebookRequestDialogCompleted - json=\"+JSON.stringify(f));d(f)});" +
                        "a.showFacebookRequestDialog=function(g,h){"+
                        "var f=b++;c[f]=h;e.executeNativeCallWithScheme(\"mraidinternal\",\"showfacebookrequestdialog\",\"params\",JSON.stringify(g),\"callbackId\",f)}" +
                        "}());\n" +
                        "</script>");

            // Taken after the base scripts are inserted, so the comparison below measures only the
            // growth caused by the mraid_ext.js substitution.
            int lengthBeforeExtensionScript = data.length();
            // The replacement works as a length signal because its inline text is hundreds of
            // characters longer than an ordinary src tag. The script defines mraid_ext, whose
            // calls all go through mraidbridge with the "mraidext" scheme. credit sends payload
            // and signature only when both are present and otherwise sends a bare credit. report
            // sends its params as JSON only for a non-null object; any other value fires a bridge
            // error event instead. start, finish, failedToStart and proceed send bare calls, and
            // toast sends a message and duration.
            data = data
                    .replaceAll("<script\\s+[^>]*src=['\"]mraid_ext.js['\"][^>]*>[^<>]*</script>",
                            "<script type=\"text/javascript\">\n" +
                                "\"use strict\";" +
                                "console.log(\"Loading mraidext.js\");" +
                                "var dump=function(c){" +
                                "if(typeof c===\"object\"){" +
                                "var b,a=[];" +
                                "if(c.push){" +
                                "for(b in c){a.push(c[b])}" +
                                "return\"[\"+a.join(\",\")+\"]\"}" +
                                "else{for(b in c){a.push(\"'\"+b+\"': \"+c[b])}return\"{\"+a.join(\",\")+\"}\"}}else{return String(c)}};" +
                                "(function(){" +
                                "var a=window.mraid_ext={};" +
                                    "a.start=function(){" +
                                        "console.log(\"Firing start event!\");" +
                                        "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"start\")" +
                                    "};" +
                                    "a.credit=function(c){" +
                                    "console.log(\"mraidext.credit\");" +
                                    "console.log(\"firing credit event! with data: \"+dump(c));" +
                                    "var b=\"mraidext://credit\";" +
                                    "if(c&&c.payload&&c.signature){" +
                                    "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\",\"payload\",c.payload,\"signature\",c.signature)" +
                                    "}else{" +
                                    "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\")" +
                                    "}" +
                                "};" +
                                    "a.finish=function(){" +
                                        "console.log(\"firing finish event!\");" +
                                        "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"finish\")" +
                                    "};" +
                                    "a.toast=function(b,c){" +
                                        "console.log(\"mraidext.toast\");" +
                                        "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"toast\",\"message\",b,\"duration\",c)" +
                                    "};" +
                                    "a.report=function(b,c){" +
                                        "console.log(\"mraidext.report - \"+b);" +
                                        "if(c!==null&&(typeof c===\"object\")){" +
                                            "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"report\",\"type\",b,\"params\",JSON.stringify(c))" +
                                        "}else{" +
                                            "window.mraidbridge.fireErrorEvent(\"params expected to be object, actual type: \"+(typeof c),\"mraidext.report\")" +
                                        "}" +
                                    "};" +
                                    "a.failedToStart=function(){" +
                                    "console.log(\"Firing failed to start event!\");" +
                                    "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"failedtostart\")" +
                                    "};" +
                                    "a.proceed=function(){" +
                                    "console.log(\"mraidext.proceed\");" +
                                    "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"proceed\")" +
                                "}" +
                            "}" +
                        "());\n" +
                        "</script>");

            // Extensions are in use only if the mraid_ext.js tag was actually replaced
            mIsUsingMRAIDExtensions = data.length() > lengthBeforeExtensionScript;

            // Non-empty input always comes back as at least the wrapped skeleton, never null.
            returned_data = data;
        }
        return returned_data;
    }
}
