/*
 * Shows an image from a URL inside a FrameLayout, with a placeholder, a progress overlay and an
 * optional switch to animated GIF playback. The public setImageURL leaves GIF mode and calls the
 * private setImageURL. That method checks the cache file, starts an ImageLoader thread when
 * needed, and either shows the cached image at once or shows the placeholder. ImageLoader reports
 * back through onImageLoaded or onImageLoadError, which post to handler; handler drops stale URLs
 * and calls setImage. setGIFURL adds a "GIF" button whose click runs animateGIF, which recreates
 * imageView as a GifDecoderView and force-reloads gifURL. imageURL, imageView, progressBar and
 * isAnimatingGIF are shared by all these paths.
 */
package com.pelrivo.android.paloma.library.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.GifDecoderView;
import com.pelrivo.android.paloma.library.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import k.a.a.b.b;

public class AsyncImageViewGIF extends FrameLayout implements ImageLoader.OnImageLoadedListener {

    private static final String TAG = AsyncImageViewGIF.class.getSimpleName();
    /**
     * Indexed by the integer of the scaleType attribute in the constructor, so its order must
     * match that attribute's values; for example 3 selects FIT_CENTER.
     */
    private static final ScaleType sScaleTypeArray[] = {

        ScaleType.MATRIX , ScaleType.FIT_XY,
        ScaleType.FIT_START, ScaleType.FIT_CENTER ,

        ScaleType.FIT_END, ScaleType.CENTER , ScaleType.CENTER_CROP ,

        ScaleType.CENTER_INSIDE
    };
    /**
     * specifies the type of loader to be used
     */
    private enum LoaderType {
        /**
         * NEVER shows neither the placeholder nor, without a forced reload, the progress overlay;
         * ONCE shows them only while imageView has not been created yet; ALWAYS shows them
         * whenever the image is not cached.
         */
        NEVER, ONCE, ALWAYS
    }
    /**
     * Indexed by the loaderType attribute: 0 gives NEVER, 1 ONCE, 2 ALWAYS.
     */
    private static final LoaderType loaderTypeArray[] = {
        LoaderType.NEVER,
        LoaderType.ONCE,
        LoaderType.ALWAYS
    };

    /**
     * Optional outer listener, told about results after this view has queued its own handling.
     */
    private ImageLoader.OnImageLoadedListener onImageLoadedListener = null;
    private Context context = null;
    /**
     * The URL currently wanted; handler ignores results carrying any other URL, so a late download
     * for an old URL cannot overwrite the view.
     */
    private String imageURL = null;
    private String gifURL;
    /**
     * Wrapper that centers the spinner; built lazily in setImageURL and re-added last in every
     * setImage so it draws above the image.
     */
    private LinearLayout progressBar = null;
    /**
     * Created lazily in setImage with its type fixed by isAnimatingGIF at that moment; it is set
     * to null wherever the mode changes so the matching type is built next time.
     */
    private ImageView imageView = null;
    private boolean imageLoaded = false;
    /**
     * When false, every setImageURL starts a download even if a cached file exists.
     */
    public boolean cacheable = true;
    private ScaleType scaleType = null;
    private Drawable dummyDrawable = null;
    private LoaderType loaderType = null;
    public boolean isAnimatingGIF = false;
    private Button animateGIFButton;
    /**
     * Values above 0 round the corners of still images only; the GIF path ignores it.
     */
    public int radiusRoundCorners = 0;

    /**
     * handler for loader thread updates
     */
    private Handler handler = new Handler()
    {

        // what is 0 from onImageLoaded and 1 from onImageLoadError; a failure only hides the
        // progress overlay. The no-argument Handler uses the Looper of the thread that constructs
        // the view, so setImage runs there rather than on the loader thread.
        @Override
        public void handleMessage( Message msg )
        {
            Log.d(TAG, "enter handle "+imageURL+", "+String.valueOf(progressBar));
            // A result for a URL that is no longer current is ignored.
            if( msg.obj != null && !msg.obj.equals( imageURL ) )
                return;
            if ( msg.what == 0 ) // ok
            {
                // Uses the field, which equals msg.obj after the check above unless obj was null.
                setImage( imageURL );
            }
            if( progressBar!=null )
                progressBar.setVisibility( View.GONE );
            Log.d(TAG, "exit handle "+imageURL+", "+String.valueOf(progressBar));
        }
    };

