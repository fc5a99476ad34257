/*
 * Decodes images from content URIs or file paths into bitmaps, which can be downsampled to a byte
 * budget, rotated, scaled and center-cropped. It also offers static helpers that rotate, overlay,
 * snapshot views and save a bitmap as JPEG in the background. load is the entry point: it builds a
 * UriStreamSource, may read the orientation, decodes through decodeSampled and hands the result to
 * applyTransforms, which runs scaleToFit and then cropToCenter according to the enabled flags. The
 * instance fields hold that configuration and are set by the constructors and the chained setters
 * before load. scaleToFit and cropToCenter recycle the bitmap they replace when recycleSource is
 * set.
 */
package ru.zennoto.abnormalweather.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {

    private Context context;
    private boolean readOrientation;
    private boolean cropEnabled;
    private boolean recycleSource;
    private boolean scaleEnabled;
    private Bitmap.Config bitmapConfig;
    private boolean limitSize;
    private int targetWidth;
    private int targetHeight;
    private SampleRounding sampleRounding;
    private FitMode fitMode;

    /**
     * This target size is used by the size limit, scaleToFit and cropToCenter; the single-argument
     * constructor leaves both dimensions at zero.
     */
    public BitmapLoader(Context ctx, int width, int height){
        this(ctx);
        targetWidth=width;
        targetHeight=height;
    }


/**
 * Defaults are no size limit, no scaling or cropping, no orientation lookup, and recycling of
 * replaced bitmaps. bitmapConfig, sampleRounding and fitMode stay null and fall back to RGB_565,
 * EQUAL_OR_GREATER and EQUAL_OR_GREATER where they are read.
 */
public BitmapLoader(Context ctx){
        context=ctx;
        limitSize=false;
        scaleEnabled=false;
        cropEnabled=false;
        recycleSource=true;
        readOrientation=false;
        }

        /**
         * EQUAL_OR_LOWER makes decodeSampled add one to the sample size it found, which gives a
         * smaller decoded image.
         */
        private enum SampleRounding{
                EQUAL_OR_GREATER,
                EQUAL_OR_LOWER
            }

/**
 * Chooses in scaleToFit whether the result covers the target (EQUAL_OR_GREATER) or fits inside it
 * (EQUAL_OR_LOWER).
 */
private enum FitMode{
                EQUAL_OR_GREATER,
                EQUAL_OR_LOWER
            }

/**
 * Returns the rotation in degrees, or -1 when it is unknown. For content URIs it reads the
 * MediaStore orientation column and uses it only when the query returns exactly one row. For
 * anything else it opens the URI path as a file and maps the EXIF tag to 0, 90, 180 or 270, giving
 * -1 for other values or a read failure.
 */
private static int readUriOrientation(Context context,Uri sourceUri){
        if("content".equals(sourceUri.getScheme())){
                int result=-1;
                Cursor cursor=context.getContentResolver().query(sourceUri,new String[]{MediaStore.Images.ImageColumns.ORIENTATION},null,null,null);
                if(cursor!=null&&cursor.getCount()==1){
                cursor.moveToFirst();
                result=cursor.getInt(0);
                }
                if(cursor!=null)
                cursor.close();
                return result;
            }else{
                int result=-1;
                try{
                ExifInterface exif=new ExifInterface(sourceUri.getPath());
                int exifOrientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
                switch(exifOrientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                result=90;
                break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                result=180;
                break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                result=270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                result=0;
                break;
            default:
                result=-1;
}
    }catch(IOException e){
}
    return result;
}
}

/**
 * Unlike readUriOrientation, this maps every tag other than the three rotations to 0, including a
 * missing tag.
 */
public static int readExifOrientation(ExifInterface exif){
        int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
        int degree;
switch(orientation){
case ExifInterface.ORIENTATION_ROTATE_90:
        degree=90;
        break;
case ExifInterface.ORIENTATION_ROTATE_180:
        degree=180;
        break;
case ExifInterface.ORIENTATION_ROTATE_270:
        degree=270;
        break;
        default:
        degree=0;
}
        return degree;
}

/**
 * Rotates with filtering, and createBitmap sizes the result to the rotated bounds, so 90 or 270
 * degrees swaps width and height. The source bitmap is left for the caller to recycle.
 */
static public Bitmap rotate(Bitmap bitmap,float degree){
        Matrix matrix=new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
}

/**
 * Draws bottom and then top at the top-left corner of a new bitmap whose size is the larger of
 * each dimension. For example, a 100x50 bottom and an 80x120 top give 100x120. Both inputs are
 * recycled, so callers must not use them afterwards.
 */
static public Bitmap overlay(Bitmap top,Bitmap bottom){
        int width=0;
        int height=0;
        if(bottom.getWidth()>=top.getWidth())
        width=bottom.getWidth();else
        width=top.getWidth();
        if(bottom.getHeight()>=top.getHeight())
        height=bottom.getHeight();else
        height=top.getHeight();
        Bitmap.Config config=bottom.getConfig();
        if(config==null){
                config=Bitmap.Config.RGB_565;
            }
                Bitmap bmOverlay=Bitmap.createBitmap(width,height,config);
                Canvas canvas=new Canvas(bmOverlay);
                canvas.drawBitmap(bottom,0,0,null);
                Paint paint=new Paint();
                paint.setAlpha(255);
                canvas.drawBitmap(top,0,0,paint);
                bottom.recycle();
                top.recycle();
                return bmOverlay;
        }

/**
 * Draws the view at its current size into an ARGB_4444 bitmap, so the view must already be laid
 * out with a nonzero width and height, as createBitmap requires.
 */
static public Bitmap captureView(View v){
        Bitmap bitmap=Bitmap.createBitmap(v.getWidth(),v.getHeight(),Bitmap.Config.ARGB_4444);
        Canvas canvas=new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
}
@SuppressLint("NewApi")
private Bitmap decodeSampled(StreamSource streamSource,int orientation){
        int sampleSize=1;
        try{
        InputStream stream=streamSource.open();
        if(stream==null){
        return null;
        }
        InputStream stream2=null;
        Bitmap bitmap;
        Bitmap.Config bitmapConfig=this.bitmapConfig!=null?this.bitmapConfig:Bitmap.Config.RGB_565;
        if(!limitSize){
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig=bitmapConfig;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
        options.inMutable=true;
        bitmap=BitmapFactory.decodeStream(stream,null,options);
        stream.close();
        }else if(this.targetHeight==0||this.targetWidth==0){
        if(stream!=null){
        stream.close();
        }
        return null;
        }else{
        SampleRounding rounding=sampleRounding!=null?sampleRounding:SampleRounding.EQUAL_OR_GREATER;
        int bytesPerPixel=bitmapConfig==Bitmap.Config.ARGB_8888?4:2;
        // The budget is the smaller of a 640x600 image and the target size at the chosen bytes per
        // pixel. For example, ARGB_8888 with a 320x240 target gives min(1,536,000, 307,200) =
        // 307,200 bytes.
        int maxSize=640*600*bytesPerPixel;
        int targetSize=targetWidth*targetHeight*bytesPerPixel;
        int byteLimit=targetSize<maxSize?targetSize:maxSize;
        BitmapFactory.Options boundsOptions2=new BitmapFactory.Options();
        int w;
        int h;
        boundsOptions2.inJustDecodeBounds=true;
        BitmapFactory.decodeStream(stream,null,boundsOptions2);
        // The bounds pass uses up this stream, which is why a second stream is opened below for
        // the actual decode.
        stream.close();
        if(orientation==90||orientation==270){
        h=boundsOptions2.outWidth;
        w=boundsOptions2.outHeight;
        }else{
        w=boundsOptions2.outWidth;
        h=boundsOptions2.outHeight;
        }
        // grow the sample size until the decoded bitmap fits into the byte limit
        while(w*h*bytesPerPixel*(1/Math.pow(sampleSize,2))>byteLimit){
        // Example with the 307,200-byte budget and a 1280x960 source at 4 bytes per pixel: the
        // size is 4,915,200 bytes at sample 1, 1,228,800 at 2, about 546,133 at 3 and exactly
        // 307,200 at 4. That is not over the limit, so the loop stops at 4.
        sampleSize++;
        }
        // With EQUAL_OR_LOWER the example above decodes with a sample size of 5.
        if(rounding==SampleRounding.EQUAL_OR_LOWER){
        sampleSize++;
        }
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize=sampleSize;
        options.inPreferredConfig=bitmapConfig;
        stream2=streamSource.open();
        if(stream2==null){
        return null;
        }
        bitmap=BitmapFactory.decodeStream(stream2,null,options);
        stream2.close();
        // Only positive angles rotate, so both the -1 from an unread orientation and 0 leave the
        // bitmap as decoded. The decoded bitmap is recycled only when createBitmap returned a new
        // object.
        if(orientation>0){
        Matrix matrix=new Matrix();
        matrix.postRotate(orientation);
        Bitmap oriented=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        if(bitmap!=null&&!bitmap.equals(oriented)){
        recycle(bitmap);
        }
        bitmap=oriented;
        }
        }
        return bitmap;
        }catch(IOException e){
        return null;
        }
}

/**
 * Does nothing for null or already-recycled bitmaps, and requests a garbage collection after
 * recycling.
 */
static public void recycle(Bitmap b){
        if(b!=null&&!b.isRecycled()){
            b.recycle();
            System.gc();
        }
}

/**
 * Returns the original when it is already small enough: with EQUAL_OR_GREATER when either side is
 * at or below the target, with EQUAL_OR_LOWER when both are. Otherwise it keeps the aspect ratio
 * and sets one side to the target. Example with EQUAL_OR_GREATER: fitting 1000x500 to 300x200
 * gives a ratio of 2, above the target's 1.5, so the height becomes 200 and the width 400, which
 * covers the target.
 */
private Bitmap scaleToFit(Bitmap original){
        if(original==null){
                return null;
            }
                // The default is stored in the field, so later calls see it too.
                if(fitMode==null){
                fitMode=FitMode.EQUAL_OR_GREATER;
            }
                int w=original.getWidth();
                int h=original.getHeight();
                if(fitMode==FitMode.EQUAL_OR_GREATER&&(w<=targetWidth||h<=targetHeight)||fitMode==FitMode.EQUAL_OR_LOWER&&w<=targetWidth&&h<=targetHeight){
                return original;
            }
                Bitmap result=null;
                float ratio=w/(float)h;
                float targetRatio=targetWidth/(float)targetHeight;
                int rw;
                int rh;
if((ratio>targetRatio&&fitMode==FitMode.EQUAL_OR_GREATER)||(ratio<targetRatio&&fitMode==FitMode.EQUAL_OR_LOWER)){
        rh=targetHeight;
        rw=(int)(rh*ratio);
        }else{
        rw=targetWidth;
        rh=(int)(rw/ratio);
        }
        result=Bitmap.createScaledBitmap(original,rw,rh,true);
        if(recycleSource&&!original.equals(result)){
        recycle(original);
        }
        return result;
}

/**
 * Cuts a window the size of the target from the center of each axis that is longer than the
 * target. For example, 400x200 with a 300x200 target gives offsets 50 and 0 and a 300x200 result.
 * If createBitmap throws, null is returned, and with recycleSource set the original is still
 * recycled because it does not equal null.
 */
private Bitmap cropToCenter(Bitmap original){
        if(original==null){
        return null;
        }
        int w=original.getWidth();
        int h=original.getHeight();
        int tx=0;
        int ty=0;
        if(w>this.targetWidth)
        tx=(w-this.targetWidth)/2;
        if(h>this.targetHeight)
        ty=(h-this.targetHeight)/2;
        Bitmap result;
        // No offset on either axis means the image is returned whole, even if it is smaller than
        // the target. An axis shorter than the target is kept whole.
        if(tx==0&&ty==0)
        return original;
        try{
        result=Bitmap.createBitmap(original,tx,ty,Math.min(w,targetWidth),Math.min(h,targetHeight));
        }catch(Exception e){
        result=null;
        }
        if(recycleSource&&!original.equals(result)){
        recycle(original);
        }
        return result;
}

/**
 * The path serves both as the URI for the orientation lookup and as the stream source. The
 * orientation stays -1, which means no rotation, unless readOrientation is set.
 */
public Bitmap load(String path){
        Uri sourceUri=Uri.parse(path);
        StreamSource streamSource=new UriStreamSource(context,path);
        int orientation=readOrientation?readUriOrientation(context,sourceUri):-1;
        return applyTransforms(decodeSampled(streamSource,orientation));
}

/**
 * Returns this so the setters can be chained before load.
 */
public BitmapLoader setScaleEnabled(boolean enabled){
        this.scaleEnabled=enabled;
        return this;
}

/**
 * Scaling runs before cropping, so covering the target and then cropping the center gives exactly
 * the target size. A null bitmap is passed through as null.
 */
public Bitmap applyTransforms(Bitmap bitmap){
        if(bitmap==null){
        return null;
        }
        if(this.scaleEnabled){
        bitmap=scaleToFit(bitmap);
        }
        if(cropEnabled){
        bitmap=cropToCenter(bitmap);
        }
        return bitmap;
}

public BitmapLoader setCropEnabled(boolean enabled){
        cropEnabled=enabled;
        return this;
}

/**
 * Gives a fresh stream on each call, or null on failure; decodeSampled opens it twice.
 */
private interface StreamSource{
        InputStream open();
}

private static class UriStreamSource implements StreamSource{
        private String source;
        private Context context;

        public UriStreamSource(Context context, String source){
        this.source=source;
        this.context=context;
        }

@Override
public InputStream open(){
        InputStream result=null;
        try{
        Uri uri=Uri.parse(source);
        if("content".equals(uri.getScheme()))
        result=context.getContentResolver().openInputStream(uri);else
        result=new FileInputStream(source);
        }catch(FileNotFoundException e){
        }
        return result;
        }
        }

/**
 * Saves the first bitmap passed to execute as a JPEG in the app's external Pictures directory and
 * reports the directory and file name to the listener after the save. The file name is fixed, so
 * each save overwrites the previous file.
 */
public static class SaveBitmapTask extends AsyncTask{
        Context context;
        String directory;
        String fileName="weatherPhoto.jpg";

        OnSavedListener listener;
        
        public interface OnSavedListener {
            void onSaved(String path, String fileName);
        }
        
        public SaveBitmapTask(Context ctx, OnSavedListener listener){
            context=ctx;
            this.listener = listener;
            // The directory string ends with a slash because saveBitmap appends the file name
            // directly.
            directory=context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()+"/";
            Log.wtf("path", directory);
        }
        
        /**
         * Creates the directory if needed, compresses at quality 100 into memory and then writes
         * the bytes to the file. The finally block closes the file stream whether or not
         * compression succeeds. Returns the directory on success.
         */
        protected String saveBitmap(Bitmap... bitmaps) {
            File folder;
            FileOutputStream fos;
            ByteArrayOutputStream baos;
            
            try {
                folder = new File(directory);
                if(!folder.exists()){
                    folder.mkdirs();
                }

                fos = new FileOutputStream(directory + fileName);
                baos = new ByteArrayOutputStream();
                
                try {
                    bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    baos.writeTo(fos);
                } finally {
                    fos.close();
                }
                
            } catch (Exception e){
                // A failed save hands the listener no path.
                return null;
            }
            return directory;
        }

        /**
         * After a failed save this receives null and passes it on to the listener as the path,
         * together with the fixed file name.
         */
        protected void notifySaved(String path) {
            super.onPostExecute(path);
            listener.onSaved(path, fileName);
        }

        @Override
        protected Object doInBackground(Object[] bitmaps) {
            return saveBitmap((Bitmap[]) bitmaps);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifySaved((String) result);
        }
    }
        
}
