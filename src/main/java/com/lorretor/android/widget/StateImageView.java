/*
 * Shows an image loaded through Picasso, with a progress spinner while it loads. A request is
 * built in steps: a setImage overload creates the request, the chained option methods change it,
 * and load() starts it into the inner ImageView with this view as callback. onSuccess and onError
 * hide the spinner and tell the listener. Option methods do nothing until a setImage call has
 * created a request, so they must come after it, and a new setImage starts a fresh request that
 * drops earlier options. Setting a bitmap or drawable directly cancels any pending request.
 */
package com.lorretor.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorretor.android.stateimageview.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class StateImageView extends FrameLayout implements Callback {

    /**
     * Both stay null in the layout editor, because createUI returns before inflating; most methods
     * check mImageView for that reason.
     */
    protected ImageView mImageView;
    protected ProgressBar mProgressBar;
    protected boolean mHasSpinner = true;
    private Picasso mPicasso;
    /**
     * The request under construction; set by setImage, changed by option methods and started by
     * load().
     */
    private RequestCreator mRequestCreator;
    protected URLImageListener mListener;

    private boolean isLoaded;

    public StateImageView(Context context) {
        super(context);
        createUI(context);
    }

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createUI(context);
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createUI(context);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void createUI(Context context) {
        // The layout editor cannot run the inflation and lookups below, so the view stays empty
        // there.
        if( isInEditMode()) return;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.urlimageview, this, true);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }


    public void setCustomPicasso( Picasso picasso ) {
        // A null argument is ignored and keeps the existing instance; it must be set before
        // setImage for the request to use it.
        if( picasso != null )  mPicasso = picasso;
    }

    public Picasso getPicasso() {
        // Created on first use, so a custom instance set earlier takes precedence.
        if( mPicasso == null ) mPicasso = Picasso.with(getContext());
        return mPicasso;
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (mImageView != null && bitmap != null) {
            // Cancelling first stops a pending Picasso load from replacing this image when it
            // completes.
            cancelRequest();
            mImageView.setImageBitmap(bitmap);
            mProgressBar.setVisibility(GONE);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        if (mImageView != null && drawable != null) {
            cancelRequest();
            mImageView.setImageDrawable(drawable);
            mProgressBar.setVisibility(GONE);
        }
    }

    public StateImageView setImage( String url ) {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // A null or empty URL is ignored and leaves any earlier request in place.
        if( imageView != null && url != null && url.length() > 0 ) {
            if( mHasSpinner ) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                // The spinner shows as soon as a source is set, before load() is called.
                progressBar.setVisibility(VISIBLE);
            }
            mRequestCreator = getPicasso().load(url);
        }
        return this;
    }

    public StateImageView setImage( int resource ) {
        // Resource id 0 is ignored; this overload does not show the spinner, which load() does
        // instead.
        if( mImageView != null && resource != 0 ) {
            mRequestCreator = getPicasso().load( resource );
        }
        return this;
    }

    public StateImageView setImage( Uri uri ) {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if( imageView != null && uri != null ) {
            if( mHasSpinner ) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(VISIBLE);
            }
            mRequestCreator = getPicasso().load( uri );
        }
        return this;
    }

    public void cancelRequest() {
        // mPicasso is set only by getPicasso or setCustomPicasso, so before any request there is
        // nothing to cancel.
        if( mPicasso != null && mImageView !=null) mPicasso.cancelRequest( mImageView );
    }

    public StateImageView setPlaceHolder( int id ) {
        if( mRequestCreator != null ) mRequestCreator = mRequestCreator.placeholder( id );
        return this;
    }
    public StateImageView setPlaceHolder( Drawable d ) {
        // A null drawable is ignored and the request keeps any placeholder it already had.
        if( mRequestCreator != null && d != null)
            mRequestCreator = mRequestCreator.placeholder( d );
        return this;
    }

    public StateImageView setError( int id ) {
        if( mRequestCreator != null ) mRequestCreator = mRequestCreator.error(id);
        return this;
    }
    public StateImageView setError( Drawable d ) {
        if( mRequestCreator != null && d != null ) mRequestCreator = mRequestCreator.error(d);
        return this;
    }
    public StateImageView noFade() {
        if( mRequestCreator != null ) mRequestCreator = mRequestCreator.noFade();
        return this;
    }
    /**
     * The value returned by the call is not stored, unlike the options above.
     */
    public StateImageView resize( int w, int h ) {
        if( mRequestCreator != null ) mRequestCreator.resize(w, h);
        return this;
    }
    public StateImageView setFit() {
        if( mRequestCreator != null ) mRequestCreator.fit();
        return this;
    }
    /**
     * Sets the target size together with center crop, since Picasso's center crop needs a target
     * size.
     */
    public StateImageView setCenterCrop( int w, int h ) {
        if( mRequestCreator != null ){
            mRequestCreator.resize(w, h);
            mRequestCreator.centerCrop();
        }
        return this;
    }
    public StateImageView setCenterCrop( ) {

        if( mRequestCreator != null ) mRequestCreator.centerCrop();
        return this;
    }

    /**
     * Acts on the ImageView itself rather than the request, so it applies whether or not a request
     * exists.
     */
    public StateImageView setScaleType(ImageView.ScaleType t ) {
        mImageView.setScaleType( t );
        return this;
    }

    public StateImageView transform( Transformation transformation ) {
        if( mRequestCreator != null ) {
            mRequestCreator.transform(transformation);
        }
        return this;
    }

    public ImageView getImageView() { return mImageView;}

    /**
     * Does nothing unless setImage created a request; the request is kept, so calling this again
     * reruns it.
     */
    public void load() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if( mRequestCreator != null && imageView != null ) {
            if( mHasSpinner ) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(VISIBLE);
            }
            // Passing this as the callback routes the result to onSuccess or onError below.
            mRequestCreator.into(imageView, this);
        }
    }

    /**
     * Becomes true only in onSuccess.
     */
    public boolean isImageLoaded() { return isLoaded; } // Image has loaded, spinner should be hidden

    // Picasso callbacks
    @Override
    public void onSuccess() {
        mProgressBar.setVisibility(GONE);
        // The listener is told before isLoaded is set.
        if( mListener != null ) mListener.onImageLoaded( this );
        isLoaded = true;
    }

    @Override
    public void onError() {
        mProgressBar.setVisibility(GONE);
        if( mListener != null ) mListener.onImageFailed( this );

    }

    /**
     * Both callbacks receive the view whose load finished, so one listener can serve several
     * views.
     */
    public interface URLImageListener {

        public void onImageLoaded(StateImageView urlView);
        public void onImageFailed(StateImageView urlView);

    }

    public StateImageView setURLImageListener(URLImageListener listener) {
        mListener = listener;
        return this;
    }

    public StateImageView setHasSpinner( boolean val ) {
        mHasSpinner = val;
        // Turning the spinner off hides it at once; turning it on shows nothing until the next
        // setImage or load.
        if( !mHasSpinner ) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(GONE);
        }
        return this;
    }

}
