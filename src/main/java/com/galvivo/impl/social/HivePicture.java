/*
 * Lets the user pick an image from the gallery or take one with the camera, then reduces it and
 * hands it back as a Base64 PNG string. Each entry point wraps an ActivityResult whose Request
 * starts the picker activity from the most recent HiveActivity, and whose onActivityResult decodes
 * the returned image through getPictureCallback. getPictureCallback reads the size and rotation,
 * decodes with density scaling so the longer side is at most 500 pixels, rotates upright and
 * encodes. Every outcome, success or failure, is reported once through the listener.
 */
package com.galvivo.impl.social;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class HivePicture {

    /**
     * imageData is the Base64 PNG text on success and null with a -99 result on failure.
     */
    public interface HivePictureResultListener {
        public void onHivePictureResult(ResultAPI result, String imageData);
    }

    HivePicture() {}

    /**
     * The request goes through SocialHiveImpl.ActivityRequestManager, which is expected to call
     * Request and later route the matching request code back to onActivityResult.
     */
    public void getPictureFromGallery(HivePictureResultListener listener) {

        SocialHiveImpl.ActivityResult pickFromAlbum = new SocialHiveImpl.ActivityResult() {

            public static final int REQUEST_CODE_PICK_FROM_ALBUM = 10596354;

            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_ALBUM;
            }


            @Override
            public boolean Request() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);

                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM);
                return true;
            }


            // resultCode is not checked. If data is null, data.getData throws, and the catch
            // reports the exception as -99.
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                Logger.i("ALBUM ExternalStorageState : " + Environment.getExternalStorageState());

                StringBuilder imageData = new StringBuilder();

                try {
                    Uri uri = data.getData();
                    String imageString = getPictureCallback(uri, 500);

                    imageData.append(imageString);
                    listener.onHivePictureResult(new ResultAPI(), imageData.toString());

                } catch (Exception e) {
                    Logger.i("Failed : " + e.getLocalizedMessage());
                    listener.onHivePictureResult(new ResultAPI(-99, e.getLocalizedMessage()), null);

                }
            }
        };

        SocialHiveImpl.ActivityRequestManager.sendRequest(pickFromAlbum);
    }

    /**
     * Request and onActivityResult run at different times and share mImageCaptureUri, so the file
     * path chosen in Request is the one read back in onActivityResult.
     */
    public void getPictureFromCamera(HivePictureResultListener listener) {

        SocialHiveImpl.ActivityResult pickFromCamera = new SocialHiveImpl.ActivityResult() {

            public static final int REQUEST_CODE_PICK_FROM_CAMERA = 827393;
            Uri mImageCaptureUri;


            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_CAMERA;
            }

            @Override
            public boolean Request() {
                // 임시로 사용할 파일의 경로를 생성

                try {
                    // The camera app is told to write into a fresh temporary file in the app's
                    // external files directory. If the file cannot be created, the listener gets
                    // -99 and Request returns false without starting the camera.
                    File temp = File.createTempFile("tmp_", ".jpeg", HiveActivity.getRecentActivity().getExternalFilesDir(null));
                    mImageCaptureUri = Uri.fromFile(temp);
                    // deleteOnExit only acts when the process ends, so onActivityResult also
                    // deletes the file itself.
                    temp.deleteOnExit(); // 임시 파일이니까 제거..
                } catch (IOException e) {
                    e.printStackTrace();

                    listener.onHivePictureResult(new ResultAPI(-99, e.getLocalizedMessage()), null);

                    return false;
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);


                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
                return true;
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                StringBuilder imageData = new StringBuilder();

                try {

                    // The image is read from the file URI given to the camera, not from the
                    // returned Intent, so data may be null here.
                    Uri uri = mImageCaptureUri;
                    String imageString = getPictureCallback(uri, 500);

                    imageData.append(imageString);
                    listener.onHivePictureResult(new ResultAPI(), imageData.toString());

                } catch (Exception e) {
                    Logger.i("Failed : " + e.getLocalizedMessage());
                    listener.onHivePictureResult(new ResultAPI(-99, e.getLocalizedMessage()), null);

                }

                // The temporary file is deleted after the listener has been called, whether
                // decoding succeeded or not.
                File file = new File(mImageCaptureUri.getPath());
                Logger.d("file.exists() : " + file.exists());
                Logger.d("file.delete() : " + file.delete());
            }
        };

        SocialHiveImpl.ActivityRequestManager.sendRequest(pickFromCamera);
    }


    /**
     * Works on content and file URIs. Anything else, including a null scheme, throws, and the
     * callers turn that exception into a -99 result.
     */
    private String getPictureCallback(Uri uri, int MaxLongLength) throws Exception {

        Logger.i(uri.toString());

        Activity recentActivity = HiveActivity.getRecentActivity();

        final BitmapFactory.Options options = new BitmapFactory.Options();

        String scheme = uri.getScheme();
        int orientation;

        // For content URIs the size and orientation come from MediaStore columns, and the
        // orientation column already holds degrees.
        if (scheme != null && scheme.contains("content")) {
            String[] projection;
            // The WIDTH and HEIGHT columns are only requested from SDK 16 up; below that, the
            // bounds are decoded from the stream further down.
            if (Build.VERSION.SDK_INT >= 16) {
                projection = new String[]{MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.SIZE,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.MIME_TYPE,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT};
            } else {
                projection = new String[]{MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.SIZE,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.MIME_TYPE,
                        MediaStore.Images.ImageColumns.ORIENTATION};
            }

            Cursor cursor = recentActivity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null)
                throw new Exception("not found image.");

            try {
                cursor.moveToFirst();

                long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

                if (Build.VERSION.SDK_INT >= 16) {
                    options.outWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
                    options.outHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                }
            } finally {
                cursor.close();
            }

            // Zero width or height (older SDKs, or empty columns) triggers a bounds-only decode,
            // which fills outWidth and outHeight without building a bitmap.
            if (options.outWidth == 0 || options.outHeight == 0) {

                InputStream stream = recentActivity.getContentResolver().openInputStream(uri);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();
            }

        } else if (scheme != null && scheme.contains("file")) {

            // File URIs read their bounds from the file and their rotation from EXIF, which
            // getDegreeFromOrientation turns into degrees.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), options);

            ExifInterface exif = new ExifInterface(uri.getPath());

            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            orientation = getDegreeFromOrientation(exifOrientation);

        } else {
            throw new Exception("unknwon uri scheme." + uri.toString());
        }


        Logger.i("Bitmap original w : " + options.outWidth + " h :" + options.outHeight);


        // Scale is the factor that fits the longer side to MaxLongLength. Example: a 2000x1500
        // image with 500 gives xScale 0.25 and yScale 0.333, so scale is 0.25.
        float xScale = (float) MaxLongLength / options.outWidth;
        float yScale = (float) MaxLongLength / options.outHeight;

        float scale = Math.min(xScale, yScale);
        // Images already within the limit (scale of 1 or more) are decoded at full size.
        if (scale < 1) {
            // Scaling goes through the density ratio: with inDensity 10000 and a scale of 0.25,
            // inTargetDensity is 2500, so the decoder outputs 2000x1500 as 500x375.
            options.inDensity = (int) 1e4f;
            options.inTargetDensity = (int) (options.inDensity * scale);
        }

        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;

        InputStream stream = recentActivity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();

        DisplayMetrics dm = new DisplayMetrics();
        recentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Replaces the scaled density that the decoder set with the screen density, so the bitmap
        // is not rescaled again when drawn.
        bitmap.setDensity(dm.densityDpi);

        Logger.i("Bitmap (w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight() + ") " +
                bitmap.getRowBytes() * bitmap.getHeight() + " bytes" +
                ", Density : " + bitmap.getDensity() +
                " Picture Orientation is " + orientation);

        // getRotatedBitmap also returns the input for 0, so this check only skips the call.
        if (orientation != 0) {

            bitmap = getRotatedBitmap(bitmap, orientation);
        }

        byte[] bitmapBytes = getByteArrFromBitmap(bitmap);

        // NO_WRAP keeps the Base64 output on one line with no line breaks.
        return new String(Base64.encode(bitmapBytes, Base64.NO_WRAP));


    }

    /**
     * Maps the EXIF rotate codes to 90, 180 or 270 degrees. Every other code, including flips and
     * transposes, gives 0.
     */
    private int getDegreeFromOrientation(final int exifOrientation) {
        int rotate = 0;

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotate = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotate = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotate = 270;
        } else {
            rotate = 0;
        }

        return rotate;
    }

    /**
     * Returns a new, rotated bitmap and recycles the input, so the caller must use only the
     * returned value.
     */
    private Bitmap getRotatedBitmap(Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }

        Matrix mtx = new Matrix();
        // Rotating about the centre keeps the content in view. Bitmap.createBitmap with a matrix
        // sizes the result to the transformed bounds, so a 90-degree turn swaps width and height.
        mtx.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

        try {
            Bitmap dstBitmap = Bitmap.createBitmap(
                    bitmap, // source bitmap
                    0, // x coord of first pixel taken from source
                    0, // y coord of first pixel taken from source
                    bitmap.getWidth(), // width
                    bitmap.getHeight(), // height
                    mtx, // transform
                    true); // filter

            // createBitmap can return the source itself, which must not be recycled.
            if (bitmap != dstBitmap) {
                bitmap.recycle();
                bitmap = dstBitmap;
            }
        } catch (OutOfMemoryError e) {
            Logger.i("getRotatedBitmap Failed. out if Memory");
        }

        return bitmap;
    }

    /**
     * Returns null for a null bitmap or an IOException, and an empty array for any other
     * exception.
     */
    private byte[] getByteArrFromBitmap(Bitmap bitmap) {

        if (bitmap == null)
            return null;


        try {
            ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);

            byte[] bitmapdata = mOutputStream.toByteArray();
            mOutputStream.close();

            return bitmapdata;


        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            return new byte[0];
        }

        return null;
    }

}