    /**
     * All constructors end in the three-argument one, which reads the XML attributes.
     */
    public AsyncImageViewGIF(Context context) {
        this(context, null);
    }

    /**
     * Cached means the file that ImageLoader.getFile maps the URL to exists.
     */
    private boolean isImageInCache(String baseUrl) {
        return ImageLoader.getFile(getContext(), baseUrl).exists();
    }

    private void loadImage(String imageURL) {
        // Each call starts a separate thread with no cancellation; results may arrive out of
        // order, which the stale-URL check in handler absorbs.
        new Thread( new ImageLoader( getContext(), imageURL, isAnimatingGIF, this ) ).start();
    }

    private void setImage( String url ) {
        try {
            // Records whether this call creates imageView; ONCE uses it to show the placeholder
            // only on that first creation.
            boolean firstSetting = false;
            if ( imageView == null )
                firstSetting = true;
            if( imageView == null )
            {
                if (isAnimatingGIF) {
                    imageView = new GifDecoderView(context);
                    imageView.setAdjustViewBounds(true);
                } else
                    imageView = new ImageView(context);
                // Copies this view's own width and height; if this view has no layout params yet,
                // the exception is caught at the end of the method and only logged.
                imageView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
                imageView.setScaleType(scaleType != null ? scaleType : ScaleType.FIT_CENTER);
            }
            // Children are rebuilt on every call in a fixed order: GIF button (only when gifURL
            // passes b.f and no GIF is playing), image, then the progress overlay.
            removeAllViews();
            if (b.f(gifURL)) {
                if(animateGIFButton!=null && !isAnimatingGIF)
                    addView(animateGIFButton);
            }
            addView( imageView );
            if( progressBar != null )
                addView( progressBar );
            // A null URL means nothing to show yet: the placeholder follows the loaderType rules
            // and imageLoaded is cleared.
            if( url == null )
            {
                if( loaderType == LoaderType.ALWAYS || ( loaderType == LoaderType.ONCE && firstSetting ) ) {
                    // if no URL is set and loaderType is always or once (if empty) show a dummy drawable until real image can be displayed
                    imageView.setImageDrawable( dummyDrawable );
                }
                imageLoaded = false;
            }
            else
            {
                ViewGroup.LayoutParams layoutParams = null;
                if (isAnimatingGIF) {
                    // GIF mode feeds the cached file straight into the GifDecoderView; a
                    // WRAP_CONTENT height is replaced with the height computed for a match-parent
                    // width from the returned frame.
                    File cachedFile = ImageLoader.getFile(getContext(), url);
                    if (cachedFile != null) {
                        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(cachedFile));
                        Bitmap image = ((GifDecoderView) imageView).start(inputStream);
                        layoutParams = imageView.getLayoutParams();
                        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            layoutParams.height = LayoutHelper.getHeightForMatchParentWidth(context, image);
                        }
                    }
                }else {
                // Still-image path; getImg returns null when the file is missing or not decodable,
                // and then the view keeps its current content.
                final Bitmap image = getImg( url );
                if( image != null )
                {
                    layoutParams = imageView.getLayoutParams();
                    if (radiusRoundCorners > 0) {
                        Bitmap circleBitmap = com.pelrivo.android.library.util.ImageHelper.getRoundedCornerBitmap(image,radiusRoundCorners,layoutParams.width,layoutParams.height);
                        imageView.setImageBitmap(circleBitmap);
                    } else
                        imageView.setImageBitmap(image);

                    if( layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT )
                    {
                        // The real height needs this view's width, known only after layout, so
                        // height is set to 0 and the posted runnable computes it later; e.g.
                        // screen 1080 px and view 1000 px gives widthToBeSubtracted 80.
                        layoutParams.height = 0;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                int widthToBeSubtracted = context.getResources().getDisplayMetrics().widthPixels - getWidth();
                                ViewGroup.LayoutParams layoutParam = imageView.getLayoutParams();
                                layoutParam.height = LayoutHelper.getHeightForMatchParentWidth(getContext(), image, widthToBeSubtracted);
                                imageView.setLayoutParams(layoutParam);
                            }
                        });
                    }
                }
                }
                if( layoutParams != null )
                {
                    // An explicit height was computed above, so adjusting bounds to the bitmap
                    // would fight it.
                    imageView.setAdjustViewBounds(false);
                    imageView.setLayoutParams( layoutParams );
                }
                imageLoaded = true;
            }
        }
        catch( Exception e ) {
            // Any exception ends the call here, leaving imageLoaded and the children as far as
            // they got.
            Log.e(TAG, "can't set image: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Removes the button, switches mode and drops imageView so setImage builds a GifDecoderView;
     * the reload is forced, so the loader shows unless a cacheable file is already present.
     */
    public void animateGIF(){
        if(b.f(gifURL)) {
            removeView(animateGIFButton);
            isAnimatingGIF = true;
            imageView = null;
            setImageURL(gifURL, true);
        }
    }

    public String getImageURL() {
        return imageURL;
    }

    public Bitmap getImg(String url)
    {
        // A null URL skips decoding and yields null.
        if( url == null )
            return null;
        Bitmap imageBitmap = null;
        try
        {
            String localFileName = ImageLoader.getFileName(url);
            // Reads from the app's private files directory under the name ImageLoader.getFileName
            // gives; decodeFile returns null for a missing or undecodable file.
            File localFile = getContext().getFileStreamPath(localFileName);
            imageBitmap = BitmapFactory.decodeFile(localFile.getPath());

        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception "+e.getLocalizedMessage() );
        }
        return imageBitmap;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    @Override
    public void onImageLoadError(String imageURL) {
        // The view update is posted to handler, but the outer listener is called right away on the
        // calling thread, so it may fire before the view changes.
        handler.obtainMessage( 1, imageURL ).sendToTarget(); // error
        if( onImageLoadedListener != null )
            onImageLoadedListener.onImageLoadError( imageURL );
    }

    @Override
    public void onImageLoaded(String imageURL) {
        handler.obtainMessage( 0, imageURL ).sendToTarget(); // ok
        if( onImageLoadedListener != null )
            onImageLoadedListener.onImageLoaded( imageURL );
    }

    /**
     * Forced reload of the current URL; with cacheable true and a cached file it only redisplays
     * from cache, without the loader.
     */
    public void refresh() {
        setImageURL( imageURL, true );
    }

    public void setCacheable( boolean cacheable ) {
        this.cacheable = cacheable;
    }

    public void setDummy(Drawable dummyDrawable) {
        this.dummyDrawable = dummyDrawable;
    }

    /**
     * The button is built once and reused. setImageURL(String) clears gifURL, so this must be
     * called after it for the button to survive later setImage calls.
     */
    public void setGIFURL(String gifURL){
        this.gifURL =gifURL;
        if(b.f(gifURL)){
            if(animateGIFButton==null) {

                animateGIFButton = new Button(context);

                // Context.getDrawable exists from API 21; older devices go through
                // Resources.getDrawable.
                if(Build.VERSION.SDK_INT >= 21)
                    animateGIFButton.setBackground(context.getDrawable(R.drawable.animate_gif));
                else
                    animateGIFButton.setBackground(context.getResources().getDrawable(R.drawable.animate_gif));
                // A 60 dp square button centered over the image.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutHelper.getPixelsFromDp(context, 60),
                        LayoutHelper.getPixelsFromDp(context, 60));
                layoutParams.gravity = Gravity.CENTER;
                animateGIFButton.setTextColor(Color.WHITE);
                animateGIFButton.setText("GIF");
                animateGIFButton.setLayoutParams(layoutParams);
                animateGIFButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        animateGIF();
                    }
                });
            }
            addView(animateGIFButton);
        }
    }

    /**
     * Leaving GIF mode drops imageView so a plain ImageView is rebuilt, and clears gifURL so
     * setImage stops adding the GIF button.
     */
    public void setImageURL(String imageURL) {
        if(isAnimatingGIF) {
            isAnimatingGIF = false;
            imageView = null;
        }
        gifURL = null;
        setImageURL(imageURL,false);
    }

    private void setImageURL(String imageURL, boolean replaceWithSameURL)
    {
        boolean showLoader = false;
        boolean imageCached = false;
        // Taken before any setImage call below can create imageView, so ONCE can tell a first
        // load.
        boolean firstLoading = imageView==null;

        if( b.e(imageURL) )
        {
            imageCached = isImageInCache( imageURL );
            // Downloads when caching is off or no file exists. E.g. cacheable false, file present,
            // no forced reload: no loader, the download starts, the cached image shows now, and
            // handler calls setImage again when the download ends.
            if( !cacheable || !imageCached )
            {
                // the loader shows on forced reloads, or when nothing is cached yet and the loader type asks for it
                if( replaceWithSameURL
                        || ( !imageCached && ( loaderType == LoaderType.ALWAYS || ( loaderType == LoaderType.ONCE && firstLoading ) ) ) )
                    showLoader = true;

                loadImage( imageURL );
            }
        }

        // Stored before setImage and before any result can arrive, so handler compares against the
        // new URL.
        this.imageURL = imageURL;
        // A cached image is shown synchronously and the outer listener is told at once, without
        // going through handler.
        if( imageCached )
        {
            setImage( imageURL );
            if( onImageLoadedListener != null )
                onImageLoadedListener.onImageLoaded( imageURL );
        }
        else
        {

            // While a GIF plays, the current view stays until the download finishes instead of
            // switching to the placeholder.
            if(!isAnimatingGIF)
                setImage(null);
        }

        if( showLoader )
        {
            if( progressBar == null )
            {
                ProgressBar loader = null;
                // Before the first layout getWidth() is 0, so the small spinner is chosen; the
                // large one needs a width above 150 px.
                if( getWidth() > 150 )
                    loader = new ProgressBar( context, null, android.R.attr.progressBarStyle );
                else
                    loader = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);

                loader.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                progressBar = new LinearLayout( context );
                progressBar.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
                progressBar.setGravity( Gravity.CENTER );
                progressBar.addView( loader );
                addView( progressBar );
            }

            progressBar.setVisibility( View.VISIBLE );
        }
        else
        {
            if( progressBar != null )
                progressBar.setVisibility( View.GONE );
        }
    }

    public void setOnImageLoadedListener(ImageLoader.OnImageLoadedListener onImageLoadedListener) {
        this.onImageLoadedListener = onImageLoadedListener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public AsyncImageViewGIF(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A missing scaleType (-1) leaves null, which setImage turns into FIT_CENTER; a missing
     * loaderType becomes ALWAYS.
     */
    public AsyncImageViewGIF(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, com.pelrivo.android.library.R.styleable.AsyncImageView, defStyle, 0);
        cacheable = a.getBoolean(com.pelrivo.android.library.R.styleable.AsyncImageView_cachable, true);
        final int scaleTypeInt = a.getInt(com.pelrivo.android.library.R.styleable.AsyncImageView_scaleType, -1);
        scaleType = scaleTypeInt >= 0 ? sScaleTypeArray[scaleTypeInt] : null;
        dummyDrawable = a.getDrawable(com.pelrivo.android.library.R.styleable.AsyncImageView_dummy);
        dummyDrawable = a.getDrawable(com.pelrivo.android.library.R.styleable.AsyncImageView_dummy);
        final int loaderTypeInt = a.getInt(com.pelrivo.android.library.R.styleable.AsyncImageView_loaderType, -1);
        loaderType = loaderTypeInt >= 0 ? loaderTypeArray[ loaderTypeInt ] : LoaderType.ALWAYS;
        a.recycle();
    }
}
